package com.zenmebex.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.zenmebex.android.AppTestCase;
import com.zenmebex.android.R;
import com.zenmebex.android.widget.AlertActivity;
import com.zenmebex.android.widget.PromptActivity;

import org.junit.Test;

import static com.zenmebex.android.activities.Steps.openFromMenu;
import static com.zenmebex.android.activities.Steps.served;
import static com.zenmebex.android.activities.Steps.tap;
import static com.zenmebex.android.activities.Steps.waitGone;
import static com.zenmebex.android.activities.Steps.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ExhibitorTest extends AppTestCase {

    @Test
    public void exhibitorFoundFilteredAndFavouritedWithStaffAndLinks() throws Exception {
        Activity home = openApp("single");
        ExhibitorListActivity list = follow(openFromMenu(home, "exhibitors"));
        waitForText(list, "Byte Books");
        Steps.search(list, "Acme");
        waitGone(list, "Byte Books");
        Steps.search(list, "");
        Steps.filter(list, "Industry", 2);
        waitGone(list, "Byte Books");
        Intent opened = tap(list, "Acme Robotics");
        assertEquals(2001, opened.getLongExtra("exhibitor_id", 0));

        ExhibitorActivity exhibitor = follow(opened);
        waitForText(exhibitor, "Catalogue");
        Steps.click(exhibitor, "Favorite");
        runServices();
        assertTrue(served("favorited_exhibitors").contains("\"exhibitor_id\":2001"));
        assertEquals(104, tap(exhibitor, "Sales").getLongExtra("attendee_id", 0));
    }

    @Test
    public void boothCheckInAfterLoginWithItsCode() throws Exception {
        Activity home = openApp("single");
        ExhibitorActivity exhibitor = follow(tap(follow(openFromMenu(home, "exhibitors")), "Acme Robotics"));
        Intent toLogin = tap(exhibitor, "Check In");
        assertEquals(VisitorIdentificationActivity.class.getName(), toLogin.getComponent().getClassName());
        assertEquals(exhibitor.getString(R.string.login_before_checkin), toLogin.getStringExtra("flash_message"));

        login("ada@example.com", "lovelace1");
        assertEquals(exhibitor.getString(R.string.invalid_checkin_code), checkIn(exhibitor, "WRONG").getStringExtra("message"));
        assertFalse(served("check_ins").contains("\"resource_id\":2001"));
        checkIn(exhibitor, "acme");
        runServices();
        assertTrue(served("check_ins").contains("\"resource_id\":2001"));
    }

    /** Taps Check In, enters the code in the prompt, and returns what the screen started next, if anything. */
    Intent checkIn(ExhibitorActivity exhibitor, String code) throws Exception {
        Intent request = tap(exhibitor, "Check In");
        PromptActivity prompt = follow(request);
        ((EditText) prompt.findViewById(R.id.value)).setText(code);
        prompt.findViewById(R.id.ok_button).performClick();
        Steps.answer(exhibitor, request, prompt);
        return org.robolectric.Shadows.shadowOf(exhibitor).getNextStartedActivity();
    }
}
