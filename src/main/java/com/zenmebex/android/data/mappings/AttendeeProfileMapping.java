/*
 * Maps an attendee profile record, with its contact, social and display fields, to a single row at
 * the gathering's profile URI. toContentValues copies the fields one to one. It adds two derived
 * columns, full_name and display_address, plus the avatar URL and link when an avatar exists.
 * buildAddress follows the same steps as AttendeeMapping.Record.buildAddress.
 */
package com.zenmebex.android.data.mappings;

import android.content.ContentValues;
import android.content.res.Resources;
import android.net.Uri;
import android.text.TextUtils;

import com.zenmebex.android.data.configuration.Gathering;
import com.zenmebex.android.data.configuration.Image;
import com.zenmebex.android.data.providers.AttendeeProfileProvider;
import com.zenmebex.android.util.Strings;

public class AttendeeProfileMapping extends SimpleMapping {

    public AttendeeProfileMapping() {
        super(Record.class);
    }

    /**
     * There is only one record class, so the class argument is ignored.
     */
    public Uri getContentUri(Class<? extends IJsonRecord> recordClass, Gathering gathering) {
        return AttendeeProfileProvider.getContentUri(gathering.getId());
    }

    public static class Record extends EntityJsonRecord {

        public String prefix_name;
        public String first_name;
        public String last_name;
        public String job_title;
        public String organization;
        public String website;
        public String twitter;
        public String bio;
        public String linked_in_url;
        public String facebook_username;
        public String photo_url;
        public Boolean display_profile;
        public String display_street;
        public String display_street2;
        public String display_city;
        public String display_state;
        public String display_zip;
        public String display_country;
        public String display_telephone;
        public String display_email;
        public Boolean private_messages;
        /**
         * Only its URL and link reach the row, and only when it is present.
         */
        Image avatar_image;

        @Override
        public ContentValues toContentValues(Resources resources, Gathering gathering) {
            // Missing name parts are left out, so prefix "Dr.", no first name and last "Kim" give
            // "Dr. Kim".
            String full_name = Strings.join(" ", prefix_name, first_name, last_name);
            // Capacity hint only; the number of keys put can differ.
            ContentValues cv = new ContentValues(26);

            cv.put("_id", id);
            cv.put("prefix_name", prefix_name);
            cv.put("first_name", first_name);
            cv.put("last_name", last_name);
            cv.put("full_name", full_name);
            cv.put("job_title", job_title);
            cv.put("organization", organization);
            cv.put("website", website);
            cv.put("twitter", twitter);
            cv.put("bio", bio);
            cv.put("linked_in_url", linked_in_url);
            cv.put("facebook_username", facebook_username);
            cv.put("photo_url", photo_url);
            // Unlike AttendeeMapping, which stores receives_messages, this row stores
            // private_messages and display_profile, and it has no sort or search columns.
            cv.put("private_messages", private_messages);
            cv.put("display_street", display_street);
            cv.put("display_street2", display_street2);
            cv.put("display_city", display_city);
            cv.put("display_state", display_state);
            cv.put("display_zip", display_zip);
            cv.put("display_country", display_country);
            cv.put("display_telephone", display_telephone);
            cv.put("display_email", display_email);
            cv.put("display_profile", display_profile);
            // display_address uses the same layout rules as AttendeeMapping.Record.buildAddress:
            // country only with city, state or zip, and a comma only after a city.
            cv.put("display_address", buildAddress());

            // With no avatar, neither avatar column is put.
            if (avatar_image != null) {
                cv.put("avatar_image_url", avatar_image.getUrl());
                cv.put("avatar_image_link", avatar_image.getLink());
            }

            return cv;
        }

        /**
         * For example, street "5 Elm", state "CA", no city or zip gives "5 Elm\n CA".
         */
        String buildAddress() {

            String street = display_street;
            String street2 = display_street2;
            String city = display_city;
            String state = display_state;
            String zip = display_zip;
            String country = display_country;
            // Country alone does not make this true, so a profile with only a country gets an
            // empty address.
            boolean isCityStateZip = !(TextUtils.isEmpty(city) && TextUtils.isEmpty(state) && TextUtils.isEmpty(zip));

            StringBuilder sb = new StringBuilder();

            if (!TextUtils.isEmpty(street)) {
                sb.append(street);
            }

            // street2 is kept only when a street came before it.
            if ((sb.length() > 0) && (street2 != null) && !TextUtils.isEmpty(street2)) {
                sb.append("\n");
                sb.append(street2);
            }

            // When there are street lines and a city, state or zip, a newline starts the city
            // line; with no street, the address begins with that line.
            if ((sb.length() > 0) && isCityStateZip) {
                sb.append("\n");
            }

            if (isCityStateZip) {
                if (!TextUtils.isEmpty(city)) {
                    sb.append(city);
                }

                // City "Austin" with zip "78701" and no state gives "Austin, 78701"; a city alone
                // gets no comma.
                if (!TextUtils.isEmpty(city) && (!TextUtils.isEmpty(state) || !TextUtils.isEmpty(zip))) {
                    sb.append(",");
                }

                if (!TextUtils.isEmpty(state)) {
                    sb.append(" ");
                    sb.append(state);
                }

                if (!TextUtils.isEmpty(zip)) {
                    sb.append(" ");
                    sb.append(zip);
                }

                // Country is appended only inside this branch, after a space, so it never appears
                // without a city, state or zip.
                if (!TextUtils.isEmpty(country)) {
                    sb.append(" ");
                    sb.append(country);
                }
            }
            return sb.toString();
        }

    }
}
