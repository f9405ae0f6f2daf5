/*
 * Fetches the app configuration from Config.APP_CONFIGURATION_URI through the application's API
 * endpoint on a worker thread. It parses the JSON with a Gson that has custom map and feature
 * adapters, stores the result in a JsonCache under the files directory, and falls back to that
 * cache when the fetch yields nothing. Every result goes through setAppConfiguration, which tells
 * the application whether this is the first load or a change. The public load and reload variants
 * start a thread, run the synchronized load() or reload(), and then hand the current configuration
 * to a Callback, either on that thread or on an activity's UI thread. A 401 response is announced
 * with a local ACTION_UNAUTHORIZED_RECEIVED broadcast.
 */
package com.zenmebex.android.data.configuration;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.zenmebex.android.Application;
import com.zenmebex.android.Config;
import com.zenmebex.android.util.JsonCache;
import com.zenmebex.android.util.Log;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.stream.JsonReader;

import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Response;

public class AppConfigurationLoader {
    public static final String ACTION_UNAUTHORIZED_RECEIVED = AppConfigurationLoader.class.getCanonicalName() + ".ACTION_UNAUTHORIZED_RECEIVED";

    final Application application;
    final JsonCache jsonCache;
    final URI configurationUri;
    /**
     * Built lazily by getGson and shared by network parsing and the cache.
     */
    Gson gson;
    /**
     * The installed configuration; it stays null until a fetch or cache read first produces one.
     */
    AppConfiguration appConfiguration;
    /**
     * True while fetchAndLoad runs, so the Callback-taking load methods go to a worker thread
     * instead of answering at once with a configuration that is about to be replaced.
     */
    boolean loading;

    public static interface Callback {
        void onLoad(AppConfiguration loaded);
    }

    /**
     * getGson() is passed to the cache here so that cache reads and writes use the same adapters
     * as network parsing.
     */
    public AppConfigurationLoader(Application application) {
        this.application = application;
        configurationUri = Config.APP_CONFIGURATION_URI;
        jsonCache = new JsonCache(AppConfiguration.class, getGson(), application.getFilesDir(), "com.zenmebex.unc.charlotte.alumniperks.AppConfiguration");
    }

    /**
     * Throws instead of returning null; it needs a prior load, reload or
     * getAppConfigurationFromCache to have installed a configuration.
     */
    public AppConfiguration getAppConfiguration() {
        if (appConfiguration == null) {
            throw new IllegalStateException("There was no AppConfiguration loaded. The application may be attempting to load an Activity other than the MainActivity, which is responsible for ensuring the AppConfiguration is loaded and cached. We expected getAppConfigurationFromCache to retrieve the configuration by this point.");
        }
        return appConfiguration;
    }

    /**
     * The cached value goes through setAppConfiguration, so the application callbacks fire. A null
     * read leaves any current configuration in place, so this throws only when both the cache and
     * memory are empty.
     */
    public AppConfiguration getAppConfigurationFromCache() {
        AppConfiguration loadFromCache = setAppConfiguration((AppConfiguration) jsonCache.read());
        if (loadFromCache == null) {
            throw new IllegalStateException("There was no AppConfiguration in the cache. The application is likely recovering from a crash or had it's cache data deleted, and is attempting to load an Activity other than the MainActivity first, which is responsible for ensuring the AppConfiguration is loaded. Did the application never run the MainActivity?");
        }
        return loadFromCache;
    }

    public boolean isLoaded() {
        return appConfiguration != null;
    }

