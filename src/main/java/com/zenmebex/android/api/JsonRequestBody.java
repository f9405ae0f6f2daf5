/*
 * Fixes the content type to UTF-8 JSON for OkHttp request bodies. It offers two factories: one
 * sends a prebuilt JSON string, and the other writes ContentValues as a flat JSON object.
 */
package com.zenmebex.android.api;

import android.content.ContentValues;

import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.internal.Util;

import okio.BufferedSink;

public abstract class JsonRequestBody extends RequestBody {
  @Override
  public MediaType contentType() {
    return MediaType.parse("application/json; charset=utf-8");
  }

  /**
   * The string is encoded once, so contentLength is the exact byte count rather than the character
   * count. For example, "é" counts as 2 bytes.
   */
  public static JsonRequestBody create(final String json) {
    final byte[] content = json.getBytes(Util.UTF_8);
    return new JsonRequestBody() {
      @Override
      public long contentLength() throws IOException {
        return content.length;
      }
      @Override
      public void writeTo(BufferedSink sink) throws IOException {
        sink.write(content, 0, content.length);
      }
    };
  }

  /**
   * Each value is written as its toString(), so a number 5 is sent as the string "5". No
   * contentLength is declared for this body.
   */
  public static JsonRequestBody create(final ContentValues contentValues) {
    return new JsonRequestBody() {
      @Override
      public void writeTo(BufferedSink sink) throws IOException {
        OutputStreamWriter osw = new OutputStreamWriter(sink.outputStream(), "UTF-8");
        JsonWriter jw = new JsonWriter(osw);
        jw.beginObject();
        for (Map.Entry<String, Object> item : contentValues.valueSet()) {
          jw.name(item.getKey());
          jw.value(item.getValue().toString());
        }
        jw.endObject();
        // Pushes the writer's buffered characters into the sink.
        osw.flush();
      }
    };
  }
}
