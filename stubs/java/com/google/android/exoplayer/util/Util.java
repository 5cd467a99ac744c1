// Stand-in for the ExoPlayer v1 library (not served by any registry): only the members the app calls.
package com.google.android.exoplayer.util;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import java.util.Locale;

public final class Util {

    public static final int SDK_INT = Build.VERSION.SDK_INT;

    public static final int TYPE_SS = 1;
    public static final int TYPE_HLS = 2;
    public static final int TYPE_OTHER = 3;

    public static String getUserAgent(Context context, String applicationName) {
        // Leaves out the app version and the ExoPlayerLib suffix that ExoPlayer's getUserAgent
        // adds.
        return applicationName + " (Linux;Android " + Build.VERSION.RELEASE + ")";
    }

    public static int inferContentType(String fileName) {
        fileName = fileName.toLowerCase(Locale.US);
        if (fileName.endsWith(".m3u8")) {
            return TYPE_HLS;
        }
        // A .mpd name gives TYPE_OTHER here, where ExoPlayer returns TYPE_DASH.
        return fileName.matches(".*\\.isml?(/manifest)?") ? TYPE_SS : TYPE_OTHER;
    }

    public static boolean isLocalFileUri(Uri uri) {
        String scheme = uri.getScheme();
        return TextUtils.isEmpty(scheme) || scheme.equals("file");
    }
}
