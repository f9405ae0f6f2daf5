package com.zenmebex.android.activities;

import android.content.ContentValues;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zenmebex.android.Activity;
import com.zenmebex.android.R;
import com.zenmebex.android.api.JsonRequestBody;
import com.zenmebex.android.util.Log;
import com.zenmebex.android.util.PreferencesHelper;
import com.zenmebex.android.util.UI;

import java.io.IOException;

import okhttp3.Response;

/**
 * Lead form the app requires before it can be used: the visitor's details are posted to the
 * configuration's app_lead_url. A successful post records has_submitted_app_lead and returns
 * RESULT_OK to MainActivity; leaving without it returns RESULT_CANCELED, and MainActivity shows the
 * form again.
 */
public class AppLeadActivity extends Activity {
    public static final String HAS_SUBMITTED_APP_LEAD = "has_submitted_app_lead";

    View formView;
    View progressView;
    EditText firstNameTextView;
    EditText lastNameTextView;
    EditText organizationTextView;
    EditText jobTitleTextView;
    EditText emailTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_lead_view);

        formView = findViewById(R.id.form);
        progressView = findViewById(R.id.background_progress);

        // app_lead_header is set whenever app_lead_url is.
        ((TextView) findViewById(R.id.header_text)).setText(getAppConfiguration().getAppLeadHeader());

        firstNameTextView = (EditText) findViewById(R.id.first_name_edit_text);
        lastNameTextView = (EditText) findViewById(R.id.last_name_edit_text);
        organizationTextView = (EditText) findViewById(R.id.organization_edit_text);
        jobTitleTextView = (EditText) findViewById(R.id.job_title_edit_text);
        emailTextView = (EditText) findViewById(R.id.email_edit_text);
    }

    public void onSubmit(View view) {
        ContentValues values = collectTextViewValues();

        if (values != null) {
            new SubmitTask().execute(values);
        }
    }

    private class SubmitTask extends AsyncTask<ContentValues, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            formView.setVisibility(View.GONE);
            progressView.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(ContentValues... params) {
            boolean success = false;
            Response response = null;
            try {
                response = getGDApplication().getAPIEndpoint().post(getAppConfiguration().getAppLeadUri(), JsonRequestBody.create(params[0]));
                success = response.isSuccessful();
            } catch (IOException e) {
                Log.printStackTrace(e);
            } finally {
                if (response != null) response.body().close();
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (success) {
                PreferencesHelper preferences = getGDApplication().getPreferences();
                preferences.put(HAS_SUBMITTED_APP_LEAD, true);
                preferences.commit();

                setResult(RESULT_OK);
                finish();
            } else {
                // The form comes back with what was typed, for another try.
                progressView.setVisibility(View.GONE);
                formView.setVisibility(View.VISIBLE);
                Toast.makeText(AppLeadActivity.this, R.string.app_lead_submission_error, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Returns null after flagging the first invalid required field, in the order email, first
     * name, last name, as the registration form does. Organization and job title are optional.
     */
    private ContentValues collectTextViewValues() {
        ContentValues values = new ContentValues(5);

        if (!putRequired(values, "email", emailTextView, R.string.hint_email)
            || !putRequired(values, "first_name", firstNameTextView, R.string.hint_first_name)
            || !putRequired(values, "last_name", lastNameTextView, R.string.hint_last_name)) {
            return null;
        }

        if (organizationTextView.getText().toString().trim().length() > 1) {
            values.put("organization", organizationTextView.getText().toString().trim());
        }

        if (jobTitleTextView.getText().toString().trim().length() > 1) {
            values.put("job_title", jobTitleTextView.getText().toString().trim());
        }

        return values;
    }

    private boolean putRequired(ContentValues values, String key, EditText textView, int labelId) {
        String text = textView.getText().toString().trim();
        if (text.length() > 0) {
            values.put(key, text);
            return true;
        }

        textView.setError(getResources().getString(labelId) + " " + getResources().getString(R.string.is_required));
        UI.activateKeyboardOnEditText(textView);
        return false;
    }
}
