/*
 * Pairs a Feature implementation class with the Activity class and icon resource id used for it.
 * All three are set once in the constructor and exposed only through getters.
 */
package com.zenmebex.android.data.configuration;

import android.app.Activity;

public class FeatureDescriptor {
    Class<? extends Feature> featureClass;
    Class<? extends Activity> activityClass;
    int iconResourceId;

    public int getIconResourceId() { return iconResourceId; }
    public FeatureDescriptor(Class<? extends Feature> featureClass, Class<? extends Activity> activityClass, int iconResourceId) {
        this.featureClass = featureClass;
        this.activityClass = activityClass;
        this.iconResourceId = iconResourceId;
    }
    public Class<? extends Feature> getFeatureClass() { return featureClass; }
    public Class<? extends Activity> getActivityClass() { return activityClass; }
}
