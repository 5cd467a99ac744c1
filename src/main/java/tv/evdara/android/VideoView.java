/*
 * Two states are kept: mCurrentState is what the MediaPlayer is doing, and mTargetState is what
 * callers asked for. start(), pause() and seekTo() act on the player only once it is prepared;
 * before that they just record the request, which onPrepared then applies. openVideo always
 * releases the old player and builds a new one. The surface callbacks attach or detach the picture
 * at any time without touching playback.
 */
package tv.evdara.android;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

import tv.evdara.tv.tvchannel;

/**
 * The live-TV view of activity_video_player: plays mUri with android.media.MediaPlayer. The stream
 * opens as soon as a path is set and starts once prepared unless paused; the picture goes to this
 * view's surface whenever that exists, so sound does not wait for the surface.
 */
public class VideoView extends AbstractVideoView implements SurfaceHolder.Callback,
		MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
		MediaPlayer.OnBufferingUpdateListener {

	private static final String TAG = "VideoView";
	private MediaPlayer mMediaPlayer;

	public VideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		getHolder().addCallback(this);
	}

	/**
	 * Call this after the view is in its layout: the overlay is added to this view's parent, and a
	 * missing or non-ViewGroup parent leaves it unattached.
	 */
	public void setMediaController(MediaController controller) {
		mMediaController = controller;
		controller.setAnchorView((View) getParent());
	}

	/**
	 * Shows the channel's number, name and current programme in the overlay.
	 */
	@Override
	public void updateChannelInfo(tvchannel ch) {
		// With no overlay or no channel, the texts stay as they are. A channel without a current
		// programme gets an empty programme line.
		if (mMediaController == null || ch == null)
			return;
		((TextView) mMediaController.findViewById(R.id.mediacontroller_tvchanelnumber)).setText(ch.number);
		((TextView) mMediaController.findViewById(R.id.mediacontroller_tvchanelname)).setText(ch.name);
		((TextView) mMediaController.findViewById(R.id.mediacontroller_tvbroadcastname))
				.setText(ch.current != null ? ch.current.title : "");
	}

	@Override
	public void openVideo() {
		if (mUri == null)
			return;
		// Releasing while keeping the target lets a new path replace the running stream and still
		// start as requested.
		release(false);
		try {
			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.setOnPreparedListener(this);
			mMediaPlayer.setOnVideoSizeChangedListener(this);
			mMediaPlayer.setOnCompletionListener(this);
			mMediaPlayer.setOnErrorListener(this);
			mMediaPlayer.setOnBufferingUpdateListener(this);
			// Reset so the old stream's buffering figure is not reported for the new one.
			mCurrentBufferPercentage = 0;
			mMediaPlayer.setDataSource(getContext(), mUri);
			// mSurfaceHolder is null before the surface exists; the player then plays sound only,
			// until surfaceCreated attaches the picture.
			mMediaPlayer.setDisplay(mSurfaceHolder);
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mMediaPlayer.setScreenOnWhilePlaying(true);
			mMediaPlayer.prepareAsync();
			mCurrentState = STATE_PREPARING;
		} catch (IOException | IllegalArgumentException e) {
			Log.w(TAG, "Unable to open " + mUri, e);
			// The player stays allocated, but the ERROR state keeps isInPlaybackState false, so no
			// call reaches the player.
			mCurrentState = STATE_ERROR;
			mTargetState = STATE_ERROR;
		}
	}

	/**
	 * Ends playback and forgets the target state.
	 */
	@Override
	public void stopPlayback() {
		release(true);
	}

	/**
	 * Stops the player but keeps the target state, so openVideo() starts the stream as before.
	 */
	@Override
	public void stopPlayer() {
		release(false);
	}

	@Override
	protected void release(boolean clearTargetState) {
		if (mMediaPlayer != null) {
			mMediaPlayer.reset();
			mMediaPlayer.release();
			mMediaPlayer = null;
			mCurrentState = STATE_IDLE;
			if (clearTargetState)
				mTargetState = STATE_IDLE;
		}
	}

	@Override
	protected boolean isInPlaybackState() {
		// True only once onPrepared has run for the current player and no error has come since.
		return mMediaPlayer != null && mCurrentState != STATE_ERROR
				&& mCurrentState != STATE_IDLE && mCurrentState != STATE_PREPARING;
	}

	@Override
	public boolean onKeyDownFix(int keyCode, KeyEvent event) {
		return onTVKeyDown(keyCode, event);
	}

	@Override
	public void toggleMediaControlsVisibility() {
		if (mMediaController == null)
			return;
		if (mMediaController.isShowing())
			mMediaController.hide();
		else
			mMediaController.show();
	}

	@Override
	public void start() {
		if (isInPlaybackState()) {
			mMediaPlayer.start();
			mCurrentState = STATE_PLAYING;
		}
		// Recorded even before the stream is prepared, so onPrepared starts it.
		mTargetState = STATE_PLAYING;
	}

	@Override
	public void pause() {
		// Only a playing stream is paused, but the PAUSED target still keeps a preparing stream
		// from starting.
		if (isInPlaybackState() && mMediaPlayer.isPlaying()) {
			mMediaPlayer.pause();
			mCurrentState = STATE_PAUSED;
		}
		mTargetState = STATE_PAUSED;
	}

	@Override
	public long getCurrentPosition() {
		return isInPlaybackState() ? mMediaPlayer.getCurrentPosition() : 0;
	}

	@Override
	public long getDuration() {
		return isInPlaybackState() ? mMediaPlayer.getDuration() : -1;
	}

	/**
	 * Before the stream is prepared the position is kept and applied once it is.
	 */
	@Override
	public void seekTo(long ms) {
		if (isInPlaybackState()) {
			mMediaPlayer.seekTo((int) ms);
			// Clearing the pending seek matters for onPrepared. seekTo(5000) while preparing
			// stores 5000; onPrepared, with the state already PREPARED, then calls seekTo(5000)
			// again, which now seeks and clears it. A value of 0 means no seek is pending.
			mSeekWhenPrepared = 0;
		} else {
			mSeekWhenPrepared = ms;
		}
	}

	@Override
	public boolean isPlaying() {
		return isInPlaybackState() && mMediaPlayer.isPlaying();
	}

	@Override
	public int getBufferPercentage() {
		return mMediaPlayer != null ? mCurrentBufferPercentage : 0;
	}

	@Override
	public void setVolume(float leftVolume, float rightVolume) {
		if (mMediaPlayer != null)
			mMediaPlayer.setVolume(leftVolume, rightVolume);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Set before the seek and start below, because both need isInPlaybackState to be true.
		mCurrentState = STATE_PREPARED;
		if (mSeekWhenPrepared != 0)
			seekTo(mSeekWhenPrepared);
		if (mTargetState != STATE_PAUSED)
			start();
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		mVideoWidth = width;
		mVideoHeight = height;
		// A 0 width or height means the size is not known yet; the old ratio is kept, which also
		// avoids dividing by zero. For example, 1280×720 gives about 1.778.
		if (width != 0 && height != 0) {
			mVideoAspectRatio = (float) width / height;
			// Sizes the surface buffer to the stream; requestLayout then measures the view again.
			getHolder().setFixedSize(width, height);
			requestLayout();
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		mCurrentState = STATE_PLAYBACK_COMPLETED;
		mTargetState = STATE_PLAYBACK_COMPLETED;
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.w(TAG, "Error " + what + "," + extra + " playing " + mUri);
		mCurrentState = STATE_ERROR;
		mTargetState = STATE_ERROR;
		// Returning true tells MediaPlayer the error is handled, so onCompletion is not called for
		// it.
		return true;
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		mCurrentBufferPercentage = percent;
	}

	/**
	 * A view that leaves the window (the activity opens a new one) stops its stream.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		release(true);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Kept so that a later openVideo gives the new player this surface.
		mSurfaceHolder = holder;
		if (mMediaPlayer != null)
			mMediaPlayer.setDisplay(holder);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Detaching the display keeps the player from drawing to a dead surface while the sound
		// goes on.
		mSurfaceHolder = null;
		if (mMediaPlayer != null)
			mMediaPlayer.setDisplay(null);
	}
}
