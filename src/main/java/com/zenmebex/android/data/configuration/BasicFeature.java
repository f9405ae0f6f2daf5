/*
 * The base feature model. Gson fills id, label, resources and contribute_navigation from JSON,
 * while enabled, the icon id and the activity class are transient, so Gson neither reads nor
 * writes them. setDescriptor copies the activity class and icon from a FeatureDescriptor, and the
 * loader's feature adapter calls it after parsing. initializeDisabledFeature builds a placeholder
 * that uses its id as the label.
 */
package com.zenmebex.android.data.configuration;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.Loader;

import java.util.HashSet;
import java.util.Set;

public class BasicFeature implements Feature {
    String id;
    String label;
    Set<String> resources;
    Boolean contribute_navigation;

    /**
     * Parsed features start enabled, because Gson runs the no-argument constructor and leaves
     * transient fields alone.
     */
    transient Boolean enabled = true;
    transient int iconResourceId;
    transient Class<? extends Activity> activityClass;

    public void initializeDisabledFeature(String id, FeatureDescriptor descriptor) {
        enabled = false;
        label = id;
        this.id = id;
        setDescriptor(descriptor);
    }

    public String getId() {
        return id;
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public Boolean isEnabled() {
        return enabled != null ? enabled : false;
    }

    public Boolean isContributeNavigation() {
        return contribute_navigation != null ? contribute_navigation : false;
    }

    @Override
    public int getIconResourceId() {
        return iconResourceId;
    }

    @Override
    public Loader<Cursor> createBadgeLoader(Context context, Gathering gathering) {
        return null;
    }

    /**
     * A null set is replaced by an empty one and kept, so callers never get null.
     */
    public Set<String> getResources() {
        if (resources == null) {
            resources = new HashSet<String>(0);
        }
        return resources;
    }

    @Override
    public Class<? extends Activity> getActivityClass() {
        return activityClass;
    }

    /**
     * descriptor must be non-null.
     */
    void setDescriptor(FeatureDescriptor descriptor) {
        this.activityClass = descriptor.getActivityClass();
        this.iconResourceId = descriptor.getIconResourceId();
    }
}
