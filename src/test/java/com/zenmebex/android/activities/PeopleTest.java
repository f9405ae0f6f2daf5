package com.zenmebex.android.activities;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.zenmebex.android.AppTestCase;
import com.zenmebex.android.R;
import com.zenmebex.android.data.providers.MemberProvider;
import com.zenmebex.android.widget.ConfirmationActivity;

import org.junit.Test;
import org.robolectric.Shadows;

import static com.zenmebex.android.activities.Steps.openFromMenu;
import static com.zenmebex.android.activities.Steps.shown;
import static com.zenmebex.android.activities.Steps.tap;
import static com.zenmebex.android.activities.Steps.waitGone;
import static com.zenmebex.android.activities.Steps.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class PeopleTest extends AppTestCase {

    @Test
    public void speakerFoundBySearchShowsBioAndSessions() throws Exception {
        Activity home = openApp("single");
        SpeakerListActivity list = follow(openFromMenu(home, "speakers"));
        waitForText(list, "Grace Hopper");
        Steps.search(list, "Turing");
        waitGone(list, "Grace Hopper");
        Intent opened = tap(list, "Alan Turing");
        assertEquals(52, opened.getLongExtra("speaker_id", 0));

        SpeakerActivity speaker = follow(opened);
        waitForText(speaker, "Bletchley Park");
        waitForText(speaker, "Robotics Workshop");
        WebView bio = (WebView) speaker.findViewById(R.id.speaker_bio);
        assertTrue(Shadows.shadowOf(bio).getLastLoadDataWithBaseURL().data.contains("Thinks about thinking machines."));
    }

    @Test
    public void attendeesByCompanySearchedAndFiltered() throws Exception {
        Activity home = openApp("single");
        login("ada@example.com", "lovelace1");
        AttendeeListActivity list = follow(openFromMenu(home, "attendees"));
        waitForText(list, "Difference Works");
        waitForText(list, "Carol Shaw");
        Steps.search(list, "Babbage");
        waitGone(list, "Carol Shaw");
        waitForText(list, "Bob Babbage");

        Steps.search(list, "");
        Steps.filter(list, "Industry", 1);
        waitForText(list, "Ada Lovelace");
        waitGone(list, "Bob Babbage");
        Intent opened = tap(list, "Carol Shaw");
        assertEquals(103, opened.getLongExtra("attendee_id", 0));
        AttendeeActivity attendee = follow(opened);
        waitForText(attendee, "Game Studio");
        waitForText(attendee, "carol@example.com");
        // Carol receives no messages, so the loaded row hides the message action.
        assertFalse(Shadows.shadowOf(attendee).getOptionsMenu().findItem(R.id.menu_action_message).isVisible());
    }

    @Test
    public void memberOpenedFromDirectory() throws Exception {
        Activity home = openApp("single");
        // A member with an empty last name is listed too, in no letter's section.
        ContentValues nameless = new ContentValues();
        nameless.put("id", 752);
        nameless.put("first_name", "Cher");
        nameless.put("last_name", "");
        nameless.put("full_name", "Cher");
        nameless.put("sort_name", "cher");
        app().getContentResolver().insert(MemberProvider.getContentUri(1), nameless);
        MemberListActivity list = follow(openFromMenu(home, "members"));
        waitForText(list, "Cher");
        Intent opened = tap(list, "Dana Member");
        assertEquals(751, opened.getLongExtra("member_id", 0));
        MemberActivity member = follow(opened);
        waitForText(member, "Alumni Club");
        waitForText(member, "Treasurer");
    }

    @Test
    public void speakerContactedThroughEachField() throws Exception {
        Steps.installBrowser();
        Activity home = openApp("single");
        SpeakerActivity speaker = follow(tap(follow(openFromMenu(home, "speakers")), "Grace Hopper"));

        assertEquals("grace@example.com", tap(speaker, "grace@example.com").getData().getSchemeSpecificPart());
        assertTrue(tap(speaker, "info.html").getDataString().endsWith("/files/info.html"));
        assertEquals("twitter://user?screen_name=gracehopper", tap(speaker, "gracehopper").getDataString());
        assertEquals("https://www.facebook.com/grace.hopper", tap(speaker, "grace.hopper").getDataString());
        assertEquals("https://www.linkedin.com/in/gracehopper", tap(speaker, "linkedin.com").getDataString());
        assertTrue(tap(speaker, "1 Navy Yard").getDataString().startsWith("geo:0,0?q=1%20Navy%20Yard"));

        Intent confirm = tap(speaker, "555-0151");
        ConfirmationActivity confirmation = follow(confirm);
        assertEquals("Calling 555-0151", ((TextView) confirmation.findViewById(R.id.message)).getText().toString());
        confirmation.findViewById(R.id.ok_button).performClick();
        Steps.answer(speaker, confirm, confirmation);
        Intent call = nextStarted(speaker);
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:555-0151", call.getDataString());
    }

    @Test
    public void memberSocialFeedShowsTheirPosts() throws Exception {
        Activity home = openApp("single");
        MemberActivity member = follow(tap(follow(openFromMenu(home, "members")), "Dana Member"));
        Intent feedIntent = tap(member, member.getString(R.string.label_social_feed));
        assertEquals("members", feedIntent.getStringExtra("feature_kind"));
        SocialFeedActivity feed = follow(feedIntent);
        waitForText(feed, "Alumni meetup after the keynote.");
        assertNull(shown(feed, "Who is joining the poster session?"));
    }
}
