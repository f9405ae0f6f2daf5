/*
 * Shows a member profile screen from a fixed, ordered table of field descriptors, plus a logout
 * panel when the user is signed in. The static table pairs each profile data key with a label and
 * the id of the layout section it belongs to, covering basic, professional, personal, involvement
 * and family groups. onCreateView inflates the layout and wires the logout button.
 * onActivityCreated then passes the inflated view, the table and the active gathering id to a
 * MemberProfileLoader registered with the LoaderManager. The view must exist before that loader is
 * built, and the lifecycle ensures this because onCreateView runs first.
 */
package com.zenmebex.android.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.zenmebex.android.Activity;
import com.zenmebex.android.Fragment;
import com.zenmebex.android.Identification;
import com.zenmebex.android.R;
import com.zenmebex.android.activities.MainActivity;
import com.zenmebex.android.data.configuration.ColorMap;
import com.zenmebex.android.data.loaders.MemberProfileLoader;
import com.zenmebex.android.descriptors.FieldDescriptor;
import com.zenmebex.android.descriptors.LabeledTextFieldDescriptor;
import com.zenmebex.android.descriptors.PhotoFieldDescriptor;
import com.zenmebex.android.util.UI;

import java.util.ArrayList;
import java.util.List;

public class MemberProfileFragment extends Fragment {

    /**
     * Static, so every instance shares one list, filled once by the static initializer when the
     * class loads. The initial capacity of 50 is below the final count: 36 basic, professional and
     * personal entries, 4 involvement, 13 spouse and 21 child entries make 74. The ArrayList
     * therefore grows during setup, which only costs a reallocation.
     */
    final static List<FieldDescriptor> fieldDescriptors = new ArrayList<FieldDescriptor>(50);

