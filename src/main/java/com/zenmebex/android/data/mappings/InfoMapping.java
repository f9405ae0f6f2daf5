/*
 * Maps an info page JSON record (its id, name and body) into a row under the gathering's info URI,
 * with no child records.
 */
package com.zenmebex.android.data.mappings;

import android.content.ContentValues;
import android.content.res.Resources;
import android.net.Uri;
import android.provider.BaseColumns;

import com.zenmebex.android.data.configuration.Gathering;
import com.zenmebex.android.data.providers.InfoProvider;

public class InfoMapping extends SimpleMapping {

    public InfoMapping() {
        super(Record.class);
    }

    @Override
    public Uri getContentUri(Class<? extends IJsonRecord> clazz, Gathering gathering) {
        return InfoProvider.getContentUri(gathering.getId());
    }

    public static class Record extends EntityJsonRecord {
        String name;
        String body;

        @Override
        public ContentValues toContentValues(Resources resources, Gathering gathering) {
            // Capacity 4 is only a sizing hint for the three keys put below and does not cap the
            // map.
            ContentValues contentValues = new ContentValues(4);

            contentValues.put(BaseColumns._ID, id);
            contentValues.put("name", name);
            contentValues.put("body", body);

            return contentValues;
        }
    }
}
