/*
 * Runs a full-screen TV player that ties a channel manager (TVManager), an on-screen
 * MediaController and two playback paths together: a native VideoView path, and a DemoPlayer
 * (ExoPlayer) path built by preparePlayer. Lifecycle callbacks drive the flow. onCreate builds
 * views, managers and the billing binding. onResume applies the saved language, rebuilds the main
 * menu, registers broadcast receivers, starts the clock timer and resumes the last channel;
 * onPause undoes the receivers and the timer. Remote keys, touch gestures and on-screen buttons
 * end in TVManager calls or in shared volume, brightness and timeshift-offset fields that several
 * handlers read and write. Login, EPG database updates, balance polling and mail arrive through
 * callbacks and broadcasts that update the UI.
 */
package tv.evdara.android;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.exoplayer.AspectRatioFrameLayout;
import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecTrackRenderer;
import com.google.android.exoplayer.MediaCodecUtil;
import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.audio.AudioCapabilities;
import com.google.android.exoplayer.audio.AudioCapabilitiesReceiver;
import com.google.android.exoplayer.demo.EventLogger;
import com.google.android.exoplayer.demo.SmoothStreamingTestMediaDrmCallback;
import com.google.android.exoplayer.demo.player.DemoPlayer;
import com.google.android.exoplayer.demo.player.ExtractorRendererBuilder;
import com.google.android.exoplayer.demo.player.HlsRendererBuilder;
import com.google.android.exoplayer.demo.player.SmoothStreamingRendererBuilder;
import com.google.android.exoplayer.drm.UnsupportedDrmException;
import com.google.android.exoplayer.metadata.id3.GeobFrame;
import com.google.android.exoplayer.metadata.id3.Id3Frame;
import com.google.android.exoplayer.metadata.id3.PrivFrame;
import com.google.android.exoplayer.metadata.id3.TxxxFrame;
import com.google.android.exoplayer.text.CaptionStyleCompat;
import com.google.android.exoplayer.text.Cue;
import com.google.android.exoplayer.text.SubtitleLayout;
import com.google.android.exoplayer.util.DebugTextViewHelper;
import com.google.android.exoplayer.util.MimeTypes;
import com.google.android.exoplayer.util.Util;
import com.google.android.exoplayer.util.VerboseLogUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.perm.kate.api.Api;

import io.vov.vitamio.LibsChecker;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

import tv.evdara.db.TvDataSource;
import tv.evdara.db.UpdateDBTask;
import tv.evdara.other.Mail;
import tv.evdara.other.MailManager;
import tv.evdara.other.Movie;
import tv.evdara.other.movieFile;
import tv.evdara.tv.TVManager;
import tv.evdara.tv.TVParser;
import tv.evdara.tv.tvcategory;
import tv.evdara.tv.tvchannel;
import tv.evdara.utils.Auth;
import tv.evdara.utils.HttpAsyncClient;
import tv.evdara.utils.HttpCallback;

/**
 * Implements the surface, click, DemoPlayer and audio-capability callbacks itself, so one object
 * receives events from both playback paths and from the surface holders it registers with.
 */
