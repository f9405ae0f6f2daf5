package com.zenmebex.android.util;

import android.content.Context;

import com.zenmebex.android.services.UserEntityUploadService;

/**
 * Called after a local change marks rows dirty. The upload service sends the dirty rows of every
 * accessible gathering and then schedules its next run itself.
 */
public class UploadManager {

    public static void scheduleUpload(Context context) {
        UserEntityUploadService.execute(context);
    }
}
