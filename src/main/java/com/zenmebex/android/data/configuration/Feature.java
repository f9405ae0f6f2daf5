/*
 * Declares what each app feature exposes: id, label and flags, a badge Loader built for a given
 * Gathering, its resource names, an icon resource id and the Activity class that opens it.
 */
package com.zenmebex.android.data.configuration;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.Loader;

import java.util.Set;

public interface Feature {
    public String getId();
    public String getLabel();
    public Boolean isEnabled();
    public Boolean isContributeNavigation();
    public Loader<Cursor> createBadgeLoader(Context context, Gathering gathering);
    public Set<String> getResources();
    public int getIconResourceId();
    public Class<? extends Activity> getActivityClass();
}