public class VideoPlayerActivity extends Activity 
implements SurfaceHolder.Callback, View.OnClickListener,
DemoPlayer.Listener, DemoPlayer.CaptionListener, DemoPlayer.Id3MetadataListener,
AudioCapabilitiesReceiver.Listener {

    public static final String CONTENT_ID_EXTRA = "content_id";
    public static final String CONTENT_TYPE_EXTRA = "content_type";
    public static final String PROVIDER_EXTRA = "provider";

    /**
     * Added to every track index to form a popup menu item id and subtracted again in
     * onTrackItemClick. Example: track 3 becomes item id 5 and maps back to 3.
     */
    private static final int ID_OFFSET = 2;
    private static final int MENU_GROUP_TRACKS = 1;

    public static final String appId = "YOUR_APP_ID";

    private static final String TAG = "VideoViewDemo";
    /**
     * One process-wide CookieManager that accepts cookies only from the server that set them.
     * onCreate installs it as the JVM default handler, and because it is static, later activity
     * instances find it already installed and keep the same cookie store.
     */
    private static final CookieManager defaultCookieManager;
    static {
        defaultCookieManager = new CookieManager();
        defaultCookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }

    private View shutterView;
    private AspectRatioFrameLayout videoFrame;
    public SurfaceView surfaceView;
    private TextView debugTextView;
    private TextView playerStateTextView;
    private SubtitleLayout subtitleLayout;
    private Button textButton;
    private Button videoButton;
    private Button audioButton;
    private Button retryButton;

    /**
     * Set when a new DemoPlayer is built or after a playback error. preparePlayer calls prepare()
     * only while this is true and clears it right after.
     */
    private boolean playerNeedsPrepare;

    /**
     * Position in ms captured by releasePlayer and passed to seekTo when preparePlayer builds the
     * next DemoPlayer; openInNative resets it to 0.
     */
    private long playerPosition;
    /**
     * When true, onPause only backgrounds the DemoPlayer instead of releasing it; toggled from the
     * audio popup.
     */
    private boolean enableBackgroundAudio;

    private String contentId;
    private String provider;

    private View debugRootView;

    private MediaController mediaController;
    private AudioCapabilitiesReceiver audioCapabilitiesReceiver;

    public static final String EXTRA_MESSAGE = "message";
    public static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    String SENDER_ID = "YOUR_SENDER_ID";

    /**
     * Selects the playback path in onCreate, switchToLastChannel, the resize button and
     * setCorrectResizeIcon. The aspect preference uses codes 0–3 in this mode and 4–6 otherwise.
     */
    public boolean VITAMIO_MODE = false;
    SSLContext sslContext = null;

    Account account = new Account();
    public MailManager mailMgr;
    public Auth auth;
    Movie mv = new Movie();

    public SurfaceView videoSurface;
    public DemoPlayer player;
    MediaPlayer oldPlayer;
    MediaController controller;
    public MainMenuDialog mainMenu;
    public VideoView mVideoView;

    public int contentType;
    public Uri contentUri;

    public FrameLayout frame;

    public boolean isOnWiFi = false;
    boolean afterWifi = false;

    AlertDialog alert;
    boolean isMute = false;

    GestureDetector gestureDetector;
    public String regid;

    public TVManager tvMgr;

    public tvchannel prevChannel;

    private TVParser tvParser = new TVParser();

    /**
     * Clock refresh period in ms used by setTime: one minute.
     */
    private int TIME_REFRESH_INTERVAL = 60000;
    private Timer timeTimer;
    /**
     * Seconds counted by UpdateToastTask while an EPG update runs; reset to 0 when the start
     * broadcast arrives.
     */
    int dbWaitSeconds = 0;

    public boolean isUpdating = false;
    public ProgressDialog waitUpdateDlg;
    /**
     * Pending seek in seconds built up by D-pad left/right presses, 15 s each. It is added to the
     * timeshift time when keyTimer fires and is then cleared to 0. The visual-time methods add it
     * to the displayed clock.
     */
    public int waitingTimeDiff;

    public int error_auth_count=0;

    /**
     * Volume kept as a float so that 0.4-step swipes accumulate between whole stream levels. Every
     * writer clamps it to 0..15 and truncates it with (int) before setting STREAM_MUSIC.
     */
    public float preciseSysVolume = 0;

    /**
     * Time in ms of the last swipe channel change, used to allow at most one change per 250 ms.
     */
    long lastScrollSwitch = 0;

    private DebugTextViewHelper debugViewHelper;

    Api api;
    /**
     * Screen brightness percentage driven by middle-third swipes; always clamped to 40..100 before
     * use.
     */
    int brightness = 50;

    boolean brightnessPopupHidden = true;
    int BRIGHTNESS_POPUP_TIME = 2000;

    ImageLoader imageLoader = ImageLoader.getInstance();
    private DisplayImageOptions options;

    PopupWindow brightnessPopup;
    TextView brightnessStatus;
    ProgressBar brightnessBar;
    Timer updBalance;
    /**
     * Static, so the series parent id and the episode position are shared by all instances of the
     * activity; playNextSeries reads both together with episodeIds.
     */
    static String vodParentID = new String();
    static int episodeIndex = 0;
    ArrayList<String> episodeIds = new ArrayList<>();
    private EventLogger eventLogger;

    IInAppBillingService mService;
    Locale lastLocale;

    /**
     * Sets up the shared image loader, window flags, views and managers, then binds the billing
     * service and checks connectivity. Window features must be requested before the first
     * setContentView, which is why they come before super.onCreate and the layout. In the
     * non-Vitamio branch the content view is replaced by activity_video_player, so the shutter,
     * frame and subtitle views looked up first belong to the earlier layout.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        options = new DisplayImageOptions.Builder()
        .cacheInMemory()
        .cacheOnDisc()
        .build();
        // Memory cache of 40 MB (41,943,040 bytes), disc cache of 100 MB and ten loader threads
        // for channel logos and other images.
        ImageLoaderConfiguration imageLoaderConfiguration = new ImageLoaderConfiguration.Builder(this)
        .memoryCacheSize(40 * 1024 * 1024)
        .discCacheSize(100 * 1024 * 1024)
        .threadPoolSize(10)
        .build();
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(imageLoaderConfiguration);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.vitamio_videoview);
        waitingTimeDiff = 0;
        shutterView = findViewById(R.id.shutter);
        videoFrame = (AspectRatioFrameLayout) findViewById(R.id.video_frame);
        surfaceView = (SurfaceView) findViewById(R.id.surface_view);
        surfaceView.getHolder().addCallback(this);
        subtitleLayout = (SubtitleLayout) findViewById(R.id.subtitles);
        mediaController = new KeyCompatibleMediaController(this);
        Log.d("TAG","Opaaaaaa");
        mediaController.setAnchorView(root);

        // The default handler is replaced only when it isn't already the shared manager, so
        // repeated onCreate calls keep one cookie store.
        CookieHandler currentHandler = CookieHandler.getDefault();
        if (currentHandler != defaultCookieManager) {
            CookieHandler.setDefault(defaultCookieManager);
        }

        // Registered here and unregistered in onDestroy; its callbacks go to
        // onAudioCapabilitiesChanged.
        audioCapabilitiesReceiver = new AudioCapabilitiesReceiver(this, this);
        audioCapabilitiesReceiver.register();

        initSSLKey();

        tvMgr = new TVManager(this);
        mailMgr = new MailManager(this);
        auth = new Auth(this);
        auth.checkBalance();

        // Vitamio path: when the libraries aren't ready it returns early, which skips the click
        // handlers, the billing binding and the connectivity check below.
        if (VITAMIO_MODE) {
            if (!LibsChecker.checkVitamioLibs(this)) return;

            Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("pref_aspect_ratio", "4"));

            controller = new MediaController(this);
            controller.setTVMode(true);
            controller.activity = VideoPlayerActivity.this;

        } else {

            this.setContentView(R.layout.activity_video_player);
            Log.v("REFAC", "setContentView1");
            Log.v("LAY", "setContentView=avp@Create");

            videoSurface = (SurfaceView) findViewById(R.id.surface_view);
            SurfaceHolder videoHolder = videoSurface.getHolder();
            videoHolder.addCallback(this);

            // Native path: the surface view doubles as the VideoView, and both the controller and
            // the view keep a back reference to this activity.
            controller = new MediaController(this);
            controller.setTVMode(true);

            // surfaceCreated attaches the display to this MediaPlayer and calls prepareAsync on
            // it.
            oldPlayer = new MediaPlayer();

            controller.activity = VideoPlayerActivity.this;
            mVideoView = (VideoView) videoSurface;
            mVideoView.activity = VideoPlayerActivity.this;
            mVideoView.setMediaController(controller);
        }

        Log.v("VV", "Click1");
        setOnClickers();

        // mServiceConn fills mService once the billing service connects; onDestroy unbinds only
        // when mService is non-null.
        bindService(new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"), 
                mServiceConn, Context.BIND_AUTO_CREATE);

        ConnectivityManager cm =
            (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        boolean wifiAvail = true;

        // No active or connecting network: the dialog offers the Wi-Fi settings screen, and Cancel
        // kills the whole process. afterWifi records that the dialog was shown.
        if (netInfo == null || !netInfo.isConnectedOrConnecting()) {
            wifiAvail = false;
            builder = new AlertDialog.Builder(this);
            builder.setMessage(getResources().getString(R.string.no_wifi_info))
            .setCancelable(true)
            .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                }
            })
            .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            });
            Log.v("DEB2", "set afterWifi");
            afterWifi = true;
            alert = builder.create();
            alert.show();
        }
    }

    /**
     * mService is null until the binder arrives and again after a disconnect, so every use must
     * check it first.
     */
    ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name,
                IBinder service) {
            mService = IInAppBillingService.Stub.asInterface(service);
        }
    };

    /**
     * Runs for each surface holder this activity was added to. In the native path it shows the
     * controller with no timeout (show(0)), hands the holder to the VideoView and attaches the
     * MediaPlayer. prepareAsync throws IllegalStateException when that player is not in a
     * preparable state, such as without a data source, and the exception is swallowed. A
     * DemoPlayer, if one exists, gets the same surface.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.v("MOCK", "createdSurface");
        if (getVideoView() != null) {
            if (getVideoView().mMediaController != null) {
                getVideoView().mMediaController.show(0);
            }

            getVideoView().mSurfaceHolder = holder;

            holder.setFixedSize(1, 1);

            oldPlayer.setDisplay(holder);
            try {
                oldPlayer.prepareAsync();
            } catch (IllegalStateException ignored) {
            }

            if (player != null) {
                player.setSurface(holder.getSurface());
            }
        }
    }

    /**
     * Restarts the clock: any earlier timer is cancelled first so only one ever runs. The first
     * tick is delayed to the next whole second, then it repeats every TIME_REFRESH_INTERVAL ms.
     * Example: at 12:00:05.250 the delay is 999 - 250 = 749 ms. The task only posts
     * updateTimerTask to the UI thread, because Timer runs on its own thread.
     */
    void setTime() {
        TimerTask mTimerTask = new TimerTask() {
            public void run() {
                Log.v("VOPT", "call timer runnable");
                runOnUiThread(updateTimerTask);
            }
        };
        if (timeTimer != null) {
            timeTimer.cancel();
        }
        timeTimer = new Timer("DigitalClock");
        Calendar cal = Calendar.getInstance();
        int ml = 999 - cal.get(Calendar.MILLISECOND);
        timeTimer.scheduleAtFixedRate(mTimerTask, ml, TIME_REFRESH_INTERVAL);
    }

    /**
     * Returns wall-clock time moved back by the timeshift offset in seconds, as short weekday, day
     * of month and HH:mm. Example: an offset of 7200 at Tue 14, 20:30 gives "Tue 14, 18:30".
     * Weekday text follows the default locale.
     */
    public String getCurrentTime() {
        long offset = tvMgr.timeshiftOffset;

        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.SECOND, (int) -offset);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int month_day = calendar.get(Calendar.DAY_OF_MONTH);
        SimpleDateFormat sdf = new SimpleDateFormat("EE");

        Date d = calendar.getTime();
        String dayOfTheWeek = sdf.format(d);
        return String.format("%s %d, %02d:%02d", dayOfTheWeek, month_day, hour, minute);
    }

    /**
     * Same as getCurrentTime but also adds the pending waitingTimeDiff and wraps the time in
     * brackets to mark a shifted position. Example: offset 3600 and waitingTimeDiff -30 at
     * 21:10:00 give 20:09:30, shown as "[20:09]".
     */
    public String getVisualTime() {
        //get Time by timeshift
        Log.v("NEWTIME", "getVisualTime");
        long offset = tvMgr.timeshiftOffset;
        Log.v("NEWTIME", "offset=" + offset);

        //then get visual time
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.SECOND, (int) -offset);
        calendar.add(Calendar.SECOND, waitingTimeDiff);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int month_day = calendar.get(Calendar.DAY_OF_MONTH);
        SimpleDateFormat sdf = new SimpleDateFormat("EE");

        String dayOfTheWeek = sdf.format(calendar.getTime());
        Log.v("NEWTIME", "Pishem " + String.format("%s %d, [%02d:%02d]", dayOfTheWeek, month_day, hour, minute));

        return String.format("%s %d, [%02d:%02d]", dayOfTheWeek, month_day, hour, minute);
    }

    /**
     * Same computation as getVisualTime with seconds appended. D-pad seeks use it so that each 15
     * s step shows a visible change.
     */
    public String getVisualTimeWithSec() {
        //get Time by timeshift
        Log.v("NEWTIME", "getVisualTime");
        long offset = tvMgr.timeshiftOffset;
        Log.v("NEWTIME", "offset=" + offset);

        //then get visual time
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.SECOND, (int) -offset);
        calendar.add(Calendar.SECOND, waitingTimeDiff);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int sec = calendar.get(Calendar.SECOND);
        int month_day = calendar.get(Calendar.DAY_OF_MONTH);
        SimpleDateFormat sdf = new SimpleDateFormat("EE");

        String dayOfTheWeek = sdf.format(calendar.getTime());
        Log.v("NEWTIME", "Pishem " + String.format("%s %d, [%02d:%02d]", dayOfTheWeek, month_day, hour, minute));

        return String.format("%s %d, [%02d:%02d:%02d]", dayOfTheWeek, month_day, hour, minute, sec);
    }

    /**
     * Runs on the UI thread, either posted by setTime or called directly after a shift. The clock
     * shows the shifted visual time during timeshift and plain current time otherwise. The main
     * menu's EPG clock always gets the current time, and only when the clock view exists in the
     * active layout.
     */
    public final Runnable updateTimerTask = new Runnable() {
        public void run() {
            String ct = getCurrentTime();

            TextView c = (TextView) findViewById(R.id.digitalClock1);            
            if ((ct != null) && (c != null)) {
                Log.v("NEWTIME", "Dobralis");
                Log.v("NEWTIME", "mVisualTimeOffset = " + mVisualTimeOffset);

                if (tvMgr.IsTimeshift()) {
                    String vt = getVisualTime();
                    c.setText(vt);
                } else {
                    c.setText(ct);
                }
            }

            if ((c != null) && (mainMenu != null) && (mainMenu.epgTime != null)) {
                mainMenu.epgTime.setText(ct);                
            }
        }
    };

    /**
     * Refreshes the clock text and switches icon and colour: the rec icon with red text for
     * recorded playback, the live icon with cyan text otherwise. Both views must exist in the
     * current layout.
     */
    public void setLiveIndicator(boolean live) {
        ImageView myLogo = (ImageView) findViewById(R.id.mediacontroller_liveicon);

        TextView c = (TextView) findViewById(R.id.digitalClock1);
        String ct = getCurrentTime();
        if ((ct != null) && (c != null)) {
            c.setText(ct);
        }

        if (!live) {
            myLogo.setImageResource(R.drawable.rec);
            c.setTextColor(Color.RED);
        } else {
            myLogo.setImageResource(R.drawable.live);
            c.setTextColor(Color.CYAN);
        }
    }

    /**
     * Debounce timer for D-pad seeks; each press cancels the previous timer, so only the last
     * press loads a URL.
     */
    public Timer keyTimer;

    /**
     * On the infoUpdateStart broadcast: resets the wait counter, marks the update as running and
     * starts the repeating reminder toast after 2 s.
     */
    private BroadcastReceiver updateStartReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            dbWaitSeconds = 0;
            Toast toast = Toast.makeText(context, getResources().getString(R.string.epg_loading_wait), Toast.LENGTH_LONG);
            toast.show();
            isUpdating = true;

            Handler h = new Handler();
            h.postDelayed(mUpdateToastTask, 2000);
        }
    };

    /**
     * On infoUpdated: clears isUpdating, which stops UpdateToastTask at its next run. It then
     * reloads the channel list, refreshes the current channel's info in the VideoView and hides
     * the wait dialog opened by loginOK.
     */
    private BroadcastReceiver updateEndReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.v("REFAC", "updateEnd");
            Toast toast = Toast.makeText(context, getResources().getString(R.string.epg_loaded), Toast.LENGTH_LONG);
            toast.show();
            tvMgr.refreshTVChannels();
            tvchannel ch = tvMgr.getCurrentChannel();
            getVideoView().updateChannelInfo(ch);
            isUpdating = false;

            if (waitUpdateDlg != null) {
                waitUpdateDlg.hide();
            }

            tvMgr.refreshTVChannels();
        }
    };

    /**
     * Forwards the newMail broadcast to onNewMailReceived; the extras are only logged.
     */
    private BroadcastReceiver newMailReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.v("PLAY", "NewMail!");

            Bundle bundle = intent.getExtras();
            Log.v("PLAY", "Extras=" + bundle);
            Log.v("PLAY", "Intent=" + intent);

            onNewMailReceived();
        }
    };

    /**
     * Repeats a loading toast every 3 s while isUpdating holds, adding 3 to dbWaitSeconds on each
     * run. After the count passes 300 it shows a load error, reloads channels from whatever data
     * exists and stops. Example: starting from 0, the 101st run reaches 303 and gives up, about
     * five minutes after the start broadcast. Clearing isUpdating elsewhere ends the chain without
     * another repost.
     */
    class UpdateToastTask implements Runnable {

        @Override
        public void run() {
            if (isUpdating) {
                Toast toast = Toast.makeText(VideoPlayerActivity.this, getResources().getString(R.string.epg_loading_wait), Toast.LENGTH_LONG);
                toast.show();

                Handler h = new Handler();
                dbWaitSeconds += 3;

                if (dbWaitSeconds > 300) {
                    Toast toast_err = Toast.makeText(VideoPlayerActivity.this, getResources().getString(R.string.bd_load_error), Toast.LENGTH_LONG);
                    toast_err.show();

                    tvMgr.refreshTVChannels();
                    isUpdating = false;

                    if (waitUpdateDlg != null)
                        waitUpdateDlg.hide();
                } else {
                    h.postDelayed(mUpdateToastTask, 3000);
                }
            }
        }
    }

    private UpdateToastTask mUpdateToastTask = new UpdateToastTask();

    /**
     * Returns the native VideoView. It is null when only the Vitamio path has run, since neither
     * that branch of onCreate nor openInVitamio assigns it.
     */
    public VideoView getVideoView(){
        return mVideoView;
    }

    /**
     * Reverses onResume: unregisters the four receivers it registered and stops the clock timer.
     * unregisterReceiver throws for a receiver that isn't registered, so the two methods must stay
     * paired. Without background audio the DemoPlayer is released and its position saved;
     * otherwise it is only backgrounded. The shutter view covers the video either way.
     */
    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(updateStartReceiver);
        unregisterReceiver(updateEndReceiver);
        unregisterReceiver(newMailReceiver);
        unregisterReceiver(mConnReceiver);

        //Stop Internal Time
        Log.v("VOPT", "stopTimer");
        timeTimer.cancel();
        timeTimer = null;

        if (!enableBackgroundAudio) {
            releasePlayer();
        } else {
            player.setBackgrounded(true);
        }
        shutterView.setVisibility(View.VISIBLE);
    }

    /**
     * Starts the clock, syncs preciseSysVolume with the system volume, applies the saved interface
     * language, rebuilds the main menu and registers the receivers that onPause removes. With a
     * network it resumes the last channel (unless notPlayOnStart is set), applies the panel
     * opacity and installs the gesture detector. Without a network it only shows the Wi-Fi dialog
     * and leaves playback alone.
     */
    @Override
    protected void onResume() {
        Log.v("PREF", "onResume");

        //Start Internal Time
        Log.v("VOPT", "create timer");
        setTime();

        //Volume keys, buttons and swipes step on from the system's volume
        preciseSysVolume = ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC);

        //Set User Interface
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // First run is marked by the "XX" default. The system language is stored when it is one of
        // the listed codes; otherwise English is stored.
        if (prefs.getString("language", "XX").equals("XX")) {
            Log.v("PREF", "First Language");
            String sysLg = Locale.getDefault().getLanguage();
            Log.v("PREF", "System Language=" + sysLg);
            if ((sysLg.equals("de")) || (sysLg.equals("el")) || (sysLg.equals("gg")) 
                    || (sysLg.equals("ru")) || (sysLg.equals("iw"))) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("language", sysLg);
                editor.commit();
            } else {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("language", "en");
                editor.commit();
            }
        }
        String lang = prefs.getString("language", "en");
        Log.v("PREF", "Lang=" + lang);

        Locale locale = new Locale(lang);
        Configuration config = new Configuration();
        config.locale = locale;
        getResources().updateConfiguration(config, null);

        if (mainMenu != null) {
            mainMenu.hide();
        }

        // A fresh main menu is built on every resume; the old one is hidden first. The current
        // channel index is copied in so the list opens on the playing channel.
        mainMenu = new MainMenuDialog(this);

        mainMenu.setCurrentChannelIndex(tvMgr.getCurrentChannelIndex());

        mainMenu.requestWindowFeature(Window.FEATURE_NO_TITLE);


        isOnWiFi = false;

        registerReceiver(updateStartReceiver, new IntentFilter("infoUpdateStart"));
        registerReceiver(updateEndReceiver, new IntentFilter("infoUpdated"));

        registerReceiver(newMailReceiver, new IntentFilter("newMail"));

        registerReceiver(mConnReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        Log.v("UT", "onResume");
        super.onResume();
        checkPlayServices();
        boolean wifiAvail = true;
        tvMgr.refreshTVChannels();

        ConnectivityManager cm =
            (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();

        if (netInfo == null || !netInfo.isConnectedOrConnecting()) {
            wifiAvail = false;
            Log.v("UT", "Startuem snova");
            builder = new AlertDialog.Builder(this);
            builder.setMessage(getResources().getString(R.string.no_wifi_info))
            .setCancelable(true)
            .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                    startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                }
            })
            .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    VideoPlayerActivity.this.isOnWiFi = false;
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            });
            // Only one connectivity alert is kept: the previous one, possibly from onCreate, is
            // dismissed before the new one replaces it.
            if (alert != null)
                alert.dismiss();
            alert = builder.create();
            alert.show();
            VideoPlayerActivity.this.isOnWiFi = true;
        }
        if (wifiAvail) {
            if (alert != null)
                alert.dismiss();
            Log.v("DEB2", "afterWifi?" + afterWifi);
            if (!notPlayOnStart) {
                Log.v("DEBX", "???");
                switchToLastChannel();
            } else
                Log.v("DEBX", "!!!");
            mainMenu.hide();
            afterWifi = false;
            LinearLayout dL = (LinearLayout) findViewById(R.id.digitalLayout);
            // Panel background alpha on the 0..255 scale from the opacityPanel preference, 200 by
            // default.
            int opacity = prefs.getInt("opacityPanel", 200);
            dL.getBackground().setAlpha(opacity);

            if (mainMenu.isShowing() && (getVideoView()!=null)) {
                Log.v("VMM", "Hide Panel");
            }
            // When TVManager holds an unavailableCh, switching to it is tried again on resume.
            if (tvMgr.unavailableCh != null) {
                Log.v("DEBX", "!!!");
                tvMgr.switchChannel(tvMgr.unavailableCh);
            }


            // Touch gestures work only after a resume with a network: onTouchEvent returns false
            // while gestureDetector is null.
            gestureDetector = new GestureDetector(this, 
                    new GestureListener());
            gestureDetector.setIsLongpressEnabled(true);
            Log.v("PREF", "hideMenu");
            mainMenu.hide();
        }
    }

    /**
     * Handles volume and media keys here; every other key goes to onKeyDownFix. Volume keys move
     * preciseSysVolume in whole steps clamped to 0..15, so the level never goes past 15 whatever
     * the stream's own maximum. Media next and previous shift the timeshift position by ±60 s, but
     * only while in timeshift. INFO toggles the controls and then still falls through to
     * onKeyDownFix.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Toast.makeText(this, "Q!keyEvent=" + keyCode, Toast.LENGTH_LONG);
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            event.startTracking();
            Log.d("Test", "ShortDown");

            AudioManager audio = (AudioManager) getSystemService(
                    Context.AUDIO_SERVICE);

            preciseSysVolume = preciseSysVolume - 1;
            if (preciseSysVolume < 0)
                preciseSysVolume = 0;

            audio.setStreamVolume(AudioManager.STREAM_MUSIC, (int) preciseSysVolume, AudioManager.FLAG_SHOW_UI);

            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_NEXT) {
            if (tvMgr.IsTimeshift()) {
                temporaryShiftToTime(60);
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS) {
            if (tvMgr.IsTimeshift()) {
                temporaryShiftToTime(-60);
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            event.startTracking();
            Log.d("Test", "ShortUp");

            AudioManager audio = (AudioManager) getSystemService(
                    Context.AUDIO_SERVICE);

            LinearLayout c = (LinearLayout) findViewById(R.id.pane2);

            // Volume up also clears mute and restores the normal pane background.
            if (isMute) {
                isMute = false;
                audio.setStreamMute(AudioManager.STREAM_MUSIC, isMute);

                c.setBackgroundDrawable(getResources().getDrawable(R.drawable.pl_bg2));
            }

            preciseSysVolume = preciseSysVolume + 1;
            if (preciseSysVolume > 15)
                preciseSysVolume = 15;

            audio.setStreamVolume(AudioManager.STREAM_MUSIC, (int) preciseSysVolume, AudioManager.FLAG_SHOW_UI);

            return true;
        } else if (keyCode == KeyEvent.KEYCODE_INFO) {
            getVideoView().toggleMediaControlsVisibility();
        }

        return onKeyDownFix(keyCode, event);
    }

    /**
     * Picks the DemoPlayer renderer builder from contentType: SmoothStreaming with a test DRM
     * callback, HLS, or a generic extractor. contentUri must be set first. Any other type throws
     * IllegalStateException.
     */
    private DemoPlayer.RendererBuilder getRendererBuilder() {
        String userAgent = Util.getUserAgent(this, "TvService And Player");
        switch (contentType) {
        case Util.TYPE_SS:
        return new SmoothStreamingRendererBuilder(this, userAgent, contentUri.toString(),
                new SmoothStreamingTestMediaDrmCallback());
        case Util.TYPE_HLS:
        return new HlsRendererBuilder(this, userAgent, contentUri.toString());
        case Util.TYPE_OTHER:
        return new ExtractorRendererBuilder(this, userAgent, contentUri);
        default:
        throw new IllegalStateException("Unsupported type: " + contentType);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (gestureDetector != null)
            return gestureDetector.onTouchEvent(event);
        else return false;
    }

    /**
     * Popup showing the pending timeshift position.
     */
    PopupWindow shiftInfo;
    TextView shiftText1;
    TextView shiftText2;
    /**
     * Seconds accumulated by temporaryShiftToTime and applied by switchToTimeshift once the keys
     * go quiet.
     */
    int mVisualTimeOffset = 0;

    /**
     * Loads the timeshift URL for the current channel at the stored timeshift time plus the
     * accumulated offset. It then clears the offset, refreshes the clock and closes the popup. It
     * runs 5 s after the last shift request.
     */
    final Runnable switchToTimeshift = new Runnable() {
        public void run() {
            tvMgr.loadTimeshiftURL(tvMgr.getCurrentChannel().catchup,
                    tvMgr.getTimeshiftTime() + mVisualTimeOffset);
            mVisualTimeOffset = 0;

            updateTimerTask.run();

            shiftInfo.dismiss();
        }
    };

    /**
     * Adds sec to the pending offset and re-arms a 5 s debounce, so rapid presses combine into one
     * URL load. The popup is created once and reused, showing the shifted clock and the offset.
     * Example: three MEDIA_NEXT presses give 180 s, the popup reads "[03:00]", and the load
     * happens 5 s after the third press.
     */
    void temporaryShiftToTime(int sec) {
        Log.v("NEWTIME", "temporaryShiftToTime");

        mVisualTimeOffset += sec;
        updateTimerTask.run();        

        mHandler.removeCallbacks(switchToTimeshift);
        mHandler.postDelayed(switchToTimeshift, 5000);        

        if (shiftInfo == null) {
            LayoutInflater inflater = (LayoutInflater)
                    getSystemService(LAYOUT_INFLATER_SERVICE);
            shiftInfo = new PopupWindow(
                    inflater.inflate(R.layout.timeshift_popup, null, false),
                    400,
                    100,
                    true);
            shiftText1 = (TextView) shiftInfo.getContentView().findViewById(R.id.text1);
            shiftText2 = (TextView) shiftInfo.getContentView().findViewById(R.id.text2);
            shiftInfo.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#ff000000")));
            shiftInfo.setFocusable(false);
        }

        shiftText1.setText(getVisualTime());
        shiftText2.setText(formatInterval(mVisualTimeOffset));

        shiftInfo.showAtLocation((View) findViewById(R.id.surface_view), Gravity.CENTER,0,0);
    }

    /**
     * Splits seconds into hours, minutes and seconds, then folds the hours back into minutes, so
     * the result is [minutes:seconds]. Example: 150 gives "[02:30]"; 3900 gives hr 1, min 5, sec 0
     * and prints "[65:00]". The int multiplication by 1000 limits input to about ±2,147,483
     * seconds.
     */
    private String formatInterval(final int s) {
        int l = s * 1000;

        final long hr = TimeUnit.MILLISECONDS.toHours(l);
        final long min = TimeUnit.MILLISECONDS.toMinutes(l - TimeUnit.HOURS.toMillis(hr));
        final long sec = TimeUnit.MILLISECONDS.toSeconds(l - TimeUnit.HOURS.toMillis(hr) - TimeUnit.MINUTES.toMillis(min));

        return String.format("[%02d:%02d]", hr * 60 + min, sec);
    }

    /**
     * Remote-control dispatcher behind onKeyDownFix. Returns true for PERIOD, DEL and the four
     * D-pad directions. Digits, centre and enter are acted on but return false, as does any other
     * key, which leaves BACK and MENU to onKeyDownFix.
     */
    public boolean onTVKeyDown(int keyCode, KeyEvent event) {
        boolean ans = false;
        Log.d("VideoViewDemo", "KEY WAS DOWN=" + String.valueOf(keyCode));

        if (keyCode == KeyEvent.KEYCODE_PERIOD) {
            controller.show();
            ans = true;
        } else if (keyCode == KeyEvent.KEYCODE_DEL) {
            // DEL swaps to the previous channel: the current index becomes the new previous one,
            // so pressing DEL twice returns to the starting channel. Nothing happens when both
            // indexes are equal.
            if (tvMgr.prevChannelIndex != tvMgr.getCurrentChannelIndex()) {
                tvchannel bufCh = tvMgr.mTVList.get(tvMgr.prevChannelIndex);
                if (bufCh != null) {
                    tvMgr.prevChannelIndex = tvMgr.getCurrentChannelIndex();
                    tvMgr.setCurChannel(bufCh.number);
                    tvMgr.switchChannelDelayed();
                }
            }
            ans = true;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            mainMenu.goFromGroup = true;
            tvMgr.channelPrev();
            ans = true;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            mainMenu.goFromGroup = true;
            tvMgr.channelNext();      
            ans = true;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            Log.d("VideoViewDemo", "KEYCODE_DPAD_LEFT allowREWIND = " + String.valueOf(tvMgr.getCurrentChannel().getAllowRewind()));
            Log.d("VideoViewDemo", "KEYCODE_DPAD_LEFT catchuptime = " + tvMgr.getCurrentChannel().catchuptime);
            if (tvMgr.getCurrentChannel().getAllowRewind()) {
                if (!tvMgr.IsTimeshift())
                    tvMgr.setTimeshiftTime(System.currentTimeMillis() / 1000);
                controller.show(1500);
                waitingTimeDiff -= 15;

                TextView c = (TextView) findViewById(R.id.digitalClock1);

                if ((c != null) && (tvMgr.IsTimeshift())) {
                    String vt = getVisualTimeWithSec();
                    c.setText(vt);
                }

                if (keyTimer != null)
                    keyTimer.cancel();
                keyTimer = new Timer();
                keyTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Log.d("VideoViewDemo", "keyTimer run = " + String.valueOf(tvMgr.getTimeshiftTime() + waitingTimeDiff));
                                // When the pending step is below -120 s, 120 s is added back
                                // before loading. Example: ten presses give -150, which becomes
                                // -30.
                                if (waitingTimeDiff<-120) {
                                    waitingTimeDiff += 120;
                                }
                                tvMgr.loadTimeshiftURL(tvMgr.getCurrentChannel().catchup, tvMgr.getTimeshiftTime() + waitingTimeDiff);
                                waitingTimeDiff = 0;
                            }
                        });
                    }
                }, 2000);
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getResources().getString(R.string.no_timeshift))
                .setCancelable(true)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
            ans = true;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            if (tvMgr.getCurrentChannel().getAllowRewind()) {
                if (tvMgr.IsTimeshift()) {
                    controller.show(1500);
                    waitingTimeDiff += 15;

                    TextView c = (TextView) findViewById(R.id.digitalClock1);

                    if ((c != null) && (tvMgr.IsTimeshift())) {
                        String vt = getVisualTimeWithSec();
                        c.setText(vt);
                    }

                    if (keyTimer != null)
                        keyTimer.cancel();
                    keyTimer = new Timer();
                    keyTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    tvMgr.loadTimeshiftURL(tvMgr.getCurrentChannel().catchup, tvMgr.getTimeshiftTime() + waitingTimeDiff);
                                    waitingTimeDiff = 0;
                                }
                            });
                        }
                    }, 2000);
                } else {
                    showTimeShiftDialog();
                }
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getResources().getString(R.string.no_timeshift))
                .setCancelable(true)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
            ans = true;
        } else {
            // Digit keys feed TVManager's number entry; centre and enter finish it through
            // endNumberChannel.
            switch(keyCode) {
            case KeyEvent.KEYCODE_0:
            tvMgr.addPressedNumber(0);
            break;
            case KeyEvent.KEYCODE_1:
            tvMgr.addPressedNumber(1);
            break;
            case KeyEvent.KEYCODE_2:
            tvMgr.addPressedNumber(2);
            break;
            case KeyEvent.KEYCODE_3:
            tvMgr.addPressedNumber(3);
            break;
            case KeyEvent.KEYCODE_4:
            tvMgr.addPressedNumber(4);
            break;
            case KeyEvent.KEYCODE_5:
            tvMgr.addPressedNumber(5);
            break;
            case KeyEvent.KEYCODE_6:
            tvMgr.addPressedNumber(6);
            break;
            case KeyEvent.KEYCODE_7:
            tvMgr.addPressedNumber(7);
            break;
            case KeyEvent.KEYCODE_8:
            tvMgr.addPressedNumber(8);
            break;
            case KeyEvent.KEYCODE_9:
            tvMgr.addPressedNumber(9);
            break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            endNumberChannel();
            break;
            default:
            break;
            }
            ans = false;
        }

        return ans;
    }

    /**
     * If a typed number is still waiting to be applied, the switch happens at once; otherwise
     * centre or enter opens the channel list.
     */
    private void endNumberChannel() {
        if (tvMgr.isInSwitchWaiting()) {
            mainMenu.goFromGroup = true;
            tvMgr.enterChannelWithoutWait();
        } else {
            mainMenu.showMainMenuChannels();
        }
    }

    /**
     * Always returns true, so every key that reaches it is consumed, even one that nothing
     * handled. BACK during timeshift returns to live through removeTimeshift and a delayed switch,
     * and BACK on live opens the top menu. The last branch is reached only by MENU, since the
     * first two cover BACK.
     */
    public boolean onKeyDownFix(int keyCode, KeyEvent event) {

        if (onTVKeyDown(keyCode, event))
            return true;

        if ((keyCode == KeyEvent.KEYCODE_BACK) && (tvMgr.IsTimeshift())) {
            tvMgr.removeTimeshift();
            tvMgr.switchChannelDelayed();
        } else if ((keyCode == KeyEvent.KEYCODE_BACK) && (!tvMgr.IsTimeshift())) {
            mainMenu.showTopMainMenu();
        } else if ((keyCode == KeyEvent.KEYCODE_BACK) || (keyCode == KeyEvent.KEYCODE_MENU)) {
            mainMenu.showTopMainMenu();
        }

        return true;
    }

    /**
     * Chooses what to play at start. An "itemLocation" extra is played directly in the native path
     * or only reloads the Vitamio layout. Otherwise the lastChannel preference is restored. When
     * none is saved, online channel info is fetched and a built-in channel numbered "2" is
     * started. The native path switches with true and Vitamio with false.
     */
    void switchToLastChannel() {
        Log.v("VOPT", "switchToLastChannel");

        if (getIntent().getExtras() != null) {
            String test = getIntent().getExtras().getString("itemLocation");
            if (test != null) {
                if (VITAMIO_MODE) {
                    setContentView(R.layout.vitamio_videoview);
                    setOnClickers();
                } else {
                    mVideoView = (VideoView) findViewById(R.id.surface_view);
                    mVideoView.setVideoPath(test);
                }
                return;
            }
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String lastChannelNumber = prefs.getString("lastChannel", "");
        if (!lastChannelNumber.equals("")) {
            if (VITAMIO_MODE) {
                tvMgr.setCurChannel(lastChannelNumber);
                tvMgr.switchChannel(false);
            } else {
                Log.v("VOPT", "Switch Last Ch");
                tvMgr.setCurChannel(lastChannelNumber);
                tvMgr.switchChannel(true);
            }
        } else {
            Log.v("VM", "Tut!!!!");
            refreshTVChannelsOnlineFirst();

            // Fallback channel built in code, with a logo URL under getServer(); used only when no
            // channel has been saved yet.
            tvchannel ch = new tvchannel("", "");
            ch.icoUrl = getServer() + "channels_logo/" + 2 + "_" + 1 + ".png";
            ch.name = "Россия";
            ch.streamURL = "https://tvservice.example/plugins/m3u8/playlist.m3u8?chcode=rtrH";
            ch.number = "2";
            ch.id = "4";

            tvMgr.setCurChannel(ch.number);
            tvMgr.switchChannel(ch);
        }
    }

    /**
     * Requests the current EPG for two channels from the server. On a fresh (non-cached) reply it
     * shows the info of the channel numbered "2", or of the first channel when none matches. Parse
     * errors are only printed.
     */
    public void refreshTVChannelsOnlineFirst() {
        HttpAsyncClient sad = new HttpAsyncClient(this, "Обновляется список передач...");
        sad.callBack = new HttpCallback() {
            public void Prepare() {
            }
            public void callBack(String resStr, boolean fromCache) {
                if (fromCache == false) {
                    try {
                        ArrayList<tvchannel> channels = tvParser.parseTVChannels(resStr);

                        int index = 0;
                        for (int n=0; n<channels.size(); n++) {
                            String toNStr = Integer.toString(2);

                            if (channels.get(n).number.equals(toNStr))
                                index = n;
                        }

                        if ((channels.size()>index) && (getVideoView() != null)) {
                            getVideoView().updateChannelInfo(channels.get(index));
                        }
                    } catch (XmlPullParserException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        Calendar c = Calendar.getInstance(); 
        TimeZone tz = c.getTimeZone();
        // Whole hours of the raw zone offset, without daylight saving; any fraction is cut off.
        // Example: a +5:30 zone gives 19,800,000 ms, which becomes 5.
        int timezone = (tz.getRawOffset() / 1000 / 60 / 60);
        String url = getServer()+ "appsrvr/v1/" + String.format("?get=epg&lang=xml&order=nomer&count=2&timezone=%1d&current", timezone);
        sad.execute(url);
    }

    /**
     * Display.getSize is missing on old API levels; the NoSuchMethodError is caught and the older
     * width and height getters are used.
     */
    @SuppressLint("NewApi")
    private static Point getDisplaySize(final Display display) {
        final Point point = new Point();
        try {
            display.getSize(point);
        } catch (java.lang.NoSuchMethodError ignore) { // Older device
            point.x = display.getWidth();
            point.y = display.getHeight();
        }
        return point;
    }

    /**
     * Switches to the native VideoView path: releases any DemoPlayer, resets its position,
     * inflates activity_video_player and wires the controller and the view back to this activity.
     * The container width follows the aspect preference: 4 gives height×16/9, 5 gives height×4/3,
     * and 6 fills the display. Example: a 1080 px high display gives 1920 px for 4 and 1440 px for
     * 5.
     */
    public void openInNative() {
        releasePlayer();
        playerPosition = 0;
        this.setContentView(R.layout.activity_video_player);
        videoSurface = (SurfaceView) findViewById(R.id.surface_view);
        SurfaceHolder videoHolder = videoSurface.getHolder();
        videoHolder.addCallback(this);

        controller = new MediaController(this);
        controller.setTVMode(true);

        oldPlayer = new MediaPlayer();

        mVideoView = (VideoView) findViewById(R.id.surface_view);
        frame = (FrameLayout) findViewById(R.id.videoSurfaceContainer);

        Log.v("SCALE", "frame=" + frame);
        Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int display_width1 = d.getWidth();
        int display_height1 = d.getHeight();

        Point size = getDisplaySize(d);

        Log.v("WW", "size.x=" + size.x);
        Log.v("WW", "size.y=" + size.x);
        Log.v("WW", "windowWidth=" + display_width1);
        Log.v("WW", "windowHeight=" + display_height1);

        int stretch = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("pref_aspect_ratio", "4"));
        Log.v("BUG", "stretch=" + stretch);
        if (stretch == 4) {
            frame.getLayoutParams().width = display_height1 * 16 / 9;
            frame.invalidate();
        } else if (stretch == 5) {
            frame.getLayoutParams().width = display_height1 * 4 / 3;
            frame.invalidate();
        } else if (stretch == 6) {
            frame.getLayoutParams().width = display_width1;
            frame.getLayoutParams().height = display_height1;
            frame.invalidate();
        }


        controller.activity = VideoPlayerActivity.this;
        mVideoView.activity = VideoPlayerActivity.this;

        mVideoView.initVideoView(this);
        mVideoView.setMediaController(controller);


        setOnClickers();
    }

    /**
     * Acts only when the Vitamio libraries check out. It inflates the Vitamio layout, finds its
     * views again, rebuilds the controller and click handlers, then replays the saved lastChannel
     * with switchChannel(false). An empty lastChannel value is passed on as is.
     */
    public void openInVitamio() {
        Log.v("VMM", "Open In Vitamio");
        if (LibsChecker.checkVitamioLibs(VideoPlayerActivity.this)) {
            setContentView(R.layout.vitamio_videoview);
            shutterView = findViewById(R.id.shutter);
            videoFrame = (AspectRatioFrameLayout) findViewById(R.id.video_frame);
            surfaceView = (SurfaceView) findViewById(R.id.surface_view);
            subtitleLayout = (SubtitleLayout) findViewById(R.id.subtitles);
            SurfaceHolder videoHolder = surfaceView.getHolder();
            videoHolder.addCallback(this);


            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            Integer.parseInt(prefs.getString("pref_aspect_ratio", "4"));

            controller = new MediaController(this);
            controller.setTVMode(true);
            controller.activity = VideoPlayerActivity.this;
            Log.v("VM", "Click4");
            setOnClickers();
            Log.v("VM", "Click4-1");
            String lastChannelNumber = prefs.getString("lastChannel", "");
            tvMgr.setCurChannel(lastChannelNumber);
            Log.v("VM", "Click5");
            tvMgr.switchChannel(false);
        }
    }

    /**
     * On the first failure (count 0) it retries silently with the stored login and password; once
     * error_auth_count is above zero it opens the login dialog. The counter is not changed here.
     */
    public void loginFalse() {
        Log.v("AUTH", "LoginFalse2");
        Log.v("VideoViewDemo", "Authorization failed");
        if (error_auth_count>0) {
            Log.v("AUTH", "LoginFalse4");
            auth.authDialog();
        } else
            auth.authorize(mHttpCallback, auth.getLogin(), auth.getPass(), regid);
    }

    public class LoginOKTask implements Runnable {
        Context ctx;
        public LoginOKTask(Context aCtx) {
            ctx = aCtx;    
        }

        public void run() {

        }
    }

    private Handler EPGHandler;
    /**
     * Runs after a successful login. It creates EPGHandler before calling EPGChecker, which
     * reposts itself on that handler. It shows a blocking wait dialog when the local database has
     * no channel groups for the saved language yet, starts hourly balance checks, hides the menu
     * and fetches unread mail. updateEndReceiver, or UpdateToastTask on timeout, hides the wait
     * dialog.
     */
    public void loginOK() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        Log.v("AUTH", "Authorization OK");
        //Start Updater
        EPGHandler = new Handler();
        EPGChecker.run();

        //Show a wait dialog while there are no channel groups yet
        TvDataSource tvds = TvDataSource.getDB(this);
        List<tvcategory> cats = tvds.getAllChannelGroups(prefs.getString("language", "ru"));
        if (cats.size() == 0)
            waitUpdateDlg = ProgressDialog.show(this, "", getResources().getString(R.string.wait_loading_data), true);

        //Start Balance Get
        startUpdateBalanceTimer();

        if (mainMenu != null)
            mainMenu.hide();

        //Проверяем почту
        mailMgr.refreshUnreadMail();
    }

    Thread updateThread;
    //Update EPG DB
    Runnable EPGChecker =  new Runnable() {
        public void run() {
            try {
                updateThread = new Thread(new UpdateDBTask(getApplicationContext()));
                updateThread.start();
            } finally {
                //Reschedule even if starting the update throws an exception
                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                Integer updateInterval = Integer.parseInt(sharedPrefs.getString("pref_epg_update_interval", "6"));
                updateInterval = updateInterval*60*60*1000;
                EPGHandler.postDelayed(EPGChecker, updateInterval);
            }
        }
    };

    /**
     * Main-thread handler for the timeshift debounce and the brightness popup timeout.
     */
    private Handler mHandler = new Handler();

    /**
     * Shared login callback; a reply of exactly "OK" is logged and any other reply is ignored
     * here.
     */
    public final HttpCallback mHttpCallback = new HttpCallback() {
        public void Prepare() {
        }
        public void callBack(String resStr, boolean fromCache) {
            if (resStr.equals("OK")) {
                Log.v(TAG, "Authorize OK");
            }
        }
    };

    boolean isLeftHand = false;

    /**
     * Posted BRIGHTNESS_POPUP_TIME ms after the popup opens; resets the flag so the next swipe
     * reopens the popup and posts this again.
     */
    private Runnable hideBrightnessPopup = new Runnable() {
        public void run() {
            brightnessPopup.dismiss();
            brightnessPopupHidden = true;
        }
    };

    /**
     * Divides the screen into thirds by the first touch's x. The outer thirds control volume and
     * channel, swapped by the use_left_hand preference, and the middle third controls brightness.
     * Example: on a 1920 px wide screen part_width is 640, so x = 1500 gives part 2. When the
     * width isn't a multiple of three, the last pixels can give part 3, which matches no branch.
     */
    void onScrollController(MotionEvent e1, MotionEvent e2, float distanceX,
            float distanceY) {

        //Get Screen Width
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        int part_width = displaymetrics.widthPixels / 3;
        int part = (int) e1.getX() / part_width;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        isLeftHand = prefs.getBoolean("use_left_hand", false);

        if (((part == 0) && (!isLeftHand)) || ((part == 2) && (isLeftHand))) {
            //Swipe to Zvuk
            Log.v(TAG, "Swipe to Zvuk");
            AudioManager audio = (AudioManager) getSystemService(
                    Context.AUDIO_SERVICE);
            int sysVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
            int oldSysVolume = (int) preciseSysVolume;
            Log.v(TAG, "oldSysVolume:" + oldSysVolume);
            // distanceY is the previous y minus the current y, so dragging up gives positive
            // values and raises the volume by 0.4 per event. Example: from 7.0, three upward
            // events give 8.2 and the stream is set to 8.
            if (distanceY<0)
                preciseSysVolume -= 0.4;
            else
                preciseSysVolume += 0.4;

            if (preciseSysVolume<0)
                preciseSysVolume = 0;
            if (preciseSysVolume>15)
                preciseSysVolume = 15;
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, (int) preciseSysVolume,
                    AudioManager.FLAG_SHOW_UI);
            Log.v(TAG, "System Volume:" + sysVolume);
        } else if (((part == 2) && (!isLeftHand)) || ((part == 0) && (isLeftHand))) {
            //Swipe to Channel
            Log.v(TAG, "Swipe to Channel");
            Log.v(TAG, "Distance Y:" + distanceY);
            // A channel change needs more than 80 px in one scroll event and more than 250 ms
            // since the last switch, so a long fling changes at most one channel per quarter
            // second.
            if (distanceY<-80) {
                if (System.currentTimeMillis() - lastScrollSwitch > 250) {
                    tvMgr.channelPrev();
                    lastScrollSwitch = System.currentTimeMillis();
                }
            } else if (distanceY>80) {
                if (System.currentTimeMillis() - lastScrollSwitch > 250) {
                    tvMgr.channelNext();
                    lastScrollSwitch = System.currentTimeMillis();
                }
            }
        } else if (part == 1) {
            //Swipe to Yarkost
            if (distanceY < 0)
                brightness--;
            else
                brightness++;
            // Brightness moves one point per scroll event and is clamped to 40..100 before it is
            // shown or applied.
            if (brightness > 100)
                brightness = 100;
            if (brightness < 40)
                brightness = 40;
            Log.v(TAG, "Yarkost:" + brightness);
            // The first event of a burst creates the popup lazily, shows it and schedules its
            // hiding; later events only update the text and the bar.
            if (brightnessPopupHidden) {
                brightnessPopupHidden = false;

                Log.v(TAG, "Show Popup");

                // initialize a pop up window type
                if (brightnessPopup == null) {
                    LayoutInflater inflater = (LayoutInflater)
                            getSystemService(LAYOUT_INFLATER_SERVICE);
                    brightnessPopup = new PopupWindow(
                            inflater.inflate(R.layout.popup_example, null, false),
                            400,
                            100,
                            true);
                    brightnessStatus = (TextView) brightnessPopup.getContentView().findViewById(R.id.text);
                    brightnessBar = (ProgressBar) brightnessPopup.getContentView().findViewById(R.id.yarkost_seekbartvbg);
                    brightnessBar.setMax(100);
                    brightnessPopup.setFocusable(false);
                    brightnessPopup.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#ff000000")));
                }

                int opacity = prefs.getInt("opacityPanel", 200);
                brightnessPopup.getBackground().setAlpha(opacity);   
                brightnessPopup.showAtLocation((View) findViewById(R.id.surface_view), Gravity.CENTER,0,0);
                brightnessBar.setFocusable(false);

                brightnessStatus.setText(getResources().getString(R.string.brightness) + Integer.toString(brightness) + "%");
                brightnessBar.setProgress(brightness);

                mHandler.postDelayed(hideBrightnessPopup, BRIGHTNESS_POPUP_TIME);
            } else {
                Log.v(TAG, "!!!!!");
                brightnessStatus.setText(getResources().getString(R.string.brightness) + Integer.toString(brightness) + "%");
                brightnessBar.setProgress(brightness);
            }

            // Window brightness is a 0..1 fraction: 55 % becomes 0.55, and it applies to this
            // window only.
            WindowManager.LayoutParams lp = getWindow().getAttributes(); 
            lp.screenBrightness = (float)brightness/100;
            getWindow().setAttributes(lp);
        }

    }

    /**
     * API 15 and above get TimeshiftDialog and older devices TimeshiftOldDialog; both show the
     * soft keyboard once open.
     */
    public void showTimeShiftDialog() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            TimeshiftDialog dialog = new TimeshiftDialog(this);
            dialog.setContentView(R.layout.timeshift_dialog);
            if (dialog != null) {
                dialog.show();
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            }
        } else {
            TimeshiftOldDialog dialog = new TimeshiftOldDialog(this);
            dialog.setContentView(R.layout.timeshift_old);
            dialog.show();
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
    }

    public void showGiveDaysDialog() {
        GiveDaysDialog dialog = new GiveDaysDialog(this);
        dialog.setContentView(R.layout.givedays_dialog);
        dialog.show();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    public void showChangePassDialog() {
        ChangePassDialog dialog = new ChangePassDialog(this);
        dialog.setContentView(R.layout.changepass_dialog);
        dialog.show();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    /**
     * Wires the clock, live icon, menu icon, volume, channel, list and resize controls of the
     * current layout and restarts the clock timer. It must run after every setContentView, because
     * the listeners attach to views of that layout, and each of these views is expected to exist
     * in it.
     */
    void setOnClickers() {
        // A clock tap opens the timeshift dialog, unless the current channel has an empty catchup
        // value, which shows the no-timeshift alert instead.
        View.OnClickListener l = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.v("REFAC", "onClick");
                if ((tvMgr.getCurrentChannel() != null) && (tvMgr.getCurrentChannel().catchup.equals(""))) {
                    AlertDialog.Builder builder2 = new AlertDialog.Builder(mVideoView.activity);
                    builder2.setMessage(getResources().getString(R.string.no_timeshift))
                    .setCancelable(true)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
                    AlertDialog alert = builder2.create();
                    alert.show();
                } else {
                    showTimeShiftDialog();
                }
            }
        };

        // A live-icon tap in timeshift returns to live; otherwise it behaves like the clock tap.
        View.OnClickListener livel = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (tvMgr.IsTimeshift()) {
                    Log.v("VideoViewDemo", "Vozvrashaemsya");
                    tvMgr.removeTimeshift();
                    tvMgr.switchChannel(true);
                } else if ((tvMgr.getCurrentChannel() != null) && (tvMgr.getCurrentChannel().catchup.equals(""))) {
                    AlertDialog.Builder builder2 = new AlertDialog.Builder(mVideoView.activity);
                    builder2.setMessage(getResources().getString(R.string.no_timeshift))
                    .setCancelable(true)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
                    AlertDialog alert = builder2.create();
                    alert.show();
                } else {
                    showTimeShiftDialog();
                }
            }
        };

        View.OnClickListener menul = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.v("REFAC", "onClick!!!");
                mainMenu.showTopMainMenu();
            }
        };

        TextView current_time = (TextView) findViewById(R.id.digitalClock1);
        current_time.setOnClickListener(l);

        ImageView myLogo = (ImageView) findViewById(R.id.mediacontroller_liveicon);
        myLogo.setOnClickListener(livel);

        Log.v("VOPT", "start timer");
        setTime();

        ImageView myMenuLogo = (ImageView) findViewById(R.id.mediacontroller_menuicon);
        Log.v("VV", "menuLogo===" + myMenuLogo);
        myMenuLogo.setOnClickListener(menul);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean showVisual = prefs.getBoolean("use_visual_controls", true);
        // With use_visual_controls off, the on-screen panes and the resize button are hidden;
        // their listeners are still attached below.
        if (!showVisual) {
            Log.v("REFAC", "enablePane5");
            LinearLayout pane1View = (LinearLayout) findViewById(R.id.pane1);
            if (pane1View != null)
                pane1View.setVisibility(View.GONE);
            LinearLayout pane2View = (LinearLayout) findViewById(R.id.pane2);
            if (pane2View != null)
                pane2View.setVisibility(View.GONE);
            Button resizeBtn = (Button) findViewById(R.id.resizeBtn);
            if (resizeBtn != null)
                resizeBtn.setVisibility(View.GONE);
        }

        // Follows the same rule as the volume-up key: unmute if needed, one step up, capped at 15.
        Button volUp = (Button) findViewById(R.id.volUp);
        volUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v("VideoViewDemo", "volume UP");
                AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                if (isMute) {
                    isMute = false;
                    audio.setStreamMute(AudioManager.STREAM_MUSIC, isMute);
                }
                preciseSysVolume = preciseSysVolume + 1;
                if (preciseSysVolume > 15)
                    preciseSysVolume = 15;
                audio.setStreamVolume(AudioManager.STREAM_MUSIC, (int) preciseSysVolume, AudioManager.FLAG_SHOW_UI);
                LinearLayout c = (LinearLayout) findViewById(R.id.pane2);
                c.setBackgroundDrawable(getResources().getDrawable(R.drawable.pl_bg2));
            }
        });

        // One step down, floored at 0; the pane background is reset unless the step would go below
        // zero.
        Button volDown = (Button) findViewById(R.id.volDown);
        volDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v("VideoViewDemo", "volume Down");
                AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                preciseSysVolume = preciseSysVolume - 1;
                if (preciseSysVolume < 0) {
                    preciseSysVolume = 0;
                } else {
                    LinearLayout c = (LinearLayout) findViewById(R.id.pane2);
                    c.setBackgroundDrawable(getResources().getDrawable(R.drawable.pl_bg2));
                }
                audio.setStreamVolume(AudioManager.STREAM_MUSIC, (int) preciseSysVolume, AudioManager.FLAG_SHOW_UI);
            }
        });

        // Toggles isMute and mirrors it on the stream and on the pane background; volume up clears
        // it again.
        Button volMute = (Button) findViewById(R.id.volMute);
        volMute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v("VideoViewDemo", "volume Mute");
                AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                LinearLayout c = (LinearLayout) findViewById(R.id.pane2);
                if (!isMute) {
                    isMute = true;
                    Log.v("UT", "Zamutim!");
                    c.setBackgroundDrawable(getResources().getDrawable(R.drawable.mute));
                } else {
                    isMute = false;
                    c.setBackgroundDrawable(getResources().getDrawable(R.drawable.pl_bg2));
                }
                audio.setStreamMute(AudioManager.STREAM_MUSIC, isMute);
            }
        });

        // Injects an ENTER key from a background thread, since Instrumentation key injection can't
        // be called on the main thread. The key reaches onKeyDown and ends in endNumberChannel,
        // which opens the channel list.
        Button showChannels = (Button) findViewById(R.id.showChannels);
        showChannels.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        new Instrumentation().sendKeyDownUpSync(KeyEvent.KEYCODE_ENTER);
                    }
                }).start();
            }
        });

        Button channelUp = (Button) findViewById(R.id.channelUp);
        channelUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tvMgr.channelNext();
            }
        });

        Button channelDown = (Button) findViewById(R.id.channelDown);
        channelDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tvMgr != null)
                    tvMgr.channelPrev();
            }
        });

        // Cycles the native aspect preference 4 → 5 → 6 → 4 and updates the icon; unknown values
        // reset to 4. In Vitamio mode the preference is left as is. The frame is then resized with
        // the same rules as openInNative, and the mode is passed to setVideoLayout.
        final Button resizeBtn = (Button) findViewById(R.id.resizeBtn);
        setCorrectResizeIcon(resizeBtn);
        resizeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                frame = (FrameLayout) findViewById(R.id.videoSurfaceContainer);
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                int stretch = Integer.parseInt(prefs.getString("pref_aspect_ratio", "4"));
                SharedPreferences.Editor editor = prefs.edit();
                if (!VITAMIO_MODE) {
                    if (stretch == 4) {
                        resizeBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.zoom_inside));
                        editor.putString("pref_aspect_ratio", "5");
                    } else if (stretch == 5) {
                        resizeBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.zoom_stretch));
                        editor.putString("pref_aspect_ratio", "6");
                    } else if (stretch == 6) {
                        resizeBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.zoom_original));
                        editor.putString("pref_aspect_ratio", "4");
                    } else {
                        editor.putString("pref_aspect_ratio", "4");
                    }
                }
                editor.commit();

                Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                int display_width1 = d.getWidth();
                int display_height1 = d.getHeight();
                stretch = Integer.parseInt(prefs.getString("pref_aspect_ratio", "4"));
                Log.v("RSZ", "stretch=" + stretch);
                if (stretch == 4) {
                    frame.getLayoutParams().width = display_height1 * 16 / 9;
                    frame.invalidate();
                } else if (stretch == 5) {
                    frame.getLayoutParams().width = display_height1 * 4 / 3;
                    frame.invalidate();
                } else if (stretch == 6) {
                    frame.getLayoutParams().width = display_width1;
                    frame.getLayoutParams().height = display_height1;
                    frame.invalidate();
                }
                mVideoView.setVideoLayout(stretch, 0.0f);
            }
        });
    }

    /**
     * Picks the icon for the saved aspect code: 0–3 in Vitamio mode (original, inside, stretch,
     * crop) and 4–6 otherwise (original, inside, stretch). Unknown native codes fall back to
     * original; unknown Vitamio codes leave the icon unchanged.
     */
    void setCorrectResizeIcon(Button btn) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        int stretch = Integer.parseInt(prefs.getString("pref_aspect_ratio", "4"));
        if (VITAMIO_MODE) {
            if (stretch == 0) {
                btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.zoom_original));
            } else if (stretch == 1) {
                btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.zoom_inside));
            } else if (stretch == 2) {
                btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.zoom_stretch));
            } else if (stretch == 3) {
                btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.zoom_crop));
            }
        } else if (stretch == 4) {
            btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.zoom_original));
        } else if (stretch == 5) {
            btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.zoom_inside));
        } else if (stretch == 6) {
            btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.zoom_stretch));
        } else {
            btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.zoom_original));
        }
    }

    /**
     * BACK opens the top menu instead of finishing the activity.
     */
    @Override
    public void onBackPressed() {
        mainMenu.showTopMainMenu();
    }

    /**
     * When true, onResume skips switchToLastChannel; it starts false.
     */
    boolean notPlayOnStart = false;

    void initSSLKey() {

    }

    // Always reports Google Play Services as available.
    private boolean checkPlayServices() {
        return true;
    }

    /**
     * Returns the stored registration id, or an empty string when none is stored or it was saved
     * under another app version. The Integer.MIN_VALUE default forces a mismatch when no version
     * was stored.
     */
    public String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Log.i(TAG, "Registration not found.");
            registrationId = "";
        } else {
            // Check if app was updated; if so, the stored registration ID
            // is discarded.
            int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
            int currentVersion = getAppVersion(context);
            if (registeredVersion != currentVersion) {
                Log.i(TAG, "App version changed.");
                registrationId = "";
            }
        }
        return registrationId;
    }

    private SharedPreferences getGCMPreferences(Context context) {
        return getSharedPreferences(VideoPlayerActivity.class.getSimpleName(),
                Context.MODE_PRIVATE);
    }

    /**
     * Returns the versionCode of this package; a failed lookup of the app's own name is rethrown
     * as a RuntimeException.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    private void registerInBackground() {
    }

    private void sendRegistrationIdToBackend() {
    }

    /**
     * Stores the id together with the current versionCode, so getRegistrationId drops it after an
     * app update.
     */
    private void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getGCMPreferences(context);
        int appVersion = getAppVersion(context);
        Log.i(TAG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.commit();
    }

    boolean noConnectivityState = false;

    /**
     * Tracks connectivity from CONNECTIVITY_ACTION broadcasts; only a change from no connectivity
     * back to connectivity restarts the current channel. Example: a drop sets noConnectivityState
     * to true, and the next broadcast without the flag resumes playback once.
     */
    private BroadcastReceiver mConnReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            Log.v("NET", "Receive!!!");
            boolean noConnectivity =
                intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            if ((noConnectivity == false) && (noConnectivityState == true)) {
                noConnectivityState = false;
                tvMgr.switchChannel(tvMgr.getCurrentChannel());
            }
            noConnectivityState = noConnectivity;
            Log.v("NET", "noConnectivity:" + noConnectivity);

            String reason = intent.getStringExtra(ConnectivityManager.EXTRA_REASON);
            Log.v("NET", "Reason:" + reason);
            boolean isFailover =
                intent.getBooleanExtra(ConnectivityManager.EXTRA_IS_FAILOVER, false);
            Log.v("NET", "isFailover:" + isFailover);
        }
    };

    void onNewMailReceived() {
        Log.v("MAIL", "add New Mail");
        mailMgr.refreshNewMail();
    }

    /**
     * Shows the mail button; a tap opens the first unread mail, or does nothing when none is left.
     */
    public void addMailIcon() {
        Log.v("MAIL", "Show Icon");
        Button myMail = (Button) findViewById(R.id.mediacontroller_mailicon);
        myMail.setVisibility(View.VISIBLE);
        myMail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Mail m = mailMgr.getFirstUnreadMail();
                if (m != null)
                    mailMgr.viewMailDialog(m);
            }
        });
    }

    public void removeMailIcon() {
        Log.v("MAIL", "Show Icon");
        Button myMail = (Button) findViewById(R.id.mediacontroller_mailicon);
        if (myMail != null)
            myMail.setVisibility(View.GONE);
    }

    /**
     * Replaces any earlier timer, so only one poll runs. It checks the balance at once and then
     * every 3,600,000 ms (one hour) on the Timer's background thread, using the current session
     * id.
     */
    public void startUpdateBalanceTimer() {
        if (updBalance != null)
            updBalance.cancel();

        updBalance = new Timer();
        TimerTask updateBal = new TimerTask(){
            public void run() {
                Log.v("UPD2", "Interval");
                auth.checkBalanceWithoutLogin(auth.getSid());
            }
        };
        updBalance.scheduleAtFixedRate(updateBal, 0, 1000 * 60 * 60);
    }

    /**
     * Handles three request codes. 777 stores the returned token and user id and builds the Api
     * client. 1001 reads the in-app purchase data and reports whether its JSON parses. 0 sends the
     * watched movie position to the server and may start the next episode. Only that last path
     * reaches the super call.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.v("VK", "onActivityResult Intent=" + data);
        if (requestCode == 777 && resultCode == RESULT_OK) {
            account.access_token = data.getStringExtra("token");
            account.user_id = data.getLongExtra("user_id", 0);
            // Create VK API instance with the access token and the application API id
            api = new Api(account.access_token, tv.evdara.utils.Constants.API_ID);
            Log.v("VK", "Token received");
            return;
        }

        if (requestCode == 1001) {
            int response = data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

            if (resultCode == RESULT_OK) {
                try {
                    JSONObject jo = new JSONObject(purchaseData);
                    String sku = jo.getString("productId");
                    Toast toast2 = Toast.makeText(this, "InApp is OK", Toast.LENGTH_LONG);
                    toast2.show();
                }
                catch (JSONException e) {
                    Toast toast2 = Toast.makeText(this, "Failed to parse purchase data.", Toast.LENGTH_LONG);
                    toast2.show();
                }
            }
        }

        if ((requestCode != 0) || (data == null) || (data.getExtras() == null))
            return;

        HttpAsyncClient sad = new HttpAsyncClient(this, "Обновляется список передач...");
        sad.callBack = new HttpCallback() {
            public void Prepare() {
            }
            public void callBack(String resStr, boolean fromCache) {
                Log.v("Like", "ANS:" + resStr);
            }
        };

        // The position arrives in ms and is sent in whole seconds: 125,400 becomes 125.
        int t = data.getExtras().getInt("position") / 1000;
        Log.v("Like", "URL:" + t);
        String url = getServer() + "appsrvr/v1/?get=savemovieposition&lang=xml&movie=" + mv.id + "&position=" + (data.getExtras().getInt("position") / 1000);
        Log.v("Like", "URL:" + url);
        sad.execute(url);

        Log.v("plist", "Dur:" + data.getExtras().getInt("duration"));
        if (data.getExtras().getString("end_by") != null)
            Log.v("plist", "Reason:" + data.getExtras().getString("end_by"));
        // Only a natural end of playback ("playback_completion") moves on to the next episode.
        if ((data.getExtras() != null) && (data.getExtras().getString("end_by") != null) && (data.getExtras().getString("end_by").equals("playback_completion"))) {
            Log.v("plist", "Igraem next");
            playNextSeries();
        } else
            Log.v("plist", "Ne Igraem next");

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Advances episodeIndex unless it is already on the last id, fetches that episode with the
     * parent id, and starts it at position 0. HLS files play from their URL; other formats get the
     * index of the first audio track's stream appended. Parse failures stop silently. The first
     * file and the first audio track must be present.
     */
    private void playNextSeries() {
        if (episodeIndex + 1 >= episodeIds.size())
            return;
        episodeIndex++;
        HttpAsyncClient sad = new HttpAsyncClient(this, "Обновляется список передач...");
        sad.callBack = new HttpCallback() {
            public void Prepare() {
            }
            public void callBack(String resStr, boolean fromCache) {
                try {
                    mv = tvParser.parseMovie(resStr);
                } catch (XmlPullParserException | IOException e) {
                    e.printStackTrace();
                    return;
                }
                movieFile f = mv.files.get(0);
                String url = f.format.equals("hls") ? f.url : f.url + "?index=0," + mv.audiotracks.get(0).stream;
                new VideoDialog(VideoPlayerActivity.this, mv, vodParentID).startPlayer(url, 0, true);
            }
        };
        sad.execute(getServer() + "appsrvr/v1/?get=vod&lang=xml&id=" + episodeIds.get(episodeIndex) + "&full&parent=" + vodParentID);
    }

    /**
     * Base server URL, overridable through the tv.evdara.server system property. Callers append
     * paths directly, so the value must end with a slash.
     */
    public static String getServer() {
        return System.getProperty("tv.evdara.server", "https://tvservice.example/");
    }

    public static String getSecondServer() {
        return System.getProperty("tv.evdara.secondServer", "https://appsrvr.tvservice.example/");
    }

    /**
     * Reports activity start and stop to the analytics tracker; onStart and onStop must stay
     * paired.
     */
    @Override
    public void onStart() {
        super.onStart();
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

    /**
     * Passes the stored registration id, which is empty when none was saved for this app version.
     */
    public void authorizeViaGoogle(String login, String token) {
        auth.authorizeGoogle(mHttpCallback, login, token, getRegistrationId(VideoPlayerActivity.this));
    }

    /**
     * Posts the channel restart to the UI thread, so it can be called from any thread.
     */
    public void restartPlayer() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tvMgr.switchChannel(tvMgr.getCurrentChannel());
            }
        });
    }

    /**
     * True when the package manager knows the package; NameNotFoundException means it isn't
     * installed.
     */
    public boolean isPackageExists(String targetPackage) {
        PackageManager pm = getPackageManager();
        try {
            pm.getPackageInfo(targetPackage, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }

    @Override
    public void onAudioCapabilitiesChanged(AudioCapabilities audioCapabilities) {
        if (player == null) {
            return;
        }
    }

    /**
     * Unregisters the audio receiver from onCreate, releases the DemoPlayer, and unbinds billing
     * only when the connection was made.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        audioCapabilitiesReceiver.unregister();
        releasePlayer();
        if (mService != null)
            unbindService(mServiceConn);
    }

    @Override
    public void onClick(View view) {

    }

    AlertDialog.Builder builder;
    private View root;

    /**
     * An explicit extension wins over the URI: "m3u8" becomes ".m3u8" before
     * Util.inferContentType. A null or empty extension uses the URI's last path segment.
     */
    private static int inferContentType(Uri uri, String fileExtension) {
        String lastPathSegment = !TextUtils.isEmpty(fileExtension) ? "." + fileExtension
                : uri.getLastPathSegment();
                return Util.inferContentType(lastPathSegment);
    }


    /**
     * Only reports whether contentUri needs a runtime permission (a local file URI on API 23 and
     * above); no request is made.
     */
    @TargetApi(23)
    public boolean maybeRequestPermission() {
        if (requiresPermission(contentUri)) {
            return true;
        } else {
            return false;
        }
    }

    @TargetApi(23)
    private boolean requiresPermission(Uri uri) {
        return Util.SDK_INT >= 23
                && Util.isLocalFileUri(uri);
    }

    /**
     * Builds the DemoPlayer once per content; contentType and contentUri must be set first. The
     * new player seeks to playerPosition and gets its listeners and event logger. prepare() runs
     * only when playerNeedsPrepare is set, that is for a new player or after onError. The surface
     * and playWhenReady are applied on every call, so the method also resumes an existing player.
     */
    public void preparePlayer(boolean playWhenReady) {
        // The surface is made translucent and placed above the activity window.
        surfaceView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        surfaceView.setZOrderOnTop(true);
        if (player == null) {
            Log.d(TAG, "getRendererBuilder = " + contentUri.toString());
            player = new DemoPlayer(this, controller, getRendererBuilder());
            player.addListener(this);
            player.setCaptionListener(this);
            player.setMetadataListener(this);
            player.seekTo(playerPosition);
            playerNeedsPrepare = true;
            mediaController.setMediaPlayer(player);
            mediaController.setEnabled(true);
            eventLogger = new EventLogger();
            eventLogger.startSession();
            player.addListener(eventLogger);
            player.setInfoListener(eventLogger);
            player.setInternalErrorListener(eventLogger);
        }
        if (playerNeedsPrepare) {
            player.prepare();
            playerNeedsPrepare = false;
            updateButtonVisibilities();
        }
        player.setSurface(surfaceView.getHolder().getSurface());
        player.setPlayWhenReady(playWhenReady);
    }

    /**
     * Saves the position before release so the next preparePlayer resumes there; does nothing when
     * there is no player.
     */
    private void releasePlayer() {
        if (player != null) {
            playerPosition = player.getCurrentPosition();
            player.release();
            player = null;
        }
    }

    // DemoPlayer.Listener implementation
    @Override
    public void onStateChanged(boolean playWhenReady, int playbackState) {
        // Controls reappear when playback ends.
        if (playbackState == ExoPlayer.STATE_ENDED) {
            showControls();
        }
        updateButtonVisibilities();
    }

    @Override
    public void onError(Exception e) {
        // Turns DRM and decoder-initialization failures into a toast; other errors only bring back
        // the controls. Setting playerNeedsPrepare makes the next preparePlayer call prepare()
        // again on the same player.
        String errorString = null;
        if (e instanceof UnsupportedDrmException) {
            // Special case DRM failures.
            UnsupportedDrmException unsupportedDrmException = (UnsupportedDrmException) e;
            // Below API 18, DRM is reported as unsupported; otherwise the text depends on the
            // exception's reason.
            errorString = getString(Util.SDK_INT < 18 ? R.string.error_drm_not_supported
                    : unsupportedDrmException.reason == UnsupportedDrmException.REASON_UNSUPPORTED_SCHEME
                        ? R.string.error_drm_unsupported_scheme : R.string.error_drm_unknown);
        } else if (e instanceof ExoPlaybackException
                && e.getCause() instanceof MediaCodecTrackRenderer.DecoderInitializationException) {
            // Special case for decoder initialization failures.
            MediaCodecTrackRenderer.DecoderInitializationException decoderInitializationException =
            (MediaCodecTrackRenderer.DecoderInitializationException) e.getCause();
            // No decoder name means none could be found: a query failure, a missing secure
            // decoder, or no decoder for the mime type. With a name, that decoder failed to start.
            if (decoderInitializationException.decoderName == null) {
                if (decoderInitializationException.getCause() instanceof MediaCodecUtil.DecoderQueryException) {
                    errorString = getString(R.string.error_querying_decoders);
                } else if (decoderInitializationException.secureDecoderRequired) {
                    errorString = getString(R.string.error_no_secure_decoder,
                            decoderInitializationException.mimeType);
                } else {
                    errorString = getString(R.string.error_no_decoder,
                            decoderInitializationException.mimeType);
                }
            } else {
                errorString = getString(R.string.error_instantiating_decoder,
                        decoderInitializationException.decoderName);
            }
        }
        if (errorString != null) {
            Toast toast2 = Toast.makeText(getApplicationContext(), errorString, Toast.LENGTH_LONG);
            toast2.show();
        }
        playerNeedsPrepare = true;
        updateButtonVisibilities();
        showControls();
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees,
            float pixelWidthAspectRatio) {
        // Hides the shutter at the first known size and sets the display aspect to width × pixel
        // aspect / height, using 1 when height is 0. Example: 1440×1080 with a pixel ratio of
        // 1.333 gives about 1.78.
        shutterView.setVisibility(View.GONE);
        videoFrame.setAspectRatio(
                height == 0 ? 1 : (width * pixelWidthAspectRatio) / height);
    }

    // User controls

    private void updateButtonVisibilities() {
    }

    private boolean haveTracks(int type) {
        return player != null && player.getTrackCount(type) > 0;
    }

    public void showVideoPopup(View v) {
        PopupMenu popup = new PopupMenu(this, v);
        configurePopupWithTracks(popup, null, DemoPlayer.TYPE_VIDEO);
        popup.show();
    }

    public void showAudioPopup(View v) {
        PopupMenu popup = new PopupMenu(this, v);
        Menu menu = popup.getMenu();
        // Adds a checkable background-audio item (group 0, id 0) in front of the track items. The
        // custom listener flips enableBackgroundAudio from the item's current check state and
        // claims only that item; anything else falls through to onTrackItemClick.
        menu.add(0, 0, Menu.NONE, R.string.enable_background_audio);
        final MenuItem backgroundAudioItem = menu.findItem(0);
        backgroundAudioItem.setCheckable(true);
        backgroundAudioItem.setChecked(enableBackgroundAudio);
        PopupMenu.OnMenuItemClickListener clickListener = new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item == backgroundAudioItem) {
                    enableBackgroundAudio = !item.isChecked();
                    return true;
                }
                return false;
            }
        };
        configurePopupWithTracks(popup, clickListener, DemoPlayer.TYPE_AUDIO);
        popup.show();
    }

    public void showTextPopup(View v) {
        PopupMenu popup = new PopupMenu(this, v);
        configurePopupWithTracks(popup, null, DemoPlayer.TYPE_TEXT);
        popup.show();
    }

    public void showVerboseLogPopup(View v) {
        PopupMenu popup = new PopupMenu(this, v);
        Menu menu = popup.getMenu();
        // Two-item radio group: item 0 turns all verbose tags off and item 1 turns them on. The
        // checked item mirrors the current setting.
        menu.add(0, 0, Menu.NONE, R.string.logging_normal);
        menu.add(0, 1, Menu.NONE, R.string.logging_verbose);
        menu.setGroupCheckable(0, true, true);
        menu.findItem(VerboseLogUtil.areAllTagsEnabled() ? 1 : 0).setChecked(true);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == 0) {
                    VerboseLogUtil.setEnableAllTags(false);
                } else {
                    VerboseLogUtil.setEnableAllTags(true);
                }
                return true;
            }
        });
        popup.show();
    }

    private void configurePopupWithTracks(PopupMenu popup,
            final PopupMenu.OnMenuItemClickListener customActionClickListener,
            final int trackType) {
        // Leaves the popup without tracks when there is no player or no track of the type.
        // Otherwise it adds an Off item and one item per track in a single-choice group and checks
        // the selected one. Example: three audio tracks with track 1 selected get ids 2, 3 and 4
        // next to the Off item, and id 3 is checked.
        if (player == null) {
            return;
        }
        int trackCount = player.getTrackCount(trackType);
        if (trackCount == 0) {
            return;
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return (customActionClickListener != null
                        && customActionClickListener.onMenuItemClick(item))
                        || onTrackItemClick(item, trackType);
            }
        });
        Menu menu = popup.getMenu();
        // ID_OFFSET ensures we avoid clashing with Menu.NONE (which equals 0).
        menu.add(MENU_GROUP_TRACKS, DemoPlayer.TRACK_DISABLED + ID_OFFSET, Menu.NONE, R.string.off);
        for (int i = 0; i < trackCount; i++) {
            menu.add(MENU_GROUP_TRACKS, i + ID_OFFSET, Menu.NONE, buildTrackName(player.getTrackFormat(trackType, i)));
        }
        menu.setGroupCheckable(MENU_GROUP_TRACKS, true, true);
        menu.findItem(player.getSelectedTrack(trackType) + ID_OFFSET).setChecked(true);
    }

    /**
     * Adaptive formats are shown as "auto". Otherwise parts the format lacks are dropped by
     * joinWithSeparator. Example: a 1280×720 video at 2,500,000 bit/s with trackId "v1" gives
     * "1280x720, 2.50Mbit,  (v1)". With nothing known, the result is "unknown".
     */
    private static String buildTrackName(MediaFormat format) {
        if (format.adaptive) {
            return "auto";
        }
        String trackName;
        if (MimeTypes.isVideo(format.mimeType)) {
            trackName = joinWithSeparator(
                    joinWithSeparator(buildResolutionString(format), buildBitrateString(format)),
                    buildTrackIdString(format));
        } else if (MimeTypes.isAudio(format.mimeType)) {
            trackName = joinWithSeparator(joinWithSeparator(joinWithSeparator(
                    buildLanguageString(format),
                    buildAudioPropertyString(format)),
                    buildBitrateString(format)),
                    buildTrackIdString(format));
        } else {
            trackName = joinWithSeparator(joinWithSeparator(buildLanguageString(format),
                    buildBitrateString(format)), buildTrackIdString(format));
        }
        return trackName.length() == 0 ? "unknown" : trackName;
    }

    private static String buildResolutionString(MediaFormat format) {
        return format.width == MediaFormat.NO_VALUE || format.height == MediaFormat.NO_VALUE
                ? "" : format.width + "x" + format.height;
    }

    private static String buildAudioPropertyString(MediaFormat format) {
        return format.channelCount == MediaFormat.NO_VALUE || format.sampleRate == MediaFormat.NO_VALUE
                ? "" : format.channelCount + "ch, " + format.sampleRate + "Hz";
    }

    private static String buildLanguageString(MediaFormat format) {
        // Empty languages and "und" (undetermined) are left out.
        return TextUtils.isEmpty(format.language) || "und".equals(format.language) ? ""
                : format.language;
    }

    private static String buildBitrateString(MediaFormat format) {
        // Locale.US keeps the decimal point whatever the device locale: 1,500,000 gives
        // "1.50Mbit".
        return format.bitrate == MediaFormat.NO_VALUE ? ""
                : String.format(Locale.US, "%.2fMbit", format.bitrate / 1000000f);
    }

    private static String joinWithSeparator(String first, String second) {
        // Empty parts vanish: ("", "b") gives "b", while ("a", "b") gives "a, b".
        return first.length() == 0 ? second : (second.length() == 0 ? first : first + ", " + second);
    }

    private static String buildTrackIdString(MediaFormat format) {
        return format.trackId == null ? "" : " (" + format.trackId + ")";
    }

    private boolean onTrackItemClick(MenuItem item, int type) {
        // Only items of the track group map back to a track index by subtracting ID_OFFSET; other
        // items are left to the caller.
        if (player == null || item.getGroupId() != MENU_GROUP_TRACKS) {
            return false;
        }
        player.setSelectedTrack(type, item.getItemId() - ID_OFFSET);
        return true;
    }

    private void toggleControlsVisibility()  {
        // When the DemoPlayer controller is showing, the main controller is shown instead, and the
        // DemoPlayer controller and the debug view are hidden; otherwise only the main controller
        // is shown.
        if (mediaController.isShowing()) {
            controller.show();
            mediaController.hide();
            debugRootView.setVisibility(View.GONE);
        } else {
            showControls();
        }
    }

    private void showControls() {
        controller.show();
    }

    // DemoPlayer.CaptionListener implementation

    @Override
    public void onCues(List<Cue> cues) {
        subtitleLayout.setCues(cues);
    }

    // DemoPlayer.MetadataListener implementation

    @Override
    public void onId3Metadata(List<Id3Frame> id3Frames) {
        // Only logs the frames: TXXX, PRIV and GEOB frames print their fields, and others only
        // their id.
        for (Id3Frame id3Frame : id3Frames) {
            if (id3Frame instanceof TxxxFrame) {
                TxxxFrame txxxFrame = (TxxxFrame) id3Frame;
                Log.i(TAG, String.format("ID3 TimedMetadata %s: description=%s, value=%s",
                        txxxFrame.id, txxxFrame.description, txxxFrame.value));
            } else if (id3Frame instanceof PrivFrame) {
                PrivFrame privFrame = (PrivFrame) id3Frame;
                Log.i(TAG, String.format("ID3 TimedMetadata %s: owner=%s",
                        privFrame.id, privFrame.owner));
            } else if (id3Frame instanceof GeobFrame) {
                GeobFrame geobFrame = (GeobFrame) id3Frame;
                Log.i(TAG, String.format("ID3 TimedMetadata %s: mimeType=%s, filename=%s, description=%s",
                        geobFrame.id, geobFrame.mimeType, geobFrame.filename, geobFrame.description));
            } else {
                Log.i(TAG, String.format("ID3 TimedMetadata %s", id3Frame.id));
            }
        }
    }

    // SurfaceHolder.Callback implementation

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Do nothing.
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (player != null) {
            // Clears the player's surface synchronously, so the player stops drawing before the
            // surface goes away.
            player.blockingClearSurface();
        }
    }

    /**
     * Adds fast-forward (+15,000 ms) and rewind (-5,000 ms) keys to the controller when the player
     * allows seeking. Both keys are consumed on down and up, but seeking happens on ACTION_DOWN
     * only. setMediaPlayer must be called before any key arrives, because dispatchKeyEvent reads
     * playerControl.
     */
    private static final class KeyCompatibleMediaController extends MediaController {

        private DemoPlayer playerControl;

        public KeyCompatibleMediaController(Context context) {
            super(context);
        }

        @Override
        public void setMediaPlayer(DemoPlayer playerControl) {
            super.setMediaPlayer(playerControl);
            this.playerControl = playerControl;
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            int keyCode = event.getKeyCode();
            if (playerControl.getPlayerControl().canSeekForward() &&
                    keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    playerControl.seekTo(playerControl.getCurrentPosition() + 15000); // milliseconds
                    show();
                }
                return true;
            } else if (playerControl.getPlayerControl().canSeekBackward() &&
                    keyCode == KeyEvent.KEYCODE_MEDIA_REWIND) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    playerControl.seekTo(playerControl.getCurrentPosition() - 5000); // milliseconds
                    show();
                }
                return true;
            }
            return super.dispatchKeyEvent(event);
        }

    }

    public void configureSubtitleView() {
        // Default caption style at scale 1.0 of the default text size fraction.
        CaptionStyleCompat style = CaptionStyleCompat.DEFAULT;
        float fontScale = 1.0f;
        subtitleLayout.setStyle(style);
        subtitleLayout.setFractionalTextSize(SubtitleLayout.DEFAULT_TEXT_SIZE_FRACTION * fontScale);
    }
	
    /**
     * Receives touches only after onResume has installed the detector.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener { 

        /**
         * Every touch-down toggles the native controls; returning true marks the gesture as
         * handled.
         */
        public boolean onDown(MotionEvent e) {
            getVideoView().toggleMediaControlsVisibility();
            return true;
        }
        
        public boolean onDoubleTap(MotionEvent e) {
            return true;
        }
        
        /**
         * Waits 1 s on a background thread, then injects ENTER, which travels through onKeyDown to
         * endNumberChannel. The injection must stay off the main thread.
         */
        public void onLongPress(MotionEvent e) {
            final Instrumentation m_Instrumentation
            = new Instrumentation();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {Thread.sleep(1000); } catch(Exception e) {}
                    Log.v("VideoViewDemo", "Imitate Btn");
                    m_Instrumentation
                    .sendKeyDownUpSync(KeyEvent.KEYCODE_ENTER);            
                }
            }).start();        
        }
        
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                float distanceY) {

            // Every scroll event goes to onScrollController, with distances measured since the
            // previous event rather than from the start of the gesture.
            onScrollController(e1, e2, distanceX, distanceY);
            return true;
        }

    }

}
