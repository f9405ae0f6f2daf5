/*
 * Downloads one JSON resource for a gathering and replaces the rows that its mapping's content
 * URIs hold for it. load(Resources, ContentResolver) makes a conditional GET through the
 * gathering's endpoint and keeps the ETag per resource id in the gathering's store. On a 200 it
 * hands the response to load(Response, ...), which clears old rows and then picks loadChunked for
 * a top-level array or loadObject for a top-level object. Records are parsed with the shared GSON
 * instance and turned into ContentValues, and their associated records are written to their own
 * content URIs. update and unload work on the same URIs without the network.
 */
package com.zenmebex.android.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.res.Resources;
import android.net.Uri;

import com.zenmebex.android.Config;
import com.zenmebex.android.data.configuration.Gathering;
import com.zenmebex.android.data.mappings.IJsonRecord;
import com.zenmebex.android.util.Log;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import okhttp3.Response;

import org.osmdroid.util.GeoPoint;

public class ResourceDependency {

	static final String LOG_TAG = "com.zenmebex.sample.app.ResourceDependency";
	
	/**
	 * Shared parser for every load and update, built once in the static block so that GeoPoint
	 * fields are read from [lat, lon] arrays.
	 */
	public static final Gson GSON;
	
	final Gathering gathering;
	
	final String resourceId;
	
	final URI resourceUri;
	
	final IMapping mapping;
	
	/**
	 * Holds the primary record class at index 0, then the mapping's associated classes in order;
	 * clear walks this whole array.
	 */
	final Class<? extends IJsonRecord>[] recordClasses;
	
	static {
		GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.registerTypeAdapter(GeoPoint.class, new GeoPointAdapter());
		GSON = gsonBuilder.create();
	}
	
	public ResourceDependency(Gathering gathering, String resourceId, URI resourceUri, IMapping mapping) {
		this.gathering = gathering;
		this.resourceId = resourceId;
		this.resourceUri = resourceUri;
		this.mapping = mapping;
		
		Class<? extends IJsonRecord>[] associatedRecordClasses = mapping.getAssociatedRecordClasses();
		// One extra slot holds the primary class, so two associated classes give an array of
		// length 3.
		recordClasses = (Class<? extends IJsonRecord>[]) new Class<?>[associatedRecordClasses.length + 1];
		recordClasses[0] = mapping.getRecordClass();
		System.arraycopy(associatedRecordClasses, 0, this.recordClasses, 1, associatedRecordClasses.length);
	}
		
	public Gathering getGathering() {
		return gathering;
	}
	
	public String getResourceId() {
		return resourceId;
	}
	
	public URI getResourceUri() {
		return resourceUri;
	}
	
	@Override
	public boolean equals(Object o) {
		// Identity rests on the resource id and the exact runtime class only; URI, mapping and
		// gathering are ignored, so two dependencies with the same id count as one in hash-based
		// sets.
		return (o != null) && (o.getClass() == getClass()) && resourceId.equals(((ResourceDependency) o).resourceId);
	}
	
	@Override
	public int hashCode() {
		return resourceId.hashCode();
	}
	
	public Class<? extends IJsonRecord>[] getRecordClasses() {
		return recordClasses;
	}

	public Class<? extends IJsonRecord> getPrimaryRecordClass() {
		return mapping.getRecordClass();
	}
	
	public void load(Resources resources, ContentResolver contentResolver) {
		// Without a URI nothing is fetched and existing rows stay as they are.
		if (getResourceUri() == null) {
			Log.v(LOG_TAG, "No url provided for: " + getResourceId());
			return;
		}

		@SuppressWarnings("unchecked")
		Class<? extends IJsonRecord> recordClass = getPrimaryRecordClass();
		Log.v(LOG_TAG, "Loading '" + getResourceId() + "' from " + getResourceUri() + " using " + recordClass.getName());
		
		Response response = null;
		try {
			// getHeaders adds If-None-Match when a tag is stored, which lets the server answer
			// 304.
			response = gathering.getEndpoint().get(getResourceUri(), getHeaders());
			switch (response.code()) {
			case 200:
				String etag = response.header("ETag");
				if (etag != null) {
					getGathering().getETagStore().put(getResourceId(), etag);
				}

				// A body that fails to load drops the tag again, so the next request gets the
				// whole resource rather than a 304 for data that never loaded.
				try {
					load(response, resources, contentResolver);
				} catch (IOException | InterruptedException e) {
					getGathering().getETagStore().remove(getResourceId());
					throw e;
				}
				break;
			// 304 means the stored rows are current; 401 is also left alone, so neither case
			// clears or logs anything.
			case 304:
			case 401:
				// NOP
				break;
			default:
				Log.e(LOG_TAG, "Loading '" + getResourceId() + "' failed: reason unknown - " + response.code());
			}
		} catch (IOException e) {
			Log.printStackTrace(e);
		} catch (InterruptedException e) {
			Log.printStackTrace(e);
			// Restores the interrupt flag that catching the exception cleared, so callers higher
			// up still see it.
			Thread.currentThread().interrupt();
		} finally {
			if (response != null) {
				// Closing the body releases the connection on every path once a response was
				// returned, including failed loads.
				response.body().close();
			}
		}
	}
	
