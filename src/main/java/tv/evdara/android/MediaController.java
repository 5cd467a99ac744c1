/*
 * show() makes the overlay visible and schedules a hide on the main thread's Handler, cancelling
 * any hide already waiting. hide() makes it GONE and cancels the pending hide. TV mode fills the
 * overlay with a layout whose views VideoView and setTVChannelNumber look up by id, so those calls
 * need setTVMode(true) first.
 */
package tv.evdara.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.exoplayer.demo.player.DemoPlayer;

/**
 * The player's overlay. In TV mode it holds tvmediacontroller (channel number, name and current
 * programme) and, once anchored, lies over the video's container. show() makes it visible for a
 * while, show(0) until hide(). The players are driven elsewhere, so it has no playback buttons.
 */
public class MediaController extends FrameLayout {

	/**
	 * What a player offers its controls; times are in milliseconds.
	 */
	public interface MediaPlayerControl {
		void start();

		void pause();

		long getDuration();

		long getCurrentPosition();

		void seekTo(long pos);

		boolean isPlaying();

		int getBufferPercentage();

		boolean canPause();

		boolean canSeekBackward();

		boolean canSeekForward();
	}

	/**
	 * Milliseconds the overlay stays up after show().
	 */
	private static final int DEFAULT_TIMEOUT = 3000;
	public VideoPlayerActivity activity;
	/**
	 * Bound to the main looper, so the scheduled hide always runs on the UI thread.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final Runnable mFadeOut = new Runnable() {
		public void run() {
			hide();
		}
	};

	public MediaController(Context context) {
		super(context);
		// Starts hidden, so nothing shows until show() is called.
		setVisibility(View.GONE);
	}

	/**
	 * TV mode fills the overlay with the channel info layout; it is the only mode the app uses.
	 */
	public void setTVMode(boolean tvMode) {
		// Clearing first keeps repeated calls from stacking copies of the layout; false leaves the
		// overlay empty.
		removeAllViews();
		if (tvMode) {
			LayoutInflater.from(getContext()).inflate(R.layout.tvmediacontroller, this);
		}
	}

	/**
	 * Puts the overlay into anchor when it is a ViewGroup; anything else (or null) leaves it
	 * unattached.
	 */
	public void setAnchorView(View anchor) {
		// Call this once: ViewGroup.addView throws when the overlay already has a parent.
		if (anchor instanceof ViewGroup) {
			((ViewGroup) anchor).addView(this);
		}
	}

	/**
	 * The overlay has no playback buttons, so it keeps no player.
	 */
	public void setMediaPlayer(DemoPlayer player) {
	}

	public void show() {
		show(DEFAULT_TIMEOUT);
	}

	public void show(int timeout) {
		setVisibility(View.VISIBLE);
		// Cancelling first restarts the timer: show() at 0 ms and again at 2000 ms hides the
		// overlay at 5000 ms, not at 3000 ms.
		mHandler.removeCallbacks(mFadeOut);
		if (timeout != 0) {
			mHandler.postDelayed(mFadeOut, timeout);
		}
	}

	public void hide() {
		setVisibility(View.GONE);
		mHandler.removeCallbacks(mFadeOut);
	}

	public boolean isShowing() {
		return getVisibility() == View.VISIBLE;
	}

	/**
	 * Shows a channel number while it is typed, e.g. "--1". Needs TV mode.
	 */
	public void setTVChannelNumber(String number) {
		((TextView) findViewById(R.id.mediacontroller_tvchanelnumber)).setText(number);
	}
}
