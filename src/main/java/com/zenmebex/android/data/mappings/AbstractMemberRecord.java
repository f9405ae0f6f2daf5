/*
 * Holds a member profile as flat public String fields plus one photo image, and turns it into a
 * ContentValues row whose keys match the field names, with _id taken from the inherited id.
 * Besides that fixed mapping, setField and getField read and write any field by its column name
 * through reflection. Both resolve the name with getFieldByName, which searches the runtime class
 * first and then each superclass. getField turns blank text and any lookup or cast failure into
 * null, while setField lets its reflection exceptions reach the caller.
 */
package com.zenmebex.android.data.mappings;

import android.content.ContentValues;
import android.content.res.Resources;

import com.zenmebex.android.data.configuration.Gathering;
import com.zenmebex.android.data.configuration.Image;
import com.zenmebex.android.util.Log;
import com.zenmebex.android.util.Strings;

import java.lang.reflect.Field;

/**
 * The field search starts at the runtime class, so a subclass field with the same name as one
 * below is the one setField and getField find.
 */
abstract public class AbstractMemberRecord extends EntityJsonRecord {
    public String prefix_name;
    public String first_name;
    public String middle_name;
    public String last_name;
    public String suffix_name;
    public String nickname;
    public String email;
    public String personal_email;
    public String birthdate;
    public String past;
    public String twitter_user;
    public String linked_in_url;
    public String networks;
    public String chapters;
    public String forum;
    public String job_title;
    public String cell_phone;
    public String business_email;
    public String spouse_prefix;
    public String spouse_first;
    public String spouse_middle;
    public String spouse_last;
    public String spouse_suffix;
    public String spouse_nickname;
    public String spouse_cell;
    public String spouse_email;
    public String spouse_job_title;
    public String spouse_org;
    public String spouse_org_email;
    public String spouse_org_phone;
    public String spouse_org_website;
    public String home_street;
    public String home_city;
    public String home_state;
    public String home_zip;
    public String home_country;
    public String home_phone;
    public String home_fax;
    public String organization;
    public String org_description;
    public String org_street;
    public String org_city;
    public String org_state;
    public String org_zip;
    public String org_country;
    public String org_website;
    public String org_phone;
    public String org_fax;
    public String membership_status;
    public String join_date;
    public String interests;
    public String affiliations;
    public String assistant;
    public String assistant_email;
    public String assistant_phone;
    public String child1_name;
    public String child1_birthdate;
    public String child1_org;
    public String child2_name;
    public String child2_birthdate;
    public String child2_org;
    public String child3_name;
    public String child3_birthdate;
    public String child3_org;
    public String child4_name;
    public String child4_birthdate;
    public String child4_org;
    public String child5_name;
    public String child5_birthdate;
    public String child5_org;
    public String child6_name;
    public String child6_birthdate;
    public String child6_org;
    public String child7_name;
    public String child7_birthdate;
    public String child7_org;
    public String children_summary;
    /**
     * The image itself is not a column; toContentValues writes only its URL, under two keys.
     */
    public Image photo_image;

