/*
 * Converts a task record into a task row, and emits two kinds of child rows: category term links
 * and named URL links. Each child kind goes to its own gathering-scoped URI. getAssociatedRecords
 * stamps the task id onto every term and link. Their toContentValues calls read that id, so those
 * calls must follow it. The task row stores the due date twice: as a localized "Due: …" display
 * string, and as the raw due_at value kept for sorting.
 */
package com.zenmebex.android.data.mappings;

import android.content.ContentValues;
import android.content.res.Resources;
import android.net.Uri;

import com.zenmebex.android.R;
import com.zenmebex.android.data.IMapping;
import com.zenmebex.android.data.configuration.Gathering;
import com.zenmebex.android.data.providers.TaskLinkProvider;
import com.zenmebex.android.data.providers.TaskProvider;
import com.zenmebex.android.data.providers.TaskTermProvider;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TaskMapping implements IMapping {
    @Override
    public Class<? extends IJsonRecord> getRecordClass() {
        return Record.class;
    }

    @Override
    public Class<? extends IJsonRecord>[] getAssociatedRecordClasses() {
        // Both classes listed here match the two keys that getAssociatedRecords puts in its map.
        return new Class[] { TaskTerm.class, TaskLink.class };
    }

    @Override
    public Uri getContentUri(Class<? extends IJsonRecord> clazz, Gathering gathering) {
        // A three-way dispatch: TaskTerm and TaskLink get their own URIs, and every other class,
        // Record included, goes to the task URI.
        if (TaskTerm.class == clazz) {
            return TaskTermProvider.getContentUri(gathering.getId());
        } else if (TaskLink.class == clazz) {
            return TaskLinkProvider.getContentUri(gathering.getId());
        } else {
            return TaskProvider.getContentUri(gathering.getId());
        }
    }

    public static class Record implements IJsonRecord {
        Long id;
        String name;
        String description;
        String due_at;
        List<TaskTerm> category_terms;
        List<TaskLink> links;

        @Override
        public ContentValues toContentValues(Resources resources, Gathering gathering) {
            // The formatter is built from the gathering, and its pattern comes from the
            // weekday_month_day_hour_minute string resource.
            GatheringDateFormatter formatter = new GatheringDateFormatter(gathering);

            String formattedDate = null;
            if (due_at != null) {
                formattedDate = formatter.format(due_at,
                        resources.getString(R.string.weekday_month_day_hour_minute));
            }
            ContentValues values = new ContentValues(6);
            values.put("_id", id);
            values.put("name", name);
            // sort_name holds a lowercase copy of the name, for ordering that ignores case.
            values.put("sort_name", name.toLowerCase());
            values.put("description", description);
            // Keyed on the formatted value, not on due_at, so a due_at that the formatter turns
            // into null also leaves both date columns NULL.
            if (formattedDate != null) {
                // The display column gets the localized "due" label, a colon and the formatted
                // date, while sort_due_at keeps the unformatted due_at string.
                String dueDateString = String.format(resources.getString(R.string.due) + ": %s", formattedDate);
                values.put("due_at", dueDateString);
                values.put("sort_due_at", due_at);
            } else {
                values.putNull("due_at");
                values.putNull("sort_due_at");
            }
            return values;
        }

        @Override
        public Map<Class<? extends IJsonRecord>, List<? extends IJsonRecord>> getAssociatedRecords() {
            // Copies the task id into each child so that its row links back to this task.
            for (TaskTerm term : category_terms) {
                term.taskId = id;
            }
            for (TaskLink link : links) {
                link.taskId = id;
            }

            HashMap<Class<? extends IJsonRecord>, List<? extends IJsonRecord>> map =
                    new HashMap<Class<? extends IJsonRecord>, List<? extends IJsonRecord>>();
            map.put(TaskMapping.TaskTerm.class, category_terms);
            map.put(TaskMapping.TaskLink.class, links);
            return map;
        }
    }

    /**
     * A join row between a task and a term: the inherited id is written as term_id, and the row
     * has no _id of its own.
     */
    public static class TaskTerm extends AssociativeJsonRecord {
        Long taskId;

        @Override
        public ContentValues toContentValues(Resources resources, Gathering gathering) {
            ContentValues values = new ContentValues(2);
            values.put("task_id", taskId);
            values.put("term_id", id);
            return values;
        }
    }

    /**
     * Unlike TaskTerm, a link is an entity with its own _id as well as the task_id back-reference.
     */
    public static class TaskLink extends EntityJsonRecord {
        String name;
        String url;
        Long taskId;

        @Override
        public ContentValues toContentValues(Resources resources, Gathering gathering) {
            ContentValues values = new ContentValues(4);
            values.put("_id", id);
            values.put("task_id", taskId);
            values.put("name", name);
            values.put("url", url);
            return values;
        }
    }
}
