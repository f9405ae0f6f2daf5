/*
 * Shows a registration form for the active gathering and posts the entered fields to the
 * gathering's registration URL on a background task. On a 201 response the returned identification
 * goes to the application and a gathering sync starts. The screen then shows a result message for
 * three seconds and either finishes with RESULT_OK or brings the form back. Field text is kept
 * across recreation through the saved instance state. A login link switches to visitor
 * identification without forcing registration.
 */
package com.zenmebex.android.activities;

import android.content.ContentValues;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.zenmebex.android.Activity;
import com.zenmebex.android.Identification;
import com.zenmebex.android.R;
import com.zenmebex.android.api.JsonRequestBody;
import com.zenmebex.android.services.GatheringSyncService;
import com.zenmebex.android.util.Log;
import com.zenmebex.android.util.UI;
import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;

import okhttp3.Response;

public class LoginRegistrationActivity extends Activity {

    /**
     * Holds the most recently started submission so onDestroy can cancel it.
     */
    SubmitTask submitTask;
    /**
     * The form, progress and post-execute panels are switched by SubmitTask: form while editing,
     * progress while posting, and the message after the response.
     */
    View formView;
    View progressView;
    View postExecuteView;

    TextView headerTextView;
    EditText firstNameTextView;
    EditText lastNameTextView;
    EditText organizationTextView;
    EditText jobTitleTextView;
    EditText emailTextView;
    TextView loginTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.login_registration_view);

        UI.forceDialogToFillScreen(getWindow());
        // Resizing for the soft keyboard keeps the lower form fields reachable while typing.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        formView = findViewById(R.id.login_registration_form);
        progressView = findViewById(R.id.background_progress);
        postExecuteView = findViewById(R.id.post_execute);

        headerTextView = (TextView)findViewById(R.id.header_text);
        String registrationHelpText = getActiveGathering().getLoginRegistrationHelp();
        headerTextView.setText(registrationHelpText);

        String loginText = getString(R.string.already_registered_login);
        SpannableString loginSpannable= new SpannableString(loginText);
        // The underline spans the whole string, from 0 to its length, so the text reads as a link.
        loginSpannable.setSpan(new UnderlineSpan(), 0, loginText.length(), 0);
        loginTextView = (TextView)findViewById(R.id.login_text);
        loginTextView.setText(loginSpannable);
        loginTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This screen finishes before identification starts, so Back from there does not
                // return to the form.
                finish();
                Intent intent = new Intent(LoginRegistrationActivity.this, VisitorIdentificationActivity.class);
                intent.putExtra("force_registration", false);
                startActivity(intent);
            }
        });

        firstNameTextView = (EditText)findViewById(R.id.first_name_edit_text);
        lastNameTextView = (EditText)findViewById(R.id.last_name_edit_text);
        organizationTextView =(EditText)findViewById(R.id.organization_edit_text);
        jobTitleTextView = (EditText)findViewById(R.id.job_title_edit_text);
        emailTextView = (EditText)findViewById(R.id.email_edit_text);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Each key here must match the one read in onRestoreInstanceState, or that field comes
        // back empty.
        outState.putString("first_name", firstNameTextView.getText().toString());
        outState.putString("last_name", lastNameTextView.getText().toString());
        outState.putString("organization", organizationTextView.getText().toString());
        outState.putString("job_title", jobTitleTextView.getText().toString());
        outState.putString("email", emailTextView.getText().toString());

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        // This runs after onCreate, so the EditText fields are already bound.
        firstNameTextView.setText(savedInstanceState.getString("first_name"));
        lastNameTextView.setText(savedInstanceState.getString("last_name"));
        organizationTextView.setText(savedInstanceState.getString("organization"));
        jobTitleTextView.setText(savedInstanceState.getString("job_title"));
        emailTextView.setText(savedInstanceState.getString("email"));

        super.onRestoreInstanceState(savedInstanceState);
    }

    public void onCancel(View view) {
        finish();
    }

    public void onSubmit(View view) {

        ContentValues textValues = collectTextViewValues();

        // A null result means validation failed and the first bad field already shows its error,
        // so nothing is sent.
        if(textValues != null) {
            submitTask = new SubmitTask();
            submitTask.execute(textValues);
        }
    }

    @Override
    protected void onDestroy() {
        // Cancelling with interrupt stops a pending request when the activity is destroyed;
        // onPostExecute is then not called. A request still runs on while the screen is stopped.
        if (submitTask != null) {
            submitTask.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Focuses the email field on every resume, including returns from other screens.
        UI.activateKeyboardOnEditText(emailTextView);
    }

    private class SubmitTask extends AsyncTask<ContentValues, Void, Integer> {
        public SubmitTask() {
            super();
        }

        @Override
        protected void onPreExecute() {
            // This runs on the UI thread before doInBackground, hiding the form while the request
            // is in flight.
            formView.setVisibility(View.GONE);
            progressView.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(ContentValues... params) {
            // Stays 0 when the post throws IOException, and onPostExecute then reports it as an
            // error.
            Integer statusCode = 0;
            URI registrationUrl = getActiveGathering().getLoginRegistrationUrl();

            Response response = null;
            try {
                // params[0] is the ContentValues built by collectTextViewValues, sent as a JSON
                // body.
                response = getGDApplication().getAPIEndpoint().post(registrationUrl, JsonRequestBody.create(params[0]));
                statusCode = response.code();
                // Only a 201 body is parsed as an Identification; any other code is just returned.
                if(statusCode == 201) {
                    InputStreamReader in = new InputStreamReader(response.body().byteStream());

                    Identification result;
                    Gson gson = new Gson();
                    JsonReader jsonReader = new JsonReader(in);
                    result = gson.fromJson(jsonReader, Identification.class);

                    getGDApplication().identified(result);

                    // The sync starts only after the new identification has been handed to the
                    // application.
                    GatheringSyncService.execute(LoginRegistrationActivity.this, getActiveGathering());
                }

            } catch (IOException e) {
                Log.printStackTrace(e);
            } finally {
                // Closes the body whenever a response arrived, whether or not the code was 201 and
                // even if parsing throws.
                if(response != null) response.body().close();
            }
            return statusCode;
        }

        @Override
        protected void onPostExecute(Integer statusCode) {
            formView.setVisibility(View.GONE);
            progressView.setVisibility(View.GONE);
            postExecuteView.setVisibility(View.VISIBLE);


            // Captured for the delayed Runnable. For example, 201 shows the success text and then
            // finishes, while 500 or 0 shows the error text and restores the form.
            boolean success = statusCode == 201;

            String postExecuteMessage;
            switch (statusCode) {
                case 201: postExecuteMessage = getResources().getString(R.string.login_registration_submission_successful); break;
                default: postExecuteMessage = getResources().getString(R.string.login_registration_submission_error);
            }

            TextView postExecuteMessageView = (TextView)postExecuteView.findViewById(R.id.post_execute_message);
            postExecuteMessageView.setText(postExecuteMessage);

            // The Handler is created on the UI thread here, so the Runnable runs on the main
            // looper 3000 ms later and can touch the views.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(success) {
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        formView.setVisibility(View.VISIBLE);
                        progressView.setVisibility(View.GONE);
                        postExecuteView.setVisibility(View.GONE);
                    }
                }
            }, 3000L);
        }
    }

    /**
     * Returns null after flagging the first invalid required field, in the order email, first
     * name, last name. The email needs at least 2 characters after trimming and a name at least
     * one. Organization and job title are optional and are left out when shorter than 2.
     */
    private ContentValues collectTextViewValues(){

        // Sized for the five keys that can be added.
        ContentValues values = new ContentValues(5);

        if(emailTextView.getText().toString().trim().length() > 1) {
            values.put("email", emailTextView.getText().toString().trim());
        } else {
            emailTextView.setError(getResources().getString(R.string.hint_email) + " " + getResources().getString(R.string.is_required));
            UI.activateKeyboardOnEditText(emailTextView);
            return null;
        }

        if(firstNameTextView.getText().toString().trim().length() > 0) {
            values.put("first_name", firstNameTextView.getText().toString().trim());
        } else {
            firstNameTextView.setError(getResources().getString(R.string.hint_first_name) + " " + getResources().getString(R.string.is_required));
            UI.activateKeyboardOnEditText(firstNameTextView);
            return null;
        }

        if(lastNameTextView.getText().toString().trim().length() > 0) {
            values.put("last_name", lastNameTextView.getText().toString().trim());
        } else {
            lastNameTextView.setError(getResources().getString(R.string.hint_last_name) + " " + getResources().getString(R.string.is_required));
            UI.activateKeyboardOnEditText(lastNameTextView);
            return null;
        }

        // Optional fields never block submission; for example, "X" for organization is simply not
        // sent.
        if(organizationTextView.getText().toString().trim().length() > 1) {
            values.put("organization", organizationTextView.getText().toString().trim());
        }

        if(jobTitleTextView.getText().toString().trim().length() > 1) {
            values.put("job_title", jobTitleTextView.getText().toString().trim());
        }

        return values;
    }
}
