/*
 * Models one gathering: its dates, time zone, locale and access flag, the URLs for unlocking and
 * registration, and its configuration and design. The date helpers parse starts_on and ends_on
 * with the shared DateFormats date format and compare them with today at that format's precision.
 * The transient fields are filled later: onConfigurationLoaded must run before getEndpoint or
 * getETagStore return non-null values, and it then passes this gathering on to the configuration
 * and design.
 */
package com.zenmebex.android.data.configuration;

import com.zenmebex.android.Application;
import com.zenmebex.android.api.Endpoint;
import com.zenmebex.android.api.ResourceETagStore;
import com.zenmebex.android.util.DateFormats;
import com.zenmebex.android.util.Log;

import java.net.URI;
import java.text.ParseException;
import java.util.Date;
import java.util.TimeZone;

public class Gathering {
    long id;
    String name;
    String starts_on, ends_on;
    String time_zone, locale;
    Boolean accessible;
    String unlock_url, unlock_help;
    String login_registration_url, login_registration_help;
    /**
     * Transient fields are left out of serialization; _timeZone is a lazy cache filled by
     * getTimeZone.
     */
    transient TimeZone _timeZone;
    transient Date lastSyncDate;
    transient AppConfiguration appConfiguration;
    transient Endpoint endpoint;
    transient ResourceETagStore resourceETagStore;
    GatheringConfiguration configuration;
    GatheringDesign design;

    public Boolean isAccessible() { return accessible != null ? accessible : false; }
    public GatheringConfiguration getConfiguration() { return configuration; }
    public GatheringDesign getDesign() { return design; }
    public Endpoint getEndpoint() { return endpoint; }
    public ResourceETagStore getETagStore() { return resourceETagStore; }
    public long getId() { return id; }
    public String getName() { return name; }
    public String getLocale() { return locale != null ? locale : "en-US"; }
    public TimeZone getTimeZone() {
        if (_timeZone == null) {
            // A missing time_zone means GMT, and TimeZone.getTimeZone also returns GMT for an ID
            // it does not recognise.
            if (time_zone == null)
                _timeZone = TimeZone.getTimeZone("GMT");
            else
                _timeZone = TimeZone.getTimeZone(time_zone);
        }
        return _timeZone;
    }

    public String getGatheringDays() {
        if (starts_on == null || ends_on == null)
            return null;

        StringBuilder dateText = new StringBuilder();
        try {
            // Equal start and end give a single "<month> <day>, <year>"; different days give
            // "<month> <day> - <month> <day>, <year>", with the year shown only once, at the end.
            if (!starts_on.equals(ends_on)) {
                dateText.append(DateFormats.parseAndFormat(DateFormats.getDateFormat(), starts_on, "MMMM d"));
                dateText.append(" - ");
            }
            dateText.append(DateFormats.parseAndFormat(DateFormats.getDateFormat(), ends_on, "MMMM d, yyyy"));
        } catch (ParseException e) {
            Log.printStackTrace(e);
            return null;
        }
        return dateText.toString();
    }

    public boolean isCurrent() {
        // With no dates at all the gathering counts as current. With only one date, the check for
        // the missing side returns false, so that side never excludes it.
        if (starts_on == null && ends_on == null)
            return true;

        return !isPast() && !isFuture();
    }

    public boolean isFuture() {
        if (starts_on != null) {
            try {
                // Formatting now and parsing it back drops any part of the current time that the
                // date format does not carry, so both sides compare at the same precision.
                Date now = DateFormats.getDateFormat().parse(DateFormats.getDateFormat().format(new Date()));
                return getStartDate().after(now);
            } catch (ParseException e) {
                Log.printStackTrace(e);
            }
        }

        return false;
    }

    public boolean isPast() {
        if (ends_on != null) {
            try {
                Date now = DateFormats.getDateFormat().parse(DateFormats.getDateFormat().format(new Date()));
                return getEndDate().before(now);
            } catch (ParseException e) {
                Log.printStackTrace(e);
            }
        }

        return false;
    }
    public Date getStartDate() {
        try {
            return DateFormats.getDateFormat().parse(starts_on);
        } catch (ParseException e) {
            Log.printStackTrace(e);
            return null;
        }
    }

    public Date getEndDate() {
        try {
            return DateFormats.getDateFormat().parse(ends_on);
        } catch (ParseException e) {
            Log.printStackTrace(e);
            return null;
        }
    }

    public Date getLastSyncDate() { return lastSyncDate; }
    public void setLastSyncDate(Date lastSyncDate) { this.lastSyncDate = lastSyncDate; }

    void onConfigurationLoaded(Application application, AppConfiguration appConfiguration) {
        this.appConfiguration = appConfiguration;
        this.endpoint = application.getAPIEndpoint();
        this.resourceETagStore = application.getGatheringETagStore(getId());
        // The endpoint and ETag store are set first so that configuration and design can already
        // read them through this gathering; both configuration and design must be non-null here.
        configuration.onConfigurationLoaded(application, this);
        design.onConfigurationLoaded(application, this);
    }

    public boolean isUnlockable() { return unlock_url != null; }
    /**
     * Call only when isUnlockable is true, because URI.create throws on a null string; a malformed
     * one throws IllegalArgumentException.
     */
    public URI getUnlockUrl() { return URI.create(unlock_url); }
    public String getUnlockHelp() { return unlock_help; }

    public boolean isRegistrable() { return login_registration_url != null; }
    /**
     * The same precondition applies here, checked with isRegistrable.
     */
    public URI getLoginRegistrationUrl() { return URI.create(login_registration_url); }
    public String getLoginRegistrationHelp() { return login_registration_help; }
}
