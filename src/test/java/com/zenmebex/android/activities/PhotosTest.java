package com.zenmebex.android.activities;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.GridView;

import com.zenmebex.android.AppTestCase;
import com.zenmebex.android.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static com.zenmebex.android.activities.Steps.openFromMenu;
import static com.zenmebex.android.activities.Steps.waitForText;
import static com.zenmebex.android.activities.Steps.call;
import static com.zenmebex.android.activities.Steps.token;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PhotosTest extends AppTestCase {
    static final File IMAGE = new File("stubs/server/data/files/photo.png").getAbsoluteFile();

    @Test
    public void streamAndGridShowPhotosAndALivePhoto() throws Exception {
        Activity home = openApp("single");
        PhotoListActivity photos = follow(openFromMenu(home, "photos"));
        waitForText(photos, "Main Hall is ready.");
        String bob = token(server.getBaseUrl(), "bob@example.com", "babbage2");
        assertEquals("201", postPhoto(server.getBaseUrl() + "/gatherings/1/photos", bob, "Stage lights", Files.readAllBytes(IMAGE.toPath())));
        waitForText(photos, "Stage lights");

        shadowOf(photos).clickMenuItem(R.id.menu_action_grid);
        final ImageActivity grid = follow(nextStarted(photos));
        waitFor(() -> gridCount(grid) == 2);
    }

    /** A photo posted at the server by another user, as a multipart form with image and text. */
    static String postPhoto(String url, String token, String caption, byte[] image) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Authorization", "Bearer " + token);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
        connection.setDoOutput(true);
        OutputStream out = connection.getOutputStream();
        out.write(("--XyZ\r\nContent-Disposition: form-data; name=\"image\"; filename=\"p.png\"\r\nContent-Type: image/png\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(image);
        out.write(("\r\n--XyZ\r\nContent-Disposition: form-data; name=\"text\"\r\n\r\n" + caption + "\r\n--XyZ--\r\n").getBytes(StandardCharsets.UTF_8));
        out.close();
        return String.valueOf(connection.getResponseCode());
    }

    static int gridCount(ImageActivity activity) {
        GridView grid = (GridView) ((android.view.ViewGroup) activity.findViewById(R.id.image_fragment)).getChildAt(0);
        return grid == null || grid.getAdapter() == null ? -1 : grid.getAdapter().getCount();
    }

    /**
     * The media store as a gallery app hands back a picked image: a content Uri with its file path,
     * or with no path for an image that is only in the cloud.
     */
    public static class PickedImages extends ContentProvider {
        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return "image/png"; }
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.ImageColumns.DATA});
            cursor.addRow(new Object[]{uri.getPath().startsWith("/cloud/") ? null : IMAGE.getAbsolutePath()});
            return cursor;
        }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** Opens the photos, logs in and picks the image at the given media Uri from the gallery. */
    PhotoListActivity pickImage(String pickedUri) throws Exception {
        Activity home = openApp("single");
        PhotoListActivity photos = follow(openFromMenu(home, "photos"));
        login("ada@example.com", "lovelace1");
        Robolectric.setupContentProvider(PickedImages.class, "media");
        shadowOf(photos).clickMenuItem(R.id.menu_action_photo);
        Intent chooser = shadowOf(photos).getNextStartedActivityForResult().intent;
        shadowOf(photos).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse(pickedUri)));
        return photos;
    }

    @Test
    public void pickedImageIsCaptionedAndUploaded() throws Exception {
        PhotoListActivity photos = pickImage("content://media/external/images/media/7");
        PhotoComposeActivity compose = follow(nextStarted(photos));
        ((EditText) compose.findViewById(R.id.body_edit_text)).setText("From the front row");
        compose.findViewById(R.id.submit_button).performClick();
        waitFor(compose::isFinishing);
        assertEquals(compose.getString(R.string.photo_saved), ShadowToast.getTextOfLatestToast());
        waitForText(photos, "From the front row");
        String served = call("GET", server.getBaseUrl() + "/gatherings/1/photos", token(server.getBaseUrl(), "bob@example.com", "babbage2"), null);
        assertTrue(served.contains("From the front row") && served.contains("/uploads/"));
    }

    @Test
    public void pickedImageWithoutFilePathOpensNothing() throws Exception {
        PhotoListActivity photos = pickImage("content://media/cloud/8");
        assertFalse(ContactsTest.started(photos, PhotoComposeActivity.class));
    }
}
