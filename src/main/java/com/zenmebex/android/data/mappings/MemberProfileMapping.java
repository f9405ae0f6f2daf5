/*
 * Maps a member's profile record to a row for the gathering's member-profile provider. Record
 * takes every column built by AbstractMemberRecord and adds the two visibility flags. Unlike the
 * member mapping, it adds no derived names, addresses or search text.
 */
package com.zenmebex.android.data.mappings;

import android.content.ContentValues;
import android.content.res.Resources;
import android.net.Uri;

import com.zenmebex.android.data.configuration.Gathering;
import com.zenmebex.android.data.providers.MemberProfileProvider;

public class MemberProfileMapping extends SimpleMapping {
    public MemberProfileMapping() {
        super(Record.class);
    }

    @Override
    public Uri getContentUri(Class<? extends IJsonRecord> recordClass, Gathering gathering) {
        return MemberProfileProvider.getContentUri(gathering.getId());
    }

    public static class Record extends AbstractMemberRecord {

        public Boolean display_profile;
        public Boolean private_messages;

        @Override
        public ContentValues toContentValues(final Resources resources, Gathering gathering) {
            final ContentValues values = super.toContentValues(resources, gathering);
            // Both flags are boxed Booleans; a null flag is stored as a null column rather than as
            // false.
            values.put("display_profile", display_profile);
            values.put("private_messages", private_messages);
            return values;
        }

    }
}
