/*
 * Toggles a task's completed state for the active gathering in the background, then schedules an
 * upload. It looks up the task's row in the completed-task provider: a set completed_at is cleared
 * and removed_at is stamped, otherwise completed_at is stamped and removed_at is cleared. Every
 * write also sets dirty_at to the current server-format time, along with the task id.
 */
package com.zenmebex.android.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.AsyncTask;

import com.zenmebex.android.Application;
import com.zenmebex.android.data.providers.CompletedTaskProvider;
import com.zenmebex.android.util.DateFormats;
import com.zenmebex.android.util.UploadManager;

import java.util.Date;

public class ToggleTaskComplete extends AsyncTask<Void, Void, Void> {

	Application application;
	long taskId;
	
	public ToggleTaskComplete(Application application, long taskId) {
		this.application = application;
		this.taskId = taskId;
	}

	@Override
	protected Void doInBackground(Void... params) {
		String now = DateFormats.getServerFormat().format(new Date());

		ContentValues values = new ContentValues(4);
		values.put("dirty_at", now);
		values.put("task_id", taskId);
		
		long gatheringId = application.getActiveGathering().getId();
		ContentResolver contentResolver = application.getContentResolver();
		
		long id = 0;
		String completedAt = null;
		Cursor cursor = contentResolver.query(CompletedTaskProvider.getContentUri(gatheringId), new String[] {"rowid", "task_id", "completed_at"}, "task_id = ?", new String[] { String.valueOf(taskId) }, null);
		if ((cursor != null) && cursor.moveToFirst()) {
			// Column 1 is task_id, so id only tells whether a matching row exists; only the first
			// match is read.
			id = cursor.getLong(1);
			completedAt = cursor.getString(2);
		}
		if (cursor != null) {
			cursor.close();
		}
		
		if (completedAt != null) { // mark remove
			values.putNull("completed_at");
			values.put("removed_at", now);
			contentResolver.update(CompletedTaskProvider.getContentUri(gatheringId, taskId), values, null, null);
		} else {
			values.put("completed_at", now);
			values.putNull("removed_at");
			// An existing row with no completed_at is updated in place rather than inserted again.
			if (id > 0) {
				contentResolver.update(CompletedTaskProvider.getContentUri(gatheringId, taskId), values, null, null);
			} else {
				contentResolver.insert(CompletedTaskProvider.getContentUri(gatheringId), values);
			}
		}
				
		UploadManager.scheduleUpload(application);
		return null;
	}
}
