package com.zenmebex.android.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import com.zenmebex.android.AppTestCase;
import com.zenmebex.android.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static com.zenmebex.android.activities.Steps.openFromMenu;
import static com.zenmebex.android.activities.Steps.waitForText;
import static com.zenmebex.android.activities.Steps.call;
import static com.zenmebex.android.activities.Steps.token;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SocialWallTest extends AppTestCase {

    @Test
    public void wallShowsPostsAndALivePost() throws Exception {
        Activity home = openApp("single");
        PostListActivity wall = follow(openFromMenu(home, "posts"));
        waitForText(wall, "Looking forward to the robotics workshop!");
        String bob = token(server.getBaseUrl(), "bob@example.com", "babbage2");
        call("POST", server.getBaseUrl() + "/gatherings/1/posts", bob, "{\"text\":\"Coffee in the lobby\"}");
        waitForText(wall, "Coffee in the lobby");
    }

    @Test
    public void writePostNeedsLoginRefusesEmptyTextPublishesOrIsHeld() throws Exception {
        Activity home = openApp("single");
        PostListActivity wall = follow(openFromMenu(home, "posts"));
        shadowOf(wall).clickMenuItem(R.id.menu_action_post);
        Intent toLogin = nextStarted(wall);
        assertEquals(VisitorIdentificationActivity.class.getName(), toLogin.getComponent().getClassName());
        assertEquals(wall.getString(R.string.login_new_post), toLogin.getStringExtra("flash_message"));

        login("ada@example.com", "lovelace1");
        shadowOf(wall).clickMenuItem(R.id.menu_action_post);
        PostComposeActivity compose = follow(nextStarted(wall));
        compose.findViewById(R.id.submit_button).performClick();
        assertFalse(compose.isFinishing());
        ((EditText) compose.findViewById(R.id.body_edit_text)).setText("Hello from Ada");
        compose.findViewById(R.id.submit_button).performClick();
        waitFor(compose::isFinishing);
        assertEquals(compose.getString(R.string.post_saved), ShadowToast.getTextOfLatestToast());
        assertTrue(call("GET", server.getBaseUrl() + "/gatherings/1/posts", token(server.getBaseUrl(), "bob@example.com", "babbage2"), null).contains("Hello from Ada"));
        waitForText(wall, "Hello from Ada");

        // 200: the server holds the post for a moderator, and the screen says so
        shadowOf(wall).clickMenuItem(R.id.menu_action_post);
        compose = follow(nextStarted(wall));
        ((EditText) compose.findViewById(R.id.body_edit_text)).setText("Our giveaway starts now");
        compose.findViewById(R.id.submit_button).performClick();
        waitFor(compose::isFinishing);
        assertEquals(compose.getString(R.string.moderated_posts_message), ShadowToast.getTextOfLatestToast());
        assertEquals(1, server.getReceived("held_posts").size());
    }

    @Test
    public void postingWithoutAProfileOffersToCreateOne() throws Exception {
        Activity home = openApp("single");
        login("eve@example.com", "lamarr3");
        PostListActivity wall = follow(openFromMenu(home, "posts"));
        shadowOf(wall).clickMenuItem(R.id.menu_action_post);
        AlertDialog participate = ShadowAlertDialog.getLatestAlertDialog();
        participate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(AttendeeProfileEditActivity.class.getName(), nextStarted(wall).getComponent().getClassName());
    }
}
