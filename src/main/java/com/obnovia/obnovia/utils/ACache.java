/*
 * Stores and loads JSON objects as UTF-8 text files in a folder inside the app's cache directory,
 * one file per key; each write replaces the whole file.
 */
package com.obnovia.obnovia.utils;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * A file cache under the app's cache directory: each key is one file holding a JSON object.
 */
public class ACache {
    private final File cacheDir;

    private ACache(File cacheDir) {
        this.cacheDir = cacheDir;
    }

    public static ACache get(Context context) {
        return new ACache(new File(context.getCacheDir(), "ACache"));
    }

    public void put(String key, JSONObject value) {
        // The folder is created on each write, since it may not exist yet or may have been
        // cleared.
        cacheDir.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(cacheDir, key))) {
            out.write(value.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // A failed write is only printed, so the caller cannot tell it apart from success.
            e.printStackTrace();
        }
    }

    /** Returns null when nothing readable is stored under the key. */
    public JSONObject getAsJSONObject(String key) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                new FileInputStream(new File(cacheDir, key)), StandardCharsets.UTF_8))) {
            // JSONObject.toString emits no line breaks, so the first line holds the whole object;
            // an empty file gives null here, and a missing file or bad JSON gives null through the
            // catch.
            String text = reader.readLine();
            return text == null ? null : new JSONObject(text);
        } catch (IOException | JSONException e) {
            return null;
        }
    }
}
