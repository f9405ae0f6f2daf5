package com.zenmebex.android.activities;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.zenmebex.android.AppTestCase;
import com.zenmebex.android.R;

import org.junit.Test;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class GamingTest extends AppTestCase {

    @Test
    public void leaderboardRanksBadgeEarnersIsSearchedAndListsBadges() throws Exception {
        Activity home = openApp("single");
        final LeaderboardActivity board = follow(Steps.openFromMenu(home, "gaming"));
        // Ada has two badges and leads.
        View ada = Steps.row(board, "Ada Lovelace");
        assertEquals(0, ((ListView) ada.getParent()).getPositionForView(ada));

        Steps.search(board, "Babbage");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return board.searchFragment.getListAdapter().getCount() == 1;
            }
        });
        Steps.waitForText(board, "Bob Babbage");

        shadowOf(board).clickMenuItem(R.id.menu_action_badges);
        BadgeListActivity badges = follow(nextStarted(board));
        Steps.waitForText(badges, "Early Bird");
        Steps.waitForText(badges, "Visited five booths.");
    }
}
