/*
 * Links the app's gathering events to events in the device calendar through CalendarContract. The
 * preferred calendar id is kept in the "application" shared preferences. Each event added to a
 * calendar is recorded as a row of LocalCalendarEventProvider for this manager's gathering,
 * pairing the gathering event id and calendar id with the new calendar event id. calendarHasEvent
 * and removeEventFromCalendar look that row up first, so they only see events added through
 * addEventToCalendar. A calendar id of 0 stands for no calendar and makes those three methods
 * return false.
 */
package com.zenmebex.android.util;

import android.annotation.TargetApi;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;

import com.zenmebex.android.data.providers.LocalCalendarEventProvider;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class CalendarManager {
    /**
     * Selects which gathering's LocalCalendarEventProvider URI every mapping query, insert and
     * delete uses.
     */
    long gatheringId;

    public CalendarManager(long gatheringId) {
        this.gatheringId = gatheringId;
    }

    public long getPreferredCalendar(Context context) {
        // Returns 0 when no calendar id is stored; a stored value that is not a base-10 number
        // throws NumberFormatException.
        long calId = 0;
        PreferencesHelper prefs = new PreferencesHelper(context, context.getSharedPreferences("application", Context.MODE_PRIVATE));
        String defaultCalId = prefs.getString("local-calendar-id");
        if(defaultCalId != null) {
            calId = Long.parseLong(defaultCalId, 10);
        }
        return calId;
    }

    public void setPreferredCalendar(Context context, String id) {
        PreferencesHelper prefs = new PreferencesHelper(context, context.getSharedPreferences("application", Context.MODE_PRIVATE));
        // The id is stored as text and read back with Long.parseLong in getPreferredCalendar.
        prefs.put("local-calendar-id", id);
        prefs.commit();
    }

    protected long getLocalCalendarEventId(Context context, long gatheringEventId, long localCalendarId) {
        long id = 0;
        Cursor c = context.getContentResolver().query(LocalCalendarEventProvider.getContentUri(gatheringId), new String[]{"calendar_event_id"},
                "gathering_event_id = ? AND local_calendar_id = ?",
                new String[]{String.valueOf(gatheringEventId), String.valueOf(localCalendarId)}, null);
        // If several mapping rows match, the last one read wins; with none, or a null cursor, the
        // result stays 0.
        while (c != null && c.moveToNext()) {
            id = c.getLong(0);
        }
        if (c != null) c.close();
        return id;
    }

    public boolean calendarHasEvent(Context context, long gatheringEventId, long localCalendarId) {
        if (localCalendarId == 0) {
            return false;
        }
        long calendarEventId = getLocalCalendarEventId(context, gatheringEventId, localCalendarId);
        if (calendarEventId == 0) {
            return false;
        }
        Uri localEventUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, calendarEventId);
        Cursor cur = context.getContentResolver().query(localEventUri, new String[] {CalendarContract.Events._ID, CalendarContract.Events.TITLE}, null, null, null);
        boolean hasEvent = false;
        // Counts only when exactly one calendar event has the stored id, so an event deleted from
        // the calendar gives false even though its mapping row is still there.
        if(cur != null && cur.getCount() == 1) {
            hasEvent = true;
        }
        if (cur != null) cur.close();
        return hasEvent;

    }

    public boolean addEventToCalendar(Context context, long gatheringEventId, long localCalendarId, HashMap jsonObject) {
        if (localCalendarId == 0) {
            return false;
        }
        String location = null;
        // The map is read by key: location is optional, starts_at and ends_at must hold Date
        // values, and a missing title or time_zone becomes the text "null" through String.valueOf.
        if(jsonObject.get("location") != null) {
            location = String.valueOf(jsonObject.get("location"));
        }
        Date starts_at    =  (Date) jsonObject.get("starts_at");
        Date ends_at    =  (Date) jsonObject.get("ends_at");
        String timezone = String.valueOf(jsonObject.get("time_zone"));

        Calendar beginTime = Calendar.getInstance();
        beginTime.setTime(starts_at);
        long startMillis = beginTime.getTimeInMillis();

        Calendar endTime = Calendar.getInstance();
        endTime.setTime(ends_at);
        long endMillis = endTime.getTimeInMillis();

        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.CALENDAR_ID, localCalendarId);
        values.put(CalendarContract.Events.DTSTART, startMillis);
        values.put(CalendarContract.Events.DTEND, endMillis);
        values.put(CalendarContract.Events.TITLE, String.valueOf(jsonObject.get("title")));
        if (location != null) values.put(CalendarContract.Events.EVENT_LOCATION, location);
        values.put(CalendarContract.Events.EVENT_TIMEZONE, timezone);

        Uri uri = context.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, values);
        // The URI returned by the provider ends with the new event's row id, which is saved in the
        // mapping row below so later lookups can find it.
        long calendarEventId = Long.parseLong(uri.getLastPathSegment());

        ContentValues localCalendarEvent = new ContentValues();
        localCalendarEvent.put("gathering_event_id", gatheringEventId);
        localCalendarEvent.put("calendar_event_id", calendarEventId);
        localCalendarEvent.put("local_calendar_id", localCalendarId);
        context.getContentResolver().insert(LocalCalendarEventProvider.getContentUri(gatheringId), localCalendarEvent);

        return true;
    }

    public boolean removeEventFromCalendar(Context context, long gatheringEventId, long localCalendarId) {
        if (localCalendarId == 0) {
            return false;
        }
        long calendarEventId = getLocalCalendarEventId(context, gatheringEventId, localCalendarId) ;
        if (calendarEventId == 0) {
            return false;
        }
        Uri deleteUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, calendarEventId);
        // The calendar event is deleted before its mapping row, both chosen by the id found above.
        context.getContentResolver().delete(deleteUri, null, null);

        context.getContentResolver().delete(LocalCalendarEventProvider.getContentUri(gatheringId),
                "gathering_event_id = ? AND local_calendar_id = ?",
                new String[] {String.valueOf(gatheringEventId), String.valueOf(localCalendarId)});

        return true;
    }


    public ArrayList<String[]> getLocalCalendars(Context context, long preferredcalendarId) {
        ArrayList<String[]> results = new ArrayList<String[]>();

        String selection = null;
        String[] selectionArgs = null;

        // A positive id limits the query to that one calendar; zero or less lists every calendar
        // the resolver returns.
        if(preferredcalendarId > 0) {
            selection = "_id = ?";
            selectionArgs = new String[] {String.valueOf(preferredcalendarId)};
        }

        Cursor cur = context.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI, new String[] {CalendarContract.Calendars._ID, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME}, selection, selectionArgs, null);

        while (cur != null && cur.moveToNext()) {
            long id                    = cur.getLong(     cur.getColumnIndex(CalendarContract.Calendars._ID));
            String displayName = cur.getString(cur.getColumnIndex(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME));

            // Each entry is a pair of id as text and display name, e.g. {"3", "Work"}.
            String[] cal = new String[] {String.valueOf(id), displayName};
            results.add(cal);

        }
        if (cur != null) cur.close();
        return results;
    }
}
