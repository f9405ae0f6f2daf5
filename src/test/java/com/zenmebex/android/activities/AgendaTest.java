package com.zenmebex.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.MenuItemCompat;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Spinner;

import com.zenmebex.android.AppTestCase;
import com.zenmebex.android.R;

import org.junit.Test;
import org.robolectric.Shadows;

import static com.zenmebex.android.activities.Steps.openFromMenu;
import static com.zenmebex.android.activities.Steps.shows;
import static com.zenmebex.android.activities.Steps.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class AgendaTest extends AppTestCase {

    @Test
    public void sessionsByDaySearchedAndFilteredByTerms() throws Exception {
        Activity home = openApp("single");
        EventListActivity events = follow(openFromMenu(home, "events"));
        waitForText(events, "Robotics Workshop");
        assertEquals(3, events.actionBar.getTabCount());
        assertTrue(shows(events, "Opening Keynote"));
        assertFalse(shows(events, "Breakout: Sensors"));

        // Search: the search field of the menu lists matching sessions of every day.
        MenuItem search = Shadows.shadowOf(events).getOptionsMenu().findItem(R.id.action_search);
        search.expandActionView();
        ((EditText) MenuItemCompat.getActionView(search)).setText("poster");
        waitForText(events, "Poster Session");
        assertFalse(shows(events, "Opening Keynote"));
        search.collapseActionView();

        // Filter: the term filter screen, Track = Workshops.
        Shadows.shadowOf(events).clickMenuItem(R.id.action_term_filter);
        Intent request = nextStarted(events);
        assertEquals("event", request.getStringExtra("resource_types"));
        TermFilterActivity filter = follow(request);
        waitForText(filter, "Track");
        Spinner track = (Spinner) filter.findViewById(R.id.term_filter_spinner);
        track.setSelection(2);
        waitFor(() -> true);
        filter.findViewById(R.id.apply_filters_button).performClick();
        Shadows.shadowOf(events).receiveResult(request, Activity.RESULT_OK, Shadows.shadowOf(filter).getResultIntent());
        waitForText(events, "Breakout: Sensors");
        assertTrue(shows(events, "Robotics Workshop"));
        assertFalse(shows(events, "Opening Keynote"));
    }

    @Test
    public void upcomingSessionsAndPostersByDay() throws Exception {
        Activity home = openApp("single");
        CalendarActivity calendar = follow(openFromMenu(home, "calendar"));
        waitForText(calendar, "Opening Keynote");
        assertTrue(shows(calendar, "Closing Panel"));
        assertEquals(2, calendar.actionBar.getTabCount());

        PosterListActivity posters = follow(openFromMenu(home, "posters"));
        waitForText(posters, "Poster Session");
        assertFalse(shows(posters, "Opening Keynote"));
    }
}
