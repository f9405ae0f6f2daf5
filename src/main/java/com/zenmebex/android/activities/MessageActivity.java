/*
 * Shows one message of the active gathering and lets the user reply, open the sender's profile or
 * delete it. onCreate binds the views and reads message_id from the intent. MessageLoader then
 * queries that message, fills in the sender, time, subject and body, and records a view the first
 * time the message is opened. The loader's result sets authorId, authorKind, subjectName and
 * personMessage, which the menu, the reply and profile intents and the note title read later, so
 * these fields hold their defaults until the load finishes. Both the view record and deletion
 * write local rows and then schedule an upload.
 */
package com.zenmebex.android.activities;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.TextView;

import com.zenmebex.android.R;
import com.zenmebex.android.data.configuration.ColorMap;
import com.zenmebex.android.data.providers.MessageProvider;
import com.zenmebex.android.util.CursorHelper;
import com.zenmebex.android.util.DateFormats;
import com.zenmebex.android.util.UI;
import com.zenmebex.android.util.UploadManager;
import com.zenmebex.android.util.WebViews;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class MessageActivity extends FeatureActivity {

    WebView messageView;
    TextView subjectView;
    TextView senderNameView;
    TextView sentAtView;
    /**
     * Set from the loaded row; a positive value marks the message as sent by a person.
     */
    long authorId;
    String authorKind;
    String subjectName;
    /**
     * False until the load finishes, which keeps reply and profile hidden until
     * invalidateOptionsMenu redraws the menu with the loaded value.
     */
    boolean personMessage = false;
    private long messageId;

    public MessageActivity() {
        super("messages", true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.message_view);
        senderNameView = (TextView) findViewById(R.id.sender_name);
        sentAtView = (TextView) findViewById(R.id.sent_at);
        subjectView = (TextView) findViewById(R.id.subject);
        messageView = WebViews.setupWebView(this, R.id.body);

        // Falls back to 0 when the intent has no message_id; the loader, tracking path, note path
        // and deletion all use this id.
        messageId = getIntent().getLongExtra("message_id", 0);

        getSupportLoaderManager().initLoader(generateLoaderId(),
                getIntent().getExtras(), new MessageLoader());
    }

    @Override
    String getTrackingScreen() {
        return String.format("%s/show", featureId);
    }

    @Override
    String getTrackingTitle() {
        return String.format("%s - View", getFeature().getLabel());
    }

    /**
     * Locale.US keeps %d as ASCII digits whatever the device locale; for gathering 12 and message
     * 34 this yields /apps/783/gatherings/12/messages/34.
     */
    @Override
    String getTrackingPath() {
        return String.format(Locale.US, "/apps/%d/gatherings/%d/messages/%d", 783, getActiveGathering().getId(), messageId);
    }

    /**
     * subjectName is null until the loader delivers, and string concatenation then renders it as
     * the text null.
     */
    @Override
    public String getNoteTitle() {
        return String.format("%s", getTitle().toString() + " " + subjectName);
    }

    @Override
    public String getNotePath() {
        return String.format(Locale.US, "%s/%d", getFeature().getId(), messageId);
    }

    /**
     * Reply and profile both follow personMessage, so they appear only for a message from a
     * person, and the menu is rebuilt after loading.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.message_menu, menu);

        MenuItem profileItem = menu.findItem(R.id.menu_action_profile);
        profileItem.setVisible(personMessage);

        MenuItem replyItem = menu.findItem(R.id.menu_action_reply);
        replyItem.setVisible(personMessage);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.menu_action_reply:

                Intent intent = new Intent(this, MessageSendActivity.class);
                intent.putExtra("author_id", authorId);
                intent.putExtra("author_kind", authorKind);

                this.startActivity(intent);
                break;

            case R.id.menu_action_delete:

                // The update goes through the content resolver before finish is called, so the
                // removal is recorded locally even though the screen closes straight away.
                deleteMessage();
                this.finish();

                break;

            case R.id.menu_action_profile:
                final Intent attendeeIntent = new Intent(this, AttendeeActivity.class);
                attendeeIntent.putExtra("attendee_id", authorId);
                startActivity(attendeeIntent);
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    /**
     * Marks the message removed instead of deleting a row. It sets removed_at and dirty_at to the
     * same server-format timestamp on the message's views URI, and the scheduled upload sends the
     * change.
     */
    public void deleteMessage() {

        String removedAt = DateFormats.getServerFormat().format(new Date());

        ContentValues values = new ContentValues(1);
        values.put("dirty_at", removedAt);
        values.put("removed_at", removedAt);

        getContentResolver().update(MessageProvider
                .getViewsUri(getActiveGathering().getId(), messageId), values, null, null);
        UploadManager.scheduleUpload(this);
    }

    class MessageLoader implements LoaderManager.LoaderCallbacks<Cursor> {

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // The CASE column yields 1 when a message_views row exists for this message and null
            // otherwise; onLoadFinished reads it as viewed.
            final String[] projection = new String[]{
                    "_id",
                    "author_id",
                    "author_kind",
                    "sender_name",
                    "subject",
                    "time",
                    "body",
                    "CASE WHEN message_views.message_id IS NOT NULL THEN 1 END AS viewed"
            };

            return new CursorLoader(MessageActivity.this,
                    MessageProvider.getContentUri(getActiveGathering().getId(), messageId), projection, null, null, null
            );

        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

            // With no matching row nothing is shown, and the menu keeps reply and profile hidden.
            if (cursor.moveToFirst()) {

                CursorHelper c = new CursorHelper(cursor);

                authorId = c.getLong("author_id");
                authorKind = c.getString("author_kind");
                personMessage = (authorId > 0);
                subjectName = c.getString("subject");

                senderNameView.setText(c.getString("sender_name"));
                sentAtView.setText(c.getString("time"));
                subjectView.setText(subjectName);

                boolean viewed = c.getBoolean("viewed");

                Map<TextView, ColorMap.TextColor> colorMap = new HashMap<TextView, ColorMap.TextColor>();
                colorMap.put(subjectView, ColorMap.TextColor.PRIMARY);
                colorMap.put(senderNameView, ColorMap.TextColor.SECONDARY);
                colorMap.put(sentAtView, ColorMap.TextColor.TERTIARY);
                // Subject, sender and time take the gathering's primary, secondary and tertiary
                // text colours.
                UI.setTextColors(getGatheringDesign().getColors(), colorMap);

                String body = c.getString("body");
                // A missing body leaves the web view empty; otherwise the gathering's fragment
                // styles are prepended before display.
                if (body != null) {
                    WebViews.displayContent(messageView, getGatheringDesign().prependFragmentStyles(body));
                }

                // On the first view only, this inserts a views row with read_at and dirty_at set
                // to the same timestamp and schedules an upload. Once that row exists, later loads
                // report viewed and skip this step.
                if (!viewed) {

                    ContentValues values = new ContentValues(2);

                    String dirtyAt = DateFormats.getServerFormat().format(new Date());

                    values.put("read_at", dirtyAt);
                    values.put("dirty_at", dirtyAt);

                    getContentResolver().insert(
                            MessageProvider.getViewsUri(getActiveGathering().getId(), messageId), values);

                    UploadManager.scheduleUpload(MessageActivity.this);
                }

                // Rebuilds the options menu so the reply and profile items pick up the
                // personMessage value just set.
                invalidateOptionsMenu();
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {

        }
    }

}
