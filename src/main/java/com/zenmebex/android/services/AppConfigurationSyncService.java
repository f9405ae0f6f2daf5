package com.zenmebex.android.services;

import android.app.Service;
import android.content.Intent;

import com.zenmebex.android.data.configuration.AppConfiguration;
import com.zenmebex.android.util.Log;

public class AppConfigurationSyncService extends LocalService {

    static final String LOG_TAG = "com.zenmebex.unc.charlotte.alumniperks.AppConfigurationSyncService";

    public static final String SERVICE_ID = "com.zenmebex.unc.charlotte.alumniperks.AppConfigurationSyncService";	

	public AppConfigurationSyncService() {
		super();	
	}

    /*
     * Synchronise AppConfiguration
     */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (getGDApplication().isApplicationActive()) {
			Log.i(LOG_TAG, "Starting synchronization of " + AppConfiguration.class + "...");
            getGDApplication().reloadConfiguration();
        }

        // Reschedules on every start, even when the app is inactive, so the periodic sync keeps
        // running until the alarm is cancelled.
        Scheduler.scheduleExecution(this, AppConfigurationSyncService.class);
        return Service.START_NOT_STICKY;

	}
}
