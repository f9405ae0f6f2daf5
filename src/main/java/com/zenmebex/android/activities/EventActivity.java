/*
 * Shows one event of the active gathering and lets the user favorite or reserve it, add it to a
 * device calendar, check in, and open its survey, poll, links and speakers. onCreate builds the
 * views and action buttons, then starts four loaders: the event row, its speakers, its related
 * links, and its check-in state. When the event row arrives, EventLoader copies it into fields
 * such as isFavorite, isBreakoutEvent, isCapacityConstrained, checkInType, checkInCode and the
 * dates, and fills the views. updateActionButtons, onCheckInPressed, toggleCalendar and
 * toggleSchedule read those fields later, so they only give sensible results after that load.
 * Capacity-limited events go through two AsyncTasks, one asking the server whether the event is
 * favoritable and one posting the reservation; other favorites are written locally and an upload
 * is scheduled. A code check-in opens a prompt whose answer returns through onActivityResult with
 * request code 2.
 */
package com.zenmebex.android.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.SpannableString;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenmebex.android.R;
import com.zenmebex.android.api.JsonRequestBody;
import com.zenmebex.android.data.ResourceDependency;
import com.zenmebex.android.data.configuration.BasicFeature;
import com.zenmebex.android.data.configuration.ColorMap;
import com.zenmebex.android.data.configuration.EventsFeature;
import com.zenmebex.android.data.configuration.Feature;
import com.zenmebex.android.data.configuration.ScheduleFeature;
import com.zenmebex.android.data.loaders.CheckInLoader;
import com.zenmebex.android.data.loaders.SimpleCursorAdapterLoader;
import com.zenmebex.android.data.loaders.SpeakerListLoader;
import com.zenmebex.android.data.providers.CheckInProvider;
import com.zenmebex.android.data.providers.EventLinkProvider;
import com.zenmebex.android.data.providers.EventProvider;
import com.zenmebex.android.data.providers.FavoriteResourceProvider;
import com.zenmebex.android.util.ApiCompatability;
import com.zenmebex.android.util.CalendarManager;
import com.zenmebex.android.util.CursorHelper;
import com.zenmebex.android.util.DateFormats;
import com.zenmebex.android.util.Log;
import com.zenmebex.android.util.PermissionManager;
import com.zenmebex.android.util.Strings;
import com.zenmebex.android.util.UI;
import com.zenmebex.android.util.UploadManager;
import com.zenmebex.android.util.WebViews;
import com.zenmebex.android.widget.ActionButton;
import com.zenmebex.android.widget.ActionButtonBar;
import com.zenmebex.android.widget.AlertActivity;
import com.zenmebex.android.widget.LinkManager;
import com.zenmebex.android.widget.PromptActivity;
import com.zenmebex.android.widget.StaticListView;
import com.zenmebex.android.widget.WebImageView;
import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Response;

/**
 * The feature key passed to the base class is "events", but onCreate may switch featureId to
 * "calendar" before the base setup runs.
 */
public class EventActivity extends FeatureActivity {

  TextView eventNameView;
  TextView eventTimeView;
  TextView eventLocationView;
  TextView categoryTermsView;
  TextView eventCreditsLabelView;
  TextView eventCreditsValueView;
  TextView surveyNameTextView;
  TextView pollNameTextView;
  View pollSeparator;
  View surveySeparator;
  StaticListView speakerListView;
  LinearLayout relatedLinksSection;
  /**
   * The three hasX flags are set by two different loaders, EventLoader and EventLinkListLoader,
   * which can finish in any order. Each loader calls updateRelatedLinksView after setting its
   * flag, so the section ends up correct whichever loader finishes last.
   */
  boolean hasSurvey;
  boolean hasPoll;
  boolean hasLinks;
  StaticListView linkListView;
  WebImageView headerImageView;
  WebView webview;

  /**
   * Starts false and is replaced by the row's "favorite" column on every event load.
   * toggleSchedule and ReservationRequestTask also flip it in between loads.
   */
  boolean isFavorite = false;
  boolean isMappable = false;
  /**
   * When true, most controls are hidden: the schedule, calendar and check-in buttons, the map,
   * share and notes menu items, categories, credits, survey, poll and the related links section.
   */
  boolean isBreakoutEvent;
  boolean isCapacityConstrained;
  long eventId;
  String eventName;
  String eventLocation;
  long locationId;
  String checkInCode;
  String checkInType;
  /**
   * Null means the check-in state is unknown, either because CheckInLoader has not reported yet or
   * because the user is not authenticated when it does. onCheckInPressed shows an error while it
   * is null, and updateActionButtons treats null as not checked in.
   */
  Boolean checkedIn = null;
  /**
   * Makes the event load start ReservationStatusTask at most once. ReservationRequestTask clears
   * it again when it un-favorites, so the next load asks the server again.
   */
  boolean isReservationStatusCheckStarted = false;
  /**
   * Stays null until ReservationStatusTask gets a parsed response. While it is null, a
   * capacity-limited event goes straight to ReservationRequestTask when toggled.
   */
  ReservationStatus reservationStatus = null;

  /**
   * endsAt falls back to one hour after startsAt when the row has no end time.
   */
  Date startsAt, endsAt;
  Date checkInStarts;
  Date checkInEnds;

  /**
   * A value of zero or less means no calendar has been chosen, and toggleCalendar then shows a
   * picker instead of adding or removing. displayCalendarButton refreshes this value from
   * calendarManager.
   */
  long preferredCalendarId;

  ActionButtonBar actionButtonBar;
  private ActionButton scheduleButton;
  private ActionButton calendarButton;
  private ActionButton checkinButton;
  LinkManager linkManager;
  CalendarManager calendarManager;

