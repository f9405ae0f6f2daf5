/*
 * Maps an attendee record to an attendee row plus two kinds of child rows: category term links and
 * web links. getAssociatedRecordClasses names the child types. getAssociatedRecords hands out
 * their lists after stamping each child with the attendee's id. getContentUri sends each record
 * class to its provider's URI for the gathering. Record.toContentValues also derives name, sort,
 * address and search columns from the raw fields.
 */
package com.zenmebex.android.data.mappings;

import android.content.ContentValues;
import android.content.res.Resources;
import android.net.Uri;
import android.text.TextUtils;

import com.zenmebex.android.data.IMapping;
import com.zenmebex.android.data.configuration.Gathering;
import com.zenmebex.android.data.configuration.Image;
import com.zenmebex.android.data.providers.AttendeeLinkProvider;
import com.zenmebex.android.data.providers.AttendeeProvider;
import com.zenmebex.android.data.providers.AttendeeTermProvider;
import com.zenmebex.android.util.Strings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AttendeeMapping implements IMapping {

    public Class<? extends IJsonRecord> getRecordClass() {
        return Record.class;
    }

    public Class<? extends IJsonRecord>[] getAssociatedRecordClasses() {
        return new Class[] { AttendeeTerm.class, AttendeeLink.class };
    }

    /**
     * Matching is by exact class; Record and any other class fall through to the attendee URI.
     */
    public Uri getContentUri(Class<? extends IJsonRecord> recordClass, Gathering gathering) {
        if (AttendeeTerm.class == recordClass) {
            return AttendeeTermProvider.getContentUri(gathering.getId());
        } else if (AttendeeLink.class == recordClass) {
            return AttendeeLinkProvider.getContentUri(gathering.getId());
        } else {
            return AttendeeProvider.getContentUri(gathering.getId());
        }
    }

    public static class Record implements IJsonRecord {

        /**
         * Written as _id, and copied into each child as attendeeId by getAssociatedRecords.
         */
        Long id;
        Long exhibitorId;
        String prefix_name;
        String first_name;
        String last_name;
        String organization;
        String job_title;
        String photo_url;
        String bio_url;
        String description;
        String display_city;
        String display_country;
        String display_email;
        String display_state;
        String display_street;
        String display_street2;
        String display_telephone;
        String display_zip;
        String facebook_username;
        String linked_in_url;
        String twitter;
        String website;
        Image avatar_image;
        Image logo_image;
        /**
         * These lists are not written into the attendee row; they come back through
         * getAssociatedRecords.
         */
        List<AttendeeTerm> category_terms;
        List<AttendeeLink> links;
        Boolean receives_messages;

        @Override
        public ContentValues toContentValues(Resources resources, Gathering gathering) {
            ContentValues cv = new ContentValues(37);
            // With no prefix, first "Ann" and last "Lee", full_name is "Ann Lee" and sort_name
            // becomes "lee ann" after lowercasing, so sorting is by last name regardless of case.
            String full_name = Strings.join(" ", prefix_name, first_name, last_name);
            String sort_name = Strings.join(" ", last_name, first_name);
            cv.put("_id", id);
            cv.put("exhibitor_id", exhibitorId);
            cv.put("prefix_name", prefix_name);
            cv.put("first_name", first_name);
            cv.put("last_name", last_name);
            cv.put("full_name", full_name);
            cv.put("sort_name", sort_name.toLowerCase());
            cv.put("organization", organization);
            // sort_organization is put only when there is an organization, since toLowerCase needs
            // a non-null string.
            if (organization != null) {
                cv.put("sort_organization", organization.toLowerCase());
            }
            cv.put("job_title", job_title);
            cv.put("photo_url", photo_url);
            cv.put("bio_url", bio_url);
            cv.put("receives_messages", receives_messages);
            cv.put("description", description);
            cv.put("display_city", display_city);
            cv.put("display_country", display_country);
            cv.put("display_email", display_email);
            cv.put("display_state", display_state);
            cv.put("display_street", display_street);
            cv.put("display_street2", display_street2);
            cv.put("display_telephone", display_telephone);
            cv.put("display_zip", display_zip);
            cv.put("facebook_username", facebook_username);
            cv.put("linked_in_url", linked_in_url);
            cv.put("twitter", twitter);
            cv.put("website", website);
            // When an image is absent its columns are left out entirely rather than put as null.
            if (avatar_image != null) {
                cv.put("avatar_image_url", avatar_image.getUrl());
                cv.put("avatar_image_link", avatar_image.getLink());
            }
            if (logo_image != null) {
                cv.put("logo_image_url", logo_image.getUrl());
                cv.put("logo_image_link", logo_image.getLink());
            }
            cv.put("display_address", buildAddress());
            // The search index joins full name, organization and job title with spaces, leaving
            // out the missing ones.
            cv.put("search_index", Strings.join(" ", full_name, organization, job_title));
            return cv;
        }

        /**
         * Builds a multi-line postal address: street, then street2, then a "city, state zip
         * country" line. For example, street "1 Main", street2 "Suite 2", city "Austin", state
         * "TX", zip "78701" and country "US" give "1 Main\nSuite 2\nAustin, TX 78701 US".
         */
        String buildAddress() {

            String street = display_street;
            String street2 = display_street2;
            String city = display_city;
            String state = display_state;
            String zip = display_zip;
            String country = display_country;
            // True when at least one of city, state and zip is present; country alone does not
            // count, so an address with only a country prints nothing.
            boolean isCityStateZip = !(TextUtils.isEmpty(city) && TextUtils.isEmpty(state) && TextUtils.isEmpty(zip));

            StringBuilder sb = new StringBuilder();

            if (!TextUtils.isEmpty(street)) {
                sb.append(street);
            }

            // street2 is added only after a non-empty street, so it is dropped when street is
            // missing.
            if ((sb.length() > 0) && (street2 != null) && !TextUtils.isEmpty(street2)) {
                sb.append("\n");
                sb.append(street2);
            }

            // The newline separates the street lines from the city line only when both exist, so
            // an address without a street starts directly with the city line.
            if ((sb.length() > 0) && isCityStateZip) {
                sb.append("\n");
            }

            if (isCityStateZip) {
                if (!TextUtils.isEmpty(city)) {
                    sb.append(city);
                }

                // The comma follows the city only when a state or zip follows it.
                if (!TextUtils.isEmpty(city) && (!TextUtils.isEmpty(state) || !TextUtils.isEmpty(zip))) {
                    sb.append(",");
                }

                // State, zip and country each get a leading space, so a line without a city starts
                // with a space, as in " TX 78701".
                if (!TextUtils.isEmpty(state)) {
                    sb.append(" ");
                    sb.append(state);
                }

                if (!TextUtils.isEmpty(zip)) {
                    sb.append(" ");
                    sb.append(zip);
                }

                if (!TextUtils.isEmpty(country)) {
                    sb.append(" ");
                    sb.append(country);
                }
            }
            return sb.toString();
        }

        @Override
        public Map<Class<? extends IJsonRecord>, List<? extends IJsonRecord>> getAssociatedRecords() {
            // Children get this attendee's id before they are returned, because their JSON has no
            // parent id. A missing list is treated as empty.
            if (category_terms == null) {
                category_terms = new ArrayList<AttendeeTerm>();
            }
            if (links == null) {
                links = new ArrayList<AttendeeLink>();
            }
            for (AttendeeTerm term : category_terms) {
                term.attendeeId = id;
            }

            for (AttendeeLink l : links) {
                l.attendeeId = id;
            }

            // Both keys are always present, each holding a possibly empty list and never null.
            HashMap<Class<? extends IJsonRecord>, List<? extends IJsonRecord>> records = new HashMap<Class<? extends IJsonRecord>, List<? extends IJsonRecord>>();
            records.put(AttendeeTerm.class, category_terms);
            records.put(AttendeeLink.class, links);
            return records;
        }

    }

    /**
     * A join row linking an attendee to a category term; the inherited id is written as term_id,
     * not as _id.
     */
    public static class AttendeeTerm extends AssociativeJsonRecord {

        /**
         * Set by the parent Record's getAssociatedRecords; until that runs it is null and
         * attendee_id is written as null.
         */
        Long attendeeId;

        @Override
        public ContentValues toContentValues(Resources resources, Gathering gathering) {
            ContentValues cv = new ContentValues(2);
            cv.put("attendee_id", attendeeId);
            cv.put("term_id", id);
            return cv;
        }

    }

    /**
     * A named URL belonging to an attendee, stored with its own _id and the parent's id in
     * attendee_id.
     */
    public static class AttendeeLink extends EntityJsonRecord {

        Long attendeeId;
        String name;
        String url;

        @Override
        public ContentValues toContentValues(Resources resources, Gathering gathering) {
            ContentValues cv = new ContentValues(4);
            cv.put("_id", id);
            cv.put("attendee_id", attendeeId);
            cv.put("name", name);
            cv.put("url", url);
            return cv;
        }

    }

}
