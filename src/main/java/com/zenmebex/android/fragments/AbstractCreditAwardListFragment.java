/*
 * Base for credit award lists. Its loader queries the gathering's credit awards newest first, with
 * a summed amount and an "amount|label" list per row, and its view binder formats the amount and
 * shows a colored breakdown of credit types only when a row holds more than one. The helpers build
 * per-day totals for a chart header: eventDays seeds every distinct event day with 0.0,
 * awardedCredits adds each row's sum to its day, and loadChartData passes the result to the header
 * that addChartView installs. Subclasses supply query pieces and may react to finished loads.
 */
package com.zenmebex.android.fragments;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zenmebex.android.R;
import com.zenmebex.android.SupportListFragment;
import com.zenmebex.android.data.ColoredCursorAdapter;
import com.zenmebex.android.data.configuration.ColorMap;
import com.zenmebex.android.data.configuration.MyCreditsFeature;
import com.zenmebex.android.data.loaders.SimpleCursorAdapterLoader;
import com.zenmebex.android.data.providers.CreditAwardProvider;
import com.zenmebex.android.data.providers.EventProvider;
import com.zenmebex.android.util.CursorHelper;
import com.zenmebex.android.util.Strings;
import com.zenmebex.android.widget.CreditChartView;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

abstract public class AbstractCreditAwardListFragment extends SupportListFragment {

  /**
   * Maps each row view id to the text color role that ColoredCursorAdapter applies from the
   * design's colors.
   */
  public static final Map<Integer, ColorMap.TextColor> TEXT_COLORS = new HashMap<>();
  static {
    TEXT_COLORS.put(R.id.amount, ColorMap.TextColor.SECONDARY);
    TEXT_COLORS.put(R.id.event_name, ColorMap.TextColor.PRIMARY);
    TEXT_COLORS.put(R.id.awarded_at, ColorMap.TextColor.TERTIARY);
  }

  protected SimpleCursorAdapterLoader listLoader;
  protected int loaderId;

  abstract protected void prepareQuery(
    final Bundle bundle,
    final List<String> fields,
    final List<String> conditions,
    final List<String> conditionValues,
    final List<String> orderClauses
  );

  /**
   * Empty hook that runs after the loader's own onLoadFinished; subclasses override it to use the
   * result, for example to fill the chart.
   */
  protected void onLoadFinished(final Loader<Cursor> loader, final Cursor result) {
  }

  /**
   * Assigned by addChartView; loadChartData writes to it, so addChartView has to run first.
   */
  protected CreditChartView headerView;

  @Override
  public void onCreate(Bundle state) {
    super.onCreate(state);

    final ColorMap colors = getGatheringDesign().getColors();

    listLoader = new SimpleCursorAdapterLoader(getActivity(), R.layout.my_credit_list_item, CreditAwardProvider.getContentUri(getGathering().getId())) {
      @Override
      protected SimpleCursorAdapter createAdapter(Context context, int layoutID) {
        // These columns are bound, in order, to the four view ids passed below.
        String[] uiBindFrom = { "event_name", "amount_sum", "display_awarded_at", "credit_types" };

        return new ColoredCursorAdapter(
          colors,
          TEXT_COLORS,
          context, layoutID, null,
          uiBindFrom,
          new int[] { R.id.event_name, R.id.amount, R.id.awarded_at, R.id.credit_types }
        ) {

          @Override
          public void bindView(View view, Context context, Cursor cursor) {
            super.bindView(view, context, cursor);
          }

        };
      }

      @Override
      protected SimpleCursorAdapter.ViewBinder createViewBinder() {
        return new SimpleCursorAdapter.ViewBinder() {

          @Override
          public boolean setViewValue(View view, Cursor cursor, int i) {

            if(view.getId() == R.id.amount) {
              final double amountSum = cursor.getDouble(i);
              ((TextView) view).setText(String.format("%.2f", amountSum));
              return true;
            } else if(view.getId() == R.id.credit_types) {
              final String creditTypes = cursor.getString(i);
              // Entries are separated by the literal "||" from GROUP_CONCAT. For example,
              // "1|Ethics||2|Law" gives two entries and is shown, while "1|Ethics" gives one and
              // is hidden.
              final String[] types = creditTypes.split("\\|\\|");
              if(types.length > 1) {
                SpannableString creditTypesSpannableString = new Strings().buildCreditTypes(creditTypes, getGatheringDesign().getColors());
                ((TextView) view).setText(creditTypesSpannableString, TextView.BufferType.SPANNABLE);
                view.setVisibility(View.VISIBLE);
              } else {
                // A recycled row hidden here is made visible again when rebound with two or more entries.
                view.setVisibility(View.GONE);
              }

              // Returning true tells SimpleCursorAdapter the view is already bound; false lets it
              // apply its default binding.
              return true;
            } else {

              return false;
            }
          }
        };
      }

      @Override
      protected void prepareQuery(Bundle bundle, List<String> fields, List<String> conditions, List<String> conditionValues, List<String> orderClauses) {
        // Inserted at index 0 so newest-first ordering takes precedence over any ordering already
        // present or added later by subclasses.
        orderClauses.add(0, "awarded_at DESC");

        // event_day is looked up from events by the award's event id for the chart, amount is cast
        // to float so text amounts add numerically, and credit_types joins each "amount|label"
        // pair with "||".
        fields.addAll(Arrays.asList(
          "_id", "label", "event_name",
          "(SELECT day FROM events WHERE events._id = credit_awards.event_id LIMIT 1) AS event_day",
          "SUM(CAST(amount AS float)) AS amount_sum",
          "display_awarded_at",
          "(SELECT GROUP_CONCAT(amount || '|' || label, '||')) AS credit_types"
        ));
        // The subclass adds its pieces after the base fields and ordering are in place.
        AbstractCreditAwardListFragment.this.prepareQuery(bundle, fields, conditions, conditionValues, orderClauses);
      }

      @Override
      public void onLoadFinished(Loader<Cursor> loader, Cursor result) {
        super.onLoadFinished(loader, result);
        AbstractCreditAwardListFragment.this.onLoadFinished(loader, result);
      }
    };

  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    getListView().setDivider(null);
    getListView().setDividerHeight(0);
  }

