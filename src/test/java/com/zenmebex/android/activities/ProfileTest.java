package com.zenmebex.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.zenmebex.android.AppTestCase;
import com.zenmebex.android.R;
import com.zenmebex.android.data.providers.AttendeeProfileProvider;
import com.zenmebex.android.data.providers.AttendeeProvider;
import com.zenmebex.android.data.providers.MemberProfileProvider;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ProfileTest extends AppTestCase {

    /** The value view (R.id.value or R.id.toggle_value) of the form row labelled with the string. */
    static View formField(Activity activity, int containerId, int labelId) {
        String label = activity.getString(labelId);
        ViewGroup container = (ViewGroup) activity.findViewById(containerId);
        for (int i = 0; i < container.getChildCount(); i++) {
            View row = container.getChildAt(i);
            TextView labelView = (TextView) row.findViewById(R.id.label);
            if (labelView != null && label.equals(labelView.getText().toString())) {
                View value = row.findViewById(R.id.toggle_value);
                return value != null ? value : row.findViewById(R.id.value);
            }
        }
        throw new AssertionError("no field " + label);
    }

    /** Taps the photo, lets the camera write its picture (no data returned), saves, and syncs. */
    void takePhotoAndSave(final Activity edit, int photoFieldsId) throws Exception {
        formField(edit, photoFieldsId, R.string.profile_photo).performClick();
        Intent chooser = nextStarted(edit);
        File folder = new File(Environment.getExternalStorageDirectory(), "ImageTmp");
        folder.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(folder, "img_1.jpg"));
        Bitmap.createBitmap(900, 700, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        Shadows.shadowOf(edit).receiveResult(chooser, Activity.RESULT_OK, null);

        Shadows.shadowOf(edit).clickMenuItem(R.id.menu_action_save_profile);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return edit.isFinishing();
            }
        });
        runServices();
    }

    @Test
    public void attendeeSeesOwnProfileAndLogsOut() throws Exception {
        Activity home = openApp("single");
        login("ada@example.com", "lovelace1");
        ProfileActivity profile = follow(Steps.openFromMenu(home, "profile"));
        Steps.waitForText(profile, "Ada Lovelace");
        Steps.waitForText(profile, "Analytical Engines");

        profile.findViewById(R.id.button).performClick();
        Intent next = nextStarted(profile);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(app().getIdentification().isAuthenticated());
    }

    @Test
    public void attendeeEditsProfileWithPhotoAndHidesIt() throws Exception {
        Activity home = openApp("single");
        login("ada@example.com", "lovelace1");
        ProfileActivity profile = follow(Steps.openFromMenu(home, "profile"));
        Shadows.shadowOf(profile).clickMenuItem(R.id.menu_action_edit_profile);
        final AttendeeProfileEditActivity edit = follow(nextStarted(profile));
        Steps.waitForText(edit, "Analytical Engines");

        ((EditText) formField(edit, R.id.unlabeled_fields, R.string.label_job_title)).setText("Poet of Science");
        ((CompoundButton) formField(edit, R.id.setting_fields, R.string.public_profile)).setChecked(false);
        takePhotoAndSave(edit, R.id.image_fields);

        Steps.waitForText(profile, "Poet of Science");
        Cursor row = app().getContentResolver().query(AttendeeProfileProvider.getContentUri(1),
                new String[]{"display_profile", "avatar_image_url"}, null, null, null);
        row.moveToFirst();
        assertEquals(0, row.getInt(0));
        assertTrue(row.getString(1).startsWith(server.getBaseUrl() + "/uploads/"));
        row.close();
        // A hidden profile leaves the attendee directory with the sync that the save starts.
        waitFor(() -> {
            runServices();
            return Steps.count(AttendeeProvider.getContentUri(1), "_id = 101") == 0;
        });
    }

    @Test
    public void visitorWithoutProfileCreatesOneThatTheDirectoryLists() throws Exception {
        openApp("single");
        login("eve@example.com", "lamarr3");
        // As the participate dialog's "Create Profile" opens it.
        final AttendeeProfileEditActivity edit = launch(AttendeeProfileEditActivity.class, new Intent(app(), AttendeeProfileEditActivity.class));
        ((EditText) formField(edit, R.id.unlabeled_fields, R.string.hint_first_name)).setText("Eve");
        ((EditText) formField(edit, R.id.unlabeled_fields, R.string.hint_last_name)).setText("Lamarr");
        Shadows.shadowOf(edit).clickMenuItem(R.id.menu_action_save_profile);
        waitFor(edit::isFinishing);
        waitFor(() -> {
            runServices();
            return Steps.count(AttendeeProvider.getContentUri(1), "last_name = ?", "Lamarr") == 1;
        });
        assertTrue(app().userProfile().size() > 0);
    }

    @Test
    public void memberEditsProfileInUnlockedGathering() throws Exception {
        Activity list = openApp("multi");
        login("ada@example.com", "lovelace1");
        ((ViewGroup) list.findViewById(R.id.future_gathering_list)).getChildAt(0).performClick();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, nextStarted(list)).setup();
        Intent unlockIntent = nextStarted(main.get());
        main.pause().stop();
        final Activity unlock = follow(unlockIntent);
        ((TextView) unlock.findViewById(R.id.unlock_field)).setText("RETREAT2030");
        unlock.findViewById(R.id.ok_button).performClick();
        Steps.waitForText(unlock, "Gathering unlocked");
        runServices();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return app().getAppConfiguration().getGathering(2).isAccessible();
            }
        });
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Shadows.shadowOf(main.get()).receiveResult(unlockIntent, Shadows.shadowOf(unlock).getResultCode(), null);
        main.restart().start().resume();
        Activity home = follow(nextStarted(main.get()));
        runServices();

        ProfileActivity profile = follow(Steps.openFromMenu(home, "profile"));
        Steps.waitForText(profile, "Programmer");
        Shadows.shadowOf(profile).clickMenuItem(R.id.menu_action_edit_profile);
        MemberProfileEditActivity edit = follow(nextStarted(profile));
        Steps.waitForText(edit, "Analytical Engines");
        ((EditText) formField(edit, R.id.professional_fields, R.string.label_job_title)).setText("Poet of Science");
        ((CompoundButton) formField(edit, R.id.unlabeled_fields, R.string.private_messages)).setChecked(true);
        takePhotoAndSave(edit, R.id.unlabeled_fields);

        Steps.waitForText(profile, "Poet of Science");
        Cursor row = app().getContentResolver().query(MemberProfileProvider.getContentUri(2),
                new String[]{"private_messages", "avatar_image_url"}, null, null, null);
        row.moveToFirst();
        assertEquals(1, row.getInt(0));
        assertTrue(row.getString(1).startsWith(server.getBaseUrl() + "/uploads/"));
        row.close();
    }
}
