/*
 * Leaderboard screen for the `gaming` feature with a search fragment and its own menu; the menu's
 * badges action opens the badge list.
 */
package com.zenmebex.android.activities;

import android.content.Intent;
import android.view.MenuItem;

import com.zenmebex.android.R;
import com.zenmebex.android.fragments.SearchableLeaderboardFragment;

public class LeaderboardActivity extends SearchableActivity<SearchableLeaderboardFragment> {
    public LeaderboardActivity() {
        super("gaming", R.menu.leaderboard_menu, R.layout.leaderboard_view, true);
    }

    String getTrackingPath() {
        // The path is formatted from the constant 783 and the active gathering id.
        return String.format("/apps/%d/gatherings/%d/leaderboard", 783, getActiveGathering().getId());
    }

    /**
     * Handles only the badges item; every other item is passed to the superclass, whose result is
     * returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.menu_action_badges:
                Intent intent = new Intent(this, BadgeListActivity.class);
                startActivity(intent);
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }
}
