package com.zenmebex.android.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import com.zenmebex.android.AppTestCase;
import com.zenmebex.android.data.providers.NoteProvider;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class GatheringDatabaseTest extends AppTestCase {

    @Test
    public void migrationsCreateTheSchemaAndAProviderKeepsARow() {
        // The first open replays every migration up to the helper's version.
        assertEquals(GatheringDatabaseOpenHelper.databaseVersion, GatheringDatabaseOpenHelper.getDatabase(app(), 7).getVersion());

        ContentResolver resolver = app().getContentResolver();
        ContentValues note = new ContentValues();
        note.put(NoteProvider.NoteColumns.TITLE, "Keynote");
        note.put(NoteProvider.NoteColumns.TEXT, "Bring questions");
        note.put(NoteProvider.NoteColumns.PATH, "events/3");
        resolver.insert(NoteProvider.getContentUri(7), note);

        Cursor cursor = resolver.query(NoteProvider.getContentUri(7, "events/3"), new String[]{"title", "text", "dirty_at"}, null, null, null);
        assertTrue(cursor.moveToFirst());
        assertEquals("Keynote", cursor.getString(0));
        assertEquals("Bring questions", cursor.getString(1));
        assertTrue(cursor.isNull(2));
        cursor.close();

        // No projection asks for every column.
        cursor = resolver.query(NoteProvider.getContentUri(7, "events/3"), null, null, null, null);
        assertTrue(cursor.moveToFirst());
        assertEquals("Bring questions", cursor.getString(cursor.getColumnIndexOrThrow("text")));
        cursor.close();
    }
}
