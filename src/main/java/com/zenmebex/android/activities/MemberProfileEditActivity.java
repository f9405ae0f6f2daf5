/*
 * Builds and runs the member profile editing screen for the active gathering. onCreate inflates
 * the layout and fills fieldDescriptors according to the profile feature's flags. It then hands
 * that same list to a MemberProfileLoader, which fills the form and, once loaded, sets the title
 * from whether a profile already exists. The save menu item calls onUploadProfile, which reads
 * each descriptor's current value into a MemberProfileMapping.Record and either rejects it with a
 * toast or sends it through UploadProfileTask. The descriptor list is shared state: it must be
 * built in onCreate before the loader, the photo lookup or the upload read it.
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
import com.zenmebex.android.data.loaders.MemberProfileLoader;
import com.zenmebex.android.data.mappings.MemberProfileMapping;
import com.zenmebex.android.descriptors.DateFieldDescriptor;
import com.zenmebex.android.descriptors.EditFieldDescriptor;
import com.zenmebex.android.descriptors.EditPhotoFieldDescriptor;
import com.zenmebex.android.descriptors.EditTextFieldDescriptor;
import com.zenmebex.android.descriptors.EditToggleFieldDescriptor;
import com.zenmebex.android.descriptors.FieldDescriptor;

import java.util.ArrayList;
import java.util.List;

public class MemberProfileEditActivity extends ProfileEditActivity {

	/**
	 * Ordered list of every form field; each descriptor carries its column name and the container
	 * view it belongs to. It is null until setupFieldDescriptors runs in onCreate, and each call
	 * to that method replaces it with a fresh list.
	 */
	List<EditFieldDescriptor> fieldDescriptors;

	public MemberProfileEditActivity() {
		super("profile", true);
	}

	/**
	 * Returns the live list, not a copy, so callers work on the same descriptor objects that the
	 * loader fills and onUploadProfile reads.
	 */
	@Override
	public List<EditFieldDescriptor> getFieldDescriptors() {
		return fieldDescriptors;
	}

	/**
	 * Finds the photo descriptor by exact class match, so an instance of a subclass of
	 * EditPhotoFieldDescriptor would not be returned. The result is null when profiles are not
	 * editable, because the photo field is only added in that case.
	 */
	@Override
	public EditPhotoFieldDescriptor getEditPhotoFieldDescriptor() {
		for (EditFieldDescriptor fieldDescriptor : fieldDescriptors) {
			if (fieldDescriptor.getClass().equals(EditPhotoFieldDescriptor.class)) {
				return (EditPhotoFieldDescriptor) fieldDescriptor;
			}
		}
		return null;
	}

	/**
	 * Order matters here: setupFieldDescriptors must run before the loader is built, because the
	 * loader receives the fieldDescriptors reference at construction and would otherwise get null.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ViewGroup rootLayout = (ViewGroup) getLayoutInflater().inflate(R.layout.member_profile_edit_view, null);
		assert rootLayout != null;
		setContentView(rootLayout);
		setupFieldDescriptors();
		
		MemberProfileLoader memberProfileLoader = new MemberProfileLoader(
				this,
				true,
				rootLayout,
				fieldDescriptors,
				getActiveGathering().getId()) {

			@Override
			public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
				super.onLoadFinished(cursorLoader, cursor);
				// Stopping the loader after its first result means later changes to the underlying
				// data deliver no further cursor, so this callback runs once per load instead of
				// on each change.
				cursorLoader.stopLoading();

				// hasProfile() returns a Boolean that may be null; the null check avoids unboxing
				// it, and both null and false lead to the Create title.
				if(hasProfile() != null && hasProfile()) {
					MemberProfileEditActivity.this.setTitle("Edit Profile");
				}
				else {
					MemberProfileEditActivity.this.setTitle("Create Profile");
				}
			}
		};

		// The anonymous loader is passed as its own callbacks object, with no arguments bundle.
		getSupportLoaderManager().initLoader(generateLoaderId(), null, memberProfileLoader);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.profile_edit_menu, menu);
		return true;
	}


	/**
	 * Only the save item is handled here; it triggers validation and upload and reports true.
	 * Every other item goes to the base class, whose answer is returned.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch( item.getItemId() )
        {
            case R.id.menu_action_save_profile:
                onUploadProfile();
            	break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

	/**
	 * Rebuilds the field list from the profile feature's flags. When profiles are not editable,
	 * the list holds just the private_messages toggle plus, if the profile is hideable, the
	 * display_profile toggle. Otherwise the photo comes first, then the toggles, then text and
	 * date fields grouped by container id into basic, professional, personal, involvement and
	 * family sections. List order is the order in which descriptors are handed to the loader and
	 * read on upload, so where a new field is added matters.
	 */
	void setupFieldDescriptors() {
		ProfileFeature profileFeature = getFeatures().get("profile", ProfileFeature.class);

		// The number only sets the starting capacity; the list grows as needed.
		fieldDescriptors = new ArrayList<EditFieldDescriptor>(93);

		// The photo is added only for editable profiles, which is why getEditPhotoFieldDescriptor
		// can return null.
		if (profileFeature.profilesEditable()) {
			fieldDescriptors.add(new EditPhotoFieldDescriptor(
					"avatar_image_url",
					R.string.profile_photo,
					R.id.unlabeled_fields,
					150));
		}

		if(profileFeature.profileHideable()) {
			fieldDescriptors.add(new EditToggleFieldDescriptor(
					"display_profile",
					R.string.public_profile,
					R.string.show,
					R.string.hide,
					R.id.unlabeled_fields));
		}

		// Added unconditionally, so the list is never empty and even a non-editable profile can
		// change this setting.
		fieldDescriptors.add(new EditToggleFieldDescriptor(
				"private_messages",
				R.string.private_messages,
				R.string.on,
				R.string.off,
				R.id.unlabeled_fields));

		if (profileFeature.profilesEditable()) {
			fieldDescriptors.add(new EditTextFieldDescriptor(
					"prefix_name", R.string.label_honorific, R.string.hint_prefix_name, R.id.basic_fields));
			fieldDescriptors.add(new EditTextFieldDescriptor(
					"first_name", R.string.hint_first_name, R.id.basic_fields));
			fieldDescriptors.add(new EditTextFieldDescriptor(
					"middle_name", R.string.hint_middle_name, R.id.basic_fields));
			fieldDescriptors.add(new EditTextFieldDescriptor(
					"last_name", R.string.hint_last_name, R.id.basic_fields));
			fieldDescriptors.add(new EditTextFieldDescriptor(
					"suffix_name", R.string.label_title, R.string.hint_suffix_name, R.id.basic_fields));
			// Unlike its neighbours, this entry passes a literal label string instead of a string
			// resource.
			fieldDescriptors.add(new EditTextFieldDescriptor(
					"nickname", "Nickname", R.id.basic_fields));
			fieldDescriptors.add(new EditTextFieldDescriptor(
					"twitter_user", R.string.label_twitter, R.string.hint_username, R.id.basic_fields));
			fieldDescriptors.add(new EditTextFieldDescriptor(
					"linked_in_url", R.string.label_linkedin, R.string.hint_website_url, R.id.basic_fields));

			fieldDescriptors.add(new EditTextFieldDescriptor(
					"organization", R.string.label_company, R.id.professional_fields));
			fieldDescriptors.add(new EditTextFieldDescriptor(
					"job_title", R.string.label_job_title, R.id.professional_fields));
			fieldDescriptors.add(new EditTextFieldDescriptor(
					"org_website", R.string.label_website, R.string.hint_website_url, R.id.professional_fields));
			fieldDescriptors.add(new EditTextFieldDescriptor(
					"business_email", R.string.hint_email, R.id.professional_fields));
			fieldDescriptors.add(new EditTextFieldDescriptor(
					"org_street", R.string.hint_org_street, R.id.professional_fields));
			fieldDescriptors.add(new EditTextFieldDescriptor(
					"org_city", R.string.hint_city, R.id.professional_fields));
			fieldDescriptors.add(new EditTextFieldDescriptor(
					"org_state", R.string.hint_state, R.string.hint_two_letters, R.id.professional_fields));
			fieldDescriptors.add(new EditTextFieldDescriptor(
					"org_zip", R.string.hint_zip, R.id.professional_fields));
			fieldDescriptors.add(new EditTextFieldDescriptor(
					"org_country", R.string.hint_country, R.id.professional_fields));
			fieldDescriptors.add(new EditTextFieldDescriptor(
					"org_phone", R.string.label_phone, R.id.professional_fields));
			fieldDescriptors.add(new EditTextFieldDescriptor(
					"org_fax", R.string.label_fax, R.id.professional_fields));
			fieldDescriptors.add(new EditTextFieldDescriptor(
					"assistant", R.string.label_assistant_name, R.id.professional_fields));
			fieldDescriptors.add(new EditTextFieldDescriptor(
					"assistant_phone", R.string.label_assistant_phone, R.id.professional_fields));
			fieldDescriptors.add(new EditTextFieldDescriptor(
					"assistant_email", R.string.label_assistant_email, R.id.professional_fields));
			fieldDescriptors.add(new EditTextFieldDescriptor(
					"org_description", R.string.label_about_your_company, R.id.professional_fields));

			fieldDescriptors.add(new EditTextFieldDescriptor(
					"home_street", R.string.hint_home_street, R.id.personal_fields));
			fieldDescriptors.add(new EditTextFieldDescriptor(
					"home_city", R.string.hint_city, R.id.personal_fields));
			fieldDescriptors.add(new EditTextFieldDescriptor(
					"home_state", R.string.hint_state, R.string.hint_two_letters, R.id.personal_fields));
			fieldDescriptors.add(new EditTextFieldDescriptor(
					"home_zip", R.string.hint_zip, R.id.personal_fields));
			fieldDescriptors.add(new EditTextFieldDescriptor(
					"home_country", R.string.hint_country, R.id.personal_fields));
			fieldDescriptors.add(new EditTextFieldDescriptor(
					"home_phone", R.string.label_phone, R.id.personal_fields));
			fieldDescriptors.add(new EditTextFieldDescriptor(
					"home_fax", R.string.label_fax, R.id.personal_fields));
			fieldDescriptors.add(new EditTextFieldDescriptor(
					"cell_phone", R.string.label_mobile, R.id.personal_fields));
			fieldDescriptors.add(new EditTextFieldDescriptor(
					"personal_email", R.string.hint_email, R.id.personal_fields));
			// A date descriptor instead of a text one; onUploadProfile copies its value into the
			// record the same way as any text value.
			fieldDescriptors.add(new DateFieldDescriptor(
					"birthdate", R.string.label_birthday, R.id.personal_fields));
			fieldDescriptors.add(new EditTextFieldDescriptor(
					"interests", R.string.interests_and_hobbies, R.id.personal_fields));
			fieldDescriptors.add(new EditTextFieldDescriptor(
					"affiliations", R.string.label_affiliations, R.string.school_charity, R.id.personal_fields));

			fieldDescriptors.add(new EditTextFieldDescriptor(
					"forum", R.string.label_forums, R.id.involvement_fields));
			fieldDescriptors.add(new EditTextFieldDescriptor(
					"networks", R.string.hint_your_networks, R.id.involvement_fields));
			fieldDescriptors.add(new EditTextFieldDescriptor(
					"chapters", R.string.label_chapters, R.id.involvement_fields));
			fieldDescriptors.add(new EditTextFieldDescriptor(
					"past", R.string.label_past_positions, R.id.involvement_fields));

			fieldDescriptors.add(new EditTextFieldDescriptor(
					"spouse_prefix", R.string.label_honorific, R.string.hint_prefix_name, R.id.family_fields));
			fieldDescriptors.add(new EditTextFieldDescriptor(
					"spouse_first", R.string.label_spouse_first_name, R.id.family_fields));
			fieldDescriptors.add(new EditTextFieldDescriptor(
					"spouse_middle", R.string.label_spouse_middle_name, R.id.family_fields));
			fieldDescriptors.add(new EditTextFieldDescriptor(
					"spouse_last", R.string.label_spouse_last_name, R.id.family_fields));
			fieldDescriptors.add(new EditTextFieldDescriptor(
					"spouse_suffix", R.string.label_spouse_title, R.string.hint_suffix_name, R.id.family_fields));
			fieldDescriptors.add(new EditTextFieldDescriptor(
					"spouse_nickname", R.string.label_spouse_nickname, R.id.family_fields));
			fieldDescriptors.add(new EditTextFieldDescriptor(
					"spouse_cell", R.string.label_spouse_mobile, R.id.family_fields));
			fieldDescriptors.add(new EditTextFieldDescriptor(
					"spouse_email", R.string.label_spouse_email, R.id.family_fields));
			fieldDescriptors.add(new EditTextFieldDescriptor(
					"spouse_org", R.string.label_spouse_org, R.id.family_fields));
			fieldDescriptors.add(new EditTextFieldDescriptor(
					"spouse_job_title", R.string.label_spouse_job_title, R.id.family_fields));
			fieldDescriptors.add(new EditTextFieldDescriptor(
					"spouse_org_email", R.string.label_spouse_org_email, R.id.family_fields));
			fieldDescriptors.add(new EditTextFieldDescriptor(
					"spouse_org_phone", R.string.label_spouse_org_phone, R.id.family_fields));
			fieldDescriptors.add(new EditTextFieldDescriptor(
					"spouse_org_website", R.string.label_spouse_org_website, R.id.family_fields));

			// Adds name, school and birthday fields for children 1 to 7, which makes 21
			// descriptors, with keys built from the number. For child 5 the keys are child5_name,
			// child5_org and child5_birthdate, each labelled with 5th.
			for(int child = 1; child <= 7; ++child) {
				String childId = String.valueOf(child);
				String childLabel;

				// Ordinal suffix: 1, 2 and 3 get st, nd and rd, and the default case covers 4 to
				// 7, all of which take th.
				switch(child) {
					case 1:
						childLabel = "1st";
						break;

					case 2:
						childLabel = "2nd";
						break;

					case 3:
						childLabel = "3rd";
						break;

					default:
						childLabel = child + "th";
						break;
				}

				fieldDescriptors.add(new EditTextFieldDescriptor(
						"child" + childId + "_name", childLabel + " Child Name", R.id.family_fields));

				fieldDescriptors.add(new EditTextFieldDescriptor(
						"child" + childId + "_org", childLabel + " Child School", R.id.family_fields));

				fieldDescriptors.add(new DateFieldDescriptor(
						"child" + childId + "_birthdate", childLabel + " Child Birthday", R.id.family_fields));
			}
		}
	}


	/**
	 * Collects every non-null field value into a new record keyed by each descriptor's column
	 * name, then validates and uploads it. The photo descriptor's value is never copied into the
	 * record. If the record cannot set a column by reflection, the stack trace is printed, that
	 * field is skipped, and the rest of the record is still built and sent.
	 */
	public void onUploadProfile() {
		MemberProfileMapping.Record record_data = new MemberProfileMapping.Record();

		for (FieldDescriptor fieldDescriptor : fieldDescriptors) {
			// The cast holds because setupFieldDescriptors only ever adds EditFieldDescriptor
			// instances to the list.
			EditFieldDescriptor editDescriptor = (EditFieldDescriptor) fieldDescriptor;
			Object fieldValue = editDescriptor.getFieldValue();

			// Null values are left out, so those columns stay unset in the record.
			if (fieldValue != null) {

				// transform different input descriptors to their representation in the mapping file

				if (!fieldDescriptor.getClass().equals(EditPhotoFieldDescriptor.class)) {
					try {
						record_data.setField(editDescriptor.getColumnName(), fieldValue);
					} catch (NoSuchFieldException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					}
				}
			}
		}

		// if we are allow to edit the profiles
		ProfileFeature profileFeature = getFeatures().get("profile", ProfileFeature.class);
		// A last name is required only when profiles are editable. TextUtils.isEmpty treats both
		// null and an empty string as empty, so a blank or missing last name shows the toast and
		// nothing is uploaded.
		if (profileFeature.profilesEditable() && TextUtils.isEmpty(record_data.last_name)) { // we need at least a last_name
			Toast.makeText(this, getString(R.string.last_name_required), Toast.LENGTH_LONG).show();
		} else { // or we simply have the ability to hid/show our profile and private messages
			// The record is handed to UploadProfileTask together with the member_profile resource
			// dependency from the gathering configuration.
			ResourceDependency dep = getGatheringConfiguration().getResourceDependency("member_profile");
			new UploadProfileTask(this, dep).execute(record_data);
		}
	}
}
