/*
 * Serializes an object to JSON with Gson and inherits the JSON content type from JsonRequestBody.
 * By default the serialized object is the body itself, so a subclass's own fields become the JSON.
 * createFromObject wraps any other object instead.
 */
package com.zenmebex.android.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.OutputStreamWriter;

import okio.BufferedSink;

public class GsonRequestBody extends JsonRequestBody {
  public static GsonRequestBody createFromObject(final Object object) {
    return new GsonRequestBody() {
      @Override
      protected Object getObject() {
        return object;
      }
    };
  }

  @Override
  public void writeTo(BufferedSink sink) throws IOException {
    Gson gson = getGsonBuilder().create();
    OutputStreamWriter osw = new OutputStreamWriter(sink.outputStream(), "UTF-8");
    gson.toJson(getObject(), osw);
    // The writer buffers characters, so without the flush the JSON may never reach the sink.
    osw.flush();
  }

  protected GsonBuilder getGsonBuilder() {
    return new GsonBuilder();
  }

  protected Object getObject() {
    return this;
  }
}
