/*
 * Holds the tasks feature's group list, returned as stored and possibly null.
 */
package com.zenmebex.android.data.configuration;

public class TasksFeature extends BasicFeature {
    GroupList groups;

    public GroupList getGroups() { return groups; }
}
