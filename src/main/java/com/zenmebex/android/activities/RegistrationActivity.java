/*
 * Loads the registration feature's link into the inherited browser screen once in onCreate, and
 * tracks it as the feature id followed by "/show".
 */
package com.zenmebex.android.activities;

import android.os.Bundle;

public class RegistrationActivity extends BrowserActivity {
	public RegistrationActivity() {
		super("registration", true);
	}

	@Override
	String getTrackingScreen() {
		return String.format("%s/show", featureId);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setUrl(getRegistrationFeature().getLink());
	}
}
