/*
 * Shows one attendee's profile: header text and photo, descriptor-driven detail fields, related
 * links and a social feed. onCreate binds the views and registers three loaders. AttendeeLoader
 * fills the attendee-level fields (name, photo and receivesMessages). The menu, tracking and note
 * methods read those fields. Link and feed rows open a link, a post, a photo or the full feed. On
 * first creation only, a social feed fetch is also started when the posts or photos feature is
 * enabled.
 */
package com.zenmebex.android.activities;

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
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenmebex.android.R;
import com.zenmebex.android.data.FetchResource;
import com.zenmebex.android.data.configuration.ColorMap;
import com.zenmebex.android.data.loaders.SimpleCursorAdapterLoader;
import com.zenmebex.android.data.loaders.SocialFeedListLoader;
import com.zenmebex.android.data.providers.AttendeeLinkProvider;
import com.zenmebex.android.data.providers.AttendeeProvider;
import com.zenmebex.android.data.providers.SocialFeedProvider;
import com.zenmebex.android.descriptors.AddressFieldDescriptor;
import com.zenmebex.android.descriptors.EmailFieldDescriptor;
import com.zenmebex.android.descriptors.FacebookFieldDescriptor;
import com.zenmebex.android.descriptors.FieldDescriptor;
import com.zenmebex.android.descriptors.HTMLFieldDescriptor;
import com.zenmebex.android.descriptors.ImageGridFieldDescriptor;
import com.zenmebex.android.descriptors.LinkedinFieldDescriptor;
import com.zenmebex.android.descriptors.PhoneFieldDescriptor;
import com.zenmebex.android.descriptors.TwitterFieldDescriptor;
import com.zenmebex.android.descriptors.WebsiteFieldDescriptor;
import com.zenmebex.android.util.ApiCompatability;
import com.zenmebex.android.util.CursorHelper;
import com.zenmebex.android.util.UI;
import com.zenmebex.android.widget.LinkManager;
import com.zenmebex.android.widget.StaticListView;
import com.zenmebex.android.widget.WebImageProgressView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AttendeeActivity extends FeatureActivity {
    /**
     * Ordered detail fields, all targeting the attendee_fields container; AttendeeLoader queries
     * each non-null column name and binds the descriptors in this list order, so reordering here
     * reorders the screen.
     */
    static final List<FieldDescriptor> fieldDescriptors = new ArrayList<FieldDescriptor>(9);

    static {
        fieldDescriptors.add(new EmailFieldDescriptor("display_email", R.string.hint_email, R.id.attendee_fields, true));
        fieldDescriptors.add(new PhoneFieldDescriptor("display_telephone", R.string.label_phone, R.id.attendee_fields, true, 0));
        fieldDescriptors.add(new WebsiteFieldDescriptor("website", R.string.label_website, R.id.attendee_fields, true));
        fieldDescriptors.add(new TwitterFieldDescriptor("twitter", R.string.label_twitter, R.id.attendee_fields, true));
        fieldDescriptors.add(new FacebookFieldDescriptor("facebook_username", R.string.label_facebook, R.id.attendee_fields, true));
        fieldDescriptors.add(new LinkedinFieldDescriptor("linked_in_url", R.string.label_linkedin, R.id.attendee_fields, true));
        fieldDescriptors.add(new AddressFieldDescriptor("display_address", R.string.label_address, R.id.attendee_fields, false));
        // Bound only when the badge column was queried, which AttendeeLoader does just when the
        // gaming feature is enabled.
        fieldDescriptors.add(new ImageGridFieldDescriptor("badge_image_urls", R.id.attendee_fields)); 
        fieldDescriptors.add(new HTMLFieldDescriptor("description", R.id.attendee_fields));
    }

    /**
     * Cached from the attendee row in AttendeeLoader.onLoadFinished and stay null until it first
     * delivers a row; the tracking and note methods read attendeeName.
     */
    String attendeePhotoUrl;
    String attendeeName;
    String attendeeOrg;
    String attendeeTitle;
    String attendeeTerms;
    long attendeeId;

    /**
     * Starts true and is overwritten from the receives_messages column; onCreateOptionsMenu reads
     * it to decide whether the message action is shown.
     */
    boolean receivesMessages = true;

    TextView nameView;
    TextView organizationView;
    TextView jobTitleView;
    TextView categoryTermsView;
    WebImageProgressView photoImageView;
    StaticListView linkListView;
    LinkManager linkManager;
    StaticListView socialFeedListView;

    public AttendeeActivity() {
        super("attendees", false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.attendee_view);

        photoImageView = (WebImageProgressView)findViewById(R.id.attendee_image);
        nameView = (TextView)findViewById(R.id.attendee_name);
        organizationView = (TextView)findViewById(R.id.attendee_organization);
        jobTitleView = (TextView)findViewById(R.id.attendee_job_title);
        categoryTermsView = (TextView)findViewById(R.id.attendee_category_terms);
        linkListView = (StaticListView) findViewById(R.id.link_list);
        socialFeedListView = (StaticListView) findViewById(R.id.social_feed_list);

        Map<TextView, ColorMap.TextColor> textColors = new HashMap<TextView, ColorMap.TextColor>();
        textColors.put(nameView,           ColorMap.TextColor.PRIMARY);
        textColors.put(organizationView,   ColorMap.TextColor.SECONDARY);
        textColors.put(jobTitleView,       ColorMap.TextColor.TERTIARY);
        textColors.put(categoryTermsView,  ColorMap.TextColor.TERTIARY);

        // Applies the gathering's colour roles to the header text views.
        UI.setTextColors(getGatheringDesign().getColors(), textColors);
        
        UI.addInsetStyle(linkListView, getGatheringDesign().getColors());

        // Falls back to 0 when the launching intent carries no attendee_id; the links query, feed
        // URI, attendee URI and all outgoing extras use this value.
        attendeeId = getIntent().getLongExtra("attendee_id", 0);
        linkManager = new LinkManager(this, getActiveGathering());

        // Created before initLoader so its adapter can be attached to the list now; rows appear
        // once the loader delivers a cursor.
        AttendeeLinkListLoader attendeeLinkListLoader = new AttendeeLinkListLoader(this, attendeeId);
        linkListView.setAdapter(attendeeLinkListLoader.getAdapter());
        linkListView.setOnItemClickListener(new StaticListView.OnListItemClickListener() {
            public void onListItemClick(StaticListView listView, View itemView, int pos, long id) {
                Cursor cursor = (Cursor) listView.getItemAtPosition(pos);
                // Reads the url column, which AttendeeLinkListLoader.prepareQuery includes in its
                // projection.
                String url = cursor.getString(cursor.getColumnIndex("url"));
                linkManager.fetchLinkUrl(url);
            }
        });

        // social feed for this attendee
        Uri socialFeedUri = SocialFeedProvider.getContentUri(getActiveGathering().getId(), featureId, attendeeId);
        SocialFeedListLoader socialFeedListLoader = new SocialFeedListLoader(this, getActiveGathering(), socialFeedUri);
        socialFeedListView.setAdapter(socialFeedListLoader.getAdapter());
        socialFeedListView.setOnItemClickListener(new StaticListView.OnListItemClickListener() {
            public void onListItemClick(StaticListView listView, View itemView, int pos, long id) {
                Intent feedIntent;
                Cursor cursor = (Cursor) listView.getItemAtPosition(pos);
                long entityId = cursor.getLong(cursor.getColumnIndex("entity_id"));
                String kind = cursor.getString(cursor.getColumnIndex("kind"));

                // items past the tenth open the full social feed
                if (pos > 9) {
                    // Opens the full feed scoped to this attendee rather than the tapped item.
                    feedIntent = new Intent(AttendeeActivity.this, SocialFeedActivity.class);
                    feedIntent.putExtra("entity_id", attendeeId);
                    feedIntent.putExtra("feature_kind", "attendees");
                    startActivity(feedIntent);
                    return;
                }

                // Only post and photo rows with a positive entity id open a detail screen; any
                // other kind, or an id of 0, does nothing.
                if (kind.equals("post") && entityId > 0) {
                    feedIntent = new Intent(AttendeeActivity.this, PostActivity.class);
                    feedIntent.putExtra("post_id", entityId);
                    startActivity(feedIntent);
                } else if (kind.equals("photo") && entityId > 0) {
                    feedIntent = new Intent(AttendeeActivity.this, PhotoActivity.class);
                    feedIntent.putExtra("photo_id", entityId);
                    startActivity(feedIntent);
                }
            }
        });

        // The same extras are handed to all three loaders as their args bundle.
        Bundle extras = getIntent().getExtras();
        getSupportLoaderManager().initLoader(generateLoaderId(), extras, new AttendeeLoader());
        getSupportLoaderManager().initLoader(generateLoaderId(), extras, attendeeLinkListLoader);
        getSupportLoaderManager().initLoader(generateLoaderId(), extras, socialFeedListLoader);

        // The fetch is only worth running when at least one feature that produces feed items is
        // enabled.
        boolean hasFeed = getFeatures().get("posts").isEnabled()
            || getFeatures().get("photos").isEnabled();

        // On screen rotation savedInstanceState is not null
        if (savedInstanceState == null && hasFeed) {
            // Skipped when the activity is recreated; the loaders registered above reattach to
            // their existing data instead.
            FetchResource fetchResource = new FetchResource(this, featureId);
            FetchResource.FetchSocialFeed fetchSocialFeed = fetchResource.new FetchSocialFeed(attendeeId);
            fetchSocialFeed.execute();
        }
    }

    @Override
    String getTrackingScreen() {
        // For example, a featureId of "attendees" gives "attendees/show".
        return String.format("%s/show", featureId);
    }

    @Override
    String getTrackingTitle() {
        // Uses attendeeName, so it is only complete after AttendeeLoader has set the name; this is
        // why trackView is called from onLoadFinished.
        return String.format("%s - %s", getFeature().getLabel(), attendeeName);
    }

    @Override
    String getTrackingPath() {
        // For a gathering id of 12 and an attendeeId of 34, the path ends in
        // "/gatherings/12/attendees/34".
        return String.format("/apps/%d/gatherings/%d/attendees/%d", 783, getActiveGathering().getId(), attendeeId);
    }

    @Override
    public String getNoteTitle() {
        return String.format("%s", attendeeName);
    }

    @Override
    public String getNotePath() {
        // Combines the feature id and attendee id; with attendeeId 34, the result ends in "/34".
        return String.format("%s/%d", getFeature().getId(), attendeeId);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean canAuthenticate       = getGDApplication().canAuthenticateVisitor();
        // visible only when the attendee receives messages, attendee messaging is on,
        // the visitor can authenticate and has a user profile
        boolean allowMessageSending     = receivesMessages && getMessagesFeature().isAttendeeMessaging() && canAuthenticate && getGDApplication().userProfile().size() > 0 ;

        getMenuInflater().inflate(R.menu.attendee_menu, menu);

        MenuItem messageItem = menu.findItem(R.id.menu_action_message);
        messageItem.setVisible(allowMessageSending);

        // mutate() gives this menu icon its own drawable state, so the white filter does not tint
        // other uses of the same resource.
        Drawable iconDrawable = messageItem.getIcon().mutate();
        iconDrawable.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
        messageItem.setIcon(iconDrawable);

        // Called after inflating so that the parent's menu items are added alongside
        // attendee_menu.
        return super.onCreateOptionsMenu(menu);
    }

    @Override 
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.menu_action_message:
                // The message composer is told the recipient by attendee id and the kind
                // "attendee".
                Intent intent = new Intent(this, MessageSendActivity.class);
                intent.putExtra("author_id", attendeeId);
                intent.putExtra("author_kind", "attendee");
                startActivity(intent);
                handled = true;
                break;
        }

        // Any item other than the message action is passed to the parent's menu handling.
        if (!handled) 
            handled = super.onOptionsItemSelected(item);

        return handled;
    }

    /**
     * Loads the attendee's related links into linkListView and hides the list when there are none.
     */
    private class AttendeeLinkListLoader extends SimpleCursorAdapterLoader
    {
        long attendeeId;

        public AttendeeLinkListLoader(Context context, long attendeeId) {
            // The URI covers the whole gathering; it is narrowed to this attendee in prepareQuery.
            super(context, R.layout.related_link_list_item, AttendeeLinkProvider.getContentUri(getActiveGathering().getId()));
            this.attendeeId = attendeeId;
        }

        @Override
        protected SimpleCursorAdapter createAdapter(Context context, int layoutRes) {

            // Only the name column is bound by the adapter; url is read by the click listener and
            // _id serves as the row id.
            String[] uiBindFrom = { "name"  };
            int[] uiBindTo      = { R.id.link_name };

            // cursor adapter that binds the link name into each row
            return new StaticListView.SimpleCursorAdapter(context, layoutRes,
                    null, uiBindFrom, uiBindTo, 0) {
                /**
                 * bindView binds data to presenter view
                 */
                @Override
                public void bindView(View presenter, Context context, Cursor cursor) {
                    // Styling is reapplied on every bind because recycled rows come back with
                    // whatever state they were given last.
                    ColorMap colorMap = AttendeeActivity.this.getGatheringDesign().getColors();
                    Map<Integer, ColorMap.TextColor> textColors = new HashMap<Integer, ColorMap.TextColor>();

                    TextView linkName = (TextView)presenter.findViewById(R.id.link_name);
                    // Mutated so that tinting this copy of the cloud icon leaves the shared
                    // drawable untouched.
                    Drawable cloudLink = ApiCompatability.getDrawable(AttendeeActivity.this, R.drawable.icon_cloud, null).mutate();
                    cloudLink.setBounds( 0, 0, 50, 50);

                    UI.setIconColor(colorMap, cloudLink, ColorMap.TextColor.ACTION);
                    linkName.setCompoundDrawablePadding(Math.round(getResources().getDimension(R.dimen.super_padding)));
                    linkName.setCompoundDrawablesWithIntrinsicBounds(cloudLink, null, null, null);

                    textColors.put(R.id.link_name, ColorMap.TextColor.PRIMARY);
                    UI.setTextColors(getGatheringDesign().getColors(), presenter, textColors);

                    // hand off to the Parent Class to actually bind the data.
                    super.bindView(presenter, context, cursor);
                }
            };
        }

        @Override
        protected void prepareQuery(Bundle args, List<String> projection, List<String> where, List<String> replacements, List<String> sortBy) {
            // Every link row keeps the same three columns: _id, name and url.
            projection.addAll(Arrays.asList("_id", "name", "url"));
            where.add("attendee_id = ?");
            // Supplies the value for the single ? placeholder added to where on the line above.
            replacements.add(String.valueOf(attendeeId));
        }

        @Override
        public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor)
        {
            // An empty result collapses the whole link section rather than showing an empty inset
            // list.
            linkListView.setVisibility(cursor.getCount() > 0 ? View.VISIBLE : View.GONE);
            super.onLoadFinished(cursorLoader, cursor);
        }

        @Override
        protected SimpleCursorAdapter.ViewBinder createViewBinder() {
            // No custom ViewBinder is supplied; row styling is handled in the adapter's bindView
            // override.
            return null;
        }
    }

    /**
     * Loads the single attendee row, then fills the header views and rebuilds the detail fields
     * from it.
     */
    class AttendeeLoader implements LoaderManager.LoaderCallbacks<Cursor> {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // The capacity is only a starting size; seven covers the fixed columns added before
            // the descriptor columns.
            List<String> columns = new ArrayList<String>(fieldDescriptors.size() + 7);

            columns.add("avatar_image_url");
            columns.add("full_name");
            columns.add("organization");
            columns.add("job_title");
            // The category_terms column joins the names of the attendee's terms from displayable
            // categories with " | ", in attendees_terms rowid order. For example, the terms
            // Speaker and VIP give "Speaker | VIP".
            columns.add("(SELECT GROUP_CONCAT(term_name, ' | ') FROM " +
                        "(SELECT terms.name AS term_name FROM attendees_terms " +
                        "JOIN terms ON attendees_terms.term_id = terms._id " +
                        "JOIN categories ON terms.category_id = categories._id " +
                        "WHERE categories.displayable = 1 AND attendees_terms.attendee_id = attendees._id " +
                        "ORDER BY attendees_terms.rowid)" +
                        ") AS category_terms");
            columns.add("receives_messages");

            // Badge image URLs are joined with spaces, newest badge id first. The column exists
            // only while gaming is enabled, and onLoadFinished checks for it by name.
            if (getFeatures().get("gaming").isEnabled())
                columns.add("(SELECT GROUP_CONCAT(badge_image_url, ' ') FROM (SELECT badges.image_url AS badge_image_url FROM badge_awards INNER JOIN badges ON badge_awards.badge_id = badges._id WHERE attendees._id = badge_awards.attendee_id ORDER BY badges._id DESC)) AS badge_image_urls");

            // Descriptors reporting a null column name are not added to the projection.
            for (FieldDescriptor fieldDescriptor : fieldDescriptors)
                if (fieldDescriptor.getColumnName() != null)
                    columns.add(fieldDescriptor.getColumnName());

            // No selection, arguments or sort order are passed, because the URI already identifies
            // the attendee.
            return new CursorLoader(
                    AttendeeActivity.this,
                    AttendeeProvider.getContentUri(getActiveGathering().getId(), attendeeId),
                    columns.toArray(new String[columns.size()]), null, null, null);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
            ViewGroup fieldContainer = (ViewGroup)findViewById(R.id.attendee_fields);
            // Cleared on every delivery so that a reload does not stack a second copy of each
            // field view.
            fieldContainer.removeAllViews();

            // With an empty cursor the field container stays empty and the header views keep
            // whatever they showed before.
            if (cursor.moveToFirst()) {
                CursorHelper cursorHelper = new CursorHelper(cursor);

                attendeePhotoUrl = cursorHelper.getString("avatar_image_url");
                attendeeName = cursorHelper.getString("full_name");
                attendeeOrg = cursorHelper.getString("organization");
                attendeeTitle = cursorHelper.getString("job_title");
                attendeeTerms = cursorHelper.getString("category_terms");
                // Updates the flag read by onCreateOptionsMenu, and has the menu built again with it.
                receivesMessages = cursorHelper.getBoolean("receives_messages");
                invalidateOptionsMenu();

                boolean hasBadgeImages = false;

                // The presence of the column reflects whether gaming was enabled when the query
                // was built in onCreateLoader.
                if (Arrays.asList(cursor.getColumnNames()).contains("badge_image_urls"))
                    hasBadgeImages = true;

                // Placed after attendeeName is assigned, because getTrackingTitle formats it.
                trackView();

                for (FieldDescriptor fieldDescriptor : fieldDescriptors) {
                    // The check uses exact class equality, so only ImageGridFieldDescriptor itself
                    // depends on the badge column; subclasses take the else branch.
                    if (fieldDescriptor.getClass().equals(ImageGridFieldDescriptor.class)) {
                        if (hasBadgeImages)
                            fieldDescriptor.addAndBindView(AttendeeActivity.this, getGatheringDesign(), (ViewGroup)getAboveContentView(), cursorHelper, false);
                    } else {
                        fieldDescriptor.addAndBindView(AttendeeActivity.this, getGatheringDesign(), (ViewGroup)getAboveContentView(), cursorHelper, false);
                    }
                }
                // manually set up the views that cannot be enumerated by our FieldDescriptors
                if (TextUtils.isEmpty(attendeePhotoUrl)) {
                    photoImageView.setVisibility(View.GONE);
                } else {
                    photoImageView.setVisibility(View.VISIBLE);
                    photoImageView.setImageURL(attendeePhotoUrl);
                }

                nameView.setText(attendeeName);

                if (TextUtils.isEmpty(attendeeOrg)) {
                    organizationView.setVisibility(View.GONE);
                } else {
                    organizationView.setVisibility(View.VISIBLE);
                    organizationView.setText(attendeeOrg);
                }

                if (TextUtils.isEmpty(attendeeTitle)) {
                    jobTitleView.setVisibility(View.GONE);
                } else {
                    jobTitleView.setVisibility(View.VISIBLE);
                    jobTitleView.setText(attendeeTitle);
                }

                if (TextUtils.isEmpty(attendeeTerms)) {
                    categoryTermsView.setVisibility(View.GONE);
                } else {
                    categoryTermsView.setVisibility(View.VISIBLE);
                    categoryTermsView.setText(attendeeTerms);
                }
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> cursorLoader) {
        }
    }
}
