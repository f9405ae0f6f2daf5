/*
 * Screen that unlocks a locked gathering with a code typed by the user. onCreate resolves the
 * gathering from the intent extras and shows its help text. onUnlock hides the form and runs
 * UnlockTask, which sends the code to the gathering's unlock URL off the main thread. After a
 * result message is shown for three seconds, a success finishes with RESULT_OK and a failure
 * brings the form back. Logging in through VisitorIdentificationActivity is an alternative path,
 * and its result code is passed on as this screen's result.
 */
package com.zenmebex.android.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zenmebex.android.Activity;
import com.zenmebex.android.R;
import com.zenmebex.android.data.configuration.Gathering;
import com.zenmebex.android.services.AppConfigurationSyncService;
import com.zenmebex.android.util.UI;

public class GatheringUnlockActivity extends Activity {


  /*
   * Views
   */
  private View formView;
  private View progressView;
  private View postExecuteView;

  /*
   * Data
   */
  private Gathering gathering;

  /*
   * EditTexts
   */
  private EditText unlockField;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.gathering_unlock_view);

    UI.forceDialogToFillScreen(getWindow());

    // The extras must identify a gathering, because getUnlockHelp is called on it right away.
    gathering = getAppConfiguration().getGathering(getIntent().getExtras());

    formView = findViewById(R.id.form);
    progressView = findViewById(R.id.background_progress);
    postExecuteView = findViewById(R.id.post_execute);
    unlockField = (EditText) findViewById(R.id.unlock_field);
    TextView helpTextView = (TextView) findViewById(R.id.help_text);
    helpTextView.setText(gathering.getUnlockHelp());

  }

  @Override
  protected void onResume() {
    super.onResume();
    // The keyboard is raised on every resume, so the code field is ready for typing when the
    // screen returns.
    UI.activateKeyboardOnEditText(unlockField);

  }

  public void onUnlock(View view) {
    formView.setVisibility(View.GONE);
    progressView.setVisibility(View.VISIBLE);
    // Only the form is hidden here; UnlockTask.onPostExecute swaps the progress view for the
    // message view.
    new GatheringUnlockActivity.UnlockTask().execute(unlockField.getText().toString());
  }

  public void onCancel(View view) {
    setResult(RESULT_CANCELED);
    finish();
  }

  public void onLogin(View view) {
    startActivityForResult(new Intent(this, VisitorIdentificationActivity.class), LOGIN_REQUEST_CODE);
  }

  public static final int LOGIN_REQUEST_CODE = 2;

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only the login request is handled: its result code becomes this activity's result and the
    // screen finishes.
    if (requestCode == LOGIN_REQUEST_CODE) {
      setResult(resultCode);
      finish();
    }
  }

  class UnlockTask extends AsyncTask<String, Void, Boolean> {
    @Override
    protected Boolean doInBackground(String... codes) {
      // onUnlock always passes exactly one string, the text of the code field.
      return getGDApplication().getAPIEndpoint().unlockGathering(gathering.getUnlockUrl(), codes[0]);
    }

    @Override
    protected void onPostExecute(final Boolean unlockSuccessful) {
      formView.setVisibility(View.GONE);
      progressView.setVisibility(View.GONE);
      postExecuteView.setVisibility(View.VISIBLE);
      String message;
      if (unlockSuccessful) {
        startService(new Intent(GatheringUnlockActivity.this, AppConfigurationSyncService.class));
        message = "Gathering unlocked";
      } else {
        message = "Unlock failed. Please verify your code.";
        // On failure the typed code is selected, so that once the form returns, typing replaces
        // it.
        unlockField.selectAll();
      }
      TextView messageView = (TextView) postExecuteView.findViewById(R.id.post_execute_message);
      messageView.setText(message);
      // The Handler is created in onPostExecute on the main thread, so the delayed step runs there
      // after 3000 ms. A success finishes with RESULT_OK; a failure shows only the form again.
      new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
          if (unlockSuccessful) {
            setResult(RESULT_OK);
            finish();
          } else {
            formView.setVisibility(View.VISIBLE);
            progressView.setVisibility(View.GONE);
            postExecuteView.setVisibility(View.GONE);
          }
        }
      }, 3000);
    }
  }


}
