package com.zenmebex.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;

import com.zenmebex.android.activities.AppLeadActivity;
import com.zenmebex.android.activities.AttendeeProfileEditActivity;
import com.zenmebex.android.activities.MemberProfileEditActivity;
import com.zenmebex.android.api.Endpoint;
import com.zenmebex.android.api.ResourceETagStore;
import com.zenmebex.android.data.GatheringDatabaseOpenHelper;
import com.zenmebex.android.data.configuration.AppConfiguration;
import com.zenmebex.android.data.configuration.AppConfigurationLoader;
import com.zenmebex.android.data.configuration.Gathering;
import com.zenmebex.android.data.configuration.ProfileFeature;
import com.zenmebex.android.data.providers.AttendeeProfileProvider;
import com.zenmebex.android.data.providers.MemberProfileProvider;
import com.zenmebex.android.data.websockets.PusherClient;
import com.zenmebex.android.services.AppConfigurationSyncService;
import com.zenmebex.android.services.GatheringSyncService;
import com.zenmebex.android.services.Scheduler;
import com.zenmebex.android.util.BroadcastUtils;
import com.zenmebex.android.util.Log;
import com.zenmebex.android.util.NotificationsHelper;
import com.zenmebex.android.util.PreferencesHelper;
import com.zenmebex.android.util.UploadManager;
import com.google.gson.Gson;

/**
 * Holds what every screen shares: the API endpoint with the current identification, the app
 * configuration and the active gathering. The identification and the active gathering id are kept
 * in the preferences, so both survive a restart.
 */
public class Application extends android.app.Application {
    static final String LOG_TAG = "com.zenmebex.unc.charlotte.alumniperks.Application";

    /**
     * Sent whenever the active gathering changes; the extra "gathering_id" holds the new id, 0 for
     * none.
     */
    public static final String ACTION_ACTIVE_GATHERING_CHANGED = Application.class.getCanonicalName() + ".ACTION_ACTIVE_GATHERING_CHANGED";

    static final String IDENTIFICATION = "identification";
    /**
     * The profile columns that screens read from userProfile; both profile tables have them.
     */
    static final String[] USER_PROFILE_COLUMNS = {"_id", "first_name", "last_name", "organization", "job_title", "avatar_image_url"};
    static final String ACTIVE_GATHERING_ID = "active_gathering_id";

    Endpoint apiEndpoint;
    Identification identification;
    AppConfigurationLoader appConfigurationLoader;
    PusherClient pusherClient;

    volatile long activeGatheringId;
    volatile Gathering activeGathering;

    /**
     * Set when the identification changes while a configuration is loaded; the next
     * loadAppConfiguration then fetches again, since what the server serves depends on who asks.
     */
    volatile boolean configurationReloadRequired;

    int startedActivities;

