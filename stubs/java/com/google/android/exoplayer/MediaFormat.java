// Stand-in for the ExoPlayer v1 library (not served by any registry): only the members the app calls.
package com.google.android.exoplayer;

public class MediaFormat {

    public static final int NO_VALUE = -1;

    public boolean adaptive;
    public String mimeType;
    public int width = NO_VALUE;
    public int height = NO_VALUE;
    public int channelCount = NO_VALUE;
    public int sampleRate = NO_VALUE;
    public String language;
    public int bitrate = NO_VALUE;
    public String trackId;
}
