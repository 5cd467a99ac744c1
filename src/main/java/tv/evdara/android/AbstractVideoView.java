/*
 * Abstract SurfaceView base for a video player; subclasses supply the player lifecycle (openVideo,
 * release, start, pause, seeking, key handling). It holds the state those subclasses share: native
 * video size, current and target playback states, the seek-on-prepare position and capability
 * flags. setVideoURI hands off to openVideo, suspend and resume drive release and openVideo
 * through the state fields, and setVideoLayout sizes the view from the video and the screen.
 * Remote keys and the back-press runnable go to the activity field's tvMgr and mainMenu, so that
 * field must be assigned before they are used.
 */
package tv.evdara.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import tv.evdara.tv.tvchannel;

public abstract class AbstractVideoView extends SurfaceView implements
		MediaController.MediaPlayerControl {

	public MediaController getmMediaController() {
		return mMediaController;
	}

	public void setmMediaController(MediaController mMediaController) {
		this.mMediaController = mMediaController;
	}

	public VideoPlayerActivity activity;
	public boolean notShowPanel = false;

	public AbstractVideoView(Context context) {
		super(context);
		Log.v("TVManager", "VideoView2");
	}

	public AbstractVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public AbstractVideoView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		Log.v("TVManager", "VideoView3");
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// getDefaultSize returns the spec size in EXACTLY and AT_MOST modes, so the native video
		// size (0 until set) counts only when the parent leaves a dimension UNSPECIFIED.
		int width = getDefaultSize(mVideoWidth, widthMeasureSpec);
		int height = getDefaultSize(mVideoHeight, heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	public static final int VIDEO_LAYOUT_ORIGIN = 0;
	public static final int VIDEO_LAYOUT_SCALE = 1;
	public static final int VIDEO_LAYOUT_STRETCH = 2;
	public static final int VIDEO_LAYOUT_ZOOM = 3;

	/**
	 * Sizes the view's LayoutParams from display metrics and a ratio, while the surface buffer
	 * keeps the native video size, so the layout does the scaling; needs activity set and
	 * getLayoutParams non-null, and records the chosen layout and ratio.
	 */
	public void setVideoLayout(int layout, float aspectRatio) {
		ViewGroup.LayoutParams lp = getLayoutParams();
		DisplayMetrics disp = activity.getResources().getDisplayMetrics();

		int windowWidth = disp.widthPixels;
		int windowHeight = disp.heightPixels;
		float windowRatio = (float) windowWidth / windowHeight;
		float videoRatio;
		// A ratio of 0.01 or less, including the default 0, means use the video's own aspect
		// ratio.
		if (aspectRatio <= 0.01f) {
			videoRatio = mVideoAspectRatio;
		} else {
			videoRatio = aspectRatio;
		}

		mSurfaceHeight = mVideoHeight;
		mSurfaceWidth = mVideoWidth;
		// ORIGIN applies only when the video is smaller than the window in both dimensions,
		// keeping native height and deriving width, e.g. 640x480 at 4:3 stays roughly 640x480;
		// larger videos fall to the last branch.
		if (layout == VIDEO_LAYOUT_ORIGIN && mSurfaceWidth < windowWidth
				&& mSurfaceHeight < windowHeight) {
			lp.width = (int) (mSurfaceHeight * videoRatio);
			lp.height = mSurfaceHeight;
		} else if (layout == VIDEO_LAYOUT_ZOOM) {
			// ZOOM fills and crops: on 1920x1080 (ratio 1.78) a 4:3 video (1.33) gets width 1920
			// and height 1920/1.33 = 1440.
			lp.width = (windowRatio > videoRatio) ? windowWidth
					: (int) (windowHeight * videoRatio);
			lp.height = (windowRatio < videoRatio) ? windowHeight
					: (int) (windowWidth / videoRatio);
		} else {
			// SCALE, unknown values and oversized ORIGIN fit inside the window keeping the ratio:
			// the same 4:3 video gets 1080*1.33 = 1440 by 1080; STRETCH takes the full window and
			// ignores the ratio.
			boolean full = layout == VIDEO_LAYOUT_STRETCH;
			lp.width = (full || windowRatio < videoRatio) ? windowWidth
					: (int) (windowHeight * videoRatio);
			lp.height = (full || windowRatio > videoRatio) ? windowHeight
					: (int) (windowWidth / videoRatio);
		}
		setLayoutParams(lp);
		getHolder().setFixedSize(mSurfaceWidth, mSurfaceHeight);
		mVideoLayout = layout;
		mAspectRatio = aspectRatio;

	}

	/**
	 * Hides the navigation bar and dims the system bars (LOW_PROFILE) together. Does nothing
	 * below API 15.
	 */
	public void hideSystemUi() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			int newUiOptions = SYSTEM_UI_FLAG_HIDE_NAVIGATION;
			setSystemUiVisibility(newUiOptions);

			newUiOptions |= View.SYSTEM_UI_FLAG_LOW_PROFILE;
			setSystemUiVisibility(newUiOptions);
		}
	}

	public boolean isValid() {
		// False rather than an exception when no holder has been assigned yet.
		return (mSurfaceHolder != null && mSurfaceHolder.getSurface().isValid());
	}

	public void initVideoView(Context ctx) {

	}

	public void setVideoPath(String path) {
		setVideoURI(Uri.parse(path));
	}

	public void setVideoURI(Uri uri) {
		mUri = uri;
		// A new source starts from the beginning, dropping any seek pending from the previous one.
		mSeekWhenPrepared = 0;
		Log.v("VOPT", "a setVideoURI");
		openVideo();
	}

	public abstract void stopPlayback();

	abstract public void openVideo();

	public abstract boolean onKeyDownFix(int keyCode, KeyEvent event);

	public abstract void stopPlayer();

	protected static final int STATE_ERROR = -1;
	protected static final int STATE_IDLE = 0;
	protected static final int STATE_PREPARING = 1;
	protected static final int STATE_PREPARED = 2;
	protected static final int STATE_PLAYING = 3;
	protected static final int STATE_PAUSED = 4;
	protected static final int STATE_PLAYBACK_COMPLETED = 5;
	protected static final int STATE_SUSPEND = 6;
	protected static final int STATE_RESUME = 7;
	protected static final int STATE_SUSPEND_UNSUPPORTED = 8;

	protected Uri mUri;
	int mVideoWidth;
	int mVideoHeight;
	float mVideoAspectRatio;
	int mSurfaceWidth;
	int mSurfaceHeight;
	protected MediaController mMediaController;
	protected long mSeekWhenPrepared;
	protected int mCurrentBufferPercentage;
	protected int mCurrentState = STATE_IDLE;
	protected int mTargetState = STATE_IDLE;

	protected float mAspectRatio = 0f;
	protected int mVideoLayout = VIDEO_LAYOUT_SCALE;

	public SurfaceHolder mSurfaceHolder = null;
	protected long mDuration;
	protected boolean mCanPause = true;
	protected boolean mCanSeekBack = true;
	protected boolean mCanSeekForward = true;
	boolean startFromTimeshift = false;
	int START_TO_TIMESHIFT_DELAY = 62000;
	Dialog dialog = null;
	public long lastBackPressed = 0;

	public class BackRunnable implements Runnable {

		public String url;

		@Override
		public void run() {
			// Double-press check: if lastBackPressed was within 1000 ms, e.g. 800 ms ago, an exit
			// dialog appears whose OK kills the process; at 1200 ms, or with it still 0, the top
			// main menu opens. Both paths reset it to 0.
			if (System.currentTimeMillis() - lastBackPressed < 1000) {
				lastBackPressed = 0;

				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setMessage(getResources().getString(R.string.exit_warning)).setCancelable(true)
						.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								android.os.Process.killProcess(android.os.Process.myPid());
							}
						}).setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

							}
						});
				AlertDialog alert = builder.create();
				alert.show();

			} else {
				lastBackPressed = 0;
				activity.mainMenu.showTopMainMenu();
			}
		}
	}

	public void showControls() {
		if (mMediaController != null)
			mMediaController.show();
	}

	public void hideControls() {
		Log.v("VMM", "HideControls");
		if (mMediaController != null)
			mMediaController.hide();
	}

	public void setVisualTVChannelNumber(String name){
		if (mMediaController != null)
			mMediaController.setTVChannelNumber(name);
	}
	
	public void setVideoVisibility(boolean val) {
		Log.v("REFAC", "setVideoVisibility");
		View temp = this.findViewById(R.id.surface_view);
		if (val)
			temp.setVisibility(View.VISIBLE);
		else
			temp.setVisibility(View.INVISIBLE);

	}

	public abstract void toggleMediaControlsVisibility();

	public void switchToFullScreen() {
		if (mMediaController != null)
			mMediaController.hide();
	}

	/**
	 * Acts only in a playback state: releases without clearing the target state and sets
	 * STATE_SUSPEND_UNSUPPORTED, the state resume reopens from.
	 */
	public void suspend() {
		if (isInPlaybackState()) {
			release(false);
			mCurrentState = STATE_SUSPEND_UNSUPPORTED;
		}
	}

	public void resume() {
		// With no surface and STATE_SUSPEND only the wish to resume is recorded; other states
		// besides SUSPEND_UNSUPPORTED do nothing.
		if (mSurfaceHolder == null && mCurrentState == STATE_SUSPEND) {
			mTargetState = STATE_RESUME;
		} else if (mCurrentState == STATE_SUSPEND_UNSUPPORTED) {
			Log.v("VOPT", "resume");
			openVideo();
		}
	}

	public int getVideoWidth() {
		return mVideoWidth;
	}

	public int getVideoHeight() {
		return mVideoHeight;
	}

	public float getVideoAspectRatio() {
		return mVideoAspectRatio;
	}

	protected abstract boolean isInPlaybackState();

	protected abstract void release(boolean clearTargetState);

	@Override
	public abstract void pause();

	@Override
	public abstract void start();

	@Override
	public abstract long getCurrentPosition();

	@Override
	public abstract long getDuration();

	@Override
	public abstract void seekTo(long i);

	@Override
	public abstract boolean isPlaying();

	@Override
	public abstract int getBufferPercentage();

	@Override
	public boolean canPause() {
		return mCanPause;
	}

	@Override
	public boolean canSeekBackward() {
		return mCanSeekBack;
	}

	@Override
	public boolean canSeekForward() {
		return mCanSeekForward;
	}

	public abstract void setVolume(float leftVolume, float rightVolume);

	public abstract void updateChannelInfo(tvchannel ch);

	/**
	 * Casts getContext to VideoPlayerActivity, so the view must be hosted by that activity.
	 */
	private Runnable savePauseState = new Runnable() {
		public void run() {
			startFromTimeshift = true;
			((VideoPlayerActivity) (getContext())).setLiveIndicator(false);
		}
	};
	private Handler mHandler = new Handler();

	long reserveUnixTime;
	
	DialogInterface.OnKeyListener numberKeyListener;
	
	/**
	 * Up and down step channels with goFromGroup set, left enters or moves within timeshift, right
	 * leaves it, digits build a channel number that Enter or centre completes.
	 */
	public boolean onTVKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
			activity.mainMenu.goFromGroup = true;
			activity.tvMgr.channelPrev();
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
			activity.mainMenu.goFromGroup = true;
			activity.tvMgr.channelNext();
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
			if (activity.tvMgr.IsTimeshift()) {
				// step the timeshift position back by one minute
				activity.tvMgr.loadTimeshiftURL(
						activity.tvMgr.getCurrentChannel().catchup,
						activity.tvMgr.getTimeshiftTime() - 60);
			} else {
				activity.showTimeShiftDialog();
			}
		}
        else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            activity.tvMgr.removeTimeshift();
            activity.tvMgr.switchChannelDelayed();
        }
        else {
				switch (keyCode) {
				case KeyEvent.KEYCODE_0:
					activity.tvMgr.addPressedNumber(0);
					break;
				case KeyEvent.KEYCODE_1:
					activity.tvMgr.addPressedNumber(1);
					break;
				case KeyEvent.KEYCODE_2:
					activity.tvMgr.addPressedNumber(2);
					break;
				case KeyEvent.KEYCODE_3:
					activity.tvMgr.addPressedNumber(3);
					break;
				case KeyEvent.KEYCODE_4:
					activity.tvMgr.addPressedNumber(4);
					break;
				case KeyEvent.KEYCODE_5:
					activity.tvMgr.addPressedNumber(5);
					break;
				case KeyEvent.KEYCODE_6:
					activity.tvMgr.addPressedNumber(6);
					break;
				case KeyEvent.KEYCODE_7:
					activity.tvMgr.addPressedNumber(7);
					break;
				case KeyEvent.KEYCODE_8:
					activity.tvMgr.addPressedNumber(8);
					break;
				case KeyEvent.KEYCODE_9:
					activity.tvMgr.addPressedNumber(9);
					break;
				case KeyEvent.KEYCODE_ENTER:
				case KeyEvent.KEYCODE_DPAD_CENTER:
					endNumberChannel();
					break;
				}

			}

        // Every key reaching here is reported handled, including ones no branch recognises.
        return true;
    }

    /**
     * With a typed number pending the switch happens at once; otherwise the channel list opens.
     */
    private void endNumberChannel(){
        if (activity.tvMgr.isInSwitchWaiting()){
            activity.mainMenu.goFromGroup=true;
            activity.tvMgr.enterChannelWithoutWait();
        }
        else{
            activity.mainMenu.showMainMenuChannels();
        }
    }

}
