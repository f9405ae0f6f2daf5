/*
 * Opens, migrates, encrypts and deletes the per-gathering SQLCipher databases, each stored in a
 * file named gathering-<id>. getDatabase is the entry point. Under a lock on a static map that
 * holds one open helper per gathering id, it reads or creates a per-id UUID in shared preferences.
 * When it generates a new UUID and no helper is cached, it turns any existing plaintext file into
 * an encrypted one, then opens the file with a password built from a fixed prefix, the id and that
 * UUID. Each helper registers the ordered schema migrations in its constructor; onCreate replays
 * them from version 0, and onUpgrade clears stored etags before replaying from the old version.
 */
package com.zenmebex.android.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;

import com.zenmebex.android.Config;
import com.zenmebex.android.data.configuration.AppConfiguration;
import com.zenmebex.android.data.configuration.Gathering;
import com.zenmebex.android.data.migrations.ColumnType;
import com.zenmebex.android.data.migrations.CreateTable;
import com.zenmebex.android.data.migrations.Migration;
import com.zenmebex.android.data.migrations.MigrationSet;
import com.zenmebex.android.data.migrations.RawMigration;
import com.zenmebex.android.util.Log;
import com.zenmebex.android.util.PreferencesHelper;

import java.io.CharArrayWriter;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * One instance per gathering database file, created only through getDatabase so that it lands in
 * the shared map. It extends SQLCipher's open helper, so every open takes a password; the
 * unencrypted path passes an empty one.
 */
public class GatheringDatabaseOpenHelper extends SQLiteOpenHelper {

    /**
     * Schema version handed to the superclass, and equal to the number of the last registered
     * migration. The helper calls onUpgrade only when a file's stored version is lower than this,
     * so a newly added migration with a higher number never runs on existing files unless this
     * value is raised to match it.
     */
    static final int databaseVersion = 151;
    /**
     * Matches file names that end in gathering- followed by digits and captures the digits as the
     * id. For example, gathering-12 yields 12, while gathering-12-encrypted or
     * gathering-12-journal do not match, because of the $ anchor.
     */
    final static Pattern GATHERING_DATABASE_ID_PATTERN = Pattern.compile("gathering-(\\d+)$");
    /**
     * Cache of open helpers keyed by gathering id, shared by all callers. It also serves as the
     * lock object for getDatabase, closeDatabases and deleteDatabase, so a helper is never opened
     * and deleted at the same time. A HashMap is kept here instead of a sparse array, which the
     * lint suppression allows.
     */
    @SuppressLint("UseSparseArrays")
    static final Map<Long, GatheringDatabaseOpenHelper> databaseHelpers = new HashMap<Long, GatheringDatabaseOpenHelper>();

    /**
     * Filled once per helper by initializeMigrations in the constructor, before any open can reach
     * onCreate or onUpgrade.
     */
    MigrationSet migrations = new MigrationSet();

    /**
     * Builds the helper for one database file at the shared schema version, with no cursor
     * factory. Migrations are registered right away because the superclass invokes onCreate or
     * onUpgrade lazily, on the first getWritableDatabase call.
     */
    public GatheringDatabaseOpenHelper(Context context, String databaseName) {
        super(context, databaseName, null, databaseVersion);
        initializeMigrations();
    }

    /**
     * Returns a writable database for gathering id and creates, encrypts or migrates it as needed.
     * Repeated calls for the same id reuse the cached helper, so the helper's own handling decides
     * whether an already open database is handed back or reopened. The whole body runs under the
     * map lock, which keeps two threads from building two helpers, or encrypting the same file, at
     * once.
     */
    public static SQLiteDatabase getDatabase(Context context, long id) {
        synchronized(databaseHelpers) {
            // Ids start at 1; zero or negative ids are rejected before any preference or file is
            // touched.
            if (id < 1) {
                throw new IllegalArgumentException("Invalid gathering id given.");
            }

            // The per-gathering UUID lives in the private application preferences under the key
            // database-uuid-<id>, for example database-uuid-7.
            PreferencesHelper preferencesHelper = new PreferencesHelper(context, context.getSharedPreferences("application", Context.MODE_PRIVATE));
            String databaseUUID = preferencesHelper.getString("database-uuid-" + id);
            // True only when no UUID has been stored for this id yet and the build requires
            // encryption. A stored UUID means the file was already set up with its key, and builds
            // without either flag never generate one.
            boolean encryptDatabase = (databaseUUID == null && (Config.PRODUCTION || Config.DB_ENCRYPTION));
            if (encryptDatabase) {
                // The UUID is written and committed before the file is encrypted or opened, so the
                // key that protects the file can be rebuilt from preferences on every later call.
                databaseUUID = String.valueOf(UUID.randomUUID());
                preferencesHelper.put("database-uuid-" + id, databaseUUID);
                preferencesHelper.commit();
            }

            SQLiteDatabase database;
            // A cached helper means the native libraries are already loaded and the file is
            // already in its final form, so only the open with the password is needed.
            if (databaseHelpers.containsKey(id)) {
                database = databaseHelpers.get(id).getWritableDatabase(getDatabasePassword(id, databaseUUID));
            } else {
                // SQLCipher's native libraries must be loaded before any database call;
                // encryptDatabase and the new helper both depend on this.
                SQLiteDatabase.loadLibs(context);

                // Converts a plaintext file left by an earlier run into an encrypted file under
                // the same name, using the password from the UUID just generated. If no file
                // exists yet, nothing happens here and the helper below creates it encrypted.
                if (encryptDatabase) {
                    encryptDatabase(context, "gathering-" + id, getDatabasePassword(id, databaseUUID));
                }

                // The application context is used so that the helper held in the static map does
                // not keep the caller's context reachable. The file name has the form
                // gathering-<id>, which the pattern above parses back to the id.
                GatheringDatabaseOpenHelper openHelper = new GatheringDatabaseOpenHelper(context.getApplicationContext(), "gathering-" + id);
                // The helper is cached before the first open, so it stays in the map even if that
                // open or a migration throws.
                databaseHelpers.put(id, openHelper);
                // The first getWritableDatabase call runs onCreate for a new file, or onUpgrade
                // when the stored version is below databaseVersion.
                database = openHelper.getWritableDatabase(getDatabasePassword(id, databaseUUID));
            }
            return database;
        }
    }

    /**
     * Removes every gathering file whose id is either absent from appConfig or present but marked
     * not accessible. Files whose names do not match the pattern are left alone. Each removal goes
     * through deleteDatabase, so a cached helper for that id is closed first.
     */
    public static void deleteInaccessibleGatherings(Context context, AppConfiguration appConfig) {
        for (String filename : context.databaseList()) {
            Matcher m = GATHERING_DATABASE_ID_PATTERN.matcher(filename);
            if (m.find()) {
                // Parses the captured digits. A digit run too long for a long throws
                // NumberFormatException and ends the loop.
                long id = Long.valueOf(m.group(1));
                // hasGathering is checked first so that getGathering is only called for ids the
                // configuration knows.
                if (!appConfig.hasGathering(id)) {
                    deleteDatabase(context, id, filename);
                } else {
                    Gathering gathering = appConfig.getGathering(id);
                    if (!gathering.isAccessible()) {
                        deleteDatabase(context, id, filename);
                    }
                }
            }
        }
    }

    /**
     * Removes every file named gathering-<digits>, whatever the configuration says. Like the
     * method above it, it runs deleteDatabase once per matching name, and that call closes any
     * cached helper first.
     */
    public static void deleteAll(Context context) {
        for (String filename : context.databaseList()) {
            Matcher m = GATHERING_DATABASE_ID_PATTERN.matcher(filename);
            if (m.find()) {
                long id = Long.valueOf(m.group(1));
                deleteDatabase(context, id, filename);
            }
        }
    }

    /**
     * Closes every cached helper but keeps the entries in the map, so a later getDatabase call for
     * the same id reuses the existing helper instead of building and caching a new one.
     */
    public static void closeDatabases() {
        synchronized(databaseHelpers) {
            Iterator<GatheringDatabaseOpenHelper> iterator = databaseHelpers.values().iterator();
            while (iterator.hasNext()) {
                iterator.next().close();
            }
        }
    }

