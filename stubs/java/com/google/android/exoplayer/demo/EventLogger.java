// Stand-in for the ExoPlayer v1 demo app (not served by any registry): only the members the app calls.
package com.google.android.exoplayer.demo;

import android.os.SystemClock;
import android.util.Log;

import com.google.android.exoplayer.demo.player.DemoPlayer;

public class EventLogger implements DemoPlayer.Listener, DemoPlayer.InfoListener,
        DemoPlayer.InternalErrorListener {

    private static final String TAG = "EventLogger";

    private long sessionStartTimeMs;

    public void startSession() {
        sessionStartTimeMs = SystemClock.elapsedRealtime();
        Log.d(TAG, "start [0]");
    }

    @Override
    public void onStateChanged(boolean playWhenReady, int state) {
        // Prints the elapsed time in milliseconds and the raw state number, where the demo's
        // EventLogger prints seconds and the state's name.
        Log.d(TAG, "state [" + (SystemClock.elapsedRealtime() - sessionStartTimeMs) + ", "
                + playWhenReady + ", " + state + "]");
    }

    @Override
    public void onError(Exception e) {
        Log.e(TAG, "playerFailed [" + (SystemClock.elapsedRealtime() - sessionStartTimeMs) + "]", e);
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees,
            float pixelWidthHeightRatio) {
        Log.d(TAG, "videoSizeChanged [" + width + ", " + height + "]");
    }
}
