package com.zenmebex.android.services;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;

import com.zenmebex.android.AppTestCase;
import com.zenmebex.android.activities.HomeActivity;
import com.zenmebex.android.api.GsonRequestBody;
import com.zenmebex.android.data.ResourceDependency;
import com.zenmebex.android.data.ToggleTaskComplete;
import com.zenmebex.android.data.configuration.AppConfiguration;
import com.zenmebex.android.data.configuration.Gathering;
import com.zenmebex.android.data.providers.AttendeeProvider;
import com.zenmebex.android.data.providers.CheckInProvider;
import com.zenmebex.android.data.providers.CompletedTaskProvider;
import com.zenmebex.android.data.providers.ContactProvider;
import com.zenmebex.android.data.providers.EventProvider;
import com.zenmebex.android.data.providers.ExhibitorProvider;
import com.zenmebex.android.data.providers.FavoriteResourceProvider;
import com.zenmebex.android.data.providers.LeadProvider;
import com.zenmebex.android.data.providers.MessageProvider;
import com.zenmebex.android.data.providers.MessageViewProvider;
import com.zenmebex.android.data.providers.NoteProvider;
import com.zenmebex.android.data.providers.PersonalEventProvider;
import com.zenmebex.android.data.providers.PostProvider;
import com.zenmebex.android.data.providers.SpeakerProvider;
import com.zenmebex.android.data.providers.SurveyAnswerProvider;
import com.zenmebex.android.data.providers.SurveyResponseProvider;
import com.zenmebex.android.data.websockets.CommentManager;
import com.zenmebex.android.data.websockets.PostManager;
import com.zenmebex.android.util.BroadcastUtils;
import com.zenmebex.android.util.DateFormats;
import com.zenmebex.android.util.UploadManager;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class SyncTest extends AppTestCase {

    /** Counts the rows of the uri that match the selection. */
    public static int count(Uri uri, String selection, String... args) {
        Cursor cursor = app().getContentResolver().query(uri, new String[]{"1 AS one"}, selection, args, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /** Runs the action and waits for the configuration-changed broadcast it leads to, then the services it started. */
    public static void awaitConfigurationChange(AppTestCase test, Callable<Void> action) throws Exception {
        final boolean[] changed = {false};
        BroadcastUtils.registerLocalBroadcastReceiver(app(), new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                changed[0] = true;
            }
        }, new IntentFilter(AppConfiguration.ACTION_CHANGED));
        action.call();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return changed[0];
            }
        });
        test.runServices();
    }

    @Test
    public void syncFillsTheGatheringAndKeepsRowsOnNotModified() throws Exception {
        HomeActivity home = (HomeActivity) openApp("single");
        Gathering gathering = app().getActiveGathering();
        long gid = gathering.getId();
        for (ResourceDependency dependency : gathering.getConfiguration().getDependentResources()) {
            assertNotNull(dependency.getResourceId(), gathering.getETagStore().get(dependency.getResourceId()));
        }
        int events = count(EventProvider.getContentUri(gid), null);
        assertTrue(events > 0 && count(SpeakerProvider.getContentUri(gid), null) > 0
                && count(ExhibitorProvider.getContentUri(gid), null) > 0 && count(AttendeeProvider.getContentUri(gid), null) > 0);

        final List<String> seen = new ArrayList<String>();
        new SynchronizationProgressMonitor(home) {
            protected void onSyncStarted(GatheringSyncService service) {
                seen.add("start");
            }

            protected void onSyncStopped(GatheringSyncService service) {
                seen.add("stop");
            }
        }.bindToService();
        ContentValues renamed = new ContentValues();
        renamed.put("name", "Renamed here");
        app().getContentResolver().update(EventProvider.getContentUri(gid), renamed, "_id = 1001", null);

        GatheringSyncService.execute(app(), gathering);
        runServices();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return seen.contains("stop");
            }
        });
        assertEquals("start", seen.get(0));
        // Unchanged at the server: 304, so the local row stays as it is.
        assertEquals(1, count(EventProvider.getContentUri(gid), "name = 'Renamed here'"));
        assertEquals(events, count(EventProvider.getContentUri(gid), null));
    }

    @Test
    public void visitorsEntitiesAreUploadedAndComeBack() throws Exception {
        openApp("single");
        login("ada@example.com", "lovelace1");
        long gid = app().getActiveGathering().getId();
        ContentResolver resolver = app().getContentResolver();
        String now = DateFormats.getServerFormat().format(new Date());

        ContentValues note = values("feature_id", "speakers", "path", "speakers/501", "title", "Grace", "text", "Ask about COBOL", "updated_at", now, "dirty_at", now);
        resolver.insert(NoteProvider.getContentUri(gid), note);
        resolver.insert(FavoriteResourceProvider.getExhibitorsContentUri(gid, 2002), values("entity_id", "2002", "kind", "exhibitor", "dirty_at", now));
        new ToggleTaskComplete(app(), 902).execute();
        resolver.insert(CheckInProvider.getContentUri(gid), values("kind", "event", "resource_id", "1002", "checked_in_at", now, "dirty_at", now));
        resolver.insert(ContactProvider.getContentUri(gid), values("first_name", "Dan", "last_name", "Bricklin", "color", "#003178", "user_contact", "0", "dirty_at", now, "uuid", "6F1C2A9E-0000-4000-8000-00000000AAAA"));
        resolver.insert(LeadProvider.getContentUri(gid), values("name", "Pending", "lead_code", "A102", "scanned_at", now, "sort_scanned_at", now, "dirty_at", now));
        resolver.insert(PersonalEventProvider.getContentUri(gid), values("uuid", "6F1C2A9E-0000-4000-8000-00000000BBBB", "name", "Breakfast", "starts_at", now, "ends_at", now, "dirty_at", now));
        resolver.insert(SurveyAnswerProvider.getContentUri(gid), values("survey_question_id", "814", "event_id", "1002", "survey_id", "81", "answer", "yes"));
        resolver.insert(SurveyResponseProvider.getContentUri(gid), values("survey_id", "81", "event_id", "1002", "dirty_at", now));
        resolver.insert(MessageProvider.getViewsUri(gid, 8001), values("read_at", now, "dirty_at", now));
        final Uri tasks = CompletedTaskProvider.getContentUri(gid);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return count(tasks, "task_id = 902") == 1;
            }
        });

        UploadManager.scheduleUpload(app());
        runServices();
        GatheringSyncService.execute(app(), app().getActiveGathering());
        runServices();

        // Clean rows are what the server served back.
        assertEquals(1, count(NoteProvider.getContentUri(gid), "path = 'speakers/501' AND text = 'Ask about COBOL' AND dirty_at IS NULL"));
        assertEquals(1, count(FavoriteResourceProvider.getExhibitorsContentUri(gid), "entity_id = 2002 AND dirty_at IS NULL"));
        assertEquals(1, count(tasks, "task_id = 902 AND dirty_at IS NULL AND completed_at IS NOT NULL"));
        assertEquals(1, count(CheckInProvider.getContentUri(gid), "resource_id = 1002 AND dirty_at IS NULL"));
        assertEquals(1, count(ContactProvider.getContentUri(gid), "last_name = 'Bricklin' AND dirty_at IS NULL"));
        assertEquals(1, count(LeadProvider.getContentUri(gid), "lead_code = 'A102' AND name = 'Bob Babbage' AND dirty_at IS NULL"));
        assertEquals(1, count(PersonalEventProvider.getContentUri(gid), "name = 'Breakfast' AND dirty_at IS NULL"));
        assertEquals(1, count(SurveyResponseProvider.getContentUri(gid), "survey_id = 81 AND event_id = 1002 AND dirty_at IS NULL"));
        assertEquals(1, count(MessageViewProvider.getContentUri(gid), "message_id = 8001 AND dirty_at IS NULL"));
    }

    public static ContentValues values(String... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            values.put(pairs[i], pairs[i + 1]);
        }
        return values;
    }

    @Test
    public void configurationIsRefreshedOnSchedule() throws Exception {
        openApp("single");
        ShadowAlarmManager alarms = Shadows.shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        Intent scheduled = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent intent = Shadows.shadowOf(alarm.operation).getSavedIntent();
            if (intent.getComponent().getClassName().equals(AppConfigurationSyncService.class.getName())) {
                scheduled = intent;
                assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis() + 9 * 60 * 1000);
            }
        }
        assertNotNull(scheduled);
        final AppConfiguration before = app().getAppConfiguration();
        final Intent fired = scheduled;
        awaitConfigurationChange(this, new Callable<Void>() {
            public Void call() throws Exception {
                app().startService(fired);
                runServices();
                return null;
            }
        });
        assertTrue(app().getAppConfiguration() != before);
    }

    @Test
    public void postsAndCommentsCreatedAtTheServerReachTheDatabase() throws Exception {
        HomeActivity home = (HomeActivity) openApp("single");
        login("ada@example.com", "lovelace1");
        final Gathering gathering = app().getActiveGathering();
        new PostManager(home, gathering).bindChannelEvents();
        new CommentManager(home, gathering).bindChannelEvents("posts", 0);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return app().getPusherClient().getGatheringChannel().isSubscribed();
            }
        });

        URI posts = gathering.getConfiguration().getResourceUri("posts");
        gathering.getEndpoint().post(posts, GsonRequestBody.createFromObject(Collections.singletonMap("text", "Live from the hall"))).close();
        final Uri postsUri = PostProvider.getContentUri(gathering.getId());
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return count(postsUri, "text = 'Live from the hall'") == 1;
            }
        });
        Cursor cursor = app().getContentResolver().query(postsUri, new String[]{"_id"}, "text = 'Live from the hall'", null, null);
        cursor.moveToFirst();
        long postId = cursor.getLong(0);
        cursor.close();

        gathering.getEndpoint().post(URI.create(posts + "/" + postId + "/comments"), GsonRequestBody.createFromObject(Collections.singletonMap("text", "Nice"))).close();
        final String selection = "_id = " + postId + " AND comment_count = 1";
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return count(postsUri, selection) == 1;
            }
        });
    }
}