	public void load(Response response, Resources resources, ContentResolver contentResolver) throws IOException, InterruptedException {
		JsonReader reader = new JsonReader(new InputStreamReader(response.body().byteStream()));

		@SuppressWarnings("unchecked")
		Class<? extends IJsonRecord> recordClass = getPrimaryRecordClass();
		Log.v(LOG_TAG, "Loading '" + getResourceId() + "' using " + recordClass.getName());
		
		// Rows are cleared only once the body starts with an array or object, so a body of any
		// other shape leaves the previous data in place.
		if (reader.peek() == JsonToken.BEGIN_ARRAY) {
			clear(contentResolver);
			loadChunked(reader, recordClass, resources, contentResolver);
		} else if (reader.peek() == JsonToken.BEGIN_OBJECT) {
			clear(contentResolver);
			loadObject(reader, recordClass, resources, contentResolver);
		} else {
			Log.e(LOG_TAG, "Loading '" + getResourceId() + "' failed: no Object or Array detected in JSON.");
		}
	}
	
	public void unload(ContentResolver contentResolver) {
		clear(contentResolver);
	}

	void clear(ContentResolver contentResolver) {
		for (Class<? extends IJsonRecord> recordClass : getRecordClasses()) {
			// A null selection deletes every row at each class's content URI for this gathering,
			// primary and associated alike.
			contentResolver.delete(mapping.getContentUri(recordClass, gathering), null, null);
		}
	}
	
	Map<String, String> getHeaders() {
		Map<String, String> headers = new HashMap<String, String>(1);
		String etag = getGathering().getETagStore().get(getResourceId());
		// Both the config switch and a stored tag are needed; otherwise the map stays empty and
		// the request is unconditional.
		if (Config.ETAGS && etag != null) {
			headers.put("If-None-Match", etag);
		}
		return headers;
	}
	
	@SuppressWarnings("unchecked")
	public void loadChunked(JsonReader reader, Class<? extends IJsonRecord> recordClass, Resources resources, ContentResolver contentResolver) throws InterruptedException, IOException {
		try {
			// Primary records go in batches of this size; the counter == 99 test below must stay
			// equal to chunkSize - 1.
			int chunkSize = 100;
			int counter = 0;
			IJsonRecord resource;
			// Associated rows gathered since the last flush, keyed by record class, and written
			// right after their batch of primary rows.
			HashMap<Class<? extends IJsonRecord>, List<ContentValues>> associatedContentValues = new HashMap<Class<? extends IJsonRecord>, List<ContentValues>>();
			ContentValues[] values = new ContentValues[chunkSize];
			reader.beginArray();
			while (reader.hasNext()) {
				resource = GSON.fromJson(reader, recordClass);
				values[counter] = resource.toContentValues(resources, gathering);

				Map<Class<? extends IJsonRecord>, List<? extends IJsonRecord>> associatedRecords = resource.getAssociatedRecords();
				if (associatedRecords != null) {
					for (Entry<Class<? extends IJsonRecord>, List<? extends IJsonRecord>> entry : associatedRecords.entrySet()) {
						List<ContentValues> associatedValues = associatedContentValues.get(entry.getKey());
						if (associatedValues == null) {
							associatedValues = new ArrayList<ContentValues>();
							associatedContentValues.put(entry.getKey(), associatedValues);
						}
						for (IJsonRecord record : entry.getValue()) {
							associatedValues.add(record.toContentValues(resources, gathering));
						}
					}
				}
				
				// counter is the slot just filled, so 99 means the array holds 100 records. With
				// 250 records, full batches go at records 100 and 200 and counter ends at 50.
				if (counter == 99) {
					logResourceChunkInsert(counter+1);
					contentResolver.bulkInsert(mapping.getContentUri(recordClass, gathering), values);
					
					for (Entry<Class<? extends IJsonRecord>, List<ContentValues>> entry : associatedContentValues.entrySet()) {
						Class<? extends IJsonRecord> associatedRecordClass = entry.getKey();
						Uri associatedContentUri = mapping.getContentUri(associatedRecordClass, gathering);
						ContentValues[] associatedValues = new ContentValues[entry.getValue().size()];
						contentResolver.bulkInsert(associatedContentUri, entry.getValue().toArray(associatedValues));
					}
					// Emptying the map keeps associated rows from being inserted again with the
					// next batch.
					associatedContentValues.clear();
					
					// Pauses half a second between batches, then starts a fresh array.
					Thread.sleep(500);
					values = new ContentValues[chunkSize];
					counter = 0;
				} else {
					counter++;
				}
			}
			
			// Leftover records, 50 in the example above, are copied into an exactly sized array so
			// no null slots past counter reach bulkInsert; a count that is a multiple of 100
			// leaves counter at 0 and skips this.
			if (counter > 0) {
				ContentValues[] partialValues = new ContentValues[counter];
				System.arraycopy(values, 0, partialValues, 0, partialValues.length);
				logResourceChunkInsert(partialValues.length);
				contentResolver.bulkInsert(mapping.getContentUri(recordClass, gathering), partialValues);
				
				for (Entry<Class<? extends IJsonRecord>, List<ContentValues>> entry : associatedContentValues.entrySet()) {
					Class<? extends IJsonRecord> associatedRecordClass = entry.getKey();
					Uri associatedContentUri = mapping.getContentUri(associatedRecordClass, gathering);
					ContentValues[] associatedValues = new ContentValues[entry.getValue().size()];
					contentResolver.bulkInsert(associatedContentUri, entry.getValue().toArray(associatedValues));
				}
				
				Thread.sleep(500);
			}
			reader.endArray();
			reader.close();
		} catch (IllegalStateException e) {
			Log.printStackTrace(e);
			throw new IOException(e);
		} catch (JsonIOException e) {
			Log.printStackTrace(e);
			throw new IOException(e);
		} catch (JsonSyntaxException e) {
			Log.printStackTrace(e);
			throw new IOException(e);
		}
	}
	
