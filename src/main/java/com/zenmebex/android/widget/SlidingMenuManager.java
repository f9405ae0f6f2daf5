/*
 * Builds and drives a two-sided sliding menu for one gathering. The left side holds feature
 * navigation buttons, the last sync time and login state; the right side hosts a note list
 * fragment. The constructor configures the menu, captures its views and builds the buttons, and
 * show refreshes the sync label and login state before opening. featureButtons is filled by
 * updateFeatureButtons and shared by setActiveFeature and updateAuthenticationState, which both
 * iterate it.
 */
package com.zenmebex.android.widget;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zenmebex.android.Application;
import com.zenmebex.android.Identification;
import com.zenmebex.android.R;
import com.zenmebex.android.activities.GatheringListActivity;
import com.zenmebex.android.activities.ProfileActivity;
import com.zenmebex.android.data.configuration.ColorMap;
import com.zenmebex.android.data.configuration.Feature;
import com.zenmebex.android.data.configuration.Gathering;
import com.zenmebex.android.data.mappings.GatheringDateFormatter;
import com.zenmebex.android.fragments.NoteListFragment;
import com.zenmebex.android.util.ApiCompatability;
import com.zenmebex.android.util.BroadcastUtils;
import com.zenmebex.android.util.UI;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.util.Date;
import java.util.List;

public class SlidingMenuManager {

    final SlidingFragmentActivity activity;
    final FeatureButtonManager featureButtonManager;
    final Gathering gathering;

    final ViewGroup buttonsLayout;
    final ScrollView scrollView;
    final TextView timeLabel;

    final View loginView;
    final View identificationView;
    final WebImageView identificationAvatar;
    final TextView identificationLabel;

    List<FeatureButtonManager.FeatureButton> featureButtons;

