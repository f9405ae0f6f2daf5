/*
 * Share action provider whose onCreateActionView returns null, so it gives the menu item no custom
 * action view.
 */
package com.zenmebex.android.widget;

import android.content.Context;
import android.view.View;

public class ShareActionProvider extends android.support.v7.widget.ShareActionProvider  {

    public ShareActionProvider(Context context) {
        super(context);
    }

    @Override
    public View onCreateActionView() {
        return null;
    }
}
