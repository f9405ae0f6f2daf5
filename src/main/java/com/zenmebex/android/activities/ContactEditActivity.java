/*
 * Creates or edits one contact row. A non-null "contact_uuid" extra means edit, and "user_contact"
 * marks the user's own card. setupFieldDescriptors builds one list of EditFieldDescriptors that
 * drives the whole form: ContactLoader fills it, it is walked to save and restore state, it routes
 * photo results, and saveContact turns it into columns. The color picker holds the contact color,
 * seeded from the row or from a default. Saving or deleting stamps dirty_at, schedules an upload
 * and returns to ContactListActivity; delete only sets removed_at on the row.
 */
package com.zenmebex.android.activities;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.Toast;

import com.zenmebex.android.R;
import com.zenmebex.android.data.loaders.ContactLoader;
import com.zenmebex.android.data.providers.ContactProvider;
import com.zenmebex.android.descriptors.EditFieldDescriptor;
import com.zenmebex.android.descriptors.EditPhotoFieldDescriptor;
import com.zenmebex.android.descriptors.EditTextFieldDescriptor;
import com.zenmebex.android.descriptors.FieldDescriptor;
import com.zenmebex.android.util.CursorHelper;
import com.zenmebex.android.util.DateFormats;
import com.zenmebex.android.util.ImageSelectionManager;
import com.zenmebex.android.util.PermissionManager;
import com.zenmebex.android.util.UploadManager;
import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.SVBar;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class ContactEditActivity extends FeatureActivity {
  ColorPicker colorPickerView;
  SVBar colorPickerSVView;

  List<EditFieldDescriptor> fieldDescriptors;

  Uri currentLogoUri;
  Uri currentAvatarUri;
  /**
   * A positive value means the row already exists. It is set by the load or after an insert, and
   * saveContact uses it to choose between update and insert.
   */
  long localID;
  boolean isUserContact;
  String uuid;

  public ContactEditActivity() {
    super("contacts", true);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // On API 23+, camera permission is requested when the screen opens, with request code 103.
    if (Build.VERSION.SDK_INT >= 23) {
        PermissionManager.requestCameraPermission(this, 103);
    }

    ViewGroup view = (ViewGroup) getLayoutInflater().inflate(R.layout.contact_edit_view, null);
    assert view != null;
    setContentView(view);

    uuid = getIntent().getStringExtra("contact_uuid");
    // Must be read before setupFieldDescriptors runs, because that method leaves out the note
    // field for user contacts.
    isUserContact = getIntent().getBooleanExtra("user_contact", false);

    colorPickerView = (ColorPicker) findViewById(R.id.color_picker);
    colorPickerSVView = (SVBar) findViewById(R.id.color_picker_svbar);

    colorPickerView.addSVBar(colorPickerSVView);
    colorPickerView.setShowOldCenterColor(false);

    setupFieldDescriptors();

    if (uuid != null) {
      setTitle("Edit Contact");
    } else {
      setTitle("Create Contact");

      // A new contact starts with the color #003178 until the user changes it.
      int defaultColor = Color.parseColor("#003178");
      colorPickerView.setColor(defaultColor);
      colorPickerView.setShowOldCenterColor(false);
    }

    // An anonymous subclass that first reads the row id and color into this activity, then hands
    // off to the base ContactLoader handling, which is given the same fieldDescriptors.
    ContactLoader contactLoader = new ContactLoader(
      this,
      view,
      fieldDescriptors,
      getActiveGathering().getId(),
      uuid
    ) {
      @Override
      public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (cursor.moveToFirst()) {
          CursorHelper cursorHelper = new CursorHelper(cursor);

          localID = cursorHelper.getLong("id");

          int defaultColor = Color.DKGRAY;
          String color = cursorHelper.getString("color");
          if (color != null) {
            defaultColor = Color.parseColor(color);
          }

          colorPickerView.setColor(defaultColor);
          colorPickerView.setOldCenterColor(defaultColor);
          colorPickerView.setShowOldCenterColor(false);
        }

        super.onLoadFinished(loader, cursor);

        // Stops the loader after the first delivery, so later content changes no longer reload and
        // overwrite what the user has typed.
        loader.stopLoading();
      }
    };

    getSupportLoaderManager().initLoader(generateLoaderId(), null, contactLoader);
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // URIs are stored as strings and only when set, so their keys are simply missing from the
    // bundle otherwise.
    if (currentLogoUri != null) {
      outState.putString("currentLogoUri", currentLogoUri.toString());
    }

    if (currentAvatarUri != null) {
      outState.putString("currentAvatarUri", currentAvatarUri.toString());
    }

    outState.putInt("colorPickerValue", colorPickerView.getColor());

    for (EditFieldDescriptor fieldDescriptor : fieldDescriptors) {
      fieldDescriptor.onSaveInstanceState(outState);
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);

    String currentLogoUriString = savedInstanceState.getString("currentLogoUri");
    String currentAvatarUriString = savedInstanceState.getString("currentAvatarUri");
    // getInt defaults to 0, so 0 is read as "nothing saved" and the picker is left alone in that
    // case.
    int colorPickerValue = savedInstanceState.getInt("colorPickerValue", 0);

    if (currentLogoUriString != null) {
      currentLogoUri = Uri.parse(currentLogoUriString);
    }

    if (currentAvatarUriString != null) {
      currentAvatarUri = Uri.parse(currentAvatarUriString);
    }

    if (colorPickerValue != 0) {
      colorPickerView.setColor(colorPickerValue);
    }

    for (EditFieldDescriptor fieldDescriptor : fieldDescriptors) {
      fieldDescriptor.onRestoreInstanceState(savedInstanceState);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.contact_edit_menu, menu);

    MenuItem deleteMenuItem = menu.findItem(R.id.menu_action_delete);

    // A contact that does not exist yet has nothing to delete, so the delete item is hidden.
    if (uuid == null) {
      deleteMenuItem.setVisible(false);
    }

    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = true;

    switch (item.getItemId()) {
      case R.id.menu_action_delete:
        deleteContact();
        break;
      case R.id.menu_action_save:
        saveContact();
        break;
      default:
        handled = super.onOptionsItemSelected(item);
        break;
    }

    return handled;
  }

  void setupFieldDescriptors() {
    // A capacity of 9 fits every field: 2 photos plus 7 text fields when the note is included, or
    // 8 fields without it.
    fieldDescriptors = new ArrayList<>(9);

    // Each descriptor's column name is the key saveContact writes, so these names must match the
    // contact table's columns.
    fieldDescriptors.add(new EditPhotoFieldDescriptor("avatar_image_url", R.string.personal_photo, R.id.image_fields, 150));
    fieldDescriptors.add(new EditPhotoFieldDescriptor("logo_image_url", R.string.organization_logo, R.id.image_fields, 150));

    fieldDescriptors.add(new EditTextFieldDescriptor("first_name", R.string.hint_first_name, R.id.contact_fields));
    fieldDescriptors.add(new EditTextFieldDescriptor("last_name", R.string.hint_last_name, R.id.contact_fields));

    fieldDescriptors.add(new EditTextFieldDescriptor("organization", R.string.label_organization,  R.id.contact_fields));
    fieldDescriptors.add(new EditTextFieldDescriptor("job_title", R.string.label_job_title,  R.id.contact_fields));

    fieldDescriptors.add(new EditTextFieldDescriptor("email", R.string.hint_email, R.id.contact_fields));
    fieldDescriptors.add(new EditTextFieldDescriptor("phone", R.string.hint_phone, R.id.contact_fields));

    if (!isUserContact) {
      fieldDescriptors.add(new EditTextFieldDescriptor("note", R.string.label_note, R.id.contact_fields));
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only photo descriptors whose hasPickedPhoto flag is set receive the result, and the flag is
    // cleared afterwards. The check uses exact class equality, so subclasses are skipped. A result
    // other than RESULT_OK leaves the flags as they are.
    if (resultCode == RESULT_OK) {
      for (FieldDescriptor fieldDescriptor : fieldDescriptors) {
        if (fieldDescriptor.getClass().equals(EditPhotoFieldDescriptor.class)) {
          EditPhotoFieldDescriptor editPhotoFieldDescriptor = (EditPhotoFieldDescriptor) fieldDescriptor;

          if (editPhotoFieldDescriptor.hasPickedPhoto()) {
            Uri result = ImageSelectionManager.activityResult(this, requestCode, data);

            if (result != null) {
              editPhotoFieldDescriptor.displayImage(result);
            }

            editPhotoFieldDescriptor.setPhotoPicked(false);
          }
        }
      }
    }
  }

  private void saveContact() {
    ContentValues values = new ContentValues();

    // Every descriptor becomes one column. A null or empty value is stored as NULL, so clearing a
    // field erases that column.
    for (FieldDescriptor fieldDescriptor : fieldDescriptors) {
      EditFieldDescriptor descriptor = (EditFieldDescriptor) fieldDescriptor;

      Object value = descriptor.getFieldValue();
      String column = descriptor.getColumnName();

      if (value == null || TextUtils.isEmpty(value.toString())) {
        values.putNull(column);
      } else {
        values.put(column, value.toString());
      }
    }

    // The last name is required. Without it nothing is written and the editor stays open.
    if (TextUtils.isEmpty(values.getAsString("last_name"))) {
      Toast.makeText(this, getString(R.string.last_name_required), Toast.LENGTH_LONG).show();
    } else {
      // Drops the alpha byte, so for example 0xFF003178 becomes 0x003178 and then "#003178", the
      // form ContactActivity parses.
      int color = colorPickerView.getColor() & 0x00FFFFFF; // avoid alpha
      String hex = String.format("#%06X", 0xFFFFFF & color);

      values.put("color", hex);
      values.put("user_contact", isUserContact);
      // dirty_at is stamped in the server date format on every save.
      values.put("dirty_at", DateFormats.getServerFormat().format(new Date()));

      // An existing row is updated by uuid. Otherwise a new uppercase random uuid is made, and
      // localID is taken from the id at the end of the returned insert URI.
      if (localID > 0) {
        getContentResolver().update(
          ContactProvider.getContentUri(getActiveGathering().getId()),
          values,
          "uuid = ?",
          new String[]{uuid}
        );
      } else {
        uuid = UUID.randomUUID().toString().toUpperCase();
        values.put("uuid", uuid);

        Uri result = getContentResolver().insert(
          ContactProvider.getContentUri(getActiveGathering().getId()),
          values
        );

        localID = ContentUris.parseId(result);
      }

      // The upload is scheduled only after the local write.
      UploadManager.scheduleUpload(this);

      Intent intent = new Intent(this, ContactListActivity.class);
      // CLEAR_TOP returns to an existing list instance and removes the activities above it in the
      // task.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
      startActivity(intent);

      finish();
    }
  }

  private void deleteContact() {
    // Delete asks for confirmation first. "No" and cancelling both leave the row untouched.
    final AlertDialog.Builder alert = new AlertDialog.Builder(this);

    alert.setCancelable(true);
    alert.setIcon(R.drawable.ab_icon_delete);
    alert.setTitle(getString(R.string.delete_contact_title));
    alert.setMessage(getString(R.string.delete_contact_confirm));

    alert.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // UNUSED
      }
    });

    alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // Both stamps get the same timestamp. The row is marked removed through an update rather
        // than deleted.
        ContentValues values = new ContentValues();
        String currentDateTime = DateFormats.getServerFormat().format(new Date());
        values.put("dirty_at", currentDateTime);
        values.put("removed_at", currentDateTime);

        // The update targets the row by uuid, which is non-null here because the delete item is
        // visible only when editing.
        getContentResolver().update(
          ContactProvider.getContentUri(getActiveGathering().getId()),
          values, "uuid = ?",
          new String[]{uuid}
        );

        UploadManager.scheduleUpload(ContactEditActivity.this);

        Intent intent = new Intent(ContactEditActivity.this, ContactListActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
      }
    });

    alert.show();
  }
}
