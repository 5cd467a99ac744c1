// Stand-in for the ExoPlayer v1 demo app (not served by any registry): only the members the app calls.
package com.google.android.exoplayer.demo.player;

import android.content.Context;
import android.net.Uri;

public class HlsRendererBuilder implements DemoPlayer.RendererBuilder {

    private final Context context;
    private final String userAgent;
    private final String url;

    public HlsRendererBuilder(Context context, String userAgent, String url) {
        this.context = context;
        this.userAgent = userAgent;
        this.url = url;
    }

    @Override
    public Uri getUri() {
        // The user agent is unused; the demo's HLS builder sends it with its playlist and segment
        // requests.
        return Uri.parse(url);
    }
}