    public SlidingMenuManager(SlidingFragmentActivity activity, FeatureButtonManager featureButtonManager, Gathering gathering) {
        this.activity = activity;
        this.featureButtonManager = featureButtonManager;
        this.gathering = gathering;

        final Application application = activity.getGDApplication();

        // Setting the behind content first inflates sliding_menu, which supplies the ids the
        // lookups below rely on.
        activity.setBehindContentView(R.layout.sliding_menu);
        SlidingMenu menu = activity.getSlidingMenu();

        // LEFT_RIGHT enables both the primary menu and the secondary notes menu. Dragging the menu
        // open only works within a margin along the edge, whose width comes from UI.px(activity,
        // 20).
        menu.setMode(SlidingMenu.LEFT_RIGHT);
        menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
        menu.setTouchmodeMarginThreshold(UI.px(activity, 20));
        menu.setShadowWidthRes(R.dimen.shadow_width);
        menu.setShadowDrawable(R.drawable.shadow);
        menu.setBehindOffsetRes(R.dimen.sliding_menu_offset);
        menu.setFadeDegree(0.35f);

        menu.setSecondaryMenu(R.layout.notes_view);
        menu.setSecondaryShadowDrawable(R.drawable.shadow_right);

        NoteListFragment noteListFragment = new NoteListFragment();
        // The note list gets the hosting activity's intent extras as its arguments.
        noteListFragment.setArguments(activity.getIntent().getExtras());
        // commit schedules the replace rather than running it immediately, so the fragment's view
        // is not attached yet when the constructor returns.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.notes_fragment_container, noteListFragment).commit();

        scrollView = (ScrollView) menu.findViewById(R.id.scroll_view);

        buttonsLayout = (ViewGroup) menu.findViewById(R.id.feature_buttons_layout);

        LinearLayout synchronizeView = (LinearLayout) menu.findViewById(R.id.synchronize_button);
        timeLabel = (TextView) synchronizeView.findViewById(R.id.label);

        loginView = menu.findViewById(R.id.login_view);
        identificationView = menu.findViewById(R.id.identification_view);
        identificationAvatar = (WebImageView) menu.findViewById(R.id.identification_avatar);
        identificationLabel = (TextView) menu.findViewById(R.id.identification_label);

        // Tapping the identity area opens the profile only for an authenticated visitor; otherwise
        // the tap does nothing.
        identificationView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Identification identification = application.getIdentification();
                if (identification.isAuthenticated()) {
                    activity.startActivity(new Intent(activity, ProfileActivity.class));
                }
            }
        });

        // Built last so that buttonsLayout is already resolved; this also ensures featureButtons
        // is set before show or setActiveFeature iterate it.
        updateFeatureButtons(application);
    }

    public void updateFeatureButtons(Application application) {
        ColorMap colors = gathering.getDesign().getColors();
        int labelColor = colors.getColor(ColorMap.TextColor.MENU.colorName);

        // The last flag is the negation of multi-gathering mode; in that mode a return-to-list
        // item is also appended after the navigation buttons.
        featureButtons = featureButtonManager.setButtons(gathering.getConfiguration().getFeatures().getNavigation(), buttonsLayout,
                R.layout.sliding_menu_item, 255, labelColor, false, !application.isMultiGathering());

        if (application.isMultiGathering()) {
            final View featureView = activity.getLayoutInflater().inflate(R.layout.sliding_menu_item, buttonsLayout, false);
            featureView.findViewById(R.id.separator_line).setVisibility(View.GONE);
            ((ImageView) featureView.findViewById(R.id.icon)).setImageResource(R.drawable.menu_icon_return_to_list);
            TextView label = (TextView) featureView.findViewById(R.id.label);
            label.setText(application.getAppConfiguration().getGatheringListButtonLabel());
            label.setTextColor(labelColor);

            featureView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sends a local broadcast of ACTION_LIST_GATHERINGS before starting the list
                    // activity.
                    BroadcastUtils.sendLocal(activity, new Intent(GatheringListActivity.ACTION_LIST_GATHERINGS));
                    activity.startActivity(new Intent(activity, GatheringListActivity.class));
                }
            });

            buttonsLayout.addView(featureView);
        }
    }

    /**
     * Matches buttons by Feature.equals and gives each match a fixed translucent background;
     * buttons for other features are left untouched.
     */
    public void setActiveFeature(Feature feature) {
        for (FeatureButtonManager.FeatureButton button : featureButtons) {
            if (button.feature.equals(feature)) {
                button.featureView.setBackgroundColor(0x20FFFFFF);
            }
        }
    }

    public void show() {
        // Resetting the scroll and refreshing the labels on every open keeps the menu in step with
        // sync and login changes made while it was closed.
        scrollView.scrollTo(0, 0);
        updateTimeLabel();
        updateAuthenticationState();
        activity.showMenu();
    }

    public void hide(boolean animate) {
        activity.getSlidingMenu().showContent(animate);
    }

    void updateAuthenticationState() {
        Application application = activity.getGDApplication();
        // When visitors cannot authenticate, the login and identification views keep whatever
        // visibility the layout gave them.
        if (application.canAuthenticateVisitor()) {
            Identification identification = application.getIdentification();
            if (identification.isAuthenticated()) {
                loginView.setVisibility(View.GONE);
                identificationView.setVisibility(View.VISIBLE);

                String avatarUrl = application.userProfile().getAsString("avatar_image_url");
                if (avatarUrl != null) {
                    identificationAvatar.setImageURL(avatarUrl);
                } else {
                    // mutate gives this view its own drawable state, so later changes to it do not
                    // alter other users of the same resource.
                    Drawable placeholder = ApiCompatability.getDrawable(activity, R.drawable.icon_avatar_placeholder, null).mutate();

                    identificationAvatar.setImageDrawable(placeholder);
                }

                identificationLabel.setText(identification.getLogin());

                for (FeatureButtonManager.FeatureButton button : featureButtons) {
                    // The profile button is shown only to signed-in visitors.
                    if (button.feature.getId().equals("profile")) {
                        button.featureView.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                identificationView.setVisibility(View.GONE);
                loginView.setVisibility(View.VISIBLE);

                for (FeatureButtonManager.FeatureButton button : featureButtons) {
                    // Signed-out visitors get the profile button hidden again, the reverse of the
                    // signed-in branch.
                    if (button.feature.getId().equals("profile")) {
                        button.featureView.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    void updateTimeLabel() {
        Date lastSyncDate = gathering.getLastSyncDate();
        // Without a last sync date, the label keeps its previous text.
        if (lastSyncDate != null) {
            GatheringDateFormatter df = new GatheringDateFormatter(gathering);
            String formattedDate = df.format(lastSyncDate, activity.getResources().getString(R.string.weekday_month_day_hour_minute));
            // The label shows the prefix resource, one space, then the date formatted with the
            // gathering's formatter and the weekday_month_day_hour_minute pattern.
            timeLabel.setText(activity.getResources().getString(R.string.synchronize_last_date_prefix) + " " + formattedDate);
        }
    }
}
