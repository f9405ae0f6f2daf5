/*
 * Signs a visitor in by one of three routes: handing off to an external OAuth page, moving to
 * LoginRegistrationActivity, or showing its own email and password form. The form path runs
 * LoginTask. Its onPreExecute swaps the form for a progress view and reads the fields,
 * doInBackground calls the API endpoint, and onPostExecute shows a result message for two seconds.
 * After that the screen finishes with RESULT_OK on success or brings the form back on failure.
 * promptToLogin is a static helper that offers this screen in a dialog, optionally at most once.
 */
package com.zenmebex.android.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zenmebex.android.Activity;
import com.zenmebex.android.Application;
import com.zenmebex.android.Identification;
import com.zenmebex.android.R;
import com.zenmebex.android.api.Endpoint;
import com.zenmebex.android.data.configuration.AppConfiguration;
import com.zenmebex.android.util.NotificationsHelper;
import com.zenmebex.android.util.PreferencesHelper;
import com.zenmebex.android.util.TextViews;
import com.zenmebex.android.util.UI;

import java.net.URI;
import java.util.Date;

public class VisitorIdentificationActivity extends Activity {

  static final String LOG_TAG = "Authentication";

  EditText emailEditText;
  EditText passwordEditText;
  View progressView;
  View formView;
  View postExecuteView;
  TextView messageView;
  TextView supportView;

  LoginTask loginTask;

