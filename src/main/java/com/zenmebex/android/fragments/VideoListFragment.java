/*
 * Lists the active gathering's videos with thumbnail, name and subhead, and opens VideoActivity
 * for a tapped row. onCreate builds a SimpleCursorAdapterLoader on the video content URI,
 * supplying its adapter, view binder and column list, and sets the adapter on the list.
 * onActivityCreated then starts that loader. The view binder draws thumbnails itself and hides any
 * field with no value.
 */
package com.zenmebex.android.fragments;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;

import com.zenmebex.android.R;
import com.zenmebex.android.SupportListFragment;
import com.zenmebex.android.activities.VideoActivity;
import com.zenmebex.android.data.ColoredCursorAdapter;
import com.zenmebex.android.data.configuration.ColorMap;
import com.zenmebex.android.data.loaders.SimpleCursorAdapterLoader;
import com.zenmebex.android.data.providers.VideoProvider;
import com.zenmebex.android.widget.WebImageView;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VideoListFragment extends SupportListFragment {
  SimpleCursorAdapterLoader adapterLoader;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    adapterLoader = new SimpleCursorAdapterLoader(getActivity(), R.layout.video_list_item,
                                                  VideoProvider.getContentUri(getGathering().getId())) {
      @Override
      protected SimpleCursorAdapter createAdapter(Context context, int layout) {
        // uiBindFrom and the view id array pair up by index: thumbnail_url to thumbnail, name to
        // title, subhead to subtitle.
        String[] uiBindFrom = {"thumbnail_url", "name", "subhead"};
        Map<Integer, ColorMap.TextColor> uiBindTextColors = new HashMap<Integer, ColorMap.TextColor>();
        uiBindTextColors.put(R.id.title, ColorMap.TextColor.PRIMARY);
        uiBindTextColors.put(R.id.subtitle, ColorMap.TextColor.SECONDARY);
        return new ColoredCursorAdapter(getGatheringDesign().getColors(), uiBindTextColors, context, layout,
                                        uiBindFrom, new int[] {R.id.thumbnail, R.id.title, R.id.subtitle});
      }

      @Override
      protected SimpleCursorAdapter.ViewBinder createViewBinder() {
        return new SimpleCursorAdapter.ViewBinder() {
          @Override
          public boolean setViewValue(View view, Cursor c, int columnIndex) {
            // Returning true means the adapter does no default binding for the thumbnail; a null
            // URL hides the image instead of loading one.
            if (view.getId() == R.id.thumbnail) {
              String url = c.getString(columnIndex);
              if (url != null) {
                ((WebImageView) view).setImageURL(url);
                view.setVisibility(View.VISIBLE);
              } else {
                view.setVisibility(View.GONE);
              }
              return true;
            }

            // Text views only get their visibility set here: a null or empty value hides them, and
            // returning false lets the adapter still set the text.
            view.setVisibility(!TextUtils.isEmpty(c.getString(columnIndex)) ? View.VISIBLE : View.GONE);
            return false;
          }
        };
      }

      @Override
      protected void prepareQuery(Bundle args, List<String> columns, List<String> where, List<String> whereArgs,
                                  List<String> orderBy) {
        // Only columns are given, with no filter or ordering; "_id" is needed by the cursor
        // adapter and supplies the row id used on click.
        columns.addAll(Arrays.asList(new String[] {"_id", "thumbnail_url", "name", "subhead"}));
      }
    };

    setListAdapter(adapterLoader.getAdapter());
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Null args are enough because prepareQuery never reads them.
    getLoaderManager().initLoader(generateLoaderId(), null, adapterLoader);
  }

  @Override
  public void onListItemClick(ListView l, View v, int position, long id) {
    Intent intent = new Intent(getActivity(), VideoActivity.class);
    // The row id comes from the "_id" column and is passed as "video_id".
    intent.putExtra("video_id", id);
    startActivity(intent);
  }
}
