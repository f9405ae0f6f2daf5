/*
 * Opens links in a viewing activity, except those containing a fixed API host string, which are
 * first requested through the Endpoint and then opened at the redirect_url found in the JSON
 * reply. That request runs in an AsyncTask, and a missing or unreadable redirect leads to a short
 * error toast instead.
 */
package com.zenmebex.android.widget;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import com.zenmebex.android.R;
import com.zenmebex.android.api.Endpoint;
import com.zenmebex.android.data.configuration.Gathering;
import com.zenmebex.android.util.Log;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;

import okhttp3.Response;

public class LinkManager {

    Context context;
    Endpoint endpoint;

    public LinkManager(Context context, Gathering gathering) {
        this.context = context;
        this.endpoint = gathering.getEndpoint();
    }

    public LinkManager(Context context, Endpoint endpoint) {
        this.context = context;
        this.endpoint = endpoint;
    }

    public void fetchLinkUrl(String url) {
        // A plain substring test picks the route, so the host text anywhere in the URL, path or
        // query included, sends it through the request.
        if (url.contains("api.eventhost.example")) {
            new RequestPrivateLink().execute(url);
        }
        else {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
    }

    /**
     * Reads one JSON object and skips every other member along with any nested value; if the key
     * repeats the last string wins, and without it the result is null.
     */
    private String readRedirectLink(JsonReader reader) throws IOException {
        String redirectLink = null;

        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("redirect_url")) {
                redirectLink = reader.nextString();
            }
            else {
                reader.skipValue();
            }
        }
        reader.endObject();

        return redirectLink;
    }

    private class RequestPrivateLink extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            URI requestUrl;
            try {
                // A malformed URL returns null here, which onPostExecute turns into the error
                // toast.
                requestUrl = URI.create(params[0]);
            }
            catch (IllegalArgumentException ex) {
                return null;
            }
            String redirectLink = null;
            Response res = null;

            try {
                res = endpoint.get(requestUrl);
                // Accepts any status up to 201, so 200 and 201 are parsed, while redirects and
                // errors leave the result null.
                if (res.code() <= HttpURLConnection.HTTP_CREATED) {
                    JsonReader reader = new JsonReader(new InputStreamReader(res.body().byteStream()));

                    // A body that is not a JSON object is ignored, leaving the result null.
                    if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                        redirectLink = readRedirectLink(reader);
                    }

                    reader.close();

                }
            }
            catch (IOException ex) {
                Log.printStackTrace(ex);
            }
            finally {
                // The response body is closed whether parsing succeeded or failed.
                if (res != null) {
                    res.body().close();
                }
            }

            return redirectLink;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the main thread after the request; a null result covers a bad URL, an I/O
            // failure, an unaccepted status and a missing redirect alike.
            if (result != null) {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(result)));
            }
            else {
                Toast.makeText(context, context.getString(R.string.link_open_error), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
