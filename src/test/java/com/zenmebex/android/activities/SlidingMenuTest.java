package com.zenmebex.android.activities;

import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenmebex.android.AppTestCase;
import com.zenmebex.android.R;
import com.zenmebex.android.api.GsonRequestBody;
import com.zenmebex.android.data.providers.AttendeeProvider;
import com.zenmebex.android.data.providers.MessageProvider;
import com.zenmebex.android.services.SyncTest;
import com.zenmebex.android.util.DateFormats;

import org.junit.Test;

import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SlidingMenuTest extends AppTestCase {

    static ViewGroup menuButtons(SlidingMenuActivity activity) {
        return (ViewGroup) activity.getSlidingMenu().findViewById(R.id.feature_buttons_layout);
    }

    static View menuButton(SlidingMenuActivity activity, String label) {
        ViewGroup buttons = menuButtons(activity);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            if (label.equals(((TextView) buttons.getChildAt(i).findViewById(R.id.label)).getText().toString())) {
                return buttons.getChildAt(i);
            }
        }
        throw new AssertionError("no menu item " + label);
    }

    @Test
    public void menuListsTheNavigationAndOpensThePickedFeatureClosingTheOthers() throws Exception {
        HomeActivity home = (HomeActivity) openApp("single");
        home.slidingMenuManager.show();
        List<String> labels = new ArrayList<String>();
        ViewGroup buttons = menuButtons(home);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            labels.add(((TextView) buttons.getChildAt(i).findViewById(R.id.label)).getText().toString());
        }
        assertEquals("Home", labels.get(0));
        assertTrue(labels.contains("Agenda") && labels.contains("Photos"));
        // Features without contribute_navigation (notes, meetings) stay out; "My Profile" needs a login.
        assertFalse(labels.contains("Notes") || menuButton(home, "My Profile").getVisibility() == View.VISIBLE);

        menuButton(home, "Speakers").performClick();
        final SpeakerListActivity speakers = follow(nextStarted(home));
        menuButton(speakers, "Agenda").performClick();
        assertEquals(EventListActivity.class.getName(), nextStarted(speakers).getComponent().getClassName());
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return speakers.isFinishing();
            }
        });
    }

    @Test
    public void menuShowsUnreadMessagesBadgeAndLastSyncTime() throws Exception {
        final HomeActivity home = (HomeActivity) openApp("single");
        login("ada@example.com", "lovelace1");
        final TextView badge = (TextView) menuButton(home, "Messages").findViewById(R.id.badge);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return badge.getVisibility() == View.VISIBLE && "1".equals(badge.getText().toString());
            }
        });
        // Reading the message, as MessageActivity records it, leaves no unread message.
        ContentValues read = new ContentValues();
        String now = DateFormats.getServerFormat().format(new Date());
        read.put("read_at", now);
        read.put("dirty_at", now);
        app().getContentResolver().insert(MessageProvider.getViewsUri(1, 8001), read);
        app().getContentResolver().notifyChange(MessageProvider.getContentUri(1), null);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return badge.getVisibility() == View.GONE;
            }
        });

        home.slidingMenuManager.show();
        String label = ((TextView) home.getSlidingMenu().findViewById(R.id.synchronize_button).findViewById(R.id.label)).getText().toString();
        assertTrue(label, label.startsWith(home.getString(R.string.synchronize_last_date_prefix) + " "));
        assertTrue(menuButton(home, "My Profile").getVisibility() == View.VISIBLE);
    }

    @Test
    public void synchronizeReloadsTheConfigurationAndShowsServerChanges() throws Exception {
        final HomeActivity home = (HomeActivity) openApp("single");
        // Someone registers at the server meanwhile, the way the registration screen does.
        Map<String, String> registration = new HashMap<String, String>();
        registration.put("first_name", "Grace");
        registration.put("last_name", "Hopper");
        registration.put("email", "grace@example.com");
        app().getAPIEndpoint().post(URI.create(server.getBaseUrl() + "/gatherings/1/registrations"), GsonRequestBody.createFromObject(registration)).close();
        assertEquals(0, SyncTest.count(AttendeeProvider.getContentUri(1), "last_name = 'Hopper'"));

        SyncTest.awaitConfigurationChange(this, new Callable<Void>() {
            public Void call() {
                home.getSlidingMenu().findViewById(R.id.synchronize_button).performClick();
                return null;
            }
        });
        assertEquals(1, SyncTest.count(AttendeeProvider.getContentUri(1), "last_name = 'Hopper'"));
    }
}
