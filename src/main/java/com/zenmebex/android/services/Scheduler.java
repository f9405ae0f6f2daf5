package com.zenmebex.android.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;

import com.zenmebex.android.util.Log;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class Scheduler {

    static final String LOG_TAG = "com.zenmebex.unc.charlotte.alumniperks.Scheduler";
	public static int DEFAULT_DELAY_MINUTES = 10;

	public static void cancelExecution(Context context, Class<? extends Service> clazz) {
		Intent scheduleIntent = new Intent(context, clazz);
		// Must build the same intent and request code 0 as scheduleExecution so the alarm matches
		// and is cancelled.
		PendingIntent pendingIntent = PendingIntent.getService(context, 0, scheduleIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(pendingIntent);
	}

    public static void scheduleExecution(Context context, Class<? extends Service> clazz) {
        // An empty bundle falls back to DEFAULT_DELAY_MINUTES, ten minutes by default.
        scheduleExecution(context, clazz, new Bundle(0));
    }

    public static void scheduleExecution(Context context, Class<? extends Service> clazz, Bundle bundle) {
        int minutes = bundle.getInt("minutes", DEFAULT_DELAY_MINUTES);
        scheduleExecution(context, clazz, minutes, TimeUnit.MINUTES);
    }

	public static void scheduleExecution(Context context, Class<? extends Service> clazz, int timeDelay, TimeUnit timeUnit) {		
		Intent scheduleIntent = new Intent(context, clazz);

		Calendar time = Calendar.getInstance();
		
		// Any unit other than SECONDS is treated as minutes, so MILLISECONDS or HOURS still add
		// minutes.
		if(timeUnit == TimeUnit.SECONDS) {
            scheduleIntent.putExtra("seconds", timeDelay);
			time.add(Calendar.SECOND, timeDelay);
		}
		else {
            scheduleIntent.putExtra("minutes", timeDelay);
			time.add(Calendar.MINUTE, timeDelay);
		}
		
		// With request code 0 and FLAG_UPDATE_CURRENT, rescheduling a service replaces its pending
		// alarm instead of adding another.
		PendingIntent pendingIntent = PendingIntent.getService(context, 0, scheduleIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// RTC is wall-clock time and won't wake the device; e.g. delay 10 at 12:00 fires at 12:10
		// or when the device next wakes.
		alarmManager.set(AlarmManager.RTC, time.getTimeInMillis(), pendingIntent);

		Log.i(LOG_TAG, "Scheduled " + clazz + " to run at " + DateFormat.getTimeFormat(context).format(time.getTime()));
	}
}
