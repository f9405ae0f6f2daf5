/*
 * Lets the user write a message to a recipient picked from the active gathering's recipients, and
 * posts it to the server's "messages" resource. Intent extras can preset the recipient. In that
 * case a loader looks up the name to show; otherwise choosing a row in the autocomplete list sets
 * the recipient id and kind. onSendMessage checks login, recipient, subject and body in that
 * order, and starts MessageTask only when all four are present. MessageTask shows a blocking
 * progress dialog, posts off the UI thread and reports the HTTP status in a dialog, closing the
 * screen only on success.
 */
package com.zenmebex.android.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.FilterQueryProvider;

import com.zenmebex.android.Activity;
import com.zenmebex.android.R;
import com.zenmebex.android.api.GsonRequestBody;
import com.zenmebex.android.data.ColoredCursorAdapter;
import com.zenmebex.android.data.configuration.ColorMap;
import com.zenmebex.android.data.providers.RecipientProvider;
import com.zenmebex.android.util.CursorHelper;
import com.zenmebex.android.util.Log;
import com.zenmebex.android.util.UI;
import com.zenmebex.android.util.UserTracker;

import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import okhttp3.Response;

public class MessageSendActivity extends Activity {
    AutoCompleteTextView recipientEditText;
    /**
     * Zero or less means no recipient has been chosen yet. It is set from the "author_id" extra or
     * from the row id of a chosen suggestion, and is always sent together with recipientKind.
     */
    long recipientId;
    String recipientKind;
    EditText subjectEditText;
    EditText bodyEditText;

    /**
     * Snapshot of the form values, taken on the UI thread when sending, so the background post
     * never reads the views. Its fields are the object handed to GsonRequestBody as the request
     * body.
     */
    static class Params {
        Params(long recipientId, String recipientKind, String subject, String body) {
            this.recipient_id = recipientId;
            this.recipient_kind = recipientKind;
            this.subject = subject;
            this.body = body;
        }
        long recipient_id;
        String recipient_kind;
        String subject;
        String body;
    }

    class MessageTask extends AsyncTask<Params, Void, Integer> {
        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            // Indeterminate and not cancelable, so the user cannot use the form while the post
            // runs; onPostExecute dismisses it.
            this.progressDialog = ProgressDialog.show(MessageSendActivity.this,
                    null, "Sending message", true, false);
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Params... params) {
            // Stays 0 when the post throws, which falls to the default branch and shows the
            // try-again message.
            int code = 0;
            Response response = null;
            try {
                URI uri = getGatheringConfiguration().getResourceUri("messages");

                response = getActiveGathering().getEndpoint().post(uri, GsonRequestBody.createFromObject(params[0]));
                code = response.code();
            } catch (IOException e) {
                Log.printStackTrace(e);
            } finally {
                // Closes the response body whether or not reading the code succeeded, which
                // releases the connection.
                if (response != null)
                    response.body().close();
            }
            return code;
        }

