/*
 * Opens the feature's configured link in another app and closes at once, with no layout of its
 * own. The view is tracked first. If no installed app can handle ACTION_VIEW for the link's URI, a
 * no_browser_app toast is shown instead.
 */
package com.zenmebex.android.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.zenmebex.android.R;
import com.zenmebex.android.data.configuration.CustomLinkFeature;

/**
 * Activity to handle feature custom links.
 */
public class CustomLinkActivity extends FeatureActivity {

    public CustomLinkActivity() {
        super("custom_link", false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        trackView();

        PackageManager packageManager = getPackageManager();
        assert packageManager != null;

        String link = getFeature(CustomLinkFeature.class).getLink();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // Checking resolveActivity first avoids the exception startActivity throws when no app can
        // handle the intent.
        if (intent.resolveActivity(packageManager) != null)
            startActivity(intent);
        else
            Toast.makeText(CustomLinkActivity.this, R.string.no_browser_app, Toast.LENGTH_LONG).show();

        // Runs on both branches, so this activity never stays on the back stack.
        finish();
    }

    @Override
    String getTrackingScreen() {
        // Tracking name is the feature id plus "/show", e.g. id "abc" gives "abc/show".
        return String.format("%s/show", this.featureId);
    }

}
