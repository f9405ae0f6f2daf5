/*
 * Shows the detail screen for one exhibitor. It reads the exhibitor id from the launching intent
 * and starts four loaders: exhibitor details, attendees, related links and check-in state. Each
 * loader fills its own views or fields when its cursor arrives. The details loader sets the shared
 * fields (favorite, mappable, location id, check-in code and type) that the action buttons, the
 * map menu item and the check-in flow read later. Favorite toggles and check-ins are written to
 * local content providers with a dirty_at timestamp, and then an upload is scheduled. A check-in
 * by code goes through a prompt whose answer comes back to onActivityResult under request code 2.
 */
package com.zenmebex.android.activities;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.zenmebex.android.R;
import com.zenmebex.android.data.configuration.ColorMap;
import com.zenmebex.android.data.configuration.ExhibitorsFeature;
import com.zenmebex.android.data.loaders.AttendeeListLoader;
import com.zenmebex.android.data.loaders.CheckInLoader;
import com.zenmebex.android.data.loaders.SimpleCursorAdapterLoader;
import com.zenmebex.android.data.providers.AttendeeProvider;
import com.zenmebex.android.data.providers.CheckInProvider;
import com.zenmebex.android.data.providers.ExhibitorLinkProvider;
import com.zenmebex.android.data.providers.ExhibitorProvider;
import com.zenmebex.android.data.providers.FavoriteResourceProvider;
import com.zenmebex.android.descriptors.EmailFieldDescriptor;
import com.zenmebex.android.descriptors.FacebookFieldDescriptor;
import com.zenmebex.android.descriptors.FieldDescriptor;
import com.zenmebex.android.descriptors.LabeledTextFieldDescriptor;
import com.zenmebex.android.descriptors.PhoneFieldDescriptor;
import com.zenmebex.android.descriptors.TwitterFieldDescriptor;
import com.zenmebex.android.descriptors.WebsiteFieldDescriptor;
import com.zenmebex.android.util.ApiCompatability;
import com.zenmebex.android.util.CursorHelper;
import com.zenmebex.android.util.DateFormats;
import com.zenmebex.android.util.UI;
import com.zenmebex.android.util.UploadManager;
import com.zenmebex.android.util.WebViews;
import com.zenmebex.android.widget.ActionButton;
import com.zenmebex.android.widget.ActionButtonBar;
import com.zenmebex.android.widget.AlertActivity;
import com.zenmebex.android.widget.LinkManager;
import com.zenmebex.android.widget.PromptActivity;
import com.zenmebex.android.widget.StaticListView;
import com.zenmebex.android.widget.WebImageProgressView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExhibitorActivity extends FeatureActivity {

  /**
   * Shared by every instance. ExhibitorLoader walks this list in order twice: once to add each
   * descriptor's column to its projection, and again to bind each descriptor's view. The initial
   * capacity of 6 matches the six entries added below.
   */
  static final List<FieldDescriptor> fieldDescriptors = new ArrayList<FieldDescriptor>(6);

  static {
    fieldDescriptors.add(new LabeledTextFieldDescriptor("contact_name",
        R.string.label_contact_name, R.id.exhibitor_fields, true));
    fieldDescriptors.add(new WebsiteFieldDescriptor("website", R.string.label_website,
        R.id.exhibitor_fields, true));
    fieldDescriptors.add(new EmailFieldDescriptor("email", R.string.hint_email,
        R.id.exhibitor_fields, true));
    fieldDescriptors.add(new PhoneFieldDescriptor("telephone", R.string.label_phone,
        R.id.exhibitor_fields, true, 0));
    fieldDescriptors.add(new TwitterFieldDescriptor("twitter", R.string.label_twitter,
        R.id.exhibitor_fields, true));
    fieldDescriptors.add(new FacebookFieldDescriptor("facebook_username", R.string.label_facebook,
        R.id.exhibitor_fields, true));
  }

  ActionButtonBar actionButtonBar;
  WebImageProgressView exhibitorHeaderView;
  TextView exhibitorSponsorLevelView, exhibitorNameView, exhibitorLocationView,
      exhibitorTermsView;
  WebView webview;
  ActionButton favoriteButton, checkinButton;
  AttendeeLoader attendeeLoader;
  StaticListView attendeeListView, linkListView;
  LinkManager linkManager;
  /**
   * Taken from the intent extra "exhibitor_id", or 0 if absent. The link loader, check-ins,
   * favorites and tracking paths all use it.
   */
  long exhibitorId;
  String exhibitorName;
  /**
   * Read from the exhibitor row. The check-in prompt is shown only when this is non-null, and the
   * typed answer is compared against it.
   */
  String checkInCode;
  /**
   * Only "code" and "unverified" make the check-in button visible and lead to a check-in; null or
   * any other value hides the button.
   */
  String checkInType;
  /**
   * Three states: null means the check-in state is unknown (not yet loaded, or the user is not
   * authenticated), and TRUE or FALSE come from CheckInLoader.
   */
  Boolean checkedIn = null;
  boolean isFavorite = false;
  /**
   * Stays false until the exhibitor row loads; onCreateOptionsMenu uses it to show or hide the map
   * item.
   */
  boolean isMappable = false;
  long locationId;

  public ExhibitorActivity() {
    super("exhibitors", false);
  }

  @SuppressWarnings("unchecked")
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.exhibitor_view);

    actionButtonBar = (ActionButtonBar) findViewById(R.id.action_buttons);
    exhibitorHeaderView = (WebImageProgressView) findViewById(R.id.exhibitor_header);
    exhibitorSponsorLevelView = (TextView) findViewById(R.id.exhibitor_sponsor_level);
    exhibitorNameView = (TextView) findViewById(R.id.exhibitor_name);
    exhibitorLocationView = (TextView) findViewById(R.id.exhibitor_location);
    exhibitorTermsView = (TextView) findViewById(R.id.exhibitor_terms);

    attendeeListView = (StaticListView) findViewById(R.id.attendee_list);
    // The listener refers to attendeeLoader, which is assigned further down. This works because
    // clicks can only arrive after onCreate has finished.
    attendeeListView.setOnItemClickListener(new StaticListView.OnListItemClickListener() {
      @Override
      public void onListItemClick(StaticListView listView, View row, int position, long id) {
        attendeeLoader.onAttendeeClicked(id);
      }
    });

    linkListView = (StaticListView) findViewById(R.id.link_list);

    ColorMap colors = getCurrentDesign().getColors();
    Map<TextView, ColorMap.TextColor> textColors = new HashMap<TextView, ColorMap.TextColor>();
    textColors.put(exhibitorSponsorLevelView, ColorMap.TextColor.SECONDARY);
    textColors.put(exhibitorNameView, ColorMap.TextColor.PRIMARY);
    textColors.put(exhibitorLocationView, ColorMap.TextColor.SECONDARY);
    textColors.put(exhibitorTermsView, ColorMap.TextColor.TERTIARY);
    UI.setTextColors(colors, textColors);

    actionButtonBar.setBackgroundColor(colors.getColor("button_bg"));

    // Must run before any loader is initialized, because loader callbacks call
    // updateActionButtons, which uses the two buttons created here.
    setupActionButtons();

    UI.addInsetStyle(attendeeListView, colors);
    UI.addInsetStyle(linkListView, colors);

    // Falls back to 0 when the extra is missing.
    exhibitorId = getIntent().getLongExtra("exhibitor_id", 0);

    linkManager = new LinkManager(this, getActiveGathering());

    webview = WebViews.setupWebView(this, R.id.exhibitor_description);

    attendeeLoader = new AttendeeLoader();
    // The adapter is attached before its loader starts, so the first cursor delivered lands in
    // this list.
    attendeeListView.setAdapter(attendeeLoader.getAdapter());
    ExhibitorLinkListLoader exhibitorLinkListLoader =
        new ExhibitorLinkListLoader(this, exhibitorId);
    linkListView.setAdapter(exhibitorLinkListLoader.getAdapter());
    linkListView.setOnItemClickListener(new StaticListView.OnListItemClickListener() {
      @Override
      public void onListItemClick(StaticListView listView, View row, int position, long id) {
        // The row cursor comes positioned at the clicked item; its "url" column is there because
        // ExhibitorLinkListLoader.prepareQuery adds it to the projection.
        Cursor cursor = (Cursor) listView.getItemAtPosition(position);
        String url = cursor.getString(cursor.getColumnIndex("url"));
        linkManager.fetchLinkUrl(url);
      }
    });

    // The same extras bundle goes to every loader. ExhibitorLoader and AttendeeLoader read
    // "exhibitor_id" from it, while the link loader uses the id passed to its constructor.
    Bundle loaderArgs = getIntent().getExtras();
    getSupportLoaderManager().initLoader(generateLoaderId(), loaderArgs, new ExhibitorLoader());
    getSupportLoaderManager().initLoader(generateLoaderId(), loaderArgs, attendeeLoader);
    getSupportLoaderManager().initLoader(generateLoaderId(), loaderArgs, exhibitorLinkListLoader);
    getSupportLoaderManager().initLoader(
        generateLoaderId(),
        loaderArgs,
        new CheckInLoader(this, getActiveGathering().getId(), exhibitorId, "exhibitor") {

          @Override
          protected void onCheckInStateLoaded(boolean checkedInState) {
            // The loaded state is stored only for an authenticated user. Otherwise checkedIn stays
            // null, and onCheckInPressed sends the user to identification before it ever checks
            // that value.
            if (getGDApplication().getIdentification().isAuthenticated()) {
              checkedIn = checkedInState;
              updateActionButtons();
            }
          }

        });
  }

  @Override
  String getTrackingScreen() {
    return String.format("%s/show", featureId);
  }

  @Override
  String getTrackingTitle() {
    // exhibitorName is null until ExhibitorLoader delivers a row; trackView is called only after
    // the name has been set.
    return String.format("%s - %s", getFeature().getLabel(), exhibitorName);
  }

  @Override
  String getTrackingPath() {
    // The app number is fixed at 783. For example, gathering 5 and exhibitor 12 give
    // "/apps/783/gatherings/5/exhibitors/12".
    return String.format("/apps/%d/gatherings/%d/exhibitors/%d",
        783,
        getActiveGathering().getId(),
        exhibitorId);
  }

  @Override
  public String getNoteTitle() {
    return String.format("%s", this.exhibitorName);
  }

  @Override
  public String getNotePath() {
    // The feature id and the exhibitor id joined by a slash, for example exhibitor 12 gives
    // "<featureId>/12".
    return String.format("%s/%d", getFeature().getId(), this.exhibitorId);
  }


  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.exhibitor_menu, menu);
    MenuItem mapMenu = menu.findItem(R.id.menu_action_map);
    // isMappable is false until the exhibitor row loads. onLoadFinished calls
    // invalidateOptionsMenu so this method runs again with the loaded value.
    mapMenu.setVisible(isMappable);

    // mutate() gives this icon its own drawable state, so the white filter does not tint other
    // drawables loaded from the same resource.
    Drawable mapIcon = mapMenu.getIcon().mutate();
    mapIcon.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
    mapMenu.setIcon(mapIcon);

    return true;
  }


  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem) {
    boolean handled = true;
    switch (menuItem.getItemId()) {
      case R.id.menu_action_map:
        Intent intent = new Intent(this, LocationActivity.class);
        // locationId comes from the loaded row. The item is hidden until isMappable is true, and
        // both values are set by the same load.
        intent.putExtra("location_id", locationId);
        startActivity(intent);
        break;
      default:
        handled = super.onOptionsItemSelected(menuItem);
        break;
    }
    return handled;
  }

  /**
   * Creates both buttons once and adds them to the bar. Visibility and highlighting are applied
   * later by updateActionButtons whenever loaded data changes.
   */
  void setupActionButtons() {
    favoriteButton =
        new ActionButton(this, getCurrentDesign().getColors(), R.drawable.ab_icon_star_off,
            "Favorite");
    favoriteButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        toggleFavorite();
      }
    });
    actionButtonBar.addButton(favoriteButton);

    checkinButton =
        new ActionButton(this, getCurrentDesign().getColors(), R.drawable.ab_icon_check_in,
            "Check In");
    checkinButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        onCheckInPressed();
      }
    });
    actionButtonBar.addButton(checkinButton);
  }

  void updateActionButtons() {
    // The favorite button appears only when the exhibitors feature configuration allows favorites.
    favoriteButton
        .setVisibility(getFeature(ExhibitorsFeature.class).isFavoritable() ? View.VISIBLE
            : View.GONE);
    favoriteButton.setHighlighted(isFavorite);

    checkinButton.setVisibility(displayCheckInButton() ? View.VISIBLE : View.GONE);
    // An unknown (null) state is shown as not checked in.
    checkinButton.setHighlighted(checkedIn != null && checkedIn.booleanValue());
  }

  /**
   * The checks run in a fixed order: signed in, then a non-empty user profile, then a known
   * check-in state, then not already checked in, then the check-in type. A "code" type with a null
   * code, or any other type, falls through with no action.
   */
  public void onCheckInPressed() {
    if (!getGDApplication().getIdentification().isAuthenticated()) {
      Intent intent = new Intent(this, VisitorIdentificationActivity.class);
      intent.putExtra("flash_message", getString(R.string.login_before_checkin));
      startActivity(intent);
    } else if (getGDApplication().userProfile().size() == 0) {
      getGDApplication().openParticipateDialog(this);
    } else if (checkedIn == null) {
      AlertActivity.show(this, getString(R.string.checkins_error));
    } else if (checkedIn.booleanValue()) {
      AlertActivity.show(this, getString(R.string.already_checkedin));
    } else if (checkInType != null && checkInType.equals("code") && checkInCode != null) {
      // Request code 2 is the value onActivityResult matches to validate the typed code.
      PromptActivity.show(this, 2, getString(R.string.enter_checkin_code),
          getString(R.string.label_checkin));
    } else if (checkInType != null && checkInType.equals("unverified")) {
      recordCheckIn();
    }
  }

  void recordCheckIn() {
    // Both timestamps use the server date format and the same instant, so checked_in_at and
    // dirty_at are equal for a new check-in.
    String currentDate = DateFormats.getServerFormat().format(new Date());
    ContentValues resourceValues = new ContentValues(4);
    resourceValues.put("kind", "exhibitor");
    resourceValues.put("resource_id", exhibitorId);
    resourceValues.put("checked_in_at", currentDate);
    resourceValues.put("dirty_at", currentDate);
    getContentResolver().insert(
        CheckInProvider.getContentUri(getActiveGathering().getId()),
        resourceValues);
    // The row is written locally first, then an upload is scheduled to send it.
    UploadManager.scheduleUpload(this);
  }

  boolean displayCheckInButton() {
    return (checkInType != null && (checkInType.equals("code") || checkInType.equals("unverified")));
  }

  /**
   * Flips the favorite state with a soft delete. First it looks up any existing row for this
   * exhibitor, including removed ones, since the query does not filter on removed_at. Then it
   * either stamps removed_at, clears removed_at, or inserts a new row. It returns the new state.
   * Example: exhibitor 42 was unfavorited earlier, so its row has removed_at set; the query finds
   * entity_id 42, the update nulls removed_at, and the method returns true.
   */
  boolean toggleFavorite() {
    String currentDate = DateFormats.getServerFormat().format(new Date());
    ContentValues resourceValues = new ContentValues(4);
    resourceValues.put("entity_id", exhibitorId);
    resourceValues.put("kind", "exhibitor");
    resourceValues.put("dirty_at", currentDate);

    long favoritedEntityId = 0;
    Cursor cursor =
        getContentResolver()
            .query(FavoriteResourceProvider
                    .getExhibitorsContentUri(getActiveGathering().getId()),
                new String[] {
                    "rowid",
                    "entity_id"
                },
                "entity_id = ?",
                new String[] {String.valueOf(exhibitorId)},
                null);
    if (cursor != null && cursor.moveToFirst()) {
      // Index 1 is the "entity_id" column of the two-column projection above.
      favoritedEntityId = cursor.getLong(1);
    }
    if (cursor != null) {
      cursor.close();
    }

    if (isFavorite) {
      // Removal keeps the row and records the time, which matches the favorite subquery in
      // ExhibitorLoader that only counts rows with removed_at IS NULL.
      resourceValues.put("removed_at", currentDate);
      getContentResolver()
          .update(FavoriteResourceProvider
                  .getExhibitorsContentUri(getActiveGathering().getId(), exhibitorId),
              resourceValues, null, null);
      isFavorite = false;
    } else {
      if (favoritedEntityId > 0) {
        // Revives the existing row by clearing removed_at, so no duplicate row is created.
        resourceValues.putNull("removed_at");
        getContentResolver()
            .update(FavoriteResourceProvider
                    .getExhibitorsContentUri(getActiveGathering().getId(), exhibitorId),
                resourceValues, null, null);
      } else {
        getContentResolver()
            .insert(FavoriteResourceProvider
                .getExhibitorsContentUri(getActiveGathering().getId(), exhibitorId),
                resourceValues);
      }
      isFavorite = true;
    }
    UploadManager.scheduleUpload(this);
    return isFavorite;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == 2 && resultCode == RESULT_OK) {
      // The comparison ignores case: a stored "ABC12" matches a typed "abc12". The prompt is only
      // shown when checkInCode is non-null.
      if (checkInCode.toLowerCase().equals(data.getStringExtra("value").toLowerCase())) {
        recordCheckIn();
      } else {
        AlertActivity.show(this, getString(R.string.invalid_checkin_code));
      }
    }
    // Called on every result so that request codes not handled here still reach the superclass.
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Loads the single exhibitor row, together with values computed by subqueries, and fills the
   * header views, the descriptor fields, the description and the shared state fields.
   */
  class ExhibitorLoader implements LoaderManager.LoaderCallbacks<Cursor> {

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
      // The extra 14 covers the fixed columns added below, from exhibitors._id to check_in_type.
      List<String> projection = new ArrayList<String>(fieldDescriptors.size() + 14);
      projection.add("exhibitors._id");
      projection.add("sponsor_level_name");
      projection.add("exhibitors.name");
      projection.add("header_image_url");
      projection.add("header_image_link");
      // Gives 1 when the linked location has a site map or an address, and NULL otherwise,
      // including when the exhibitor has no location.
      projection
          .add("(SELECT 1 FROM locations WHERE locations._id = exhibitors.location_id"
              + " AND (locations.site_map_id > 0 OR locations.address IS NOT NULL)) AS mappable");
      projection.add("(SELECT _id FROM locations"
          + " WHERE locations._id = exhibitors.location_id LIMIT 1) AS location_id");
      projection.add("(SELECT name FROM locations"
          + " WHERE locations._id = exhibitors.location_id LIMIT 1) AS location_name");
      projection.add("(SELECT url FROM locations"
          + " WHERE locations._id = exhibitors.location_id LIMIT 1) AS location_url");
      // Joins the names of terms in displayable categories, in link-table insertion order,
      // separated by " | ". For example, "Food" and "Drinks" give "Food | Drinks". With no
      // matching terms GROUP_CONCAT yields NULL, which hides exhibitorTermsView.
      projection
          .add("(SELECT GROUP_CONCAT(term_name, ' | ') FROM (SELECT terms.name AS term_name"
              + " FROM exhibitors_terms JOIN terms"
              + " ON exhibitors_terms.term_id = terms._id"
              + " JOIN categories ON terms.category_id = categories._id"
              + " WHERE categories.displayable = 1"
              + " AND exhibitors_terms.exhibitor_id = exhibitors._id"
              + " ORDER BY exhibitors_terms.rowid)) AS category_terms");
      projection.add("description");
      // Gives 1 only when an unremoved exhibitor favorite exists, the same rule toggleFavorite
      // maintains through removed_at.
      projection.add("(SELECT 1 FROM favorite_resources fr WHERE fr.entity_id = exhibitors._id"
          + " AND fr.kind = 'exhibitor' AND fr.removed_at IS NULL) AS favorite");
      projection.add("check_in_code");
      projection.add("check_in_type");

      for (FieldDescriptor fieldDescriptor : fieldDescriptors) {
        projection.add(fieldDescriptor.getColumnName());
      }
      // Only the URI narrows the query to one gathering and exhibitor; there is no selection,
      // selection arguments or sort order.
      return new CursorLoader(ExhibitorActivity.this, ExhibitorProvider.getContentUri(
          getActiveGathering().getId(),
          args.getLong("exhibitor_id")),
          projection.toArray(new String[projection.size()]), null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
      ((ViewGroup) findViewById(R.id.exhibitor_fields)).removeAllViews();
      // With an empty cursor the field container stays cleared and no other view is touched.
      if (cursor.moveToFirst()) {
        CursorHelper c = new CursorHelper(cursor);
        isFavorite = c.getBoolean("favorite");
        isMappable = c.getBoolean("mappable");
        locationId = c.getLong("location_id");
        checkInCode = c.getString("check_in_code");
        checkInType = c.getString("check_in_type");

        final String exhibitorHeaderImageUrl = c.getString("header_image_url");
        final String exhibitorHeaderImageLinkUrl =
            c.getString("header_image_link");
        final String exhibitorSponsorLevels = c.getString("sponsor_level_name");
        final String exhibitorLocation = c.getString("location_name");
        final String exhibitorTerms = c.getString("category_terms");
        final String exhibitorLocationUrl = c.getString("location_url");
        final String exhibitorDescription = c.getString("description");
        exhibitorName = c.getString("name");
        exhibitorNameView.setText(exhibitorName);

        // Called after exhibitorName is set, because getTrackingTitle uses it.
        trackView();
        // Runs after isFavorite and checkInType are read, so the buttons reflect this row.
        updateActionButtons();

        // The descriptor views are cleared above on each load, so a reload does not stack
        // duplicate fields.
        for (FieldDescriptor descriptor : fieldDescriptors) {
          descriptor.addAndBindView(ExhibitorActivity.this, getGatheringDesign(),
              (ViewGroup) getAboveContentView(), c, false);
        }

        if (exhibitorSponsorLevels != null) {
          exhibitorSponsorLevelView.setVisibility(View.VISIBLE);
          exhibitorSponsorLevelView.setText(exhibitorSponsorLevels);
        } else {
          exhibitorSponsorLevelView.setVisibility(View.GONE);
        }
        if (exhibitorLocation != null) {
          exhibitorLocationView.setVisibility(View.VISIBLE);
          exhibitorLocationView.setText(exhibitorLocation);
          // The location becomes tappable only when it has a URL, which opens through an
          // ACTION_VIEW intent.
          if (exhibitorLocationUrl != null) {
            exhibitorLocationView.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View view) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(exhibitorLocationUrl)));
              }
            });
          }
        } else {
          exhibitorLocationView.setVisibility(View.GONE);
        }
        if (exhibitorTerms != null) {
          exhibitorTermsView.setVisibility(View.VISIBLE);
          exhibitorTermsView.setText(exhibitorTerms);
        } else {
          exhibitorTermsView.setVisibility(View.GONE);
        }
        if (exhibitorHeaderImageUrl != null) {
          exhibitorHeaderView.setVisibility(View.VISIBLE);
          exhibitorHeaderView.setImageURL(exhibitorHeaderImageUrl);
          if (exhibitorHeaderImageLinkUrl != null) {
            exhibitorHeaderView.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View view) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri
                    .parse(exhibitorHeaderImageLinkUrl)));
              }
            });
          }
        } else {
          exhibitorHeaderView.setVisibility(View.GONE);
        }
        if (exhibitorDescription != null) {
          webview.setVisibility(View.VISIBLE);
          // The HTML description is shown with the gathering's fragment styles prepended.
          WebViews.displayContent(webview, getGatheringDesign().prependFragmentStyles(
              exhibitorDescription));
        } else {
          webview.setVisibility(View.GONE);
        }
        // Rebuilds the menu so the map item picks up the newly loaded isMappable.
        invalidateOptionsMenu();

        setProgressBarIndeterminateVisibility(false);
      }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {}
  }

  /**
   * Lists the attendees linked to the exhibitor: the shared attendee query is narrowed by
   * "exhibitor_id" from the loader arguments.
   */
  class AttendeeLoader extends AttendeeListLoader {
    public AttendeeLoader() {
      super(ExhibitorActivity.this, AttendeeProvider.getExhibitorAttendeesUri(getActiveGathering()
          .getId()));
    }

    @Override
    protected SimpleCursorAdapter createAdapter(Context context, int layout) {
      return new StaticListView.SimpleCursorAdapter(getApplicationContext(),
          layout,
          null,
          ATTENDEE_DISPLAY_COLUMNS,
          ATTENDEE_VIEW_IDS) {

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
          // Colors are applied before the superclass binds the cursor data into the row.
          UI.setTextColors(getGatheringDesign().getColors(), view,
              AttendeeListLoader.ATTENDEE_LIST_TEXT_COLORS);
          super.bindView(view, context, cursor);
        }

      };
    }

    @Override
    protected void prepareQuery(Bundle args, List<String> projection, List<String> selection,
        List<String> selectionArgs, List<String> sortOrder) {
      super.prepareQuery(args, projection, selection, selectionArgs, sortOrder);
      long exhibitorId = args.getLong("exhibitor_id");
      // Adds to whatever selection the superclass prepared rather than replacing it.
      selection.add("exhibitor_id = ?");
      selectionArgs.add(String.valueOf(exhibitorId));
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
      // Hides the attendee list entirely when the exhibitor has no attendees.
      ExhibitorActivity.this.attendeeListView.setVisibility(cursor.getCount() == 0 ? View.GONE
          : View.VISIBLE);
      super.onLoadFinished(loader, cursor);
    }
  }

  /**
   * Lists related links for this exhibitor. Each row shows the link name with a tinted cloud icon,
   * and a tap on a row opens its url through linkManager.
   */
  private class ExhibitorLinkListLoader extends SimpleCursorAdapterLoader {

    /**
     * Kept from the constructor; prepareQuery uses it instead of reading the loader arguments.
     */
    long exhibitorId;

    public ExhibitorLinkListLoader(Context context, long exhibitorId) {
      super(context, R.layout.related_link_list_item, ExhibitorLinkProvider
          .getContentUri(getActiveGathering().getId()));
      this.exhibitorId = exhibitorId;
    }

    @Override
    protected SimpleCursorAdapter createAdapter(Context context, int layout) {
      String[] uiBindFrom = {"name"};

      int[] uiBindTo = {R.id.link_name};

      return new StaticListView.SimpleCursorAdapter(context, layout, null, uiBindFrom, uiBindTo,
          0) {

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
          // Styling runs on every bind, so each recycled row gets the icon and colors again before
          // the data is bound.
          ColorMap colorMap = getGatheringDesign().getColors();

          Map<Integer, ColorMap.TextColor> textColors = new HashMap<Integer, ColorMap.TextColor>();
          TextView linkName = (TextView) view.findViewById(R.id.link_name);

          // mutate() keeps the color tint from changing other drawables loaded from icon_cloud.
          Drawable icon =
              ApiCompatability.getDrawable(ExhibitorActivity.this, R.drawable.icon_cloud, null)
                  .mutate();
          icon.setBounds(0, 0, 50, 50);
          UI.setIconColor(colorMap, icon, ColorMap.TextColor.ACTION);

          linkName.setCompoundDrawablePadding(Math.round(getResources().getDimension(
              R.dimen.super_padding)));
          linkName.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);

          textColors.put(R.id.link_name, ColorMap.TextColor.PRIMARY);

          UI.setTextColors(getGatheringDesign().getColors(), view, textColors);

          super.bindView(view, context, cursor);
        }

      };
    }

    @Override
    protected SimpleCursorAdapter.ViewBinder createViewBinder() {
      return null;
    }


    @Override
    protected void prepareQuery(Bundle args, List<String> projection, List<String> selection,
        List<String> selectionArgs, List<String> sortOrder) {
      // "url" is not displayed but has to be in the projection, because the click handler in
      // onCreate reads it from the row cursor.
      projection.addAll(Arrays.asList(new String[] {
          "_id",
          "name",
          "url"
      }));

      selection.add("exhibitor_id = ?");
      selectionArgs.add(String.valueOf(exhibitorId));
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
      // Shows the link list only when at least one link exists.
      ExhibitorActivity.this.linkListView.setVisibility(cursor.getCount() > 0 ? View.VISIBLE
          : View.GONE);
      super.onLoadFinished(loader, cursor);
    }
  }
}
