/*
 * Lists credit awards in tabs: one per distinct award label, plus a "Total Credits" tab that
 * covers all labels. queryTabs builds the tab rows from the credit award provider, and
 * getTabFragmentArgs passes each tab's label to its fragment. The paged fragment then turns that
 * label into a query condition. A fragment with no condition is supplied as the null tab. The menu
 * can reload the credit award data in the background or ask the server to email a report, each in
 * its own AsyncTask.
 */
package com.zenmebex.android.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.zenmebex.android.R;
import com.zenmebex.android.api.Endpoint;
import com.zenmebex.android.api.GsonRequestBody;
import com.zenmebex.android.data.ResourceDependency;
import com.zenmebex.android.data.providers.CreditAwardProvider;
import com.zenmebex.android.fragments.AbstractCreditAwardListFragment;
import com.zenmebex.android.fragments.SearchableCreditAwardListFragment;
import com.zenmebex.android.util.Log;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Response;

public class MyCreditsListActivity extends SearchableTabbedActivity<SearchableCreditAwardListFragment> {

    public MyCreditsListActivity() {
        super("my_credits", R.menu.my_credits_menu, R.layout.my_credits_view, true);
    }

    @Override
    Bundle getTabFragmentArgs(String tabIdentifier, String tabLabel, Cursor cursor) {
        Bundle args = new Bundle();
        // The tab identifier is the label itself, or "Total Credits" for the header tab, which the
        // paged fragment treats as no filter.
        args.putString("labelCondition", tabIdentifier);
        return args;
    }

    @Override
    Class<? extends Fragment> getTabFragmentClass(String tabIdentifier, String tabName) {
        return PagedMyCreditsListFragment.class;
    }


    /**
     * Tab rows are "Total Credits", then the distinct labels sorted ascending. When there is at
     * most one label, the returned cursor is empty, which presumably routes to the null-tab
     * fragment.
     */
    @Override
    Cursor queryTabs() {
        List<Cursor> cursors = new ArrayList<Cursor>();

        // Example: awards labelled "A", "B" and "B" give the rows "A" and "B" after DISTINCT,
        // ordered by label.
        Cursor creditTabCursor = getContentResolver().query(CreditAwardProvider.getContentUri(getActiveGathering().getId()),
                new String[]{"DISTINCT label AS tab_identifier", "label AS tab_label"},
                null, null, "label ASC");

        // With a single label, "Total Credits" would show the same awards as that label's tab, so
        // tabs are built only for two or more labels. The unused cursor is closed.
        if (creditTabCursor != null && creditTabCursor.getCount() > 1) {
            // The header cursor holds the "Total Credits" tab, which lists the awards of every label.
            MatrixCursor tabHeaderCursor = new MatrixCursor(new String[]{"tab_identifier", "tab_label", "source"});
            tabHeaderCursor.addRow(new Object[]{"Total Credits", "Total Credits", null});

            cursors.add(tabHeaderCursor);
            cursors.add(creditTabCursor);
        } else if (creditTabCursor != null) {
            creditTabCursor.close();
        }
        // When no cursor was added, a one-slot array is passed and toArray leaves that slot null,
        // so the merged cursor has no rows.
        return new MergeCursor(cursors.toArray(new Cursor[cursors.size() > 0 ? cursors.size() : 1]));
    }

    @Override
    protected Class getNullTabClass() {
        return MyCreditsListFragment.class;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items other than refresh and export fall through to the superclass, and its result is
        // returned.
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.action_refresh:
                RefreshCreditAwards refresh = new RefreshCreditAwards();
                refresh.execute();
                break;
            case R.id.action_export:
                EmailReportExporter emailReport = new EmailReportExporter(this);
                emailReport.execute();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Reloads the "credit_awards" resource through the content resolver off the UI thread, showing
     * the indeterminate progress indicator until it finishes.
     */
    private class RefreshCreditAwards extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            setSupportProgressBarIndeterminateVisibility(true);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            ResourceDependency dependency = getGatheringConfiguration().getResourceDependency("credit_awards");
            dependency.load(getResources(), getContentResolver());
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            setSupportProgressBarIndeterminateVisibility(false);
            super.onPostExecute(aVoid);
        }
    }

    /**
     * Uses AsyncTask.Status as a success flag: FINISHED means the server accepted the report
     * request, and PENDING means it did not.
     */
    private class EmailReportExporter extends AsyncTask<Void, Void, AsyncTask.Status> {
        Context context;

        public EmailReportExporter(Context context) {
            this.context = context;
        }

        @Override
        protected Status doInBackground(Void... voids) {
            int code = 0;
            Endpoint endpoint = getActiveGathering().getEndpoint();
            Response response = null;
            try {
                URI baseUri = getGatheringConfiguration().getResourceUri("credit_awards");
                // Appends to the configured resource path, so ".../credit_awards" becomes
                // ".../credit_awards/email_report".
                URI uri = new URI(baseUri.toString() + "/email_report");
                response = endpoint.post(uri, GsonRequestBody.createFromObject(null));
                code = response.code();
            } catch (IOException | URISyntaxException e) {
                Log.printStackTrace(e);
            } finally {
                if (response != null)
                    response.body().close();
            }

            // Any 2xx code counts as success. A thrown exception leaves code at 0, which leads to
            // the error dialog.
            return (code >= 200 && code < 300) ? Status.FINISHED : Status.PENDING;
        }

        @Override
        protected void onPostExecute(Status status) {
            super.onPostExecute(status);

            AlertDialog.Builder alert = new AlertDialog.Builder(context);

            if (status == Status.FINISHED) {
                alert.setTitle("Report Sent");
                alert.setMessage("Your report has been sent to your email address!");
            } else {
                alert.setTitle("Error");
                alert.setMessage("Your report was not sent. Are you logged in as an attendee?");
            }

            // The listener does nothing, so pressing OK simply dismisses the dialog.
            alert.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    return;
                }
            });

            alert.show();
        }
    };

    /**
     * Static so the framework can recreate it; it lists and charts the awards for one tab.
     */
    public static final class PagedMyCreditsListFragment extends AbstractCreditAwardListFragment {
        @Override
        protected void prepareQuery(Bundle args, List<String> projection, List<String> selection, List<String> selectionArgs, List<String> sortOrder) {
            String labelCondition = args.getString("labelCondition");

            // don't add a condition to match the "Total Credits" tab (which is a
            // special case).
            if (labelCondition != null && !labelCondition.equals("Total Credits")) {
                // The label is bound as a selection argument rather than placed in the SQL text.
                selection.add("label = ?");
                selectionArgs.add(labelCondition);
            }
        }

        @Override
        protected void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            super.onLoadFinished(loader, data);
            // Chart data is refreshed from every cursor delivered, after the base class has
            // handled it.
            loadChartData(data);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = super.onCreateView(inflater, container, savedInstanceState);
            // The chart view is added to the view the base class created.
            addChartView(inflater, v);
            return v;
        }
    }

    /**
     * Used as the null-tab fragment. It adds no selection, so it lists and charts every award.
     */
    public static final class MyCreditsListFragment extends AbstractCreditAwardListFragment {
        @Override
        protected void prepareQuery(Bundle args, List<String> projection, List<String> selection, List<String> selectionArgs, List<String> sortOrder) {
        }

        @Override
        protected void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            super.onLoadFinished(loader, data);
            loadChartData(data);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = super.onCreateView(inflater, container, savedInstanceState);
            addChartView(inflater, v);
            return v;
        }
    }
}
