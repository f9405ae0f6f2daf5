/*
 * Turns a location id from the launching intent into a map screen, then closes itself. onCreate
 * reads the id into a field and starts a cursor loader, and onCreateLoader queries the location
 * provider for the active gathering's site map id and address. onLoadFinished picks either an
 * external map search or the site map screen. It launches that screen if something can handle it,
 * or shows a toast otherwise, and finishes in both cases.
 */
package com.zenmebex.android.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.widget.Toast;

import com.zenmebex.android.Activity;
import com.zenmebex.android.R;
import com.zenmebex.android.data.providers.LocationProvider;
import com.zenmebex.android.util.CursorHelper;

public class LocationActivity extends Activity implements LoaderManager.LoaderCallbacks<Cursor> {

    long locationId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Defaults to 0 when the extra is absent; the loader reads this field rather than the args
        // bundle it is given.
        locationId = getIntent().getLongExtra("location_id", 0);

        getSupportLoaderManager().initLoader(generateLoaderId(), getIntent().getExtras(), this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String[] projection = { "site_map_id", "address" };

        return new CursorLoader(
                this,
                LocationProvider.getContentUri(getActiveGathering().getId(), locationId),
                projection,
                null,
                null,
                null
        );
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // On a fresh cursor this moves to the first row, so an empty result throws instead of
        // finishing quietly.
        if (!cursor.moveToNext()) {
            throw new IllegalStateException("Location not found.");
        }

        CursorHelper c = new CursorHelper(cursor);
        String address = c.getString("address");
        long siteMapId = c.getLong("site_map_id");

        PackageManager packageManager = getPackageManager();
        assert packageManager != null;

        final Intent intent;
        // An address with no site map opens a map search instead; for example "1 Main St" with a
        // NULL site_map_id gives geo:0,0?q=1%20Main%20St. Every other case goes to
        // SiteMapActivity.
        if (address != null && c.getString("site_map_id") == null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(address)));
        } else {
            intent = new Intent(this, SiteMapActivity.class);
            intent.putExtra("site_map_id", siteMapId);
            intent.putExtra("location_id", locationId);
        }

        // resolveActivity is null when no installed app handles the geo URI, so the toast replaces
        // a crash from startActivity.
        if (intent.resolveActivity(packageManager) != null) {
            startActivity(intent);
        } else {
            Toast.makeText(this, R.string.no_map_app, Toast.LENGTH_LONG).show();
        }

        // Finishing in every branch means Back from the opened screen skips this blank activity.
        finish();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // do nothing
    }
}
