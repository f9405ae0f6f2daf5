/*
 * Lists a gathering's scheduled events with one tab per day. queryTabs reads the days from
 * ScheduledEventProvider, and for each tab the inherited tab setup gets ScheduledEventListFragment
 * plus a "dayCondition" argument. prepareQuery turns that argument into a selection on day. The
 * menu adds a personal-event action, shown only when the schedule feature allows personal events.
 * Row clicks open a meeting, a personal event or the default event view, depending on the row's
 * kind column.
 */
package com.zenmebex.android.activities;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.zenmebex.android.R;
import com.zenmebex.android.data.providers.ScheduledEventProvider;
import com.zenmebex.android.fragments.AbstractEventListFragment;
import com.zenmebex.android.util.CursorHelper;
import com.zenmebex.android.util.TabsAdapter;

import java.util.List;

public class ScheduledEventListActivity extends TabbedActivity {


	public ScheduledEventListActivity() {
		super("schedule", true);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scheduled_events_view);
        setupTabMode(savedInstanceState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.scheduled_events, menu);
		MenuItem personalEventMenuItem = menu.findItem(R.id.menu_action_new_personal_event);
		personalEventMenuItem.setVisible(getScheduleFeature().isPersonalEvents());
		// mutate() gives this item its own drawable state, so the white tint does not change other
		// uses of the same icon resource.
		Drawable icon = personalEventMenuItem.getIcon().mutate();
		icon.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
		personalEventMenuItem.setIcon(icon);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.menu_action_new_personal_event:
				startActivity(new Intent(this, PersonalEventActivity.class));
				handled = true;
				break;
		}
		if(!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	protected TabsAdapter createTabsAdapter() {
		return new TabsAdapter(this, viewPager, featureId) {
			@Override
			public int getItemPosition(Object object) {
				// Returning POSITION_NONE makes the ViewPager treat every page as removed on
				// notifyDataSetChanged, so all day fragments are rebuilt when the tabs reload.
				return POSITION_NONE;
			}
		};
	}

	@Override
	Bundle getTabFragmentArgs(String tabIdentifier, String tabLabel, Cursor tabsCursor) {
		Bundle args = new Bundle();
		// The tab identifier is the day value from queryTabs, and it becomes the bound argument
		// for "day = ?" in prepareQuery.
		args.putString("dayCondition", tabIdentifier);
		return args;
	}

	@Override
	protected String getMessageForEmptyTabs() {
		// When events can be favorited, the empty message refers to scheduled items; otherwise a
		// generic no-items text is used.
		return getScheduleFeature().isFavoritedEvents()
				? getString(R.string.no_scheduled_items)
				: getString(R.string.no_items);
	}

	@Override
	Class<? extends Fragment> getTabFragmentClass(String tabIdentifier, String tabLabel) {
		return ScheduledEventListFragment.class;
	}

	@Override
	Cursor queryTabs() {
        // Each row gives a tab's identifier and label, both taken from the day column, and rows
        // are ordered by sort_starts_at so tabs follow start times.
        return getContentResolver().query(
            ScheduledEventProvider.getContentUri(getActiveGathering().getId()),
            new String[]{
					"DISTINCT day AS tab_identifier",
					"day AS tab_label",
					"sort_starts_at"},
					null, null,
					"sort_starts_at ASC"
				);
	}


	public static final class ScheduledEventListFragment extends AbstractEventListFragment {

        @Override
        protected Uri getContentUri() {
            return ScheduledEventProvider.getContentUri(getGathering().getId());
        }

        @Override
		protected void prepareQuery(Bundle loaderArgs, List<String> projection, List<String> selection, List<String> selectionArgs, List<String> sortOrder) {
			// Adds the sort columns, a constant kind of 'event' and the id, and binds the day
			// selection from the dayCondition argument.
			projection.add("sort_starts_at");
			projection.add("sort_ends_at");
			projection.add("'event' as kind");
			projection.add("id");
			selection.add("day = ?");
			selectionArgs.add(loaderArgs.getString("dayCondition"));
		}

		@Override
		public void onListItemClick(ListView l, View v, int position, long id) {
			// Rows are routed by kind: "meeting" opens MeetingActivity with the list id,
			// "personal_event" opens PersonalEventActivity with the row's id column, and anything
			// else, such as this query's 'event', goes to listLoader.onEventClicked.
			CursorHelper c = new CursorHelper((Cursor)l.getAdapter().getItem(position));
			String kind = c.getString("kind");
			if ("meeting".equals(kind)) {
				Intent intent = new Intent(getActivity(), MeetingActivity.class);
				intent.putExtra("meeting_id", id);
				startActivity(intent);
			}
			else if ("personal_event".equals(kind)) {
				Intent intent = new Intent(getActivity(), PersonalEventActivity.class);
				intent.putExtra("personal_event_id", c.getLong("id"));
				startActivity(intent);
			}
			else {
				listLoader.onEventClicked(id);
			}
		}


	}



}
