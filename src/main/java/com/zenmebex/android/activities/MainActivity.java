/*
 * Launch screen that gets the device identified, loads the app configuration and routes to the
 * next screen. onResume runs IdentifyTask when the device is not identified, or else registers
 * notifications and loads the configuration directly; both paths reach onLoad. onLoad takes the
 * first case that applies, in order: failed load, terms of service, lead submission,
 * authentication, a gathering named in the intent, the gathering list, or the first gathering.
 * Lead and identification screens start for result with request codes 1 and 0, and
 * onActivityResult continues routing from them. Failures show a non-cancelable dialog whose button
 * retries.
 */
package com.zenmebex.android.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Window;
import android.widget.ImageView;

import com.zenmebex.android.Activity;
import com.zenmebex.android.Identification;
import com.zenmebex.android.R;
import com.zenmebex.android.data.configuration.AppConfiguration;
import com.zenmebex.android.data.configuration.AppConfigurationLoader;
import com.zenmebex.android.data.configuration.Gathering;
import com.zenmebex.android.data.configuration.GatheringConfiguration;
import com.zenmebex.android.data.configuration.HomeFeature;
import com.zenmebex.android.util.Log;
import com.zenmebex.android.util.NotificationsHelper;
import com.zenmebex.android.util.UI;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;

import java.net.URI;

public class MainActivity extends Activity implements AppConfigurationLoader.Callback {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The window feature has to be requested before setContentView.
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setSupportProgressBarIndeterminateVisibility(true);
        setContentView(R.layout.launch_view);
        UI.scaleToImageViewWidth((ImageView) findViewById(R.id.launch_image));

