package com.zenmebex.android.activities;

import android.app.Activity;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.EditText;
import android.widget.RatingBar;

import com.journeyapps.barcodescanner.BarcodeView;
import com.zenmebex.android.AppTestCase;
import com.zenmebex.android.R;
import com.zenmebex.android.data.GatheringDatabaseOpenHelper;
import com.zenmebex.android.data.providers.LeadProvider;

import net.sqlcipher.database.SQLiteDatabase;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

import java.util.concurrent.ThreadPoolExecutor;

import static com.zenmebex.android.activities.Steps.openFromMenu;
import static com.zenmebex.android.activities.Steps.waitForText;
import static com.zenmebex.android.activities.Steps.tapRow;
import static com.zenmebex.android.activities.Steps.scan;
import static com.zenmebex.android.activities.Steps.count;
import static com.zenmebex.android.activities.Steps.value;
import static com.zenmebex.android.activities.Steps.call;
import static com.zenmebex.android.activities.Steps.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class LeadsTest extends AppTestCase {
    static final Uri LEADS = LeadProvider.getContentUri(1);

    ActivityController<LeadListActivity> openLeads() throws Exception {
        Activity home = openApp("single");
        login("ada@example.com", "lovelace1");
        ActivityController<LeadListActivity> screen = followController(openFromMenu(home, "leads"));
        waitForText(screen.get(), "Carol Shaw");
        return screen;
    }

    String servedLeads() throws Exception {
        return call("GET", server.getBaseUrl() + "/gatherings/1/leads", app().getIdentification().getAccessToken(), null);
    }

    @Test
    public void scannedBadgesBecomeLeadsStoredAndUploaded() throws Exception {
        // The device has a back camera, which the scanner holds open while the screen is resumed.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        ActivityController<LeadListActivity> screen = openLeads();
        LeadListActivity leads = screen.get();
        scan(leads, "A101");
        waitFor(() -> count(LEADS, "lead_code = 'A101'") == 1);
        // The visitor leaves while the lead is stored (held by an open transaction): the scanner
        // stays closed.
        SQLiteDatabase database = GatheringDatabaseOpenHelper.getDatabase(app(), 1);
        database.beginTransaction();
        scan(leads, "A102");
        screen.pause();
        database.endTransaction();
        waitFor(() -> count(LEADS, "lead_code = 'A102'") == 1 && ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
        waitFor(() -> true);
        assertNull(find(leads.getWindow().getDecorView(), BarcodeView.class).getCameraInstance());
        waitForText(leads, "Pending");
        runServices();
        String served = servedLeads();
        assertTrue(served.contains("\"lead_code\":\"A101\"") && served.contains("Bob Babbage"));
    }

    @Test
    public void leadRatingAndNotesAreSavedAndUploaded() throws Exception {
        LeadListActivity leads = openLeads().get();
        tapRow(leads, Long.parseLong(value(LEADS, "_id", "lead_code = 'A103'")));
        final LeadActivity lead = follow(nextStarted(leads));
        waitForText(lead, "Wants a demo.");
        ((RatingBar) lead.findViewById(R.id.lead_quality)).setRating(4);
        ((EditText) lead.findViewById(R.id.lead_note)).setText("Send the price list");
        assertEquals("Send the price list", value(LEADS, "notes", "lead_code = 'A103'"));
        assertEquals(4.0, Double.parseDouble(value(LEADS, "quality", "lead_code = 'A103'")), 0);
        runServices();
        String served = servedLeads();
        assertTrue(served.contains("Send the price list") && served.contains("\"quality\":4"));
    }
}
