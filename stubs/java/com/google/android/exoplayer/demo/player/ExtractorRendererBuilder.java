// Stand-in for the ExoPlayer v1 demo app (not served by any registry): only the members the app calls.
package com.google.android.exoplayer.demo.player;

import android.content.Context;
import android.net.Uri;

public class ExtractorRendererBuilder implements DemoPlayer.RendererBuilder {

    private final Context context;
    private final String userAgent;
    private final Uri uri;

    public ExtractorRendererBuilder(Context context, String userAgent, Uri uri) {
        this.context = context;
        this.userAgent = userAgent;
        this.uri = uri;
    }

    @Override
    public Uri getUri() {
        // The user agent is never used here, unlike in the demo's builder, which sends it with
        // every request.
        return uri;
    }
}
