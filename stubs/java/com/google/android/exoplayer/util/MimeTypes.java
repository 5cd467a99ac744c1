// Stand-in for the ExoPlayer v1 library (not served by any registry): only the members the app calls.
package com.google.android.exoplayer.util;

public final class MimeTypes {

    public static boolean isVideo(String mimeType) {
        return mimeType.startsWith("video/");
    }

    public static boolean isAudio(String mimeType) {
        return mimeType.startsWith("audio/");
    }
}
