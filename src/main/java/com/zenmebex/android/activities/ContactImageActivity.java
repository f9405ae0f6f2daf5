/*
 * Shows one image of a contact, picked by the intent, full screen. onCreate reads the
 * "contact_uuid" extra and starts a cursor loader for that contact in the active gathering. When
 * the row arrives, the SELECTED_IMAGE char extra picks the avatar or the logo URL column.
 * displayPhoto then draws that URL, either from a local file (scaled and rotated) or by giving a
 * web URL to the WebImageView. A missing URL shows the avatar placeholder, and an unknown
 * selection shows a toast and opens ContactActivity instead.
 */
package com.zenmebex.android.activities;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.widget.Toast;

import com.zenmebex.android.R;
import com.zenmebex.android.data.providers.ContactProvider;
import com.zenmebex.android.util.ApiCompatability;
import com.zenmebex.android.util.Log;
import com.zenmebex.android.util.UI;
import com.zenmebex.android.widget.WebImageView;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Activity showing a contact's avatar or logo image.
 */
public class ContactImageActivity extends FeatureActivity  {

    /**
     * Intent extra key whose char value chooses the image column; callers put AVATAR or LOGO under
     * it.
     */
    public static final String SELECTED_IMAGE = "SELECTED_IMAGE";
    public static final char AVATAR = 'A';
    public static final char LOGO = 'L';

    /**
     * Set in onCreate before the loader starts, so the loader callbacks can always draw into it.
     */
    WebImageView image;
    /**
     * Read from the "contact_uuid" extra; used both by the loader query and by the fallback
     * ContactActivity intent.
     */
    String uuid;

    public ContactImageActivity() {
        super("contacts", true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_image_view);

        uuid = getIntent().getStringExtra("contact_uuid");
        image = (WebImageView) findViewById(R.id.contact_image);

        getSupportLoaderManager().initLoader(generateLoaderId(), null, new LoaderManager.LoaderCallbacks<Cursor>() {

            @Override
            public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                return new CursorLoader(
                        ContactImageActivity.this,
                        ContactProvider.getContentUri(getActiveGathering().getId(), uuid),
                        ContactProvider.Columns.ALL,
                        null,
                        null,
                        null
                );
            }

            @Override
            public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
                // An empty cursor (no contact with this uuid) leaves the view unchanged.
                if (cursor.moveToFirst()) {
                    // The same avatar placeholder is used for both selections whenever the chosen
                    // URL column is null.
                    Drawable avatarPlaceholder = ApiCompatability.getDrawable(ContactImageActivity.this,
                            R.drawable.icon_avatar_placeholder, null);
                    // If the extra is absent, the default char matches neither constant and falls
                    // to the default branch.
                    switch(getIntent().getCharExtra(SELECTED_IMAGE, '0')) {
                        case AVATAR:
                            String avatarImagePath = cursor.getString(cursor.getColumnIndex("avatar_image_url"));
                            if (avatarImagePath != null) {
                                displayPhoto(image, Uri.parse(avatarImagePath));
                            } else {
                                image.setImageDrawable(avatarPlaceholder);
                            }
                            break;
                        case LOGO:
                            String logoImagePath = cursor.getString(cursor.getColumnIndex("logo_image_url"));
                            if (logoImagePath != null) {
                                displayPhoto(image, Uri.parse(logoImagePath));
                            } else {
                                image.setImageDrawable(avatarPlaceholder);
                            }
                            break;
                        // Any other char shows a toast and opens ContactActivity for the same
                        // uuid; this activity stays open.
                        default:
                            Toast.makeText(ContactImageActivity.this, "Invalid image selected", Toast.LENGTH_SHORT).show();
                            Intent intent = new Intent(ContactImageActivity.this, ContactActivity.class);
                            intent.putExtra("contact_uuid", uuid);
                            startActivity(intent);
                    }

                }
            }

            @Override
            public void onLoaderReset(Loader<Cursor> loader) {
            }

        });
    }

    /**
     * A null scheme (a bare path such as "/x/a.jpg") or "file" takes the local branch, with the
     * orientation read from the same path. "http" and "https" hand the whole URI string to the
     * view, and any other scheme draws nothing.
     */
    public void displayPhoto(WebImageView view, Uri photoUri) {
        String scheme = photoUri.getScheme();
        if (scheme == null || scheme.equals("file")) {
            int orientation = UI.getPhotoOrientation(photoUri.getPath());
            File photo = new File(photoUri.getPath());
            // Turns a bare path back into a file URI, which is what UI.scaleBitmap is given.
            Uri imageUri = Uri.fromFile(photo);
            Bitmap bitmap = null;
            try {
                bitmap = UI.scaleBitmap(this, imageUri, 90);
                // If scaleBitmap throws, rotation is skipped and bitmap stays null, so the view
                // keeps its previous image.
                bitmap = UI.rotateBitmap(bitmap, orientation);
            } catch (FileNotFoundException e) {
                Log.printStackTrace(e);
            }
            if (bitmap != null) {
                view.setImageBitmap(bitmap);
            }
        } else if (scheme.equals("http") || scheme.equals("https")) {
            view.setImageURL(photoUri.toString());
        }
    }

}
