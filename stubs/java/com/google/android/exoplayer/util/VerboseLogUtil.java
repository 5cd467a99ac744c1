// Stand-in for the ExoPlayer v1 library (not served by any registry): only the members the app calls.
package com.google.android.exoplayer.util;

public final class VerboseLogUtil {

    private static boolean enableAllTags;

    public static void setEnableAllTags(boolean enable) {
        enableAllTags = enable;
    }

    public static boolean areAllTagsEnabled() {
        return enableAllTags;
    }
}