    /**
     * Closes and forgets the cached helper before the file is removed, so a later getDatabase call
     * builds a new helper rather than using one tied to the deleted file. The file is removed even
     * when no helper was cached for the id.
     */
    static void deleteDatabase(Context context, long id, String filename) {
        synchronized(databaseHelpers) {
            if (databaseHelpers.containsKey(id)) {
                databaseHelpers.get(id).close();
                databaseHelpers.remove(id);
            }
            // Android's deleteDatabase takes the bare file name, not a path.
            context.deleteDatabase(filename);
        }
    }

    // If you change anything, make sure you test this with an old
    // database that's been migrated through all versions.
    void initializeMigrations() {
        // Number 1 builds the base schema with raw SQL through up(), while every later step
        // describes its changes in change() with the table builders. Most tables here pair a local
        // AUTOINCREMENT id with a separate _id column under a unique index, so each _id value
        // appears at most once per table. Join tables such as attendees_terms have no id column; a
        // unique index on the column pair rejects a second row for the same link.
        migrations.add(new RawMigration("initial migration", 1) {
            @Override
            public void up(SQLiteDatabase database) {
                database.execSQL("CREATE TABLE attendees (id INTEGER PRIMARY KEY AUTOINCREMENT, _id INTEGER, exhibitor_id INTEGER, first_name TEXT, last_name TEXT, full_name TEXT, organization TEXT, job_title TEXT, bio_url TEXT, receives_messages BOOLEAN, search_index TEXT)");
                database.execSQL("CREATE UNIQUE INDEX attendees_entity_id ON attendees(_id);");
                database.execSQL("CREATE INDEX attendees_search_index ON attendees(search_index);");
                database.execSQL("CREATE INDEX attendees_exhibitor_index ON attendees(exhibitor_id);");

                database.execSQL("CREATE TABLE attendees_terms (attendee_id INTEGER, term_id INTEGER)");
                database.execSQL("CREATE UNIQUE INDEX attendees_terms_index ON attendees_terms(attendee_id, term_id);");

                // resource_type is renamed to resource_types in migration 148, which also indexes
                // it.
                database.execSQL("CREATE TABLE categories (id INTEGER PRIMARY KEY AUTOINCREMENT, _id INTEGER, name TEXT, resource_type TEXT, filterable BOOLEAN, groupable BOOLEAN, position INTEGER)");
                database.execSQL("CREATE UNIQUE INDEX categories_entity_id ON categories(_id);");

                database.execSQL("CREATE TABLE events_links (id INTEGER PRIMARY KEY AUTOINCREMENT, _id INTEGER, event_id INTEGER, name TEXT, url TEXT)");
                database.execSQL("CREATE UNIQUE INDEX events_links_entity_id ON events_links(_id);");
                database.execSQL("CREATE INDEX events_links_event_id ON events_links(event_id);");

                database.execSQL("CREATE TABLE events_speakers (event_id INTEGER, speaker_id INTEGER)");
                database.execSQL("CREATE UNIQUE INDEX events_speakers_index ON events_speakers(event_id, speaker_id);");

                database.execSQL("CREATE TABLE events_terms (event_id INTEGER, term_id INTEGER)");
                database.execSQL("CREATE UNIQUE INDEX events_terms_index ON events_terms(event_id, term_id);");

                // header_url is renamed in migration 127, and location_name and site_map_id are
                // removed in migration 102, when locations become their own table.
                database.execSQL("CREATE TABLE exhibitors (id INTEGER PRIMARY KEY AUTOINCREMENT, _id INTEGER, name TEXT, icon_url TEXT, header_url TEXT, location_name TEXT, site_map_id TEXT, twitter TEXT, website TEXT, sponsor_level_name TEXT, sponsor_level INTEGER, search_index TEXT)");
                database.execSQL("CREATE UNIQUE INDEX exhibitors_entity_id ON exhibitors(_id);");

                database.execSQL("CREATE TABLE exhibitors_terms (exhibitor_id INTEGER, term_id INTEGER)");
                database.execSQL("CREATE UNIQUE INDEX exhibitors_terms_index ON exhibitors_terms(exhibitor_id, term_id);");

                database.execSQL("CREATE TABLE links (id INTEGER PRIMARY KEY AUTOINCREMENT, _id INTEGER, name TEXT, url TEXT, image_url TEXT, description TEXT)");
                database.execSQL("CREATE UNIQUE INDEX links_entity_id ON links(_id);");

                database.execSQL("CREATE TABLE site_maps (id INTEGER PRIMARY KEY AUTOINCREMENT, _id INTEGER, name TEXT, map_image_url TEXT)");
                database.execSQL("CREATE UNIQUE INDEX site_maps_entity_id ON site_maps(_id);");

                database.execSQL("CREATE TABLE speakers (id INTEGER PRIMARY KEY AUTOINCREMENT, _id INTEGER, first_name TEXT, last_name TEXT, organization TEXT, job_title TEXT, photo_url TEXT, bio TEXT, full_name TEXT, event_speaker_name TEXT)");
                database.execSQL("CREATE UNIQUE INDEX speakers_entity_id ON speakers(_id);");

                database.execSQL("CREATE TABLE surveys (id INTEGER PRIMARY KEY AUTOINCREMENT, _id INTEGER, name TEXT)");
                database.execSQL("CREATE UNIQUE INDEX surveys_entity_id ON surveys(_id);");

                database.execSQL("CREATE TABLE survey_questions (id INTEGER PRIMARY KEY AUTOINCREMENT, _id INTEGER, survey_id INTEGER, name TEXT, question_type TEXT)");
                database.execSQL("CREATE UNIQUE INDEX survey_questions_entity_id ON survey_questions(_id);");
                database.execSQL("CREATE INDEX survey_questions_survey_id ON survey_questions(survey_id);");

                database.execSQL("CREATE TABLE infos (id INTEGER PRIMARY KEY AUTOINCREMENT, _id INTEGER, name TEXT, body TEXT)");
                database.execSQL("CREATE UNIQUE INDEX infos_entity_id ON infos(_id);");

                // Migration 79 adds attendee_id to this table, and migration 113 renames that
                // column to author_id.
                database.execSQL("CREATE TABLE messages (id INTEGER PRIMARY KEY AUTOINCREMENT, _id INTEGER, subject TEXT, body TEXT, time TEXT)");
                database.execSQL("CREATE UNIQUE INDEX messages_entity_id ON messages(_id);");

                database.execSQL("CREATE TABLE terms (id INTEGER PRIMARY KEY AUTOINCREMENT, _id INTEGER, category_id INTEGER, name TEXT, position INTEGER)");
                database.execSQL("CREATE UNIQUE INDEX terms_entity_id ON terms(_id);");

                // Unlike the other tables, tweets uses _id itself as the AUTOINCREMENT primary key
                // and has no separate _id index. Both tweets and twitter_searches are dropped in
                // migration 97.
                database.execSQL("CREATE TABLE tweets (_id INTEGER PRIMARY KEY AUTOINCREMENT, from_user TEXT, profile_image_url TEXT, body TEXT, created_at DATETIME)");
                database.execSQL("CREATE TABLE twitter_searches (id INTEGER PRIMARY KEY AUTOINCREMENT, _id INTEGER, kind TEXT, query TEXT)");
                database.execSQL("CREATE UNIQUE INDEX twitter_searches_entity_id ON twitter_searches(_id);");

                database.execSQL("CREATE INDEX terms_category_id ON terms(category_id);");

                database.execSQL("CREATE TABLE event_survey_answers (id INTEGER PRIMARY KEY AUTOINCREMENT, _id INTEGER, survey_question_id INTEGER, event_id INTEGER, survey_id INTEGER, answer TEXT)");
                database.execSQL("CREATE UNIQUE INDEX event_survey_answers_entity_id ON event_survey_answers(_id);");

                // The second unique index allows one response row per pair of event_id and
                // survey_id; a duplicate insert for the same pair fails.
                database.execSQL("CREATE TABLE event_survey_responses (id INTEGER PRIMARY KEY AUTOINCREMENT, _id INTEGER, event_id INTEGER, survey_id INTEGER, uploaded_at INTEGER)");
                database.execSQL("CREATE UNIQUE INDEX event_survey_responses_entity_id ON event_survey_responses(_id);");
                database.execSQL("CREATE UNIQUE INDEX event_survey_responses_unique ON event_survey_responses(event_id, survey_id);");

                // Migration 84 renames this table to favorite_resources and renames its event_id
                // column to entity_id.
                database.execSQL("CREATE TABLE scheduled_events (event_id INTEGER)");
                database.execSQL("CREATE UNIQUE INDEX scheduled_events_index ON scheduled_events(event_id);");

                // Migration 130 adds read_at and removed_at to this table, and migration 150 adds
                // dirty_at.
                database.execSQL("CREATE TABLE message_views (message_id INTEGER)");
                database.execSQL("CREATE UNIQUE INDEX message_views_index ON message_views(message_id);");
            }
        });

        // Creates the events table with the builder rather than raw SQL; the join tables from
        // number 1 already refer to event_id. The next registered number is 73, so the numbers
        // rise through the list without being consecutive. Later steps rename the sort_*_time
        // columns (98), remove location and site_map_id (102), and add many more columns.
        migrations.add(new Migration("create_events", 2) {
            @Override
            protected void change() {
                addEntityTable("events")
                        .addColumn("breakout", ColumnType.BOOLEAN)
                        .addColumn("container_id", ColumnType.INTEGER).addIndex("container_id")
                        .addColumn("day", ColumnType.TEXT)
                        .addColumn("day_time", ColumnType.TEXT)
                        .addColumn("description", ColumnType.TEXT)
                        .addColumn("event_type", ColumnType.TEXT).addIndex("event_type")
                        .addColumn("location", ColumnType.TEXT)
                        .addColumn("name", ColumnType.TEXT)
                        .addColumn("position", ColumnType.INTEGER)
                        .addColumn("site_map_id", ColumnType.TEXT)
                        .addColumn("sort_start_time", ColumnType.TEXT)
                        .addColumn("sort_end_time", ColumnType.TEXT)
                        .addColumn("survey_id", ColumnType.INTEGER)
                        .addColumn("time", ColumnType.TEXT)
                        .addColumn("search_index", ColumnType.TEXT).addIndex("search_index");
            }
        });

        migrations.add(new Migration("add email and description to exhibitors", 73) {
            @Override
            protected void change() {
                alterTable("exhibitors")
                        .addColumn("email", ColumnType.TEXT)
                        .addColumn("description", ColumnType.TEXT);
            }
        });


        // A separate table from attendees for the signed-in user's own profile; migrations 114,
        // 118 and 137 extend it with more fields.
        migrations.add(new Migration("add attendee_profile", 75) {
            @Override
            protected void change() {
                addEntityTable("attendee_profile")
                        .addColumn("first_name", ColumnType.TEXT)
                        .addColumn("last_name", ColumnType.TEXT)
                        .addColumn("prefix_name", ColumnType.TEXT)
                        .addColumn("organization", ColumnType.TEXT)
                        .addColumn("job_title", ColumnType.TEXT)
                        .addColumn("bio", ColumnType.TEXT)
                        .addColumn("website", ColumnType.TEXT)
                        .addColumn("twitter", ColumnType.TEXT);
            }
        });

        migrations.add(new Migration("add prefix_name to attendees", 77) {
            @Override
            protected void change() {
                alterTable("attendees")
                    .addColumn("prefix_name", ColumnType.TEXT);
            }
        });

        migrations.add(new Migration("add header image to events", 78) {
            @Override
            protected void change() {
                alterTable("events")
                    .addColumn("header_image_link", ColumnType.TEXT)
                    .addColumn("header_image_url", ColumnType.TEXT);
            }
        });

        migrations.add(new Migration("add sender to messages", 79) {
            @Override
            protected void change() {
                alterTable("messages")
                        .addColumn("attendee_id", ColumnType.INTEGER)
                        .addColumn("sender_name", ColumnType.TEXT);
            }
        });

        // Adds check_ins with an index over the pair of kind and resource_id, so one table can
        // hold check-ins for several kinds of resource. The same step gives events their check-in
        // window columns and exhibitors a check_in_code.
        migrations.add(new Migration("create check_ins", 81) {
            @Override
            protected void change() {
                addEntityTable("check_ins")
                        .addColumn("kind", ColumnType.TEXT)
                        .addColumn("resource_id", ColumnType.INTEGER)
                        .addColumn("checked_in_at", ColumnType.TEXT)
                        .addIndex("kind", "resource_id");
                alterTable("events")
                        .addColumn("check_in_starts_at", ColumnType.TEXT)
                        .addColumn("check_in_ends_at", ColumnType.TEXT);
                alterTable("exhibitors")
                        .addColumn("check_in_code", ColumnType.TEXT);
            }
        });

        // badge_awards links badge_id to attendee_id and is indexed on attendee_id only, which
        // suits lookups of one attendee's awards.
        migrations.add(new Migration("badge resources", 83) {
            @Override
            protected void change() {
                addEntityTable("badges")
                        .addColumn("name", ColumnType.TEXT)
                        .addColumn("image_url", ColumnType.TEXT);
                addEntityTable("badge_awards")
                        .addColumn("badge_id", ColumnType.INTEGER)
                        .addColumn("attendee_id", ColumnType.INTEGER)
                        .addIndex("attendee_id");
            }
        });

        // The table is renamed first and its column second, so the unique index added after them
        // refers to favorite_resources and entity_id. The value event is passed as the third
        // argument of the new kind column; every row carried over came from scheduled_events. The
        // unique index then allows one row per pair of kind and entity_id.
        migrations.add(new Migration("repurpose scheduled_events for favorite_resources", 84) {
            @Override
            protected void change() {
                alterTable("scheduled_events")
                        .renameTable("favorite_resources")
                        .renameColumn("event_id", "entity_id")
                        .addColumn("kind", ColumnType.TEXT, "event");
                addUniqueIndex("favorite_resources", "kind", "entity_id");
            }
        });

        // personal_events begins with start_time and end_time; migration 98 renames these to
        // starts_at and ends_at and removes the approximated column added in 91.
        migrations.add(new Migration("create personal_events", 85) {
            @Override
            protected void change() {
                addEntityTable("personal_events")
                        .addColumn("name", ColumnType.TEXT)
                        .addColumn("start_time", ColumnType.TEXT)
                        .addColumn("end_time", ColumnType.TEXT)
                        .addColumn("day", ColumnType.TEXT)
                        .addColumn("time", ColumnType.TEXT)
                        .addColumn("description", ColumnType.TEXT)
                        .addColumn("sort_start_time", ColumnType.TEXT)
                        .addColumn("sort_end_time", ColumnType.TEXT);
            }
        });

        migrations.add(new Migration("add question_data to survey_questions", 86) {
            @Override
            protected void change() {
                alterTable("survey_questions")
                        .addColumn("question_data", ColumnType.TEXT);
            }
        });

        migrations.add(new Migration("add displayable to categories", 87) {
            @Override
            protected void change() {
                alterTable("categories")
                        .addColumn("displayable", ColumnType.BOOLEAN);
            }
        });

        migrations.add(new Migration("add news_feeds", 88) {
            @Override
            protected void change() {
                addEntityTable("news_feeds")
                        .addColumn("name", ColumnType.TEXT)
                        .addColumn("feed_url", ColumnType.TEXT);
            }
        });

        migrations.add(new Migration("add map tile info to sitemaps", 89) {
            @Override
            protected void change() {
                alterTable("site_maps")
                        .addColumn("center", ColumnType.TEXT)
                        .addColumn("tile_url_template", ColumnType.TEXT)
                        .addColumn("zoom_levels", ColumnType.INTEGER)
                        .addColumn("zoom_start", ColumnType.INTEGER)
                        .addColumn("map_image_hash", ColumnType.TEXT);
            }
        });

        migrations.add(new Migration("add approximated to events", 90) {
            @Override
            protected void change() {
                alterTable("events")
                        .addColumn("approximated", ColumnType.BOOLEAN);
            }
        });

        migrations.add(new Migration("add approximated to personal_events", 91) {
            @Override
            protected void change() {
                alterTable("personal_events")
                        .addColumn("approximated", ColumnType.BOOLEAN);
            }
        });

        // Gives favorite_resources an _id column, which the scheduled_events table of number 1
        // never had.
        migrations.add(new Migration("add server entity _id to favorited_resources", 92) {
            @Override
            protected void change() {
                alterTable("favorite_resources")
                        .addColumn("_id", ColumnType.INTEGER);
            }
        });

        // assigned_events uses addTable, not addEntityTable, with a unique index on event_id, so
        // each event can appear only once, as in the original scheduled_events.
        migrations.add(new Migration("add assigned events", 93) {
            @Override
            protected void change() {
                addTable("assigned_events")
                        .addColumn("event_id", ColumnType.INTEGER).addUniqueIndex("event_id");
            }
        });

        // Every member column is added as TEXT by looping over a name array, dates and phone
        // numbers included.
        migrations.add(new Migration("add members", 94) {
            @Override
            protected void change() {
                CreateTable createTable = addEntityTable("members");
                String[] columnNames = {"image_url", "prefix_name", "first_name", "middle_name",
                        "last_name", "suffix_name", "nickname", "email", "personal_email",
                        "birthdate", "past", "twitter_user", "linked_in_url", "networks", "chapters",
                        "forum", "job_title", "cell_phone", "business_email", "spouse_prefix",
                        "spouse_first", "spouse_middle", "spouse_last", "spouse_suffix",
                        "spouse_nickname", "spouse_cell", "spouse_email", "home_street",
                        "home_city", "home_state", "home_zip", "home_phone", "home_fax",
                        "organization", "org_description", "org_street", "org_city", "org_state",
                        "org_zip", "org_website", "org_phone", "org_fax", "membership_status",
                        "join_date", "interests", "affiliations", "assistant", "assistant_email",
                        "assistant_phone", "child1_name", "child1_birthdate", "child1_org",
                        "child2_name", "child2_birthdate", "child2_org", "child3_name",
                        "child3_birthdate", "child3_org", "child4_name", "child4_birthdate",
                        "child4_org", "child5_name", "child5_birthdate", "child5_org",
                        "child6_name", "child6_birthdate", "child6_org", "child7_name",
                        "child7_birthdate", "child7_org", "full_name", "spouse_full_name",
                        "home_address", "org_address", "children", "search_index"};
                for (String columnName : columnNames) {
                    createTable.addColumn(columnName, ColumnType.TEXT);
                }
            }
        });

        // The profile array matches the members array except for the last six names there:
        // full_name, spouse_full_name, home_address, org_address, children and search_index. A
        // name added to one array has no effect on the other table.
        migrations.add(new Migration("add member profile", 95) {
            @Override
            protected void change() {
                CreateTable createTable = addEntityTable("member_profile");
                String[] columnNames = {"image_url", "prefix_name", "first_name", "middle_name",
                        "last_name", "suffix_name", "nickname", "email", "personal_email",
                        "birthdate", "past", "twitter_user", "linked_in_url", "networks", "chapters",
                        "forum", "job_title", "cell_phone", "business_email", "spouse_prefix",
                        "spouse_first", "spouse_middle", "spouse_last", "spouse_suffix",
                        "spouse_nickname", "spouse_cell", "spouse_email", "home_street",
                        "home_city", "home_state", "home_zip", "home_phone", "home_fax",
                        "organization", "org_description", "org_street", "org_city", "org_state",
                        "org_zip", "org_website", "org_phone", "org_fax", "membership_status",
                        "join_date", "interests", "affiliations", "assistant", "assistant_email",
                        "assistant_phone", "child1_name", "child1_birthdate", "child1_org",
                        "child2_name", "child2_birthdate", "child2_org", "child3_name",
                        "child3_birthdate", "child3_org", "child4_name", "child4_birthdate",
                        "child4_org", "child5_name", "child5_birthdate", "child5_org",
                        "child6_name", "child6_birthdate", "child6_org", "child7_name",
                        "child7_birthdate", "child7_org"};
                for (String columnName : columnNames) {
                    createTable.addColumn(columnName, ColumnType.TEXT);
                }
            }
        });

        migrations.add(new Migration("add starts_at and ends_at to events", 96) {
            @Override
            protected void change() {
                alterTable("events")
                        .addColumn("starts_at", ColumnType.TEXT)
                        .addColumn("ends_at", ColumnType.TEXT);
            }
        });

        // The drops come before addTable("tweets") because the new table reuses the dropped name.
        // Rows in the old tweets table are not carried over.
        migrations.add(new Migration("twitter refactoring", 97) {
            @Override
            protected void change() {
                dropTable("twitter_searches");
                dropTable("tweets");
                addTable("tweets")
                    .addColumn("id", ColumnType.ID)
                    .addColumn("tweet_id", ColumnType.TEXT)
                    .addColumn("profile_image_url", ColumnType.TEXT)
                    .addColumn("author_name", ColumnType.TEXT)
                    .addColumn("screen_name", ColumnType.TEXT)
                    .addColumn("text", ColumnType.TEXT)
                    .addColumn("time", ColumnType.TEXT);
            }
        });

        // The renames below bring the events and personal_events columns to the same
        // sort_starts_at and sort_ends_at names that the new meetings table uses. participant_id
        // and participant_kind are removed again in migration 141, when participants move to
        // meetings_participants.
        migrations.add(new Migration("add meetings", 98) {
            @Override
            protected void change() {
                addEntityTable("meetings")
                    .addColumn("name", ColumnType.TEXT)
                    .addColumn("starts_at", ColumnType.TEXT)
                    .addColumn("ends_at", ColumnType.TEXT)
                    .addColumn("day", ColumnType.TEXT)
                    .addColumn("time", ColumnType.TEXT)
                    .addColumn("participant_id", ColumnType.INTEGER)
                    .addColumn("participant_kind", ColumnType.TEXT)
                    .addColumn("sort_starts_at", ColumnType.TEXT)
                    .addColumn("sort_ends_at", ColumnType.TEXT);

                alterTable("events")
                    .renameColumn("sort_start_time", "sort_starts_at")
                    .renameColumn("sort_end_time", "sort_ends_at");

                alterTable("personal_events")
                    .renameColumn("start_time", "starts_at")
                    .renameColumn("end_time", "ends_at")
                    .renameColumn("sort_start_time", "sort_starts_at")
                    .renameColumn("sort_end_time", "sort_ends_at")
                    .removeColumn("approximated");
            }
        });

        // resource_etags holds at most one etag per resource_id, through the unique index.
        // clearEtags looks this table up by name and empties it on every upgrade.
        migrations.add(new Migration("add resource etags", 99) {
            @Override
            protected void change() {
                addTable("resource_etags")
                    .addColumn("resource_id", ColumnType.TEXT)
                    .addColumn("etag", ColumnType.TEXT)
                    .addUniqueIndex("resource_id");
            }
        });

        // The index is added after the column it covers, in a separate call.
        migrations.add(new Migration("add speaker search index", 100) {
            @Override
            protected void change() {
                alterTable("speakers")
                    .addColumn("search_index", ColumnType.TEXT);
                addIndex("speakers", "search_index");
            }
        });

        migrations.add(new Migration("add photo_url to attendees", 101) {
            @Override
            protected void change() {
                alterTable("attendees")
                    .addColumn("photo_url", ColumnType.TEXT);
            }
        });

        // Replaces the free-text location and site_map_id on events, and the location_name and
        // site_map_id on exhibitors, with a location_id that points into the new locations table.
        // That table carries site_map_id and the coordinates as REAL. Values in the removed
        // columns are not copied anywhere.
        migrations.add(new Migration("create locations", 102) {
            @Override
            protected void change() {
                alterTable("events")
                    .removeColumn("location")
                    .removeColumn("site_map_id")
                    .addColumn("location_id", ColumnType.INTEGER);

                alterTable("exhibitors")
                    .removeColumn("location_name")
                    .removeColumn("site_map_id")
                    .addColumn("location_id", ColumnType.INTEGER);

                addEntityTable("locations")
                    .addColumn("site_map_id", ColumnType.INTEGER)
                    .addColumn("name", ColumnType.TEXT)
                    .addColumn("address", ColumnType.TEXT)
                    .addColumn("latitude", ColumnType.REAL)
                    .addColumn("longitude", ColumnType.REAL);
            }
        });

        // events_speakers, a join table from number 1, gains a position column, so speakers can be
        // ordered per event.
        migrations.add(new Migration("add featured_position to speakers", 103) {
            @Override
            protected void change() {
                alterTable("speakers")
                    .addColumn("featured_position", ColumnType.INTEGER);
                alterTable("events_speakers")
                    .addColumn("position", ColumnType.INTEGER);
            }
        });

        migrations.add(new Migration("add exhibitors_links", 104) {
            @Override
            protected void change() {
                addEntityTable("exhibitors_links")
                    .addColumn("exhibitor_id", ColumnType.INTEGER)
                    .addColumn("name", ColumnType.TEXT)
                    .addColumn("url", ColumnType.TEXT);
            }
        });

        migrations.add(new Migration("add videos", 105) {
            @Override
            protected void change() {
                addEntityTable("videos")
                    .addColumn("name", ColumnType.TEXT)
                    .addColumn("subhead", ColumnType.TEXT)
                    .addColumn("description", ColumnType.TEXT)
                    .addColumn("thumbnail_url", ColumnType.TEXT)
                    .addColumn("playlist_url", ColumnType.TEXT)
                    .addColumn("universal_encoded_url", ColumnType.TEXT);
            }
        });

        migrations.add(new Migration("add sort_name to exhibitors", 106) {
            @Override
            protected void change() {
                alterTable("exhibitors")
                    .addColumn("sort_name", ColumnType.TEXT);
            }
        });

        // Each pass of the loops calls alterTable once for a single column instead of chaining the
        // calls; both arrays hold the same six names.
        migrations.add(new Migration("add new member fields", 107) {
            @Override
            protected void change() {
                String[] memberColumns = new String[] { "children_summary", "spouse_job_title",
                    "spouse_org", "spouse_org_email", "spouse_org_phone", "spouse_org_website"};
                for (String column : memberColumns) {
                    alterTable("members")
                        .addColumn(column, ColumnType.TEXT);
                }

                String[] memberProfileColumns = new String[] { "children_summary", "spouse_job_title",
                    "spouse_org", "spouse_org_email", "spouse_org_phone", "spouse_org_website"};
                for (String column : memberProfileColumns) {
                    alterTable("member_profile")
                        .addColumn(column, ColumnType.TEXT);
                }
            }
        });

        migrations.add(new Migration("add new attendee fields", 108) {
            @Override
            protected void change() {
                alterTable("attendees")
                    .addColumn("description", ColumnType.TEXT)
                    .addColumn("display_city", ColumnType.TEXT)
                    .addColumn("display_country", ColumnType.TEXT)
                    .addColumn("display_email", ColumnType.TEXT)
                    .addColumn("display_state", ColumnType.TEXT)
                    .addColumn("display_street", ColumnType.TEXT)
                    .addColumn("display_telephone", ColumnType.TEXT)
                    .addColumn("display_zip", ColumnType.TEXT)
                    .addColumn("facebook_username", ColumnType.TEXT)
                    .addColumn("linked_in_url", ColumnType.TEXT)
                    .addColumn("twitter", ColumnType.TEXT)
                    .addColumn("avatar_image_url", ColumnType.TEXT)
                    .addColumn("avatar_image_link", ColumnType.TEXT)
                    .addColumn("logo_image_url", ColumnType.TEXT)
                    .addColumn("logo_image_link", ColumnType.TEXT)
                    .addColumn("display_address", ColumnType.TEXT);
            }
        });

        migrations.add(new Migration("add new exhibitor fields", 109) {
            @Override
            protected void change() {
                alterTable("exhibitors")
                        .addColumn("contact_name", ColumnType.TEXT)
                        .addColumn("telephone", ColumnType.TEXT);
            }
        });

        migrations.add(new Migration("add poll_name and poll_link to events", 110) {
            @Override
            protected void change() {
                alterTable("events")
                        .addColumn("poll_name", ColumnType.TEXT)
                        .addColumn("poll_link", ColumnType.TEXT);
            }
        });

        migrations.add(new Migration("add home_country and org_country to members", 111) {
            @Override
            protected void change() {
                alterTable("members")
                        .addColumn("org_country", ColumnType.TEXT)
                        .addColumn("home_country", ColumnType.TEXT);
                alterTable("member_profile")
                        .addColumn("org_country", ColumnType.TEXT)
                        .addColumn("home_country", ColumnType.TEXT);
            }
        });

        migrations.add(new Migration("add receives_messages to members and member_profile", 112) {
            @Override
            protected void change() {
                alterTable("members")
                        .addColumn("receives_messages", ColumnType.BOOLEAN);
                alterTable("member_profile")
                        .addColumn("receives_messages", ColumnType.BOOLEAN);
            }
        });

        // Messages become polymorphic: attendee_id from migration 79 becomes author_id, and
        // author_kind records which kind of record that id points to.
        migrations.add(new Migration("change to polymorphic messages", 113) {
            @Override
            protected void change() {
                alterTable("messages")
                    .renameColumn("attendee_id", "author_id")
                    .addColumn("author_kind", ColumnType.TEXT);
            }
        });

        migrations.add(new Migration("add new attendee_profile fields", 114) {
            @Override
            protected void change() {
                alterTable("attendee_profile")
                    .addColumn("full_name", ColumnType.TEXT)
                    .addColumn("linked_in_url", ColumnType.TEXT)
                    .addColumn("facebook_username", ColumnType.TEXT)
                    .addColumn("photo_url", ColumnType.TEXT)
                    .addColumn("display_street", ColumnType.TEXT)
                    .addColumn("display_city", ColumnType.TEXT)
                    .addColumn("display_state", ColumnType.TEXT)
                    .addColumn("display_zip", ColumnType.TEXT)
                    .addColumn("display_country", ColumnType.TEXT)
                    .addColumn("display_telephone", ColumnType.TEXT)
                    .addColumn("display_email", ColumnType.TEXT)
                    .addColumn("display_address", ColumnType.TEXT)
                    .addColumn("avatar_image_url", ColumnType.TEXT)
                    .addColumn("avatar_image_link", ColumnType.TEXT);
            }
        });

        // members_terms follows the join-table shape of number 1: no id column, and a unique index
        // on the pair of member_id and term_id.
        migrations.add(new Migration("add members_terms", 115) {
            @Override
            protected void change() {
                addTable("members_terms")
                    .addColumn("term_id", ColumnType.INTEGER)
                    .addColumn("member_id", ColumnType.INTEGER)
                    .addUniqueIndex("member_id", "term_id");
            }
        });

        migrations.add(new Migration("add url to locations", 116) {
            @Override
            protected void change() {
                alterTable("locations")
                    .addColumn("url", ColumnType.TEXT);
            }
        });

        migrations.add(new Migration("add new speaker fields", 117) {
            @Override
            protected void change() {
                alterTable("speakers")
                    .addColumn("kind", ColumnType.TEXT)
                    .addColumn("display_email", ColumnType.TEXT)
                    .addColumn("display_telephone", ColumnType.TEXT)
                    .addColumn("display_fax", ColumnType.TEXT)
                    .addColumn("display_street", ColumnType.TEXT)
                    .addColumn("display_street2", ColumnType.TEXT)
                    .addColumn("display_city", ColumnType.TEXT)
                    .addColumn("display_state", ColumnType.TEXT)
                    .addColumn("display_zip", ColumnType.TEXT)
                    .addColumn("display_country", ColumnType.TEXT)
                    .addColumn("twitter", ColumnType.TEXT)
                    .addColumn("facebook_username", ColumnType.TEXT)
                    .addColumn("linked_in_url", ColumnType.TEXT)
                    .addColumn("website", ColumnType.TEXT)
                    .addColumn("display_address", ColumnType.TEXT);
            }
        });

        migrations.add(new Migration("add display_street2 and website to attendees and attendee_profile", 118) {
            @Override
            protected void change() {
                alterTable("attendees")
                    .addColumn("display_street2", ColumnType.TEXT)
                    .addColumn("website", ColumnType.TEXT);
                alterTable("attendee_profile")
                    .addColumn("display_street2", ColumnType.TEXT);
            }
        });

        migrations.add(new Migration("add credits to events", 119) {
            @Override
            protected void change() {
                alterTable("events")
                    .addColumn("credits", ColumnType.TEXT);
            }
        });

        // Besides attendees and members, this step also adds sort_name to speakers.
        migrations.add(new Migration("add sort_name to attendees and members", 120) {
            @Override
            protected void change() {
                alterTable("attendees")
                    .addColumn("sort_name", ColumnType.TEXT);
                alterTable("members")
                    .addColumn("sort_name", ColumnType.TEXT);
                alterTable("speakers")
                    .addColumn("sort_name", ColumnType.TEXT);
            }
        });

        migrations.add(new Migration("add notes", 121) {
            @Override
            protected void change() {
                addEntityTable("notes")
                    .addColumn("feature_id", ColumnType.TEXT)
                    .addColumn("path", ColumnType.TEXT)
                    .addColumn("title", ColumnType.TEXT)
                    .addColumn("text", ColumnType.TEXT)
                    .addColumn("updated_at", ColumnType.TEXT);
            }
        });

        migrations.add(new Migration("add general and position to surveys", 122) {
            @Override
            protected void change() {
                alterTable("surveys")
                    .addColumn("general", ColumnType.BOOLEAN)
                    .addColumn("position", ColumnType.INTEGER);
            }
        });

        migrations.add(new Migration("add check_in_type and check_in_code to events and exhibitors", 123) {
            @Override
            protected void change() {
                alterTable("events")
                    .addColumn("check_in_code", ColumnType.TEXT)
                    .addColumn("check_in_type", ColumnType.TEXT);
                alterTable("exhibitors")
                    .addColumn("check_in_type", ColumnType.TEXT);
            }
        });

        migrations.add(new Migration("add badge_description to badges", 124) {
            @Override
            protected void change() {
                alterTable("badges")
                    .addColumn("badge_description", ColumnType.TEXT);
            }
        });

        migrations.add(new Migration("add sort_organization to attendees and members", 125) {
            @Override
            protected void change() {
                alterTable("attendees")
                    .addColumn("sort_organization", ColumnType.TEXT);
                alterTable("members")
                    .addColumn("sort_organization", ColumnType.TEXT);
            }
        });

        migrations.add(new Migration("add attendees_links", 126) {
            @Override
            protected void change() {
                addEntityTable("attendees_links")
                    .addColumn("attendee_id", ColumnType.INTEGER)
                    .addColumn("name", ColumnType.TEXT)
                    .addColumn("url", ColumnType.TEXT);
            }
        });

        // header_url from number 1 is renamed in place before header_image_link is added, so
        // existing values stay in the renamed column.
        migrations.add(new Migration("add header_image_url and header_image_link to exhibitors", 127) {
            @Override
            protected void change() {
                alterTable("exhibitors")
                    .renameColumn("header_url", "header_image_url")
                    .addColumn("header_image_link", ColumnType.TEXT);
            }
        });

        // local_calendar_events uses addTable with no index, so a gathering_event_id can appear in
        // more than one row.
        migrations.add(new Migration("add local_calendar_events", 128) {
            @Override
            protected void change() {
                addTable("local_calendar_events")
                    .addColumn("gathering_event_id", ColumnType.INTEGER)
                    .addColumn("calendar_event_id", ColumnType.INTEGER)
                    .addColumn("local_calendar_id", ColumnType.INTEGER);
            }
        });

        migrations.add(new Migration("add credit_awards", 129) {
            @Override
            protected void change() {
                addEntityTable("credit_awards")
                    .addColumn("event_id", ColumnType.INTEGER)
                    .addColumn("name", ColumnType.TEXT)
                    .addColumn("credits", ColumnType.TEXT)
                    .addColumn("awarded_at", ColumnType.TEXT);
            }
        });

        // Introduces the dirty_at and removed_at columns on favorites, check-ins, notes, personal
        // events, responses and message views. It also adds unique indexes: notes per path,
        // personal events per uuid, and survey answers per event, survey and question. A unique
        // index cannot be built over rows that already break it. upload_resources is dropped again
        // in migration 151.
        migrations.add(new Migration("add upload_resources, changes to user alterable resources", 130) {
            @Override
            protected void change() {
                addTable("upload_resources")
                    .addColumn("id", ColumnType.ID)
                    .addColumn("resource_local_id", ColumnType.INTEGER)
                    .addColumn("resource_entity_id", ColumnType.INTEGER)
                    .addColumn("resource_meta", ColumnType.TEXT)
                    .addColumn("resource_type", ColumnType.TEXT)
                    .addColumn("upload_at", ColumnType.TEXT)
                    .addUniqueIndex("resource_meta", "resource_type");

                alterTable("favorite_resources")
                    .addColumn("removed_at", ColumnType.TEXT)
                    .addColumn("dirty_at", ColumnType.TEXT);

                alterTable("check_ins")
                    .addColumn("dirty_at", ColumnType.TEXT);

                addUniqueIndex("event_survey_answers", "event_id", "survey_id", "survey_question_id");

                alterTable("notes")
                    .addColumn("removed_at", ColumnType.TEXT)
                    .addColumn("dirty_at", ColumnType.TEXT);
                addUniqueIndex("notes", "path");

                alterTable("personal_events")
                    .addColumn("uuid", ColumnType.TEXT)
                    .addColumn("removed_at", ColumnType.TEXT)
                    .addColumn("dirty_at", ColumnType.TEXT);
                addUniqueIndex("personal_events", "uuid");

                // uploaded_at on event_survey_responses is replaced by dirty_at.
                alterTable("event_survey_responses")
                    .removeColumn("uploaded_at")
                    .addColumn("dirty_at", ColumnType.TEXT);

                alterTable("message_views")
                    .addColumn("read_at", ColumnType.TEXT)
                    .addColumn("removed_at", ColumnType.TEXT);
            }
        });

        migrations.add(new Migration("add polls", 131) {
            @Override
            protected void change() {
                addEntityTable("polls")
                    .addColumn("name", ColumnType.TEXT)
                    .addColumn("link", ColumnType.TEXT)
                    .addColumn("position", ColumnType.INTEGER);
            }
        });

        migrations.add(new Migration("add posts", 132) {
            @Override
            protected void change() {
                addEntityTable("posts")
                    .addColumn("text", ColumnType.TEXT)
                    .addColumn("title", ColumnType.TEXT)
                    .addColumn("created_at", ColumnType.TEXT)
                    .addColumn("author_name", ColumnType.TEXT)
                    .addColumn("author_link", ColumnType.TEXT)
                    .addColumn("author_photo_url", ColumnType.TEXT)
                    .addColumn("comment_count", ColumnType.INTEGER)
                    .addColumn("recent_comments", ColumnType.TEXT);
            }
        });

        migrations.add(new Migration("add comments", 133) {
            @Override
            protected void change() {
                addEntityTable("comments")
                    .addColumn("text", ColumnType.TEXT)
                    .addColumn("kind", ColumnType.TEXT)
                    .addColumn("created_at", ColumnType.TEXT)
                    .addColumn("resource_id", ColumnType.INTEGER)
                    .addColumn("author_name", ColumnType.TEXT)
                    .addColumn("author_link", ColumnType.TEXT)
                    .addColumn("author_photo_url", ColumnType.TEXT);
            }
        });

        migrations.add(new Migration("add social_feed", 134) {
            @Override
            protected void change() {
                addTable("social_feed")
                    .addColumn("entity_id", ColumnType.INTEGER)
                    .addColumn("kind", ColumnType.TEXT)
                    .addColumn("title", ColumnType.TEXT)
                    .addColumn("comments", ColumnType.TEXT)
                    .addColumn("owner_id", ColumnType.INTEGER)
                    .addColumn("owner_type", ColumnType.TEXT)
                    .addColumn("created_at", ColumnType.TEXT)
                    .addColumn("author_name", ColumnType.TEXT)
                    .addColumn("author_link", ColumnType.TEXT)
                    .addColumn("author_photo_url", ColumnType.TEXT);
            }
        });

        migrations.add(new Migration("add photos", 135) {
            @Override
            protected void change() {
                addEntityTable("photos")
                        .addColumn("text", ColumnType.TEXT)
                        .addColumn("title", ColumnType.TEXT)
                        .addColumn("short_text", ColumnType.TEXT)
                        .addColumn("original_image_url", ColumnType.TEXT)
                        .addColumn("created_at", ColumnType.TEXT)
                        .addColumn("author_name", ColumnType.TEXT)
                        .addColumn("author_link", ColumnType.TEXT)
                        .addColumn("author_photo_url", ColumnType.TEXT)
                        .addColumn("comment_count", ColumnType.INTEGER)
                        .addColumn("recent_comments", ColumnType.TEXT);
            }
        });

        // posts loses the title column from migration 132 and gains short_text; social_feed gains
        // the text, short_text and original_image_url columns that photos already have.
        migrations.add(new Migration("add short_text and to posts and comments, add photo columns to social_feed", 136) {
            @Override
            protected void change() {
                alterTable("posts")
                        .removeColumn("title")
                        .addColumn("short_text", ColumnType.TEXT);
                alterTable("comments")
                        .addColumn("short_text", ColumnType.TEXT);
                alterTable("social_feed")
                        .addColumn("text", ColumnType.TEXT)
                        .addColumn("short_text", ColumnType.TEXT)
                        .addColumn("original_image_url", ColumnType.TEXT);
            }
        });

        // member_profile's receives_messages column from migration 112 is removed here in favour
        // of the two new toggles; members keeps its own receives_messages.
        migrations.add(new Migration("add toggles to attendee_profile and member_profile", 137) {
            @Override
            protected void change() {
                alterTable("attendee_profile")
                        .addColumn("display_profile", ColumnType.BOOLEAN)
                        .addColumn("private_messages", ColumnType.BOOLEAN);
                alterTable("member_profile")
                        .addColumn("display_profile", ColumnType.BOOLEAN)
                        .addColumn("private_messages", ColumnType.BOOLEAN)
                        .removeColumn("receives_messages");
            }
        });

        migrations.add(new Migration("add avatar_image_url to members and member_profile", 138) {
            @Override
            protected void change() {
                alterTable("member_profile").addColumn("avatar_image_url", ColumnType.TEXT);
                alterTable("members").addColumn("avatar_image_url", ColumnType.TEXT);
            }
        });

        migrations.add(new Migration("add listable to categories", 139) {
            @Override
            protected void change() {
                alterTable("categories").addColumn("listable", ColumnType.BOOLEAN);
            }
        });

        // contacts gets a unique index on uuid, so each uuid appears at most once; person_id
        // together with person_kind identifies the linked record.
        migrations.add(new Migration("create contacts for attendee networking", 140) {
            @Override
            protected void change() {
                addEntityTable("contacts")
                    .addColumn("uuid", ColumnType.TEXT)
                    .addColumn("user_contact", ColumnType.BOOLEAN)
                    .addColumn("first_name", ColumnType.TEXT)
                    .addColumn("last_name", ColumnType.TEXT)
                    .addColumn("organization", ColumnType.TEXT)
                    .addColumn("job_title", ColumnType.TEXT)
                    .addColumn("phone", ColumnType.TEXT)
                    .addColumn("email", ColumnType.TEXT)
                    .addColumn("note", ColumnType.TEXT)
                    .addColumn("color", ColumnType.TEXT)
                    .addColumn("avatar_image_url", ColumnType.TEXT)
                    .addColumn("logo_image_url", ColumnType.TEXT)
                    .addColumn("person_id", ColumnType.INTEGER)
                    .addColumn("person_kind", ColumnType.TEXT)
                    .addColumn("dirty_at", ColumnType.TEXT)
                    .addColumn("removed_at", ColumnType.TEXT)
                    .addUniqueIndex("uuid");
            }
        });

        // Moves participants out of meetings: the two participant columns from migration 98 are
        // removed, and meetings_participants holds one row per participant with a role and a
        // position, indexed by meeting_id. Existing participant values are not copied into the new
        // table. Meetings also gain most of the event columns and indexes on day and search_index.
        migrations.add(new Migration("group meetings", 141) {
            @Override
            protected void change() {
                alterTable("meetings")
                    .removeColumn("participant_kind")
                    .removeColumn("participant_id")
                    .addColumn("location_id", ColumnType.INTEGER)
                    .addColumn("survey_id", ColumnType.INTEGER)
                    .addColumn("description", ColumnType.TEXT)
                    .addColumn("check_in_code", ColumnType.TEXT)
                    .addColumn("check_in_type", ColumnType.TEXT)
                    .addColumn("check_in_ends_at", ColumnType.TEXT)
                    .addColumn("check_in_starts_at", ColumnType.TEXT)
                    .addColumn("credits", ColumnType.TEXT)
                    .addColumn("event_type", ColumnType.TEXT)
                    .addColumn("header_image_url", ColumnType.TEXT)
                    .addColumn("header_image_link", ColumnType.TEXT)
                    .addColumn("header_image_width", ColumnType.TEXT)
                    .addColumn("header_image_height", ColumnType.TEXT)
                    .addColumn("poll_link", ColumnType.TEXT)
                    .addColumn("poll_name", ColumnType.TEXT)
                    .addColumn("search_index", ColumnType.TEXT)
                    .addIndex("day")
                    .addIndex("search_index");

                addTable("meetings_participants")
                    .addColumn("meeting_id", ColumnType.INTEGER)
                    .addColumn("participant_id", ColumnType.INTEGER)
                    .addColumn("participant_kind", ColumnType.TEXT)
                    .addColumn("role", ColumnType.TEXT)
                    .addColumn("position", ColumnType.INTEGER)
                    .addIndex("meeting_id");
            }
        });

        // tasks_links uses addEntityTable while tasks_terms uses addTable with a unique index on
        // the pair of task_id and term_id, the same shape as the other join tables.
        migrations.add(new Migration("create tasks, tasks_terms, and tasks_links", 142) {
            @Override
            protected void change() {
                addEntityTable("tasks")
                    .addColumn("name", ColumnType.TEXT)
                    .addColumn("sort_name", ColumnType.TEXT)
                    .addColumn("due_at", ColumnType.TEXT)
                    .addColumn("sort_due_at", ColumnType.TEXT)
                    .addColumn("description", ColumnType.TEXT);
                addEntityTable("tasks_links")
                    .addColumn("task_id", ColumnType.INTEGER)
                    .addColumn("name", ColumnType.TEXT)
                    .addColumn("url", ColumnType.TEXT);
                addTable("tasks_terms")
                    .addColumn("task_id", ColumnType.INTEGER)
                    .addColumn("term_id", ColumnType.INTEGER)
                    .addUniqueIndex("task_id", "term_id");
            }
        });

        // The unique index on task_id allows at most one completion row per task.
        migrations.add(new Migration("create completed_tasks", 143) {
            @Override
            protected void change() {
                addEntityTable("completed_tasks")
                    .addColumn("task_id", ColumnType.INTEGER)
                    .addColumn("completed_at", ColumnType.TEXT)
                    .addColumn("removed_at", ColumnType.TEXT)
                    .addColumn("dirty_at", ColumnType.TEXT)
                    .addUniqueIndex("task_id");
            }
        });

        migrations.add(new Migration("meeting datetime", 144) {
            @Override
            protected void change() {
                alterTable("meetings")
                    .addColumn("day_time", ColumnType.TEXT);
            }
        });

        migrations.add(new Migration("capacity constrained events", 145) {
            @Override
            protected void change() {
                alterTable("events")
                        .addColumn("capacity_constrained", ColumnType.BOOLEAN);
            }
        });

        migrations.add(new Migration("add facebook username to exhibitors", 146) {
            @Override
            protected void change() {
                alterTable("exhibitors")
                        .addColumn("facebook_username", ColumnType.TEXT);
            }
        });

        // credit_awards gains label and amount and loses the credits and name columns from
        // migration 129, whose values are dropped with them.
        migrations.add(new Migration("multiple ce credits", 147) {
            @Override
            protected void change() {
                alterTable("credit_awards")
                        .addColumn("label", ColumnType.TEXT)
                        .addColumn("amount", ColumnType.TEXT)
                        .addColumn("event_name", ColumnType.TEXT)
                        .addColumn("display_awarded_at", ColumnType.TEXT)
                        .removeColumn("credits")
                        .removeColumn("name");
            }
        });

        // The index is given the expression resource_types COLLATE NOCASE rather than a bare
        // column name. SQLite can use such an index for comparisons that also use NOCASE
        // collation.
        migrations.add(new Migration("multiple category resource types", 148) {
            @Override
            protected void change() {
                alterTable("categories")
                        .renameColumn("resource_type", "resource_types")
                        .addIndex("resource_types COLLATE NOCASE");
            }
        });

        // The unique index on lead_code keeps one lead per scanned code.
        migrations.add(new Migration("add leads", 149) {
            @Override
            protected void change() {
                addEntityTable("leads")
                        .addColumn("lead_code", ColumnType.TEXT)
                        .addColumn("name", ColumnType.TEXT)
                        .addColumn("organization", ColumnType.TEXT)
                        .addColumn("job_title", ColumnType.TEXT)
                        .addColumn("phone", ColumnType.TEXT)
                        .addColumn("email", ColumnType.TEXT)
                        .addColumn("quality", ColumnType.INTEGER)
                        .addColumn("notes", ColumnType.TEXT)
                        .addColumn("scanned_at", ColumnType.TEXT)
                        .addColumn("sort_scanned_at", ColumnType.TEXT)
                        .addColumn("removed_at", ColumnType.TEXT)
                        .addColumn("dirty_at", ColumnType.TEXT)
                        .addUniqueIndex("lead_code");
            }
        });

        migrations.add(new Migration("add dirty_at to message_views", 150) {
            @Override
            protected void change() {
                alterTable("message_views")
                        .addColumn("dirty_at", ColumnType.TEXT);
            }
        });

        // Removes the upload_resources table that migration 130 created; any rows in it are lost.
        migrations.add(new Migration("delete upload_resources", 151) {
            @Override
            protected void change() {
                dropTable("upload_resources");
            }
        });
    }

