/*
 * Loads one member profile row and builds its field views into fixed group containers.
 * onCreateLoader projects one column per field descriptor. onLoadFinished then does four things in
 * order: in view mode it colors the group labels; it clears and hides every group; it has each
 * descriptor add and bind its own view, passing null data when no row came back; and it reveals
 * only the groups that received children, together with their labels. hasProfile reports the
 * outcome of the latest load.
 */
package com.zenmebex.android.data.loaders;

import static com.zenmebex.android.data.configuration.ColorMap.TextColor.SECONDARY;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenmebex.android.Activity;
import com.zenmebex.android.R;
import com.zenmebex.android.data.configuration.ColorMap.TextColor;
import com.zenmebex.android.data.providers.MemberProfileProvider;
import com.zenmebex.android.descriptors.FieldDescriptor;
import com.zenmebex.android.util.CursorHelper;
import com.zenmebex.android.util.UI;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MemberProfileLoader implements LoaderManager.LoaderCallbacks<Cursor> {

  final Activity activity;
  final boolean isEditView;
  private ViewGroup container;
  final List<? extends FieldDescriptor> fieldDescriptors;
  final long gatheringId;
  /**
   * Stays null until the first onLoadFinished, after which it is true or false.
   */
  private Boolean profileFound;

  /**
   * Maps each group container id to its label id. The unlabeled group maps to null, so the loops
   * skip any label for it.
   */
  static final Map<Integer, Integer> fieldGroups = new HashMap<Integer, Integer>();
  static {
    fieldGroups.put(R.id.unlabeled_fields, null);
    fieldGroups.put(R.id.basic_fields, R.id.basic_fields_label);
    fieldGroups.put(R.id.professional_fields, R.id.professional_fields_label);
    fieldGroups.put(R.id.personal_fields, R.id.personal_fields_label);
    fieldGroups.put(R.id.involvement_fields, R.id.involvement_fields_label);
    fieldGroups.put(R.id.family_fields, R.id.family_fields_label);
  }

  public MemberProfileLoader(Activity activity, boolean isEditView, ViewGroup container, List<? extends FieldDescriptor> fieldDescriptors, long gatheringId) {
    this.activity = activity;
    this.isEditView = isEditView;
    this.container = container;
    this.fieldDescriptors = fieldDescriptors;
    this.gatheringId = gatheringId;
  }

  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    // Columns follow descriptor order. The query has no selection, arguments or sort, and only the
    // first returned row is used.
    String[] columns = new String[fieldDescriptors.size()];
    for (int i = 0; i < fieldDescriptors.size(); i++) {
      columns[i] = fieldDescriptors.get(i).getColumnName();
    }
    return new CursorLoader(activity, MemberProfileProvider.getContentUri(gatheringId), columns, null, null, null);
  }

  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
    // Labels are styled only when the screen is not an edit view. The accent is derived from the
    // design's "bg" color and then given alpha 190.
    if (!isEditView) {
      int bgColor = activity.getGatheringDesign().getColors().getColor("bg");
      int accentColor = UI.offsetColor(bgColor, 0.1f, UI.isLightColor(bgColor));
      accentColor = UI.setColorAlpha(accentColor, 190);

      TextView basicLabel = ((TextView) container.findViewById(R.id.basic_fields_label));
      TextView professionalLabel = (TextView) container.findViewById(R.id.professional_fields_label);
      TextView personalLabel = (TextView) container.findViewById(R.id.personal_fields_label);
      TextView involvementLabel = (TextView) container.findViewById(R.id.involvement_fields_label);
      TextView familyLabel = (TextView) container.findViewById(R.id.family_fields_label);

      basicLabel.setBackgroundColor(accentColor);
      professionalLabel.setBackgroundColor(accentColor);
      personalLabel.setBackgroundColor(accentColor);
      involvementLabel.setBackgroundColor(accentColor);
      familyLabel.setBackgroundColor(accentColor);

      Map<TextView, TextColor> textColors = new HashMap<TextView, TextColor>();
      textColors.put(basicLabel, SECONDARY);
      textColors.put(professionalLabel, SECONDARY);
      textColors.put(personalLabel, SECONDARY);
      textColors.put(involvementLabel, SECONDARY);
      textColors.put(familyLabel, SECONDARY);
      UI.setTextColors(activity.getGatheringDesign().getColors(), textColors);
    }
    // Clearing every group before rebinding means a repeated load replaces the earlier views
    // instead of adding to them.
    for (Map.Entry<Integer, Integer> group : fieldGroups.entrySet()) {
      ViewGroup groupContainer = (ViewGroup) container.findViewById(group.getKey());
      groupContainer.setVisibility(View.GONE);
      groupContainer.removeAllViews();
      if (group.getValue() != null) {
        container.findViewById(group.getValue().intValue()).setVisibility(View.GONE);
      }
    }

    // When no row exists, descriptors still add their views, but with null data, and profileFound
    // is set to false.
    if (cursor.moveToFirst()) {
      profileFound = true;
      CursorHelper cursorHelper = new CursorHelper(cursor);
      for (FieldDescriptor fieldDescriptor : fieldDescriptors) {
        fieldDescriptor.addAndBindView(activity, activity.getGatheringDesign(), container, cursorHelper, false);
      }
    } else {
      profileFound = false;
      for (FieldDescriptor fieldDescriptor : fieldDescriptors) {
        fieldDescriptor.addAndBindView(activity, activity.getGatheringDesign(), container, null, false);
      }
    }

    // A group and its label become visible only if at least one descriptor added a view to that
    // group.
    for (Map.Entry<Integer, Integer> group : fieldGroups.entrySet()) {
      ViewGroup groupContainer = (ViewGroup) container.findViewById(group.getKey());
      if (groupContainer.getChildCount() > 0) {
        groupContainer.setVisibility(View.VISIBLE);
        if (group.getValue() != null) {
          container.findViewById(group.getValue().intValue()).setVisibility(View.VISIBLE);
        }
      }
    }
  }

  @Override
  public void onLoaderReset(Loader<Cursor> loader) {}

  public Boolean hasProfile() {
    return profileFound;
  }
}
