/*
 * Scans lead codes with a camera barcode view placed as the list header, and lists the gathering's
 * scanned leads, newest first. Each decoded code vibrates the device and starts a CreateLeadTask,
 * which pauses the scanner, inserts a Pending lead with the code and scan times, and schedules an
 * upload. When it finishes, the scanner resumes if the fragment is still resumed. The scanner is
 * built in onActivityCreated, before onResume resumes it, and tapping a lead opens LeadActivity
 * with its lead_code.
 */
package com.zenmebex.android.fragments;

import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zenmebex.android.R;
import com.zenmebex.android.activities.LeadActivity;
import com.zenmebex.android.data.ColoredCursorAdapter;
import com.zenmebex.android.data.configuration.ColorMap;
import com.zenmebex.android.data.mappings.GatheringDateFormatter;
import com.zenmebex.android.data.providers.LeadProvider;
import com.zenmebex.android.util.DateFormats;
import com.zenmebex.android.util.UploadManager;
import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sqlcipher.database.SQLiteException;

public class LeadListFragment extends BasicListFragment {
    /**
     * Does the insert off the main thread. The scanner stays paused from onPreExecute until
     * onPostExecute, so continuous decoding does not report the same code again while the insert
     * runs.
     */
    private class CreateLeadTask extends AsyncTask<Void, Void, Void> {
        private final String code;

        public CreateLeadTask(String code) {
            this.code = code;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            barcodeView.pause();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // scanned_at holds display text in the month_day_year_hour_minute pattern for the
            // gathering, while sort_scanned_at keeps the server-format string that the list is
            // ordered by.
            GatheringDateFormatter gatheringDateFormatter = new GatheringDateFormatter(getGathering());
            String now = DateFormats.getServerFormat().format(new Date());

            ContentValues values = new ContentValues();
            // The row starts named Pending with only the code known; dirty_at gets the same time
            // as the scan.
            values.put("name", "Pending");
            values.put("lead_code", code);
            values.put("scanned_at", gatheringDateFormatter.format(now, getResources().getString(R.string.month_day_year_hour_minute)));
            values.put("sort_scanned_at", now);
            values.put("dirty_at", now);

            try {
                getActivity().getContentResolver().insert(LeadProvider.getContentUri(getGathering().getId()), values);
                UploadManager.scheduleUpload(getActivity());
            } catch (SQLiteException ignored) {}

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // A fragment paused meanwhile resumes the scanner in its own onResume.
            if (isResumed()) {
                barcodeView.resume();
            }
        }
    }

    BarcodeView barcodeView;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        barcodeView = new BarcodeView(getActivity());
        // decodeContinuous reports every code read, not just the first one; possibleResultPoints
        // is left empty.
        barcodeView.decodeContinuous(new BarcodeCallback() {
            @Override
            public void barcodeResult(BarcodeResult barcodeResult) {
                Vibrator vibrator = (Vibrator)getActivity().getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(200);

                new CreateLeadTask(barcodeResult.getText()).execute();
            }

            @Override
            public void possibleResultPoints(List<ResultPoint> resultPoints) { }
        });

        // Scanner preview takes the top third of the screen as a list header
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        // For example, a display 1920 pixels tall gives a preview 640 pixels tall.
        int height = dm.heightPixels/3;
        barcodeView.setLayoutParams(new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, height
        ));
        // As a header, the preview scrolls with the list and takes position 0, which carries no
        // data.
        getListView().addHeaderView(barcodeView);
    }

    @Override
    public void onPause() {
        super.onPause();
        barcodeView.pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        barcodeView.resume();
    }

    @Override
    public ColoredCursorAdapter createListAdapter() {
        Map<Integer, ColorMap.TextColor> colorMap = new HashMap<Integer, ColorMap.TextColor>();
        colorMap.put(R.id.lead_name, ColorMap.TextColor.PRIMARY);
        colorMap.put(R.id.lead_organization, ColorMap.TextColor.SECONDARY);
        colorMap.put(R.id.lead_job_title, ColorMap.TextColor.TERTIARY);
        colorMap.put(R.id.lead_scanned_at, ColorMap.TextColor.BODY);

        String[] from = new String[]{ "name", "organization", "job_title", "scanned_at" };
        int[] to = new int[]{ R.id.lead_name, R.id.lead_organization, R.id.lead_job_title, R.id.lead_scanned_at };

        ColoredCursorAdapter cursorAdapter = new ColoredCursorAdapter(getGatheringDesign().getColors(), colorMap, getActivity(), R.layout.lead_list_item, from, to) {
            @Override
            public boolean isEmpty() {
                return false;
            }
        };

        cursorAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, android.database.Cursor cursor, int columnIndex) {
                boolean handled = false;

                // Any bound field that is null or empty is hidden, and shown again otherwise
                // because rows are recycled. Only scanned_at is handled here, wrapped in the
                // scanned_at string; returning false lets the adapter set the text of the other
                // fields.
                String value = cursor.getString(columnIndex);
                view.setVisibility(!TextUtils.isEmpty(value) ? View.VISIBLE : View.GONE);

                if (view.getId() == R.id.lead_scanned_at) {
                    ((TextView)view).setText(String.format(getResources().getString(R.string.scanned_at), value));
                    handled = true;
                }

                return handled;
            }
        });

        return cursorAdapter;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Cursor cursor = (Cursor)l.getItemAtPosition(position);
        // A tap on the scanner header gets no cursor from getItemAtPosition, so it opens nothing.
        if (cursor != null) {
            Intent intent = getListItemClickIntent(id);
            // LeadActivity gets the lead by its lead_code rather than by its row id.
            intent.putExtra("lead_code", cursor.getString(cursor.getColumnIndex("lead_code")));
            startActivity(intent);
        }
    }

    @Override
    public Intent getListItemClickIntent(long id) {
        return new Intent(getActivity(), LeadActivity.class);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String[] projection = new String[] {
            "_id",
            "lead_code",
            "name",
            "organization",
            "job_title",
            "scanned_at"
        };

        // Sorting uses sort_scanned_at, which need not be in the projection, since scanned_at is
        // only display text.
        return new CursorLoader(getActivity(), LeadProvider.getContentUri(getGathering().getId()), projection, null, null, "sort_scanned_at DESC");
    }
}
