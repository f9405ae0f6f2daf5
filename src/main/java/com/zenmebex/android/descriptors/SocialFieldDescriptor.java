/*
 * Labeled field with the posts icon that does not show the column's text; it displays the fixed
 * text "Posts and Comments". The column value is instead read as a numeric entity id. A tap from
 * MemberActivity opens SocialFeedActivity for that id with feature kind "members".
 */
package com.zenmebex.android.descriptors;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.zenmebex.android.R;
import com.zenmebex.android.activities.MemberActivity;
import com.zenmebex.android.activities.SocialFeedActivity;
import com.zenmebex.android.data.configuration.GatheringDesign;

public class SocialFieldDescriptor extends LabeledTextFieldDescriptor {
    public SocialFieldDescriptor(String columnName, int labelId, int viewGroupID, boolean isReducedText) {
        super(columnName, labelId, viewGroupID, isReducedText, R.drawable.menu_icon_posts);
    }

    @Override
    protected void bindView(final Context context, GatheringDesign design, View view, final String value) {
        // This fixed text replaces the value on screen, while the original value stays captured
        // for the click handler.
        String fieldValue = "Posts and Comments";
        view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Class clazz = context.getClass();
                // The check compares exact classes, so a tap does nothing in a subclass of
                // MemberActivity or in any other context.
                if (clazz == MemberActivity.class) {
                    Intent communityIntent = new Intent(context, SocialFeedActivity.class);
                    // parseLong throws NumberFormatException at tap time if the value is not a
                    // decimal long.
                    communityIntent.putExtra("entity_id", Long.parseLong(value));
                    communityIntent.putExtra("feature_kind", "members");
                    context.startActivity(communityIntent);
                }
            }
        });
        // The listener is set before the parent binds, and the order does not matter here because
        // the parent methods only set text, colours and the icon.
        super.bindView(context, design, view, fieldValue);
    }
}
