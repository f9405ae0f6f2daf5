/*
 * Lets a signed-in user write a text post and send it to the gathering's posts resource. onCreate
 * tints the input and the label from the design background. onStart sends unauthenticated visitors
 * to identification, and otherwise focuses the input with the keyboard. onSubmitPost refuses empty
 * text and otherwise runs ComposePostTask, which posts a PostParams object as the request body.
 * The task turns the status into a toast and closes the screen on 200 or 201, and it shares
 * progressDialog with onPause.
 */
package com.zenmebex.android.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zenmebex.android.Activity;
import com.zenmebex.android.R;
import com.zenmebex.android.api.GsonRequestBody;
import com.zenmebex.android.util.Log;
import com.zenmebex.android.util.UI;
import com.zenmebex.android.util.UserTracker;

import java.io.IOException;
import java.net.URI;
import java.util.Locale;

import okhttp3.Response;

public class PostComposeActivity extends FeatureActivity {
    EditText bodyEditText;
    TextView newPostLabel;
    /**
     * Assigned by ComposePostTask.onPreExecute and set back to null in onPause, so both places
     * check it before dismissing.
     */
    ProgressDialog progressDialog;

    public PostComposeActivity() {
        super("posts", true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.post_compose_view);

        newPostLabel = (TextView) findViewById(R.id.new_post_label);
        bodyEditText = (EditText) findViewById(R.id.body_edit_text);

        int bg = getGatheringDesign().getColors().getColor("bg");
        // Each color is shifted from bg by the given fraction, with larger fractions for stronger
        // elements: 0.4 for the hint, 0.7 for the label and 0.9 for typed text.
        int textColor = UI.offsetColor(bg, 0.4f, UI.isLightColor(bg));
        bodyEditText.setHintTextColor(textColor);

        textColor = UI.offsetColor(bg, 0.7f, UI.isLightColor(bg));
        newPostLabel.setTextColor(textColor);

        textColor = UI.offsetColor(bg, 0.9f, UI.isLightColor(bg));
        bodyEditText.setTextColor(textColor);
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (!getGDApplication().getIdentification().isAuthenticated()) {
            startActivity(new Intent(this, VisitorIdentificationActivity.class));
        } else {
            // The keyboard is raised only for authenticated users, not while identification is
            // being opened.
            UI.activateKeyboardOnEditText(bodyEditText);
        }

        // Recorded on every start, including the return from identification.
        UserTracker.pageView(
                "posts/new",
                "New Post",
                String.format(
                        Locale.US,
                        "/apps/%d/gatherings/%d/posts/new", 783, getActiveGathering().getId()
                )
        );
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the keyboard and drops any progress dialog on leaving, so a running post does not
        // leave a dialog over a paused window.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(bodyEditText.getWindowToken(), 0);
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }

    public void onSubmitPost(View view) {
        // Empty text sends nothing and only puts the focus and keyboard back on the field.
        if (TextUtils.isEmpty(bodyEditText.getText())) {
            UI.activateKeyboardOnEditText(bodyEditText);
        } else {
            new ComposePostTask().execute(new PostParams(bodyEditText.getText().toString()));
        }
    }

    /**
     * Sends one post. onPreExecute shows the dialog, doInBackground returns the HTTP status or 0,
     * and onPostExecute dismisses the dialog and reports the result.
     */
    class ComposePostTask extends AsyncTask<PostParams, Void, Integer> {
        Activity activity;
        Context appContext;

        ComposePostTask() {
            super();
            // The application context is kept for string lookups and the result toast, so they do
            // not depend on the activity's window.
            appContext = getApplicationContext();
        }

        protected void onPreExecute() {
            super.onPreExecute();
            // Assigned on the main thread before the background work starts. onPostExecute checks
            // it before closing the screen.
            activity = PostComposeActivity.this;
            progressDialog = ProgressDialog.show(PostComposeActivity.this, null, getString(R.string.saving) + "...", true, false);
        }

        protected Integer doInBackground(PostParams... params) {
            // 0 means no response. An IOException leaves it unchanged, and it then falls into the
            // error branch.
            Integer statusCode = 0;
            Response response = null;
            try {
                // The posts resource URI is looked up on the background thread, just before the
                // request.
                URI resourceURI = getGatheringConfiguration().getResourceUri("posts");
                response = getActiveGathering().getEndpoint().post(resourceURI, GsonRequestBody.createFromObject(params[0]));
                statusCode = response.code();
            } catch (IOException e) {
                Log.printStackTrace(e);
            } finally {
                // Closing the body releases the connection once the code has been read. response
                // stays null if post throws.
                if (response != null) {
                    response.body().close();
                }
            }

            return statusCode;
        }

        protected void onPostExecute(Integer statusCode) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            String message;

            // 201 means saved and shows post_saved. 200 means held for moderation and shows
            // moderated_posts_message. Both close the screen. Any other code, including 0, keeps
            // the text on screen and shows post_submission_error.
            switch (statusCode) {
                case 201:
                    if (activity != null) {
                        PostComposeActivity.this.finish();
                    }
                    message = appContext.getResources().getString(R.string.post_saved);
                    break;
                case 200:
                    if (activity != null) {
                        PostComposeActivity.this.finish();
                    }
                    message = appContext.getResources().getString(R.string.moderated_posts_message);
                    break;
                default:
                    message = appContext.getResources().getString(R.string.post_submission_error);
            }

            Toast.makeText(appContext, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The object given to GsonRequestBody.createFromObject as the request body. Its one field
     * holds the post text.
     */
    static class PostParams {
        String text;

        PostParams(String text) {
            this.text = text;
        }
    }
}
