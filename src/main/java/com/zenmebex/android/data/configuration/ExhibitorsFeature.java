/*
 * A BasicFeature with exhibitor groups and a favoritable flag that reads as false when null.
 */
package com.zenmebex.android.data.configuration;

public class ExhibitorsFeature extends BasicFeature {
    GroupList groups;
    Boolean favoritable;
    public GroupList getGroups() { return groups; }
    public Boolean isFavoritable() { return favoritable != null ? favoritable : false; }
}
