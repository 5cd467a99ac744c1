/*
 * execute() runs onPreExecute, then doInBackground on a worker thread for the GET. onPostExecute
 * then runs on the UI thread, closes the dialog and calls callBack with the body.
 */
package tv.evdara.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * GETs the first URL and hands the body to callBack on the UI thread, with gettedFromCache false
 * (nothing is cached). A failed request answers "" rather than null. The session cookie travels
 * through the process-wide CookieManager that VideoPlayerActivity installs. With
 * showProgressDialog set, a dialog with the progress text shows until the answer is handed over.
 */
public class HttpAsyncClient extends AsyncTask<String, Void, String> {
	private static final String TAG = "HttpAsyncClient";
	/**
	 * Must be set before execute(), because onPostExecute calls it without a null check.
	 */
	public HttpCallback callBack;
	/**
	 * Read in onPreExecute, so it counts only when set before execute().
	 */
	public boolean showProgressDialog = false;
	private Context context;
	private String progressText;
	private ProgressDialog dialog;

	public HttpAsyncClient(Context context, String progressText) {
		this.context = context;
		this.progressText = progressText;
	}

	@Override
	protected void onPreExecute() {
		if (showProgressDialog) {
			// execute() may be called off the UI thread, and only the UI thread may make a dialog.
			// The post runs before onPostExecute, which is posted to the same queue later.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					dialog = ProgressDialog.show(context, "", progressText, true);
				}
			});
		}
	}

	@Override
	protected String doInBackground(String... urls) {
		try {
			// Android's HTTP stack percent-encodes a space in the URL (the channel id is padded,
			// "channel=%2s"); the JDK's would send it raw and break the request line.
			HttpURLConnection conn = (HttpURLConnection) new URL(urls[0].replace(" ", "%20")).openConnection();
			try {
				// HttpURLConnection throws here for an error status such as 404, so that case also
				// answers "".
				InputStream in = conn.getInputStream();
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				// Reads in 8 KB chunks until read returns -1, the end of the body.
				byte[] buf = new byte[8192];
				for (int n; (n = in.read(buf)) != -1;) {
					body.write(buf, 0, n);
				}
				// The bytes are decoded as UTF-8, whatever charset the server names.
				return body.toString("UTF-8");
			} finally {
				// Runs on success and on failure alike, freeing the connection.
				conn.disconnect();
			}
		} catch (IOException e) {
			// Only urls[0] is fetched; any later URLs are ignored.
			Log.e(TAG, "GET " + urls[0] + " failed", e);
			return "";
		}
	}

	@Override
	protected void onPostExecute(String result) {
		// Null when showProgressDialog was false.
		if (dialog != null) {
			dialog.dismiss();
		}
		callBack.callBack(result, false);
	}
}