        try {
            // Updates the security provider through Play services; both failures are only logged,
            // so launch carries on.
            ProviderInstaller.installIfNeeded(this);
        } catch (GooglePlayServicesRepairableException e) {
            Log.logException(e);
        } catch (GooglePlayServicesNotAvailableException e) {
            Log.logException(e);
        }
    }

    @Override
    public void onLoad(AppConfiguration appConfiguration) {
        setSupportProgressBarIndeterminateVisibility(false);

        // A null configuration means the load failed. The checks that follow run in priority
        // order, so terms of service come before lead submission, which comes before
        // authentication.
        if (appConfiguration == null) {
            alertLoadFailureAndAllowRetry();
        } else if (getGDApplication().isPendingRequiredTermsOfService()) {
            displayTermsOfService();
        } else if (getGDApplication().isPendingRequiredAppLeadSubmission()) {
            startLeadActivity();
        } else if (getGDApplication().isPendingRequiredAuthentication()) {
            startIdentificationActivity();
        } else if (getIntent().hasExtra("gathering_id")) {
            // Otherwise don't display the all events screen, just go right to this gathering.
            Gathering gathering = getGDApplication().getGathering(getIntent().getExtras());
            // The gathering comes from the intent extras; an inaccessible one sends the visitor to
            // identification first.
            if (gathering.isAccessible()) {
                startGatheringActivity(gathering);
            } else {
                startIdentificationActivity();
            }
        } else if (appConfiguration.isMultiGathering()) {
            startGatheringListActivity();
        } else {
            startGatheringActivity(appConfiguration.getFirstGathering());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 0 is the identification screen. When it is cancelled, the list opens only if
        // authentication is no longer pending and the app has several gatherings; otherwise
        // onResume runs next and routing starts over.
        if (requestCode == 0 && resultCode == RESULT_CANCELED) {
            // Only proceed to the all events view of a multi-gathering app if the visitor has real access...
            if (!getGDApplication().isPendingRequiredAuthentication() && getAppConfiguration().isMultiGathering()) {
                startGatheringListActivity();
            }
        } else if (requestCode == 1 && getIntent().hasExtra("gathering_id")) {
            // Otherwise don't display the all events screen, just go right to this gathering.
            Gathering gathering = getGDApplication().getGathering(getIntent().getExtras());
            if (gathering.isAccessible()) {
                startGatheringActivity(gathering);
            } else {
                startIdentificationActivity();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Checked on every resume, so returning from any screen started here repeats
        // identification or configuration loading.
        if (!getGDApplication().getIdentification().isIdentified()) {
            new IdentifyTask().execute();
        } else {
            NotificationsHelper.register(getGDApplication());
            getGDApplication().loadAppConfiguration(this, this);
        }
    }

    /**
     * Overrides the base hook with no action, so setActiveGathering in startGatheringActivity
     * triggers nothing further here.
     */
    @Override
    protected void onActiveGatheringChanged() {
        // intentionally blank
    }

    void alertLoadFailureAndAllowRetry() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("We are sorry! This app's setup could not be completed. Please make sure that this device has an active Internet connection.")
                .setCancelable(false)
                .setPositiveButton("Try Again", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        setSupportProgressBarIndeterminateVisibility(true);
                        // Passes this activity as the callback, so a retry ends in onLoad again.
                        getGDApplication().reloadConfiguration(MainActivity.this, MainActivity.this);
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    void startGatheringActivity(Gathering gathering) {
        // The gathering is made active before its home screen starts.
        getGDApplication().setActiveGathering(gathering);

        GatheringConfiguration gatheringConfiguration = gathering.getConfiguration();
        // The gathering's "home" feature supplies the activity class to open, and its id travels
        // as the feature_id extra.
        HomeFeature homeFeature = gatheringConfiguration.getFeatures().get("home", HomeFeature.class);
        Intent intent = new Intent(this, homeFeature.getActivityClass());
        intent.putExtra("feature_id", homeFeature.getId());
        startActivity(intent);

        // Finishing drops the launch screen from the back stack.
        finish();
    }

    void startGatheringListActivity() {
        startActivity(new Intent(this, GatheringListActivity.class));
        finish();
    }

    void startIdentificationActivity() {
        // A null gathering, with no gathering named in the extras, opens plain visitor
        // identification. An unlockable gathering opens the unlock screen instead.
        Gathering gathering = getAppConfiguration().getGathering(getIntent().getExtras());

        Intent identifyIntent;
        if (gathering == null) {
            identifyIntent = new Intent(this, VisitorIdentificationActivity.class);
        } else {
            identifyIntent = new Intent(this, gathering.isUnlockable() ? GatheringUnlockActivity.class : VisitorIdentificationActivity.class);
            identifyIntent.putExtra("gathering_id", getIntent().getLongExtra("gathering_id", 0));
        }

        startActivityForResult(identifyIntent, 0);
    }

    void startLeadActivity() {
        Intent leadIntent = new Intent(this, AppLeadActivity.class);

        if (getIntent().hasExtra("gathering_id")) {
            leadIntent.putExtra("gathering_id", getIntent().getLongExtra("gathering_id", 0));
        }

        startActivityForResult(leadIntent, 1);
    }

    void displayTermsOfService() {
        // Not started for result; because this activity stays open, onResume reruns the routing
        // when terms of service close.
        startActivity(new Intent(this, TermsOfServiceActivity.class));
    }

    class IdentifyTask extends AsyncTask<Void, Void, Identification> {
        @Override
        protected Identification doInBackground(Void... params) {
            // Runs off the UI thread because it performs a network call.
            return getGDApplication().getAPIEndpoint().identify(URI.create(com.zenmebex.android.Config.SERVER_URL + "/apps/APP_ID/identities"));
        }

        @Override
        protected void onPostExecute(Identification identification) {
            // A null result and an unidentified result are both treated as failure.
            boolean success = (identification != null && identification.isIdentified());

            if (success) {
                getGDApplication().identified(identification);
                getGDApplication().loadAppConfiguration(MainActivity.this, MainActivity.this);
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setMessage("We are sorry! This app's setup could not be completed. Please make sure that this device has an active Internet connection.")
                        .setCancelable(false)
                        .setPositiveButton("Try Again", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                setSupportProgressBarIndeterminateVisibility(true);
                                // A new task is created for each retry because an AsyncTask
                                // instance can execute only once.
                                new IdentifyTask().execute();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        }
    }
}
