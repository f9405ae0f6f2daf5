/*
 * Builds a gathering's home screen from its configured home feature and keeps it in step with the
 * activity lifecycle. `onCreate` looks up the views and tints the button bars, then
 * `setHomeLayout` shows the sections for one of three layouts, loads their images and fills the
 * featured button bar from the navigation features. `onResume` runs `setHomeLayout` again and
 * `onPause` clears the images, so images are only held while the screen is in front. A local
 * broadcast receiver closes the screen when the gathering list is requested; it is registered in
 * `onCreate` and unregistered in `onDestroy`.
 */
package com.zenmebex.android.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenmebex.android.R;
import com.zenmebex.android.data.configuration.ColorMap;
import com.zenmebex.android.data.configuration.Feature;
import com.zenmebex.android.data.configuration.GatheringConfiguration;
import com.zenmebex.android.data.configuration.HomeFeature;
import com.zenmebex.android.data.configuration.Image;
import com.zenmebex.android.util.UI;
import com.zenmebex.android.util.UserTracker;
import com.zenmebex.android.widget.RotatingWebImageView;
import com.zenmebex.android.widget.WebImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class HomeActivity extends SlidingMenuActivity {
    /**
     * Finishes this activity when a gathering-list broadcast arrives; it is null until `onCreate`
     * registers it, which is why `onDestroy` checks it first.
     */
    BroadcastReceiver gatheringChangeReceiver;
    /**
     * Alpha value passed to the feature button manager for the featured bar; the home buttons in
     * `setupButtonSplit` use a fixed 255 instead.
     */
    public int FEATURE_TAB_ALPHA = 255;

    /**
     * Values compared with `HomeFeature.getLayout()` in both `setHomeLayout` and `setImageViews`;
     * any other value shows none of the layout sections.
     */
    static final int LAYOUT_FULL_PAGE = 1;
    static final int LAYOUT_BUTTONS_SPLIT = 2;
    static final int LAYOUT_BUTTONS_SPLIT_LOGO = 3;

    WebImageView fullpageImage;
    WebImageView bannerImageView;
    WebImageView logoImageView;
    LinearLayout headerLayout;
    TextView heading1View;
    TextView heading2View;
    TextView heading3View;
    ViewGroup homeButtonsLayout;
    ViewGroup featuredButtonsLayout;
    RotatingWebImageView contentImageView;

    public String getNotePath() {
        return String.format("%s", "home");
    }

    public String getNoteTitle() {
        return "Home";
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home);
        setTitle("");

        fullpageImage = (WebImageView) findViewById(R.id.fullpage_image);
        UI.scaleToImageViewWidth(fullpageImage);
        bannerImageView = (WebImageView) findViewById(R.id.banner_image);
        UI.scaleToImageViewWidth(bannerImageView);
        headerLayout = (LinearLayout) findViewById(R.id.header_layout);
        logoImageView = (WebImageView) findViewById(R.id.logo_image);
        heading1View = (TextView) findViewById(R.id.heading1);
        heading2View = (TextView) findViewById(R.id.heading2);
        heading3View = (TextView) findViewById(R.id.heading3);
        homeButtonsLayout = (ViewGroup) findViewById(R.id.home_buttons);
        featuredButtonsLayout = (ViewGroup) findViewById(R.id.featured_buttons);
        // Both button bars get the same `button_bg` colour from the active gathering's design
        // before any buttons are added.
        homeButtonsLayout.setBackgroundColor(getActiveGathering().getDesign().getColors().getColor("button_bg"));
        featuredButtonsLayout.setBackgroundColor(getActiveGathering().getDesign().getColors().getColor("button_bg"));
        contentImageView = (RotatingWebImageView) findViewById(R.id.content_image);
        UI.scaleToImageViewWidth(contentImageView);
        
        // The home feature returned here is marked active in the sliding menu so the menu reflects
        // that the home screen is showing.
        HomeFeature home = setHomeLayout();
        slidingMenuManager.setActiveFeature(home);

        // Any gathering-list broadcast closes this screen, so the home screen of the previous
        // gathering does not stay on the back stack.
        gatheringChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finish();
            }
        };

        registerLocalBroadcastReceiver(gatheringChangeReceiver, new IntentFilter(GatheringListActivity.ACTION_LIST_GATHERINGS));
    }

    /**
     * Called from both `onCreate` and `onResume`, so every step must be safe to repeat on the same
     * views.
     */
    private HomeFeature setHomeLayout() {
        GatheringConfiguration conf = getGatheringConfiguration();
        HomeFeature home = getHomeFeature();

        applyDesignCustomizations();

        // Hides every layout section first so that, on a repeat call, only the sections of the
        // current layout end up visible. The logo sits in the header and the featured bar stays
        // visible, so neither is reset here.
        fullpageImage.setVisibility(View.GONE);
        bannerImageView.setVisibility(View.GONE);
        headerLayout.setVisibility(View.GONE);
        homeButtonsLayout.setVisibility(View.GONE);
        contentImageView.setVisibility(View.GONE);

        switch (home.getLayout()) {
            case LAYOUT_FULL_PAGE:
                fullpageImage.setVisibility(View.VISIBLE);
                break;
            case LAYOUT_BUTTONS_SPLIT:
                bannerImageView.setVisibility(View.VISIBLE);
                homeButtonsLayout.setVisibility(View.VISIBLE);
                contentImageView.setVisibility(View.VISIBLE);
                setupButtonSplit(conf, home);
                break;
            case LAYOUT_BUTTONS_SPLIT_LOGO:
                headerLayout.setVisibility(View.VISIBLE);
                homeButtonsLayout.setVisibility(View.VISIBLE);
                contentImageView.setVisibility(View.VISIBLE);
                heading1View.setText(home.getHeading1());
                heading2View.setText(home.getHeading2());
                heading3View.setText(home.getHeading3());
                UI.setTextColor(getGatheringDesign().getColors(), heading1View, ColorMap.TextColor.PRIMARY);
                UI.setTextColor(getGatheringDesign().getColors(), heading2View, ColorMap.TextColor.SECONDARY);
                UI.setTextColor(getGatheringDesign().getColors(), heading3View, ColorMap.TextColor.TERTIARY);
                setupButtonSplit(conf, home);
                break;
            default:
                break;
        }

        // Loads images only after visibility is set, using the same layout switch.
        setImageViews();
        
        ColorMap colors = getCurrentDesign().getColors();
        int buttonLabelColor = colors.getColor(ColorMap.TextColor.BUTTON.colorName);
        
        slidingMenuManager.updateFeatureButtons(getGDApplication());
        
        List<? extends Feature> featuredFeatures = getFeaturedFeatures();
        
        // With more than three featured features, only the first three get buttons and a More
        // button opens the sliding menu for the rest. For example, 5 features give 3 buttons plus
        // More; 3 features give 3 buttons with no More.
        if(featuredFeatures.size() > 3) {
            List<? extends Feature> firstThreeFeatures = featuredFeatures.subList(0,3);
            featureButtonManager.setButtons(firstThreeFeatures, featuredButtonsLayout, R.layout.featured_button, FEATURE_TAB_ALPHA, buttonLabelColor, true, false);
            featuredButtonsLayout.addView(createMoreButton());
        } else {
            // The last separator is hidden only when no gathering-list button will follow it, that
            // is, when the app is not multi-gathering.
            boolean hideLastSeparator = !getAppConfiguration().isMultiGathering();
            featureButtonManager.setButtons(featuredFeatures, featuredButtonsLayout, R.layout.featured_button, FEATURE_TAB_ALPHA, buttonLabelColor, true, hideLastSeparator);
            
            if (getAppConfiguration().isMultiGathering()) {
                featuredButtonsLayout.addView(createGatheringListButton());
            }
        }
        return home;
    }

    /**
     * The full-page and logo layouts read their image without a null check, while the banner is
     * optional. Content images are handed to the rotating view only when the list is non-null and
     * non-empty.
     */
    void setImageViews() {
        HomeFeature home = getHomeFeature();

        switch (home.getLayout()) {
            case LAYOUT_FULL_PAGE:
                fullpageImage.setImageURL(home.getFullpageImage().getUrl());
                break;
            case LAYOUT_BUTTONS_SPLIT:
                if (home.getBannerImage() != null) bannerImageView.setImageURL(home.getBannerImage().getUrl());
                List<Image> contentImages = home.getContentImages();
                if (contentImages != null && !contentImages.isEmpty()) {
                    contentImageView.setImages(this, contentImages);
                }
                break;
            case LAYOUT_BUTTONS_SPLIT_LOGO:
                logoImageView.setImageURL(home.getLogoImage().getUrl());
                contentImages = home.getContentImages();
                if (contentImages != null && !contentImages.isEmpty()) {
                    contentImageView.setImages(this, contentImages);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Counterpart of `setImageViews`, run from `onPause`; `onResume` reloads the images through
     * `setHomeLayout`.
     */
    void clearImageViews() {
        fullpageImage.setImageDrawable(null);
        bannerImageView.setImageDrawable(null);
        logoImageView.setImageDrawable(null);
        contentImageView.clear();
    }

    /**
     * Opens the link of the image currently shown by the rotating view with the system
     * `ACTION_VIEW` handler; images without a link do nothing.
     */
    public void onContentImageClick(View v) {
        Image loadedImage = ((RotatingWebImageView) v).getLoadedImage();
        if (loadedImage.getLink() != null) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(loadedImage.getLink())));
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // When the activity is brought back with a new intent, its scroll position is reset to the
        // top.
        findViewById(R.id.scroll_view).scrollTo(0, 0);

        super.onNewIntent(intent);
    }

    protected void onStart() {
        super.onStart();
        // Reports a page view whose path is formatted from the constant 783 and the active
        // gathering id.
        UserTracker.pageView("home/show", "Home", String.format("/apps/%d/gatherings/%d/home", 783, getActiveGathering().getId()));
    }

    @Override
    protected void onRestart() {
        // Hides the sliding menu when returning to this screen, passing `false` to the manager.
        slidingMenuManager.hide(false);
        super.onRestart();
    }

    protected void onPause() {
        // Releases the image views before pausing; see `onResume`.
        clearImageViews();
        super.onPause();
    }

    protected void onResume() {
        // Rebuilds the whole layout, including images and featured buttons, on every resume.
        setHomeLayout();
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        if (gatheringChangeReceiver != null) {
            unregisterLocalBroadcastReceiver(gatheringChangeReceiver);
        }
        super.onDestroy();
    }

    void setupButtonSplit(GatheringConfiguration conf, HomeFeature home) {
        ColorMap colors = getCurrentDesign().getColors();
        int buttonLabelColor = colors.getColor(ColorMap.TextColor.BUTTON.colorName);
        // The home buttons are the gathering's features looked up by the button names listed on
        // the home feature.
        List<? extends Feature> features = conf.getFeatures().get(home.getButtons());

        featureButtonManager.setButtons(features, homeButtonsLayout, R.layout.home_button, 255, buttonLabelColor, true, true, true);
    }

    /**
     * Inflated against the featured bar for its layout parameters but not attached; the caller
     * adds it as the last child. `mutate()` gives the icon its own drawable state, so the colour
     * filter does not tint other uses of the same icon resource. Its separator is hidden because
     * it is the last button.
     */
    View createMoreButton() {
        View moreButtonLayout = getLayoutInflater().inflate(R.layout.featured_button, featuredButtonsLayout, false);
        ImageView iconView = (ImageView) moreButtonLayout.findViewById(R.id.icon);
        iconView.setImageResource(R.drawable.menu_icon_menu);
        ColorMap colors = getCurrentDesign().getColors();
        int buttonLabelColor = colors.getColor(ColorMap.TextColor.BUTTON.colorName);
        Drawable moreIcon = iconView.getDrawable().mutate();
        moreIcon.setColorFilter(buttonLabelColor, PorterDuff.Mode.SRC_ATOP);

        TextView moreButton = (TextView) moreButtonLayout.findViewById(R.id.label);
        moreButton.setText(getString(R.string.label_more));
        moreButton.setTextColor(buttonLabelColor);

        moreButtonLayout.findViewById(R.id.separator_line).setVisibility(View.GONE);

        moreButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                slidingMenuManager.show();
            }
        });
        return moreButtonLayout;
    }

    /**
     * Built the same way as the More button, but labelled from the app configuration, and it opens
     * the gathering list. `HomeActivity` finishes itself when that list broadcasts
     * `ACTION_LIST_GATHERINGS`.
     */
    View createGatheringListButton() {
        View gatheringListButtonLayout = getLayoutInflater().inflate(R.layout.featured_button, featuredButtonsLayout, false);
        ImageView iconView = (ImageView) gatheringListButtonLayout.findViewById(R.id.icon);
        iconView.setImageResource(R.drawable.menu_icon_return_to_list);
        ColorMap colors = getCurrentDesign().getColors();
        int buttonLabelColor = colors.getColor(ColorMap.TextColor.BUTTON.colorName);
        Drawable gatheringListIcon = iconView.getDrawable().mutate();
        gatheringListIcon.setColorFilter(buttonLabelColor, PorterDuff.Mode.SRC_ATOP);

        TextView returnToListButton = (TextView) gatheringListButtonLayout.findViewById(R.id.label);
        returnToListButton.setText(getAppConfiguration().getGatheringListButtonLabel());
        returnToListButton.setTextColor(buttonLabelColor);

        gatheringListButtonLayout.findViewById(R.id.separator_line).setVisibility(View.GONE);

        gatheringListButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(HomeActivity.this, GatheringListActivity.class));
            }
        });
        return gatheringListButtonLayout;
    }

    /**
     * Takes the navigation features and removes the home feature and the features already shown as
     * home buttons, so none appear twice. The navigation list is copied first, so `removeAll` does
     * not alter the configuration's own list.
     */
    List<Feature> getFeaturedFeatures() {
        List<Feature> excludeFeatures = new ArrayList<Feature>(3);
        excludeFeatures.add(getHomeFeature());
        excludeFeatures.addAll(getHomeFeatures());

        List<Feature> featuredFeatures = new ArrayList<Feature>(getGatheringConfiguration().getFeatures().getNavigation());
        featuredFeatures.removeAll(excludeFeatures);
        return featuredFeatures;
    }

    /**
     * Returns an empty list when the home feature lists no buttons, so callers can use the result
     * directly in `removeAll`.
     */
    public List<Feature> getHomeFeatures() {
        List<String> buttons = getHomeFeature().getButtons();
        return (buttons != null && buttons.size() > 0) ?
                (List<Feature>) getFeatures().get(buttons) :
                Collections.<Feature>emptyList();
    }
}
