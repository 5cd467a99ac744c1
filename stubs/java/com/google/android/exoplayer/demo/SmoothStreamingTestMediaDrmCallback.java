// Stand-in for the ExoPlayer v1 demo app (not served by any registry): only the members the app calls.
package com.google.android.exoplayer.demo;

public class SmoothStreamingTestMediaDrmCallback {
}
