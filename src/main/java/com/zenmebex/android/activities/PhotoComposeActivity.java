/*
 * Lets a signed-in user caption a chosen image and upload it to the gathering's photos resource.
 * onCreate reads the image Uri from the "selected_image_uri" extra, tints the text views from the
 * design's "bg" color and shows a small, rotated preview. onSubmitPhoto passes the Uri string and
 * the caption to UploadPhotoTask. That task rescales and re-encodes the image off the main thread,
 * posts it as multipart form data, and turns the HTTP status into a toast, closing the screen on
 * 200 or 201. progressDialog is shared by the task and onPause, and each checks it for null before
 * dismissing it.
 */
package com.zenmebex.android.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenmebex.android.Activity;
import com.zenmebex.android.R;
import com.zenmebex.android.util.Log;
import com.zenmebex.android.util.UI;
import com.zenmebex.android.util.UserTracker;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.Response;

public class PhotoComposeActivity extends FeatureActivity {
    EditText bodyEditText;
    /**
     * Set only from the launching intent. When it is null, onCreate shows no preview and
     * onSubmitPhoto shows a toast instead of uploading.
     */
    Uri selectedImageUri;
    ImageView previewImage;
    TextView newPhotoLabel;
    /**
     * Assigned in UploadPhotoTask.onPreExecute and set back to null in onPause, so an upload can
     * finish after the dialog has gone.
     */
    ProgressDialog progressDialog;

    public PhotoComposeActivity() {
        super("photos", true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.photo_compose_view);

        selectedImageUri = getIntent().getParcelableExtra("selected_image_uri");
        bodyEditText = (EditText) findViewById(R.id.body_edit_text);
        newPhotoLabel = (TextView) findViewById(R.id.new_photo_label);
        previewImage = (ImageView) findViewById(R.id.preview_image);

        // All three text colors come from the gathering background. Each offsetColor call gets a
        // fraction and whether bg is light, with larger fractions for stronger elements: 0.4 for
        // the hint, 0.7 for the label and 0.9 for typed text.
        int bg = getGatheringDesign().getColors().getColor("bg");

        int textColor = UI.offsetColor(bg, 0.4f, UI.isLightColor(bg));
        bodyEditText.setHintTextColor(textColor);

        textColor = UI.offsetColor(bg, 0.9f, UI.isLightColor(bg));
        bodyEditText.setTextColor(textColor);

        textColor = UI.offsetColor(bg, 0.7f, UI.isLightColor(bg));
        newPhotoLabel.setTextColor(textColor);

        Bitmap bitmap = null;
        try {
            if (selectedImageUri != null) {
                // The orientation is read from the file at the Uri's path and applied after
                // scaling, so the preview shows the right way up. The preview is scaled with 150,
                // far below the 600 used for the upload.
                int photoOrientation = UI.getPhotoOrientation(selectedImageUri.getPath());
                // The Uri is rebuilt as a file Uri from its path, so only the path part of the
                // extra is used.
                File file = new File(selectedImageUri.getPath());
                Uri fileUri = Uri.fromFile(file);
                bitmap = UI.scaleBitmap(this, fileUri, 150);
                bitmap = UI.rotateBitmap(bitmap, photoOrientation);
            }
        } catch (FileNotFoundException e) {
            Log.printStackTrace(e);
        }

        if (bitmap != null) {
            previewImage.setImageBitmap(bitmap);
        }
    }

    protected void onStart() {
        super.onStart();

        // Unauthenticated visitors are sent to identification on every start, and this screen
        // stays underneath them on the back stack.
        if (!getGDApplication().getIdentification().isAuthenticated()) {
            startActivity(new Intent(this, VisitorIdentificationActivity.class));
        }

        // The page view is recorded on every onStart, including after returning from
        // identification.
        UserTracker.pageView(
                "photos/new",
                "New Photo",
                String.format(
                        Locale.US,
                        "/apps/%d/gatherings/%d/photos/new", 783, getActiveGathering().getId()
                )
        );
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the soft keyboard and drops any progress dialog on leaving, so a dialog from a
        // running upload is not left over a paused window.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(bodyEditText.getWindowToken(), 0);
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }

