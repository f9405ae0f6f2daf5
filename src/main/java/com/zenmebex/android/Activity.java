package com.zenmebex.android;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

import com.zenmebex.android.data.configuration.AppConfiguration;
import com.zenmebex.android.data.configuration.AppDesign;
import com.zenmebex.android.data.configuration.Gathering;
import com.zenmebex.android.data.configuration.GatheringConfiguration;
import com.zenmebex.android.data.configuration.GatheringDesign;
import com.zenmebex.android.data.configuration.HomeFeature;
import com.zenmebex.android.data.configuration.MessagesFeature;
import com.zenmebex.android.data.configuration.RegistrationFeature;
import com.zenmebex.android.data.configuration.ScheduleFeature;
import com.zenmebex.android.util.BroadcastUtils;
import com.zenmebex.android.util.PermissionManager;

/**
 * Base of every screen: gives access to the application, the configuration and the active
 * gathering with its design and features.
 */
public class Activity extends AppCompatActivity {

    BroadcastReceiver activeGatheringReceiver;
    /**
     * The gathering this screen was opened for; 0 for none.
     */
    long gatheringId;
    boolean activityActive;
    int loaderIdCounter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        gatheringId = getGDApplication().getActiveGatheringId();
        activeGatheringReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                long newGatheringId = intent.getLongExtra("gathering_id", 0);
                // A screen opened after the change already belongs to the new gathering.
                if (newGatheringId != gatheringId) {
                    gatheringId = newGatheringId;
                    onActiveGatheringChanged();
                }
            }
        };
        registerLocalBroadcastReceiver(activeGatheringReceiver, new IntentFilter(Application.ACTION_ACTIVE_GATHERING_CHANGED));
    }

    @Override
    protected void onResume() {
        super.onResume();
        activityActive = true;
    }

    @Override
    protected void onPause() {
        activityActive = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        unregisterLocalBroadcastReceiver(activeGatheringReceiver);
        super.onDestroy();
    }

    /**
     * Screens of a gathering close when another gathering (or none) becomes active. Screens that
     * live outside a gathering override this.
     */
    protected void onActiveGatheringChanged() {
        finish();
    }

    /**
     * The phone number confirmed in ConfirmationActivity (PhoneFieldDescriptor) comes back here and
     * is called.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK && data != null && data.hasExtra("phone_number")) {
            Uri phoneUri = Uri.parse("tel:" + data.getStringExtra("phone_number"));
            boolean mayCall = ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED;
            startActivity(new Intent(mayCall ? Intent.ACTION_CALL : Intent.ACTION_DIAL, phoneUri));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionManager.onResult(this, requestCode, permissions, grantResults);
    }

    public Application getGDApplication() {
        return (Application) getApplication();
    }

    public AppConfiguration getAppConfiguration() {
        return getGDApplication().getAppConfiguration();
    }

    public AppDesign getAppDesign() {
        return getAppConfiguration().getAppDesign();
    }

    /**
     * The design the screen is drawn with: the active gathering's, or the app's when no gathering
     * is active.
     */
    protected AppDesign getCurrentDesign() {
        return getActiveGathering() != null ? getGatheringDesign() : getAppDesign();
    }

    public Gathering getActiveGathering() {
        return getGDApplication().getActiveGathering();
    }

    public GatheringDesign getGatheringDesign() {
        return getActiveGathering().getDesign();
    }

    public GatheringConfiguration getGatheringConfiguration() {
        return getActiveGathering().getConfiguration();
    }

    public GatheringConfiguration.FeatureList getFeatures() {
        return getGatheringConfiguration().getFeatures();
    }

    public HomeFeature getHomeFeature() {
        return getFeatures().get("home", HomeFeature.class);
    }

    public MessagesFeature getMessagesFeature() {
        return getFeatures().get("messages", MessagesFeature.class);
    }

    public RegistrationFeature getRegistrationFeature() {
        return getFeatures().get("registration", RegistrationFeature.class);
    }

    public ScheduleFeature getScheduleFeature() {
        return getFeatures().get("schedule", ScheduleFeature.class);
    }

    /**
     * Colours the action bar with the current design.
     */
    protected void applyDesignCustomizations() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(getCurrentDesign().getColors().getDrawable("toolbar"));
        }
    }

    /**
     * Ids are unique within this screen and repeat in the same order when it is recreated, so
     * initLoader finds the loaders kept across a configuration change.
     */
    public int generateLoaderId() {
        return ++loaderIdCounter;
    }

    /**
     * True between onResume and onPause.
     */
    public boolean isActivityActive() {
        return activityActive;
    }

    public void registerLocalBroadcastReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        BroadcastUtils.registerLocalBroadcastReceiver(this, receiver, filter);
    }

    public void unregisterLocalBroadcastReceiver(BroadcastReceiver receiver) {
        BroadcastUtils.unregisterLocalBroadcastReceiver(this, receiver);
    }

    public void sendLocalBroadcast(Intent intent) {
        BroadcastUtils.sendLocal(this, intent);
    }
}
