package com.zenmebex.android.fragments;

import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;

import com.zenmebex.android.R;
import com.zenmebex.android.activities.SurveyActivity;
import com.zenmebex.android.data.ColoredCursorAdapter;
import com.zenmebex.android.data.configuration.ColorMap;
import com.zenmebex.android.data.providers.SurveyProvider;

import java.util.HashMap;
import java.util.Map;

/**
 * Lists the gathering's general surveys by position; tapping one opens SurveyActivity for that
 * survey with no event.
 */
public class SurveyListFragment extends BasicListFragment {
    @Override
    public ColoredCursorAdapter createListAdapter() {
        String[] uiBindFrom = new String[]{"name"};
        int[] uiBindTo = new int[]{R.id.title};
        Map<Integer, ColorMap.TextColor> textColors = new HashMap<Integer, ColorMap.TextColor>();
        textColors.put(R.id.title, ColorMap.TextColor.PRIMARY);

        return new ColoredCursorAdapter(getGatheringDesign().getColors(), textColors, getActivity(), R.layout.basic_list_item, null, uiBindFrom, uiBindTo);
    }

    @Override
    public Intent getListItemClickIntent(long id) {
        // No event_id extra is put, so SurveyActivity stores the answers as standalone ones.
        Intent intent = new Intent(getActivity(), SurveyActivity.class);
        intent.putExtra("survey_id", id);
        return intent;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String[] projection = new String[] {
            "_id",
            "name"
        };

        // Surveys that are not general belong to events and are answered from the event screen.
        return new CursorLoader(getActivity(), SurveyProvider.getContentUri(getGathering().getId()), projection, "general = ?", new String[] {"1"}, "position");
    }
}
