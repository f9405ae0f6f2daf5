/*
 * Builds rows of tappable feature buttons inside view groups and keeps their badges current from
 * cursor loaders. setButtons inflates one button per feature into a group, records it in two maps
 * (one keyed by view group, one by feature) and starts a loader keyed by the feature's hash code
 * when the feature supplies a badge loader. The loader callbacks turn that id back into a feature
 * through the per-feature map and write the first cursor value to each of its buttons, so a
 * feature shown in several groups gets the same badge everywhere. Tapping a button first
 * broadcasts a feature switch locally, then opens the feature's activity.
 */
package com.zenmebex.android.widget;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenmebex.android.R;
import com.zenmebex.android.activities.FeatureActivity;
import com.zenmebex.android.data.configuration.Feature;
import com.zenmebex.android.data.configuration.Gathering;
import com.zenmebex.android.util.BroadcastUtils;
import com.zenmebex.android.util.UI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FeatureButtonManager implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Holds the inflated views of one feature's button; a single feature can have several of
     * these, one per view group it is shown in.
     */
    class FeatureButton {
        /**
         * When true, onCreate breaks the label after each ampersand, slash or backslash.
         */
        final boolean hardWrap;
        final Feature feature;
        final View featureView;
        final ImageView iconView;
        final TextView labelView;
        final TextView badgeView;

        public FeatureButton(Feature feature, View featureView, boolean hardWrap) {
            this.feature = feature;
            this.featureView = featureView;

            this.hardWrap = hardWrap;

            iconView = (ImageView) featureView.findViewById(R.id.icon);
            labelView = (TextView) featureView.findViewById(R.id.label);
            badgeView = (TextView) featureView.findViewById(R.id.badge);

            // The local broadcast carries only the switch action and is sent before the new
            // activity starts; the feature's id travels in the activity intent's feature_id extra.
            featureView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(FeatureActivity.ACTION_SWITCH_FEATURE);
                    BroadcastUtils.sendLocal(context, broadcastIntent);

                    Intent featureIntent = new Intent(context, FeatureButton.this.feature.getActivityClass());
                    featureIntent.putExtra("feature_id", FeatureButton.this.feature.getId());
                    context.startActivity(featureIntent);
                }
            });
        }

        /**
         * Null or empty hides the badge view entirely; onLoadFinished passes null for an empty
         * cursor or a count of "0".
         */
        void setBadgeLabel(String label) {
            if (TextUtils.isEmpty(label)) {
                badgeView.setVisibility(View.GONE);
            }
            else {
                badgeView.setText(label);
                badgeView.setVisibility(View.VISIBLE);
            }
        }

        FeatureButton onCreate() {
            if (iconView != null) {
                iconView.setImageResource(feature.getIconResourceId());
            }
            String label = feature.getLabel();
            if (hardWrap) {
                // Each ampersand, slash or backslash, plus one optional following space, becomes
                // that character and a line break, so "Maps & Directions" is shown as "Maps &"
                // over "Directions".
                label = label.replaceAll("([&/\\\\]) ?", "$1\n");
            }

            labelView.setText(label);

            return this;
        }
    }

    final Context context;
    final LayoutInflater layoutInflater;
    final LoaderManager loaderManager;
    final Gathering gathering;

    /**
     * Buttons currently shown in each view group, in feature order; setButtons uses it to undo an
     * earlier call on the same group.
     */
    Map<ViewGroup, List<FeatureButton>> viewGroupButtonListMap;
    /**
     * Buttons for each feature across all groups; its keys are also the table that getFeature
     * scans to turn a loader id back into a feature.
     */
    Map<Feature, List<FeatureButton>> featureButtonListMap;

    public FeatureButtonManager(Context context, Gathering gathering, LoaderManager loaderManager, LayoutInflater layoutInflater) {
        this.context = context;
        this.gathering = gathering;
        this.loaderManager = loaderManager;
        this.layoutInflater = layoutInflater;

        viewGroupButtonListMap = new HashMap<ViewGroup, List<FeatureButton>>();
        featureButtonListMap = new HashMap<Feature, List<FeatureButton>>();
    }

    public List<FeatureButton> setButtons(List<? extends Feature> features, ViewGroup viewGroup, int featureLayoutResId, int alpha, int labelColor, boolean colorIcons) {
        return setButtons(features, viewGroup, featureLayoutResId, alpha, labelColor, colorIcons, true);
    }

    public List<FeatureButton> setButtons(List<? extends Feature> features, ViewGroup viewGroup, int featureLayoutResId, int alpha, int labelColor, boolean colorIcons, boolean hideLastSeparator) {
        return setButtons(features, viewGroup, featureLayoutResId, alpha, labelColor, colorIcons, hideLastSeparator, false);
    }

    /**
     * Replaces whatever buttons this manager put in viewGroup before. The returned list is the one
     * stored in the map, so a later call on the same group clears and refills that same list.
     */
    public List<FeatureButton> setButtons(List<? extends Feature> features, ViewGroup viewGroup, int featureLayoutResId, int alpha, int labelColor, boolean colorIcons, boolean hideLastSeparator, boolean hardWrap) {
        List<FeatureButton> featureViewGroupList = viewGroupButtonListMap.get(viewGroup);
        if (featureViewGroupList == null) {
            featureViewGroupList = new ArrayList<FeatureButton>(7);
            viewGroupButtonListMap.put(viewGroup, featureViewGroupList);
        } else {
            // Remove the corresponding feature button from the feature button list map.
            for (FeatureButton button : featureViewGroupList) {
                // Old buttons must also leave their feature's list, or later badge updates would
                // keep writing to views no longer in the group.
                getFeatureButtonList(button.feature).remove(button);
            }
            featureViewGroupList.clear();
            viewGroup.removeAllViews();
        }

        for (Feature feature : features) {
            // Inflated without attaching, so layout params come from viewGroup while the addView
            // call below decides placement.
            View featureView = layoutInflater.inflate(featureLayoutResId, viewGroup, false);
            viewGroup.addView(featureView);

            FeatureButton featureButton = new FeatureButton(feature, featureView, hardWrap).onCreate();

            UI.setImageAlpha(featureButton.iconView, alpha);
            featureButton.labelView.setTextColor(labelColor);

            if (colorIcons) {
                // mutate gives this icon its own drawable state, so the tint does not spread to
                // other views that use the same resource.
                Drawable dr = featureButton.iconView.getDrawable().mutate();
                dr.setColorFilter(labelColor, PorterDuff.Mode.SRC_ATOP);
            }

            featureViewGroupList.add(featureButton);
            getFeatureButtonList(feature).add(featureButton);

            // The last list element is the button just added; each separator is colored from
            // labelColor with alpha 70, and after the loop the final one may be hidden.
            View separatorLine = featureViewGroupList.get(featureViewGroupList.size() - 1).featureView.findViewById(R.id.separator_line);
            int separatorLinColor = UI.setColorAlpha(labelColor, 70);
            separatorLine.setBackgroundColor(separatorLinColor);

            // If a loader with this id already exists, initLoader reuses it and delivers its last
            // result again, so new buttons get the current badge without a new query. Features
            // without a badge get no loader (support-loader 28 refuses a null one).
            if (feature.createBadgeLoader(context, gathering) != null)
                loaderManager.initLoader(feature.hashCode(), null, this);
        }

        // Hide separator for the last button.
        if (hideLastSeparator && !featureViewGroupList.isEmpty()) {
            FeatureButton lastButton = featureViewGroupList.get(featureViewGroupList.size() - 1);
            View separator = lastButton.featureView.findViewById(R.id.separator_line);
            if (separator != null) {
                separator.setVisibility(View.GONE);
            }
        }

        return featureViewGroupList;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        // Called by the loader manager for an id started in setButtons; getFeature throws if no
        // feature with buttons has that hash code.
        Feature feature = getFeature(id);
        return feature.createBadgeLoader(context, gathering);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        String label = null;
        // Only the first column of the first row is read; an empty cursor leaves label null, which
        // hides the badge.
        if (cursor.moveToFirst()) {
            label = cursor.getString(0);
        }

        // A count of "0" is shown as no badge rather than as a zero.
        if ("0".equals(label)) {
            label = null;
        }

        Feature feature = getFeature(cursorLoader.getId());
        // Updates every button of this feature in all view groups at once.
        for (FeatureButton button : featureButtonListMap.get(feature)) {
            button.setBadgeLabel(label);
        }
    }

    /**
     * Nothing is cleared on reset, so buttons keep their last badge text.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {

    }

    /**
     * Creates and stores an empty list on first use, so callers can add or remove without a null
     * check.
     */
    List<FeatureButton> getFeatureButtonList(Feature feature) {
        List<FeatureButton> featureButtonList = featureButtonListMap.get(feature);
        if (featureButtonList == null) {
            featureButtonList = new ArrayList<FeatureButton>(2);
            featureButtonListMap.put(feature, featureButtonList);
        }

        return featureButtonList;
    }

    /**
     * Linear scan over features that have had buttons, matching by hashCode, the same value
     * setButtons used as the loader id.
     */
    Feature getFeature(int loaderId) {
        for (Feature feature : featureButtonListMap.keySet()) {
            if (feature.hashCode() == loaderId) {
                return feature;
            }
        }

        throw new IllegalStateException("No Feature has been associated with the loader id. This should not happen!");
    }
}
