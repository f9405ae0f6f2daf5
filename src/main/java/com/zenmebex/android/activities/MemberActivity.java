package com.zenmebex.android.activities;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenmebex.android.R;
import com.zenmebex.android.data.configuration.ColorMap;
import com.zenmebex.android.data.providers.MemberProvider;
import com.zenmebex.android.descriptors.AddressFieldDescriptor;
import com.zenmebex.android.descriptors.EmailFieldDescriptor;
import com.zenmebex.android.descriptors.FieldDescriptor;
import com.zenmebex.android.descriptors.LabeledTextFieldDescriptor;
import com.zenmebex.android.descriptors.LinkedinFieldDescriptor;
import com.zenmebex.android.descriptors.PhoneFieldDescriptor;
import com.zenmebex.android.descriptors.SocialFieldDescriptor;
import com.zenmebex.android.descriptors.TwitterFieldDescriptor;
import com.zenmebex.android.descriptors.WebsiteFieldDescriptor;
import com.zenmebex.android.util.CursorHelper;
import com.zenmebex.android.util.UI;
import com.zenmebex.android.widget.WebImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Member directory profile, loaded by the member_id extra: photo, name, organization, job title,
 * category terms and contact fields, plus a link to the member's posts and comments when the
 * gathering has posts or photos.
 */
public class MemberActivity extends FeatureActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Ordered detail fields, all in the member_fields container.
     */
    static final List<FieldDescriptor> fieldDescriptors = new ArrayList<FieldDescriptor>(9);

    static {
        fieldDescriptors.add(new EmailFieldDescriptor("business_email", R.string.hint_email, R.id.member_fields, true));
        fieldDescriptors.add(new PhoneFieldDescriptor("org_phone", R.string.label_phone, R.id.member_fields, true, 0));
        fieldDescriptors.add(new PhoneFieldDescriptor("cell_phone", R.string.label_mobile, R.id.member_fields, true, 0));
        fieldDescriptors.add(new WebsiteFieldDescriptor("org_website", R.string.label_website, R.id.member_fields, true));
        fieldDescriptors.add(new TwitterFieldDescriptor("twitter_user", R.string.label_twitter, R.id.member_fields, true));
        fieldDescriptors.add(new LinkedinFieldDescriptor("linked_in_url", R.string.label_linkedin, R.id.member_fields, true));
        fieldDescriptors.add(new AddressFieldDescriptor("org_address", R.string.label_address, R.id.member_fields, false));
        fieldDescriptors.add(new LabeledTextFieldDescriptor("org_description", R.string.label_about, R.id.member_fields, false));
        // The value is the member id, which the descriptor hands to SocialFeedActivity.
        fieldDescriptors.add(new SocialFieldDescriptor("_id", R.string.label_social_feed, R.id.member_fields, false));
    }

    long memberId;
    String memberName;

    WebImageView photoImageView;
    TextView nameView;
    TextView organizationView;
    TextView jobTitleView;
    TextView categoryTermsView;

    public MemberActivity() {
        super("members", false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.member_view);

        photoImageView = (WebImageView) findViewById(R.id.member_image);
        nameView = (TextView) findViewById(R.id.member_name);
        organizationView = (TextView) findViewById(R.id.member_organization);
        jobTitleView = (TextView) findViewById(R.id.member_job_title);
        categoryTermsView = (TextView) findViewById(R.id.member_category_terms);

        Map<TextView, ColorMap.TextColor> textColors = new HashMap<TextView, ColorMap.TextColor>();
        textColors.put(nameView, ColorMap.TextColor.PRIMARY);
        textColors.put(organizationView, ColorMap.TextColor.SECONDARY);
        textColors.put(jobTitleView, ColorMap.TextColor.TERTIARY);
        textColors.put(categoryTermsView, ColorMap.TextColor.TERTIARY);
        UI.setTextColors(getGatheringDesign().getColors(), textColors);

        // Falls back to 0 when the extra is missing, which matches no member.
        memberId = getIntent().getLongExtra("member_id", 0);

        getSupportLoaderManager().initLoader(generateLoaderId(), getIntent().getExtras(), this);
    }

    @Override
    String getTrackingScreen() {
        return String.format("%s/show", featureId);
    }

    @Override
    String getTrackingTitle() {
        return String.format("%s - %s", getFeature().getLabel(), memberName);
    }

    @Override
    String getTrackingPath() {
        return String.format("/apps/%d/gatherings/%d/members/%d", 783, getActiveGathering().getId(), memberId);
    }

    @Override
    public String getNoteTitle() {
        return String.format("%s", memberName);
    }

    @Override
    public String getNotePath() {
        return String.format("%s/%d", getFeature().getId(), memberId);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        List<String> columns = new ArrayList<String>(fieldDescriptors.size() + 5);
        columns.add("image_url");
        columns.add("full_name");
        columns.add("organization");
        columns.add("job_title");
        columns.add(MemberProvider.Columns.CATEGORY_TERMS);
        for (FieldDescriptor fieldDescriptor : fieldDescriptors) {
            columns.add(fieldDescriptor.getColumnName());
        }

        return new CursorLoader(this, MemberProvider.getContentUri(getActiveGathering().getId(), memberId),
                columns.toArray(new String[columns.size()]), null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        ViewGroup fieldContainer = (ViewGroup) findViewById(R.id.member_fields);
        // Cleared on every delivery so a reload does not add the fields twice.
        fieldContainer.removeAllViews();

        if (cursor.moveToFirst()) {
            CursorHelper cursorHelper = new CursorHelper(cursor);
            memberName = cursorHelper.getString("full_name");

            // Placed after memberName is set, because the tracking title uses it.
            trackView();

            // The feed link is only useful when a feature that produces feed items is enabled.
            boolean hasFeed = getFeatures().get("posts").isEnabled() || getFeatures().get("photos").isEnabled();
            for (FieldDescriptor fieldDescriptor : fieldDescriptors) {
                if (hasFeed || !(fieldDescriptor instanceof SocialFieldDescriptor)) {
                    fieldDescriptor.addAndBindView(this, getGatheringDesign(), (ViewGroup) getAboveContentView(), cursorHelper, false);
                }
            }

            String photoUrl = cursorHelper.getString("image_url");
            if (TextUtils.isEmpty(photoUrl)) {
                photoImageView.setVisibility(View.GONE);
            } else {
                photoImageView.setVisibility(View.VISIBLE);
                photoImageView.setImageURL(photoUrl);
            }

            nameView.setText(memberName);
            setOptionalText(organizationView, cursorHelper.getString("organization"));
            setOptionalText(jobTitleView, cursorHelper.getString("job_title"));
            setOptionalText(categoryTermsView, cursorHelper.getString("category_terms"));
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    void setOptionalText(TextView view, String text) {
        view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        view.setText(text);
    }
}
