/*
 * Stores one object as a JSON file named cacheName under cacheDir, using the given Gson and type
 * for both directions. write replaces the file's contents, read parses it back or returns null
 * when no file exists, and delete removes the file.
 */
package com.zenmebex.android.util;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.stream.JsonReader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Type;

public class JsonCache {
    private final File cacheDir;
    private final String cacheName;
    private final Type type;
    private final Gson gson;

    public JsonCache(Type type, Gson gson, File cacheDir, String cacheName) {
        this.type = type;
        this.gson = gson;
        this.cacheDir = cacheDir;
        this.cacheName = cacheName;
    }

    /**
     * Overwrites the whole file. IO errors are swallowed, and a failed write removes the partial
     * file so later reads return null.
     */
    public void write(Object object) {
        // FileWriter truncates an existing file, so each write fully replaces the previous
        // contents.
        File cacheFile = new File(cacheDir, cacheName);

        FileWriter writer = null;
        try {
            writer = new FileWriter(cacheFile);
            gson.toJson(object, writer);
            writer.flush();

        } catch (IOException | JsonIOException e) {
            cacheFile.delete();
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Returns null when the file is absent. The result is cast unchecked to T, so T must match the
     * type given to the constructor. Only FileNotFoundException is caught, so any exception Gson
     * throws while parsing reaches the caller.
     */
    public <T> T read() {
        T response = null;
        File cacheFile = new File(cacheDir, cacheName);
        if (cacheFile.isFile()) {
            JsonReader reader = null;
            try {
                reader = new JsonReader(new FileReader(cacheFile));
                response = gson.fromJson(reader, type);
            } catch (FileNotFoundException e) {
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
        return response;
    }

    public void delete() {
        File cacheFile = new File(cacheDir, cacheName);
        if (!cacheFile.delete()) {
            //TODO Log error
        }
    }
}
