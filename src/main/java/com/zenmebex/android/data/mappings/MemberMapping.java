/*
 * Maps a member record and its category terms onto a member table and a member-term link table for
 * a gathering. Record starts from the columns built by AbstractMemberRecord and adds derived ones:
 * joined full names, a lower-cased sort name and a reformatted birthdate. It also adds two
 * multi-line addresses and one search_index string made from many text fields.
 * getAssociatedRecords stamps each MemberTerm with the member id. getContentUri sends MemberTerm
 * rows to the term provider and all others to the member provider.
 */
package com.zenmebex.android.data.mappings;

import android.content.ContentValues;
import android.content.res.Resources;
import android.net.Uri;
import android.text.TextUtils;

import com.zenmebex.android.data.configuration.Gathering;
import com.zenmebex.android.data.providers.MemberProvider;
import com.zenmebex.android.data.providers.MemberTermProvider;
import com.zenmebex.android.util.DateFormats;
import com.zenmebex.android.util.Log;
import com.zenmebex.android.util.Strings;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MemberMapping extends SimpleMapping {
    public MemberMapping() {
        super(Record.class);
    }

    @Override
    public Uri getContentUri(Class<? extends IJsonRecord> recordClass, Gathering gathering) {
        // Only MemberTerm goes to the term provider; Record and any other class use the member
        // provider.
        return recordClass.equals(MemberTerm.class) ? MemberTermProvider.getContentUri(gathering.getId()) : MemberProvider.getContentUri(gathering.getId());
    }

    @Override
    public Class<? extends IJsonRecord>[] getAssociatedRecordClasses() {
        return new Class[] { MemberTerm.class };
    }

    public static class MemberTerm extends AssociativeJsonRecord {

        /**
         * Set from the owning member's id in Record.getAssociatedRecords; the term's own id is the
         * inherited id.
         */
        Long memberId;

        @Override
        public ContentValues toContentValues(Resources resources, Gathering gathering) {
            // Each row links one member to one term, written as member_id and term_id.
            final ContentValues values = new ContentValues(2);
            values.put("member_id", memberId);
            values.put("term_id", id);
            return values;
        }

    }

    public static class Record extends AbstractMemberRecord {

        public Boolean receives_messages;
        List<MemberTerm> category_terms;

        @Override
        public ContentValues toContentValues(final Resources resources, Gathering gathering) {
            // The parent's columns come first; any column put below under the same key replaces
            // the parent's value.
            final ContentValues values = super.toContentValues(resources, gathering);
            List<String> searchableFields = new ArrayList<String>();
            String fullName = Strings.join(" ", prefix_name, first_name, middle_name, last_name, suffix_name);
            String spouseFullName = Strings.join(" ", spouse_prefix, spouse_first, spouse_middle, spouse_last, spouse_suffix);
            // Last name first, so sort_name orders members by surname, then by given name.
            String sortName = Strings.join(" ", last_name, first_name);
            values.put("full_name", fullName);
            values.put("spouse_full_name", spouseFullName);
            // Lower-cased so that ordering by this column ignores letter case.
            values.put("sort_name", sortName.toLowerCase());
            values.put("birthdate", buildBirthdate());
            values.put("home_address", buildAddress("home"));
            values.put("org_address", buildAddress("org"));
            values.put("receives_messages", receives_messages);
            // sort_organization is written only when an organization is present; otherwise the
            // column is left out of the row.
            if (organization != null) values.put("sort_organization", organization.toLowerCase());


            // These values are joined with single spaces into search_index. The names go in as the
            // joined forms built above, and the other fields go in straight from the record.
            searchableFields.add(fullName);
            searchableFields.add(spouseFullName);
            searchableFields.add(home_city);

            searchableFields.add(organization);
            searchableFields.add(affiliations);
            searchableFields.add(interests);
            searchableFields.add(org_description);

            searchableFields.add(networks);
            searchableFields.add(chapters);
            searchableFields.add(past);
            searchableFields.add(forum);

            values.put("search_index", Strings.join(" ", searchableFields.toArray(new String[searchableFields.size()])));

            return values;
        }

        /**
         * The prefix names the field group; for example, "home" reads home_street, home_city,
         * home_state, home_zip and home_country through getField. Street forms the first line, and
         * city, state, zip and country the second, e.g. "Springfield, IL 62701 USA". Unlike the
         * location address, this returns an empty string, not null, when every part is empty.
         */
        String buildAddress(String prefix) {
            String streetField = prefix + "_street";
            String cityField = prefix + "_city";
            String stateField = prefix + "_state";
            String zipField = prefix + "_zip";
            String countryField = prefix + "_country";
            String street = getField(streetField);
            String city = getField(cityField);
            String state = getField(stateField);
            String zip = getField(zipField);
            String country = getField(countryField);

            boolean hasLine2 = !TextUtils.isEmpty(city) || !TextUtils.isEmpty(state) || !TextUtils.isEmpty(zip);
            StringBuilder result = new StringBuilder();
            if (!TextUtils.isEmpty(street)) result.append(street);
            if (result.length() > 0 && hasLine2) result.append("\n");
            if (hasLine2) {
                if (!TextUtils.isEmpty(city)) {
                    result.append(city);
                }
                // A comma follows the city only when state or zip comes next; a country alone
                // after the city gets a space but no comma.
                if (!TextUtils.isEmpty(city) && (!TextUtils.isEmpty(state) || !TextUtils.isEmpty(zip))) {
                    result.append(",");
                }
                if (!TextUtils.isEmpty(state)) {
                    result.append(" ");
                    result.append(state);
                }
                if (!TextUtils.isEmpty(zip)) {
                    result.append(" ");
                    result.append(zip);
                }
                // Country sits inside the second-line block, so it is appended only when city,
                // state or zip is present.
                if (!TextUtils.isEmpty(country)) {
                    result.append(" ");
                    result.append(country);
                }
            }
            return result.toString();
        }

        /**
         * Parses birthdate with the shared date format and rewrites it as "MMM dd, yyyy". A null
         * birthdate, or one that fails to parse, gives null. The parse error is logged rather than
         * thrown, so the rest of the row is still built.
         */
        String buildBirthdate() {
            String birthdateString = null;
            if (birthdate != null) {
                try {
                    birthdateString = DateFormats.parseAndFormat(DateFormats.getDateFormat(), birthdate, "MMM dd, yyyy");
                } catch (ParseException pe) {
                    Log.printStackTrace(pe);
                }
            }
            return birthdateString;
        }

        @Override
        public Map<Class<? extends IJsonRecord>, List<? extends IJsonRecord>> getAssociatedRecords() {
            // Each term gets this member's id, so its link row points back to the member.
            for (MemberTerm mt : category_terms) {
                mt.memberId = id;
            }
            Map<Class<? extends IJsonRecord>, List<? extends IJsonRecord>> map = new HashMap<Class<? extends IJsonRecord>, List<? extends IJsonRecord>>();
            // The map holds one entry, keyed by the class listed in getAssociatedRecordClasses.
            map.put(MemberTerm.class, category_terms);
            return map;
        }
    }


}
