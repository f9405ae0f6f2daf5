/*
 * Lets an attendee create or edit their profile for the active gathering. onCreate inflates the
 * layout and builds the edit field list from the "profile" feature's flags. It then starts an
 * AttendeeProfileLoader that fills those fields and titles the screen "Edit Profile" or "Create
 * Profile". The save menu item calls onUploadProfile, which copies each non-photo value into the
 * record field of the same name by reflection and passes the record to UploadProfileTask.
 * fieldDescriptors is shared state, so setupFieldDescriptors must run before the loader, the
 * getters or an upload touch it.
 */
package com.zenmebex.android.activities;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.Toast;

import com.zenmebex.android.R;
import com.zenmebex.android.data.ResourceDependency;
import com.zenmebex.android.data.configuration.ProfileFeature;
import com.zenmebex.android.data.loaders.AttendeeProfileLoader;
import com.zenmebex.android.data.mappings.AttendeeProfileMapping;
import com.zenmebex.android.descriptors.EditFieldDescriptor;
import com.zenmebex.android.descriptors.EditPhotoFieldDescriptor;
import com.zenmebex.android.descriptors.EditTextFieldDescriptor;
import com.zenmebex.android.descriptors.EditToggleFieldDescriptor;
import com.zenmebex.android.descriptors.FieldDescriptor;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class AttendeeProfileEditActivity extends ProfileEditActivity {

    /**
     * Built once in onCreate by setupFieldDescriptors. Until then it is null, so
     * getFieldDescriptors returns null and the photo lookup and upload loops cannot run.
     */
    List<EditFieldDescriptor> fieldDescriptors;

    public AttendeeProfileEditActivity() {
        // The "profile" key matches the one setupFieldDescriptors and onUploadProfile use to look
        // up ProfileFeature.
        super("profile", true);
    }

    @Override
    public List<EditFieldDescriptor> getFieldDescriptors() {
        return fieldDescriptors;
    }

    @Override
    public EditPhotoFieldDescriptor getEditPhotoFieldDescriptor() {
        // Stays null when no photo descriptor exists, which happens whenever profiles are not
        // editable, because only then is the photo field left out.
        EditPhotoFieldDescriptor photoDescriptor = null;
        for (EditFieldDescriptor descriptor: fieldDescriptors) {
            // An exact class comparison, not instanceof, so a subclass of EditPhotoFieldDescriptor
            // would not be found.
            if (descriptor.getClass().equals(EditPhotoFieldDescriptor.class)) {
                photoDescriptor = (EditPhotoFieldDescriptor) descriptor;
                break;
            }
        }
        return photoDescriptor;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        ViewGroup layout = (ViewGroup) getLayoutInflater().inflate(R.layout.attendee_profile_edit_view, null);
        // Leaving this assert statement in here since LayoutInflater.inflate() may return null.
        assert layout != null;
        setContentView(layout);

        // Must run before the loader is built, because the loader is handed this list.
        setupFieldDescriptors();

        // The loader gets the inflated layout, the descriptor list and the active gathering's id,
        // and fills the described fields from the loaded profile.
        final AttendeeProfileLoader loader= new AttendeeProfileLoader(this, layout, fieldDescriptors, getActiveGathering().getId()) {
            @Override
            public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
                super.onLoadFinished(loader, data);
                // Stops further result delivery after the first load, so the fields keep the first
                // loaded values while the user edits.
                loader.stopLoading();
                // hasProfile returns an object that may be null. Checking null before unboxing
                // avoids a NullPointerException, and null is treated as "no profile yet", giving
                // the create title.
                if(hasProfile() != null && hasProfile()) {
                    AttendeeProfileEditActivity.this.setTitle("Edit Profile");
                } else {
                    AttendeeProfileEditActivity.this.setTitle("Create Profile");
                }
            }
        };
        getSupportLoaderManager().initLoader(generateLoaderId(), null, loader);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.profile_edit_menu, menu);

        // Returning true makes the inflated menu show.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.menu_action_save_profile:
                // Saving happens only from this menu item. It validates the last name first and
                // may show a toast instead of uploading.
                onUploadProfile();
                handled = true;
                break;

            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    void setupFieldDescriptors() {
        // The feature object is used without a null check.
        final ProfileFeature feature = getFeatures().get("profile", ProfileFeature.class);

        // Capacity 21 is the most this method can add: photo, display_profile, private_messages
        // and 18 text fields give 1 + 1 + 1 + 18 = 21.
        fieldDescriptors = new ArrayList<>(21);
        // List order is insertion order, and both getEditPhotoFieldDescriptor and onUploadProfile
        // walk the list in that order.
        if (feature.profilesEditable()) {
            fieldDescriptors.add(new EditPhotoFieldDescriptor(
                "avatar_image_url", R.string.profile_photo, R.id.image_fields, 150
            ));
        }

        if (feature.profileHideable()) {
            fieldDescriptors.add(new EditToggleFieldDescriptor(
                "display_profile", R.string.public_profile, R.string.show, R.string.hide,
                R.id.setting_fields
            ));
        }

        // Always added, so even a non-editable, non-hideable profile has one field to save.
        fieldDescriptors.add(new EditToggleFieldDescriptor(
            "private_messages", R.string.private_messages, R.string.on, R.string.off,
            R.id.setting_fields
        ));


        // Every text field depends on this flag, so read-only profiles get only toggles. Each
        // column name must match a field declared on AttendeeProfileMapping.Record, because
        // onUploadProfile looks fields up by that name.
        if (feature.profilesEditable()) {
            fieldDescriptors.add(new EditTextFieldDescriptor(
                "prefix_name", R.string.label_honorific, R.string.hint_prefix_name, R.id.unlabeled_fields
            ));

            fieldDescriptors.add(new EditTextFieldDescriptor(
                "first_name", R.string.hint_first_name, R.id.unlabeled_fields
            ));

            fieldDescriptors.add(new EditTextFieldDescriptor(
                "last_name", R.string.hint_last_name, R.id.unlabeled_fields
            ));

            fieldDescriptors.add(new EditTextFieldDescriptor(
                "organization", R.string.label_company, R.id.unlabeled_fields
            ));

            fieldDescriptors.add(new EditTextFieldDescriptor(
                "job_title", R.string.label_job_title, R.id.unlabeled_fields
            ));

            fieldDescriptors.add(new EditTextFieldDescriptor(
                "display_email", R.string.label_displayed_email, R.id.unlabeled_fields
            ));

            fieldDescriptors.add(new EditTextFieldDescriptor(
                "display_telephone", R.string.label_displayed_phone, R.id.unlabeled_fields
            ));

            fieldDescriptors.add(new EditTextFieldDescriptor(
                "website", R.string.label_website, R.string.hint_website_url, R.id
                    .unlabeled_fields
            ));

            fieldDescriptors.add(new EditTextFieldDescriptor(
                "twitter", R.string.label_twitter, R.string.hint_username, R.id
                    .unlabeled_fields
            ));

            fieldDescriptors.add(new EditTextFieldDescriptor(
                "facebook_username", R.string.label_facebook, R.string.hint_username, R
                    .id.unlabeled_fields
            ));

            fieldDescriptors.add(new EditTextFieldDescriptor(
                "linked_in_url", R.string.label_linkedin, R.string.hint_website_url, R.id
                    .unlabeled_fields
            ));


            fieldDescriptors.add(new EditTextFieldDescriptor(
                "display_street", R.string.label_displayed_street, R.id.unlabeled_fields
            ));

            fieldDescriptors.add(new EditTextFieldDescriptor(
                "display_street2", R.string.label_additional_address, R.id.unlabeled_fields
            ));

            fieldDescriptors.add(new EditTextFieldDescriptor(
                "display_city", R.string.hint_city, R.id.unlabeled_fields
            ));

            fieldDescriptors.add(new EditTextFieldDescriptor(
                "display_state", R.string.hint_state, R.string.hint_two_letters,
                R.id.unlabeled_fields
            ));

            fieldDescriptors.add(new EditTextFieldDescriptor(
                "display_zip", R.string.hint_zip, R.id.unlabeled_fields
            ));

            fieldDescriptors.add(new EditTextFieldDescriptor(
                "display_country", R.string.hint_country, R.id.unlabeled_fields
            ));

            fieldDescriptors.add(new EditTextFieldDescriptor(
                "bio", R.string.label_displayed_bio, R.id.unlabeled_fields
            ));
        }


    }

    public void onUploadProfile() {
        AttendeeProfileMapping.Record profileRecord = new AttendeeProfileMapping.Record();
        for (FieldDescriptor field : fieldDescriptors) {
            // The cast cannot fail because the list only holds EditFieldDescriptor instances.
            EditFieldDescriptor fieldDescriptor = (EditFieldDescriptor) field;
            // A null value leaves the matching record field unset. The photo value is skipped too
            // and is not sent by this method.
            Object value = fieldDescriptor.getFieldValue();
            // Don't send blank data and not the image urls
            if (value != null && !field.getClass().equals(EditPhotoFieldDescriptor.class)) {
                try {
                    // getDeclaredField finds only fields declared on Record itself, not inherited
                    // ones.
                    Field recordField = AttendeeProfileMapping.Record
                        .class.getDeclaredField(fieldDescriptor.getColumnName());
                    recordField.set(profileRecord, value);
                } catch (IllegalAccessException e) {
                    // A failed field is logged and skipped, and the upload still goes ahead with
                    // the remaining fields.
                    e.printStackTrace();
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                }
            }
        }

        final ProfileFeature feature = getFeatures().get("profile", ProfileFeature.class);

        // TextUtils.isEmpty treats both null and "" as empty. For example, if profiles are
        // editable and the last name is blank, the user sees a toast and nothing is uploaded. When
        // profiles are not editable the check is skipped.
        if (feature.profilesEditable() && TextUtils.isEmpty(profileRecord.last_name)) {
            Toast.makeText(this, getString(R.string.last_name_required), Toast.LENGTH_LONG).show();
        } else {
            // The "attendee_profile" resource dependency is passed to the upload task together
            // with the record.
            ResourceDependency dependency = getGatheringConfiguration()
                .getResourceDependency("attendee_profile");

            final UploadProfileTask task = new UploadProfileTask(this, dependency);
            // Runs the upload asynchronously with the one record built above.
            task.execute(profileRecord);
        }
    }
}
