/*
 * Shows one meeting of the active gathering: its name, time, location and description, plus a list
 * of its participants and, when one exhibitor takes part, an exhibitor showcase with that
 * exhibitor's fields, attendees and links. onCreate builds the views and adapters, then starts two
 * loaders keyed by the intent's meeting_id: one fills the meeting header and the map and share
 * menu state, the other fills the participant list. The participant loader decides whether the
 * showcase is used. If it is, it restarts two more loaders for the exhibitor's attendees and
 * links. The shared flag useExhibitorShowcase must be set before the participant cursor reaches
 * the adapter, because bindView and the separator observer both read it.
 */
package com.zenmebex.android.activities;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.ResourceCursorAdapter;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenmebex.android.R;
import com.zenmebex.android.data.configuration.ColorMap;
import com.zenmebex.android.data.configuration.ColorMap.TextColor;
import com.zenmebex.android.data.loaders.AttendeeListLoader;
import com.zenmebex.android.data.loaders.MemberListLoader;
import com.zenmebex.android.data.loaders.SimpleCursorAdapterLoader;
import com.zenmebex.android.data.loaders.SpeakerListLoader;
import com.zenmebex.android.data.providers.AttendeeProvider;
import com.zenmebex.android.data.providers.ExhibitorLinkProvider;
import com.zenmebex.android.data.providers.MeetingProvider;
import com.zenmebex.android.descriptors.EmailFieldDescriptor;
import com.zenmebex.android.descriptors.FieldDescriptor;
import com.zenmebex.android.descriptors.LabeledTextFieldDescriptor;
import com.zenmebex.android.descriptors.PhoneFieldDescriptor;
import com.zenmebex.android.descriptors.TwitterFieldDescriptor;
import com.zenmebex.android.descriptors.WebsiteFieldDescriptor;
import com.zenmebex.android.fragments.AbstractExhibitorListFragment;
import com.zenmebex.android.util.ApiCompatability;
import com.zenmebex.android.util.CursorHelper;
import com.zenmebex.android.util.SimpleViewAdapter;
import com.zenmebex.android.util.UI;
import com.zenmebex.android.util.WebViews;
import com.zenmebex.android.widget.LinkManager;
import com.zenmebex.android.widget.MeetingParticipantViewGroup;
import com.zenmebex.android.widget.StaticListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MeetingActivity extends FeatureActivity {
    /**
     * Binds the single meeting row from MeetingLoader into the meeting_view layout, which also
     * serves as the activity's content view.
     */
    SimpleViewAdapter adapter;
    /**
     * Set from the meeting cursor and passed as location_id when the map menu item opens
     * LocationActivity.
     */
    long locationId;
    /**
     * Stays false until a meeting row loads, so the map menu item starts hidden.
     */
    boolean isMappable;
    ResourceCursorAdapter participantsAdapter;
    StaticListView participantListView;
    WebView webview;
    ViewGroup exhibitorShowcaseView;
    StaticListView exhibitorAttendeeList;
    StaticListView exhibitorLinkList;

    /**
     * Written only by the participant loader, which sets it true when exactly one participant row
     * is an exhibitor. The participant adapter and the separator observer read it to hide
     * exhibitor rows and their separators while the showcase shows that exhibitor instead.
     */
    boolean useExhibitorShowcase = false;
    int exhibitorAttendeeLoaderId;
    int exhibitorLinkListLoaderId;

    /**
     * Fixed order of contact fields for the showcase. Each descriptor adds its own view into
     * R.id.exhibitor_fields, so the list order is the display order.
     */
    static final List<FieldDescriptor> exhibitorFieldDescriptors = new ArrayList<FieldDescriptor>(5);

    static {
        exhibitorFieldDescriptors.add(new LabeledTextFieldDescriptor("contact_name", R.string.label_contact_name, R.id.exhibitor_fields, true));
        exhibitorFieldDescriptors.add(new WebsiteFieldDescriptor("website", R.string.label_website, R.id.exhibitor_fields, true));
        exhibitorFieldDescriptors.add(new EmailFieldDescriptor("email", R.string.hint_email, R.id.exhibitor_fields, true));
        exhibitorFieldDescriptors.add(new PhoneFieldDescriptor("telephone", R.string.label_phone, R.id.exhibitor_fields, true, 0));
        exhibitorFieldDescriptors.add(new TwitterFieldDescriptor("twitter", R.string.label_twitter, R.id.exhibitor_fields, true));
    }

    public MeetingActivity() {
        super("meetings", false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The gathering design from the superclass is read only after super.onCreate, and every
        // colour in this activity comes from it.
        super.onCreate(savedInstanceState);
        final ColorMap colors = getGatheringDesign().getColors();
        Map<Integer, TextColor> colorHashMap =
                new HashMap<Integer, TextColor>();
        colorHashMap.put(R.id.name, TextColor.PRIMARY);
        colorHashMap.put(R.id.day_time, TextColor.SECONDARY);
        colorHashMap.put(R.id.location, TextColor.TERTIARY);
        // from and to are parallel arrays: column i is bound into view id i, for example
        // location_name into R.id.location.
        String[] from = new String[]{"name", "day_time", "location_name", "description"};

        int[] to = new int[]{R.id.name, R.id.day_time, R.id.location, R.id.description};
        adapter = new SimpleViewAdapter(this,
                R.layout.meeting_view, colors, colorHashMap, from, to);
        adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                // Only the location view gets extra handling. location_url comes from a subquery
                // in MeetingLoader, and the click listener is cleared when it is null so a
                // recycled view does not keep an old link.
                if (view.getId() == R.id.location) {
                    final String locationUrl = cursor.getString(cursor.getColumnIndex("location_url"));
                    view.setOnClickListener(locationUrl != null ? new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(locationUrl)));
                        }
                    } : null);
                }
                // Returning false lets the adapter's default binding still set the text, so this
                // binder only adds the click behaviour.
                return false;
            }
        });
        // The adapter's view must become the content view before the findViewById calls below,
        // since all the ids are looked up in it.
        setContentView(adapter.getView());

        participantListView = (StaticListView) findViewById(R.id.participant_list);
        exhibitorShowcaseView = (ViewGroup) findViewById(R.id.exhibitor_showcase);
        exhibitorAttendeeList = (StaticListView) exhibitorShowcaseView.findViewById(R.id.attendee_list);
        exhibitorLinkList = (StaticListView) exhibitorShowcaseView.findViewById(R.id.link_list);
        // The description column is also mapped to R.id.description above. The WebView is set up
        // on that same id.
        webview = WebViews.setupWebView(this, R.id.description);

        UI.setTextColor(colors, (TextView) exhibitorShowcaseView.findViewById(R.id.exhibitor_name), TextColor.PRIMARY);

        // No cursor at first. MeetingParticipantLoader swaps one in later.
        participantsAdapter = new ResourceCursorAdapter(this, R.layout.meeting_participant_list_item, null, 0) {
            @Override
            public View newView(Context context, Cursor cursor, ViewGroup parent) {
                View view = super.newView(context, cursor, parent);
                // New item views are coloured once, for every participant kind, because a recycled
                // view may later show any kind.
                UI.setTextColor(colors, (TextView) view.findViewById(R.id.participant_role), TextColor.TERTIARY);
                UI.setTextColors(colors, view, AttendeeListLoader.ATTENDEE_LIST_TEXT_COLORS);
                UI.setTextColors(colors, view, AbstractExhibitorListFragment.EXHIBITOR_LIST_TEXT_COLORS);
                UI.setTextColors(colors, view, MemberListLoader.MEMBER_LIST_TEXT_COLORS);
                UI.setTextColors(colors, view, SpeakerListLoader.SPEAKER_LIST_TEXT_COLORS);
                return view;
            }

            @Override
            public void bindView(View viewGroup, Context context, Cursor cursor) {
                MeetingParticipantViewGroup view = (MeetingParticipantViewGroup) viewGroup;
                CursorHelper c = new CursorHelper(cursor);

                View roleView = view.findViewById(R.id.participant_role);

                // The single role view is detached and every section hidden, so a recycled view
                // starts clean before the role is placed at the top of the one section that
                // matches this row's kind.
                view.removeView(roleView);
                view.hideSections();

                // participant_kind chooses the section and the column-to-view mapping. A kind not
                // listed here leaves every section hidden.
                switch (c.getString("participant_kind")) {
                    case "attendee":
                        view.attendeeSection.setVisibility(View.VISIBLE);
                        ((LinearLayout) view.attendeeSection.findViewById(R.id.attendee_content)).addView(roleView, 0);

                        String[] attendeeFrom = new String[]{"role", "full_name", "organization", "job_title", "photo_url"};
                        int[] attendeeTo = new int[]{R.id.participant_role, R.id.attendee_list_name, R.id.attendee_list_organization, R.id.attendee_list_job_title, R.id.attendee_image};
                        UI.bindSubViews(MeetingActivity.this, view, c, attendeeFrom, attendeeTo);
                        break;
                    case "exhibitor":
                        ((LinearLayout) view.exhibitorSection.findViewById(R.id.exhibitor_content)).addView(roleView, 0);

                        if (!useExhibitorShowcase) {
                            view.exhibitorSection.setVisibility(View.VISIBLE);

                            String[] exhibitorFrom = new String[]{"role", "name", "icon_url", "location_name"};
                            int[] exhibitorTo = new int[]{R.id.participant_role, R.id.exhibitor_name, R.id.exhibitor_image, R.id.exhibitor_location};
                            UI.bindSubViews(MeetingActivity.this, view, c, exhibitorFrom, exhibitorTo);
                        }
                        break;
                    case "member":
                        view.memberSection.setVisibility(View.VISIBLE);
                        ((LinearLayout) view.memberSection.findViewById(R.id.member_content)).addView(roleView, 0);

                        String[] memberFrom = new String[]{"role", "image_url", "full_name", "organization", "job_title"};
                        int[] memberTo = new int[]{R.id.participant_role, R.id.member_image, R.id.list_name, R.id.list_organization, R.id.list_job_title};
                        UI.bindSubViews(MeetingActivity.this, view, c, memberFrom, memberTo);
                        break;
                    case "speaker":
                        view.speakerSection.setVisibility(View.VISIBLE);
                        ((LinearLayout) view.speakerSection.findViewById(R.id.speaker_content)).addView(roleView, 0);

                        String[] speakerFrom = new String[]{"role", "kind", "full_name", "organization", "job_title", "photo_url"};
                        int[] speakerTo = new int[]{R.id.participant_role, R.id.speaker_kind, R.id.speaker_name, R.id.speaker_organization, R.id.speaker_job_title, R.id.speaker_image};
                        UI.bindSubViews(MeetingActivity.this, view, c, speakerFrom, speakerTo);
                        break;
                }
            }
        };

        // Runs after each cursor swap, once the list has rebuilt its children.
        participantsAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                if (useExhibitorShowcase) {
                    // Show each separator line only when the participant item before it is visible
                    for (int i = 0; i < participantListView.getChildCount(); ++i) {
                        View v = participantListView.getChildAt(i);
                        // Separator children sit after the item they follow. Each item is a
                        // LinearLayout whose first child is the participant view group.
                        if (v.getId() == R.id.separator_line) {
                            LinearLayout listItem = (LinearLayout) participantListView.getChildAt(i - 1);
                            MeetingParticipantViewGroup participantViewGroup = (MeetingParticipantViewGroup) listItem.getChildAt(0);
                            v.setVisibility(participantViewGroup.isVisibile() ? View.VISIBLE : View.GONE);
                        }
                    }
                }
            }
        });

        participantListView.setOnItemClickListener(new StaticListView.OnListItemClickListener() {
            @Override
            public void onListItemClick(StaticListView listView, View view, int position, long id) {
                CursorHelper c = new CursorHelper((Cursor) listView.getItemAtPosition(position));
                // Maps participant_kind to the activity to open. The extra name is built from the
                // kind, so kind "speaker" with participant_id 7 sends "speaker_id" = 7.
                Map<String, Class> classMap = new HashMap<String, Class>(4);
                classMap.put("attendee", AttendeeActivity.class);
                classMap.put("exhibitor", ExhibitorActivity.class);
                classMap.put("member", MemberActivity.class);
                classMap.put("speaker", SpeakerActivity.class);
                String participantKind = c.getString("participant_kind");
                Intent intent = new Intent(MeetingActivity.this, classMap.get(participantKind));
                intent.putExtra(String.format("%s_id", participantKind), c.getLong("participant_id"));
                startActivity(intent);
            }
        });
        participantListView.setAdapter(participantsAdapter);

        // The same inset style is applied to all three static lists so the participant, attendee
        // and link lists match.
        UI.addInsetStyle(participantListView, colors);
        UI.addInsetStyle(exhibitorAttendeeList, colors);
        UI.addInsetStyle(exhibitorLinkList, colors);

        // Both loaders read meeting_id from the launching intent's extras, so the intent must
        // carry it.
        this.getSupportLoaderManager().initLoader(generateLoaderId(), getIntent().getExtras(), new MeetingLoader(this));
        this.getSupportLoaderManager().initLoader(generateLoaderId(), getIntent().getExtras(), new MeetingParticipantLoader(this));
        // These ids are only reserved here. The participant loader later calls restartLoader with
        // them, replacing any earlier exhibitor query each time it runs.
        exhibitorAttendeeLoaderId = generateLoaderId();
        exhibitorLinkListLoaderId = generateLoaderId();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.meeting_menu, menu);
        // isMappable is set by MeetingLoader, and invalidateOptionsMenu there reruns this method
        // once the meeting has loaded.
        menu.findItem(R.id.menu_action_map).setVisible(isMappable);
        setupShareMenuAction(menu, true);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed;
        switch (item.getItemId()) {
            case R.id.menu_action_map:
                // locationId is zero until the meeting loads, but the item is hidden until then,
                // because isMappable is also still false.
                Intent intent = new Intent(this, LocationActivity.class);
                intent.putExtra("location_id", locationId);
                startActivity(intent);
                consumed = true;
                break;
            default:
                consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }

    private class MeetingLoader implements LoaderManager.LoaderCallbacks<Cursor> {
        Context context;

        public MeetingLoader(Context context) {
            this.context = context;
        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // Each location value is a correlated subquery on meetings.location_id. mappable is 1
            // when the location has a site map id above 0 or an address, and NULL when there is no
            // such location row.
            final String[] projection = {
                    "meetings.name", "day_time", "description",
                    "(SELECT 1 FROM locations WHERE locations._id = meetings.location_id AND (locations.site_map_id > 0 OR locations.address IS NOT NULL)) AS mappable",
                    "(SELECT _id FROM locations WHERE locations._id = meetings.location_id LIMIT 1) AS location_id",
                    "(SELECT name FROM locations WHERE locations._id = meetings.location_id LIMIT 1) AS location_name",
                    "(SELECT url FROM locations WHERE locations._id = meetings.location_id LIMIT 1) AS location_url"
            };

            return new CursorLoader(
                    context,
                    MeetingProvider.getContentUri(getActiveGathering().getId(), args.getLong("meeting_id")),
                    projection, null, null, null
            );
        }

        @Override
        public void onLoadFinished(Loader loader, Cursor cursor) {
            // The cursor is swapped in even when empty. Fields and the menu are updated only when
            // a first row exists.
            adapter.swapCursor(cursor);
            if (cursor.moveToFirst()) {
                final CursorHelper c = new CursorHelper(cursor);
                locationId = c.getLong("location_id");
                isMappable = c.getBoolean("mappable");

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, "I'm attending " + c.getString("name") + " at " + getActiveGathering().getName());
                setShareIntent(shareIntent);
                // Rebuilds the options menu so the map item follows the newly loaded isMappable.
                invalidateOptionsMenu();
            }
        }

        @Override
        public void onLoaderReset(Loader loader) {
            adapter.swapCursor(null);
        }
    }

    private class MeetingParticipantLoader implements LoaderManager.LoaderCallbacks<Cursor> {
        private Context context;

        public MeetingParticipantLoader(Context context) {
            this.context = context;
        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // No columns are named. The columns read later, such as participant_kind, role, _id,
            // name and description, come from what the provider returns for this participants URI.
            final String[] projection = {};

            return new CursorLoader(
                    context,
                    MeetingProvider.getParticipantsContentUri(getActiveGathering().getId(), args.getLong("meeting_id")),
                    projection, null, null, null
            );
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            // The flag is reset on every load, so a reload without exhibitors hides the showcase
            // again.
            useExhibitorShowcase = false;
            boolean foundExhibitor = false;
            final CursorHelper c = new CursorHelper(cursor);
            // Scans every row before the adapter sees the cursor. The first exhibitor row sets the
            // flag, binds the showcase and restarts both exhibitor loaders; a second one clears
            // the flag, so several exhibitors are listed as rows and the showcase stays hidden.
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                if (c.getString("participant_kind").equals("exhibitor")) {
                    useExhibitorShowcase = !foundExhibitor;
                    foundExhibitor = true;
                    if (useExhibitorShowcase) {
                        UI.bindSubViews(MeetingActivity.this, exhibitorShowcaseView, c, new String[]{"name", "description"}, new int[]{R.id.exhibitor_name, R.id.exhibitor_description});

                        ((ViewGroup) findViewById(R.id.exhibitor_fields)).removeAllViews();
                        for (FieldDescriptor descriptor : exhibitorFieldDescriptors) {
                            descriptor.addAndBindView(MeetingActivity.this, getGatheringDesign(), exhibitorShowcaseView, c, false);
                        }
                        // The exhibitor's _id from the participant row filters both the attendee
                        // query and the link query.
                        long exhibitorId = c.getLong("_id");
                        getSupportLoaderManager().restartLoader(exhibitorAttendeeLoaderId, null, new ExhibitorAttendeeLoader(exhibitorAttendeeList, exhibitorId));
                        getSupportLoaderManager().restartLoader(exhibitorLinkListLoaderId, null, new ExhibitorLinkListLoader(exhibitorLinkList, exhibitorId));
                    }
                }
            }
            // The scan left the cursor past the last row. Rewinding to position -1 restores the
            // starting position before the adapter takes the cursor.
            cursor.moveToPosition(-1);
            // Showcase visibility must be set together with the flag before the swap, since the
            // swap triggers bindView and the separator observer, which both read the flag.
            exhibitorShowcaseView.setVisibility(useExhibitorShowcase ? View.VISIBLE : View.GONE);
            participantsAdapter.swapCursor(cursor);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            participantsAdapter.swapCursor(null);
        }
    }

    /**
     * Lists the attendees tied to one exhibitor in the showcase. It reuses AttendeeListLoader's
     * query and adapter, narrowed by exhibitor_id.
     */
    class ExhibitorAttendeeLoader extends AttendeeListLoader {
        private StaticListView view;
        private long exhibitorId;
        public ExhibitorAttendeeLoader(StaticListView view, long exhibitorId) {
            super(MeetingActivity.this, AttendeeProvider.getExhibitorAttendeesUri(getActiveGathering().getId()));
            this.view = view;
            this.exhibitorId = exhibitorId;
            // The adapter is attached and the click handler set in the constructor, so a restart
            // with a new exhibitor takes over the same list view.
            view.setAdapter(getAdapter());
            view.setOnItemClickListener(new StaticListView.OnListItemClickListener() {
                @Override
                public void onListItemClick(StaticListView listView, View view, int position, long id) {
                    ExhibitorAttendeeLoader.this.onAttendeeClicked(id);
                }
            });
        }

        @Override
        protected StaticListView.SimpleCursorAdapter createAdapter(Context context, int resourceId) {
            // Builds the adapter with the application context and the base class's display columns
            // and view ids, ignoring the context argument.
            return new StaticListView.SimpleCursorAdapter(getApplicationContext(), resourceId, null, ATTENDEE_DISPLAY_COLUMNS, ATTENDEE_VIEW_IDS) {
                @Override
                public void bindView(View view, Context context, Cursor cursor) {
                    // Colours are applied on every bind, before the base binding fills the views.
                    UI.setTextColors(getGatheringDesign().getColors(), view, ATTENDEE_LIST_TEXT_COLORS);
                    super.bindView(view, context, cursor);
                }
            };
        }

        @Override
        protected void prepareQuery(Bundle loaderArgs, List<String> projection, List<String> selection, List<String> selectionArgs, List<String> sortOrder) {
            // The base query is kept, and one more condition with its argument is appended, so the
            // filter stacks on whatever the base selection already holds.
            super.prepareQuery(loaderArgs, projection, selection, selectionArgs, sortOrder);
            selection.add("exhibitor_id = ?");
            selectionArgs.add(String.valueOf(exhibitorId));
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            // The attendee list is hidden when the exhibitor has no attendees, and shown again on
            // a later non-empty load.
            view.setVisibility(cursor.getCount() == 0 ? View.GONE : View.VISIBLE);
            super.onLoadFinished(loader, cursor);
        }
    }

    /**
     * Lists an exhibitor's related links in the showcase. A tap passes the row's url to
     * LinkManager.
     */
    private class ExhibitorLinkListLoader extends SimpleCursorAdapterLoader {
        private StaticListView view;
        long exhibitorId;

        public ExhibitorLinkListLoader(StaticListView view, long exhibitorId) {
            super(MeetingActivity.this, R.layout.related_link_list_item, ExhibitorLinkProvider.getContentUri(MeetingActivity.this.getActiveGathering().getId()));
            this.view = view;
            this.exhibitorId = exhibitorId;
            view.setAdapter(getAdapter());
            // A single LinkManager, built with the application's API endpoint, serves every click
            // on this list.
            final LinkManager linkManager = new LinkManager(MeetingActivity.this, getGDApplication().getAPIEndpoint());
            view.setOnItemClickListener(new StaticListView.OnListItemClickListener() {
                @Override
                public void onListItemClick(StaticListView listView, View view, int position, long id) {
                    Cursor c = (Cursor)listView.getItemAtPosition(position);
                    // Reads url by column name from the clicked row, which prepareQuery makes sure
                    // is in the projection.
                    String url = c.getString(c.getColumnIndex("url"));
                    linkManager.fetchLinkUrl(url);
                }
            });
        }

        @Override
        protected StaticListView.SimpleCursorAdapter createAdapter(Context context, int resourceId) {
            String[] uiBindFrom = new String[] { "name" };
            int[] uiBindTo = new int[] { R.id.link_name };
            return new StaticListView.SimpleCursorAdapter(context, resourceId, null, uiBindFrom, uiBindTo, 0) {
                @Override
                public void bindView(View view, Context context, Cursor cursor) {
                    ColorMap colorMap = getGatheringDesign().getColors();

                    Map<Integer, ColorMap.TextColor> textColors =
                            new HashMap<Integer, ColorMap.TextColor>();
                    TextView linkName = (TextView) view.findViewById(R.id.link_name);
                    // mutate gives this row its own drawable state, so colouring the icon does not
                    // change other users of the same drawable.
                    Drawable icon = ApiCompatability.getDrawable(MeetingActivity.this, R.drawable.icon_cloud, null).mutate();
                    icon.setBounds(0, 0, 50, 50);
                    UI.setIconColor(colorMap, icon, ColorMap.TextColor.ACTION);
                    linkName.setCompoundDrawablePadding(Math.round(getResources().getDimension(R.dimen.super_padding)));
                    linkName.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
                    textColors.put(R.id.link_name, ColorMap.TextColor.PRIMARY);

                    UI.setTextColors(getGatheringDesign().getColors(), view, textColors);
                    super.bindView(view, context, cursor);
                }
            };
        }

        @Override
        protected void prepareQuery(Bundle loaderArgs, List<String> projection, List<String> selection, List<String> selectionArgs, List<String> sortOrder) {
            // _id is included because cursor adapters need that column. name feeds the row text
            // and url feeds the click handler.
            projection.addAll(Arrays.asList("_id", "name", "url"));
            // Only this exhibitor's links are selected, with the id passed as a bound argument
            // rather than placed in the SQL text.
            selection.add("exhibitor_id = ?");
            selectionArgs.add(String.valueOf(exhibitorId));
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            // The link list shows only when the exhibitor has at least one link.
            view.setVisibility(cursor.getCount() > 0 ? View.VISIBLE : View.GONE);
            super.onLoadFinished(loader, cursor);
        }

        @Override
        protected SimpleCursorAdapter.ViewBinder createViewBinder() {
            // No custom view binder. Rows are bound through the adapter's from/to mapping of name
            // to link_name.
            return null;
        }
    }
}
