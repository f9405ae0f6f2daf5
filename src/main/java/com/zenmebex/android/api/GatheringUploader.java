/*
 * Pushes a gathering's locally changed rows to its server endpoint, sending one HTTP request per
 * row. upload() runs the per-resource methods in a fixed order. Each one builds a column-to-type
 * map, and usually a SQL projection, and then passes them through the uploadResource overloads.
 * The last overload queries rows whose dirty_at is set, chooses POST, DELETE or PUT for each row,
 * and clears dirty_at when a request succeeds. A CursorRequestBodyBuilder makes each row's body,
 * which lets contacts add image parts and survey responses embed their answers. After a resource
 * has had dirty rows, its dependency is reloaded from the gathering configuration.
 */
package com.zenmebex.android.api;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.zenmebex.android.data.configuration.Gathering;
import com.zenmebex.android.data.configuration.GatheringConfiguration;
import com.zenmebex.android.data.providers.CheckInProvider;
import com.zenmebex.android.data.providers.CompletedTaskProvider;
import com.zenmebex.android.data.providers.ContactProvider;
import com.zenmebex.android.data.providers.FavoriteResourceProvider;
import com.zenmebex.android.data.providers.LeadProvider;
import com.zenmebex.android.data.providers.MessageViewProvider;
import com.zenmebex.android.data.providers.NoteProvider;
import com.zenmebex.android.data.providers.PersonalEventProvider;
import com.zenmebex.android.data.providers.SurveyAnswerProvider;
import com.zenmebex.android.data.providers.SurveyResponseProvider;
import com.zenmebex.android.util.CursorHelper;
import com.zenmebex.android.util.FileUtils;
import com.zenmebex.android.util.Log;
import com.google.gson.stream.JsonWriter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.Response;

public class GatheringUploader {

  private final Resources resources;
  private final ContentResolver contentResolver;
  private final Gathering gathering;

  public GatheringUploader(Resources resources, ContentResolver contentResolver, Gathering gathering) {
    this.resources = resources;
    this.contentResolver = contentResolver;
    this.gathering = gathering;
  }

  /**
   * Check-ins are sent only when the endpoint reports it is authenticated, while every other
   * resource is always attempted. An IOException on one row is caught inside uploadResource, so
   * later rows and resources still run.
   */
  public void upload() {
    if (gathering.getEndpoint().isAuthenticated()) {
      uploadCheckins();
    }
    uploadCompletedTasks();
    uploadContacts();
    uploadFavorites();
    uploadLeads();
    uploadMessageStates();
    uploadNotes();
    uploadPersonalEvents();
    uploadSurveyResponses();
  }

  /**
   * Uses the default projection with postUpdates and allowDeletes both false. Rows with an _id
   * value are therefore PUT, and rows without one are POSTed.
   */
  private void uploadCheckins() {
    Map<String, CursorRequestBody.DataType> map = new HashMap<>();
    map.put("kind", CursorRequestBody.DataType.String);
    map.put("resource_id", CursorRequestBody.DataType.Integer);
    map.put("checked_in_at", CursorRequestBody.DataType.String);
    map.put("updated_at", CursorRequestBody.DataType.String);

    uploadResource("check_ins", CheckInProvider.getContentUri(gathering.getId()), map, false, false);
  }

  private void uploadCompletedTasks() {
    Map<String, CursorRequestBody.DataType> map = new HashMap<>();
    map.put("task_id", CursorRequestBody.DataType.Integer);
    map.put("completed_at", CursorRequestBody.DataType.String);
    map.put("updated_at", CursorRequestBody.DataType.String);
    map.put("removed_at", CursorRequestBody.DataType.String);

    // postUpdates is true, so every dirty completed task is POSTed, even one that has an _id. A
    // removal goes out as a POST that carries removed_at.
    uploadResource("completed_tasks", CompletedTaskProvider.getContentUri(gathering.getId()), map, true, false);
  }

