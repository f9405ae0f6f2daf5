package com.zenmebex.android.activities;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.zenmebex.android.R;
import com.zenmebex.android.data.configuration.ColorMap;
import com.zenmebex.android.data.providers.LocationProvider;
import com.zenmebex.android.data.providers.SiteMapProvider;
import com.zenmebex.android.util.CursorHelper;
import com.zenmebex.android.util.UI;
import com.zenmebex.android.widget.WebImageView;

import java.util.HashMap;
import java.util.Map;

/**
 * Shows one site map, loaded by the site_map_id extra, as its map image titled with the map's
 * name. When opened for a location (location_id extra) the location's name is shown above the
 * map.
 */
public class SiteMapActivity extends FeatureActivity {
    long siteMapId;
    long locationId;

    WebImageView mapImageView;
    TextView locationNameView;

    public SiteMapActivity() {
        super("site_maps", false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.site_map_view);

        mapImageView = (WebImageView) findViewById(R.id.site_map_image);
        locationNameView = (TextView) findViewById(R.id.site_map_location);
        getAboveContentView().setBackgroundColor(getGatheringDesign().getColors().getColor("bg"));
        Map<TextView, ColorMap.TextColor> textColors = new HashMap<TextView, ColorMap.TextColor>();
        textColors.put(locationNameView, ColorMap.TextColor.PRIMARY);
        UI.setTextColors(getGatheringDesign().getColors(), textColors);

        siteMapId = getIntent().getLongExtra("site_map_id", 0);
        locationId = getIntent().getLongExtra("location_id", 0);

        getSupportLoaderManager().initLoader(generateLoaderId(), getIntent().getExtras(), new SiteMapLoader());
        if (locationId > 0) {
            getSupportLoaderManager().initLoader(generateLoaderId(), getIntent().getExtras(), new LocationLoader());
        }
    }

    @Override
    String getTrackingScreen() {
        return String.format("%s/show", featureId);
    }

    @Override
    String getTrackingTitle() {
        return String.format("%s - %s", getFeature().getLabel(), getTitle());
    }

    @Override
    String getTrackingPath() {
        return String.format("/apps/%d/gatherings/%d/site_maps/%d", 783, getActiveGathering().getId(), siteMapId);
    }

    @Override
    public String getNotePath() {
        return String.format("%s/%d", featureId, siteMapId);
    }

    /**
     * Loads the site map row and shows its name as the title and its image.
     */
    class SiteMapLoader implements LoaderManager.LoaderCallbacks<Cursor> {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            String[] projection = new String[] {"_id", "name", "map_image_url"};
            return new CursorLoader(SiteMapActivity.this, SiteMapProvider.getContentUri(getActiveGathering().getId(), siteMapId), projection, null, null, null);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            // An empty cursor leaves the screen as it is, but the view is still tracked.
            if (cursor.moveToFirst()) {
                CursorHelper c = new CursorHelper(cursor);
                setTitle(c.getString("name"));
                mapImageView.setImageURL(c.getString("map_image_url"));
            }

            trackView();
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
        }
    }

    /**
     * Loads the location the map was opened for and shows its name.
     */
    class LocationLoader implements LoaderManager.LoaderCallbacks<Cursor> {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            String[] projection = new String[] {"_id", "name"};
            return new CursorLoader(SiteMapActivity.this, LocationProvider.getContentUri(getActiveGathering().getId(), locationId), projection, null, null, null);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            String name = cursor.moveToFirst() ? cursor.getString(1) : null;
            locationNameView.setVisibility(TextUtils.isEmpty(name) ? View.GONE : View.VISIBLE);
            locationNameView.setText(name);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
        }
    }
}