  @Override
  public void onActivityCreated(Bundle state) {
    super.onActivityCreated(state);

    setListAdapter(null);

    Bundle args = getArguments();
    loaderId = generateLoaderId();

    getLoaderManager().initLoader(loaderId, args, listLoader);

    // The adapter is attached here, after initLoader, rather than in onCreate as the other lists
    // do.
    setListAdapter(listLoader.getAdapter());
  }

  /**
   * Returns the gathering's distinct event days in start order, each mapped to 0.0. The
   * LinkedHashMap keeps that order, and days without awards still appear in the chart.
   */
  protected Map<String, Double> eventDays() {
    Map<String, Double> daysHash = new LinkedHashMap<>();
    Cursor cursor = getActivity().getContentResolver().query(
            EventProvider.getContentUri(getGathering().getId()),
            new String[] {"DISTINCT day"},
            null, null,
            "sort_starts_at ASC"
    );

    // The days are read into a list before the cursor is closed.
    List<String> days = new CursorHelper(cursor).getStringArray("day");

    if (cursor != null) {
      cursor.close();
    }

    for (String day : days){
      daysHash.put(day, 0.0);
    }

    return daysHash;
  }

  /**
   * Adds each row's amount_sum to its event_day entry and returns the same map it was given. For
   * example, {Mon: 0.0} with rows (Mon, 1.5) and (Mon, 2.0) gives Mon 3.5. Reading starts from the
   * cursor's current position, and each row's day must already be a key, since its current total
   * is unboxed before the add.
   */
  protected Map<String, Double> awardedCredits(Cursor cursor, Map<String, Double> daysHash){

    while(cursor != null && cursor.moveToNext()){
      CursorHelper c = new CursorHelper(cursor);
      String eventDay = c.getString("event_day");
      Double creditAward = c.getDouble("amount_sum");
      Double dayCredit = daysHash.get(eventDay);
      daysHash.put(eventDay, dayCredit + creditAward);
    }

    return daysHash;
  }

  protected void addChartView(LayoutInflater inflater, View view){
    assert view != null;
    ListView listView = (ListView) view.findViewById(android.R.id.list);
    // Passing false inflates the header without attaching it, because addHeaderView attaches it to
    // the list.
    headerView = (CreditChartView ) inflater.inflate(R.layout.chart_header_view, listView, false);
    listView.addHeaderView(headerView);
  }

  protected void loadChartData(Cursor cursor){

    MyCreditsFeature feature = getGatheringConfiguration().getFeatures().get("my_credits", MyCreditsFeature.class);

    String maxCredits = feature.getMaximumCredits();
    Bundle args = getArguments();
    ColorMap colorMap = getGatheringDesign().getColors();

    // A "labelCondition" argument, when present, overrides the feature's credits label.
    String subtitle = args != null && args.getString("labelCondition") != null
            ? args.getString("labelCondition")
            : feature.getCreditsLabel();

    // A maximum of "40" gives "of 40 max credits"; without a maximum, the subtitle text is null.
    String r = maxCredits != null
            ? String.format("of %s max credits", maxCredits)
            : null;

    // A fresh day map is built on each call and then filled from the cursor.
    final Map<String, Double> daysHash = awardedCredits(cursor, eventDays());
    headerView.setTitle(colorMap, daysHash, subtitle);
    headerView.setSubTitle(colorMap, r);
    headerView.setLineChart(colorMap, daysHash);
  }
}