    /**
     * A new file starts at version 0, so migrate receives the whole range up to databaseVersion,
     * and a fresh install gets the same schema as a file upgraded step by step.
     */
    @Override
    public void onCreate(SQLiteDatabase database) {
        migrations.migrate(database, 0, databaseVersion);
    }

    /**
     * oldVersion is the version stored in the file, and newVersion is databaseVersion.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Etags are cleared before the schema changes. On files older than migration 99, the table
        // does not exist yet, and clearEtags checks for that first.
        clearEtags(database);
        migrations.migrate(database, oldVersion, newVersion);
    }

    /**
     * Deletes every stored etag if a resource_etags table exists, and does nothing otherwise.
     */
    private void clearEtags(SQLiteDatabase database) {
        // The query reads the schema catalogue rather than the table, so it works whether or not
        // the table exists. A count query always returns exactly one row, so moveToFirst always
        // succeeds.
        Cursor c = database.rawQuery("SELECT count(name) FROM sqlite_master where name = 'resource_etags'", null);
        c.moveToFirst();
        // A nonzero count means an object named resource_etags is present. delete with a null
        // where clause then removes every row.
        if (c.getInt(0) > 0) {
            database.delete("resource_etags", null, null);
            Log.i(getClass().getName(), "Clearing resource etags.");
        }
        c.close();
    }

