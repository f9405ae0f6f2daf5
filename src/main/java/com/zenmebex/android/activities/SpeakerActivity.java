/*
 * Shows one speaker's profile and a list of their social feed items. onCreate binds the views,
 * colors them from the gathering design, reads speaker_id from the intent and starts two loaders
 * with the intent extras: this activity loads the speaker row from SpeakerProvider, and a
 * SocialFeedListLoader fills the feed list. When the speaker cursor arrives, onLoadFinished stores
 * the speaker's values, reports the view for tracking, lets each static field descriptor add its
 * contact views, and hides header views whose value is empty. On first creation it also starts a
 * FetchSocialFeed for the speaker.
 */
package com.zenmebex.android.activities;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenmebex.android.R;
import com.zenmebex.android.data.FetchResource;
import com.zenmebex.android.data.configuration.ColorMap.TextColor;
import com.zenmebex.android.data.loaders.SocialFeedListLoader;
import com.zenmebex.android.data.providers.SocialFeedProvider;
import com.zenmebex.android.data.providers.SpeakerProvider;
import com.zenmebex.android.descriptors.AddressFieldDescriptor;
import com.zenmebex.android.descriptors.EmailFieldDescriptor;
import com.zenmebex.android.descriptors.FacebookFieldDescriptor;
import com.zenmebex.android.descriptors.FieldDescriptor;
import com.zenmebex.android.descriptors.LabeledTextFieldDescriptor;
import com.zenmebex.android.descriptors.LinkedinFieldDescriptor;
import com.zenmebex.android.descriptors.PhoneFieldDescriptor;
import com.zenmebex.android.descriptors.TwitterFieldDescriptor;
import com.zenmebex.android.descriptors.WebsiteFieldDescriptor;
import com.zenmebex.android.util.CursorHelper;
import com.zenmebex.android.util.UI;
import com.zenmebex.android.util.WebViews;
import com.zenmebex.android.widget.StaticListView;
import com.zenmebex.android.widget.WebImageProgressView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SpeakerActivity extends FeatureActivity implements
    LoaderManager.LoaderCallbacks<Cursor> {

  WebView bioView;
  WebImageProgressView photoImageView;
  TextView nameView;
  TextView organizationView;
  TextView kindView;
  TextView jobTitleView;
  LinearLayout speakerFieldsView;
  StaticListView socialFeedListView;

  /**
   * The speaker string fields are set only in onLoadFinished, so getTrackingTitle and getNoteTitle
   * see a null name until the first load finishes.
   */
  String speakerKind;
  String speakerName;
  String speakerPhotoUrl;
  String speakerTitle;
  String speakerOrg;
  String speakerBio;
  /**
   * Read from the speaker_id extra in onCreate, 0 when the extra is absent; used in both content
   * URIs, the tracking and note paths, and the feed fetch.
   */
  long speakerId;

  /**
   * Eight optional contact fields, bound in this order; onCreateLoader adds each descriptor's
   * column to the projection and onLoadFinished asks each one to add and bind its view. Only the
   * address descriptor is built with false as its last flag.
   */
  static final List<FieldDescriptor> fieldDescriptors = new ArrayList<FieldDescriptor>(8);
  static {
    fieldDescriptors.add(new EmailFieldDescriptor("display_email", R.string.hint_email,
        R.id.speaker_fields, true));

    fieldDescriptors.add(new PhoneFieldDescriptor("display_telephone", R.string.label_phone,
        R.id.speaker_fields, true, 0));

    fieldDescriptors.add(new LabeledTextFieldDescriptor("display_fax", R.string.label_fax,
        R.id.speaker_fields, true));

    fieldDescriptors.add(new WebsiteFieldDescriptor("website", R.string.label_website,
        R.id.speaker_fields, true));

    fieldDescriptors.add(new TwitterFieldDescriptor("twitter", R.string.label_twitter,
        R.id.speaker_fields, true));

    fieldDescriptors.add(new FacebookFieldDescriptor("facebook_username", R.string.label_facebook,
        R.id.speaker_fields, true));

    fieldDescriptors.add(new LinkedinFieldDescriptor("linked_in_url", R.string.label_linkedin,
        R.id.speaker_fields, true));

    fieldDescriptors.add(new AddressFieldDescriptor("display_address", R.string.label_address,
        R.id.speaker_fields, false));
  }

  public SpeakerActivity() {
    // Uses the same "speakers" feature kind as SpeakerListActivity.
    super("speakers", false);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.speaker_view);

    photoImageView = (WebImageProgressView) findViewById(R.id.speaker_image);
    kindView = (TextView) findViewById(R.id.speaker_kind);
    nameView = (TextView) findViewById(R.id.speaker_name);
    organizationView = (TextView) findViewById(R.id.speaker_organization);
    jobTitleView = (TextView) findViewById(R.id.speaker_job_title);
    speakerFieldsView = (LinearLayout) findViewById(R.id.speaker_fields);
    bioView = WebViews.setupWebView(this, R.id.speaker_bio);
    socialFeedListView = (StaticListView) findViewById(R.id.social_feed_list);

    // Header colors come from the gathering design's palette: name primary, organization
    // secondary, kind and job title tertiary.
    Map<TextView, TextColor> textColors = new HashMap<TextView, TextColor>();
    textColors.put(kindView, TextColor.TERTIARY);
    textColors.put(nameView, TextColor.PRIMARY);
    textColors.put(organizationView, TextColor.SECONDARY);
    textColors.put(jobTitleView, TextColor.TERTIARY);
    UI.setTextColors(getGatheringDesign().getColors(), textColors);
    UI.addInsetStyle(speakerFieldsView, getGatheringDesign().getColors());

    speakerId = getIntent().getLongExtra("speaker_id", 0);
    // The feed URI is scoped by gathering id, featureId and speakerId.
    Uri socialFeedUri = SocialFeedProvider.getContentUri(getActiveGathering().getId(), featureId, speakerId);
    SocialFeedListLoader socialFeedListLoader = new SocialFeedListLoader(this, getActiveGathering(), socialFeedUri);
    socialFeedListView.setAdapter(socialFeedListLoader.getAdapter());
    socialFeedListView.setOnItemClickListener(new StaticListView.OnListItemClickListener() {
      @Override
      public void onListItemClick(StaticListView listView, View view, int position, long id) {
        // The item is a Cursor moved to the clicked row; its entity_id and kind choose which
        // screen opens.
        Cursor cursor = (Cursor) listView.getItemAtPosition(position);
        long entityId = cursor.getLong(cursor.getColumnIndex("entity_id"));
        String kind = cursor.getString(cursor.getColumnIndex("kind"));

        // Rows past the first ten open the speaker's full social feed
        if (position > 9) {

          // For position 10, the eleventh row, and beyond, the intent carries speakerId rather
          // than the row's entity_id, whatever the row's kind.
          Intent intent = new Intent(SpeakerActivity.this, SocialFeedActivity.class);
          intent.putExtra("entity_id", speakerId);
          intent.putExtra("feature_kind", "speakers");
          startActivity(intent);

        } else if(kind.equals("post") && entityId > 0) {

          // Posts and photos open only with a positive entity_id; other kinds, or an id of 0, do
          // nothing on click.
          Intent intent = new Intent(SpeakerActivity.this, PostActivity.class);
          intent.putExtra("post_id", entityId);
          startActivity(intent);

        } else if(kind.equals("photo") && entityId > 0) {

          Intent intent = new Intent(SpeakerActivity.this, PhotoActivity.class);
          intent.putExtra("photo_id", entityId);
          startActivity(intent);

        }
      }
    });

    // Both loaders get the same intent extras and each takes its own id from generateLoaderId;
    // this activity handles the speaker cursor and socialFeedListLoader handles the feed cursor.
    Bundle loaderArgs = getIntent().getExtras();
    getSupportLoaderManager().initLoader(generateLoaderId(), loaderArgs, this);
    getSupportLoaderManager().initLoader(generateLoaderId(), loaderArgs, socialFeedListLoader);

    // The feed fetch starts only on first creation, not when the activity is recreated from saved
    // state.
    if (savedInstanceState == null) {
      FetchResource fetchResource = new FetchResource(this, featureId);
      fetchResource.new FetchSocialFeed(speakerId).execute();
    }
  }

  @Override
  String getTrackingScreen() {
    return String.format("%s/show", featureId);
  }

  @Override
  String getTrackingTitle() {
    // speakerName is null until onLoadFinished sets it, which is why trackView is called there
    // after the values are read.
    return String.format("%s - %s", getFeature().getLabel(), speakerName);
  }

  @Override
  String getTrackingPath() {
    // For example, gathering 12 and speaker 5 give /apps/783/gatherings/12/speakers/5.
    return String.format("/apps/%d/gatherings/%d/speakers/%d", 783,
        getActiveGathering().getId(), speakerId);
  }

  @Override
  public String getNoteTitle() {
    return String.format("%s", speakerName);
  }

  @Override
  public String getNotePath() {
    return String.format("%s/%d", getFeature().getId(), speakerId);
  }


  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.speaker_menu, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    // Six fixed columns plus one per descriptor, 6 + 8 = 14; onLoadFinished reads them by name
    // through CursorHelper.
    List<String> projection = new ArrayList<String>(fieldDescriptors.size() + 6);
    projection.add("kind");
    projection.add("full_name");
    projection.add("organization");
    projection.add("job_title");
    projection.add("bio");
    projection.add("photo_url");
    for (FieldDescriptor fieldDescriptor : fieldDescriptors) {
      projection.add(fieldDescriptor.getColumnName());
    }

    // Queries the one speaker addressed by gathering id and speakerId, with no selection,
    // arguments or sort order.
    return new CursorLoader(this, SpeakerProvider.getContentUri(getActiveGathering().getId(),
        speakerId), projection.toArray(new String[projection.size()]), null, null, null);
  }

  @Override
  public void onLoaderReset(Loader<Cursor> loader) {
  }

  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
    ((ViewGroup) findViewById(R.id.speaker_fields)).removeAllViews();
    // The field views were cleared just above, so an empty cursor leaves the fields container
    // empty while the header views keep their old values.
    if (cursor.moveToFirst()) {
      CursorHelper cursorHelper = new CursorHelper(cursor);

      speakerPhotoUrl = cursorHelper.getString("photo_url");
      speakerKind = cursorHelper.getString("kind");
      speakerName = cursorHelper.getString("full_name");
      speakerOrg = cursorHelper.getString("organization");
      speakerTitle = cursorHelper.getString("job_title");
      speakerBio = cursorHelper.getString("bio");
      // Called after speakerName is set so the tracking title includes the name.
      trackView();

      // Each descriptor is given the speaker_fields container id and decides from the cursor
      // whether to add a view.
      for (FieldDescriptor descriptor : fieldDescriptors) {
        descriptor.addAndBindView(this, getGatheringDesign(),
            (ViewGroup) getAboveContentView(), cursorHelper, true);
      }
      // The container is hidden when no descriptor added a view. It is made visible again here,
      // so a later load with fields shows it.
      if (speakerFieldsView.getChildCount() == 0) {
        speakerFieldsView.setVisibility(View.GONE);
      } else {
        speakerFieldsView.setVisibility(View.VISIBLE);
      }
      // Photo, kind, organization and job title views are hidden when their value is null or
      // empty, and shown again otherwise so a later load can restore them.
      if (TextUtils.isEmpty(speakerPhotoUrl)) {
        photoImageView.setVisibility(View.GONE);
      } else {
        photoImageView.setVisibility(View.VISIBLE);
        photoImageView.setImageURL(speakerPhotoUrl);
      }
  
      if (TextUtils.isEmpty(speakerKind)) {
        kindView.setVisibility(View.GONE);
      } else {
        kindView.setVisibility(View.VISIBLE);
        kindView.setText(speakerKind);
      }

      // Name has no empty check; a null name leaves the view showing no text.
      nameView.setText(speakerName);

      if (TextUtils.isEmpty(speakerOrg)) {
        organizationView.setVisibility(View.GONE);
      } else {
        organizationView.setVisibility(View.VISIBLE);
        organizationView.setText(speakerOrg);
      }

      if (TextUtils.isEmpty(speakerTitle)) {
        jobTitleView.setVisibility(View.GONE);
      } else {
        jobTitleView.setVisibility(View.VISIBLE);
        jobTitleView.setText(speakerTitle);
      }

      // Bio is tested only for null, so an empty bio still shows the web view; the content gets
      // the design's fragment styles prepended before display.
      if (speakerBio != null) {
        bioView.setVisibility(View.VISIBLE);
        WebViews.displayContent(bioView, getGatheringDesign().prependFragmentStyles(speakerBio));
      } else {
        bioView.setVisibility(View.GONE);
      }

      // The indeterminate progress indicator is turned off only when a speaker row was found.
      setSupportProgressBarIndeterminateVisibility(false);
    }
  }
}