    /**
     * When already loaded and not mid-fetch, the callback runs at once on the caller's thread.
     * Otherwise it runs on the new worker thread after load(), and it receives null if neither the
     * fetch nor the cache produced a configuration.
     */
    public void load(final Callback loadCallback) {
        if (isLoaded() && !loading) {
            loadCallback.onLoad(appConfiguration);
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    load();
                    loadCallback.onLoad(appConfiguration);
                }
            }, getClass().getName()).start();
        }
    }

    /**
     * Same as load(Callback), except the callback is always posted to the activity's UI thread,
     * even when the configuration is already loaded.
     */
    public void load(final Activity activity, final Callback loadCallback) {
        final Runnable uiLoadCallback = new Runnable() {
            @Override
            public void run() {
                loadCallback.onLoad(appConfiguration);
            }
        };
        if (isLoaded() && !loading) {
            activity.runOnUiThread(uiLoadCallback);
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    load();
                    activity.runOnUiThread(uiLoadCallback);
                }
            }, getClass().getName()).start();
        }
    }

    /**
     * Always fetches, even when a configuration is loaded, then calls back on the worker thread.
     */
    public void reload(final Callback loadCallback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                reload();
                loadCallback.onLoad(appConfiguration);
            }
        }, getClass().getName()).start();
    }

    /**
     * Always fetches, then posts the callback to the activity's UI thread.
     */
    public void reload(final Activity activity, final Callback loadCallback) {
        final Runnable uiLoadCallback = new Runnable() {
            @Override
            public void run() {
                loadCallback.onLoad(appConfiguration);
            }
        };
        new Thread(new Runnable() {
            @Override
            public void run() {
                reload();
                activity.runOnUiThread(uiLoadCallback);
            }
        }, getClass().getName()).start();
    }

    /**
     * Refreshes without a callback; listeners learn of the result only through the application's
     * change notification.
     */
    public void reloadOnBackgroundThread() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                reload();
            }
        }, getClass().getName()).start();
    }

    /**
     * Synchronized with reload(), so concurrent callers wait their turn; a caller that enters
     * after the first fetch finds appConfiguration set and does not fetch again.
     */
    synchronized AppConfiguration load() {
        if (appConfiguration == null) {
            fetchAndLoad();
        }
        return appConfiguration;
    }

    /**
     * Fetches unconditionally, still one caller at a time.
     */
    synchronized AppConfiguration reload() {
        fetchAndLoad();
        return appConfiguration;
    }

    /**
     * After this, getAppConfiguration throws and getAppConfigurationFromCache fails until the next
     * fetch succeeds.
     */
    public void clear() {
        jsonCache.delete();
        appConfiguration = null;
    }

    void fetchAndLoad() {
        // Fails fast on the main looper, because the network call below blocks.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalThreadStateException("You must never attempt to fetch the AppConfiguration in the UI Thread!");
        }

        AppConfiguration fetched = null;
        Response response = null;
        try {
            loading = true;
            response = application.getAPIEndpoint().get(configurationUri);
            // A 200 response is parsed and cached, a 401 is broadcast, and any other status leaves
            // fetched null, so the cache fallback below applies.
            switch (response.code()) {
                case HttpURLConnection.HTTP_OK:
                    JsonReader reader = new JsonReader(new InputStreamReader(response.body().byteStream()));
                    fetched = getGson().fromJson(reader, AppConfiguration.class);
                    // A null parse writes nothing, so the previously cached configuration survives
                    // for the fallback.
                    if (fetched != null) {
                        jsonCache.write(fetched);
                    }
                    break;
                case HttpURLConnection.HTTP_UNAUTHORIZED:
                    Intent intent = new Intent();
                    intent.setAction(ACTION_UNAUTHORIZED_RECEIVED);
                    LocalBroadcastManager.getInstance(application).sendBroadcast(intent);
                    break;
                default:
                    break;
            }
        } catch (Throwable th) {
            // Any failure, including network and parse errors, is logged and falls through to the
            // cache fallback instead of propagating to the worker thread.
            Log.printStackTrace(th);
        } finally {
            // The body is closed whether or not parsing succeeded, which releases the connection.
            if (response != null) {
                response.body().close();
            }
        }
        // Fall back to the cached configuration when the fetch did not produce one
        if (fetched == null) {
            fetched = (AppConfiguration) jsonCache.read();
        }
        // Cleared before installing. If both the fetch and the cache gave null,
        // setAppConfiguration keeps the previous configuration.
        loading = false;
        setAppConfiguration(fetched);
    }

    /**
     * A null argument changes nothing and fires no callbacks. Otherwise the new configuration
     * replaces the old one and its gatherings are initialised before the application hears about
     * it. isFirstLoad is computed before the assignment so that the first install calls
     * onAppConfigurationLoaded and later ones call onAppConfigurationChanged. The method returns
     * whatever is installed afterwards, which may be the old configuration.
     */
    private AppConfiguration setAppConfiguration(AppConfiguration newConfiguration) {
        boolean isFirstLoad = appConfiguration == null;
        if (newConfiguration != null) {
            appConfiguration = newConfiguration;
            appConfiguration.onConfigurationLoaded(application);

            if (isFirstLoad) {
                application.onAppConfigurationLoaded();
            } else {
                application.onAppConfigurationChanged();
            }
        }
        return appConfiguration;
    }

    /**
     * Built once; the registered adapters produce the configuration's map subtypes and pick each
     * feature's concrete class.
     */
    Gson getGson() {
        if (gson == null) {
            GsonBuilder gsonBuilder = new GsonBuilder();
            gsonBuilder.registerTypeAdapter(ColorMap.class, new ColorMapAdapter());
            gsonBuilder.registerTypeAdapter(ImageMap.class, new ImageMapAdapter());
            gsonBuilder.registerTypeAdapter(ResourceUrlMap.class, new ResourceUrlMapAdapter());
            gsonBuilder.registerTypeAdapter(Feature.class, new FeatureAdapter());
            gsonBuilder.registerTypeAdapter(HashMap.class, new StringMapAdapter());
            gson = gsonBuilder.create();
        }
        return gson;
    }

    /**
     * Chooses the concrete Feature class from the JSON "id" through
     * GatheringConfiguration.getFeatureDescriptor. An id with no descriptor deserializes to null.
     * Deserializing with the concrete class rather than Feature keeps this adapter from being
     * called again for the same element, and setDescriptor then fills the transient activity class
     * and icon that the JSON lacks.
     */
    class FeatureAdapter implements JsonDeserializer<Feature>, JsonSerializer<Feature> {
        @Override
        public Feature deserialize(JsonElement element, Type type, JsonDeserializationContext context) throws JsonParseException {
            JsonObject json = element.getAsJsonObject();
            String featureId = json.get("id").getAsString();
            FeatureDescriptor descriptor = GatheringConfiguration.getFeatureDescriptor(featureId);
            BasicFeature deserialized = null;
            if (descriptor != null) {
                Class<? extends Feature> featureClass = descriptor.getFeatureClass();
                deserialized = context.deserialize(json, featureClass);
                deserialized.setDescriptor(descriptor);
            }
            return deserialized;
        }

        @Override
        public JsonElement serialize(Feature src, Type typeOfSrc, JsonSerializationContext context) {
            return context.serialize(src, src.getClass());
        }
    }

    /**
     * Each value is read with getAsString, so a nested object or array value fails and is wrapped
     * by MapAdapter.
     */
    static class StringMapAdapter extends MapAdapter<String> {
        public StringMapAdapter() {
            super(String.class);
        }

        @Override
        String deserialize(JsonElement valueElement, JsonDeserializationContext context) {
            return valueElement.getAsString();
        }
    }

    /**
     * Reads a JSON object into a map, one entry at a time. Entries whose value is JSON null are
     * skipped, so {"a":"x","b":null} gives a map holding only "a". Subclasses override the
     * per-value deserialize or createMap, and createMap lets a field receive its declared HashMap
     * subtype.
     */
    static abstract class MapAdapter<V> implements JsonDeserializer<Map<String, V>> {
        private Class valueClass;

        public MapAdapter(Class valueClass) {
            this.valueClass = valueClass;
        }

        public Map<String, V> deserialize(JsonElement element, Type type, JsonDeserializationContext context) throws JsonParseException {
            try {
                JsonObject valueMap = element.getAsJsonObject();
                Map<String, V> result = createMap();
                for (Map.Entry<String, JsonElement> entry : valueMap.entrySet()) {
                    JsonElement valueElement = entry.getValue();
                    if (!valueElement.isJsonNull()) {
                        result.put(entry.getKey(), deserialize(valueElement, context));
                    }
                }
                return result;
            } catch (Exception e) {
                // Any failure, including a non-object element, is rethrown with the offending JSON
                // text.
                throw new RuntimeException("Failure parsing: " + element.toString(), e);
            }
        }

        V deserialize(JsonElement valueElement, JsonDeserializationContext context) {
            return context.deserialize(valueElement, valueClass);
        }

        HashMap<String, V> createMap() {
            return new HashMap<>();
        }
    }

    /**
     * Differs only in createMap, so ColorMap fields get a ColorMap. createMap's return type
     * requires ColorMap to be a HashMap<String,String>.
     */
    static class ColorMapAdapter extends MapAdapter<String> {
        public ColorMapAdapter() {
            super(String.class);
        }

        HashMap<String, String> createMap() {
            return new ColorMap();
        }
    }

    /**
     * Same as ColorMapAdapter, but for ResourceUrlMap fields.
     */
    static class ResourceUrlMapAdapter extends MapAdapter<String> {
        public ResourceUrlMapAdapter() {
            super(String.class);
        }

        HashMap<String, String> createMap() {
            return new ResourceUrlMap();
        }
    }

    /**
     * Values are deserialized as Image through the context, and the result is an ImageMap.
     */
    static class ImageMapAdapter extends MapAdapter<Image> {
        public ImageMapAdapter() {
            super(Image.class);
        }

        HashMap<String, Image> createMap() {
            return new ImageMap();
        }
    }
}
