/*
 * Home screen that lists the app's gatherings and handles visitor login and logout. Each onResume
 * rebuilds the layout, shows the banner and login state, and registers a receiver that redraws the
 * list when the app configuration changes. It then clears the active gathering, draws the list,
 * sends a page view and broadcasts ACTION_LIST_GATHERINGS, which makes any open FeatureActivity
 * finish. displayGatheringList splits the gatherings into home, current, future and past sections,
 * each on a rounded background tinted with one derived color. onPause unregisters the receiver
 * that onResume registered, so the two calls stay paired.
 */
package com.zenmebex.android.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenmebex.android.Activity;
import com.zenmebex.android.Identification;
import com.zenmebex.android.R;
import com.zenmebex.android.data.configuration.AppConfiguration;
import com.zenmebex.android.data.configuration.AppDesign;
import com.zenmebex.android.data.configuration.ColorMap;
import com.zenmebex.android.data.configuration.Gathering;
import com.zenmebex.android.util.ApiCompatability;
import com.zenmebex.android.util.UI;
import com.zenmebex.android.util.UserTracker;
import com.zenmebex.android.widget.StaticListView;
import com.zenmebex.android.widget.WebImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class GatheringListActivity extends Activity implements StaticListView.OnListItemClickListener {

  /*
           Configuration Receiver
  */

  BroadcastReceiver configurationChangedReceiver;

  /**
   * FeatureActivity listens for this action and finishes when it arrives.
   */
  public static final String ACTION_LIST_GATHERINGS = GatheringListActivity.class.getCanonicalName() + ".ACTION_LIST_GATHERINGS";

  @Override
  protected AppDesign getCurrentDesign() {
    return getAppDesign();
  }

  @Override
  protected void onResume() {
    // The layout is inflated on every resume, so all views and view fields below are fresh each
    // time.
    setContentView(R.layout.gathering_list);
    applyDesignCustomizations();
    WebImageView bannerImageView = ((WebImageView) findViewById(R.id.banner_image));
    UI.scaleToImageViewWidth(bannerImageView);
    if (getAppConfiguration().getBannerImage() != null) {
      bannerImageView.setImageURL(getAppConfiguration().getBannerImage().getUrl());
    }
    // The login and logout views are looked up and switched only when visitor authentication is
    // possible; otherwise the layout's own visibility stands. Exactly one of them is shown,
    // depending on whether the identification is authenticated.
    if (getGDApplication().canAuthenticateVisitor()) {
      logoutView = findViewById(R.id.identification_view);
      loginView = findViewById(R.id.login_view);
      loggedInLabel = (TextView) findViewById(R.id.identification_label);
      logoutView.setVisibility(View.GONE);
      loginView.setVisibility(View.GONE);
      Identification identification = getGDApplication().getIdentification();
      if (identification.isAuthenticated()) {
        logoutView.setVisibility(View.VISIBLE);
        loggedInLabel.setText("Logged In As: " + identification.getLogin());
      } else {
        loginView.setVisibility(View.VISIBLE);
      }
    }
    // A new receiver is made on each resume; because onPause unregisters it, only one is
    // registered at a time.
    configurationChangedReceiver = new BroadcastReceiver() {

      @Override
      public void onReceive(Context context, Intent intent) {
        displayGatheringList();
      }
    };

    registerLocalBroadcastReceiver(configurationChangedReceiver, new IntentFilter(AppConfiguration.ACTION_CHANGED));
    getGDApplication().setActiveGathering(null);

    displayGatheringList();
    UserTracker.pageView("gatherings/index", "Gatherings", String.format("/apps/%d/gatherings", 783));

    // Sent after the list is drawn, so feature screens still in the back stack close.
    sendLocalBroadcast(new Intent(ACTION_LIST_GATHERINGS));
    super.onResume();
  }

  @Override
  protected void onActiveGatheringChanged() {

  }

  @Override
  protected void onPause() {
    unregisterLocalBroadcastReceiver(configurationChangedReceiver);
    super.onPause();
  }

  @Override
  public void onListItemClick(StaticListView list, View view, int position, long id) {
    // Every adapter here holds Gathering objects, so the cast matches whichever section was
    // tapped.
    Gathering gathering = (Gathering) list.getItemAtPosition(position);
    startGatheringActivity(gathering);
  }

  /**
   * Redraws all four sections from the current app configuration; it is called on resume and again
   * on each configuration change broadcast.
   */
  public void displayGatheringList() {

    ColorMap colors = getCurrentDesign().getColors();

    // The < 0 test relies on ARGB packing: a color whose alpha byte is 0x80 or more, such as
    // 0xFF202020, is negative as a Java int and is used directly. Any other value falls back to
    // "bg", offset by 0.1 in a direction chosen by whether that color is light.
    int embedBackgroundColor = colors.getColor("embed_background");
    int renderColor = colors.getColor("bg");

    // a set embed background color is used as is, otherwise the background is offset
    if (embedBackgroundColor < 0) {
      renderColor = embedBackgroundColor;
    } else {
      renderColor = UI.offsetColor(renderColor, 0.1f, UI.isLightColor(renderColor));
    }

    // A copy, so the sorting and home removals below leave the configuration's list untouched; it
    // is ordered by ascending start date.
    List<Gathering> gatherings = new ArrayList<Gathering>(getAppConfiguration().getGatherings());
    Collections.sort(gatherings, new Comparator<Gathering>() {
      @Override
      public int compare(Gathering lhs, Gathering rhs) {
        return lhs.getStartDate().compareTo(rhs.getStartDate());
      }
    });

    // add home gatherings (static elements), removed from the dated lists
    LinearLayout homeGatheringView = (LinearLayout) findViewById(R.id.home_gathering);
    // The container is cleared first, because this method runs again on configuration changes and
    // would otherwise append duplicate rows.
    homeGatheringView.removeAllViews();
    homeGatheringView.setBackgroundResource(R.drawable.rounded_rectangle);

    // The cast works because rounded_rectangle is set as the background just before; setColor then
    // tints it with renderColor.
    GradientDrawable homeGatheringGradient = (GradientDrawable) homeGatheringView.getBackground();
    homeGatheringGradient.setColor(renderColor);

    View separator = null;
    List<Gathering> homeGatherings = getAppConfiguration().getHomeGatherings();
    if (!homeGatherings.isEmpty()) {
      homeGatheringView.setVisibility(View.VISIBLE);
      for (final Gathering homeGathering : homeGatherings) {
        // Home gatherings are taken out of the sorted copy so they do not appear again in the
        // dated sections.
        gatherings.remove(homeGathering);
        View homeGatheringItem = createListItemView(homeGatheringView);
        bindListItemView(homeGatheringItem, homeGathering);
        homeGatheringItem.findViewById(R.id.gathering_days).setVisibility(View.GONE);
        homeGatheringItem.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            startGatheringActivity(homeGathering);
          }
        });
        homeGatheringView.addView(homeGatheringItem);
        // A separator follows each home row, and the last one is hidden after the loop; for
        // example, 3 home gatherings add 3 separators, of which 2 stay visible between rows.
        separator = getLayoutInflater().inflate(R.layout.separator_line, homeGatheringView, false);
        if (separator != null) {
          homeGatheringView.addView(separator);
        }
      }
      if (separator != null) {
        separator.setVisibility(View.GONE);
      }
    } else {
      homeGatheringView.setVisibility(View.GONE);
    }

    List<Gathering> future = new ArrayList<Gathering>();
    List<Gathering> current = new ArrayList<Gathering>();
    List<Gathering> past = new ArrayList<Gathering>();
    for (Gathering gathering : gatherings) {
      // Home gatherings are skipped here as well; a gathering that is neither future nor past
      // counts as current.
      if (!getAppConfiguration().isHomeGathering(gathering)) {
        if (gathering.isFuture()) {
          future.add(gathering);
        } else if (gathering.isPast()) {
          past.add(gathering);
        } else {
          current.add(gathering);
        }
      }
    }
    // past is built in ascending start order, so reversing it puts the most recent past gathering
    // first; for example, starts in March, May and July are listed as July, May, March.
    Collections.reverse(past);

    // The current, future and past sections go through the same steps: label tint, adapter, click
    // listener, tinted rounded background, and hiding the whole section when its list is empty.
    StaticListView currentGatheringList = (StaticListView) findViewById(R.id.current_gathering_list);
    UI.setTextColor(getCurrentDesign().getColors(), (TextView) findViewById(R.id.current_gatherings_label), ColorMap.TextColor.TERTIARY);
    currentGatheringList.setAdapter(new GatheringAdapter(current));
    currentGatheringList.setOnItemClickListener(this);

    currentGatheringList.setBackgroundResource(R.drawable.rounded_rectangle);

    GradientDrawable currentGatheringListGradient = (GradientDrawable) currentGatheringList.getBackground();
    currentGatheringListGradient.setColor(renderColor);

    findViewById(R.id.current_gatherings).setVisibility(current.isEmpty() ? View.GONE : View.VISIBLE);
    StaticListView futureGatheringList = (StaticListView) findViewById(R.id.future_gathering_list);
    UI.setTextColor(getCurrentDesign().getColors(), (TextView) findViewById(R.id.future_gatherings_label), ColorMap.TextColor.TERTIARY);
    futureGatheringList.setAdapter(new GatheringAdapter(future));
    futureGatheringList.setOnItemClickListener(this);

    futureGatheringList.setBackgroundResource(R.drawable.rounded_rectangle);

    GradientDrawable futureGatheringListGradient = (GradientDrawable) futureGatheringList.getBackground();
    futureGatheringListGradient.setColor(renderColor);

    findViewById(R.id.future_gatherings).setVisibility(future.isEmpty() ? View.GONE : View.VISIBLE);
    StaticListView pastGatheringList = (StaticListView) findViewById(R.id.past_gathering_list);
    UI.setTextColor(getCurrentDesign().getColors(), (TextView) findViewById(R.id.past_gatherings_label), ColorMap.TextColor.TERTIARY);
    pastGatheringList.setAdapter(new GatheringAdapter(past));
    pastGatheringList.setOnItemClickListener(this);

    pastGatheringList.setBackgroundResource(R.drawable.rounded_rectangle);

    GradientDrawable pastGatheringListGradient = (GradientDrawable) pastGatheringList.getBackground();
    pastGatheringListGradient.setColor(renderColor);

    findViewById(R.id.past_gatherings).setVisibility(past.isEmpty() ? View.GONE : View.VISIBLE);
  }

  private void startGatheringActivity(Gathering gathering) {
    // MainActivity receives the chosen gathering through the "gathering_id" extra.
    Intent intent = new Intent(this, MainActivity.class);
    intent.putExtra("gathering_id", gathering.getId());
    startActivity(intent);
  }

  /*
   *  Views
   */

  private View createListItemView(ViewGroup parent) {
    // Inflated without attaching, so the caller decides where the row goes: the adapter returns
    // it, and the home section adds it itself.
    return getLayoutInflater().inflate(R.layout.gathering_list_item, parent, false);
  }

  /**
   * Used both by the adapter and by the home rows; the home rows then hide gathering_days after
   * binding.
   */
  View bindListItemView(View view, Gathering gathering) {
    ColorMap colors = getCurrentDesign().getColors();

    TextView gatheringName = (TextView) view.findViewById(R.id.gathering_name);
    gatheringName.setText(gathering.getName());
    UI.setTextColor(colors, gatheringName, ColorMap.TextColor.PRIMARY);

    TextView gatheringDays = (TextView) view.findViewById(R.id.gathering_days);
    gatheringDays.setText(gathering.getGatheringDays());

    UI.setTextColor(colors, gatheringDays, ColorMap.TextColor.TERTIARY);


    return view;
  }

  /*
   * Adapters
   */

  class GatheringAdapter extends ArrayAdapter<Gathering> {

    /**
     * getView is overridden below, so rows are always built and bound through createListItemView
     * and bindListItemView.
     */
    public GatheringAdapter(List<Gathering> gatherings) {
      super(GatheringListActivity.this, R.layout.gathering_list_item);
      ApiCompatability.addAll(this, gatherings);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View view = convertView;
      // A recycled row is reused and only rebound; a new row is inflated only when none is
      // offered.
      if (view == null) {
        view = createListItemView(parent);
      }
      Gathering item = getItem(position);
      bindListItemView(view, item);
      return view;
    }
  }

  /*
   * Actions
   */

  TextView loggedInLabel;
  View logoutView;
  View loginView;

  /**
   * No result is awaited; the next onResume redraws the login state when this screen returns.
   */
  public void onLogin(View view) {
    startActivity(new Intent(this, VisitorIdentificationActivity.class));
  }

  public void onLogout(View view) {
    // The identification is resigned before MainActivity starts, and this screen finishes so it is
    // not left in the back stack.
    getGDApplication().resignIdentification();
    startActivity(new Intent(this, MainActivity.class));
    finish();
  }
}
