/*
 * Requests Android runtime permissions for the camera, storage, contacts and calendar features and
 * reacts to the user's answer. Each request method first drops permissions already granted.
 * requestPermissions then shows an explanatory toast and the system dialog, on Android M and later
 * only. The activity's permission result callback is expected to forward to onResult, which shows
 * a refusal toast chosen by request code. The codes 100 to 103 are fixed in onResult, so callers
 * must request with the matching code.
 */
package com.zenmebex.android.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PermissionManager {
    /**
     * Camera capture needs both camera and storage access, so both are checked and any missing
     * ones are requested together in one dialog.
     */
    public static void requestCameraPermission(Activity activity, int requestCode) {
        String message = "Camera and Storage permissions are required to capture and save photos";
        List<String> permissions = new ArrayList<>();

        if (ContextCompat.checkSelfPermission(activity,
                Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.CAMERA);
        }

        if (ContextCompat.checkSelfPermission(activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        requestPermissions(activity, requestCode, permissions, message);
    }

    public static void requestWriteContactsPermission(Activity activity, int requestCode) {
        String message = "Contacts permission is required to export to your local contacts";
        requestPermission(activity, requestCode, Manifest.permission.WRITE_CONTACTS, message);
    }

    public static void requestWriteCalendarPermission(Activity activity, int requestCode) {
        String message = "Calendar permission is required to export to your local calendar";
        requestPermission(activity, requestCode, Manifest.permission.WRITE_CALENDAR, message);
    }

    public static void requestWriteExternalStoragePermission(Activity activity, int requestCode) {
        String message = "Storage permission is required to store and display image files";
        requestPermission(activity, requestCode, Manifest.permission.WRITE_EXTERNAL_STORAGE, message);
    }

    static void requestPermission(Activity activity, int requestCode, String permission, String message) {
        List<String> permissions = new ArrayList<>();

        if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(permission);
        }

        requestPermissions(activity, requestCode, permissions, message);
    }

    static void requestPermissions(Activity activity, int requestCode, List<String> permissions, String message) {
        // When nothing is missing, neither the toast nor the dialog is shown.
        if (permissions.isEmpty())
            return;

        // Below M, permissions are granted at install time, so there is nothing to ask for at
        // runtime.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();

            String[] params = permissions.toArray(new String[permissions.size()]);
            activity.requestPermissions(params, requestCode);
        }
    }

    public static void onResult(Activity activity, int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Every known permission starts as granted, so one absent from the results does not
        // trigger a refusal toast, for example one that was already held and not requested. An
        // empty results array therefore shows nothing.
        Map<String, Integer> perms = new HashMap<String, Integer>();
        perms.put(Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);
        perms.put(Manifest.permission.WRITE_CONTACTS, PackageManager.PERMISSION_GRANTED);
        perms.put(Manifest.permission.WRITE_CALENDAR, PackageManager.PERMISSION_GRANTED);
        perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);

        // Assumes permissions and grantResults are the same length, as the platform callback
        // supplies them.
        for (int i = 0; i < permissions.length; i++)
            perms.put(permissions[i], grantResults[i]);

        Boolean perm;
        String message;

        // Example: code 103 with CAMERA denied and storage granted sets the CAMERA entry to
        // denied, so the camera toast shows. Any code other than 100 to 103 does nothing.
        switch (requestCode) {
            case 100:
                message = "Sorry, storage permission is required to store and display image files";
                // The Integer from the map is unboxed for the comparison with the int constant.
                perm = perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
                if (!perm)
                    Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                break;

            case 101:
                message = "Sorry, contacts permission is required to export to your local contacts";
                perm = perms.get(Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED;
                if (!perm)
                    Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                break;

            case 102:
                message = "Sorry, calendar permission is required to export to your local calendar";
                perm = perms.get(Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED;
                if (!perm)
                    Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                break;

            case 103:
                message = "Sorry, camera permission is required to capture and save photos";
                perm = perms.get(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
                if (!perm)
                    Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                break;
        }
    }
}