	@SuppressWarnings("unchecked")
	void loadObject(JsonReader reader, Class<? extends IJsonRecord> recordClass, Resources resources, ContentResolver contentResolver) {
		// A single object becomes one row at the primary URI, and each of its associated lists
		// goes in one bulkInsert per class.
		IJsonRecord resource = GSON.fromJson(reader, recordClass);
		contentResolver.insert(mapping.getContentUri(recordClass, gathering), resource.toContentValues(resources, gathering));

		Map<Class<? extends IJsonRecord>, List<? extends IJsonRecord>> associatedRecords = resource.getAssociatedRecords();
		if (associatedRecords != null) {
			for (Entry<Class<? extends IJsonRecord>, List<? extends IJsonRecord>> entry : associatedRecords.entrySet()) {
				Class<? extends IJsonRecord> associatedRecordClass = entry.getKey();
				Uri associatedContentUri = mapping.getContentUri(associatedRecordClass, gathering);
				List<? extends IJsonRecord> value = entry.getValue();
				ContentValues[] associatedValues = new ContentValues[value.size()];
				for (int counter = 0; counter < value.size(); counter++) {
					IJsonRecord record = value.get(counter);
					associatedValues[counter] = record.toContentValues(resources, gathering);
				}
				contentResolver.bulkInsert(associatedContentUri, associatedValues);
			}
		}
	}

	/**
	 * Does nothing here; it receives the number of primary records in each batch just before that
	 * batch is inserted.
	 */
	void logResourceChunkInsert(int length) {}
	
	@SuppressWarnings("unchecked")
	public void update(Resources resources, ContentResolver contentResolver, InputStream content) {
		JsonReader reader = new JsonReader(new InputStreamReader(content));
		IJsonRecord resource = GSON.fromJson(reader, getPrimaryRecordClass());
		// Updates every row at the primary URI whose id is not null with the values of the one
		// parsed record, rather than inserting.
		contentResolver.update(mapping.getContentUri(getPrimaryRecordClass(), gathering), resource.toContentValues(resources, gathering), "id IS NOT NULL", null);
	}
	
	static class GeoPointAdapter implements JsonDeserializer<GeoPoint> {
		@Override
		public GeoPoint deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
			// A JSON null gives a null GeoPoint; otherwise the value must be an array read as
			// [latitude, longitude], so [10.0, 20.0] yields latitude 10.0 and longitude 20.0.
			if (json.isJsonNull()) {
				return null;
			} else {
				JsonArray pointJson = json.getAsJsonArray();
				double latitude = pointJson.get(0).getAsDouble();
				double longitude = pointJson.get(1).getAsDouble();
				return new GeoPoint(latitude, longitude);
			}
		}
	}

}
