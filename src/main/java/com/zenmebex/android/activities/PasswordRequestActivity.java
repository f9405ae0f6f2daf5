/*
 * Shows a dialog-styled screen where the user enters an email address and asks for a password
 * reset. Tapping send copies the field into a PasswordResetParams object and starts
 * SendPasswordTask. The task disables both buttons, posts the object as JSON to the configured
 * password request URL on a background thread, and then reports back on the UI thread. On success
 * it flashes a message and closes the screen; on failure it re-enables the buttons and flashes an
 * error. The params object is shared: the UI thread writes the email before the task starts, and
 * the task reads it for the request and for checking the reply.
 */
package com.zenmebex.android.activities;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zenmebex.android.Activity;
import com.zenmebex.android.R;
import com.zenmebex.android.api.GsonRequestBody;
import com.zenmebex.android.util.Log;
import com.zenmebex.android.util.TextViews;
import com.zenmebex.android.util.UI;
import com.google.gson.Gson;

import java.io.IOException;
import java.net.URI;

import okhttp3.Response;

public class PasswordRequestActivity extends Activity {

	private static final String LOG_TAG = "PasswordRequest";

	EditText emailEditText;
	private TextView messageView;
	private Button cancelButton;
	private Button sendPasswordButton;

	PasswordResetParams passwordResetParams;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.password_request_view);

		UI.forceDialogToFillScreen(getWindow());
		passwordResetParams = new PasswordResetParams();

		String passwordRequestText = getAppConfiguration().getPasswordRequestHelp();
		messageView = (TextView) findViewById(R.id.textview);
		messageView.setText(passwordRequestText);

		emailEditText = (EditText) findViewById(R.id.email_edit_text);
		// The params object was just created, so this puts its still-unset email into the field.
		emailEditText.setText(passwordResetParams.getEmail());
		cancelButton = (Button) findViewById(R.id.cancel_button);
		sendPasswordButton = (Button) findViewById(R.id.send_password_button);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs every time the screen returns to the foreground, not only after onCreate.
		UI.activateKeyboardOnEditText(emailEditText);
	}

	public void onSendPassword(View v) {
		Editable email = emailEditText.getText();
		// A null Editable becomes an empty string, so the email stored here is never null.
		passwordResetParams.setEmail(email != null ? email.toString() : "");

		new SendPasswordTask().execute();
	}

	public void onCancel(View v) {
		finish();
	}

	/**
	 * Called from onPreExecute on the UI thread, so both buttons are disabled before the request
	 * starts and another tap cannot launch a second task.
	 */
	void onBeginSendPassword() {
		cancelButton.setEnabled(false);
		sendPasswordButton.setEnabled(false);
	}

	/**
	 * The screen closes only when the flash message's callback reports it has finished, so the
	 * confirmation is seen first.
	 */
	private void onSendPasswordSucceeded() {
		TextViews.flashMessage(messageView, R.string.password_reset_succeeded, new TextViews.FlashMessageCallback() {
			@Override
			public void onFinish(TextView view) {
				finish();
			}
		});
	}

	/**
	 * Re-enables the buttons disabled in onBeginSendPassword so the user can retry or cancel.
	 */
	void onSendPasswordFailed() {
		cancelButton.setEnabled(true);
		sendPasswordButton.setEnabled(true);
		TextViews.flashMessage(messageView, R.string.password_reset_failed);
	}

	class SendPasswordTask extends AsyncTask<Void,Void,Boolean> {

		@Override
		protected void onPreExecute() {
			onBeginSendPassword();
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			Gson gson = new Gson();
			Response response = null;

			try {
				URI passwordRequestUrl = getAppConfiguration().getPasswordRequestUrl();
				response = getGDApplication().getAPIEndpoint()
						.post(passwordRequestUrl, GsonRequestBody.createFromObject(passwordResetParams));
				// Only HTTP 201 can count as success; any other status, or an IOException, falls
				// through to return false.
				if (response.code() == 201) {
					PasswordResetParams passwordResetResponse =
							gson.fromJson(response.body().charStream(), PasswordResetParams.class);
					return  passwordResetParams.getEmail().equals(passwordResetResponse.getEmail());
				}
			} catch (IOException e) {
				Log.printStackTrace(e);
			} finally {
				// response stays null when the post itself threw, so the body is closed only when
				// a response was received, on both the success and failure paths.
				if (response != null) {
					response.body().close();
				}
			}

			return false;
		}

		@Override
		protected void onPostExecute(Boolean resetSuccessful) {
			if (resetSuccessful) {
				onSendPasswordSucceeded();
			} else {
				onSendPasswordFailed();
			}
		}

	}

	private class PasswordResetParams {

		String email;

		public PasswordResetParams(){}

		public String getEmail() {
			return email;
		}

		public void setEmail(String email) {
			this.email = email;
		}

	}

}
