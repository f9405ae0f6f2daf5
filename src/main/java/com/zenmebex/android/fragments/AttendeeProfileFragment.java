/*
 * Shows an attendee profile for the active gathering. A static list of field descriptors names the
 * profile columns to show and the kind of field each is. AttendeeProfileLoader renders them into
 * the fragment's view once the activity is created. When the app's identification is
 * authenticated, onCreateView also reveals a logout area that shows the login and, on click, signs
 * out and returns to MainActivity.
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
import com.zenmebex.android.data.loaders.AttendeeProfileLoader;
import com.zenmebex.android.descriptors.AddressFieldDescriptor;
import com.zenmebex.android.descriptors.EmailFieldDescriptor;
import com.zenmebex.android.descriptors.FacebookFieldDescriptor;
import com.zenmebex.android.descriptors.FieldDescriptor;
import com.zenmebex.android.descriptors.HTMLFieldDescriptor;
import com.zenmebex.android.descriptors.LabeledTextFieldDescriptor;
import com.zenmebex.android.descriptors.LinkedinFieldDescriptor;
import com.zenmebex.android.descriptors.PhoneFieldDescriptor;
import com.zenmebex.android.descriptors.PhotoFieldDescriptor;
import com.zenmebex.android.descriptors.TextFieldDescriptor;
import com.zenmebex.android.descriptors.TwitterFieldDescriptor;
import com.zenmebex.android.util.UI;

import java.util.ArrayList;
import java.util.List;

public class AttendeeProfileFragment extends Fragment {
    /**
     * Built once and shared by all instances; all eleven descriptors target the unlabeled_fields
     * container.
     */
    static final List<FieldDescriptor> fieldDescriptors;
	static {
        fieldDescriptors = new ArrayList<FieldDescriptor>(20);
        fieldDescriptors.add(new PhotoFieldDescriptor("avatar_image_url",      R.id.unlabeled_fields));
        fieldDescriptors.add(new TextFieldDescriptor("full_name",              R.id.unlabeled_fields, false, ColorMap.TextColor.PRIMARY));
        fieldDescriptors.add(new LabeledTextFieldDescriptor("organization",    R.string.label_company,  R.id.unlabeled_fields, false));
        fieldDescriptors.add(new LabeledTextFieldDescriptor("job_title",       R.string.label_job_title,  R.id.unlabeled_fields, false));
        // Email, phone, Twitter, Facebook and LinkedIn pass true in the same constructor position
        // where the name, job and address fields pass false.
        fieldDescriptors.add(new EmailFieldDescriptor("display_email",         R.string.hint_email,  R.id.unlabeled_fields, true));
        fieldDescriptors.add(new PhoneFieldDescriptor("display_telephone",     R.string.label_phone,  R.id.unlabeled_fields, true, 0));
        fieldDescriptors.add(new TwitterFieldDescriptor("twitter",             R.string.label_twitter,  R.id.unlabeled_fields, true));
        fieldDescriptors.add(new FacebookFieldDescriptor("facebook_username",  R.string.label_facebook,  R.id.unlabeled_fields, true));
        fieldDescriptors.add(new LinkedinFieldDescriptor("linked_in_url",      R.string.label_linkedin,  R.id.unlabeled_fields, true));
        fieldDescriptors.add(new AddressFieldDescriptor("display_address",     R.string.label_address,  R.id.unlabeled_fields, false));
        fieldDescriptors.add(new HTMLFieldDescriptor("bio",                    R.id.unlabeled_fields));
	}

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.attendee_profile_view, container, false);
        // When not authenticated, the logout area is left as the layout defines it and none of its
        // views are filled in.
        if(getGDApplication().getIdentification().isAuthenticated()){
            final View logoutView = view.findViewById(R.id.logout_button);
            logoutView.setVisibility(View.VISIBLE);
            // The value and button views are looked up from the whole inflated layout, not from
            // logoutView.
            TextView valueTextView = ((TextView) view.findViewById(R.id.value));
            UI.setTextColor(getGatheringDesign().getColors(), valueTextView, ColorMap.TextColor.BODY);
            Identification identification = getGDApplication().getIdentification();
            String loginIdentification = identification.getLogin();
            // The newline puts the login on a second line below the label.
            String value = "Logged in as: \n"+loginIdentification;
            valueTextView.setText(value);
            valueTextView.setGravity(Gravity.CENTER_VERTICAL);
            Button button = (Button) view.findViewById(R.id.button);
            button.setOnClickListener(new View.OnClickListener(){
                @Override public void onClick(View v) {
                    // Identification is dropped first, then MainActivity is started and this
                    // activity finished so it is not left behind it.
                    getGDApplication().resignIdentification();
                    startActivity(new Intent(getActivity(), MainActivity.class));
                    getActivity().finish();
                }
            });
        }
        return view;
    }

    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The loader needs the fragment's root view, which exists only after onCreateView, and the
        // casts require the host to be this app's Activity and the root view a ViewGroup.
        AttendeeProfileLoader attendeeProfileLoader = new AttendeeProfileLoader((Activity) getActivity(), (ViewGroup) getView(), fieldDescriptors, getActiveGathering().getId());
        // No arguments are passed; each call makes a new loader id from generateLoaderId.
        getLoaderManager().initLoader(generateLoaderId(), null, attendeeProfileLoader);
    }
}
