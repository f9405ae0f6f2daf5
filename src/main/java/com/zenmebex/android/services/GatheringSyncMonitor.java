package com.zenmebex.android.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

public class GatheringSyncMonitor extends BroadcastReceiver {

	final LoaderManager loaderManager;
	final int[] loaderIds;
	
	/**
	 * The loader ids are kept as given; an empty list makes both start and stop no-ops.
	 */
	public GatheringSyncMonitor(LoaderManager loaderManager, int...loaderIds) {
		super();
		this.loaderManager = loaderManager;
		this.loaderIds = loaderIds;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// A sync start pauses the loaders so they don't reload against half-written data; the stop
		// broadcast resumes them.
		if(intent.getAction().equals(GatheringSyncService.ACTION_START)) {
			stopLoaders();
		}
		else if(intent.getAction().equals(GatheringSyncService.ACTION_STOP)) {
			startLoaders();
		}
	}
	
	/**
	 * Ids with no loader yet in the manager are skipped rather than created.
	 */
	public void startLoaders() {
		for(int loaderId : loaderIds) {
			Loader loader = loaderManager.getLoader(loaderId);
			if(loader != null) {				
				loader.startLoading();
			}
		}
		
	}
	
	public void stopLoaders() {
		for(int loaderId : loaderIds) {
			Loader loader = loaderManager.getLoader(loaderId);			
			if(loader != null) {				
				loader.stopLoading();
			}
		}		
	}


}
