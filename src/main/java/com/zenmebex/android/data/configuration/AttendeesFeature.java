/*
 * Extends BasicFeature with an attendee group list and an exhibitor-listing flag that reads as
 * false when absent.
 */
package com.zenmebex.android.data.configuration;

public class AttendeesFeature extends BasicFeature {
    Boolean exhibitor_attendees_listable;
    GroupList groups;

    public GroupList getGroups() {
        return groups;
    }

    public Boolean exhibitorAttendeesListable() {
        return (exhibitor_attendees_listable != null) ? exhibitor_attendees_listable : false;
    }
}