  public EventActivity() {
    super("events", false);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Uses "events" when that feature is enabled and otherwise falls back to "calendar". It is
    // assigned before super.onCreate, so the base setup already sees the chosen id.
    featureId = getFeatures().get("events").isEnabled() ? "events" : "calendar";
    super.onCreate(savedInstanceState);

    setContentView(R.layout.event_view);
    // Defaults to 0 when the extra is missing. The loaders read the same "event_id" again from the
    // intent extras bundle passed to initLoader.
    eventId = getIntent().getLongExtra("event_id", 0);

    actionButtonBar = (ActionButtonBar) findViewById(R.id.action_buttons);
    headerImageView = (WebImageView) findViewById(R.id.event_header);
    UI.scaleToImageViewWidth(headerImageView);
    eventNameView = (TextView) findViewById(R.id.event_name);
    eventTimeView = (TextView) findViewById(R.id.event_time);
    eventLocationView = (TextView) findViewById(R.id.event_location);
    categoryTermsView = (TextView) findViewById(R.id.category_terms);
    eventCreditsLabelView = (TextView) findViewById(R.id.event_credits_label);
    eventCreditsValueView = (TextView) findViewById(R.id.event_credits_value);
    surveyNameTextView = (TextView) findViewById(R.id.survey_name);
    pollNameTextView = (TextView) findViewById(R.id.poll_name);
    speakerListView = (StaticListView) findViewById(R.id.speaker_list);
    relatedLinksSection = (LinearLayout) findViewById(R.id.related_links_section);
    surveySeparator = relatedLinksSection.findViewById(R.id.survey_separator_line);
    pollSeparator = relatedLinksSection.findViewById(R.id.poll_separator_line);
    linkListView = (StaticListView) findViewById(R.id.link_list);
    webview = WebViews.setupWebView(this, R.id.event_description);

    // Apply desired custom colors
    ColorMap colors = getCurrentDesign().getColors();
    // Maps each text view to its design role so that all the colors are applied with one
    // UI.setTextColors call.
    Map<TextView, ColorMap.TextColor> textColorMap = new HashMap<TextView, ColorMap.TextColor>();
    textColorMap.put(eventNameView, ColorMap.TextColor.PRIMARY);
    textColorMap.put(eventTimeView, ColorMap.TextColor.SECONDARY);
    textColorMap.put(eventLocationView, ColorMap.TextColor.TERTIARY);
    textColorMap.put(eventCreditsLabelView, ColorMap.TextColor.TERTIARY);
    textColorMap.put(eventCreditsValueView, ColorMap.TextColor.BODY);
    textColorMap.put(categoryTermsView, ColorMap.TextColor.TERTIARY);
    textColorMap.put(surveyNameTextView, ColorMap.TextColor.PRIMARY);
    textColorMap.put(pollNameTextView, ColorMap.TextColor.PRIMARY);
    UI.setTextColors(colors, textColorMap);
    actionButtonBar.setBackgroundColor(colors.getColor("button_bg"));

    // The buttons must exist before any loader callback runs, because those callbacks call
    // updateActionButtons and it touches all three buttons.
    setupActionButtons();

    calendarManager = new CalendarManager(getActiveGathering().getId());
    linkManager = new LinkManager(this, getActiveGathering());

    UI.addInsetStyle(findViewById(R.id.breakout_events_list), colors);
    UI.addInsetStyle(relatedLinksSection, colors);
    UI.addInsetStyle(speakerListView, colors);

    // Now initialize the CursorLoaders
    final SpeakerListLoader speakerListLoader = new SpeakerListLoader(this, getActiveGathering(),
        EventProvider.getSpeakersUri(getActiveGathering().getId(), eventId)) {
      // Hides the speaker section when the event has no speakers, then lets the base loader hand
      // the cursor to its adapter.
      @Override
      public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        speakerListView.setVisibility(data.getCount() > 0 ? View.VISIBLE : View.GONE);
        super.onLoadFinished(loader, data);
      }
    };
    speakerListView.setAdapter(speakerListLoader.getAdapter());
    speakerListView.setOnItemClickListener(new StaticListView.OnListItemClickListener() {
      @Override
      public void onListItemClick(StaticListView parent, View view, int position, long id) {
        speakerListLoader.onSpeakerClicked(id);
      }
    });

    final EventLinkListLoader eventLinkListLoader = new EventLinkListLoader(this, eventId);
    linkListView.setAdapter(eventLinkListLoader.getAdapter());
    linkListView.setOnItemClickListener(new StaticListView.OnListItemClickListener() {
      @Override
      public void onListItemClick(StaticListView parent, View view, int position, long id) {
        // The list item is the adapter's cursor, moved to the clicked row. Its "url" column is
        // there because EventLinkListLoader.prepareQuery selects it.
        Cursor cursor = (Cursor) parent.getItemAtPosition(position);
        String url = cursor.getString(cursor.getColumnIndex("url"));
        linkManager.fetchLinkUrl(url);
      }
    });