    /**
     * Builds the SQLCipher key as a char array. For example, id 7 with a UUID u gives the fixed
     * prefix, a hyphen, 7, a hyphen and u. The same id and UUID always give the same key, which is
     * how later opens unlock a file that an earlier run encrypted.
     */
    private static char[] getDatabasePassword(long databaseId, String databaseUUID) {
        char[] password;
        // Uses the same build flags that getDatabase uses to decide whether to generate a UUID.
        if (Config.PRODUCTION || Config.DB_ENCRYPTION) {
            // The key is assembled in a CharArrayWriter and returned as a char array, so no String
            // holds the whole key.
            CharArrayWriter passwordWriter = new CharArrayWriter();
            try {
                // Writer.write(String) declares IOException, which is why the catch exists;
                // CharArrayWriter only writes into memory.
                passwordWriter.write("DATABASE_KEY_PREFIX_PLACEHOLDER");
                passwordWriter.write('-');
                passwordWriter.write(String.valueOf(databaseId));
                passwordWriter.write('-');
                passwordWriter.write(databaseUUID);
            } catch (IOException e) {
                // NOOP
            }
            password = passwordWriter.toCharArray();
        } else {
            // An empty password is what builds without encryption use on every open.
            password = new char[0];
        }
        return password;
    }

    /**
     * Turns an existing plaintext gathering file into an encrypted file with the same name. The
     * data is exported into a sibling file named <filename>-encrypted, the schema version is
     * copied over, and the original is removed before the copy is renamed into its place.
     */
    private static void encryptDatabase(Context context, String filename, char[] password) {
        File databaseFile = context.getDatabasePath(filename);
        // With no file there is nothing to convert, and the helper later creates the database
        // encrypted from the start.
        if (!databaseFile.exists()) return;

        // A copy left by an earlier attempt is deleted so that the export starts from an empty
        // file.
        String newFileName = filename + "-encrypted";
        File newFile = context.getDatabasePath(newFileName);
        newFile.delete();

        SQLiteDatabase plaintextDatabase = null;
        // Starts at 0 and keeps that value if the open throws, but the catch returns before the
        // value is used.
        Integer version = 0;
        try {
            // The empty password opens the existing file as plaintext.
            plaintextDatabase = SQLiteDatabase.openOrCreateDatabase(databaseFile, "", null);
            // The user_version is read now because it must be written to the new file below.
            version = plaintextDatabase.getVersion();
            // Attaches the new file under the schema name encrypted, with the password as its key.
            // The key is built into the SQL text as a quoted literal.
            plaintextDatabase.rawExecSQL(String.format("ATTACH DATABASE '%s' AS encrypted KEY '%s'", newFile.getAbsolutePath(), new String(password)));
            // sqlcipher_export copies the schema and data of the main database into the attached
            // encrypted one.
            plaintextDatabase.rawExecSQL("SELECT sqlcipher_export('encrypted')");
            plaintextDatabase.rawExecSQL("DETACH DATABASE encrypted");
            // The plaintext file is closed before it is deleted below. The finally block closes it
            // only if an exception skipped this call.
            plaintextDatabase.close();
        } catch (Exception e) {
            Log.printStackTrace(e);
            return;
        } finally {
            if (plaintextDatabase != null && plaintextDatabase.isOpen()) {
                plaintextDatabase.close();
            }
        }
        // Reached only after a whole export: a failure returns from the catch and leaves the
        // plaintext file in place.
        databaseFile.delete();

        // Writes the saved version into the new file. If the new file were left at version 0, the
        // helper would run onCreate and replay every migration over the copied tables.
        SQLiteDatabase encryptedDatabase = SQLiteDatabase.openOrCreateDatabase(newFile.getPath(), password, null);
        encryptedDatabase.setVersion(version);
        encryptedDatabase.close();

        // Moves the encrypted copy to the original name, which the helper and the deletion pattern
        // both expect.
        File rename = new File(newFile.getParentFile(), filename);
        newFile.renameTo(rename);
    }
}
