/*
 * Reads typed values by column name from a wrapped Cursor and lets a for-each loop walk its rows.
 * The iterator and getStringArray both move the shared cursor, so values read inside a loop belong
 * to whichever row the loop has reached.
 */
package com.zenmebex.android.util;

import android.database.Cursor;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;

public class CursorHelper implements Iterable<CursorHelper> {
    Cursor cursor;

    public CursorHelper(Cursor c) {
        cursor = c;
    }

    public boolean getBoolean(String columnName) {
        // Only 1 counts as true; 0, 2 or -1 all give false.
        return getInt(columnName) == 1;
    }

    public java.util.Date getDate(String columnName) throws ParseException {
        String dateText = getString(columnName);
        // A null column gives null. Other text is parsed with the server format from DateFormats,
        // which throws ParseException when the text does not match.
        return (dateText == null ? null : DateFormats.getServerFormat().parse(dateText));
    }

    public IGeoPoint getGeoPoint(String columnName) {
        // Expects two integers in the form "latE6,lonE6"; e.g. "51500000,-120000" gives latitude
        // 51.5 and longitude -0.12.
        String[] pieces = getString(columnName).split(",");
        int latE6 = Integer.valueOf(pieces[0]);
        int lonE6 = Integer.valueOf(pieces[1]);

        return new GeoPoint(latE6, lonE6);
    }

    public int getInt(String columnName) {
        // getColumnIndexOrThrow throws IllegalArgumentException for an unknown column name.
        return cursor.getInt(cursor.getColumnIndexOrThrow(columnName));
    }

    public long getLong(String columnName) {
        return cursor.getLong(cursor.getColumnIndexOrThrow(columnName));
    }

    public double getDouble(String columnName) {
        return cursor.getDouble(cursor.getColumnIndexOrThrow(columnName));
    }

    public String getString(String columnName) {
        return cursor.getString(cursor.getColumnIndexOrThrow(columnName));
    }

    @Override
    public Iterator<CursorHelper> iterator() {
        // The iterator starts before the first row, and hasNext is false on the last row.
        cursor.moveToPosition(-1);
        return new Iterator<CursorHelper>() {
            @Override
            public boolean hasNext() {
                return cursor.getCount() > 0 && !cursor.isLast();
            }

            @Override
            public CursorHelper next() {
                cursor.moveToNext();
                // Every step returns this same helper, so its getters read the row the cursor now
                // sits on.
                return CursorHelper.this;
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    public List<String> getStringArray(String columnName) {
        List<String> list = new ArrayList<>(cursor.getCount());
        // The current position is saved and restored, so collecting the column leaves an ongoing
        // iteration where it was.
        int position = cursor.getPosition();
        cursor.moveToPosition(-1);
        while(cursor.moveToNext()) {
            list.add(getString(columnName));
        }
        cursor.moveToPosition(position);

        return list;
    }
}
