// Stand-in for the ExoPlayer v1 library (not served by any registry): only the members the app calls.
// No cue ever reaches it (the DemoPlayer stand-in reads no captions), so it draws nothing.
package com.google.android.exoplayer.text;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.List;

public class SubtitleLayout extends View {

    public static final float DEFAULT_TEXT_SIZE_FRACTION = 0.0533f;

    public SubtitleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCues(List<Cue> cues) {
    }

    public void setStyle(CaptionStyleCompat style) {
    }

    public void setFractionalTextSize(float fractionOfHeight) {
    }
}
