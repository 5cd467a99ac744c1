// Stand-in for the ExoPlayer v1 library (not served by any registry): only the members the app calls.
package com.google.android.exoplayer;

public abstract class MediaCodecTrackRenderer {

    public static class DecoderInitializationException extends Exception {

        public String decoderName;
        public String mimeType;
        public boolean secureDecoderRequired;
    }
}
