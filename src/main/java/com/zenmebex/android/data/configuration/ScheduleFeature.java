/*
 * Schedule feature settings. Every boolean getter returns true only when the inherited isEnabled()
 * check passes and the stored flag is non-null and true, so a disabled feature switches all its
 * options off; label getters return raw, possibly null strings.
 */
package com.zenmebex.android.data.configuration;

public class ScheduleFeature extends BasicFeature {
    Boolean assigned_events;
    /**
     * The null test must come before the flag is unboxed, which would otherwise throw on a missing
     * flag.
     */
    public Boolean isAssignedEvents() { return isEnabled() && assigned_events != null && assigned_events; }

    Boolean personal_events;
    public Boolean isPersonalEvents() { return isEnabled() && personal_events != null && personal_events; }

    Boolean favorited_events;
    public Boolean isFavoritedEvents() { return isEnabled() && favorited_events != null && favorited_events; }

    Boolean events_reservable;
    public Boolean isEventsReservable() { return isEnabled() && events_reservable != null && events_reservable; }

    String favorited_label;
    public String getFavoritedLabel() { return favorited_label; }

    String favoritable_label;
    public String getFavoritableLabel() { return favoritable_label; }

    String checking_reservable_status_label;
    public String getCheckingReservableStatusLabel() { return checking_reservable_status_label; }

    Boolean favorited_events_authentication_required;
    public Boolean isFavoritedEventsAuthenticationRequired() { return isEnabled() && favorited_events_authentication_required != null && favorited_events_authentication_required; }
}
