/*
 * Members feature whose configuration adds a GroupList of groupings.
 */
package com.zenmebex.android.data.configuration;

public class MembersFeature extends BasicFeature {
    GroupList groups;

    public GroupList getGroups() {
        return groups;
    }
}
