package com.zenmebex.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.zenmebex.android.AppTestCase;
import com.zenmebex.android.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static com.zenmebex.android.activities.SocialAndCardsHelper.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SocialWallTest extends AppTestCase {

    @Test
    public void wallShowsPostsAndALivePost() throws Exception {
        Activity home = openApp("single");
        PostListActivity wall = openFeature(home, "Wall");
        waitShown(wall, "Looking forward to the robotics workshop!", true);
        String bob = token(server.getBaseUrl(), "bob@example.com", "babbage2");
        call("POST", server.getBaseUrl() + "/gatherings/1/posts", bob, "{\"text\":\"Coffee in the lobby\"}");
        waitShown(wall, "Coffee in the lobby", true);
    }

    @Test
    public void writePostNeedsLoginRefusesEmptyTextAndPublishes() throws Exception {
        Activity home = openApp("single");
        PostListActivity wall = openFeature(home, "Wall");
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
        waitShown(wall, "Hello from Ada", true);
    }
}
