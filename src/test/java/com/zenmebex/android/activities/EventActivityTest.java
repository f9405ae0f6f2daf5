package com.zenmebex.android.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.EditText;

import com.zenmebex.android.AppTestCase;
import com.zenmebex.android.R;
import com.zenmebex.android.widget.ActionButton;
import com.zenmebex.android.widget.AlertActivity;
import com.zenmebex.android.widget.PromptActivity;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.OffsetDateTime;
import java.util.concurrent.TimeUnit;

import static com.zenmebex.android.activities.Steps.openFromMenu;
import static com.zenmebex.android.activities.Steps.record;
import static com.zenmebex.android.activities.Steps.servedRecords;
import static com.zenmebex.android.activities.Steps.shows;
import static com.zenmebex.android.activities.Steps.tapRow;
import static com.zenmebex.android.activities.Steps.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class EventActivityTest extends AppTestCase {

    /** The session screen as the event lists open it. */
    static EventActivity openEvent(long eventId) throws Exception {
        final EventActivity event = launch(EventActivity.class, new Intent(app(), EventActivity.class).putExtra("event_id", eventId));
        waitFor(() -> event.eventName != null);
        return event;
    }

    @Test
    public void sessionDetailsShowTimePlaceCreditsSpeakersLinksAndBreakouts() throws Exception {
        Activity home = openApp("single");
        EventListActivity events = follow(openFromMenu(home, "events"));
        tapRow(events, "Opening Keynote");
        EventActivity keynote = follow(nextStarted(events));
        waitForText(keynote, "Grace");
        assertTrue(shows(keynote, "Opening Keynote"));
        assertTrue(shows(keynote, "9:00"));
        assertTrue(shows(keynote, "Main Hall"));
        assertTrue(shows(keynote, "CE credits"));
        assertTrue(shows(keynote, "Keynotes"));
        waitForText(keynote, "Slides");
        waitFor(() -> keynote.headerImageView.isShown() && keynote.headerImageView.getDrawable() != null);

        tapRow(events, "Lab Breakouts");
        EventActivity breakouts = follow(nextStarted(events));
        waitFor(() -> breakouts.eventName != null);
        assertEquals(View.GONE, breakouts.headerImageView.getVisibility());
        tapRow(breakouts, "Breakout: Sensors");
        assertEquals(1004, nextStarted(breakouts).getLongExtra("event_id", 0));
    }

    @Test
    public void favouriteShowsInMyScheduleAndReachesServer() throws Exception {
        Activity home = openApp("single");
        login("ada@example.com", "lovelace1");
        EventActivity panel = openEvent(1005);
        tapButton(panel, "Add to schedule");
        runServices();
        assertNotNull(record(servedRecords("favorited_events"), "event_id", 1005));

        final ScheduledEventListActivity schedule = follow(openFromMenu(home, "schedule"));
        waitFor(() -> schedule.actionBar.getTabCount() == 3);
        schedule.actionBar.setSelectedNavigationItem(2);
        waitForText(schedule, "Closing Panel");
    }

    @Test
    public void reserveSeatInCapacityLimitedSession() throws Exception {
        openApp("single");
        login("ada@example.com", "lovelace1");
        final EventActivity workshop = openEvent(1002);
        tapButton(workshop, "Reserve a seat");
        waitFor(() -> record(servedRecords("favorited_events"), "event_id", 1002) != null);
        waitForText(openEvent(1002), "In my schedule");
    }

    @Test
    public void addSessionToPhoneCalendarAndRemoveIt() throws Exception {
        PhoneCalendar phone = PhoneCalendar.install(7, "Personal");
        Shadows.shadowOf(app()).grantPermissions(Manifest.permission.WRITE_CALENDAR);
        openApp("single");
        EventActivity keynote = openEvent(1001);
        tapButton(keynote, "My Cal");
        Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        tapButton(keynote, "My Cal");
        assertEquals(1, phone.events(7, "Opening Keynote"));
        Cursor added = phone.query(CalendarContract.Events.CONTENT_URI, new String[]{CalendarContract.Events.EVENT_TIMEZONE}, null, null, null);
        added.moveToFirst();
        assertEquals("America/New_York", added.getString(0));
        added.close();
        tapButton(keynote, "My Cal");
        assertEquals(0, phone.events(7, "Opening Keynote"));
    }

    @Test
    public void checkInWithCodeOnlyWhenLoggedIn() throws Exception {
        openApp("single");
        EventActivity visitor = openEvent(1005);
        tapButton(visitor, "Check In");
        Intent toLogin = nextStarted(visitor);
        assertEquals(VisitorIdentificationActivity.class.getName(), toLogin.getComponent().getClassName());
        // The login screen shows the message it reads as text.
        assertEquals(app().getString(R.string.login_before_checkin), toLogin.getStringExtra("flash_message"));

        login("ada@example.com", "lovelace1");
        final EventActivity panel = openEvent(1005);
        waitFor(() -> panel.checkedIn != null);
        enterCheckInCode(panel, "OPEN");
        Intent refused = nextStarted(panel);
        assertEquals(AlertActivity.class.getName(), refused.getComponent().getClassName());
        assertEquals(app().getString(R.string.invalid_checkin_code), refused.getStringExtra("message"));
        enterCheckInCode(panel, "close");
        runServices();
        assertNotNull(record(servedRecords("check_ins"), "resource_id", 1005));
    }

    @Test
    public void checkInBeforeItsWindowSaysWhenItStarts() throws Exception {
        openApp("single");
        login("ada@example.com", "lovelace1");
        final EventActivity posters = openEvent(1003);
        waitFor(() -> posters.checkedIn != null);
        tapButton(posters, "Check In");
        long days = TimeUnit.MILLISECONDS.toDays(OffsetDateTime.parse("2030-05-02T13:30:00-04:00").toInstant().toEpochMilli() - System.currentTimeMillis());
        assertEquals("Check-ins start in " + days + " days.", nextStarted(posters).getStringExtra("message"));
    }

    /** Taps the action-bar button (schedule, "My Cal", "Check In") whose label contains the text. */
    static void tapButton(Activity activity, String label) throws Exception {
        View view = waitForText(activity, label);
        while (!(view instanceof ActionButton)) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    static void enterCheckInCode(EventActivity event, String code) throws Exception {
        tapButton(event, "Check In");
        Intent request = nextStarted(event);
        PromptActivity prompt = follow(request);
        ((EditText) prompt.findViewById(R.id.value)).setText(code);
        prompt.onOkPressed(null);
        Shadows.shadowOf(event).receiveResult(request, Activity.RESULT_OK, Shadows.shadowOf(prompt).getResultIntent());
    }

    @Test
    public void sessionLocationOpensMapAppOrSiteMap() throws Exception {
        openApp("single");
        // A maps app on the phone takes geo: views.
        Steps.installBrowser();

        EventActivity panel = openEvent(1005);
        Shadows.shadowOf(panel).clickMenuItem(R.id.menu_action_map);
        LocationActivity hotel = follow(nextStarted(panel));
        Intent map = nextStarted(hotel);
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        assertTrue(map.getDataString().startsWith("geo:0,0?q=5%20Harbor%20Road"));

        EventActivity keynote = openEvent(1001);
        Shadows.shadowOf(keynote).clickMenuItem(R.id.menu_action_map);
        LocationActivity hall = follow(nextStarted(keynote));
        Intent siteMap = nextStarted(hall);
        assertEquals(SiteMapActivity.class.getName(), siteMap.getComponent().getClassName());
        assertEquals(71, siteMap.getLongExtra("site_map_id", 0));
    }
}
