package com.zenmebex.android.services;

import android.content.ComponentName;
import android.os.IBinder;

import com.zenmebex.android.Activity;

public class SynchronizationProgressMonitor extends GatheringSyncServiceConnection {

    protected Activity activity;

    /**
     * Passes false so the caller decides when to bind, and must match that with unbindFromService.
     */
    public SynchronizationProgressMonitor(Activity activity) {
        super(activity, false);
        this.activity = activity;
    }


    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        super.onServiceConnected(className, service);

        // A sync already running when binding completes sent its start broadcast earlier, so the
        // progress indicator is turned on here.
        if (this.service.isSyncing()) {
            onSyncStarted(this.service);
        }
    }

    @Override
    protected void onSyncStarted(GatheringSyncService service) {
        activity.setSupportProgressBarIndeterminateVisibility(true);
    }

    @Override
    protected void onSyncStopped(GatheringSyncService service) {
        activity.setSupportProgressBarIndeterminateVisibility(false);
    }
}