    @Override
    public ContentValues toContentValues(Resources resources, Gathering gathering) {
        // 80 is only the initial capacity of the map; putting more or fewer keys still works.
        ContentValues cv = new ContentValues(80);
        // id is not declared in this class; it is inherited through EntityJsonRecord.
        cv.put("_id", id);
        cv.put("prefix_name", prefix_name);
        cv.put("first_name", first_name);
        cv.put("middle_name", middle_name);
        cv.put("last_name", last_name);
        cv.put("suffix_name", suffix_name);
        cv.put("nickname", nickname);
        cv.put("email", email);
        cv.put("personal_email", personal_email);
        cv.put("birthdate", birthdate);
        cv.put("past", past);
        cv.put("twitter_user", twitter_user);
        cv.put("linked_in_url", linked_in_url);
        cv.put("networks", networks);
        cv.put("chapters", chapters);
        cv.put("forum", forum);
        cv.put("job_title", job_title);
        cv.put("cell_phone", cell_phone);
        cv.put("business_email", business_email);
        cv.put("spouse_prefix", spouse_prefix);
        cv.put("spouse_first", spouse_first);
        cv.put("spouse_middle", spouse_middle);
        cv.put("spouse_last", spouse_last);
        cv.put("spouse_suffix", spouse_suffix);
        cv.put("spouse_nickname", spouse_nickname);
        cv.put("spouse_cell", spouse_cell);
        cv.put("spouse_email", spouse_email);
        cv.put("spouse_job_title", spouse_job_title);
        cv.put("spouse_org", spouse_org);
        cv.put("spouse_org_email", spouse_org_email);
        cv.put("spouse_org_phone", spouse_org_phone);
        cv.put("spouse_org_website", spouse_org_website);
        cv.put("home_street", home_street);
        cv.put("home_city", home_city);
        cv.put("home_state", home_state);
        cv.put("home_zip", home_zip);
        cv.put("home_country", home_country);
        cv.put("home_phone", home_phone);
        cv.put("home_fax", home_fax);
        cv.put("organization", organization);
        cv.put("org_description", org_description);
        cv.put("org_street", org_street);
        cv.put("org_city", org_city);
        cv.put("org_state", org_state);
        cv.put("org_zip", org_zip);
        cv.put("org_country", org_country);
        cv.put("org_website", org_website);
        cv.put("org_phone", org_phone);
        cv.put("org_fax", org_fax);
        cv.put("membership_status", membership_status);
        cv.put("join_date", join_date);
        cv.put("interests", interests);
        cv.put("affiliations", affiliations);
        cv.put("assistant", assistant);
        cv.put("assistant_email", assistant_email);
        cv.put("assistant_phone", assistant_phone);
        cv.put("child1_name", child1_name);
        cv.put("child1_birthdate", child1_birthdate);
        cv.put("child1_org", child1_org);
        cv.put("child2_name", child2_name);
        cv.put("child2_birthdate", child2_birthdate);
        cv.put("child2_org", child2_org);
        cv.put("child3_name", child3_name);
        cv.put("child3_birthdate", child3_birthdate);
        cv.put("child3_org", child3_org);
        cv.put("child4_name", child4_name);
        cv.put("child4_birthdate", child4_birthdate);
        cv.put("child4_org", child4_org);
        cv.put("child5_name", child5_name);
        cv.put("child5_birthdate", child5_birthdate);
        cv.put("child5_org", child5_org);
        cv.put("child6_name", child6_name);
        cv.put("child6_birthdate", child6_birthdate);
        cv.put("child6_org", child6_org);
        cv.put("child7_name", child7_name);
        cv.put("child7_birthdate", child7_birthdate);
        cv.put("child7_org", child7_org);
        cv.put("children_summary", children_summary);
        // With a photo, the same URL goes into both image_url and avatar_image_url; without one,
        // neither key is put into the values.
        if (photo_image != null) {
            cv.put("image_url", photo_image.getUrl());
        }
        if (photo_image != null) {
            cv.put("avatar_image_url", photo_image.getUrl());
        }
        return cv;
    }

    /**
     * Writes value into the field named by column on this object. A name no class in the hierarchy
     * declares raises NoSuchFieldException. The field is never made accessible, so a private field
     * can raise IllegalAccessException, and a value of the wrong type makes Field.set throw
     * IllegalArgumentException. For example, setField("home_city", "Austin") finds the public
     * field in this class and stores the string.
     */
    public void setField(String column, Object value) throws NoSuchFieldException, IllegalAccessException {
        Class<?> cls = this.getClass();
        Field f = getFieldByName(cls, column);
        f.set(this, value);
    }

    /**
     * Returns the text of the named field, or null when the field is unknown, unset, empty,
     * whitespace only or not a String. For example, a first_name of "  " gives null, and a
     * non-null photo_image fails the String cast, so getField("photo_image") logs the stack trace
     * and also gives null.
     */
    public String getField(String column) {
        String result = null;
        try {
            Field field = getFieldByName(getClass(), column);
            result = (String) field.get(this);
            // Blank text counts as no value, so callers only have to test for null.
            if (Strings.isEmptyOrWhitespace(result)) {
                result = null;
            }
        } catch (Exception e) {
            // Every failure, from an unknown column to a failed cast, is logged and turned into
            // null instead of being thrown.
            Log.printStackTrace(e);
            result = null;
        }
        return result;
    }

    /**
     * Looks for a field named column among the fields cls itself declares, then repeats on its
     * superclass, so a name declared lower in the hierarchy wins over the same name higher up. The
     * walk ends after Object, whose superclass is null, and then throws NoSuchFieldException with
     * the column as its message.
     */
    private Field getFieldByName(Class<?> cls, String column) throws NoSuchFieldException {
        // getDeclaredFields includes non-public fields but not inherited ones, which is why the
        // method climbs the hierarchy itself.
        Field[] fields = cls.getDeclaredFields();
        for (Field field : fields) {
            String name = field.getName();
            if (name.equals(column)) {
                return field;
            }
        }
        if (cls.getSuperclass() == null) {
            throw new NoSuchFieldException(column);
        }
        return getFieldByName(cls.getSuperclass(), column);
    }
}
