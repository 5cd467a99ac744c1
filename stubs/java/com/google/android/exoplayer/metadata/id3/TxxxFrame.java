// Stand-in for the ExoPlayer v1 library (not served by any registry): only the members the app calls.
package com.google.android.exoplayer.metadata.id3;

public class TxxxFrame extends Id3Frame {

    public String description;
    public String value;
}