    static {
        // The avatar is the only photo descriptor and the only entry aimed at the unlabeled
        // section. The list's insertion order is the order the loader receives.
        fieldDescriptors.add(new PhotoFieldDescriptor("avatar_image_url", R.id.unlabeled_fields));
        // Each labeled entry takes the data key, a label string resource, the id of its section
        // and a flag. In this table the flag is true only for the LinkedIn and Twitter entries,
        // websites, emails, phones and faxes. It is false for names, addresses and free text.
        fieldDescriptors.add(new LabeledTextFieldDescriptor("prefix_name", R.string.label_honorific, R.id.basic_fields, false));
        fieldDescriptors.add(new LabeledTextFieldDescriptor("first_name", R.string.hint_first_name, R.id.basic_fields, false));
        fieldDescriptors.add(new LabeledTextFieldDescriptor("middle_name", R.string.hint_middle_name, R.id.basic_fields, false));
        fieldDescriptors.add(new LabeledTextFieldDescriptor("last_name", R.string.hint_last_name, R.id.basic_fields, false));
        fieldDescriptors.add(new LabeledTextFieldDescriptor("suffix_name", R.string.label_title,R.id.basic_fields, false));
        fieldDescriptors.add(new LabeledTextFieldDescriptor("nickname", R.string.label_nickname,R.id.basic_fields, false));
        fieldDescriptors.add(new LabeledTextFieldDescriptor("linked_in_url", R.string.label_linkedin, R.id.basic_fields, true));
        fieldDescriptors.add(new LabeledTextFieldDescriptor("twitter_user", R.string.label_twitter, R.id.basic_fields, true));
        fieldDescriptors.add(new LabeledTextFieldDescriptor("organization", R.string.label_company, R.id.professional_fields, false));
        fieldDescriptors.add(new LabeledTextFieldDescriptor("job_title", R.string.label_job_title, R.id.professional_fields, false));
        fieldDescriptors.add(new LabeledTextFieldDescriptor("org_website", R.string.label_website, R.id.professional_fields, true));
        fieldDescriptors.add(new LabeledTextFieldDescriptor("business_email", R.string.hint_email, R.id.professional_fields, true));
        // Professional and home addresses share the same city, state, zip and country hint labels,
        // and only the section id separates them. Editing one of those label resources therefore
        // changes both groups.
        fieldDescriptors.add(new LabeledTextFieldDescriptor("org_street", R.string.hint_org_street, R.id.professional_fields, false));
        fieldDescriptors.add(new LabeledTextFieldDescriptor("org_city", R.string.hint_city, R.id.professional_fields, false));
        fieldDescriptors.add(new LabeledTextFieldDescriptor("org_state", R.string.hint_state, R.id.professional_fields, false));
        fieldDescriptors.add(new LabeledTextFieldDescriptor("org_zip", R.string.hint_zip, R.id.professional_fields, false));
        fieldDescriptors.add(new LabeledTextFieldDescriptor("org_country", R.string.hint_country, R.id.professional_fields, false));
        fieldDescriptors.add(new LabeledTextFieldDescriptor("org_phone", R.string.label_phone, R.id.professional_fields, true));
        fieldDescriptors.add(new LabeledTextFieldDescriptor("org_fax", R.string.label_fax, R.id.professional_fields, true));
        fieldDescriptors.add(new LabeledTextFieldDescriptor("assistant", R.string.label_assistant, R.id.professional_fields, false));
        fieldDescriptors.add(new LabeledTextFieldDescriptor("assistant_phone", R.string.label_assistant_phone, R.id.professional_fields, true));
        fieldDescriptors.add(new LabeledTextFieldDescriptor("assistant_email", R.string.label_assistant_email, R.id.professional_fields, true));
        fieldDescriptors.add(new LabeledTextFieldDescriptor("org_description", R.string.label_about, R.id.professional_fields, false));
        fieldDescriptors.add(new LabeledTextFieldDescriptor("home_street", R.string.hint_home_street, R.id.personal_fields, false));
        fieldDescriptors.add(new LabeledTextFieldDescriptor("home_city", R.string.hint_city, R.id.personal_fields, false));
        fieldDescriptors.add(new LabeledTextFieldDescriptor("home_state", R.string.hint_state, R.id.personal_fields, false));
        fieldDescriptors.add(new LabeledTextFieldDescriptor("home_zip", R.string.hint_zip, R.id.personal_fields, false));
        fieldDescriptors.add(new LabeledTextFieldDescriptor("home_country", R.string.hint_country, R.id.personal_fields, false));
        fieldDescriptors.add(new LabeledTextFieldDescriptor("home_phone", R.string.label_phone, R.id.personal_fields, true));
        fieldDescriptors.add(new LabeledTextFieldDescriptor("home_fax", R.string.label_fax, R.id.personal_fields, true));
        fieldDescriptors.add(new LabeledTextFieldDescriptor("cell_phone", R.string.label_mobile, R.id.personal_fields, true));
        fieldDescriptors.add(new LabeledTextFieldDescriptor("personal_email", R.string.hint_email, R.id.personal_fields, true));
        fieldDescriptors.add(new LabeledTextFieldDescriptor("birthdate", R.string.label_birthday, R.id.personal_fields, false));
        fieldDescriptors.add(new LabeledTextFieldDescriptor("interests", R.string.label_interests, R.id.personal_fields, false));
        fieldDescriptors.add(new LabeledTextFieldDescriptor("affiliations", R.string.label_affiliations, R.id.personal_fields, false));

        fieldDescriptors.add(new LabeledTextFieldDescriptor("forum", R.string.label_forums, R.id.involvement_fields, false));
        fieldDescriptors.add(new LabeledTextFieldDescriptor("networks", R.string.label_networks, R.id.involvement_fields, false));
        fieldDescriptors.add(new LabeledTextFieldDescriptor("chapters", R.string.label_chapters, R.id.involvement_fields, false));
        fieldDescriptors.add(new LabeledTextFieldDescriptor("past", R.string.label_past_positions, R.id.involvement_fields, false));

        // The spouse prefix reuses the member's honorific label. The remaining spouse entries have
        // their own labels.
        fieldDescriptors.add(new LabeledTextFieldDescriptor("spouse_prefix", R.string.label_honorific, R.id.family_fields, false));
        fieldDescriptors.add(new LabeledTextFieldDescriptor("spouse_first", R.string.label_spouse_first_name, R.id.family_fields, false));
        fieldDescriptors.add(new LabeledTextFieldDescriptor("spouse_middle", R.string.label_spouse_middle_name, R.id.family_fields, false));
        fieldDescriptors.add(new LabeledTextFieldDescriptor("spouse_last", R.string.label_spouse_last_name, R.id.family_fields, false));
        fieldDescriptors.add(new LabeledTextFieldDescriptor("spouse_suffix", R.string.label_spouse_title, R.id.family_fields, false));
        fieldDescriptors.add(new LabeledTextFieldDescriptor("spouse_nickname", R.string.label_spouse_nickname, R.id.family_fields, false));
        fieldDescriptors.add(new LabeledTextFieldDescriptor("spouse_cell", R.string.label_spouse_mobile, R.id.family_fields, true));
        fieldDescriptors.add(new LabeledTextFieldDescriptor("spouse_email", R.string.label_spouse_email, R.id.family_fields, true));
        fieldDescriptors.add(new LabeledTextFieldDescriptor("spouse_org", R.string.label_spouse_org, R.id.family_fields, false));
        fieldDescriptors.add(new LabeledTextFieldDescriptor("spouse_job_title", R.string.label_spouse_job_title, R.id.family_fields, false));
        fieldDescriptors.add(new LabeledTextFieldDescriptor("spouse_org_email", R.string.label_spouse_org_email, R.id.family_fields, true));
        fieldDescriptors.add(new LabeledTextFieldDescriptor("spouse_org_phone", R.string.label_spouse_org_phone, R.id.family_fields, true));
        fieldDescriptors.add(new LabeledTextFieldDescriptor("spouse_org_website", R.string.label_spouse_org_website, R.id.family_fields, true));

        // Adds three family entries for each of seven child slots, 21 in all. Keys are built as
        // "child" + number + suffix, so i = 5 yields child5_name, child5_org and child5_birthdate.
        for (int i = 1; i <= 7; i++) {
            final String label;

            // Picks the English ordinal suffix: 1, 2 and 3 get st, nd and rd, and 4 through 7 fall
            // to the default, so i = 4 gives "4th".
            switch (i) {
                case 1:
                    label = "1st";
                    break;
                case 2:
                    label = "2nd";
                    break;
                case 3:
                    label = "3rd";
                    break;
                default:
                    label = i + "th";
                    break;
            }
            // Unlike the table above, these labels are literal English strings rather than string
            // resources, for example "2nd Child School". Key and label both come from the same i,
            // so they stay paired.
            fieldDescriptors.add(new LabeledTextFieldDescriptor("child" + i + "_name", label + " Child Name", R.id.family_fields, false));
            fieldDescriptors.add(new LabeledTextFieldDescriptor("child" + i + "_org", label + " Child School", R.id.family_fields, false));
            fieldDescriptors.add(new LabeledTextFieldDescriptor("child" + i + "_birthdate", label + " Child Birthday", R.id.family_fields, false));
        }

    }

	
	/**
	 * Inflates the profile layout and, only for an authenticated identification, reveals the
	 * logout area and fills it with the login name. When not authenticated, the logout area keeps
	 * the visibility set in the layout file and the button gets no listener.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.member_profile_view, container, false);

        if(getGDApplication().getIdentification().isAuthenticated()) {
            View logoutView = view.findViewById(R.id.logout_button);
            logoutView.setVisibility(View.VISIBLE);

            TextView valueTextView = (TextView) view.findViewById(R.id.value);
            // Uses the gathering's body text color so the status text matches the active design.
            UI.setTextColor(getGatheringDesign().getColors(), valueTextView, ColorMap.TextColor.BODY);
            Identification identification = getGDApplication().getIdentification();
            String loginIdentification = identification.getLogin();
            // Puts the login on its own line after a fixed English prefix.
            String value = "Logged in as: \n"+loginIdentification;
            valueTextView.setText(value);
            valueTextView.setGravity(Gravity.CENTER_VERTICAL);
            final Button button = (Button) view.findViewById(R.id.button);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clears the identification first, then restarts at MainActivity. Finishing
                    // the current activity afterwards removes it from the back stack, so Back
                    // cannot return to the signed-in screen.
                    getGDApplication().resignIdentification();
                    startActivity(new Intent(getActivity(), MainActivity.class));
                    getActivity().finish();
                }
            });
        }
        return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
        // The cast requires the host to be the app's own Activity subclass, or a
        // ClassCastException is thrown here. getView() returns the layout already produced by
        // onCreateView, and the second cast assumes that layout's root is a ViewGroup.
        final MemberProfileLoader memberProfileLoader = new MemberProfileLoader((Activity) getActivity(),false, (ViewGroup) getView(), fieldDescriptors, getActiveGathering().getId());
        // The loader object itself is the callbacks object. If a loader with this id already
        // exists, initLoader reuses it rather than creating a new one.
        getLoaderManager().initLoader(generateLoaderId(), null, memberProfileLoader);
	}

}
