/*
 * Entry point for the app's custom URL scheme, routed by the URI host. "oauth.login" exchanges the
 * "code" query parameter for an Identification on a background thread; on success it records the
 * identity and registers notifications, then opens MainActivity. "open" and unknown hosts go
 * straight to MainActivity, the unknown case with a warning log. Every path ends in
 * launchActivity, which finishes this activity.
 */
package com.zenmebex.android.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import com.zenmebex.android.Activity;
import com.zenmebex.android.Application;
import com.zenmebex.android.Identification;
import com.zenmebex.android.util.Log;
import com.zenmebex.android.util.NotificationsHelper;

/**
 * Activity opened for the app's custom URL scheme events.
 */
public class CustomSchemeActivity extends Activity {
    // Capture the canonical name of this class for logging purposes.
    final static String LOG_TAG = CustomSchemeActivity.class.getCanonicalName();
    
    /**
     * Parse the inbound url payload, and determine where the user will ultimately
     * end up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get the url that got us into this place.
        Uri url = getIntent().getData();
        // For a URI like "<scheme>://oauth.login?code=xyz" the host is "oauth.login" and the code
        // parameter is "xyz".
        String host = url.getHost();
        
        if ("oauth.login".equals(host)) {
            // The authentication call runs in an AsyncTask so it stays off the main thread;
            // launching waits for onPostExecute.
            new OAuthLoginTask().execute(url.getQueryParameter("code"));
        } else if ("open".equals(host)) {
            launchActivity(MainActivity.class);
        } else {
            Log.w(LOG_TAG, String.format("Unknown inbound URL host: %s", host));
            launchActivity(MainActivity.class);
        }
    }

    /**
     * Launch a new activity and finish() this one.
     */
    void launchActivity(Class<? extends Activity> activityClass) {
        startActivity(new Intent(this, activityClass));
        // Finishing after the start keeps this activity out of the back stack.
        finish();
    }

    /**
     * Exchanges the OAuth code for an identification, then opens the main activity.
     */
    class OAuthLoginTask extends AsyncTask<String, Void, Identification> {
        @Override
        protected Identification doInBackground(String... params) {
            Application app = getGDApplication();
            return app.getAPIEndpoint().authenticate(
                getAppConfiguration().getOAuthAuthenticationUri(),
                params[0]
            );
        }
        
        @Override
        protected void onPostExecute(Identification identification) {
            // A null identification (failed exchange) skips identification and notification
            // registration but still opens MainActivity; identified runs before register.
            if (identification != null) {
                getGDApplication().identified(identification);
                NotificationsHelper.register(getGDApplication());
            }

            launchActivity(MainActivity.class);
        }
    }

}
