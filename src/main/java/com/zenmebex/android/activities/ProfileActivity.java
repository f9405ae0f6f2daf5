/*
 * Shows the signed-in user's profile by choosing one of three fragment classes at creation and
 * placing an instance in the scroll view. onCreate first sends unauthenticated visitors to the
 * identification screen for a result, and onActivityResult closes this screen if that login is
 * cancelled. One check, editOrCreateProfile, decides three things: which fragment is shown,
 * whether the edit menu item is visible, and what selecting that item does. These stay consistent
 * as long as the profile feature configuration does not change between calls.
 */
package com.zenmebex.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.zenmebex.android.Fragment;
import com.zenmebex.android.R;
import com.zenmebex.android.data.configuration.ColorMap;
import com.zenmebex.android.data.configuration.ProfileFeature;
import com.zenmebex.android.fragments.AttendeeProfileFragment;
import com.zenmebex.android.fragments.MemberProfileFragment;
import com.zenmebex.android.fragments.NoProfileFragment;
import com.zenmebex.android.util.Log;

public class ProfileActivity extends FeatureActivity {


	/**
	 * Set in onCreate to the member or attendee profile fragment when editing is allowed,
	 * otherwise to the no-profile fragment.
	 */
	Class<? extends Fragment> fragmentClass;
	/**
	 * Left null in the no-profile branch, and onOptionsItemSelected reads it only after
	 * editOrCreateProfile returns true.
	 */
	Class<? extends FeatureActivity> editActivityClass;

	public ProfileActivity() {
		super("profile", true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile_view);
		final ColorMap colors = getGatheringDesign().getColors();
		getAboveContentView().setBackgroundColor(colors.getColor("bg"));

		// The login screen is started with request code 0, which onActivityResult matches, and the
		// fragment below is set up whether or not the user is signed in.
		if (!getGDApplication().getIdentification().isAuthenticated()) {

			Intent intent = new Intent(this, VisitorIdentificationActivity.class);
			intent.putExtra("flash_message", "Please login to view your profile.");
			startActivityForResult(intent, 0);

		}

		if (editOrCreateProfile()) {
			if (hasMemberProfileResource()) {
				fragmentClass = MemberProfileFragment.class;
				editActivityClass = MemberProfileEditActivity.class;
            } else {
				fragmentClass = AttendeeProfileFragment.class;
				editActivityClass = AttendeeProfileEditActivity.class;
			}

		} else {
			fragmentClass = NoProfileFragment.class;
			setTitle(getString(R.string.my_account));
		}

		// Reflective creation needs a public no-argument constructor on the fragment class, and
		// any failure is only logged, so no fragment is added.
		try {
			Fragment fragment = fragmentClass.newInstance();
			getSupportFragmentManager().beginTransaction().replace(R.id.scroll_view, fragment).commit();
		} catch (Exception e) {
			Log.printStackTrace(e);
		}
	}

	private boolean profilesEnabled() {
		return getFeatures().get("profile").isEnabled();
	}


	private boolean profilesCreatable() {
		final ProfileFeature feature = getFeatures().get("profile", ProfileFeature.class);
		return feature.profilesCreatable();
	}

	private boolean editOrCreateProfile() {
		// Example: an empty profile with creation disabled gives false, and an existing profile
		// gives true only if the profile feature is also enabled.
		return (getGDApplication().userProfile().size() != 0 || profilesCreatable()) && profilesEnabled();
	}

	private boolean hasMemberProfileResource() {
		return getActiveGathering().getConfiguration().isDependentResource("member_profile");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a cancelled login (request 0) closes the screen, while RESULT_OK keeps the fragment
		// already shown.
		if (requestCode == 0 && resultCode == RESULT_CANCELED) finish();
	}

	@Override
	String getTrackingScreen() {
		return String.format("%s/show", featureId);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.profile_menu, menu);
		final MenuItem editMenuItem = menu.findItem(R.id.menu_action_edit_profile);

		if (!editOrCreateProfile()) {
			editMenuItem.setVisible(false);
		}

		return true;
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.menu_action_edit_profile:
				// Checked again when the item is selected, and when it is false the participate
				// dialog opens instead of an edit screen.
				if (editOrCreateProfile()) {
					Intent intent = new Intent(this, editActivityClass);
					startActivity(intent);
					handled = true;
				}
				else {
					getGDApplication().openParticipateDialog(this);
					handled = true;
				}
				break;
		}

		if(!handled) {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
    }

}
