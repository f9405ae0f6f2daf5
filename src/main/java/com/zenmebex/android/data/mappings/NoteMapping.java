/*
 * Maps a note record to one row for the gathering's note provider, storing its title, text and
 * path along with a feature id derived from the path.
 */
package com.zenmebex.android.data.mappings;

import android.content.ContentValues;
import android.content.res.Resources;
import android.net.Uri;

import com.zenmebex.android.data.configuration.Gathering;
import com.zenmebex.android.data.providers.NoteProvider;

public class NoteMapping extends SimpleMapping {
    public NoteMapping() {
        super(Record.class);
    }

    @Override
    public Uri getContentUri(Class<? extends IJsonRecord> recordClass, Gathering gathering) {
        return NoteProvider.getContentUri(gathering.getId());
    }

    public static class Record extends EntityJsonRecord {

        String title;
        String text;
        String path;

        @Override
        public ContentValues toContentValues(final Resources resources, Gathering gathering) {
            final ContentValues values = new ContentValues(5);
            values.put("_id", id);
            values.put("feature_id", buildFeatureId());
            values.put("path", path);
            values.put("title", title);
            values.put("text", text);
            return values;
        }

        /**
         * Takes the text before the first "/" of path, e.g. "agenda/12" gives "agenda". A path
         * starting with "/" gives an empty feature id. String.split drops trailing empty strings,
         * so a path of only slashes such as "/" splits into an empty array and the whole path is
         * returned instead.
         */
        String buildFeatureId() {
            String[] pathParts = path.split("/");
            return pathParts.length > 0 ? pathParts[0] : path;
        }


    }

}
