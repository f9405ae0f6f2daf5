/*
 * Lists the current gathering's messages from a content provider, marks unviewed ones in bold, and
 * offers compose and refresh actions in the options menu. onCreate builds a colored cursor adapter
 * with no cursor. onActivityCreated starts a loader whose callbacks are this fragment, and
 * onLoadFinished swaps the delivered cursor into the adapter. The query adds a computed viewed
 * column that bindView reads to choose the typeface, while refresh reloads the messages resource
 * on a background thread.
 */
package com.zenmebex.android.fragments;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zenmebex.android.R;
import com.zenmebex.android.SupportListFragment;
import com.zenmebex.android.activities.MessageActivity;
import com.zenmebex.android.activities.MessageSendActivity;
import com.zenmebex.android.data.ColoredCursorAdapter;
import com.zenmebex.android.data.ResourceDependency;
import com.zenmebex.android.data.configuration.ColorMap;
import com.zenmebex.android.data.providers.MessageProvider;

import java.util.HashMap;
import java.util.Map;

public class MessageListFragment extends SupportListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * The value the query writes into the viewed column. bindView compares against this same
     * constant, so the two always agree.
     */
    public static final int MESSAGE_VIEWED = 1;

    /**
     * Created in onCreate without a cursor; it then holds whatever cursor the loader last
     * delivered.
     */
    SimpleCursorAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Columns and view ids pair by position: sender_name goes to R.id.sender_name, subject to
        // R.id.subject and time to R.id.time.
        String[] uiBindFrom = {"sender_name",            "subject",        "time"          };
        Map<Integer, ColorMap.TextColor> textColors = new HashMap<Integer, ColorMap.TextColor>();
        textColors.put(R.id.subject, ColorMap.TextColor.PRIMARY);
        textColors.put(R.id.sender_name, ColorMap.TextColor.SECONDARY);
        textColors.put(R.id.time, ColorMap.TextColor.TERTIARY);
        adapter = new ColoredCursorAdapter(getGatheringDesign().getColors(),
                textColors,
                getActivity().getApplicationContext(), R.layout.message_list_item, null, uiBindFrom, new int[] {R.id.sender_name, R.id.subject, R.id.time  }) {

            @Override
            public void bindView(View view, Context context, Cursor cursor) {
                // Lets the base adapter bind text and colors first, then changes only the
                // typeface.
                super.bindView(view, context, cursor);
                ViewGroup viewGroup = (ViewGroup) view;
                Typeface typeface = Typeface.DEFAULT_BOLD;
                // Rows with no message_views match get NULL in viewed, so only exactly 1 switches
                // to normal weight and anything else stays bold. Both outcomes set the typeface,
                // so a recycled row view never keeps the previous row's weight.
                if (cursor.getInt(cursor.getColumnIndex("viewed")) == MESSAGE_VIEWED) {
                    typeface = Typeface.DEFAULT;
                }
                ((TextView) viewGroup.findViewById(R.id.subject)).setTypeface(typeface);
                ((TextView) viewGroup.findViewById(R.id.sender_name)).setTypeface(typeface);
                ((TextView) viewGroup.findViewById(R.id.time)).setTypeface(typeface);
            }
        };
        
        setListAdapter(adapter);
    }
    
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
        getLoaderManager().initLoader(generateLoaderId(), null, this);
	}

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.messages, menu);

        MenuItem messageItem = menu.findItem(R.id.menu_action_message);
        // mutate() gives this item its own drawable state, so the white filter does not spread to
        // other users of the same icon resource.
        Drawable messageIcon = messageItem.getIcon().mutate();
        messageIcon.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
        messageItem.setIcon(messageIcon);
        // Compose is visible only when attendee messaging is on, a visitor can authenticate and
        // the user profile has at least one entry.
        messageItem.setVisible(getMessagesFeature().isAttendeeMessaging() && getGDApplication().canAuthenticateVisitor() && getGDApplication().userProfile().size() > 0);
        MenuItem refreshItem = menu.findItem(R.id.action_refresh);
        Drawable refreshIcon = refreshItem.getIcon().mutate();
        refreshIcon.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
        refreshItem.setIcon(refreshIcon);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_action_message: {
                // The handler still checks for an empty profile and opens the participate dialog
                // instead of the send screen.
                if(getGDApplication().userProfile().size() == 0) {
                    getGDApplication().openParticipateDialog(getActivity());
                } else {
                    startActivity(new Intent(getActivity(), MessageSendActivity.class));
                }
                return true;
            }
            case R.id.action_refresh: {
                FragmentActivity activity = getActivity();
                // Shows the indeterminate progress indicator, which RefreshMessages hides once it
                // finishes.
                activity.setProgressBarIndeterminateVisibility(true);
                new RefreshMessages().execute();
                return true;
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.messages_fragment,container,false);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Intent intent = new Intent(getActivity(), MessageActivity.class);
        // id is the tapped row's _id value.
        intent.putExtra("message_id", id);
        startActivity(intent);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // A CASE with no ELSE yields 1 when a message_views row matches and NULL otherwise. The
        // _id column is required by cursor adapters and supplies the ids used in onListItemClick.
        String[] projection = { "_id","sender_name","subject","time", "CASE WHEN message_views.message_id IS NOT NULL THEN "+ MESSAGE_VIEWED +" END AS viewed"};
        // No selection, arguments or sort order are given, so rows come in the order the provider
        // returns them.
        return new CursorLoader(getActivity(), MessageProvider.getContentUri(getGathering().getId()), projection, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        adapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference to the cursor the loader is releasing.
        adapter.swapCursor(null);
    }

    /**
     * A non-static inner class, so it reaches the fragment's configuration, resources and activity
     * from the worker thread.
     */
    private class RefreshMessages extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            ResourceDependency resourceDependency = getGatheringConfiguration().getResourceDependency("messages");
            resourceDependency.load(getResources(), getActivity().getContentResolver());
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            FragmentActivity activity = getActivity();
            // The fragment may be detached by the time the task ends, so the activity is checked
            // before the indicator is hidden.
            if (activity != null) {
                activity.setProgressBarIndeterminateVisibility(false);
            }
            super.onPostExecute(aVoid);
        }
    }


}
