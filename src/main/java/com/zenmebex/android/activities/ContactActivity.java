/*
 * Shows one contact, chosen by the "contact_uuid" extra. onCreate binds the views and, only when a
 * uuid is present, wires the tap handlers and starts ContactLoader, whose onLoadFinished fills the
 * screen from the first row. That load also sets the shared fields personId, personKind,
 * isUserContact and localID, which the profile link and editContact read later, so they hold real
 * values only after a load has finished. The menu either opens ContactEditActivity for the same
 * uuid or exports the row through VCardManager. displayPhoto decodes a local file itself or hands
 * an http(s) URL to WebImageView.
 */
package com.zenmebex.android.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenmebex.android.R;
import com.zenmebex.android.data.providers.ContactProvider;
import com.zenmebex.android.util.ApiCompatability;
import com.zenmebex.android.util.Barcode;
import com.zenmebex.android.util.CursorHelper;
import com.zenmebex.android.util.Log;
import com.zenmebex.android.util.PermissionManager;
import com.zenmebex.android.util.UI;
import com.zenmebex.android.util.VCardManager;
import com.zenmebex.android.widget.WebImageView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;

import java.io.File;
import java.io.FileNotFoundException;

public class ContactActivity extends FeatureActivity {
  ScrollView scrollView;

  WebImageView avatarImageView;
  WebImageView logoImageView;

  TextView fullNameView;
  TextView organizationView;
  TextView jobTitleView;
  TextView phoneView;
  TextView emailView;
  TextView viewProfileView;
  TextView noteView;

  /**
   * Set from the "user_contact" column (true only when it equals 1). It decides whether a QR code
   * or the note is shown, and it is passed on to the editor.
   */
  boolean isUserContact;
  String uuid;
  /**
   * Holds the row's "id" column once a load has finished, and 0 before that.
   */
  long localID;

  /**
   * personKind and personId come from the loaded row. Until then they are null and 0, and
   * onLoadFinished shows the profile link only when both are set.
   */
  String personKind;
  long personId;

  ImageView qrCodeView;

  public ContactActivity() {
    super("contacts", true);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.contact_view);

    scrollView = (ScrollView) findViewById(R.id.contact_scroll_view);

    avatarImageView = (WebImageView) findViewById(R.id.contact_avatar);
    logoImageView = (WebImageView) findViewById(R.id.contact_logo);

    fullNameView = (TextView) findViewById(R.id.contact_name);
    organizationView = (TextView) findViewById(R.id.contact_organization);
    jobTitleView = (TextView) findViewById(R.id.contact_job_title);
    phoneView = (TextView) findViewById(R.id.contact_phone);
    emailView = (TextView) findViewById(R.id.contact_email);
    viewProfileView = (TextView) findViewById(R.id.view_profile);
    noteView = (TextView) findViewById(R.id.contact_note);

    qrCodeView = (ImageView) findViewById(R.id.contact_qr_code);

    // With no uuid, nothing is loaded and no handlers are attached, so the views keep their layout
    // defaults.
    uuid = getIntent().getStringExtra("contact_uuid");

