package com.zenmebex.android.activities;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.ListFragment;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.zenmebex.android.AppTestCase;
import com.zenmebex.android.R;
import com.zenmebex.android.data.providers.NoteProvider;
import com.zenmebex.android.services.SyncTest;

import org.junit.Test;
import org.robolectric.Shadows;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class NotesTest extends AppTestCase {

    /** Opens the notes panel with the screen's notes action and returns the note editor. */
    static EditText openNotesPanel(final SlidingMenuActivity activity) throws Exception {
        Shadows.shadowOf(activity).clickMenuItem(R.id.menu_action_notes);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.getSlidingMenu().findViewById(R.id.note_text) != null;
            }
        });
        return (EditText) activity.getSlidingMenu().findViewById(R.id.note_text);
    }

    @Test
    public void notesPanelSavesTheNoteAsTypedKeepsItAndUploadsIt() throws Exception {
        HomeActivity home = (HomeActivity) openApp("single");
        EditText editor = openNotesPanel(home);
        editor.setText("Bring the badge");
        // Cleared and typed again as it was, the note is written again and no longer removed.
        editor.setText("");
        editor.setText("Bring the badge");
        Uri notes = NoteProvider.getContentUri(1);
        assertEquals(1, SyncTest.count(notes, "path = 'home' AND title = 'Home' AND text = 'Bring the badge' AND removed_at IS NULL"));

        final EditText reopened = openNotesPanel(launch(HomeActivity.class, home.getIntent()));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "Bring the badge".equals(reopened.getText().toString());
            }
        });
        runServices();
        // Uploaded, and served back by the server on the reload that follows.
        assertEquals(1, SyncTest.count(notes, "path = 'home' AND text = 'Bring the badge' AND dirty_at IS NULL"));
    }

    @Test
    public void allNotesListShowsEveryNoteAndExportsThemInOneSend() throws Exception {
        HomeActivity home = (HomeActivity) openApp("single");
        login("ada@example.com", "lovelace1");
        openNotesPanel(home).setText("Bring the badge");

        final HomeActivity again = launch(HomeActivity.class, home.getIntent());
        final ListFragment list = (ListFragment) again.getSupportFragmentManager().findFragmentById(R.id.notes_fragment_container);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getListAdapter() != null && list.getListAdapter().getCount() == 2;
            }
        });
        Set<String> titles = new HashSet<String>();
        ListAdapter adapter = list.getListAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Cursor row = (Cursor) adapter.getItem(i);
            titles.add(row.getString(row.getColumnIndex("title")));
        }
        assertTrue(titles.toString(), titles.contains("Keynote") && titles.contains("Home"));

        again.getSlidingMenu().findViewById(R.id.notes_export).performClick();
        Intent chooser = nextStarted(again);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String text = send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        assertTrue(text, text.contains("Ask about compilers.") && text.contains("Bring the badge"));
    }
}
