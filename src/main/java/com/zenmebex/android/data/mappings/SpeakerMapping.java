/*
 * Converts one speaker record into a single row for the gathering's speaker content URI, and adds
 * derived columns beside the copied fields. The derived columns are a lowercase sort name, a full
 * name, a "name|organization" label, a multi-line postal address and a space-joined search index.
 * toContentValues calls the three build helpers, which read only the record's own fields, so they
 * can also be called on their own. Speakers carry no child records.
 */
package com.zenmebex.android.data.mappings;

import android.content.ContentValues;
import android.content.res.Resources;
import android.net.Uri;
import android.text.TextUtils;

import com.zenmebex.android.data.configuration.Gathering;
import com.zenmebex.android.data.configuration.Image;
import com.zenmebex.android.data.providers.SpeakerProvider;
import com.zenmebex.android.util.Strings;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SpeakerMapping extends SimpleMapping {
    /**
     * Hands Record to SimpleMapping as the one record class this mapping converts.
     */
    public SpeakerMapping() {
        super(Record.class);
    }

    @Override
    public Uri getContentUri(Class<? extends IJsonRecord> clazz, Gathering gathering) {
        // The clazz argument is ignored; every row goes to the speaker URI scoped by the
        // gathering's id.
        return SpeakerProvider.getContentUri(gathering.getId());
    }

    /**
     * Each field is copied into the column of the same name, except photo_image, whose URL is
     * stored as photo_url.
     */
    public static class Record implements IJsonRecord {
        Long id;
        String first_name;
        String last_name;
        String organization;
        String job_title;
        String bio;
        Integer featured_position;
        String kind;
        String display_email;
        String display_telephone;
        String display_fax;
        String display_street;
        String display_street2;
        String display_city;
        String display_state;
        String display_zip;
        String display_country;
        String twitter;
        String linked_in_url;
        String facebook_username;
        String website;
        Image photo_image;

        @Override
        public ContentValues toContentValues(Resources resources, Gathering gathering) {
            ContentValues values = new ContentValues(28);

            List<String> searchValues = new ArrayList<String>();
            // Last name comes before first name, so speakers sort by surname; for last "Lee" and
            // first "Ann" the stored sort_name is "lee ann".
            String sortName = Strings.join(" ", last_name, first_name);

            values.put("_id", id);
            values.put("first_name", first_name);
            values.put("last_name", last_name);
            values.put("sort_name", sortName.toLowerCase());
            values.put("organization", organization);
            values.put("job_title", job_title);
            values.put("bio", bio);
            values.put("full_name", buildFullName());
            values.put("event_speaker_name", buildEventSpeakerName());
            values.put("featured_position", featured_position);
            values.put("kind", kind);
            values.put("display_email", display_email);
            values.put("display_telephone", display_telephone);
            values.put("display_fax", display_fax);
            values.put("display_street", display_street);
            values.put("display_street2", display_street2);
            values.put("display_city", display_city);
            values.put("display_state", display_state);
            values.put("display_zip", display_zip);
            values.put("display_country", display_country);
            values.put("twitter", twitter);
            values.put("facebook_username", facebook_username);
            values.put("linked_in_url", linked_in_url);
            values.put("website", website);
            values.put("display_address", buildAddress());
            // With no photo the photo_url key is never put, so the row leaves that column unset
            // instead of writing NULL.
            if (photo_image != null) {
                values.put("photo_url", photo_image.getUrl());
            }

            // Build search index
            searchValues.add(first_name);
            searchValues.add(last_name);
            searchValues.add(organization);
            searchValues.add(job_title);
            values.put("search_index",
                    Strings.join(" ", searchValues.toArray(new String[searchValues.size()])));

            return values;
        }

        @Override
        public Map<Class<? extends IJsonRecord>, List<? extends IJsonRecord>> getAssociatedRecords() {
            // Returns null instead of an empty map, because a speaker has no associated records.
            return null;
        }

        /**
         * A space is added only when both parts exist: "Ann" and "Lee" give "Ann Lee", only "Ann"
         * gives "Ann", and both null give "".
         */
        String buildFullName() {
            StringBuilder nameBuilder = new StringBuilder();
            if (first_name != null)
                nameBuilder.append(first_name);
            if (first_name != null && last_name != null)
                nameBuilder.append(" ");
            if (last_name != null)
                nameBuilder.append(last_name);
            return nameBuilder.toString();
        }

        /**
         * The organization is added after a pipe only when it is non-empty: "Ann Lee" with
         * organization "Lab" gives "Ann Lee|Lab", while a null or empty organization leaves just
         * "Ann Lee".
         */
        String buildEventSpeakerName() {
            StringBuilder speakersString = new StringBuilder();
            speakersString.append(buildFullName());
            if (!TextUtils.isEmpty(organization)) {
                speakersString.append("|");
                speakersString.append(organization);
            }
            return speakersString.toString();
        }

        /**
         * Example: street "1 Main St", empty street2, city "Springfield", state "IL", zip "62701",
         * country "US" gives "1 Main St\nSpringfield, IL 62701 US".
         */
        String buildAddress() {
            // Street lines first, then "City, State Zip Country" on its own line
            String displayStreet = display_street;
            String displayStreet2 = display_street2;
            String city = display_city;
            String state = display_state;
            String zip = display_zip;
            String country = display_country;
            boolean hasCityState = false;
            if (!TextUtils.isEmpty(city) || !TextUtils.isEmpty(state) || !TextUtils.isEmpty(zip)) {
                hasCityState = true;
            }
            StringBuilder addressBuilder = new StringBuilder();
            if (!TextUtils.isEmpty(displayStreet)) {
                addressBuilder.append(displayStreet);
            }
            // Street2 is appended only after a non-empty first street, so a second street line
            // alone is dropped.
            if (addressBuilder.length() > 0 && displayStreet2 != null &&
                    !TextUtils.isEmpty(displayStreet2)) {
                addressBuilder.append("\n");
                addressBuilder.append(displayStreet2);
            }
            // The line break goes in only when text already precedes the city line, so an address
            // without streets does not start with a newline.
            if (addressBuilder.length() > 0 && hasCityState) {
                addressBuilder.append("\n");
            }
            if (hasCityState) {
                if (!TextUtils.isEmpty(city)) {
                    addressBuilder.append(city);
                }
                // The comma follows the city only when a state or zip follows it.
                if (!TextUtils.isEmpty(city) && (!TextUtils.isEmpty(state) || !TextUtils.isEmpty(zip))) {
                    addressBuilder.append(",");
                }
                if (!TextUtils.isEmpty(state)) {
                    addressBuilder.append(" ");
                    addressBuilder.append(state);
                }
                if (!TextUtils.isEmpty(zip)) {
                    addressBuilder.append(" ");
                    addressBuilder.append(zip);
                }
                // Country is appended only inside the city/state/zip block, so a country with no
                // city, state or zip yields no line for it.
                if (!TextUtils.isEmpty(country)) {
                    addressBuilder.append(" ");
                    addressBuilder.append(country);
                }
            }
            return addressBuilder.toString();
        }
    }
}
