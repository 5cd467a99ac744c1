// Stand-in for the ExoPlayer v1 demo app's DemoPlayer (not served by any registry), as this app
// customised it: only the members the app calls. No renderer is built: the stream URI from the
// RendererBuilder is played by android.media.MediaPlayer and there are no tracks to choose.
package com.google.android.exoplayer.demo.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Surface;

import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.metadata.id3.Id3Frame;
import com.google.android.exoplayer.text.Cue;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import tv.evdara.android.MediaController;

public class DemoPlayer implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public interface RendererBuilder {
        Uri getUri();
    }

    public interface Listener {
        void onStateChanged(boolean playWhenReady, int playbackState);
        void onError(Exception e);
        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees,
                float pixelWidthHeightRatio);
    }

    public interface InternalErrorListener {
    }

    public interface InfoListener {
    }

    public interface CaptionListener {
        void onCues(List<Cue> cues);
    }

    public interface Id3MetadataListener {
        void onId3Metadata(List<Id3Frame> id3Frames);
    }

    public static class PlayerControl {
        public boolean canSeekForward() {
            return true;
        }

        public boolean canSeekBackward() {
            return true;
        }
    }

    public static final int TRACK_DISABLED = -1;
    public static final int TYPE_VIDEO = 0;
    public static final int TYPE_AUDIO = 1;
    public static final int TYPE_TEXT = 2;

    private final Context context;
    private final MediaController mMediaController;
    private final RendererBuilder rendererBuilder;
    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private final PlayerControl playerControl = new PlayerControl();
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();

    private boolean prepared;
    private boolean playWhenReady;
    private long pendingPosition;
    private Surface surface;

    public DemoPlayer(Context context, MediaController mediaController, RendererBuilder rendererBuilder) {
        this.context = context;
        this.mMediaController = mediaController;
        this.rendererBuilder = rendererBuilder;
        // No video-size or buffering listener is set on the MediaPlayer, so listeners hear only
        // READY, ENDED and errors, and never onVideoSizeChanged; the demo's DemoPlayer reports
        // every playback state and video size.
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
    }

    public MediaController getmMediaController() {
        return mMediaController;
    }

    public PlayerControl getPlayerControl() {
        return playerControl;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    /**
     * This setter and the info, caption and metadata setters below drop their listener, so those
     * callbacks never fire, whereas the demo's DemoPlayer keeps each listener and calls it.
     */
    public void setInternalErrorListener(InternalErrorListener listener) {
    }

    public void setInfoListener(InfoListener listener) {
    }

    public void setCaptionListener(CaptionListener listener) {
    }

    public void setMetadataListener(Id3MetadataListener listener) {
    }

    public void setSurface(Surface surface) {
        this.surface = surface;
        mediaPlayer.setSurface(surface);
    }

    public void blockingClearSurface() {
        surface = null;
        mediaPlayer.setSurface(null);
    }

    public int getTrackCount(int type) {
        return 0;
    }

    public MediaFormat getTrackFormat(int type, int index) {
        return null;
    }

    public int getSelectedTrack(int type) {
        return TRACK_DISABLED;
    }

    public void setSelectedTrack(int type, int index) {
    }

    /**
     * Backgrounding only detaches the surface; the demo's DemoPlayer instead disables the video
     * track and restores that track when it returns to the foreground.
     */
    public void setBackgrounded(boolean backgrounded) {
        mediaPlayer.setSurface(backgrounded ? null : surface);
    }

    public void prepare() {
        prepared = false;
        mediaPlayer.reset();
        try {
            mediaPlayer.setDataSource(context, rendererBuilder.getUri());
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            for (Listener listener : listeners) {
                listener.onError(new ExoPlaybackException(e));
            }
        }
    }

    /**
     * False only records the wish: a started MediaPlayer keeps playing and no listener is told,
     * whereas ExoPlayer pauses and reports the state change to its listeners.
     */
    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
        if (prepared && playWhenReady) {
            mediaPlayer.start();
        }
    }

    public void seekTo(long positionMs) {
        if (prepared) {
            mediaPlayer.seekTo((int) positionMs);
        } else {
            pendingPosition = positionMs;
        }
    }

    public void release() {
        mediaPlayer.release();
    }

    public long getCurrentPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : pendingPosition;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (pendingPosition > 0) {
            mp.seekTo((int) pendingPosition);
        }
        if (playWhenReady) {
            mp.start();
        }
        for (Listener listener : listeners) {
            listener.onStateChanged(playWhenReady, ExoPlayer.STATE_READY);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        for (Listener listener : listeners) {
            listener.onStateChanged(playWhenReady, ExoPlayer.STATE_ENDED);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        prepared = false;
        for (Listener listener : listeners) {
            listener.onError(new ExoPlaybackException("MediaPlayer error " + what + ", " + extra));
        }
        return true;
    }
}
