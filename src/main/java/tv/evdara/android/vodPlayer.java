/*
 * onCreate puts a SurfaceView on screen and starts preparing the player asynchronously.
 * surfaceCreated attaches the picture whenever the surface is ready, and onPrepared seeks and
 * starts. Both ways to end, completion and BACK, go through the overridden finish(). It reads the
 * player's position and duration into the result before onDestroy releases the player.
 */
package tv.evdara.android;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Plays a movie file (extra "url", titled "movieName") full screen with android.media.MediaPlayer,
 * from extra "position" (ms) when given. Subtitle extras are passed in but not shown. On finish,
 * by BACK or the end of the file, the result holds "position" and "duration" (ms) and, after the
 * end of the file, "end_by" = "playback_completion".
 */
public class vodPlayer extends Activity implements SurfaceHolder.Callback,
		MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {
	private static final String TAG = "vodPlayer";
	private MediaPlayer player;
	/**
	 * Null unless the file played to its end, so "end_by" is null after BACK.
	 */
	private String endBy;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getIntent().getStringExtra("movieName"));
		SurfaceView surface = new SurfaceView(this);
		surface.getHolder().addCallback(this);
		setContentView(surface);
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		try {
			player.setDataSource(this, Uri.parse(getIntent().getStringExtra("url")));
			// Returns at once; onPrepared runs when the file is ready.
			player.prepareAsync();
		} catch (IOException | IllegalArgumentException e) {
			// On failure nothing plays, but BACK still finishes with a result.
			Log.w(TAG, "Unable to open " + getIntent().getStringExtra("url"), e);
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// The position is in milliseconds and defaults to 0, the start of the file.
		mp.seekTo(getIntent().getIntExtra("position", 0));
		mp.start();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		endBy = "playback_completion";
		finish();
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	public void finish() {
		// Every finish() of this activity carries the result, whatever triggered it.
		Intent result = new Intent();
		result.putExtra("position", player.getCurrentPosition());
		result.putExtra("duration", player.getDuration());
		result.putExtra("end_by", endBy);
		setResult(RESULT_OK, result);
		super.finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Released only here, after finish() has read the position and duration.
		player.release();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		player.setDisplay(holder);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		player.setDisplay(null);
	}
}
