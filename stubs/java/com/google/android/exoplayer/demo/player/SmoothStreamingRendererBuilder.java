// Stand-in for the ExoPlayer v1 demo app (not served by any registry): only the members the app calls.
package com.google.android.exoplayer.demo.player;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer.demo.SmoothStreamingTestMediaDrmCallback;

public class SmoothStreamingRendererBuilder implements DemoPlayer.RendererBuilder {

    private final Context context;
    private final String userAgent;
    private final String url;
    private final SmoothStreamingTestMediaDrmCallback drmCallback;

    public SmoothStreamingRendererBuilder(Context context, String userAgent, String url,
            SmoothStreamingTestMediaDrmCallback drmCallback) {
        this.context = context;
        this.userAgent = userAgent;
        this.url = url;
        this.drmCallback = drmCallback;
    }

    @Override
    public Uri getUri() {
        // The user agent and DRM callback are unused, so protected streams get no license request,
        // unlike with the demo's builder.
        return Uri.parse(url);
    }
}
