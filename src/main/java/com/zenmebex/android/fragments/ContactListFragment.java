/*
 * Shows the current gathering's contacts that are not removed, with the user's own card first and
 * the rest sorted by last name and then first name. Each row is tinted with the contact's stored
 * color, and black or white text is picked for contrast. A CursorLoader feeds the list adapter. On
 * the first load of the fragment's life, the cursor is also checked to insert an example card and
 * a card for the user, built from their profile or from placeholder text. The first-load flag
 * survives recreation through the saved instance state, and tapping a row opens the contact screen
 * by its uuid.
 */
package com.zenmebex.android.fragments;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zenmebex.android.R;
import com.zenmebex.android.SupportListFragment;
import com.zenmebex.android.activities.ContactActivity;
import com.zenmebex.android.data.providers.ContactProvider;
import com.zenmebex.android.util.ApiCompatability;
import com.zenmebex.android.util.DateFormats;
import com.zenmebex.android.util.Log;
import com.zenmebex.android.util.PreferencesHelper;
import com.zenmebex.android.util.UI;
import com.zenmebex.android.widget.WebImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Date;
import java.util.UUID;

public class ContactListFragment extends SupportListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Bundle key for createdInitialCards, so the seeding does not run again after the fragment is
     * recreated.
     */
    public static final String CREATED_INITIAL_CARDS = "CREATED_INITIAL_CARDS";
    /**
     * Preferences key set once the example card has been inserted, so it is not inserted again,
     * even after the user deletes it.
     */
    public static final String CREATED_EXAMPLE_CONTACT = "CREATED_EXAMPLE_CONTACT";
    SimpleCursorAdapter adapter;

    /**
     * False until the first load finishes; while false, onLoadFinished seeds the initial cards.
     */
    boolean createdInitialCards;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(CREATED_INITIAL_CARDS, createdInitialCards);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // Restores the flag so that a rotation or a state restore does not seed the cards a
            // second time.
            createdInitialCards = savedInstanceState.getBoolean(CREATED_INITIAL_CARDS, false);
        }

        String[] uiBindFrom = { "full_name", "organization", "job_title" };
        int[] uiBindTo = { R.id.contact_name, R.id.contact_organization, R.id.contact_job_title };

        // mutate() gives this drawable state of its own instead of sharing it with other users of
        // the resource; this one instance serves as the placeholder for every row.
        final Drawable placeholderAvatarImage = ApiCompatability.getDrawable(getActivity(), R.drawable.icon_avatar_placeholder, null).mutate();

        // The columns in uiBindFrom are copied into the matching views by position; bindView then
        // adds the colors, hides missing fields and loads the images.
        adapter = new SimpleCursorAdapter(getActivity(), R.layout.contact_list_item, null, uiBindFrom, uiBindTo, 0) {
            @Override
            public void bindView(View view, Context context, Cursor cursor) {
                super.bindView(view, context, cursor);

                // The color column holds a string for Color.parseColor, such as #126b31; a null
                // value falls back to dark gray.
                String color = cursor.getString(cursor.getColumnIndex("color"));
                int backgroundColor;
                if (color != null) {
                    backgroundColor = Color.parseColor(color);
                } else {
                    backgroundColor = Color.DKGRAY;
                }

                final int textColor;
                if (UI.isLightColor(backgroundColor)) {
                    textColor = Color.BLACK;
                } else {
                    textColor = Color.WHITE;
                }

                View item = view.findViewById(R.id.contact_item);
                item.setBackgroundColor(backgroundColor);

                TextView contactNameView = (TextView)view.findViewById(R.id.contact_name);
                TextView organizationView = (TextView)view.findViewById(R.id.contact_organization);
                TextView contactJobTitleView = (TextView)view.findViewById(R.id.contact_job_title);
                WebImageView avatar = (WebImageView)view.findViewById(R.id.contact_avatar);
                WebImageView logo = (WebImageView)view.findViewById(R.id.contact_logo);

                // The name's color is always set, while organization and job title get theirs only
                // when they are shown.
                contactNameView.setTextColor(textColor);

                String organization = cursor.getString(cursor.getColumnIndex("organization"));
                // Null fields are hidden instead of left blank, so the row collapses. Each branch
                // sets the visibility either way because rows are recycled.
                if (organization != null) {
                    organizationView.setText(organization);
                    organizationView.setTextColor(textColor);
                    organizationView.setVisibility(View.VISIBLE);
                } else {
                    organizationView.setVisibility(View.GONE);
                }

                String job_title = cursor.getString(cursor.getColumnIndex("job_title"));
                if (job_title != null) {
                    contactJobTitleView.setText(job_title);
                    contactJobTitleView.setTextColor(textColor);
                    contactJobTitleView.setVisibility(View.VISIBLE);
                } else {
                    contactJobTitleView.setVisibility(View.GONE);
                }

                // The placeholder is set first, so a recycled row does not keep the previous
                // contact's photo when there is no avatar URL or its image does not load.
                avatar.setImageDrawable(placeholderAvatarImage);
                String avatarImagePath = cursor.getString(cursor.getColumnIndex("avatar_image_url"));
                if (avatarImagePath != null) {
                    Uri imageUri = Uri.parse(avatarImagePath);
                    displayPhoto(avatar, imageUri);
                }

                String logoImagePath = cursor.getString(cursor.getColumnIndex("logo_image_url"));
                if (logoImagePath != null) {
                    Uri imageUri = Uri.parse(logoImagePath);
                    // Clearing the logo first keeps a recycled row from showing the previous
                    // contact's logo while the new one loads or if it fails.
                    logo.setImageDrawable(null);
                    displayPhoto(logo, imageUri);
                    logo.setVisibility(View.VISIBLE);
                } else {
                    logo.setVisibility(View.GONE);
                }
            }
        };
        setListAdapter(adapter);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initLoader reuses an existing loader with this id after recreation, so onLoadFinished
        // may receive a cursor that was already loaded.
        getLoaderManager().initLoader(generateLoaderId(), null, this);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Intent intent = new Intent(getActivity(), ContactActivity.class);

        // getItemAtPosition returns the adapter's cursor moved to the tapped row; the contact is
        // passed on by its uuid, not by the row id.
        Cursor cursor = (Cursor) l.getItemAtPosition(position);
        final String uuid = cursor.getString(cursor.getColumnIndex("uuid"));
        intent.putExtra("contact_uuid", uuid);
        startActivity(intent);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Rows with removed_at set are filtered out. Rows with user_contact 1 sort first, with
        // null counted as 0, then by last and first name ignoring case.
        return new CursorLoader(
            getActivity(),
            ContactProvider.getContentUri(getGathering().getId()),
            ContactProvider.Columns.ALL,
            "removed_at IS NULL",
            null,
            "IFNULL(user_contact, 0) DESC, LOWER(last_name) ASC, LOWER(first_name) ASC"
        );
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Seeding runs once per fragment lifetime, and the flag is set whether or not anything was
        // inserted.
        if (!createdInitialCards) {
            initialContactCards(cursor);
        }
        createdInitialCards = true;

        // swapCursor does not close the old cursor, because the loader owns and closes the cursors
        // it delivers.
        adapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference before the loader closes the cursor.
        adapter.swapCursor(null);
    }

    /**
     * Scans forward from the cursor's current position for a row with user_contact equal to 1. On
     * a match it moves the cursor back to the first row; with no match the cursor is left past the
     * last row.
     */
    private Boolean userContactFound(Cursor cursor) {
        Boolean userContactFound = false;
        while(cursor.moveToNext()) {
            userContactFound = (cursor.getInt(cursor.getColumnIndex("user_contact")) == 1);
            if (userContactFound) {
                cursor.moveToFirst();
                break;
            }
        }
        return userContactFound;
    }

    private void initialContactCards(Cursor cursor) {
        // Runs before the adapter gets the cursor, since the scan moves the cursor's position.
        Boolean userContactFound = userContactFound(cursor);

        PreferencesHelper preferences = getGDApplication().getPreferences();
        Boolean hasCreatedExample = preferences.getBoolean(CREATED_EXAMPLE_CONTACT, false);

        // Counts only the cards that are not the user's own. For example, a single row that is the
        // user's card gives 0, so the example card is still added if it was never made.
        int cardCount = cursor.getCount();
        if (userContactFound) {
            cardCount -= 1;
        }

        // The example is added only when there is no card besides the user's own and the
        // preference flag is unset.
        if (cardCount < 1 && !hasCreatedExample) {
            ContentValues exampleCard = new ContentValues();
            // The key is an uppercased random UUID, and dirty_at is stamped with the current time
            // in the server date format, the same as for the user's card.
            exampleCard.put("uuid", UUID.randomUUID().toString().toUpperCase());
            exampleCard.put("first_name", "Example");
            exampleCard.put("last_name", "Card");
            exampleCard.put("organization", "Example Inc");
            exampleCard.put("job_title", "VP of Examples");
            exampleCard.put("phone", "800-EXAMPLE");
            exampleCard.put("email", "email@example.com");
            exampleCard.put("color", "#2d2e75");
            exampleCard.put("note", "Welcome! You may edit or delete this example card at any time using the edit button above. When you design your own card (which will always be at the top), you may add a photo, a logo, and select the color.");
            exampleCard.put("avatar_image_url", "https://assets.example/native-app-linked-assets/contact_exchange_sample_avatar.png");
            exampleCard.put("logo_image_url", "https://assets.example/native-app-linked-assets/contact_exchange_sample_logo.png");
            exampleCard.put("dirty_at", DateFormats.getServerFormat().format(new Date()));
            getActivity().getContentResolver().insert(
                ContactProvider.getContentUri(getGDApplication().getActiveGathering().getId()),
                exampleCard
            );

            // The flag is committed right after the insert, so later loads with no cards do not
            // add the example again.
            preferences.put(CREATED_EXAMPLE_CONTACT, true);
            preferences.commit();
        }

        ContentValues myCard = new ContentValues();
        ContentValues profile = getGDApplication().userProfile();

        // With no profile and no user card, a placeholder card is built. With a profile and no
        // user card, the card is filled from the profile. When a user card already exists, myCard
        // stays empty.
        if (profile.size() == 0 && !userContactFound) {
            myCard.put("user_contact", true);
            myCard.put("uuid", UUID.randomUUID().toString().toUpperCase());
            myCard.put("first_name", "My");
            myCard.put("last_name", "Card");
            myCard.put("organization", "Edit this card with your information");
            myCard.put("job_title", "To share, tap on this card and ask someone to scan the bar code");
            myCard.put("color", "#126b31");
            myCard.put("dirty_at", DateFormats.getServerFormat().format(new Date()));
        } else if (profile.size() > 0 && !userContactFound) {
            myCard.put("user_contact", true);
            myCard.put("uuid", UUID.randomUUID().toString().toUpperCase());
            myCard.put("first_name", profile.getAsString("first_name"));
            myCard.put("last_name", profile.getAsString("last_name"));
            myCard.put("organization", profile.getAsString("organization"));
            myCard.put("job_title", profile.getAsString("job_title"));
            myCard.put("person_id", profile.getAsString("_id"));
            // person_kind is member when the gathering configuration lists member_profile as a
            // dependent resource, and attendee otherwise.
            myCard.put("person_kind", getGatheringConfiguration().isDependentResource("member_profile") ? "member" : "attendee");
            myCard.put("color", "#126b31");
            myCard.put("avatar_image_url", profile.getAsString("avatar_image_url"));
            myCard.put("dirty_at", DateFormats.getServerFormat().format(new Date()));
        }

        // myCard is empty only when a user card already exists, so nothing is inserted then.
        if (myCard.size() > 0) {
            getActivity().getContentResolver().insert(
                ContactProvider.getContentUri(getGDApplication().getActiveGathering().getId()),
                myCard
            );
        }
    }

    /**
     * Local photos, with no scheme or a file scheme, are decoded here: scaled by UI.scaleBitmap
     * with 90, rotated by the photo's orientation, then set directly. http and https URLs are
     * handed to the view to fetch. Any other scheme is ignored, and the view keeps what it already
     * shows.
     */
    void displayPhoto(WebImageView view, Uri photoUri) {
        String scheme = photoUri.getScheme();

        if (scheme == null || scheme.equals("file")) {
            int photoOrientation = UI.getPhotoOrientation(photoUri.getPath());

            File photoFile = new File(photoUri.getPath());
            Uri fileUri = Uri.fromFile(photoFile);

            Bitmap bitmap = null;

            try {
                bitmap = UI.scaleBitmap(getActivity(), fileUri, 90);
                bitmap = UI.rotateBitmap(bitmap, photoOrientation);
            } catch (FileNotFoundException ex) {
                Log.printStackTrace(ex);
            }

            if (bitmap != null) {
                view.setImageBitmap(bitmap);
            }
        } else if (scheme.equals("http") || scheme.equals("https")) {
            view.setImageURL(photoUri.toString());
        }
    }
}