  private void uploadContacts() {
    final Map<String, CursorRequestBody.DataType> map = new HashMap<>();
    map.put("uuid", CursorRequestBody.DataType.String);
    map.put("first_name", CursorRequestBody.DataType.String);
    map.put("last_name", CursorRequestBody.DataType.String);
    map.put("job_title", CursorRequestBody.DataType.String);
    map.put("organization", CursorRequestBody.DataType.String);
    map.put("phone", CursorRequestBody.DataType.String);
    map.put("email", CursorRequestBody.DataType.String);
    map.put("color", CursorRequestBody.DataType.String);
    map.put("note", CursorRequestBody.DataType.String);
    map.put("user_contact", CursorRequestBody.DataType.Boolean);
    map.put("updated_at", CursorRequestBody.DataType.String);
    map.put("removed_at", CursorRequestBody.DataType.String);

    // avatar_image_url and logo_image_url are read by addImageFromCursor but are not in the type
    // map. dirty_at is renamed to updated_at so it matches the map key.
    String[] projection = {
        "rowid as _rowid", // used for updating rows with the projected selection
        "_id",
        "uuid",
        "avatar_image_url",
        "logo_image_url",
        "first_name",
        "last_name",
        "job_title",
        "organization",
        "phone",
        "email",
        "color",
        "note",
        "user_contact",
        "dirty_at as updated_at",
        "removed_at"
    };

    // Builds a multipart body with optional "avatar" and "logo" file parts, followed by an
    // "object" part that holds the row's mapped fields as JSON.
    CursorRequestBodyBuilder<MultipartBody> builder = new CursorRequestBodyBuilder<MultipartBody>() {
      @Override
      public MultipartBody buildRequestBody(Cursor cursor) {
        CursorHelper c = new CursorHelper(cursor);
        MultipartBody.Builder multipartBody = new MultipartBody.Builder();
        addImageFromCursor(multipartBody, c, "avatar");
        addImageFromCursor(multipartBody, c, "logo");
        multipartBody.addFormDataPart("object", null, new CursorRequestBody(cursor, map));
        return multipartBody.build();
      }

      // Reads the column named after the image, for example "avatar_image_url". For the path
      // "/x/a.jpg", Uri.fromFile gives the scheme "file", so the bytes are read and attached as
      // part "avatar" with the filename "a.jpg", labelled image/jpeg. If reading throws an
      // IOException, only that image is skipped and the row is still sent.
      private void addImageFromCursor(MultipartBody.Builder builder, CursorHelper c, String imageName) {
        String filePath = c.getString(imageName + "_image_url");
        if (filePath != null) {
          File fileObject = new File(filePath);
          Uri fileUri = Uri.fromFile(fileObject);

          String scheme = fileUri.getScheme();
          try {
            if (scheme == null || scheme.equals("file")) {
              String fileName = fileObject.getName();
              InputStream inputStream = contentResolver.openInputStream(fileUri);
              byte[] fileBytes = FileUtils.getBytes(inputStream);
              builder.addFormDataPart(imageName, fileName, RequestBody.create(MediaType.parse("image/jpeg"), fileBytes));
            }
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      }
    };

    // postUpdates is true, so contacts are always POSTed.
    uploadResource("contacts", ContactProvider.getContentUri(gathering.getId()), projection, builder, true, false);
  }

  /**
   * One projection array and one map are reused for both favorite kinds. Slot 1 is rewritten to
   * alias entity_id as the id key for each kind. Each key is removed after its call, so the
   * exhibitor upload doesn't also map event_id, a column its cursor lacks. No _id is projected, so
   * every favorite row is POSTed.
   */
  private void uploadFavorites() {
    Map<String, CursorRequestBody.DataType> map = new HashMap<>();
    map.put("updated_at", CursorRequestBody.DataType.String);
    map.put("removed_at", CursorRequestBody.DataType.String);
    String[] projection = {
        "rowid as _rowid", // used for updating rows with the projected selection
        "entity_id", // projected below to be used as data key
        "dirty_at as updated_at",
        "removed_at"
    };

    map.put("event_id", CursorRequestBody.DataType.Integer);
    projection[1] = "entity_id as event_id";
    uploadResource("favorited_events", FavoriteResourceProvider.getEventsContentUri(gathering.getId()), projection, map, false, false);
    map.remove("event_id");

    map.put("exhibitor_id", CursorRequestBody.DataType.Integer);
    projection[1] = "entity_id as exhibitor_id";
    uploadResource("favorited_exhibitors", FavoriteResourceProvider.getExhibitorsContentUri(gathering.getId()), projection, map, false, false);
    map.remove("exhibitor_id");
  }


  private void uploadLeads() {
    // Runs only when the configuration's "leads" feature is enabled. allowDeletes is true, so a
    // lead that has an _id and a removed_at value is sent as a DELETE instead of a PUT.
    if (gathering.getConfiguration().getFeatures().get("leads").isEnabled()) {
      Map<String, CursorRequestBody.DataType> map = new HashMap<>();
      map.put("lead_code", CursorRequestBody.DataType.String);
      map.put("quality", CursorRequestBody.DataType.String);
      map.put("notes", CursorRequestBody.DataType.String);
      map.put("scanned_at", CursorRequestBody.DataType.String);
      map.put("updated_at", CursorRequestBody.DataType.String);
      map.put("removed_at", CursorRequestBody.DataType.String);

      String[] projection = {
          "rowid as _rowid",
          "_id",
          "lead_code",
          "quality",
          "notes",
          "sort_scanned_at as scanned_at",
          "dirty_at as updated_at",
          "removed_at"
      };

      uploadResource("leads", LeadProvider.getContentUri(gathering.getId()), projection, map, false, true);
    }
  }

  private void uploadMessageStates() {
    Map<String, CursorRequestBody.DataType> map = new HashMap<>();
    map.put("updated_at", CursorRequestBody.DataType.String);
    map.put("removed_at", CursorRequestBody.DataType.String);

    // message_id is aliased to _id, so each row is PUT to that message's item URI with only the
    // two timestamps in the body. A row with a null message_id is POSTed.
    String[] projection = {
        "rowid as _rowid",
        "message_id AS _id",
        "dirty_at as updated_at",
        "removed_at"
    };

    uploadResource("messages", MessageViewProvider.getContentUri(gathering.getId()), projection, map, false, false);
  }

  private void uploadNotes() {
    Map<String, CursorRequestBody.DataType> map = new HashMap<>();
    map.put("path", CursorRequestBody.DataType.String);
    map.put("title", CursorRequestBody.DataType.String);
    map.put("text", CursorRequestBody.DataType.String);
    map.put("updated_at", CursorRequestBody.DataType.String);
    map.put("removed_at", CursorRequestBody.DataType.String);

    String[] projection = {
        "rowid as _rowid",
        "_id",
        "path",
        "title",
        "text",
        "dirty_at as updated_at",
        "removed_at"
    };

    // postUpdates is true, so notes are always POSTed.
    uploadResource("notes", NoteProvider.getContentUri(gathering.getId()), projection, map, true, false);
  }

  private void uploadPersonalEvents() {
    Map<String, CursorRequestBody.DataType> map = new HashMap<>();
    map.put("uuid", CursorRequestBody.DataType.String);
    map.put("name", CursorRequestBody.DataType.String);
    map.put("description", CursorRequestBody.DataType.String);
    map.put("start_date", CursorRequestBody.DataType.String);
    map.put("end_date", CursorRequestBody.DataType.String);
    map.put("updated_at", CursorRequestBody.DataType.String);
    map.put("removed_at", CursorRequestBody.DataType.String);

    // starts_at and ends_at are renamed to the start_date and end_date keys that the type map
    // expects.
    String[] projection = {
        "rowid as _rowid",
        "_id",
        "uuid",
        "name",
        "description",
        "starts_at AS start_date",
        "ends_at AS end_date",
        "dirty_at as updated_at",
        "removed_at"
    };

    uploadResource("personal_events", PersonalEventProvider.getContentUri(gathering.getId()), projection, map, false, false);
  }

  /**
   * The builder wraps each row in a SurveyResponseRequestBody, which appends that response's
   * answers. Because _id is projected, responses that already have an id are PUT.
   */
  private void uploadSurveyResponses() {
    final Map<String, CursorRequestBody.DataType> map = new HashMap<>();
    map.put("survey_id", CursorRequestBody.DataType.Integer);
    map.put("event_id", CursorRequestBody.DataType.Integer);
    map.put("updated_at", CursorRequestBody.DataType.String);

    String[] projection = {
        "rowid as _rowid",
        "_id",
        "survey_id",
        "event_id",
        "dirty_at as updated_at"
    };

    CursorRequestBodyBuilder<SurveyResponseRequestBody> builder = new CursorRequestBodyBuilder<SurveyResponseRequestBody>() {
      @Override
      public SurveyResponseRequestBody buildRequestBody(Cursor cursor) {
        return new SurveyResponseRequestBody(cursor, map);
      }
    };

    uploadResource("survey_responses", SurveyResponseProvider.getContentUri(gathering.getId()), projection, builder, false, false);
  }


  /**
   * The default projection adds _rowid, which is needed to clear dirty_at after a success. It also
   * takes every column and renames dirty_at to updated_at.
   */
  private void uploadResource(String resourceId, Uri contentUri, final Map<String, CursorRequestBody.DataType> dataTypeMap, Boolean postUpdates, Boolean allowDeletes) {
    uploadResource(resourceId, contentUri, new String[]{"rowid as _rowid", "*", "dirty_at as updated_at"}, dataTypeMap, postUpdates, allowDeletes);
  }

  /**
   * Adapts a plain type map into a builder that makes one CursorRequestBody per row.
   */
  private void uploadResource(String resourceId, Uri contentUri, String[] projection, final Map<String, CursorRequestBody.DataType> dataTypeMap, Boolean postUpdates, Boolean allowDeletes) {
    CursorRequestBodyBuilder<CursorRequestBody> builder = new CursorRequestBodyBuilder<CursorRequestBody>() {
      @Override
      public CursorRequestBody buildRequestBody(Cursor cursor) {
        return new CursorRequestBody(cursor, dataTypeMap);
      }
    };
    uploadResource(resourceId, contentUri, projection, builder, postUpdates, allowDeletes);
  }

  /**
   * For each dirty row, the request is a POST to the collection URI when postUpdates is true or
   * _id is missing or null. Otherwise it is a DELETE to the item URI when deletes are allowed and
   * removed_at is set, and a PUT to the item URI in every other case. For example, a lead with _id
   * 42 and removed_at set goes as a DELETE to the URI for id 42.
   */
  private void uploadResource(String resourceId, Uri contentUri, String[] projection, CursorRequestBodyBuilder builder, Boolean postUpdates, Boolean allowDeletes) {
    Cursor cursor = contentResolver.query(contentUri, projection, "dirty_at IS NOT NULL", null, null);
    if (cursor != null) {
      // getColumnIndex returns -1 for a column the projection lacks, and both indexes are checked
      // before they are used.
      int idColumnIndex = cursor.getColumnIndex("_id");
      int removedAtIndex = cursor.getColumnIndex("removed_at");

      Log.d(getClass().getCanonicalName(), TextUtils.join(",", cursor.getColumnNames()));
      while (cursor.moveToNext()) {
        Response response = null;
        GatheringConfiguration config = gathering.getConfiguration();

        try {
          if (postUpdates || idColumnIndex < 0 || cursor.isNull(idColumnIndex)) {
            response = gathering.getEndpoint().post(config.getResourceUri(resourceId), builder.buildRequestBody(cursor));
          } else if (allowDeletes && removedAtIndex > -1 && !cursor.isNull(removedAtIndex)) {
            Map<String, CursorRequestBody.DataType> map = new HashMap<>();
            map.put("updated_at", CursorRequestBody.DataType.String);
            map.put("removed_at", CursorRequestBody.DataType.String);
            response = gathering.getEndpoint().delete(config.getResourceUri(resourceId, cursor.getLong(idColumnIndex)), new CursorRequestBody(cursor, map));
          } else {
            response = gathering.getEndpoint().put(config.getResourceUri(resourceId, cursor.getLong(idColumnIndex)), builder.buildRequestBody(cursor));
          }

          // A null or unsuccessful response leaves dirty_at set, so the row is sent again on the
          // next upload. The update is matched by _rowid, so it only needs the _rowid alias in the
          // projection.
          if (response != null && response.isSuccessful()) {
            ContentValues values = new ContentValues(1);
            values.putNull("dirty_at");
            contentResolver.update(contentUri, values, "rowid = ?", new String[]{cursor.getString(cursor.getColumnIndex("_rowid"))});
          }
        } catch (IOException e) {
          // The failure is printed and the loop moves on to the next row.
          e.printStackTrace();
        } finally {
          if (response != null) {
            // Closing the body releases the connection for every response, successful or not.
            response.body().close();
          }
        }
      }

      // getCount counts every dirty row that was queried, not only those sent successfully, so the
      // dependency reloads even if every request failed.
      if (cursor.getCount() > 0) {
        gathering.getConfiguration().getResourceDependency(resourceId).load(resources, contentResolver);
      }
      cursor.close();
    }
  }

  /**
   * Writes the mapped response fields and then a "survey_answers" array. It reads the cursor and
   * mapping it inherits from CursorRequestBody, and the contentResolver and gathering of the outer
   * uploader.
   */
  private class SurveyResponseRequestBody extends CursorRequestBody {
    public SurveyResponseRequestBody(Cursor cursor, Map<String, DataType> mapping) {
      super(cursor, mapping);
    }

    @Override
    public void writeJsonObjectFromCursor(JsonWriter writer) throws IOException {
      writer.beginObject();
      writeJsonFromCursor(writer, cursor, mapping);
      writer.name("survey_answers");
      writer.beginArray();
      writeAnswersJson(writer);
      writer.endArray();
      writer.endObject();
    }

    /**
     * Selects answers that share the row's survey_id and event_id. SQL "= ?" never matches NULL,
     * so a null event_id needs the IS NULL form. For example, survey 7 with no event queries
     * "survey_id = ? AND event_id IS NULL" with the argument "7". Each answer becomes an object
     * with survey_question_id and answer, and a null cursor leaves the array empty.
     */
    private void writeAnswersJson(JsonWriter writer) throws IOException {
      Cursor writeAnswersCursor = null;
      String surveyId = cursor.getString(cursor.getColumnIndex("survey_id"));
      String eventId = cursor.getString(cursor.getColumnIndex("event_id"));

      try {
        if (eventId != null) {
          writeAnswersCursor = contentResolver.query(SurveyAnswerProvider.getContentUri(gathering.getId()),
              new String[]{"survey_question_id", "answer"}, "survey_id = ? AND event_id = ?", new String[]{surveyId, eventId}, null);
        } else {
          writeAnswersCursor = contentResolver.query(SurveyAnswerProvider.getContentUri(gathering.getId()),
              new String[]{"survey_question_id", "answer"}, "survey_id = ? AND event_id IS NULL", new String[]{surveyId}, null);
        }
        if (writeAnswersCursor != null) {
          Map<String, DataType> answerMapping = new HashMap<>();
          answerMapping.put("survey_question_id", DataType.Integer);
          answerMapping.put("answer", DataType.String);
          while (writeAnswersCursor.moveToNext()) {
            writer.beginObject();
            writeJsonFromCursor(writer, writeAnswersCursor, answerMapping);
            writer.endObject();
          }
        }
      } finally {
        // The answers cursor is closed even when writing throws.
        if (writeAnswersCursor != null) {
          writeAnswersCursor.close();
        }
      }
    }
  }

  /**
   * Called once per row while the cursor is positioned on that row.
   */
  interface CursorRequestBodyBuilder<T extends RequestBody> {
    T buildRequestBody(Cursor cursor);
  }
}
