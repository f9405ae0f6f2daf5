package com.zenmebex.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;

import com.zenmebex.android.AppTestCase;
import com.zenmebex.android.Config;
import com.zenmebex.android.R;
import com.zenmebex.android.data.providers.CompletedTaskProvider;
import com.zenmebex.android.widget.StaticListView;

import org.junit.Test;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TasksTest extends AppTestCase {

    TaskListActivity openTasks() throws Exception {
        Activity home = openApp("single");
        login("ada@example.com", "lovelace1");
        return follow(Steps.openFromMenu(home, "tasks"));
    }

    static void waitForRows(final TaskListActivity tasks, final int count) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return tasks.searchFragment.getListAdapter().getCount() == count;
            }
        });
    }

    @Test
    public void tasksByGroupSearchedAndFiltered() throws Exception {
        TaskListActivity tasks = openTasks();
        // The category tab lists the task of its term, ticked as done on the server.
        assertEquals("Track", tasks.getSupportActionBar().getTabAt(0).getText());
        assertTrue(Steps.row(tasks, "Pick up your badge").findViewById(R.id.toggle_check).isSelected());

        Steps.search(tasks, "survey");
        waitForRows(tasks, 1);
        Steps.waitForText(tasks, "Fill in the survey");

        Steps.search(tasks, "");
        shadowOf(tasks).clickMenuItem(R.id.action_term_filter);
        Intent filter = nextStarted(tasks);
        assertEquals("task", filter.getStringExtra("resource_types"));
        shadowOf(tasks).receiveResult(filter, Activity.RESULT_OK, new Intent().putExtra("term_ids", new long[]{11}));
        waitForRows(tasks, 1);
        Steps.waitForText(tasks, "Pick up your badge");
    }

    @Test
    public void tickingTaskDoneIsStoredAndUploaded() throws Exception {
        TaskListActivity tasks = openTasks();
        Steps.search(tasks, "survey");
        Steps.row(tasks, "Fill in the survey").findViewById(R.id.toggle_check).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Cursor row = app().getContentResolver().query(CompletedTaskProvider.getContentUri(1),
                        new String[]{"completed_at"}, "task_id = ?", new String[]{"902"}, null);
                try {
                    return row.moveToFirst() && row.getString(0) != null;
                } finally {
                    row.close();
                }
            }
        });
        runServices();
        assertTrue(Steps.served("completed_tasks").contains("\"task_id\":902"));
    }

    @Test
    public void taskDetailShowsItAndOpensItsLink() throws Exception {
        TaskListActivity tasks = openTasks();
        Steps.tapRow(tasks, "Pick up your badge");
        TaskActivity task = follow(nextStarted(tasks));
        Steps.waitForText(task, "Keynotes");
        View link = Steps.find(task.linkListView, "Map");
        while (!(link.getParent() instanceof StaticListView)) {
            link = (View) link.getParent();
        }
        link.performClick();
        Intent opened = nextStarted(task);
        assertEquals(Config.SERVER_URL + "/files/info.html", opened.getDataString());
    }
}