    @Override
    public void onCreate() {
        super.onCreate();

        apiEndpoint = new Endpoint(Config.CLIENT_AUTHENTICATION);
        identification = readIdentification();
        apiEndpoint.setIdentification(identification);

        activeGatheringId = getPreferences().getLong(ACTIVE_GATHERING_ID);
        appConfigurationLoader = new AppConfigurationLoader(this);

        // A 401 on the configuration means the server no longer knows this identification; it
        // is dropped so the next launch identifies the device again.
        BroadcastUtils.registerLocalBroadcastReceiver(this, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.w(LOG_TAG, "The server refused the stored identification.");
                setIdentification(null);
            }
        }, new IntentFilter(AppConfigurationLoader.ACTION_UNAUTHORIZED_RECEIVED));

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                startedActivities++;
            }

            @Override
            public void onActivityStopped(Activity activity) {
                startedActivities--;
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    /*
     * Identification
     */

    public Endpoint getAPIEndpoint() {
        return apiEndpoint;
    }

    /**
     * Never null: before the device is identified this is an empty Identification.
     */
    public Identification getIdentification() {
        return identification;
    }

    /**
     * May be called on a background thread (registration).
     */
    public void identified(Identification identification) {
        setIdentification(identification);
        if (appConfigurationLoader.isLoaded()) {
            configurationReloadRequired = true;
        }
    }

    /**
     * After a login the configuration is fetched again at once, so gatherings the visitor may now
     * open become accessible.
     */
    public void authenticated(Identification identification) {
        identified(identification);
        if (appConfigurationLoader.isLoaded()) {
            reloadConfiguration();
        }
    }

    /**
     * Logs out: the visitor's data in the gathering databases is deleted, and the next start of
     * MainActivity identifies the device anew.
     */
    public void resignIdentification() {
        NotificationsHelper.unregister(this);
        setIdentification(null);
        GatheringDatabaseOpenHelper.deleteAll(this);
        configurationReloadRequired = true;
    }

    void setIdentification(Identification identification) {
        this.identification = identification != null ? identification : new Identification();
        apiEndpoint.setIdentification(this.identification);

        PreferencesHelper preferences = getPreferences();
        if (identification != null) {
            preferences.putEncrypted(IDENTIFICATION, new Gson().toJson(identification));
        } else {
            preferences.remove(IDENTIFICATION);
        }
        preferences.commit();
    }

    Identification readIdentification() {
        String json = getPreferences().getDecrypted(IDENTIFICATION);
        Identification stored = null;
        if (json != null) {
            try {
                stored = new Gson().fromJson(json, Identification.class);
            } catch (RuntimeException e) {
                Log.printStackTrace(e);
            }
        }
        return stored != null ? stored : new Identification();
    }

    /**
     * True when the configuration names an authentication URL or an OAuth provider.
     */
    public boolean canAuthenticateVisitor() {
        AppConfiguration appConfiguration = getAppConfiguration();
        return appConfiguration.getAuthenticationUri() != null || appConfiguration.isOAuthRequested();
    }

    /*
     * Gates checked by MainActivity
     */

    public boolean isPendingRequiredTermsOfService() {
        return getAppConfiguration().getTermsOfServiceURI() != null
                && !getPreferences().getBoolean(PreferencesHelper.HAS_ACCEPTED_TERMS, false);
    }

    public boolean isPendingRequiredAppLeadSubmission() {
        return getAppConfiguration().getAppLeadUri() != null
                && !getPreferences().getBoolean(AppLeadActivity.HAS_SUBMITTED_APP_LEAD, false);
    }

    public boolean isPendingRequiredAuthentication() {
        return getAppConfiguration().isAuthenticationRequired() && !getIdentification().isAuthenticated();
    }

    /*
     * App configuration
     */

    public void loadAppConfiguration(Activity activity, AppConfigurationLoader.Callback callback) {
        if (configurationReloadRequired) {
            reloadConfiguration(activity, callback);
        } else {
            appConfigurationLoader.load(activity, callback);
        }
    }

    public void reloadConfiguration(Activity activity, AppConfigurationLoader.Callback callback) {
        configurationReloadRequired = false;
        appConfigurationLoader.reload(activity, callback);
    }

    /**
     * Fetches on a background thread; the change is announced by onAppConfigurationChanged.
     */
    public void reloadConfiguration() {
        appConfigurationLoader.reloadOnBackgroundThread();
    }

    /**
     * After a restart of the process the configuration comes from the cache that the last load
     * wrote.
     */
    public AppConfiguration getAppConfiguration() {
        if (!appConfigurationLoader.isLoaded()) {
            return appConfigurationLoader.getAppConfigurationFromCache();
        }
        return appConfigurationLoader.getAppConfiguration();
    }

    public boolean isAppConfigurationLoaded() {
        return appConfigurationLoader.isLoaded();
    }

    public boolean isMultiGathering() {
        return getAppConfiguration().isMultiGathering();
    }

    /**
     * Called by AppConfigurationLoader, usually on its background thread, the first time a
     * configuration is set. Starts the periodic configuration refresh.
     */
    public void onAppConfigurationLoaded() {
        configurationUpdated();
        Scheduler.scheduleExecution(this, AppConfigurationSyncService.class);
        BroadcastUtils.sendLocal(this, new Intent(AppConfiguration.ACTION_LOADED));
    }

    public void onAppConfigurationChanged() {
        configurationUpdated();
        BroadcastUtils.sendLocal(this, new Intent(AppConfiguration.ACTION_CHANGED));
    }

    /**
     * Drops the databases of gatherings that are gone or locked, moves the active gathering onto
     * the new configuration, and starts its sync and the upload of local changes.
     */
    void configurationUpdated() {
        AppConfiguration appConfiguration = appConfigurationLoader.getAppConfiguration();
        GatheringDatabaseOpenHelper.deleteInaccessibleGatherings(this, appConfiguration);

        synchronized (this) {
            long gatheringId = activeGatheringId;
            if (gatheringId != 0) {
                if (appConfiguration.hasGathering(gatheringId)) {
                    activeGathering = appConfiguration.getGathering(gatheringId);
                    GatheringSyncService.execute(this, activeGathering);
                } else {
                    setActiveGathering(null);
                }
            }
        }

        UploadManager.scheduleUpload(this);
    }

    /**
     * Returns null when the extras name no gathering (no or 0 "gathering_id").
     */
    public Gathering getGathering(Bundle extras) {
        return getAppConfiguration().getGathering(extras);
    }

    public ResourceETagStore getGatheringETagStore(long gatheringId) {
        return new ResourceETagStore(this, gatheringId);
    }

    /*
     * Active gathering
     */

    /**
     * Null when no gathering is open, e.g. while the gathering list shows.
     */
    public Gathering getActiveGathering() {
        if (activeGathering == null && activeGatheringId != 0) {
            AppConfiguration appConfiguration = getAppConfiguration();
            if (activeGathering == null && appConfiguration.hasGathering(activeGatheringId)) {
                activeGathering = appConfiguration.getGathering(activeGatheringId);
            }
        }
        return activeGathering;
    }

    long getActiveGatheringId() {
        return activeGatheringId;
    }

    /**
     * A change of gathering is remembered, moves the Pusher channel, starts the sync of the new
     * gathering and is announced with ACTION_ACTIVE_GATHERING_CHANGED.
     */
    public synchronized void setActiveGathering(Gathering gathering) {
        long gatheringId = gathering != null ? gathering.getId() : 0;
        boolean changed = gatheringId != activeGatheringId;

        activeGathering = gathering;
        activeGatheringId = gatheringId;

        if (changed) {
            PreferencesHelper preferences = getPreferences();
            preferences.put(ACTIVE_GATHERING_ID, gatheringId);
            preferences.commit();

            if (pusherClient != null) {
                pusherClient.setGatheringChannel(gathering);
            }
            if (gathering != null) {
                GatheringSyncService.execute(this, gathering);
            }

            Intent intent = new Intent(ACTION_ACTIVE_GATHERING_CHANGED);
            intent.putExtra("gathering_id", gatheringId);
            BroadcastUtils.sendLocal(this, intent);
        }
    }

    /**
     * The signed-in visitor's profile row in the active gathering, from member_profile when the
     * gathering uses it, otherwise from attendee_profile. Empty when there is none.
     */
    public ContentValues userProfile() {
        ContentValues profile = new ContentValues();
        Gathering gathering = getActiveGathering();
        if (gathering == null) {
            return profile;
        }

        Uri profileUri;
        if (gathering.getConfiguration().isDependentResource("member_profile")) {
            profileUri = MemberProfileProvider.getContentUri(gathering.getId());
        } else {
            profileUri = AttendeeProfileProvider.getContentUri(gathering.getId());
        }

        Cursor cursor = getContentResolver().query(profileUri, USER_PROFILE_COLUMNS, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                DatabaseUtils.cursorRowToContentValues(cursor, profile);
            }
            cursor.close();
        }
        return profile;
    }

    /**
     * Shown when a signed-in visitor without a profile tries to take part (check in, post,
     * comment, message). Offers to create the profile when the gathering allows it.
     */
    public void openParticipateDialog(final Activity activity) {
        Gathering gathering = getActiveGathering();
        final boolean memberProfile = gathering.getConfiguration().isDependentResource("member_profile");
        ProfileFeature profileFeature = gathering.getConfiguration().getFeatures().get("profile", ProfileFeature.class);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Participate");
        if (profileFeature.isEnabled() && profileFeature.profilesCreatable()) {
            builder.setMessage("To take part, please create your profile for " + gathering.getName() + " first.")
                    .setPositiveButton("Create Profile", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            activity.startActivity(new Intent(activity, memberProfile ? MemberProfileEditActivity.class : AttendeeProfileEditActivity.class));
                        }
                    })
                    .setNegativeButton(R.string.not_now, null);
        } else {
            builder.setMessage("To take part you need a profile for " + gathering.getName() + ", and your account has none yet.")
                    .setPositiveButton(android.R.string.ok, null);
        }
        builder.create().show();
    }

    /*
     * Services
     */

    /**
     * Shared preferences of the app (file "application").
     */
    public PreferencesHelper getPreferences() {
        return new PreferencesHelper(this, getSharedPreferences("application", Context.MODE_PRIVATE));
    }

    /**
     * Created on first use, subscribed to the active gathering's channel; it connects only when a
     * screen asks it to.
     */
    public synchronized PusherClient getPusherClient() {
        if (pusherClient == null) {
            pusherClient = new PusherClient();
            pusherClient.setGatheringChannel(getActiveGathering());
        }
        return pusherClient;
    }

    /**
     * True while at least one of the app's screens is started.
     */
    public boolean isApplicationActive() {
        return startedActivities > 0;
    }
}
