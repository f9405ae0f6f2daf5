/*
 * Shows one info entry for the active gathering. The entry id comes from the `info_id` intent
 * extra. A loader queries the `InfoProvider` for its name and body. When the load finishes, the
 * name becomes the title, the body is shown in a web view with the gathering's styles prepended,
 * and the view is tracked.
 */
package com.zenmebex.android.activities;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import com.zenmebex.android.R;
import com.zenmebex.android.data.providers.InfoProvider;
import com.zenmebex.android.util.WebViews;

public class InfoActivity extends FeatureActivity implements LoaderManager.LoaderCallbacks<Cursor> {    
    long infoId;

    public InfoActivity() {
        super("infos", false);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.info_view);

        // Defaults to 0 when the extra is missing; the same id is used in the content URI and the
        // tracking path.
        infoId = getIntent().getLongExtra("info_id", 0);

        getSupportLoaderManager().initLoader(generateLoaderId(), getIntent().getExtras(), this);
    }

    String getTrackingScreen() {
        return String.format("%s/show", featureId);
    }

    String getTrackingTitle() {
        return String.format("%s - %s", getFeature().getLabel(), getTitle());
    }

    String getTrackingPath() {
        // The path is formatted from the constant 783, the gathering id and the info id.
        return String.format("/apps/%d/gatherings/%d/infos/%d", 783, getActiveGathering().getId(), infoId);
    }

    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String[] projection = new String[] {"_id", "name", "body"};
        return new CursorLoader(this, InfoProvider.getContentUri(getActiveGathering().getId(), infoId), projection, null, null, null);
    }

    /**
     * Column 1 is `name` and column 2 is `body`, following the projection order. `trackView` runs
     * after `setTitle` because `getTrackingTitle` reads the title; with no row, it is tracked with
     * the previous title.
     */
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (cursor.moveToFirst()) {
            setTitle(cursor.getString(1));
            WebViews.displayContent(this, R.id.info_body, getGatheringDesign().prependFragmentStyles(cursor.getString(2)));
        }

        trackView();
    }

    public void onLoaderReset(Loader<Cursor> loader) {
        // Do nothing.
    }
}
