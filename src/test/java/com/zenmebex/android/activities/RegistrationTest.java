package com.zenmebex.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.zenmebex.android.AppTestCase;
import com.zenmebex.android.Config;
import com.zenmebex.android.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class RegistrationTest extends AppTestCase {

    @Test
    public void registrationFormOpensInAppAndInBrowser() throws Exception {
        Activity home = openApp("single");
        RegistrationActivity registration = follow(Steps.openFromMenu(home, "registration"));
        String form = Config.SERVER_URL + "/files/info.html";
        assertEquals(form, shadowOf(registration.webView).getLastLoadedUrl());

        // A browser is installed; "open in browser" hands it the form.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(form)), browser);
        shadowOf(registration).clickMenuItem(R.id.action_open_browser);
        Intent opened = nextStarted(registration);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(form, opened.getDataString());
    }
}
