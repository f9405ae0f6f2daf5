/*
 * Maps a contact JSON record, one field per column, into the gathering-scoped contact URI, and
 * keeps EntityJsonRecord's null associated-records result.
 */
package com.zenmebex.android.data.mappings;

import android.content.ContentValues;
import android.content.res.Resources;
import android.net.Uri;
import android.provider.BaseColumns;

import com.zenmebex.android.data.configuration.Gathering;
import com.zenmebex.android.data.providers.ContactProvider;

public class ContactMapping extends SimpleMapping {

    public ContactMapping() {
        super(Record.class);
    }

    @Override
    public Uri getContentUri(Class<? extends IJsonRecord> clazz, Gathering gathering) {
        return ContactProvider.getContentUri(gathering.getId());
    }

    public static class Record extends EntityJsonRecord {
        String uuid;
        String first_name;
        String last_name;
        String organization;
        String job_title;
        String phone;
        String email;
        String note;
        String color;
        Long person_id;
        String person_kind;
        String avatar_image_url;
        String logo_image_url;
        /**
         * This is a boxed Boolean, so an absent value stays null and is stored as a null column
         * value instead of false.
         */
        Boolean user_contact;

        @Override
        public ContentValues toContentValues(Resources resources, Gathering gathering) {
            // Built with the default capacity, unlike the sized constructors in the sibling
            // mappings; the capacity is only a sizing hint and does not limit the number of keys.
            ContentValues contentValues = new ContentValues();

            // Every field is put unconditionally, so a null field becomes an explicit null value
            // under its key rather than a missing key, and each column name matches its JSON field
            // name.
            contentValues.put(BaseColumns._ID, id);
            contentValues.put("uuid", uuid);
            contentValues.put("first_name", first_name);
            contentValues.put("last_name", last_name);
            contentValues.put("organization", organization);
            contentValues.put("job_title", job_title);
            contentValues.put("phone", phone);
            contentValues.put("email", email);
            contentValues.put("note", note);
            contentValues.put("color", color);
            contentValues.put("person_id", person_id);
            contentValues.put("person_kind", person_kind);
            contentValues.put("avatar_image_url", avatar_image_url);
            contentValues.put("logo_image_url", logo_image_url);
            contentValues.put("user_contact", user_contact);

            return contentValues;
        }
    }
}
