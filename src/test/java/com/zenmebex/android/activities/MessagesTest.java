package com.zenmebex.android.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import com.zenmebex.android.AppTestCase;
import com.zenmebex.android.Config;
import com.zenmebex.android.R;
import com.zenmebex.android.api.Endpoint;
import com.zenmebex.android.api.JsonRequestBody;
import com.zenmebex.android.fcm.MessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.URI;
import java.time.Duration;

import static com.zenmebex.android.activities.Steps.openFromMenu;
import static com.zenmebex.android.activities.Steps.served;
import static com.zenmebex.android.activities.Steps.tap;
import static com.zenmebex.android.activities.Steps.waitGone;
import static com.zenmebex.android.activities.Steps.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class MessagesTest extends AppTestCase {

    @Test
    public void inboxShowsUnreadInBoldAndRefreshFetchesNewOnes() throws Exception {
        Activity home = openApp("single");
        login("ada@example.com", "lovelace1");
        MessageListActivity inbox = follow(openFromMenu(home, "messages"));
        assertTrue(waitForText(inbox, "Lunch?").getTypeface() == Typeface.DEFAULT_BOLD);

        String sent = call(as("bob@example.com", "babbage2"), "POST", "messages",
                "{\"recipient_id\":101,\"recipient_kind\":\"attendee\",\"subject\":\"Slides\",\"body\":\"Here they are.\"}");
        assertTrue(sent, sent.contains("Slides"));
        menu(inbox, R.id.action_refresh);
        assertTrue(waitForText(inbox, "Slides").getTypeface() == Typeface.DEFAULT_BOLD);
    }

    @Test
    public void pushBringsNewMessageIntoInboxWithoutRefresh() throws Exception {
        Activity home = openApp("single");
        login("ada@example.com", "lovelace1");
        MessageListActivity inbox = follow(openFromMenu(home, "messages"));
        waitForText(inbox, "Lunch?");
        call(as("bob@example.com", "babbage2"), "POST", "messages",
                "{\"recipient_id\":101,\"recipient_kind\":\"attendee\",\"subject\":\"Slides\",\"body\":\"Here they are.\"}");
        MessagingService service = Robolectric.buildService(MessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com").addData("message", "Slides").build());
        waitForText(inbox, "Slides");
    }

    @Test
    public void messageReadRepliedToSenderShownAndDeleted() throws Exception {
        Activity home = openApp("single");
        login("ada@example.com", "lovelace1");
        MessageListActivity inbox = follow(openFromMenu(home, "messages"));
        Intent opened = tap(inbox, "Lunch?");
        assertEquals(8001, opened.getLongExtra("message_id", 0));
        MessageActivity message = follow(opened);
        waitForText(message, "Bob Babbage");
        runServices();
        assertFalse(served("messages").contains("\"read_at\":null"));
        assertFalse(waitForText(inbox, "Lunch?").getTypeface() == Typeface.DEFAULT_BOLD);

        menu(message, R.id.menu_action_reply);
        Intent reply = nextStarted(message);
        assertEquals(MessageSendActivity.class.getName(), reply.getComponent().getClassName());
        assertEquals("Bob Babbage", ((EditText) follow(reply).findViewById(R.id.recipient_edit_text)).getText().toString());

        menu(message, R.id.menu_action_profile);
        waitForText(follow(nextStarted(message)), "Difference Works");

        menu(message, R.id.menu_action_delete);
        assertTrue(message.isFinishing());
        runServices();
        assertFalse(served("messages").contains("Lunch?"));
        waitGone(inbox, "Lunch?");
    }

    @Test
    public void messageWrittenToPickedRecipientAfterLogin() throws Exception {
        Activity home = openApp("single");
        MessageListActivity inbox = follow(openFromMenu(home, "messages"));
        MessageSendActivity anonymous = launch(MessageSendActivity.class, new Intent(inbox, MessageSendActivity.class));
        assertEquals(VisitorIdentificationActivity.class.getName(), nextStarted(anonymous).getComponent().getClassName());

        login("bob@example.com", "babbage2");
        menu(inbox, R.id.menu_action_message);
        MessageSendActivity compose = follow(nextStarted(inbox));
        AutoCompleteTextView recipient = (AutoCompleteTextView) compose.findViewById(R.id.recipient_edit_text);
        recipient.requestFocus();
        recipient.setText("Lovel");
        waitFor(() -> recipient.getAdapter().getCount() == 1);
        // The suggestions show while the field has the window's focus, which no window has here.
        recipient.showDropDown();
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        recipient.setListSelection(0);
        recipient.performCompletion();
        assertEquals("Ada Lovelace", recipient.getText().toString());

        ((EditText) compose.findViewById(R.id.body_edit_text)).setText("Here they are.");
        compose.findViewById(R.id.send_button).performClick();
        waitFor(() -> true);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(compose.findViewById(R.id.subject_edit_text).hasFocus());
        ((EditText) compose.findViewById(R.id.subject_edit_text)).setText("Slides");
        compose.findViewById(R.id.send_button).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Your message has been sent!", Shadows.shadowOf(done).getMessage().toString());
        assertTrue(call(as("ada@example.com", "lovelace1"), "GET", "messages", null).contains("\"subject\":\"Slides\""));
    }

    /** Picks the menu item as the user would. */
    static void menu(Activity activity, int itemId) throws Exception {
        waitFor(() -> true);
        Shadows.shadowOf(activity).clickMenuItem(itemId);
        waitFor(() -> true);
    }

    /** The server's endpoint as another device of the user would hold it. */
    Endpoint as(String email, String password) {
        Endpoint endpoint = new Endpoint(Config.CLIENT_AUTHENTICATION);
        endpoint.setIdentification(endpoint.identify(URI.create(Config.SERVER_URL + "/apps/APP_ID/identities")));
        endpoint.setIdentification(endpoint.authenticate(app().getAppConfiguration().getAuthenticationUri(), email, password));
        return endpoint;
    }

    String call(Endpoint endpoint, String method, String resource, String json) throws Exception {
        URI uri = app().getActiveGathering().getConfiguration().getResourceUri(resource);
        okhttp3.Response response = method.equals("GET") ? endpoint.get(uri) : endpoint.post(uri, JsonRequestBody.create(json));
        try {
            return response.body().string();
        } finally {
            response.close();
        }
    }
}