        @Override
        protected void onPostExecute(Integer result) {
            progressDialog.dismiss();
            AlertDialog.Builder dialog = new AlertDialog.Builder(MessageSendActivity.this)
                    .setCancelable(false)
                    .setTitle("Message Delivery")
                    .setPositiveButton("OK", null);

            // 200 and 201 both count as sent; 401 asks for login; 400, 403 and 404 mean the server
            // rejected it. Any other code, including 0 from a failed request, is treated as a
            // temporary failure.
            switch(result) {
                case 201:
                case 200:
                    dialog.setMessage("Your message has been sent!");
                    // Replaces the OK button so that only a successful send closes the screen. On
                    // every other result OK just dismisses the dialog and keeps the typed message.
                    dialog.setPositiveButton("Done", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                    break;
                case 401:
                    dialog.setIcon(android.R.drawable.ic_dialog_alert);
                    dialog.setMessage("Please login to send messages.");
                    break;
                case 403:
                case 404:
                case 400:
                    dialog.setIcon(android.R.drawable.ic_dialog_alert);
                    dialog.setMessage("Your message was rejected by the server. Sorry!");
                    break;
                default:
                    dialog.setIcon(android.R.drawable.ic_dialog_alert);
                    dialog.setMessage("Unable to send your message. Please try again later.");
                    break;
            }
            dialog.create()
                    .show();
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        recipientId = getIntent().getLongExtra("author_id", 0);
        recipientKind = getIntent().getStringExtra("author_kind");

        setContentView(R.layout.message_send_view);
        recipientEditText = (AutoCompleteTextView) findViewById(R.id.recipient_edit_text);
        subjectEditText = (EditText) findViewById(R.id.subject_edit_text);
        bodyEditText = (EditText) findViewById(R.id.body_edit_text);

        // Maps each row view id to the theme text color the adapter applies to it.
        final Map<Integer, ColorMap.TextColor> ATTENDEE_LIST_TEXT_COLORS = new HashMap<Integer, ColorMap.TextColor>();
        ATTENDEE_LIST_TEXT_COLORS.put(R.id.attendee_list_name, ColorMap.TextColor.PRIMARY);
        ATTENDEE_LIST_TEXT_COLORS.put(R.id.attendee_list_organization, ColorMap.TextColor.SECONDARY);
        ATTENDEE_LIST_TEXT_COLORS.put(R.id.attendee_list_job_title, ColorMap.TextColor.TERTIARY);

        // Starts with no cursor; rows only arrive through the filter query provider as the user
        // types.
        ColoredCursorAdapter adapter = new ColoredCursorAdapter(getGatheringDesign().getColors(), ATTENDEE_LIST_TEXT_COLORS,
                this, R.layout.attendee_autocomplete_item, null,
                new String[] { "name", "organization", "title" },
                new int[] { R.id.attendee_list_name, R.id.attendee_list_organization, R.id.attendee_list_job_title });
        adapter.setFilterQueryProvider(new FilterQueryProvider() {
            @Override
            public Cursor runQuery(CharSequence constraint) {

                // A null constraint becomes empty, giving the pattern "%%", which matches every
                // non-null value. Typing "ann" gives "%ann%" for each of name, organization and
                // title.
                if (constraint == null) constraint = "";
                String[] projection = {"_id", "name", "organization", "title", "kind"};
                return getContentResolver().query(RecipientProvider.getContentUri(getActiveGathering().getId()),
                        projection,
                        "name LIKE ? OR organization LIKE ? OR title LIKE ?",
                        new String[]{ "%" + constraint + "%", "%" + constraint + "%", "%" + constraint + "%" },
                        null);
            }
        });
        // Index 1 of the filter projection is "name", so choosing a suggestion puts the
        // recipient's name into the text field.
        adapter.setStringConversionColumn(1);
        recipientEditText.setAdapter(adapter);
        recipientEditText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
                // For a cursor adapter the id passed here is the row's "_id", which is why the
                // filter projection includes that column.
                recipientId = id;
                CursorHelper cursor = new CursorHelper((Cursor) adapterView.getAdapter().getItem(i));
                // Kind is kept alongside the id because both the recipient lookup and the sent
                // message use the pair.
                recipientKind = cursor.getString("kind");
                UI.activateKeyboardOnEditText(subjectEditText);
            }
        });

        // Only a preset recipient is looked up; the loader fills the field with the name of the
        // row matching both id and kind.
        if (recipientId > 0l) {
            getSupportLoaderManager().initLoader(generateLoaderId(), getIntent().getExtras(),
                    new RecipientLoader(this, recipientId, recipientKind));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // With a preset author the recipient is already known, so focus starts on the subject
        // instead.
        UI.activateKeyboardOnEditText(getIntent().hasExtra("author_id") ? subjectEditText : recipientEditText);

        // Opens login on every start while the user is unauthenticated; this activity is not
        // finished and stays underneath.
        if (!getGDApplication().getIdentification().isAuthenticated()) {
            Intent loginIntent = new Intent(this, VisitorIdentificationActivity.class);
            startActivity(loginIntent);
        }

        UserTracker.pageView("messages/new", "New Message",
                String.format(Locale.US, "/apps/%d/gatherings/%d/messages/new", 783, getActiveGathering().getId()));
    }

    /**
     * Click handler for sending. Each failed check focuses the first empty field and sends
     * nothing, and an unauthenticated user is sent to login with an explanatory message.
     */
    public void onSendMessage(View v) {
        if (!getGDApplication().getIdentification().isAuthenticated()) {
            Intent loginIntent = new Intent(this, VisitorIdentificationActivity.class);
            loginIntent.putExtra("flash_message", "Please login before sending a message.");
            startActivity(loginIntent);
        } else if (recipientId <= 0l) {
            UI.activateKeyboardOnEditText(recipientEditText);
        } else if (TextUtils.isEmpty(subjectEditText.getText())) {
            UI.activateKeyboardOnEditText(subjectEditText);
        } else if (TextUtils.isEmpty(bodyEditText.getText())) {
            UI.activateKeyboardOnEditText(bodyEditText);
        } else {
            new MessageTask().execute(new Params(recipientId, recipientKind, subjectEditText.getText().toString(), bodyEditText.getText().toString()));
        }
    }

    private class RecipientLoader implements LoaderManager.LoaderCallbacks<Cursor> {
        private Context context;
        private final Long recipientId;
        private final String recipientKind;

        public RecipientLoader(Context context, Long recipientId, String recipientKind) {
            this.context = context;
            this.recipientId = recipientId;
            this.recipientKind = recipientKind;
        }

        @Override
        public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
            String[] projection = {"name"};
            Uri contentUri = RecipientProvider.getContentUri(getActiveGathering().getId());

            return new CursorLoader(context, contentUri,
                    projection,
                    "_id = ? AND kind = ?", new String[] {recipientId.toString(), recipientKind},
                    null);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
            // Only the first row is used; index 0 is "name", the only column in the projection.
            if (cursor.moveToNext()) {
                recipientEditText.setText(cursor.getString(0));
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> cursorLoader) {

        }
    }
}
