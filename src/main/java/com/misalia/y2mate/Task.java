/*
 * Downloads a script over HTTP on AsyncTask's background thread, then saves it on the main thread
 * under KEY_JS in the private PREFS preferences, where Util.readY2mateJs reads it back.
 * doInBackground returns the body as UTF-8 text, or null on any non-200 status or I/O failure.
 * onPostExecute writes only non-null results, so a failed fetch keeps whatever script an earlier
 * run stored. scriptUrl is a mutable static that is read when the fetch starts, so it must be set
 * before execute to take effect.
 */
package com.misalia.y2mate;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Fetches the download widget's script in the background and stores it for Util.readY2mateJs. */
public class Task extends AsyncTask<Void, Void, String> {
    /**
     * PREFS and KEY_JS are package-visible so Util reads the same file and key that onPostExecute
     * writes.
     */
    static final String PREFS = "y2mate";
    static final String KEY_JS = "y2mate_js";
    /** Where the script is served; a run or test here points it at the stand-in in stubs/. */
    public static String scriptUrl = "https://y2mate.video/widget.js";

    private final Context context;

    public Task(Context context) {
        this.context = context;
    }

    @Override
    protected String doInBackground(Void... voids) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(scriptUrl).openConnection();
            try {
                // Any status other than 200, such as 404, becomes an IOException, which the catch
                // below logs before returning null.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode());
                }
                try (InputStream in = connection.getInputStream()) {
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    // Copies the body in 8192-byte chunks until read returns -1. An empty body
                    // yields "", which is not null and so is still stored.
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        body.write(buffer, 0, n);
                    }
                    return new String(body.toByteArray(), StandardCharsets.UTF_8);
                }
            } finally {
                // Runs after the return value is built or an exception is thrown, releasing the
                // connection either way.
                connection.disconnect();
            }
        } catch (IOException e) {
            Log.e("Task", "widget script not fetched from " + scriptUrl, e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(String js) {
        // Skipping null keeps any earlier stored script. apply() updates the in-memory preferences
        // at once and writes to disk later, so readY2mateJs sees the new value right away.
        if (js != null) {
            this.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_JS, js).apply();
        }
    }
}
