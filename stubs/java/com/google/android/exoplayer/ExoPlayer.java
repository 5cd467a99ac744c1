// Stand-in for the ExoPlayer v1 library (not served by any registry): only the members the app calls.
package com.google.android.exoplayer;

public interface ExoPlayer {

    int STATE_READY = 4;
    int STATE_ENDED = 5;
}
