package com.zenmebex.android.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;

import com.zenmebex.android.api.GatheringUploader;
import com.zenmebex.android.data.configuration.Gathering;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class UserEntityUploadService extends LocalService {

	ThreadPoolExecutor executor;
	
	public static void execute(Context context) {
		context.startService(new Intent(context, UserEntityUploadService.class));
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Two core threads, up to four; with an unbounded queue the pool never grows beyond the
		// two core threads.
		executor = new ThreadPoolExecutor(2, 4, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
	}

	@Override
	public void onDestroy() {
		executor.shutdown();
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		executor.execute(uploadEverything());
		
		return Service.START_NOT_STICKY;
	}
	
	Runnable uploadEverything() {
		// Schedules the next upload run when the task is built, before this upload has run, so the
		// cycle goes on even if the upload fails.
		Scheduler.scheduleExecution(this, getClass());

		return new Runnable() {
			
			@Override
			public void run() {
				for(Gathering gathering : getGDApplication().getAppConfiguration().getGatherings()) {
					if(gathering.isAccessible()) {
					    // Gatherings are uploaded one by one on this worker thread, not submitted
					    // to the pool separately.
					    uploadResources(gathering).run();
					}
				}
			}
		};
	}
	
	Runnable uploadResources(final Gathering gathering) {
		return new Runnable() {
			
			@Override
			public void run() {
				GatheringUploader uploader = new GatheringUploader(getResources(), getContentResolver(), gathering);
				uploader.upload();
			}
		};
	}
	
}
