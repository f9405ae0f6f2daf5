/*
 * Shows one lead and saves the user's edits back to it. `onCreate` builds an adapter that maps the
 * lead's columns to views and binds the rating and note fields. A loader then fetches the row for
 * the `lead_code` extra, and `onLoadFinished` fills the views, attaches change listeners and
 * destroys the loader. Each rating or note change writes the notes, quality and a dirty timestamp
 * through the `LeadProvider`, then schedules an upload, as does pausing.
 */
package com.zenmebex.android.activities;

import android.app.LoaderManager;
import android.content.ContentValues;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.zenmebex.android.R;
import com.zenmebex.android.data.configuration.ColorMap;
import com.zenmebex.android.data.providers.LeadProvider;
import com.zenmebex.android.util.DateFormats;
import com.zenmebex.android.util.SimpleTextWatcher;
import com.zenmebex.android.util.SimpleViewAdapter;
import com.zenmebex.android.util.UploadManager;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class LeadActivity extends FeatureActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    SimpleViewAdapter viewAdapter;

    @BindView(R.id.lead_quality) RatingBar qualityRating;
    @BindView(R.id.lead_note) EditText noteField;

    public LeadActivity() {
        super("leads", false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only the five text fields get design colours; the rating and note views are filled by
        // the custom binder below instead.
        Map<Integer, ColorMap.TextColor> colorMap = new HashMap<Integer, ColorMap.TextColor>();
        colorMap.put(R.id.lead_name, ColorMap.TextColor.PRIMARY);
        colorMap.put(R.id.lead_organization, ColorMap.TextColor.SECONDARY);
        colorMap.put(R.id.lead_job_title, ColorMap.TextColor.TERTIARY);
        colorMap.put(R.id.lead_phone, ColorMap.TextColor.BODY);
        colorMap.put(R.id.lead_email, ColorMap.TextColor.BODY);
        String[] from = new String[] {"name", "organization", "job_title", "phone", "email", "quality", "notes"};
        viewAdapter = new SimpleViewAdapter(
                this,
                R.layout.lead_view,
                getGatheringDesign().getColors(),
                colorMap,
                from,
                new int[] { R.id.lead_name, R.id.lead_organization, R.id.lead_job_title, R.id.lead_phone, R.id.lead_email, R.id.lead_quality, R.id.lead_note });

        // Returns true only for the rating and note views, which it fills itself. It uses the
        // bound fields, so it relies on `ButterKnife.bind` having run before the cursor is swapped
        // in.
        viewAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int i) {
                boolean found = true;

                if (view.getId() == R.id.lead_quality) {
                    qualityRating.setRating(cursor.getInt(i));
                } else if (view.getId() == R.id.lead_note) {
                    noteField.setText(cursor.getString(i));
                } else {
                    found = false;
                }

                return found;
            }
        });

        // The content view comes from the adapter, so binding must follow `setContentView` for the
        // views to be found.
        setContentView(viewAdapter.getView());
        ButterKnife.bind(this);

        // The intent extras become the loader's bundle, so `onCreateLoader` reads the same
        // `lead_code` that `updateLead` uses.
        getLoaderManager().initLoader(generateLoaderId(), getIntent().getExtras(), this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        UploadManager.scheduleUpload(this);
    }

    /**
     * Writes only the editable columns plus `dirty_at`, stamped with the current time in the
     * server date format, then schedules an upload.
     */
    public void updateLead() {
        ContentValues values = new ContentValues(4);
        values.put("notes", noteField.getText().toString());
        values.put("quality", qualityRating.getRating());
        values.put("dirty_at", DateFormats.getServerFormat().format(new Date()));
        getContentResolver().update(
                LeadProvider.getContentUri(getActiveGathering().getId(), getIntent().getStringExtra("lead_code")),
                values,
                null,
                null);
        UploadManager.scheduleUpload(this);
    }

    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        String[] projection = new String[] {"name", "organization", "job_title", "phone", "email", "quality", "notes"};
        return new CursorLoader(this, LeadProvider.getContentUri(getActiveGathering().getId(), bundle.getString("lead_code")), projection, null, null, null);
    }

    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Listeners are attached only after the cursor is swapped in. The rating listener ignores
        // `fromUser`, so any rating change, including one made in code, calls `updateLead`.
        viewAdapter.swapCursor(cursor);

        qualityRating.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                updateLead();
            }
        });

        noteField.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                updateLead();
            }
        });

        // Destroying the loader after its first result means this method, and the listener setup
        // above, runs once per loader start.
        getLoaderManager().destroyLoader(loader.getId());
    }

    public void onLoaderReset(Loader<Cursor> loader) {
        viewAdapter.swapCursor(null);
    }
}
