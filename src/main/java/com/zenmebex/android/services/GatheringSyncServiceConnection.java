package com.zenmebex.android.services;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.zenmebex.android.util.BroadcastUtils;

/**
 * Binds to the sync service and listens for its local start and stop broadcasts, passing them on
 * to subclasses.
 */
public abstract class GatheringSyncServiceConnection extends BroadcastReceiver implements ServiceConnection {

    protected GatheringSyncService service;
    protected boolean boundToService;
    protected Context context;
    private boolean serviceBindRequested;

    public GatheringSyncServiceConnection(Context context, boolean bindOnCreate) {
        super();

        this.context = context;

        if (bindOnCreate) {
            bindToService();
        }
    }

    public void bindToService() {
        context.bindService(new Intent(context, GatheringSyncService.class), this, Context.BIND_AUTO_CREATE);
        serviceBindRequested = true;

        IntentFilter filter = new IntentFilter();
        filter.addAction(GatheringSyncService.ACTION_START);
        filter.addAction(GatheringSyncService.ACTION_STOP);

        BroadcastUtils.registerLocalBroadcastReceiver(context, this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(GatheringSyncService.ACTION_START)) {
            // The service field is null until onServiceConnected runs, so a broadcast received
            // before binding finishes passes null.
            onSyncStarted(service);
        } else if (intent.getAction().equals(GatheringSyncService.ACTION_STOP)) {
            onSyncStopped(service);
        }
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        // Works only in-process: the binder must be the LocalBinder returned by LocalService.
        this.service = (GatheringSyncService) ((LocalService.LocalBinder) service).getService();
        this.boundToService = true;
    }

    public void onServiceDisconnected(ComponentName className) {
        this.boundToService = false;
    }

    /**
     * Unbinds whenever a bind was requested, connected or not, and always unregisters the receiver,
     * so it should be called just once per bindToService.
     */
    public void unbindFromService() {
        if (serviceBindRequested) {
            context.unbindService(this);
            serviceBindRequested = false;
        }

        BroadcastUtils.unregisterLocalBroadcastReceiver(context, this);
        boundToService = false;
    }

    abstract protected void onSyncStarted(GatheringSyncService service);

    abstract protected void onSyncStopped(GatheringSyncService service);
}
