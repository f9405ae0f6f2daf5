package com.zenmebex.android.activities;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CalendarContract;

import org.robolectric.Robolectric;

/**
 * The phone's calendar, which Robolectric does not provide: calendars and events tables behind
 * the calendar authority, as the device's calendar provider keeps them.
 */
public class PhoneCalendar extends ContentProvider {
    SQLiteDatabase db;

    /** Installs the provider with one local calendar of the given id and name. */
    public static PhoneCalendar install(long calendarId, String name) {
        PhoneCalendar calendar = Robolectric.buildContentProvider(PhoneCalendar.class).create(CalendarContract.AUTHORITY).get();
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Calendars._ID, calendarId);
        values.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, name);
        calendar.db.insert("calendars", null, values);
        return calendar;
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY, calendar_displayName TEXT)");
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, calendar_id INTEGER, dtstart INTEGER, dtend INTEGER, title TEXT, eventLocation TEXT, eventTimezone TEXT)");
        return true;
    }

    String table(Uri uri) {
        return uri.getPathSegments().get(0);
    }

    boolean isItem(Uri uri) {
        return uri.getPathSegments().size() > 1;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return isItem(uri) ? db.query(table(uri), projection, "_id = ?", new String[]{uri.getLastPathSegment()}, null, null, sortOrder)
                : db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return isItem(uri) ? db.delete(table(uri), "_id = ?", new String[]{uri.getLastPathSegment()})
                : db.delete(table(uri), selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(table(uri), values, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /** Number of events in the calendar with the given id and title. */
    public int events(long calendarId, String title) {
        Cursor cursor = db.query("events", null, "calendar_id = ? AND title = ?", new String[]{String.valueOf(calendarId), title}, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }
}
