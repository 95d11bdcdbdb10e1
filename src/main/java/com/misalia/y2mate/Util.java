/*
 * Pure static helpers for the browser screen: classifying typed text as an address, choosing which
 * links leave the WebView, and reading the script that Task saved. The regexes are compiled once
 * and used with matches(), so the whole input must fit each pattern.
 */
package com.misalia.y2mate;

import android.content.Context;
import android.net.Uri;
import android.util.Patterns;

import java.util.regex.Pattern;

public class Util {
    private static final Pattern SCHEME = Pattern.compile("[a-zA-Z][a-zA-Z0-9+.-]*://\\S+");
    private static final Pattern MEDIA = Pattern.compile(".*\\.(mp3|mp4|m4a|webm)");

    /** True when the typed text is an address already: it has a scheme, or it is a host name with a dot. */
    public static boolean isLikeUrl(String text) {
        return SCHEME.matcher(text).matches() || Patterns.WEB_URL.matcher(text).matches();
    }

    /** True for a link that the WebView can't show as a page: another scheme than http(s), or a media file. */
    public static boolean isUseBrowserOpen(String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        // A null scheme, as in text with no colon, also lands here and returns true.
        if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
            return true;
        }
        String path = uri.getPath();
        return path != null && MEDIA.matcher(path.toLowerCase()).matches();
    }

    /** The widget script that Task stored, or null while no fetch has succeeded. */
    public static String readY2mateJs(Context context) {
        return context.getSharedPreferences(Task.PREFS, Context.MODE_PRIVATE).getString(Task.KEY_JS, null);
    }
}
