package com.zenmebex.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.zenmebex.android.AppTestCase;
import com.zenmebex.android.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static com.zenmebex.android.activities.Steps.openFromMenu;
import static com.zenmebex.android.activities.Steps.waitForText;
import static com.zenmebex.android.activities.Steps.waitGone;
import static com.zenmebex.android.activities.Steps.tapRow;
import static com.zenmebex.android.activities.Steps.call;
import static com.zenmebex.android.activities.Steps.token;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class CommentsTest extends AppTestCase {

    @Test
    public void postCommentsShowANewOneLiveAndARemovedOneGoes() throws Exception {
        Activity home = openApp("single");
        login("ada@example.com", "lovelace1");
        PostListActivity wall = follow(openFromMenu(home, "posts"));
        waitForText(wall, "Looking forward to the robotics workshop!");
        tapRow(wall, 5001);
        final PostActivity post = follow(nextStarted(wall));
        waitForText(post, "Me too!");

        ((EditText) post.findViewById(R.id.new_comment_text)).setText("See you there");
        post.findViewById(R.id.send_button).performClick();
        waitFor(() -> post.getString(R.string.comment_saved).equals(ShadowToast.getTextOfLatestToast()));
        waitForText(post, "See you there");
        String bob = token(server.getBaseUrl(), "bob@example.com", "babbage2");
        assertTrue(call("GET", server.getBaseUrl() + "/gatherings/1/posts/5001/comments", bob, null).contains("See you there"));

        call("DELETE", server.getBaseUrl() + "/gatherings/1/posts/5001/comments/7001", app().getIdentification().getAccessToken(), null);
        waitGone(post, "Me too!");
    }

    @Test
    public void photoCommentsShowAndOpenTheCommentersProfile() throws Exception {
        Activity home = openApp("single");
        PhotoListActivity photos = follow(openFromMenu(home, "photos"));
        waitForText(photos, "Main Hall is ready.");
        tapRow(photos, 6001);
        PhotoActivity photo = follow(nextStarted(photos));
        waitForText(photo, "Nice view.");
        tapRow(photo, 7002);
        Intent profile = nextStarted(photo);
        assertEquals(AttendeeActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(102, profile.getLongExtra("attendee_id", 0));
    }
}
