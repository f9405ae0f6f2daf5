package com.zenmebex.android.activities;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.zenmebex.android.AppTestCase;
import com.zenmebex.android.R;
import com.zenmebex.android.data.providers.PersonalEventProvider;
import com.zenmebex.android.services.SyncTest;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.TimeZone;

import static com.zenmebex.android.activities.Steps.openFromMenu;
import static com.zenmebex.android.activities.Steps.record;
import static com.zenmebex.android.activities.Steps.servedRecords;
import static com.zenmebex.android.activities.Steps.shows;
import static com.zenmebex.android.activities.Steps.tapRow;
import static com.zenmebex.android.activities.Steps.waitForText;
import static com.zenmebex.android.services.SyncTest.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ScheduleTest extends AppTestCase {

    ActivityController<ScheduledEventListActivity> openSchedule() throws Exception {
        Activity home = openApp("single");
        login("ada@example.com", "lovelace1");
        return followController(openFromMenu(home, "schedule"));
    }

    @Test
    public void myScheduleShowsFavouritesAssignedPersonalEventsAndMeetingsByDay() throws Exception {
        ActivityController<ScheduledEventListActivity> screen = openSchedule();
        final ScheduledEventListActivity schedule = screen.get();
        waitForText(schedule, "Opening Keynote");
        assertTrue(shows(schedule, "Dinner with Bob"));
        assertEquals(2, schedule.actionBar.getTabCount());
        schedule.actionBar.setSelectedNavigationItem(1);
        waitForText(schedule, "Poster Session");
        assertTrue(shows(schedule, "Program Committee"));
        // A meeting served without a participants list is stored too.
        assertTrue(shows(schedule, "Press Briefing"));

        // A personal event on another day, stored while the screen is paused, adds its day's tab.
        screen.pause();
        app().getContentResolver().insert(PersonalEventProvider.getContentUri(1), SyncTest.values("uuid", "6F1C2A9E-0000-4000-8000-00000000CCCC",
                "name", "Farewell Lunch", "starts_at", "2030-05-03T12:00:00-04:00", "sort_starts_at", "2030-05-03-12:00", "day", "Friday, May 3"));
        waitFor(() -> true);
        screen.resume();
        assertEquals(3, schedule.actionBar.getTabCount());
    }

    @Test
    public void personalEventAddedEditedAndDeletedReachesServer() throws Exception {
        // The device keeps UTC while the gathering keeps New York time; the picked time is New York's.
        TimeZone deviceZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        ScheduledEventListActivity schedule = openSchedule().get();
        Shadows.shadowOf(schedule).clickMenuItem(R.id.menu_action_new_personal_event);
        PersonalEventActivity add = follow(nextStarted(schedule));
        ((EditText) add.findViewById(R.id.personal_event_name)).setText("Breakfast");
        add.findViewById(R.id.personal_event_start_date).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(2030, 4, 2);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> add.findViewById(R.id.personal_event_start_date).getTag() != null);
        add.findViewById(R.id.personal_event_start_time).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(7, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> add.findViewById(R.id.personal_event_start_time).getTag() != null);
        Shadows.shadowOf(add).clickMenuItem(R.id.menu_action_save);
        runServices();
        assertNotNull(record(servedRecords("personal_events"), "name", "Breakfast"));
        assertEquals(1, count(PersonalEventProvider.getContentUri(1), "name = 'Breakfast' AND sort_starts_at = '2030-05-02-07:30'"));
        TimeZone.setDefault(deviceZone);

        // Edited and deleted on the second day's tab, which the resync after each upload keeps.
        schedule.actionBar.setSelectedNavigationItem(1);
        tapRow(schedule, "Breakfast");
        PersonalEventActivity edit = follow(nextStarted(schedule));
        waitFor(() -> "Breakfast".equals(((EditText) edit.findViewById(R.id.personal_event_name)).getText().toString()));
        ((EditText) edit.findViewById(R.id.personal_event_name)).setText("Breakfast with Carol");
        Shadows.shadowOf(edit).clickMenuItem(R.id.menu_action_save);
        runServices();
        assertNotNull(record(servedRecords("personal_events"), "name", "Breakfast with Carol"));
        waitForText(schedule, "Breakfast with Carol");

        // The sync after the upload stores the rows anew; the list gives the row's current id.
        tapRow(schedule, "Breakfast with Carol");
        PersonalEventActivity delete = follow(nextStarted(schedule));
        waitFor(() -> ((EditText) delete.findViewById(R.id.personal_event_name)).getText().length() > 0);
        Shadows.shadowOf(delete).clickMenuItem(R.id.menu_action_delete);
        runServices();
        assertNull(record(servedRecords("personal_events"), "name", "Breakfast with Carol"));
        waitFor(() -> !shows(schedule, "Breakfast with Carol"));
        assertTrue(shows(schedule, "Program Committee"));
    }

    @Test
    public void meetingShowsParticipantsAndOpensTheirScreens() throws Exception {
        ScheduledEventListActivity schedule = openSchedule().get();
        schedule.actionBar.setSelectedNavigationItem(1);
        tapRow(schedule, "Program Committee");
        MeetingActivity meeting = follow(nextStarted(schedule));
        waitForText(meeting, "Program Committee");
        // Two exhibitors take part, so both are listed, and no showcase shows one of them.
        waitForText(meeting, "Acme Robotics");
        waitForText(meeting, "Byte Books");
        String[][] participants = {{"Ada", AttendeeActivity.class.getName(), "attendee_id", "101"},
                {"Grace", SpeakerActivity.class.getName(), "speaker_id", "51"},
                {"Dana", MemberActivity.class.getName(), "member_id", "751"}};
        for (String[] participant : participants) {
            tapRow(meeting, participant[0]);
            Intent opened = nextStarted(meeting);
            assertEquals(participant[1], opened.getComponent().getClassName());
            assertEquals(Long.parseLong(participant[3]), opened.getLongExtra(participant[2], 0));
        }
    }
}
