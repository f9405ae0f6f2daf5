/*
 * Lets the user pick an image or take a photo, then turns the result into a URI for a file on
 * local storage. selectImage starts a chooser that combines a content picker with one explicit
 * intent per camera app, each told to write into a timestamped file in the ImageTmp directory on
 * external storage. activityResult handles the returned request code. A URI from a known document
 * or photo provider is decoded and rewritten as a new temp file, while a file URI or scheme-less
 * path is kept as it is, and other URIs are resolved through the media DATA column. With no data
 * returned, it falls back to the newest file in the temp directory.
 */
package com.zenmebex.android.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.widget.Toast;

import com.zenmebex.android.Activity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ImageSelectionManager {

    /**
     * activityResult only handles results that carry this code, so it must match the one passed to
     * startActivityForResult.
     */
    static final int FILE_SELECTION_ACTIVITY_REQUEST_CODE = 100;

    public static void selectImage(Activity activity) {

        final File imageDir = getImageDirectory();
        String cameraFilename;
        // mkdirs returns false when the directory already exists, so the isDirectory check keeps
        // that case from being reported as a failure.
        if (!imageDir.mkdirs() && !imageDir.isDirectory()) {
            Toast.makeText(activity, "Could not create a temporary directory for images", Toast.LENGTH_LONG).show();
        } else {
            // The millisecond timestamp keeps file names distinct between calls.
            cameraFilename = "img_" + System.currentTimeMillis() + ".jpg";
            File f = new File(imageDir, cameraFilename);
            Uri outputFileUri = Uri.fromFile(f);

            List<Intent> intentList = new ArrayList<>();
            Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            List<ResolveInfo> listCam = activity.getPackageManager().queryIntentActivities(takePhotoIntent, 0);
            for (ResolveInfo res : listCam) {
                String packageName = res.activityInfo.packageName;
                final Intent intent = new Intent(takePhotoIntent);
                // Each camera app gets its own explicit copy of the capture intent with
                // EXTRA_OUTPUT set, so its photo is written to the temp file named above.
                intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
                intent.setPackage(packageName);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
                intentList.add(intent);
            }

            Intent pickIntent = new Intent();
            pickIntent.setType("image/*");
            pickIntent.setAction(Intent.ACTION_GET_CONTENT);
            Intent chooserIntent = Intent.createChooser(pickIntent, "Select Source");
            // The camera intents appear beside the picker as extra initial choices in the same
            // chooser.
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new Parcelable[intentList.size()]));

            activity.startActivityForResult(chooserIntent, FILE_SELECTION_ACTIVITY_REQUEST_CODE);
        }
    }

    public static Uri activityResult(Activity activity, int requestCode, Intent data) {
        if (requestCode == FILE_SELECTION_ACTIVITY_REQUEST_CODE) {
            if (data != null && data.getData() != null ) {
                Uri pickedUri = data.getData();

                String mediaFormat = null;
                // Unknown types, and anything other than JPEG, PNG or GIF, are rejected with a
                // toast and a null result.
                String mimeType = activity.getContentResolver().getType(pickedUri);
                if (mimeType == null) {
                    Toast.makeText(activity, "Sorry, the file is not a processable image", Toast.LENGTH_LONG).show();
                    return null;
                }
               mediaFormat = imageExtension(mimeType);
                if (mediaFormat == null) {
                    Toast.makeText(activity, "Sorry, the file is not a processable image", Toast.LENGTH_LONG).show();
                    return null;
                }

                if (isMediaDocument(pickedUri) || isDownloadsDocument(pickedUri)
                        || isExternalStorageDocument(pickedUri) || isGooglePhotosUri(pickedUri) || isGoogleDrive(pickedUri)) {
                    // Provider URIs are copied into a new temp file; a stream that cannot be
                    // opened or decoded gives null.
                    pickedUri = fetchImageUrlWithAuthority(activity, pickedUri, mediaFormat);
                } else if (isLocalStorageDocument(pickedUri)) {
                    // Photo app now returns "file://" results
                } else {
                    // Other URIs are queried for the media DATA column, and a path found there is
                    // returned as a scheme-less URI. A missing column, an empty cursor or a null
                    // path gives null.
                    Cursor cursor = activity.getContentResolver().query(pickedUri, null, null, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                        if (idx > -1) {
                            String path = cursor.getString(idx);
                            pickedUri = path != null ? Uri.parse(path) : null;
                        } else {
                            pickedUri = null;
                        }
                        cursor.close();
                    } else {
                        if (cursor != null) {
                            cursor.close();
                        }
                        pickedUri = null;
                    }
                }
                return pickedUri;

            } else {
                // A result with no data URI is handled as a camera result. The newest file in the
                // temp directory is returned as a scheme-less path URI, or null if the directory
                // holds no files.
                final File file = getNewestFileInDirectory(getImageDirectory().getPath());
                if(file != null) return Uri.parse(file.getPath());
            }
        }
        // Any other request code yields null.
        return null;
    }

    private static String imageExtension(String mimeType) {
        // Maps a MIME type to the extension used for the temp copy, e.g. image/jpg gives jpg; any
        // other type gives null.
        switch (mimeType) {
            case "image/jpeg":
            case "image/jpg":
                return "jpg";
            case "image/png":
                return "png";
            case "image/gif":
                return "gif";
        }
        return null;
    }

    /**
     * The camera output and the rewritten copies both live in this one directory.
     */
    private static File getImageDirectory() {
        return new File(Environment.getExternalStorageDirectory() + File.separator + "ImageTmp" + File.separator);
    }

    private static File getNewestFileInDirectory(String path ) {
        File choice=null;
        File dir = new File(path);
        File[] files = dir.listFiles();

        // listFiles gives null when the path is not a readable directory, and then, as with an
        // empty directory, the result is null. Ties on modification time keep the earlier entry in
        // listing order.
        if (files != null && files.length != 0) {
            choice = files[0];
            for(int i=1;i<files.length;i++) {
                if(choice.lastModified() < files[i].lastModified())
                    choice = files[i];
            }

        }
        return choice;
    }

    public static Uri fetchImageUrlWithAuthority(Context context, Uri uri, String mimeType) {
        // mimeType receives the extension chosen by imageExtension, such as jpg. A URI without an
        // authority gives null at once.
        if (uri.getAuthority() == null) {
            return null;
        }
        InputStream is = null;
        Uri imageUri = null;
        try {
            is = context.getContentResolver().openInputStream(uri);
            // A stream that does not decode gives a null bitmap, which yields no URI.
            Bitmap bmp = BitmapFactory.decodeStream(is);
            if (bmp != null) {
                imageUri = writeToTempImageAndGetPathUri(bmp, mimeType);
            }
        } catch (FileNotFoundException e) {
            Log.printStackTrace(e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Log.printStackTrace(e);
                }
            }
        }
        return imageUri;
    }

    public static Uri writeToTempImageAndGetPathUri(Bitmap inImage, String mediaFormat) {
        FileOutputStream stream = null;
        String cameraFilename;
        cameraFilename = "img_" + System.currentTimeMillis() + "." + mediaFormat;
        File f = new File(getImageDirectory(), cameraFilename);
        try {
            stream = new FileOutputStream(f);
            // jpg is written as JPEG at quality 85. Any other extension, gif included, is written
            // as PNG, whose compression ignores the quality value.
            if (mediaFormat.equals("jpg")) {
                inImage.compress(Bitmap.CompressFormat.JPEG, 85, stream);
            } else {
                inImage.compress(Bitmap.CompressFormat.PNG, 85, stream);
            }
        } catch (FileNotFoundException e) {
            Log.printStackTrace(e);
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    Log.printStackTrace(e);
                }
            }
        }
        return Uri.fromFile(f);
    }

    public static boolean isLocalStorageDocument(Uri uri) {
        // A URI with no scheme, such as one parsed from a bare path, counts as local, as does any
        // file URI.
        return (uri.getScheme() == null) || uri.getScheme().equals("file");
    }

    public static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    public static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

	public static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    public static boolean isGooglePhotosUri(Uri uri) {
        // Both authorities used by the photos provider are accepted.
        return "com.google.android.apps.photos.contentprovider".equals(uri.getAuthority()) || "com.google.android.apps.photos.content".equals(uri.getAuthority());
    }

    public static boolean isGoogleDrive(Uri uri) {
        return "com.google.android.apps.docs.storage".equals(uri.getAuthority());
    }
}
