/*
 * Streams the current row of a Cursor as a flat JSON object request body. The mapping names each
 * column to emit and the JSON type to give it. writeTo wraps the sink in a JsonWriter and hands
 * off to writeJsonObjectFromCursor, which brackets the fields written by the static
 * writeJsonFromCursor. The cursor is read where it stands, so it must already be on the wanted
 * row.
 */
package com.zenmebex.android.api;

import android.database.Cursor;

import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Map;

import okio.BufferedSink;

public class CursorRequestBody extends JsonRequestBody {

  public enum DataType {
    Float,
    Integer,
    Boolean,
    String
  }

  final Cursor cursor;
  final Map<String, DataType> mapping;

  public CursorRequestBody(Cursor cursor, Map<String, DataType> mapping) {
    this.cursor = cursor;
    this.mapping = mapping;
  }

  @Override
  public void writeTo(BufferedSink sink) throws IOException {
    OutputStreamWriter outputStreamWriter = new OutputStreamWriter(sink.outputStream());
    JsonWriter jsonWriter = new JsonWriter(outputStreamWriter);
    writeJsonObjectFromCursor(jsonWriter);
    // Flushing pushes the writer's buffered characters into the sink; neither writer is closed, so
    // the sink stays open for its owner.
    outputStreamWriter.flush();
  }

  public void writeJsonObjectFromCursor(JsonWriter jsonWriter) throws IOException {
    jsonWriter.beginObject();
    writeJsonFromCursor(jsonWriter, cursor, mapping);
    jsonWriter.endObject();
  }

  public static void writeJsonFromCursor(JsonWriter jsonWriter, Cursor cursor, Map<String, DataType> mapping) throws IOException {
    // Fields come out in the map's iteration order, one per key.
    for(String key : mapping.keySet()) {
      int column = cursor.getColumnIndex(key);

      jsonWriter.name(key);
      switch (mapping.get(key)) {
        case Float:
          jsonWriter.value(cursor.isNull(column) ? null : Double.valueOf(cursor.getDouble(column)));
          break;
        case Integer:
          jsonWriter.value(cursor.isNull(column) ? null : Long.valueOf(cursor.getLong(column)));
          break;
        case Boolean:
          // Booleans have no null branch: only an integer value of 1 gives true, and anything else
          // gives false.
          jsonWriter.value(cursor.getInt(column) == 1);
          break;
        case String:
          jsonWriter.value(cursor.getString(column));
          break;
      }
    }
  }
}
