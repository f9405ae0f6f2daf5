/*
 * Maps an exhibitor JSON record and its children (category terms, attendees and links) to rows
 * under gathering-scoped URIs, reusing AttendeeMapping.Record for attendees.
 * Record.getAssociatedRecords writes the exhibitor id into every child and returns the lists keyed
 * by class, and getContentUri then sends each class to its own URI, with attendees going to the
 * exhibitor attendees URI. The parent row also gets a lowercase sort name, a name-only search
 * index, and flattened image and sponsor-level columns.
 */
package com.zenmebex.android.data.mappings;

import android.content.ContentValues;
import android.content.res.Resources;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.zenmebex.android.data.IMapping;
import com.zenmebex.android.data.configuration.Gathering;
import com.zenmebex.android.data.configuration.Image;
import com.zenmebex.android.data.providers.AttendeeProvider;
import com.zenmebex.android.data.providers.ExhibitorLinkProvider;
import com.zenmebex.android.data.providers.ExhibitorProvider;
import com.zenmebex.android.data.providers.ExhibitorTermProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExhibitorMapping implements IMapping {

    public Class<? extends IJsonRecord> getRecordClass() {
        return Record.class;
    }

    public Class<? extends IJsonRecord>[] getAssociatedRecordClasses() {
        // The same three classes are the keys of the map built in Record.getAssociatedRecords.
        return new Class[]{ExhibitorTerm.class, AttendeeMapping.Record.class, ExhibitorLink.class};
    }

    public Uri getContentUri(Class<? extends IJsonRecord> clazz, Gathering gathering) {
        long gatheringId = gathering.getId();

        if (ExhibitorTerm.class == clazz) {
            return ExhibitorTermProvider.getContentUri(gatheringId);
        } else if (AttendeeMapping.Record.class == clazz) {
            // Attendees are written through AttendeeProvider's exhibitor attendees URI for the
            // gathering.
            return AttendeeProvider.getExhibitorAttendeesUri(gatheringId);
        } else if (ExhibitorLink.class == clazz) {
            return ExhibitorLinkProvider.getContentUri(gatheringId);
        } else {
            return ExhibitorProvider.getContentUri(gatheringId);
        }
    }

    public static class ExhibitorLink extends EntityJsonRecord {
        Long exhibitorId;
        String name;
        String url;

        @Override
        public ContentValues toContentValues(Resources resources, Gathering gathering) {
            ContentValues contentValues = new ContentValues(4);

            contentValues.put(BaseColumns._ID, id);
            contentValues.put("exhibitor_id", exhibitorId);
            contentValues.put("name", name);
            contentValues.put("url", url);

            return contentValues;
        }
    }

    /**
     * Join row between an exhibitor and a category term; the inherited id is the term id, and
     * exhibitorId is filled in from the parent.
     */
    public static class ExhibitorTerm extends AssociativeJsonRecord {
        Long exhibitorId;

        @Override
        public ContentValues toContentValues(Resources resources, Gathering gathering) {
            ContentValues contentValues = new ContentValues(2);

            contentValues.put("exhibitor_id", exhibitorId);
            contentValues.put("term_id", id);

            return contentValues;
        }
    }

    /**
     * Nested JSON object read only by Record.toContentValues, which flattens position into
     * sponsor_level and name into sponsor_level_name.
     */
    public static class SponsorLevel {
        String name;
        Integer position;
    }

    public static class Record implements IJsonRecord {
        Long id;
        Long location_id;
        String name;
        Image icon_image;
        Image header_image;
        String website;
        String email;
        String twitter;
        String facebook_username;
        SponsorLevel sponsor_level;
        String check_in_code;
        String check_in_type;
        String description;
        String contact_name;
        String telephone;

        List<ExhibitorTerm> category_terms;
        List<AttendeeMapping.Record> attendees;
        List<ExhibitorLink> links;

        public ContentValues toContentValues(Resources resources, Gathering gathering) {
            List<String> searchIndexItems = new ArrayList<String>();
            ContentValues contentValues = new ContentValues(17);

            contentValues.put(BaseColumns._ID, id);
            contentValues.put("location_id", location_id);
            contentValues.put("name", name);
            // sort_name is the name lowercased in the default locale, so name must be non-null at
            // this point.
            contentValues.put("sort_name", name.toLowerCase());

            // Only the name feeds the search index, so search_index ends up equal to the name.
            searchIndexItems.add(name);

            // Image and sponsor-level keys are omitted, not set to null, when their object is
            // absent; the header image supplies both a URL column and a link column.
            if (icon_image != null) {
                contentValues.put("icon_url", icon_image.getUrl());
            }
            if (header_image != null) {
                contentValues.put("header_image_url", header_image.getUrl());
                contentValues.put("header_image_link", header_image.getLink());
            }
            contentValues.put("website", website);
            contentValues.put("email", email);
            contentValues.put("twitter", twitter);
            contentValues.put("facebook_username", facebook_username);
            contentValues.put("check_in_code", check_in_code);
            contentValues.put("check_in_type", check_in_type);
            contentValues.put("description", description);
            contentValues.put("contact_name", contact_name);
            contentValues.put("telephone", telephone);
            // The sponsor level is stored as its numeric position under sponsor_level, with its
            // name in a separate column.
            if (sponsor_level != null) {
                contentValues.put("sponsor_level", sponsor_level.position);
                contentValues.put("sponsor_level_name", sponsor_level.name);
            }

            contentValues.put("search_index", TextUtils.join(" ", searchIndexItems));

            return contentValues;
        }

        /**
         * Sets exhibitorId on every term, attendee and link, then returns the three lists as
         * given, keyed by child class; each list must be non-null for its loop to run.
         */
        public Map<Class<? extends IJsonRecord>, List<? extends IJsonRecord>> getAssociatedRecords() {
            for (ExhibitorTerm exhibitorTerm : category_terms) {
                exhibitorTerm.exhibitorId = id;
            }

            for (AttendeeMapping.Record attendee : attendees) {
                attendee.exhibitorId = id;
            }

            for (ExhibitorLink exhibitorLink : links) {
                exhibitorLink.exhibitorId = id;
            }

            Map<Class<? extends IJsonRecord>, List<? extends IJsonRecord>> retVal =
                new HashMap<Class<? extends IJsonRecord>, List<? extends IJsonRecord>>();
            retVal.put(ExhibitorTerm.class, category_terms);
            retVal.put(AttendeeMapping.Record.class, attendees);
            retVal.put(ExhibitorLink.class, links);
            return retVal;
        }
    }
}
