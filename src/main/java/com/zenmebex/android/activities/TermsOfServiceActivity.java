/*
 * Shows the terms of service fetched from the server and records acceptance. onCreate starts
 * TermsFetcher, which shows the progress spinner, downloads and parses the terms JSON on a
 * background thread, and puts the text into the view. Accepting stores HAS_ACCEPTED_TERMS in
 * preferences and moves on to MainActivity. Cancelling starts a fresh copy of this same screen and
 * finishes the current one.
 */
package com.zenmebex.android.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.zenmebex.android.Activity;
import com.zenmebex.android.R;
import com.zenmebex.android.data.configuration.TermsOfService;
import com.zenmebex.android.util.Log;
import com.zenmebex.android.util.PreferencesHelper;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.InputStreamReader;

import okhttp3.Response;

public class TermsOfServiceActivity extends Activity {

  private TextView termsTextView;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The window feature must be requested before setContentView, or the spinner toggled by
    // TermsFetcher cannot appear.
    supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
    setContentView(R.layout.terms_of_service);
    setTitle(R.string.terms_of_service);

    termsTextView = (TextView) findViewById(R.id.terms_text_view);

    new TermsFetcher().execute();
  }

  public void onAccept(View button) {
    PreferencesHelper preferences = getGDApplication().getPreferences();
    preferences.put(PreferencesHelper.HAS_ACCEPTED_TERMS, true);
    // The flag is committed before MainActivity starts, so later launches can read it.
    preferences.commit();

    Intent intent = new Intent(this, MainActivity.class);
    startActivity(intent);
    finish();
  }

  public void onCancel(View button) {
    Intent intent = new Intent(this, this.getClass());
    startActivity(intent);
    finish();
  }

  public class TermsFetcher extends AsyncTask<Void, Void, String> {

    @Override
    protected void onPreExecute() {
      setSupportProgressBarIndeterminateVisibility(true);
    }

    @Override
    protected String doInBackground(Void... params) {
      Gson gson = new Gson();
      Response response = null;
      String termsText = null;

      try {
        // This blocking request runs off the main thread; the URL comes from the app
        // configuration.
        response = getGDApplication().getAPIEndpoint().get(getAppConfiguration().getTermsOfServiceURI());
        InputStreamReader inputStream = new InputStreamReader(response.body().byteStream());
        TermsOfService termsOfService = gson.fromJson(new JsonReader(inputStream), TermsOfService.class);
        // Any IOException, parse failure or empty body leaves termsText null, which onPostExecute
        // shows as empty text.
        termsText = (termsOfService != null) ? termsOfService.getText() : null;
      } catch (IOException e) {
        Log.printStackTrace(e);
      } catch (JsonParseException e) {
        Log.printStackTrace(e);
      } finally {
        if (response != null) {
          // Closing the body releases the connection whether parsing succeeded or failed; response
          // stays null if the request itself threw.
          response.body().close();
        }
      }

      return termsText;
    }

    @Override
    protected void onPostExecute(String terms) {
      // Runs on the main thread, so the spinner is hidden and the view is updated even when the
      // fetch failed.
      setSupportProgressBarIndeterminateVisibility(false);
      termsTextView.setText((terms == null) ? "" : terms);
    }
  }
}
