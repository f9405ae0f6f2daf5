/*
 * Supplies the query columns, sort order and image binding for member lists, and leaves
 * createAdapter to subclasses. The projection adds a correlated subquery that joins each member's
 * listable category terms with " | ". One stateless static binder serves every instance. It hides
 * each bound view whose value is null or empty, but takes over binding only for the member image.
 * Clicking a row opens the member screen for that row's id.
 */
package com.zenmebex.android.data.loaders;

import static com.zenmebex.android.data.configuration.ColorMap.TextColor.PRIMARY;
import static com.zenmebex.android.data.configuration.ColorMap.TextColor.SECONDARY;
import static com.zenmebex.android.data.configuration.ColorMap.TextColor.TERTIARY;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter.ViewBinder;
import android.text.TextUtils;
import android.view.View;

import com.zenmebex.android.R;
import com.zenmebex.android.activities.MemberActivity;
import com.zenmebex.android.data.configuration.ColorMap.TextColor;
import com.zenmebex.android.data.configuration.Gathering;
import com.zenmebex.android.data.providers.MemberProvider;
import com.zenmebex.android.widget.WebImageView;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class MemberListLoader extends SimpleCursorAdapterLoader {
  public static final String[] MEMBER_PROJECTION = {
    "members._id",
    "image_url",
    "last_name",
    "full_name",
    "organization",
    "job_title",
    "(SELECT GROUP_CONCAT(term_name, ' | ') FROM (SELECT terms.name AS term_name FROM members_terms JOIN terms ON members_terms.term_id = terms._id JOIN categories ON terms.category_id = categories._id WHERE categories.listable = 1 AND members_terms.member_id = members._id)) AS listable_category_terms",
  };
  /**
   * Paired with MEMBER_VIEW_IDS by index, so image_url goes to member_image, full_name goes to
   * list_name, and so on.
   */
  public static final String[] MEMBER_DISPLAY_COLUMNS = {"image_url", "full_name", "organization", "job_title", "listable_category_terms"};
  public static final int[] MEMBER_VIEW_IDS = {R.id.member_image, R.id.list_name, R.id.list_organization, R.id.list_job_title, R.id.member_list_category_terms};
  public static final Map<Integer, TextColor> MEMBER_LIST_TEXT_COLORS = new HashMap<Integer, TextColor>();
  /**
   * Holds no state, so one shared instance can serve every loader.
   */
  public static final ViewBinder MEMBER_VIEW_BINDER = new ViewBinder() {
    @Override
    public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
      boolean viewBound = false;
      String imageUrl = cursor.getString(columnIndex);
      // Runs for every bound view, not only the image. Example: an empty organization hides
      // list_organization. The binder then returns false, so the adapter still sets that view's
      // text.
      view.setVisibility(TextUtils.isEmpty(imageUrl) ? View.GONE : View.VISIBLE);

      if (view.getId() == R.id.member_image) {
        ((WebImageView) view).setImageURL(imageUrl);
        viewBound = true;
      }

      return viewBound;
    }
  };

  static {
    MEMBER_LIST_TEXT_COLORS.put(R.id.list_name, PRIMARY);
    MEMBER_LIST_TEXT_COLORS.put(R.id.list_organization, SECONDARY);
    MEMBER_LIST_TEXT_COLORS.put(R.id.list_job_title, SECONDARY);
    MEMBER_LIST_TEXT_COLORS.put(R.id.member_list_category_terms, TERTIARY);
  }

  public MemberListLoader(Context context, Gathering gathering) {
    // The content URI is derived from the gathering's id.
    super(context, R.layout.member_list_item, MemberProvider.getContentUri(gathering.getId()));
  }

  @Override
  protected void prepareQuery(Bundle arguments, List<String> columns, List<String> where, List<String> selectionArgs, List<String> sortColumn) {
    columns.addAll(Arrays.asList(MEMBER_PROJECTION));
    // Sorts by the provider's sort_name column.
    sortColumn.add("sort_name");
  }

  @Override
  protected ViewBinder createViewBinder() {
    return MEMBER_VIEW_BINDER;
  }

  /**
   * Passes the row id as a long "member_id" extra and starts the activity from the stored context.
   */
  public void onMemberClicked(long itemId) {
    Intent memberActivity = new Intent(context, MemberActivity.class);
    memberActivity.putExtra("member_id", itemId);
    context.startActivity(memberActivity);
  }

}