    if (uuid != null) {
      avatarImageView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          Intent intent = new Intent(ContactActivity.this, ContactImageActivity.class);
          // The char extras 'A' here and 'L' for the logo tell the image screen which of the two
          // images was tapped.
          intent.putExtra(ContactImageActivity.SELECTED_IMAGE, ContactImageActivity.AVATAR);
          intent.putExtra("contact_uuid", uuid);
          startActivity(intent);
        }
      });

      logoImageView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          Intent intent = new Intent(ContactActivity.this, ContactImageActivity.class);
          intent.putExtra(ContactImageActivity.SELECTED_IMAGE, ContactImageActivity.LOGO);
          intent.putExtra("contact_uuid", uuid);
          startActivity(intent);
        }
      });

      viewProfileView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Maps the stored person kind to the matching profile screen and its id extra. Any other
          // kind makes the tap do nothing.
          switch (personKind) {
            case "speaker":
              Intent intent = new Intent(ContactActivity.this, SpeakerActivity.class);
              intent.putExtra("speaker_id", personId);
              startActivity(intent);
              break;

            case "attendee":
              intent = new Intent(ContactActivity.this, AttendeeActivity.class);
              intent.putExtra("attendee_id", personId);
              startActivity(intent);
              break;

            case "member":
              intent = new Intent(ContactActivity.this, MemberActivity.class);
              intent.putExtra("member_id", personId);
              startActivity(intent);
              break;
            default:
              break;
          }
        }
      });

      getSupportLoaderManager().initLoader(generateLoaderId(), null, new ContactLoader());
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.contact_menu, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Starts as true so that only unmatched items fall through to the superclass result.
    boolean handled = true;

    switch (item.getItemId()) {
      case R.id.menu_action_edit:
        editContact();
        break;
      case R.id.menu_action_export:
        // On API 23+, after the permission request (code 101), the export runs on this tap only if
        // checkSelfPermission already reports WRITE_CONTACTS as granted. Below 23 the export runs
        // without checking.
        if (Build.VERSION.SDK_INT >= 23) {
          PermissionManager.requestWriteContactsPermission(this, 101);
          if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            exportContact();
          }
        } else {
          exportContact();
        }
        break;
      default:
        handled = super.onOptionsItemSelected(item);
        break;
    }

    return handled;
  }

  private void editContact() {
    Intent intent = new Intent(ContactActivity.this, ContactEditActivity.class);
    intent.putExtra("user_contact", isUserContact);
    intent.putExtra("contact_uuid", uuid);
    startActivity(intent);
  }

  private void exportContact() {
    // The uuid goes both into the content URI and into the "uuid = ?" selection, so only that
    // contact's row is returned.
    Cursor cursor = getContentResolver().query(
      ContactProvider.getContentUri(getActiveGathering().getId(), uuid),
      ContactProvider.Columns.ALL,
      "uuid = ?",
      new String[]{ uuid },
      null
    );

    // Only the first row is exported. A null or empty cursor gives no export and no toast.
    try {
      if (cursor != null && cursor.moveToFirst()) {
        if (VCardManager.exportToSystem(ContactActivity.this, cursor)) {
          Toast.makeText(ContactActivity.this, getString(R.string.contact_exported), Toast.LENGTH_LONG).show();
        } else {
          Toast.makeText(ContactActivity.this, getString(R.string.contact_export_failed), Toast.LENGTH_LONG).show();
        }
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
  }

  /**
   * A URI with no scheme or the "file" scheme is treated as a local path: its EXIF-style
   * orientation is read, then the image is scaled to requiredImageSize and rotated. For example,
   * "/sdcard/a.jpg" has a null scheme and takes this branch. http and https go to WebImageView,
   * and any other scheme leaves the view unchanged.
   */
  public void displayPhoto(WebImageView view, Uri uri, int requiredImageSize) {
    String scheme = uri.getScheme();

    if (scheme == null || scheme.equals("file")) {
      int photoOrientation = UI.getPhotoOrientation(uri.getPath());
      File photoFile = new File(uri.getPath());
      uri = Uri.fromFile(photoFile);

      Bitmap bitmap = null;
      try {
        bitmap = UI.scaleBitmap(this, uri, requiredImageSize);
        bitmap = UI.rotateBitmap(bitmap, photoOrientation);
      } catch (FileNotFoundException e) {
        Log.printStackTrace(e);
      }

      if (bitmap != null) {
        view.setImageBitmap(bitmap);
      }
    } else if (scheme.equals("http") || scheme.equals("https")) {
      view.setImageURL(uri.toString());
    }
  }

  /**
   * Loader callbacks that read the contact row and apply it to the views, the colors and the QR
   * code.
   */
  class ContactLoader implements LoaderManager.LoaderCallbacks<Cursor> {
    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
      // No selection is given: the URI built from the gathering id and uuid alone picks out the
      // row.
      return new CursorLoader(
        ContactActivity.this,
        ContactProvider.getContentUri(getActiveGathering().getId(), uuid),
        ContactProvider.Columns.ALL,
        null,
        null,
        null
      );
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
      // Only the first row is used, and an empty cursor leaves the screen as it is.
      if (cursor.moveToFirst()) {
        CursorHelper cursorHelper = new CursorHelper(cursor);

        localID = cursorHelper.getLong("id");
        personId = cursorHelper.getLong("person_id");
        personKind = cursorHelper.getString("person_kind");
        isUserContact = cursorHelper.getInt("user_contact") == 1;

        String fullName = cursorHelper.getString("full_name");
        String organization = cursorHelper.getString("organization");
        String jobTitle = cursorHelper.getString("job_title");
        String email = cursorHelper.getString("email");
        String phone = cursorHelper.getString("phone");
        String note = cursorHelper.getString("note");
        String color = cursorHelper.getString("color");

        String logoImageURL = cursorHelper.getString("logo_image_url");
        String avatarImageURL = cursorHelper.getString("avatar_image_url");

        // A stored string such as "#003178" is parsed into an opaque color int. A null color falls
        // back to dark gray.
        int backgroundColor = Color.DKGRAY;
        if (color != null) {
          backgroundColor = Color.parseColor(color);
        }

        // The text color is black on light backgrounds and white otherwise, to keep contrast.
        int foregroundColor = Color.WHITE;
        if (UI.isLightColor(backgroundColor)) {
          foregroundColor = Color.BLACK;
        }

        scrollView.setBackgroundColor(backgroundColor);

        fullNameView.setText(fullName);
        fullNameView.setTextColor(foregroundColor);

        // Each optional field is hidden with GONE when null and set back to VISIBLE when present,
        // so a field hidden by one load shows again if the loader delivers it later.
        if (organization != null) {
          organizationView.setVisibility(View.VISIBLE);
          organizationView.setText(organization);
          organizationView.setTextColor(foregroundColor);
        } else {
          organizationView.setVisibility(View.GONE);
        }

        if (jobTitle != null) {
          jobTitleView.setVisibility(View.VISIBLE);
          jobTitleView.setText(jobTitle);
          jobTitleView.setTextColor(foregroundColor);
        } else {
          jobTitleView.setVisibility(View.GONE);
        }

        if (phone != null) {
          phoneView.setVisibility(View.VISIBLE);
          phoneView.setText(phone);
          phoneView.setTextColor(foregroundColor);
          phoneView.setLinkTextColor(foregroundColor);
        } else {
          phoneView.setVisibility(View.GONE);
        }

        if (email != null) {
          emailView.setVisibility(View.VISIBLE);
          emailView.setText(email);
          emailView.setTextColor(foregroundColor);
          emailView.setLinkTextColor(foregroundColor);
        } else {
          emailView.setVisibility(View.GONE);
        }

        // The profile link appears only for a contact tied to a person, meaning a positive id and
        // a known kind.
        if (personId > 0 && personKind != null) {
          viewProfileView.setText(R.string.view_profile);
          viewProfileView.setTextColor(foregroundColor);
          viewProfileView.setVisibility(View.VISIBLE);
          // OR-ing in UNDERLINE_TEXT_FLAG keeps any paint flags already set.
          viewProfileView.setPaintFlags(viewProfileView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        } else {
          viewProfileView.setVisibility(View.GONE);
        }

        // The placeholder is used only for the avatar. A missing logo hides the logo view instead.
        Drawable placeholder = ApiCompatability.getDrawable(ContactActivity.this, R.drawable.icon_avatar_placeholder, null);
        if (avatarImageURL != null) {
          displayPhoto(avatarImageView, Uri.parse(avatarImageURL), 90);
        } else {
          avatarImageView.setImageDrawable(placeholder);
        }

        if (logoImageURL != null) {
          logoImageView.setVisibility(View.VISIBLE);
          displayPhoto(logoImageView, Uri.parse(logoImageURL), 90);
        } else {
          logoImageView.setVisibility(View.GONE);
        }

        // For the user's own contact, the note is hidden and a QR code of the vCard text built
        // from this cursor is shown, drawn at 200 converted by UI.px.
        if (isUserContact) {
          noteView.setVisibility(View.GONE);

          String encoded = VCardManager.stringify(cursor);

          try {
            qrCodeView.setImageBitmap(Barcode.drawQRCode(encoded, UI.px(ContactActivity.this, 200), BarcodeFormat.QR_CODE));
          } catch (WriterException e) {
            Toast.makeText(ContactActivity.this, getString(R.string.qrcode_generation_failed), Toast.LENGTH_LONG).show();
          }
        } else {
          // Unlike the other fields, a null note is not hidden. The view just keeps its layout
          // text.
          if (note != null) {
            noteView.setTextColor(foregroundColor);
            noteView.setText(note);
          }
        }
      }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
      // UNUSED
    }
  }
}
