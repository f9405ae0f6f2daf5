package com.zenmebex.android.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.zenmebex.android.Application;

/**
 * Base for in-process services; binding returns a binder that hands back the service object
 * itself.
 */
public class LocalService extends Service {

    final IBinder binder = new LocalBinder();

    public class LocalBinder extends Binder {
		public LocalService getService() {
            return LocalService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Assumes the app's Application class is com.zenmebex.android.Application; otherwise the
     * cast fails.
     */
    protected Application getGDApplication() {
        return (Application) getApplication();
    }
}