  public final static String ONE_TIME_LOGIN_PROMPT = "ONE_TIME_LOGIN_PROMPT";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // With OAuth configured, this activity never shows its own layout; it opens the provider's
    // authorization page in a browser and finishes at once.
    if (getGDApplication().getAppConfiguration().isOAuthRequested()) {
      AppConfiguration.OAuthProvider provider = getAppConfiguration().getOAuthProvider();

      Uri.Builder url = provider.getAuthorizationUrl().buildUpon();
      url.appendQueryParameter("response_type", "code");
      url.appendQueryParameter("client_id", provider.getClientId());
      url.appendQueryParameter("redirect_uri", String.format("%s://oauth.login", getAppConfiguration().getMobileUrlScheme()));
      // The current time in milliseconds is added as a "now" parameter, which makes each
      // authorization URL distinct.
      url.appendQueryParameter("now", String.valueOf(new Date().getTime()));

      startActivity(new Intent(Intent.ACTION_VIEW, url.build()));
      finish();

    } else {
      // The extra defaults to true, so a caller must pass false explicitly to reach the form when
      // the gathering is registrable.
      Boolean forceRegistration = getIntent().getBooleanExtra("force_registration", true);
      if (getActiveGathering() != null && getActiveGathering().isRegistrable() && forceRegistration) {
        startActivity(new Intent(this, LoginRegistrationActivity.class));
        finish();
      } else {
        setContentView(R.layout.visitor_identification_view);
        UI.forceDialogToFillScreen(getWindow());

        formView = findViewById(R.id.form);
        progressView = findViewById(R.id.background_progress);
        postExecuteView = findViewById(R.id.post_execute);
        supportView = (TextView) findViewById(R.id.support_view);
        messageView = (TextView) findViewById(R.id.message_view);
        emailEditText = (EditText) findViewById(R.id.email_edit_text);
        // Fields start empty; onRestoreInstanceState refills them after the activity is recreated.
        emailEditText.setText("");
        passwordEditText = (EditText) findViewById(R.id.password_edit_text);
        passwordEditText.setText("");

        URI passwordResetUrl = getAppConfiguration().getPasswordRequestUrl();
        // The message view is shown only when a password request URL is configured; a
        // "flash_message" extra is flashed into it then, and ignored otherwise.
        if (passwordResetUrl != null) {
          messageView.setVisibility(View.VISIBLE);
          if (getIntent().hasExtra("flash_message")) {
            TextViews.flashMessage(messageView, getIntent().getStringExtra("flash_message"));
          }
        } else {
          messageView.setVisibility(View.GONE);
        }

        // Final so the click listener can capture it; the support link opens in whatever app
        // handles the URI.
        final URI supportUri = getAppConfiguration().getAuthenticationSupportUri();
        if (supportUri != null) {
          supportView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
              startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(String.valueOf(supportUri))));
            }
          });
          supportView.setVisibility(View.VISIBLE);
        } else {
          supportView.setVisibility(View.GONE);
        }
      }
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    // Field values are saved under "email" and "password" and put back in onRestoreInstanceState,
    // which runs after onCreate has cleared them.
    outState.putString("email", emailEditText.getText().toString());
    outState.putString("password", passwordEditText.getText().toString());
    super.onSaveInstanceState(outState);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    emailEditText.setText(savedInstanceState.getString("email"));
    passwordEditText.setText(savedInstanceState.getString("password"));
    super.onRestoreInstanceState(savedInstanceState);
  }

  public void onLogin(View view) {
    // Each tap creates a new task because an AsyncTask can run only once; the field keeps the
    // latest task so onDestroy can cancel it.
    loginTask = new LoginTask();
    loginTask.execute();
  }

  public void onCancel(View view) {
    setResult(RESULT_CANCELED);
    finish();
  }

  @Override
  protected void onDestroy() {
    if (loginTask != null) {
      // Cancelling means onPostExecute does not run on the views of a destroyed activity, so the
      // delayed finish is never scheduled.
      loginTask.cancel(true);
    }

    super.onDestroy();
  }

  @Override
  protected void onResume() {
    super.onResume();
    UI.activateKeyboardOnEditText(emailEditText);
  }

  public void onRequestPassword(View v) {
    startActivity(new Intent(this, PasswordRequestActivity.class));
  }

  public static void promptToLogin(Application application, final Activity activity, int localizedMessage, boolean displayOnce) {
    PreferencesHelper preferences = application.getPreferences();
    // One preference flag is shared by all callers, so after any displayOnce prompt has shown,
    // every later displayOnce prompt is skipped; with displayOnce false the dialog always shows
    // and the flag is left unchanged.
    boolean hasPrompted = preferences.getBoolean(ONE_TIME_LOGIN_PROMPT, false);

    if (!displayOnce || !hasPrompted) {
      AlertDialog.Builder alert = new AlertDialog.Builder(activity);

      alert.setTitle(R.string.label_login_prompt);
      alert.setMessage(localizedMessage);
      alert.setPositiveButton(R.string.label_login, new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
          // The login screen is started without a result request, so the calling activity gets no
          // callback when login ends.
          activity.startActivity(new Intent(activity, VisitorIdentificationActivity.class));
        }
      });
      alert.setNegativeButton(R.string.not_now, new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
        }
      });

      // The flag is committed before the dialog appears, so the prompt counts as shown whichever
      // button is chosen, or if the dialog is dismissed.
      if (displayOnce) {
        preferences.put(ONE_TIME_LOGIN_PROMPT, true);
        preferences.commit();
      }
      alert.show();
    }
  }

  /**
   * Represents an asynchronous login task used to authenticate
   * the user.
   */
  class LoginTask extends AsyncTask<Void, Void, Identification> {
    String email;
    String password;

    @Override
    protected void onPreExecute() {
      formView.setVisibility(View.GONE);
      progressView.setVisibility(View.VISIBLE);

      // The fields are read here on the main thread because doInBackground must not touch views.
      email = emailEditText.getText().toString();
      password = passwordEditText.getText().toString();
    }

    @Override
    protected Identification doInBackground(Void... params) {
      Endpoint apiEndpoint = getGDApplication().getAPIEndpoint();
      URI authenticationUri = getAppConfiguration().getAuthenticationUri();
      // This is a blocking network call; a null result is treated as a failed login.
      return apiEndpoint.authenticate(authenticationUri, email, password);
    }

    @Override
    protected void onPostExecute(Identification identification) {
      boolean success = false;

      formView.setVisibility(View.GONE);
      progressView.setVisibility(View.GONE);
      postExecuteView.setVisibility(View.VISIBLE);

      if (identification != null) {
        success = identification.isAuthenticated();
      }

      String postExecuteMessage;
      if (success) {
        // The identification is handed to the application first, then the app registers for
        // notifications.
        getGDApplication().authenticated(identification);
        postExecuteMessage = "Login successful!";
        NotificationsHelper.register(getGDApplication());
      }
      else {
        // Selecting the password lets the user type over it once the form returns.
        passwordEditText.selectAll();
        postExecuteMessage = "Login failed. Please verify your email and password.";
      }

      TextView postExecuteMessageView = (TextView) postExecuteView.findViewById(R.id.post_execute_message);
      postExecuteMessageView.setText(postExecuteMessage);

      final boolean loginSucceeded = success;
      // The result message stays up for 2000 ms; then success finishes with RESULT_OK and failure
      // restores the form for another try.
      new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
          if (loginSucceeded) {
            setResult(RESULT_OK);
            finish();
          }
          else {
            formView.setVisibility(View.VISIBLE);
            progressView.setVisibility(View.GONE);
            postExecuteView.setVisibility(View.GONE);
          }
        }
      }, 2000);
    }
  }

}
