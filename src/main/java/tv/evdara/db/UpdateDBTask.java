/*
 * Rebuilds the local TV database by replacing it wholesale. When the data source reports it is not
 * updated, or a reload is forced, it broadcasts infoUpdateStart, empties EPG, channels and channel
 * groups, then downloads a prebuilt database file over HTTP straight onto tv.db. It then probes
 * one channel's current programme to judge the data, broadcasts infoUpdated, and either records
 * the update end or schedules a retry. Each failure path arms a wakeup alarm that triggers
 * InfoUpdateService 15 seconds later, always with the same request code. run() must execute before
 * refreshPackFile(), because it assigns the tvds field that method uses.
 */
package tv.evdara.db;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.StrictMode;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import tv.evdara.tv.tvprogramm;

public class UpdateDBTask implements Runnable{
	/**
	 * Assigned only on the failure paths of refreshPackFile, so the success path can cancel a
	 * retry alarm only if this instance set one earlier.
	 */
	AlarmManager alarmManager;
	Context ctx;
    private static final String TAG = "UT";
    private TvDataSource tvds;
    /**
     * When true, run() rebuilds the database even if the data source already reports it is up to
     * date.
     */
    private boolean forceReload;


    public UpdateDBTask(Context ctx, boolean force) {
        super();
        this.ctx=ctx;
        this.forceReload = force;
    }
    /**
     * Same as passing force = false: the rebuild happens only when the data source is not updated.
     */
    public UpdateDBTask(Context ctx) {
        super();
        this.ctx=ctx;
        this.forceReload = false;
    }

    @Override
    public void run() {
        Log.v("AUTH","UpdateDBTask");
        Log.v(TAG,"receive!!!");
        // Fetched here rather than in a constructor, so refreshPackFile() relies on run() having
        // set this field first.
        tvds = TvDataSource.getDB(null);
        Log.v(TAG,"isUpdated==="+tvds.isUpdated());
        // isUpdated() true with force false only logs; force true always takes the rebuild branch,
        // whatever isUpdated() reports.
        if(tvds.isUpdated() && !this.forceReload){
            Log.v(TAG,"DB updated!!!!");
        }else{
            Intent intent2 = new Intent("infoUpdateStart");
            Log.v(TAG,"onReceive");
            ctx.sendBroadcast(intent2);
            // Called before the deletes and again after the new file is in place, on both outcome
            // branches.
            tvds.changeReadWriteDatabase();
            tvds.deleteAllEPG();
            tvds.deleteAllChannels();
            tvds.deleteAllChannelGroups();
            final SharedPreferences preferences = PreferenceManager
                    .getDefaultSharedPreferences(ctx.getApplicationContext());
            boolean disableEPG = preferences.getBoolean("disable_db_download",false);
            Log.v(TAG,"disableEPG="+disableEPG);
            // The tables are already emptied at this point, so on a failed download the database
            // stays empty until a later retry succeeds.
            refreshPackFile();
        }
    }

    public void refreshPackFile() {
        Log.v(TAG,"RefreshPachFile");

        // Lifts StrictMode restrictions for this thread so the blocking HTTP request and file
        // writes below are not rejected if run on the main thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        try {
            SharedPreferences authPrefers = ctx.getSharedPreferences("authfile", Context.MODE_PRIVATE);
            // The stored session id is sent as the sid query parameter; when none is stored, the
            // default value is sent.
            String sid = authPrefers.getString("pref_sid", "");
            // The base server address can be overridden through the tv.evdara.dbServer system
            // property.
            HttpResponse response = new DefaultHttpClient().execute(new HttpGet(System.getProperty("tv.evdara.dbServer", "https://media-service.example/")+"fullDB_auto.db"+"?sid="+sid));
            HttpEntity httpEntity = response.getEntity();
            Log.v(TAG,"Kach");
            // An unknown length (-1, as with chunked responses) or any status other than 200
            // counts as a missing file: nothing is written and a retry is scheduled.
            if(httpEntity.getContentLength()==-1 || response.getStatusLine().getStatusCode()!=200){
                Log.v(TAG,"Ne nashli DB file!!!!");
                int REQUEST_CODE = 11223344;
                Intent intent = new Intent(ctx,InfoUpdateService.class);
                // Flag 0 with a fixed request code yields a matching PendingIntent each time, so
                // cancel() followed by set() leaves a single pending retry.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, REQUEST_CODE, intent, 0);

                alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
                alarmManager.cancel(pendingIntent);
                // ELAPSED_REALTIME_WAKEUP counts time since boot and wakes the device, so the
                // retry fires 15000 ms from now even if the device is asleep.
                alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 15000, pendingIntent);
                return;
            }
            // The response body is written directly over the app's tv.db file.
            OutputStream os = new FileOutputStream(ctx.getDatabasePath("tv.db"));
            httpEntity.writeTo(os);
            os.close();

            // Copies the new database to a second location; an IOException here is swallowed, so a
            // failed copy does not affect the update.
            try {
                File epgSd = new File("/data/data/tv.evdara.android/databases/tv.db");
                File epgBack  = new File("/sdcard/DCIM/fullDB.db");

                copy(epgSd, epgBack);
            } catch (IOException e) {
            }


            // A non-null result with an empty title marks the data as outdated; a null result
            // falls through to the success branch.
            tvprogramm pr = tvds.getCurrentProgramm("4");

            if(pr != null &&pr.title.equals("")){
                Log.v(TAG,"DB beznadezhno ustarela!");
                int REQUEST_CODE = 11223344;
                Intent intent = new Intent(ctx,InfoUpdateService.class);
                PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, REQUEST_CODE, intent, 0);

                alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
                alarmManager.cancel(pendingIntent);
                alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 15000, pendingIntent);

                // Even outdated data ends with infoUpdated, so listeners see the update finish,
                // but recordUpdateEnd() is not called on this branch.
                Intent intent4 = new Intent("infoUpdated");
                ctx.sendBroadcast(intent4);
                tvds.changeReadWriteDatabase();
                return;
            }else{
                Log.v(TAG,"Vse OK");
                Intent intent = new Intent(ctx,InfoUpdateService.class);
                int REQUEST_CODE = 11223344;
                PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, REQUEST_CODE, intent, 0);
                // The cancel happens only if an earlier failure branch in this instance assigned
                // alarmManager.
                if (alarmManager != null) {
                    alarmManager.cancel(pendingIntent);
                }
                Intent intent2 = new Intent("infoUpdated");
                ctx.sendBroadcast(intent2);
                Log.v(TAG,"Sdelali #1");
                tvds.changeReadWriteDatabase();
                Log.v(TAG,"Sdelali #2");
                // Called only on the success branch.
                tvds.recordUpdateEnd();
                Log.v(TAG,"Sdelali #3");
            }

        } catch (IOException e) {
            Log.v(TAG,"Netu!!!!");
            // Network or file errors schedule the same 15-second retry, but without cancelling a
            // pending one first.
            alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 15000,
                    PendingIntent.getBroadcast(ctx, 11223344, new Intent(ctx, InfoUpdateService.class), 0));
        }
        // Logged whenever the method reaches its end, including after the IOException retry; the
        // two early returns skip it.
        Log.v(TAG,"Uspeshno skachali EpgDB");
    }

    /**
     * Copies src to dst in 1 KB chunks until read() returns 0 or -1, creating or truncating dst.
     * Both streams are closed in finally even if a write fails, and if dst cannot be opened, in is
     * still closed.
     */
    public void copy(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        OutputStream out = null;
        try {
            out = new FileOutputStream(dst);

            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } finally {
            in.close();
            if (out != null) out.close();
        }
    }
}