    public void onSubmitPhoto(View view) {
        // The Uri string and the caption are the task's two parameters in this order, and
        // doInBackground reads them as params[0] and params[1].
        if(selectedImageUri != null) {
            new UploadPhotoTask(this, getGatheringConfiguration().getResourceUri("photos"))
                    .execute(selectedImageUri.toString(), bodyEditText.getText().toString());
        } else {
            Toast.makeText(this, "Sorry, please select your image again.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Runs one upload. onPreExecute shows the dialog, doInBackground returns the HTTP status or 0,
     * and onPostExecute dismisses the dialog and reports the result.
     */
    class UploadPhotoTask extends AsyncTask<String, Void, Integer> {
        Context appContext;
        URI resourceURI;
        Activity activity;

        public UploadPhotoTask(Activity activity, URI resourceURI) {
            super();
            this.activity = activity;
            this.resourceURI = resourceURI;
            // The application context is kept for string lookups and the result toast, so they do
            // not depend on the activity's window.
            appContext = getApplicationContext();
        }

        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is indeterminate and cannot be cancelled, because of the true and false
            // arguments. It stays up until onPostExecute or onPause dismisses it.
            progressDialog = ProgressDialog.show(activity, null, activity.getString(R.string.saving) + "...", true, false);
        }

        @Override
        protected Integer doInBackground(String... params) {
            Uri imageUri = Uri.parse(params[0]);
            String body = params[1];
            // 0 means no response. An IOException leaves it unchanged, and onPostExecute then
            // takes the error branch.
            Integer statusCode = 0;
            Response response = null;

            try {
                int photoOrientation = UI.getPhotoOrientation(imageUri.getPath());
                File imageFile = new File(imageUri.getPath());
                String imageFilename = imageFile.getName();
                // The upload copy is scaled with 600, then rotated by the file's orientation
                // before it is encoded.
                Bitmap bitmap = UI.scaleBitmap(activity, Uri.fromFile(imageFile), 600);
                if (bitmap == null) {
                    return statusCode;
                }
                bitmap = UI.rotateBitmap(bitmap, photoOrientation);
                assert (bitmap != null);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // Always encoded as JPEG at quality 85. The bytes go in the "image" part under the
                // original file name, and the caption goes in the "text" part.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 85, bos);
                byte[] fileBytes = bos.toByteArray();
                MultipartBody.Builder multipartBuilder = new MultipartBody.Builder();
                multipartBuilder.addFormDataPart("image", imageFilename, RequestBody.create(MediaType.parse("image/jpeg"), fileBytes));
                if (body != null) {
                    multipartBuilder.addFormDataPart("text", body);
                }

                response = activity.getGDApplication().getActiveGathering().getEndpoint().multipartPost(resourceURI, multipartBuilder.build());
                statusCode = response.code();
            } catch (IOException e) {
                Log.printStackTrace(e);
            } finally {
                // Closing the body releases the connection once the code has been read. response
                // stays null if the post throws.
                if (response != null) {
                    response.body().close();
                }
            }

            return statusCode;
        }

        @Override
        protected void onPostExecute(Integer statusCode) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            String message;
            // 201 means saved and shows photo_saved. 200 means accepted for moderation and shows
            // moderated_photos_message. Both close the screen. Any other code, including 0 from a
            // failed request, keeps the screen open and shows photo_submission_error.
            switch (statusCode) {
                case 201:
                    if (activity != null) {
                        PhotoComposeActivity.this.finish();
                    }
                    message = appContext.getResources().getString(R.string.photo_saved);
                    break;
                case 200:
                    if (activity != null) {
                        PhotoComposeActivity.this.finish();
                    }
                    message = appContext.getResources().getString(R.string.moderated_photos_message);
                    break;
                default:
                    message = appContext.getResources().getString(R.string.photo_submission_error);
            }

            Toast.makeText(appContext, message, Toast.LENGTH_LONG).show();
        }
    }
}