    // These three ids are kept in locals so they can be passed to setupGatheringSyncMonitor. The
    // check-in loader's id is generated inline and is not passed.
    int eventLoaderId = generateLoaderId();
    int speakerLoaderId = generateLoaderId();
    int linkListLoaderId = generateLoaderId();
    // Every loader receives the intent extras. EventLoader.onCreateLoader reads "event_id" from
    // that bundle.
    getSupportLoaderManager().initLoader(eventLoaderId, getIntent().getExtras(), new EventLoader());
    getSupportLoaderManager().initLoader(speakerLoaderId, getIntent().getExtras(), speakerListLoader);
    getSupportLoaderManager().initLoader(linkListLoaderId, getIntent().getExtras(), eventLinkListLoader);
    getSupportLoaderManager().initLoader(generateLoaderId(), getIntent().getExtras(), new CheckInLoader(this, getActiveGathering().getId(), eventId, "event") {
      @Override
      protected void onCheckInStateLoaded(boolean checkedInState) {
        // The state is stored only for an authenticated user, so checkedIn stays null for
        // visitors.
        if (getGDApplication().getIdentification().isAuthenticated()) {
          checkedIn = checkedInState;
          updateActionButtons();
        }
      }
    });
    setupGatheringSyncMonitor(eventLoaderId, speakerLoaderId, linkListLoaderId);
  }

  @Override
  String getTrackingScreen() {
    // For example, this gives "events/show", or "calendar/show" when onCreate fell back to the
    // calendar feature.
    return String.format("%s/show", featureId);
  }

  @Override
  String getTrackingTitle() {
    // eventName is null until the event row has loaded.
    return String.format("%s - %s", getFeature().getLabel(), eventName);
  }

  @Override
  String getTrackingPath() {
    // Locale.US keeps the digits ASCII. For gathering 5 and event 42 the result is
    // "/apps/783/gatherings/5/events/42".
    return String.format(Locale.US, "/apps/%d/gatherings/%d/events/%d", 783, getActiveGathering().getId(), eventId);
  }

  @Override
  public String getNoteTitle() {
    return String.format("%s", eventName);
  }

  @Override
  public String getNotePath() {
    // The result is the feature's id, a slash, then the event id, for example ".../42".
    return String.format(Locale.US, "%s/%d", getFeature().getId(), eventId);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // The menu is rebuilt when EventLoader calls invalidateOptionsMenu, so these visibilities
    // reflect the loaded isMappable and isBreakoutEvent values. Before that load they are false.
    getMenuInflater().inflate(R.menu.event_menu, menu);

    MenuItem mapMenu = menu.findItem(R.id.menu_action_map);
    mapMenu.setVisible(isMappable && !isBreakoutEvent);
    // mutate() gives this menu a drawable whose state is not shared, so the white filter does not
    // tint other uses of the same icon resource.
    Drawable mapIcon = mapMenu.getIcon().mutate();
    mapIcon.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
    mapMenu.setIcon(mapIcon);

    // The share action is offered only for non-breakout events. The share intent itself is set by
    // EventLoader.
    setupShareMenuAction(menu, !isBreakoutEvent);

    MenuItem notesItem = menu.findItem(R.id.menu_action_notes);
    notesItem.setVisible(!isBreakoutEvent);

    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled;
    switch (item.getItemId()) {
      case R.id.menu_action_map:
        Intent intent = new Intent(this, LocationActivity.class);
        // locationId comes from the event row's location subquery. The map item is visible only
        // when that row marked the location as mappable.
        intent.putExtra("location_id", locationId);
        startActivity(intent);

        handled = true;
        break;
      default:
        handled = super.onOptionsItemSelected(item);
    }

    return handled;
  }

  /**
   * Creates the schedule, calendar and check-in buttons in that order, wires their clicks, and
   * adds them to the bar. Their visibility, labels and highlight are set later by
   * updateActionButtons.
   */
  void setupActionButtons() {
    scheduleButton = new ActionButton(this, getCurrentDesign().getColors(), R.drawable.ab_icon_star_off, null);
    scheduleButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        toggleSchedule();
      }
    });
    actionButtonBar.addButton(scheduleButton);

    calendarButton = new ActionButton(this, getCurrentDesign().getColors(), R.drawable.icon_calendar, "My Cal");
    calendarButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // On API 23 and later the write-calendar permission is requested with request code 102.
        // The toggle runs only if the permission is already granted at the moment of the click.
        if (Build.VERSION.SDK_INT >= 23) {
          PermissionManager.requestWriteCalendarPermission(EventActivity.this, 102);
          if (ContextCompat.checkSelfPermission(EventActivity.this, android.Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
            boolean highlighted = toggleCalendar();
            EventActivity.this.calendarButton.setHighlighted(highlighted);
          }
        } else {
          boolean highlighted = toggleCalendar();
          EventActivity.this.calendarButton.setHighlighted(highlighted);
        }
      }
    });
    actionButtonBar.addButton(calendarButton);

    checkinButton = new ActionButton(this, getCurrentDesign().getColors(), R.drawable.ab_icon_check_in, "Check In");
    checkinButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onCheckInPressed();
      }
    });
    actionButtonBar.addButton(checkinButton);
  }

  /**
   * Derives the visibility, label and highlight of all three buttons from fields set elsewhere. It
   * is called after the event load, after the check-in state loads, and after
   * ReservationStatusTask succeeds.
   */
  void updateActionButtons() {
    ScheduleFeature scheduleFeature = getScheduleFeature();
    scheduleButton.setVisibility(!isBreakoutEvent && scheduleFeature.isFavoritedEvents() ? View.VISIBLE : View.GONE);

    // For reservable, capacity-limited events, the label is the favorited label when isFavorite is
    // set, or else the server's button_label. When neither is known yet, the label is left as it
    // is. For example, status button_label "Reserve" with isFavorite false shows "Reserve".
    if (scheduleFeature.isEventsReservable() && isCapacityConstrained) {
      if (reservationStatus != null || isFavorite) {
        scheduleButton.setLabel(isFavorite ? scheduleFeature.getFavoritedLabel() : reservationStatus.button_label);
      }
    } else {
      scheduleButton.setLabel(isFavorite ? scheduleFeature.getFavoritedLabel() : scheduleFeature.getFavoritableLabel());
    }

    scheduleButton.setHighlighted(isFavorite);

    calendarButton.setVisibility(!isBreakoutEvent && displayCalendarButton() ? View.VISIBLE : View.GONE);
    // The highlight is read back from the calendar itself, so it matches events added earlier or
    // from another screen.
    calendarButton.setHighlighted(calendarManager.calendarHasEvent(EventActivity.this, eventId, preferredCalendarId));

    checkinButton.setVisibility(!isBreakoutEvent && displayCheckInButton() ? View.VISIBLE : View.GONE);
    // A null checkedIn counts as not checked in.
    checkinButton.setHighlighted(checkedIn != null && checkedIn);
  }

  /**
   * The checks run in order and the first one that matches wins. For example,
   * "code_and_time_bounded" before its start shows the start message; inside its window with a
   * code it opens the prompt; "time_bounded" inside its window records at once. A type of "code"
   * with a null checkInCode matches no branch, so the click does nothing.
   */
  public void onCheckInPressed() {
    final Date currentDate = new Date();

    if (!getGDApplication().getIdentification().isAuthenticated()) {
      Intent intent = new Intent(this, VisitorIdentificationActivity.class);
      intent.putExtra("flash_message", getString(R.string.login_before_checkin));
      startActivity(intent);
    } else if (getGDApplication().userProfile().size() == 0) {
      getGDApplication().openParticipateDialog(this);
    } else if (checkedIn == null) {
      AlertActivity.show(this, getString(R.string.checkins_error));
    } else if (checkedIn) {
      AlertActivity.show(this, getString(R.string.already_checkedin));
    } else if (checkInType != null && (checkInType.equals("time_bounded") || checkInType.equals("code_and_time_bounded")) && checkInStarts != null && !checkInStarts.before(currentDate)) {
      AlertActivity.show(this, getString(R.string.checkins_start) + " " + Strings.timeDifference(checkInStarts, currentDate) + ".");
    } else if (checkInType != null && (checkInType.equals("time_bounded") || checkInType.equals("code_and_time_bounded")) && checkInEnds != null && !checkInEnds.after(currentDate)) {
      AlertActivity.show(this, getString(R.string.checkins_ended));
    } else if (checkInType != null && (checkInType.equals("code") || checkInType.equals("code_and_time_bounded")) && checkInCode != null) {
      // Request code 2 is what onActivityResult matches to compare the entered code.
      PromptActivity.show(this, 2, getString(R.string.enter_checkin_code), getString(R.string.label_checkin));
    } else if (checkInType != null && (checkInType.equals("unverified") || checkInType.equals("time_bounded"))) {
      recordCheckIn();
    }
  }

  /**
   * Writes the check-in locally with server-format timestamps, using the same value for
   * checked_in_at and dirty_at, then schedules an upload. The button highlight does not change
   * here; it changes when CheckInLoader reports the new state.
   */
  void recordCheckIn() {
    final String serverTs = DateFormats.getServerFormat().format(new Date());
    ContentValues cv = new ContentValues(4);
    cv.put("kind", "event");
    cv.put("resource_id", eventId);
    cv.put("checked_in_at", serverTs);
    cv.put("dirty_at", serverTs);
    getContentResolver().insert(CheckInProvider.getContentUri(getActiveGathering().getId()), cv);
    UploadManager.scheduleUpload(this);
  }

  /**
   * Lists the same four types onCheckInPressed handles. A null or unknown type hides the button.
   */
  boolean displayCheckInButton() {
    return checkInType != null && (checkInType.equals("code") || checkInType.equals("code_and_time_bounded") || checkInType.equals("time_bounded") || checkInType.equals("unverified"));
  }

  /**
   * This also refreshes preferredCalendarId as a side effect. Without calendar permission it
   * returns false and leaves that id untouched.
   */
  boolean displayCalendarButton() {
    boolean result = false;
    if (ContextCompat.checkSelfPermission(EventActivity.this,
        android.Manifest.permission.WRITE_CALENDAR)
        == PackageManager.PERMISSION_GRANTED) {
      preferredCalendarId = calendarManager.getPreferredCalendar(EventActivity.this);
      ArrayList<String[]> calendarOptions = calendarManager.getLocalCalendars(this, preferredCalendarId);
      if (calendarOptions.size() > 0) {
        result = true;
      }
    }
    return result;
  }

  // return the state for highlighting the toggle button
  boolean toggleCalendar() {
    // Returns the new highlight state for the calendar button, and false when it only opened the
    // picker.
    boolean highlighted = false;
    // With a chosen calendar, the toggle removes the event if it is already there and adds it
    // otherwise.
    if (preferredCalendarId > 0) {
      if (calendarManager.calendarHasEvent(EventActivity.this, eventId, preferredCalendarId)) {
        calendarManager.removeEventFromCalendar(EventActivity.this, eventId, preferredCalendarId);
        highlighted = false;
      } else {
        // endsAt may be the one-hour default that EventLoader computed.
        HashMap<String, Object> calendarValues = new HashMap<String, Object>(5);
        calendarValues.put("title", eventName);
        calendarValues.put("location", eventLocation);
        calendarValues.put("starts_at", startsAt);
        calendarValues.put("ends_at", endsAt);
        calendarValues.put("time_zone", getActiveGathering().getTimeZone().getID());
        calendarManager.addEventToCalendar(EventActivity.this, eventId, preferredCalendarId, calendarValues);
        highlighted = true;
      }
    } else {
      // With no chosen calendar, lists the calendars by element 1 of each option. Nothing is added
      // yet, so the user must tap again after picking.
      final ArrayList<String[]> calendarOptions = calendarManager.getLocalCalendars(this, 0);
      if (calendarOptions.size() > 0) {
        String[] calendars = new String[calendarOptions.size()];
        for (int i = 0; i < calendarOptions.size(); ++i) {
          calendars[i] = String.valueOf(calendarOptions.get(i)[1]);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(EventActivity.this);
        builder.setTitle("Select a calendar");
        builder.setItems(calendars, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // Stores the picked calendar's id (element 0 of its option) as the preferred id and
            // persists it, so preferredCalendarId > 0 on the next toggle.
            preferredCalendarId = Long.parseLong(calendarOptions.get(which)[0]);
            calendarManager.setPreferredCalendar(EventActivity.this, String.valueOf(preferredCalendarId));
            dialog.dismiss();
          }
        });
        builder.show();
      }
    }

    return highlighted;
  }

  /**
   * Favorites or un-favorites the event. Capacity-limited events go through the server; all others
   * change the local favorite row and schedule an upload.
   */
  void toggleSchedule() {
    // Login is suggested only when visitor authentication is possible and the user is not signed
    // in yet.
    if (getGDApplication().canAuthenticateVisitor() && !getGDApplication().getIdentification().isAuthenticated()) {
      ScheduleFeature scheduleFeature = getFeatures().get("schedule", ScheduleFeature.class);

      if (scheduleFeature.isFavoritedEventsAuthenticationRequired()) {
        // The schedule feature requires login, and does not allow local only.
        VisitorIdentificationActivity.promptToLogin(getGDApplication(), this, R.string.login_save_schedule, false);
        // When login is required, stops here and leaves the favorite unchanged.
        return;
      } else {
        // The schedule feature does not require login, but encourages to sync the schedule.
        VisitorIdentificationActivity.promptToLogin(getGDApplication(), this, R.string.message_synchronize_schedule, true);
      }
    }

    //if ReservationStatusTask API call fails we want to use it by default
    if (isCapacityConstrained) {
      // A status that marks the event as not favoritable shows the server's alert_text instead of
      // reserving. A null status falls through to ReservationRequestTask.
      if (reservationStatus != null && !reservationStatus.favoritable) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.sorry);
        alert.setMessage(reservationStatus.alert_text);
        alert.setPositiveButton(R.string.button_ok, null);
        alert.setCancelable(true);
        alert.setPositiveButton(R.string.button_ok, null);
        alert.show();
      } else {
        new ReservationRequestTask().execute();
      }
    } else {
      // The local path. The ContentValues are shared by the update and insert branches below.
      final String serverTs = DateFormats.getServerFormat().format(new Date());
      ContentValues cv = new ContentValues(4);
      cv.put("kind", "event");
      cv.put("entity_id", eventId);
      cv.put("dirty_at", serverTs);
      long fId = 0;
      // Looks for an existing row for this event, including removed ones. fId takes column 1 of
      // the first match, so it is above zero whenever such a row exists.
      Cursor cursor = getContentResolver().query(FavoriteResourceProvider.getEventsContentUri(getActiveGathering().getId()), new String[]{"rowid", "entity_id"}, "entity_id = ?", new String[]{String.valueOf(eventId)}, null);
      if (cursor != null) {
        if (cursor.moveToFirst()) {
          fId = cursor.getLong(1);
        }
      }
      if (cursor != null) {
        cursor.close();
      }

      // Un-favoriting keeps the row and sets removed_at. The "favorite" subquery in EventLoader
      // then no longer counts it.
      if (isFavorite) {
        cv.put("removed_at", serverTs);
        getContentResolver().update(FavoriteResourceProvider.getEventsContentUri(getActiveGathering().getId(), eventId), cv, null, null);
        isFavorite = false;
      } else {
        // Re-favoriting revives an existing row by clearing removed_at. Only an event with no row
        // at all gets an insert.
        if (fId > 0) {
          cv.putNull("removed_at");
          getContentResolver().update(FavoriteResourceProvider.getEventsContentUri(getActiveGathering().getId(), eventId), cv, null, null);
        } else {
          getContentResolver().insert(FavoriteResourceProvider.getEventsContentUri(getActiveGathering().getId(), eventId), cv);
        }
        isFavorite = true;
      }
      UploadManager.scheduleUpload(this);
      // Highlights the button right away, without waiting for a reload.
      scheduleButton.setHighlighted(isFavorite);
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Request 2 is the check-in code prompt opened by onCheckInPressed.
    if (requestCode == 2) {//checkin
      if (resultCode == Activity.RESULT_OK) {
        // The comparison ignores case, so an entered "abc12" matches the code "ABC12".
        if (checkInCode.toLowerCase().equals(data.getStringExtra("value").toLowerCase())) {
          recordCheckIn();
        } else {
          AlertActivity.show(this, getString(R.string.invalid_checkin_code));
        }
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  void updateRelatedLinksView() {
    // The section is hidden when there are no links, survey or poll, and always for breakout
    // events.
    relatedLinksSection.setVisibility(((!hasLinks) && (!hasSurvey) && (!hasPoll)) || isBreakoutEvent ? View.GONE : View.VISIBLE);
    // The survey separator appears only between links and a survey. The poll separator appears
    // when a poll follows links, a survey, or both.
    surveySeparator.setVisibility(hasLinks && hasSurvey ? View.VISIBLE : View.GONE);
    pollSeparator.setVisibility((hasLinks || hasSurvey) && hasPoll ? View.VISIBLE : View.GONE);
  }

  /**
   * Query the event object. The selection uses the provided event_id value.
   */
  private class EventLoader implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Builds the event query, including subqueries for location, categories, survey completion and
     * favorite state.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
      // mappable is 1 only when the location has a site map or an address. category_terms joins
      // displayable term names with " | ", for example "Keynote | Track A". survey_completed is 1
      // when a response row is joined. favorite is 1 only for a matching row whose removed_at is
      // null.
      final String[] projection = {
          "events._id as _id"
          , "starts_at"
          , "ends_at"
          , "approximated"
          , "breakout"
          , "capacity_constrained"
          , "header_image_link"
          , "header_image_url"
          , "events.name as name"
          , "day_time"
          , "(SELECT 1 FROM locations WHERE locations._id = events.location_id " +
            "AND (locations.site_map_id > 0 OR locations.address IS NOT NULL)) AS mappable"
          , "(SELECT _id FROM locations WHERE locations._id = events.location_id LIMIT 1) AS location_id"
          , "(SELECT name FROM locations WHERE locations._id = events.location_id LIMIT 1) AS location_name"
          , "(SELECT url FROM locations WHERE locations._id = events.location_id LIMIT 1) AS location_url"
          , "credits"
          , "(SELECT GROUP_CONCAT(term_name, ' | ') FROM (" +
            "SELECT terms.name AS term_name FROM events_terms " +
            "JOIN terms ON events_terms.term_id = terms._id " +
            "JOIN categories ON terms.category_id = categories._id " +
            "WHERE categories.displayable = 1 " +
            "AND events_terms.event_id = events._id)) AS category_terms"
          , "description"
          , "check_in_starts_at"
          , "check_in_ends_at"
          , "events.survey_id"
          , "surveys.name as survey_name"
          , "CASE WHEN event_survey_responses.event_id IS NOT NULL THEN 1 END AS survey_completed"
          , "poll_name"
          , "poll_link"
          , "(SELECT 1 FROM favorite_resources fr WHERE fr.entity_id = events._id AND fr.kind = 'event' AND fr.removed_at IS NULL) AS favorite"
          , "check_in_code"
          , "check_in_type"
      };
      // The URI is built from the "event_id" in the intent extras bundle.
      return new CursorLoader(EventActivity.this,
          EventProvider.getContentUri(getActiveGathering().getId(),
              bundle.getLong("event_id")),
          projection, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
      ColorMap colors = getGatheringDesign().getColors();
      // An empty cursor leaves every field and view as it was.
      if (cursor.moveToFirst()) {
        CursorHelper row = new CursorHelper(cursor);

        locationId = row.getLong("location_id");
        isFavorite = row.getBoolean("favorite");
        isMappable = row.getBoolean("mappable");
        isBreakoutEvent = row.getBoolean("breakout");
        isCapacityConstrained = row.getBoolean("capacity_constrained");
        checkInCode = row.getString("check_in_code");
        checkInType = row.getString("check_in_type");

        // The status is checked at most once until it is reset, and not at all when the event is
        // already a favorite.
        if (isCapacityConstrained && !isReservationStatusCheckStarted) {
          isReservationStatusCheckStarted = true;
          if (!isFavorite) {
            new ReservationStatusTask().execute();
          }
        }

        // If a date fails to parse, the dates after it keep their previous values. A missing end
        // time becomes one hour after start, so 10:00 becomes 11:00.
        try {
          startsAt = row.getDate("starts_at");
          if (row.getString("ends_at") != null) {
            endsAt = row.getDate("ends_at");
          } else {
            endsAt = new Date(startsAt.getTime() + TimeUnit.HOURS.toMillis(1));
          }
          checkInStarts = row.getDate("check_in_starts_at");
          checkInEnds = row.getDate("check_in_ends_at");
        } catch (ParseException e) {
          Log.printStackTrace(e);
        }

        // This local eventId shadows the field. The survey click listener captures it.
        final long eventId = row.getLong("_id");
        final long eventSurveyId = row.getLong("survey_id");
        final String eventHeaderLink = row.getString("header_image_link");
        final String eventPollLink = row.getString("poll_link");
        final String eventUrl = row.getString("location_url");
        final String eventHeaderUrl = row.getString("header_image_url");
        eventName = row.getString("name");
        String eventTime = row.getString("day_time");
        eventLocation = row.getString("location_name");
        final String categoryTerms = row.getString("category_terms");
        // The description is prefixed with the design's fragment styles before it is shown in the
        // WebView.
        final String eventDescription = getGatheringDesign()
            .prependFragmentStyles(row.getString("description"));
        EventsFeature feature = getFeature(EventsFeature.class);
        final String eventCreditsLabel = feature.getCreditsLabel();
        final String eventCredits = row.getString("credits");

        // Tracking runs after eventName is set, so getTrackingTitle includes the name.
        trackView();
        // Runs after the flags above are assigned, because the buttons depend on them.
        updateActionButtons();

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, "I'm attending " + eventName + " at " + getActiveGathering().getName());

        setShareIntent(shareIntent);

        //
        // Populate the views
        //
        if (eventHeaderUrl != null) {
          // The header image is clickable only when the row also has a link for it.
          headerImageView.setImageURL(eventHeaderUrl);
          if (eventHeaderLink != null) {
            headerImageView.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(eventHeaderLink)));
              }
            });
          }
        } else {
          headerImageView.setVisibility(View.GONE);
        }

        // Categories are shown only when at least one displayable term exists and the event is not
        // a breakout.
        if (categoryTerms != null && !isBreakoutEvent) {
          categoryTermsView.setText(categoryTerms);
          categoryTermsView.setVisibility(View.VISIBLE);
        } else {
          categoryTermsView.setVisibility(View.GONE);
        }

        if (eventCredits != null && !isBreakoutEvent) {
          // Credits are rendered as a styled SpannableString by Strings.buildCreditTypes, using
          // the design colors.
          Strings stringsHelper = new Strings();
          SpannableString creditTypesSpannableString = stringsHelper.buildCreditTypes(eventCredits, getGatheringDesign().getColors());
          eventCreditsValueView.setText(creditTypesSpannableString, TextView.BufferType.SPANNABLE);
          eventCreditsLabelView.setText(eventCreditsLabel);
          eventCreditsValueView.setVisibility(View.VISIBLE);
          eventCreditsLabelView.setVisibility(View.VISIBLE);
        } else {
          eventCreditsValueView.setVisibility(View.GONE);
          eventCreditsLabelView.setVisibility(View.GONE);
        }

        // Breakout events show the breakout list in place of the name, time and location.
        if (isBreakoutEvent) {
          findViewById(R.id.breakout_events_list).setVisibility(View.VISIBLE);
          eventNameView.setVisibility(View.GONE);
          eventTimeView.setVisibility(View.GONE);
          eventLocationView.setVisibility(View.GONE);
        } else {
          findViewById(R.id.breakout_events_list).setVisibility(View.GONE);
          eventNameView.setText(eventName);
          eventTimeView.setText(eventTime);
          // An approximated time is hidden rather than shown.
          eventTimeView.setVisibility(row.getBoolean("approximated") ? View.GONE : View.VISIBLE);
          if (eventLocation != null) {
            eventLocationView.setText(eventLocation);
            if (eventUrl != null) {
              eventLocationView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                  startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(eventUrl)));
                }
              });
            }
          } else {
            eventLocationView.setVisibility(View.GONE);
          }
        }
        // A survey id greater than 0 means the event has a survey.
        if (eventSurveyId > 0 && !isBreakoutEvent) {
          hasSurvey = true;
          final String eventSurveyName = row.getString("survey_name");
          // This is true only when the projection's CASE found a survey response for this event.
          final boolean surveyCompleted = row.getInt("survey_completed") == 1;
          Drawable icon = ApiCompatability.getDrawable(EventActivity.this, R.drawable.icon_survey, null).mutate();
          icon.setBounds(0, 0, 50, 50);
          UI.setIconColor(colors, icon, ColorMap.TextColor.ACTION);

          final Drawable checkMarkIcon = ApiCompatability.getDrawable(EventActivity.this, R.drawable.icon_checkmark, null).mutate();
          checkMarkIcon.setBounds(0, 0, 50, 50);
          UI.setIconColor(colors, checkMarkIcon, ColorMap.TextColor.ACTION);


          surveyNameTextView.setCompoundDrawablePadding(Math.round(getResources().getDimension(R.dimen.super_padding)));

          if (!surveyCompleted) {
            surveyNameTextView.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
          } else {
            // A completed survey gets a checkmark on the right in addition to the survey icon.
            surveyNameTextView.setCompoundDrawablesWithIntrinsicBounds(icon, null, checkMarkIcon, null);
          }

          surveyNameTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              // When the my_credits feature is enabled and the user profile is empty, the
              // participate dialog opens instead of the survey.
              Feature walletFeature = getActiveGathering().getConfiguration().getFeatures().get("my_credits", BasicFeature.class);
              if (walletFeature.isEnabled() && getGDApplication().userProfile().size() == 0) {
                getGDApplication().openParticipateDialog(EventActivity.this);
              } else {
                Intent i = new Intent(EventActivity.this, SurveyActivity.class);
                i.putExtra("event_id", eventId);
                i.putExtra("survey_id", eventSurveyId);
                startActivity(i);
              }
            }
          });
          surveyNameTextView.setText(eventSurveyName);
          surveyNameTextView.setVisibility(View.VISIBLE);
        } else {
          hasSurvey = false;
          surveyNameTextView.setVisibility(View.GONE);
        }

        // A poll is shown only when a poll link exists. Clicking it opens that link in an external
        // viewer.
        if (eventPollLink != null && !isBreakoutEvent) {
          hasPoll = true;
          final String eventPollName = row.getString("poll_name");
          Drawable icon = ApiCompatability.getDrawable(EventActivity.this, R.drawable.icon_survey, null).mutate();
          icon.setBounds(0, 0, 50, 50);
          UI.setIconColor(colors, icon, ColorMap.TextColor.ACTION);


          pollNameTextView.setCompoundDrawablePadding(Math.round(getResources().getDimension(R.dimen.super_padding)));
          pollNameTextView.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);

          pollNameTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(eventPollLink)));
            }
          });
          pollNameTextView.setText(eventPollName);
          pollNameTextView.setVisibility(View.VISIBLE);
        } else {
          hasPoll = false;
          pollNameTextView.setVisibility(View.GONE);
        }

        // Must run after hasSurvey and hasPoll are set. The link loader may have already set
        // hasLinks.
        updateRelatedLinksView();

        if (eventDescription != null) {
          webview.setVisibility(View.VISIBLE);
          WebViews.displayContent(webview, eventDescription);
        } else {
          webview.setVisibility(View.GONE);
        }

        // Rebuilds the menu so the map, share and notes items reflect the loaded flags.
        invalidateOptionsMenu();
      }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) { }
  }

  /**
   * Asks the server whether this event can be favorited, and applies the answer on the UI thread.
   */
  class ReservationStatusTask extends AsyncTask<Void, Void, ReservationStatus> {
    @Override
    protected void onPreExecute() {
      // The progress bar replaces the label while the check runs. onPostExecute always hides it.
      scheduleButton.showProgressBar(getScheduleFeature().getCheckingReservableStatusLabel());
    }

    @Override
    protected ReservationStatus doInBackground(Void... voids) {
      ReservationStatus status = null;
      Response response = null;
      try {
        URI reservationUri = new URI(getGatheringConfiguration()
            .getResourceUri("favorited_events").toString() + "/" + eventId + "/favoritable");
        response = getActiveGathering().getEndpoint().get(reservationUri);
        // A non-200 code, or a body that is not a JSON object, leaves the status null, which
        // onPostExecute reports as a failure.
        if (response.code() == 200) {
          JsonReader reader = new JsonReader(new InputStreamReader(response.body().byteStream()));
          if (reader.peek() == JsonToken.BEGIN_OBJECT) {
            status = new Gson().fromJson(reader, ReservationStatus.class);
          }
          reader.close();
        }
      } catch (IOException e) {
        Log.printStackTrace(e);
      } catch (URISyntaxException e) {
        e.printStackTrace();
      } finally {
        if (response != null) {
          // The response body is closed on every path once a response exists.
          response.body().close();
        }
      }
      return status;
    }

    @Override
    protected void onPostExecute(ReservationStatus resStatusResp) {
      scheduleButton.hideProgressBar();
      // On failure, shows an alert, labels the button "Unavailable" and makes it unclickable.
      if (resStatusResp != null) {
        reservationStatus = resStatusResp;
        updateActionButtons();
      } else {
        AlertDialog.Builder alert = new AlertDialog.Builder(EventActivity.this);
        alert.setTitle(R.string.sorry);
        alert.setMessage(R.string.reservable_status_check_failed);
        alert.setCancelable(true);
        alert.setPositiveButton(R.string.button_ok, null);
        alert.show();
        scheduleButton.setLabel("Unavailable");
        scheduleButton.setClickable(false);
      }
    }
  }

  /**
   * Posts a favorite or un-favorite for a capacity-limited event and lets the favorited_events
   * dependency store the response.
   */
  class ReservationRequestTask extends AsyncTask<Void, Void, Void> {
    // The favorite state before this request, restored when the request fails.
    final boolean wasFavorite;
    boolean failed;

    public ReservationRequestTask(){
      // The constructor runs on the thread that creates the task, which is the click handler on
      // the UI thread, so the progress bar shows before the background work starts.
      scheduleButton.showProgressBar("Processing");
      // The flag flips here, before the request is sent. Un-favoriting clears
      // isReservationStatusCheckStarted, so the next event load asks the server again.
      wasFavorite = isFavorite;
      isFavorite = !wasFavorite;
      if (wasFavorite) {
        isReservationStatusCheckStarted = false;
      }
    }
    @Override
    protected Void doInBackground(Void... voids) {

      ContentValues cv = new ContentValues(3);

      cv.put("event_id", eventId);
      cv.put("kind", "event");
      final String serverTs = DateFormats.getServerFormat().format(new Date());

      // Un-favoriting sends removed_at.
      if (wasFavorite) {
        cv.put("removed_at", serverTs);
      }
      okhttp3.Response response = null;
      try{
      ResourceDependency favoritedEventsDep = getActiveGathering().getConfiguration().getResourceDependency("favorited_events");
      URI requestUri = favoritedEventsDep.getResourceUri();
      JsonRequestBody body = JsonRequestBody.create(cv);
      response = getActiveGathering().getEndpoint().post(requestUri, body);
      // The dependency reads the server response and writes the result through the content
      // resolver.
      favoritedEventsDep.load(response, getResources(), getContentResolver());

      }catch(InterruptedException e){
        failed = true;
        Log.printStackTrace(e);
      } catch (IOException e) {
        failed = true;
        Log.printStackTrace(e);
      } finally{
        if(response != null){
          response.body().close();
        }
      }

      return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
      // The progress bar is cleared here, and a failed request restores the favorite flag. The
      // label and highlight change the next time updateActionButtons runs.
      scheduleButton.hideProgressBar();
      if (failed) {
        isFavorite = wasFavorite;
      }
    }
  }

  /**
   * Gson fills this from the favoritable response. The field names match the JSON keys exactly.
   */
  class ReservationStatus {
    String button_label;
    String alert_text;
    Boolean favoritable;
  }

  /**
   * Query the link list. The selection uses the provided event id.
   */
  private class EventLinkListLoader extends SimpleCursorAdapterLoader {
    long event_id;

    public EventLinkListLoader(Context context, long event_id) {
      // The base loader gets the row layout and the link provider URI. prepareQuery narrows the
      // query to this event.
      super(context, R.layout.related_link_list_item,
          EventLinkProvider.getContentUri(getActiveGathering().getId()));
      this.event_id = event_id;
    }

    @Override
    protected SimpleCursorAdapter createAdapter(Context context, int layout) {
      // Binds only the "name" column, into the link_name view.
      String[] adapterFields = new String[]
          {
              "name"
          };
      int[] adapterViews = new int[]
          {
              R.id.link_name
          };

      return new StaticListView.SimpleCursorAdapter(context,
          layout,
          null,
          adapterFields,
          adapterViews,
          0
      ) {
        // Each time a row is bound, it gets a tinted cloud icon and the primary text color, and
        // then the base binding sets the name.
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
          ColorMap colorMap = getGatheringDesign().getColors();
          Map<Integer, ColorMap.TextColor> textColorMap = new HashMap<Integer, ColorMap.TextColor>();
          TextView linkNameTextView = (TextView) view.findViewById(R.id.link_name);
          Drawable icon = ApiCompatability.getDrawable(EventActivity.this, R.drawable.icon_cloud, null).mutate();
          icon.setBounds(0, 0, 50, 50);
          UI.setIconColor(colorMap, icon, ColorMap.TextColor.ACTION);
          linkNameTextView.setCompoundDrawablePadding(Math.round(EventActivity.this.getResources().getDimension(R.dimen.super_padding)));
          linkNameTextView.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
          textColorMap.put(R.id.link_name, ColorMap.TextColor.PRIMARY);
          UI.setTextColors(colorMap, view, textColorMap);
          super.bindView(view, context, cursor);
        }
      };
    }

    @Override
    protected void prepareQuery(Bundle options, List<String> fields, List<String> criteria, List<String> params, List<String> orderings) {
      // _id is included as the row id, and "url" is included because the click listener reads it
      // from the cursor.
      fields.addAll(Arrays.asList(new String[]
          {
              BaseColumns._ID,
              "name",
              "url"
          }));
      // The event id goes in as a bound parameter for the placeholder, not as text in the query.
      criteria.add("event_id = ?");
      params.add(String.valueOf(event_id));
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
      // Sets hasLinks before calling updateRelatedLinksView, so the section and separators account
      // for the links whatever the event loader has already set.
      hasLinks = data.getCount() > 0;
      linkListView.setVisibility(hasLinks ? View.VISIBLE : View.GONE);
      updateRelatedLinksView();

      super.onLoadFinished(loader, data);
    }

    @Override
    protected SimpleCursorAdapter.ViewBinder createViewBinder() {
      // Returns no view binder. Row styling is done in the adapter's bindView override instead.
      return null;
    }
  }
}
