package com.zenmebex.android.activities;

import android.app.Activity;
import android.net.Uri;
import android.widget.EditText;
import android.widget.RatingBar;

import com.zenmebex.android.AppTestCase;
import com.zenmebex.android.R;
import com.zenmebex.android.data.providers.LeadProvider;

import org.junit.Test;

import static com.zenmebex.android.activities.Steps.openFromMenu;
import static com.zenmebex.android.activities.Steps.waitForText;
import static com.zenmebex.android.activities.Steps.tapRow;
import static com.zenmebex.android.activities.Steps.scan;
import static com.zenmebex.android.activities.Steps.count;
import static com.zenmebex.android.activities.Steps.value;
import static com.zenmebex.android.activities.Steps.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class LeadsTest extends AppTestCase {
    static final Uri LEADS = LeadProvider.getContentUri(1);

    LeadListActivity openLeads() throws Exception {
        Activity home = openApp("single");
        login("ada@example.com", "lovelace1");
        LeadListActivity leads = follow(openFromMenu(home, "leads"));
        waitForText(leads, "Carol Shaw");
        return leads;
    }

    String servedLeads() throws Exception {
        return call("GET", server.getBaseUrl() + "/gatherings/1/leads", app().getIdentification().getAccessToken(), null);
    }

    @Test
    public void scannedBadgesBecomeLeadsStoredAndUploaded() throws Exception {
        LeadListActivity leads = openLeads();
        scan(leads, "A101");
        waitFor(() -> count(LEADS, "lead_code = 'A101'") == 1);
        scan(leads, "A102");
        waitFor(() -> count(LEADS, "lead_code = 'A102'") == 1);
        waitForText(leads, "Pending");
        runServices();
        String served = servedLeads();
        assertTrue(served.contains("\"lead_code\":\"A101\"") && served.contains("Bob Babbage"));
    }

    @Test
    public void leadRatingAndNotesAreSavedAndUploaded() throws Exception {
        LeadListActivity leads = openLeads();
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
