package com.zenmebex.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.zenmebex.android.AppTestCase;
import com.zenmebex.android.R;
import com.zenmebex.android.widget.StaticListView;

import org.junit.Test;

import static com.zenmebex.android.activities.Steps.openFromMenu;
import static com.zenmebex.android.activities.Steps.record;
import static com.zenmebex.android.activities.Steps.servedRecords;
import static com.zenmebex.android.activities.Steps.tapRow;
import static com.zenmebex.android.activities.Steps.waitForText;
import static com.zenmebex.android.activities.EventActivityTest.openEvent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class SurveyPollTest extends AppTestCase {

    @Test
    public void sessionSurveyAnsweredReachesServerAndSurveysListOpensOne() throws Exception {
        Activity home = openApp("single");
        login("ada@example.com", "lovelace1");
        EventActivity keynote = openEvent(1001);
        waitForText(keynote, "Session feedback").performClick();
        SurveyActivity survey = follow(nextStarted(keynote));
        View row = waitForText(survey, "Comments");
        while (!(row.getParent() instanceof StaticListView)) {
            row = (View) row.getParent();
        }
        ((EditText) row.findViewById(R.id.survey_comment_field)).setText("Great talk");
        survey.findViewById(R.id.submit_button).performClick();
        runServices();
        JsonObject response = record(servedRecords("survey_responses"), "event_id", 1001);
        assertNotNull(response);
        assertTrue(response.toString().contains("Great talk"));

        SurveyListActivity surveys = follow(openFromMenu(home, "surveys"));
        tapRow(surveys, "Conference survey");
        assertEquals(82, nextStarted(surveys).getLongExtra("survey_id", 0));
    }

    @Test
    public void pollsListAndSessionPollLinkOpen() throws Exception {
        Activity home = openApp("single");
        PollListActivity polls = follow(openFromMenu(home, "polls"));
        tapRow(polls, "Best session");
        Intent poll = nextStarted(polls);
        assertEquals(Intent.ACTION_VIEW, poll.getAction());
        assertTrue(poll.getDataString().endsWith("/files/info.html"));

        EventActivity keynote = openEvent(1001);
        waitForText(keynote, "Keynote poll").performClick();
        assertTrue(nextStarted(keynote).getDataString().endsWith("/files/info.html"));
    }
}
