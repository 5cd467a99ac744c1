/*
 * Tracks which channel VideoPlayerActivity plays and turns remote digit presses, next/previous
 * keys, direct picks and catch-up requests into playback. Digit presses fill firstNumber,
 * secondNumber and thirdNumber, and Handler-posted runnables combine them into a channel number.
 * getIndexByNumber resolves that number to an index in mTVList, and switchChannel checks the trial
 * flag and account balance before pointing the activity's player at the stream. mTVList is
 * refilled from TvDataSource or from EPG XML fetched with HttpAsyncClient, and after each reload
 * curChannelIndex is found again from mChannelNumber. Timeshift state is timeshiftTime, where zero
 * means live, plus timeshiftOffset, and removeTimeshift clears both and reloads the list.
 */
package tv.evdara.tv;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import com.google.android.exoplayer.util.Util;

import org.xmlpull.v1.XmlPullParserException;

import tv.evdara.android.R;
import tv.evdara.android.VideoPlayerActivity;
import tv.evdara.db.TvDataSource;
import tv.evdara.utils.HttpAsyncClient;
import tv.evdara.utils.HttpCallback;

public class TVManager {
    private static final String TAG = "TVManager";

    /**
     * Carries the digit-entry timers and the EPG update timer. A later digit calls removeCallbacks
     * on it to cancel the pending shorter-number switch.
     */
    private Handler mHandler = new Handler();

    private TVParser tvParser = new TVParser();
    /**
     * Replaced as a whole on every reload, so an index kept across a reload may point at another
     * channel. That is why each refresh looks curChannelIndex up again by mChannelNumber. It stays
     * null until a refresh fills it, and most methods dereference it.
     */
    public ArrayList<tvchannel> mTVList;

    VideoPlayerActivity activity;
    private TvDataSource tvds;

    /**
     * Milliseconds to wait after the first or second digit before the number typed so far is taken
     * as complete.
     */
    private int DIGIT_WAIT_DELAY = 2500;
    private int ZAPPING_DELAY = 300;

    /**
     * Number string of the selected or playing channel, persisted as "lastChannel". Refreshes run
     * it through Integer.parseInt, so it must stay a decimal string.
     */
    String mChannelNumber = "0";
    int curChannelIndex = 0;

    /**
     * Written only through setPrevChannel, which keeps it from ever equalling the channel being
     * left for.
     */
    public int prevChannelIndex = 0;

    /**
     * Digit slots filled in order; -1 marks an empty slot. Every switch and every error dialog
     * resets all three, so the next press starts a new number.
     */
    int firstNumber = -1;
    int secondNumber = -1;
    int thirdNumber = -1;

    /**
     * Unix seconds of the catch-up position; zero means live, as IsTimeshift checks.
     */
    private long timeshiftTime = 0;
    /**
     * Seconds the playback lags behind now, set by switchToTime and used by
     * refreshTimeshiftURLInvisible to find the shifted programme.
     */
    public long timeshiftOffset = 0;
    /**
     * Catch-up base URL stored by loadTimeshiftURL; refreshTimeshiftURL appends the shift and the
     * session id to it.
     */
    private String timeshiftURL = "";

    /**
     * True while an EPG update is queued on mHandler, so ShowNextEPG queues at most one at a time.
     */
    boolean epgUpdatePending = false;
    /**
     * Holds the channel refused for lack of balance; a successful switch sets it back to null.
     */
    public tvchannel unavailableCh;

    private SwitcherRunnable delayedSwitch = new SwitcherRunnable();

    /**
     * Posted DIGIT_WAIT_DELAY after the first digit. If no second digit cancels it, the single
     * digit is the channel number, e.g. pressing 7 and waiting tunes channel "7".
     */
    private Runnable clickOneDigitChannelEvent = new Runnable() {
        public void run() {
            // The slot may already be reset by a switch or error before the timer fires, and then
            // nothing happens.
            if (firstNumber != -1) {
                int toNumber = firstNumber;
                try {
                    // The previous index is recorded before curChannelIndex changes, so it gets
                    // the channel being left.
                    setPrevChannel(curChannelIndex, getIndexByNumber(toNumber));
                    curChannelIndex = getIndexByNumber(toNumber);
                switchChannel(true);
                } catch (ChannelNotFoundException e) {
                    Log.v(TAG, "clickOneDigitChannelEvent::Channel Not Found!");
                    showChannelNotFoundMessageBox(toNumber);
                }


            }

        }
    };

    /**
     * Posted after the second digit; e.g. 4 then 2 gives 4*10+2 = 42.
     */
    private Runnable clickTwoDigitChannelEvent = new Runnable() {
        public void run() {
            if (firstNumber != -1 && secondNumber != -1)  {
                int toNumber = firstNumber*10 + secondNumber;
                try {
                    setPrevChannel(curChannelIndex, getIndexByNumber(toNumber));
                    curChannelIndex = getIndexByNumber(toNumber);
                switchChannel(true);
                } catch (ChannelNotFoundException e) {
                    Log.v(TAG, "clickTwoDigitChannelEvent::Channel Not Found!");
                    showChannelNotFoundMessageBox(toNumber);
                }

            }
        }
    };

    /**
     * Posted at once by addPressedNumber when the third digit arrives; e.g. 1, 0, 5 gives
     * 1*100+0*10+5 = 105.
     */
    private Runnable clickThreeDigitChannelEvent = new Runnable() {
        public void run() {
            if (thirdNumber == -1) return;
            int toNumber = firstNumber*100 + secondNumber*10 + thirdNumber;
            try {
                setPrevChannel(curChannelIndex, getIndexByNumber(toNumber));
                curChannelIndex = getIndexByNumber(toNumber);
            } catch (ChannelNotFoundException e) {
                Log.v(TAG, "clickThreeDigitChannelEvent::Channel Not Found!");
                showChannelNotFoundMessageBox(toNumber);
            }
            // Runs whether or not the lookup succeeded; on a miss curChannelIndex is unchanged, so
            // the current channel is played again.
            switchChannel(true);
        }

    };

    /**
     * Reloads programme info: in timeshift it asks for the shifted programme, otherwise it rereads
     * the channel list and redraws the overlay. Clearing epgUpdatePending lets ShowNextEPG schedule
     * the next run.
     */
    private Runnable mUpdateEPGTask = new Runnable() {
        public void run() {
            Log.v("TIME", "Update EPG task");

            if (IsTimeshift()) { refreshTimeshiftURLInvisible(); }
            else {
                refreshTVChannels();
                // The reload may have shrunk the list, so the index is bounds-checked before it is
                // read.
                if ((mTVList.size() > curChannelIndex) && (curChannelIndex >=0 )) {
                    tvchannel ch = mTVList.get(curChannelIndex);
                    if((activity != null) &&
                            (activity.getVideoView() != null)) {
                        activity.getVideoView().updateChannelInfo(ch);
                    }
                }
            }
            // Cleared only after the work, so a ShowNextEPG call made during it can queue the next
            // run.
            epgUpdatePending = false;
        }
    };

    /**
     * mTVList is not filled here, so a refresh must run before any method that reads the list.
     */
    public TVManager(VideoPlayerActivity act) {
        activity = act;
        tvds = TvDataSource.getDB(act);
    }

    public int getCurrentChannelIndex() {
        return curChannelIndex;
    }

    public long getTimeshiftTime() { return timeshiftTime; }

    public void setTimeshiftTime(long t) { timeshiftTime = t; }

    /**
     * Scans from the start and compares each channel's number string with
     * Integer.toString(toNumber). The first match wins, so a duplicated number resolves to the
     * lowest index. A number stored as "05" never matches 5. Throws ChannelNotFoundException when
     * nothing matches.
     */
    int getIndexByNumber(int toNumber) throws ChannelNotFoundException {
        for (int i=0;i<mTVList.size();i++) {
            String toNStr = Integer.toString(toNumber);
            if (mTVList.get(i).number.equals(toNStr)) { return i; }
        }
        throw new ChannelNotFoundException("");
    }


    /**
     * Plays the given channel even when its number is not in mTVList; the index then stays on the
     * old channel. A channel that plays becomes mChannelNumber.
     */
    public void switchChannel(tvchannel ch) {

        Log.v("BP7", "SwitchChannel(ch)");
        // Resetting the slots makes any still-queued digit runnable find an empty slot and return
        // without switching.
        firstNumber = -1;
        secondNumber = -1;
        thirdNumber = -1;

        // Leaving timeshift reloads mTVList from the database before the lookup below.
        removeTimeshift();

        if (ch != null) {

            try {
                // The number goes through Integer.parseInt, and a non-numeric number throws
                // NumberFormatException, which is not caught here. A number not in the list leaves
                // the index where it was.
                setPrevChannel(curChannelIndex, getIndexByNumber(Integer.parseInt(ch.number)));
                curChannelIndex = getIndexByNumber(Integer.parseInt(ch.number));
            } catch (ChannelNotFoundException e) {
                Log.v(TAG, "switchChannel(tvchannel)::Channel Not Found!");
            }
            // Stays 0 when getBalance is not a whole number, so "12.5" or an empty string counts
            // as no balance.
            int balance = 0;
            try {
                balance = Integer.parseInt(activity.auth.getBalance());
                Log.v(TAG, "Balance="+balance);
            } catch (NumberFormatException e) { }
            // A channel not marked forTrial needs a balance above zero; a balance of 0 or less
            // shows the refusal and does not play.
            if ((!ch.forTrial) && (balance <= 0)) {
                showChannelNotAllowed(ch);
            } else {
                unavailableCh = null;
                mChannelNumber = ch.number;
                if (activity.getVideoView() != null) {
                    activity.getVideoView().updateChannelInfo(ch);
                    activity.mainMenu.myLastChannel = curChannelIndex;
                    // Twice the channel index, e.g. index 3 gives 6.
                    activity.mainMenu.chCatposition = curChannelIndex * 2;
                    activity.getVideoView().setVideoPath(ch.streamURL);
                }
                activity.contentUri = Uri.parse(ch.streamURL);
                activity.contentType = Util.TYPE_HLS;
                activity.configureSubtitleView();

                // Without a player, one is prepared only when maybeRequestPermission returns
                // false. An existing player is taken out of the background instead.
                if (activity.player == null) {
                    if (!activity.maybeRequestPermission()) {
                        activity.preparePlayer(true);
                    }
                } else {
                    activity.player.setBackgrounded(false);
                }

                activity.mainMenu.setChannelIDNumberForEPG(ch.id, ch.number);
            }
            }
    }

    /**
     * Only moves the index and does not play. The index must lie inside mTVList, since
     * ArrayList.get throws for any other value.
     */
    public void setCurChannel(int ChannelIndex) {
        if (mTVList.get(ChannelIndex) != null) {
            setPrevChannel(curChannelIndex, ChannelIndex);
            curChannelIndex = ChannelIndex;
        }
        else{
            Log.v(TAG, "setCurChannel::Channel Not Found!");
            showChannelNotFoundMessageBox(Integer.parseInt(mChannelNumber));
        }
    }

    /**
     * An empty string is ignored. The number is stored even when the lookup fails, so later
     * refreshes keep trying to resolve it.
     */
    public void setCurChannel(String ChannelNumber) {

        Log.v("VM", "chN="+ChannelNumber);
        if (!ChannelNumber.equals("")) {

            try {
            mChannelNumber = ChannelNumber;
            setPrevChannel(curChannelIndex, getIndexByNumber(Integer.parseInt(mChannelNumber)));
            curChannelIndex = getIndexByNumber(Integer.parseInt(mChannelNumber));
            } catch (ChannelNotFoundException e) {
                Log.v(TAG, "setCurChannel::Channel Not Found!");
            showChannelNotFoundMessageBox(Integer.parseInt(mChannelNumber));
            }

        }
    }

    /**
     * Returns null when curChannelIndex is outside the list, for example while the list is empty.
     */
    public tvchannel getCurrentChannel() {
        tvchannel channel;
        Log.v(TAG, "mTVList.size()="+mTVList.size());
        Log.v(TAG, "curChannelIndex="+curChannelIndex);
        if ((mTVList.size() > curChannelIndex) && (curChannelIndex >= 0)) {
            Log.v(TAG, "channel for get:" + mTVList.get(curChannelIndex));
            channel = mTVList.get(curChannelIndex);
        } else {
            Log.v(TAG, "ChannSize:"+mTVList.size());
            Log.v(TAG, "getCurrentChannel ==== null");
            channel = null;
        }
        return channel;
    }

    /**
     * Plays the channel at curChannelIndex. With nativeInit true it opens the native view and
     * gives it the stream path; with false it only logs that branch. In both cases contentUri is
     * then set and the player is prepared or resumed.
     */
    public void switchChannel(boolean nativeInit) {
        Log.v("VMM","SwitchChannel");

        firstNumber = -1;
        secondNumber = -1;
        thirdNumber = -1;

        Log.v("UT", "ZZ1");
        tvchannel ch = getCurrentChannel();

        Log.v("VP","ch="+ch);
        if (ch != null) {
            removeTimeshift();
            Log.v(TAG, "Test Trial === "+ch.forTrial);
        int balance = 0;
        try {
                Log.v(TAG, "activity="+activity);
            balance = Integer.parseInt(activity.auth.getBalance());
                Log.v(TAG, "Balance="+balance);
                Log.v(TAG, "ch.forTrial="+ch.forTrial);
        } catch (NumberFormatException e) { }

            Log.v("UT", "ZZ2");
        if ((!ch.forTrial) && (balance<=0)) {
            showChannelNotAllowed(ch);
        } else {
                Log.v("VOPT","VitMode="+activity.VITAMIO_MODE);

                    Log.v(TAG, "activity="+activity);
                    activity.mainMenu.myLastChannel = curChannelIndex;
                    activity.mainMenu.setChannelIDNumberForEPG(ch.id, ch.number);
                    mChannelNumber = ch.number;
                    // Called after mChannelNumber is updated, so the saved preference holds the
                    // new channel.
                    writeLastChannel();
                    activity.mainMenu.setChannelIDNumberForEPG(ch.id, ch.number);
                    unavailableCh = null;
                    activity.mainMenu.chCatposition = curChannelIndex * 2;

                if(nativeInit) {
                    activity.VITAMIO_MODE = false;
                    activity.openInNative();
                    activity.mVideoView.updateChannelInfo(ch);
                    activity.mVideoView.setVideoPath(ch.streamURL);
                } else {
                    Log.v("UT", "VitamioPrepare");
                }
                Log.v("VMM", "setVideoPath " + ch.streamURL);

                activity.contentUri = Uri.parse(ch.streamURL);
                activity.contentType = Util.TYPE_HLS;
                activity.configureSubtitleView();

                if (activity.player == null) {
                    if (!activity.maybeRequestPermission()) {
                        activity.preparePlayer(true);
                    }
                } else {
                    activity.player.setBackgrounded(false);
                }
            }
                            }
    }

    /**
     * Switches at once with nativeInit true; no delay is applied here.
     */
    public  void switchChannelDelayed() {
        Log.v("BP7", "SwitchChannelDelayed");
        switchChannel(true);
    }

    /**
     * True while at least one digit is held and its number has not been committed yet.
     */
    public boolean isInSwitchWaiting() {
        return (firstNumber != -1);
    }

    /**
     * Commits a one- or two-digit entry at once, without waiting for the timer. With three digits
     * nothing happens here, because the third press already switched. The queued timer stays
     * posted but finds the slots reset by the switch.
     */
    public void enterChannelWithoutWait() {
        if (firstNumber != -1) {

            if (secondNumber==-1) {
                // A single digit is shown padded as "--7", two digits as "-42".
                activity.getVideoView().setVisualTVChannelNumber("--"+String.valueOf(firstNumber));
                activity.getVideoView().showControls();

                    int toNumber = firstNumber;
                try {
                    setPrevChannel(curChannelIndex, getIndexByNumber(toNumber));
                    curChannelIndex = getIndexByNumber(toNumber);
                        switchChannel(true);
                } catch (ChannelNotFoundException e) {
                    Log.v(TAG, "enterChannelWithoutWait::Channel Not Found!");
                    showChannelNotFoundMessageBox(toNumber);
                }

            } else if (thirdNumber == -1) {
                activity.getVideoView().setVisualTVChannelNumber("-"+String.valueOf(firstNumber)+String.valueOf(secondNumber));
                activity.getVideoView().showControls();

                    int toNumber = firstNumber*10 + secondNumber;
                try {
                    setPrevChannel(curChannelIndex, getIndexByNumber(toNumber));
                    curChannelIndex = getIndexByNumber(toNumber);
                        switchChannel(true);
                } catch (ChannelNotFoundException e) {
                    Log.v(TAG, "Third::Channel Not Found!");
                    showChannelNotFoundMessageBox(toNumber);
                }
            }


        }
    }

    /**
     * Records channel as the previous one only when it differs from both the stored previous index
     * and the destination. For example, going from 3 to 3 keeps the older value, and going from 3
     * to 5 stores 3.
     */
    public void setPrevChannel(int channel, int newChannel) {
        if ((prevChannelIndex != channel) && (channel != newChannel))
        prevChannelIndex = channel;
    }


    /**
     * Clears the digit slots and builds a dialog whose message is channel_not_allow1, then the
     * number, then channel_not_allow2.
     */
    void showChannelNotFoundMessageBox(int toNumber) {

        firstNumber = -1;
        secondNumber = -1;
        thirdNumber = -1;

        Log.v(TAG, "Activity for TVMgr=" + activity);
        AlertDialog alertDialog = new AlertDialog.Builder(activity).create();

        Log.v("UT", "Ctx="+ activity);
        Log.v("UT", "Str1="+activity.getResources().getString(R.string.channel_not_allow1));
        Log.v("UT", "Str2="+activity.getResources().getString(R.string.channel_not_allow2));

        alertDialog.setMessage(activity.getResources().getString(R.string.channel_not_allow1)+toNumber+activity.getResources().getString(R.string.channel_not_allow2));
    }

    /**
     * The balance dialog appears only for an authenticated user; its second button opens the
     * top-up screen. unavailableCh is set in both cases.
     */
    void showChannelNotAllowed(tvchannel ch) {

        firstNumber = -1;
        secondNumber = -1;
        thirdNumber = -1;

        if (activity.auth.isAuth()) {
            AlertDialog.Builder builder2 = new AlertDialog.Builder(activity);
            builder2.setMessage(activity.getResources().getString(R.string.channel_not_allow_balance))
                    .setCancelable(true)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    })
                    .setNegativeButton(activity.getResources().getString(R.string.menu_addbalance), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            activity.mainMenu.showTopUpBalance();
                        }
                    });
            AlertDialog alert2 = builder2.create();
            alert2.show();
        }

        unavailableCh = ch;

    }

    /**
     * Fills the next empty slot and shows the digits typed so far. The first and second digits
     * each cancel the earlier timer and post the next, so the wait restarts on every press.
     * activity.player must be non-null, since its media controller is read on every press.
     */
    public void addPressedNumber(int i) {
		Log.v("TVManager", "addPressedNumber "+i);

        if (firstNumber == -1) {
            firstNumber = i;
            activity.getVideoView().setVisualTVChannelNumber("--"+String.valueOf(firstNumber));
            if (!activity.player.getmMediaController().isShown()) {
                activity.getVideoView().showControls();
            }
            mHandler.postDelayed(clickOneDigitChannelEvent, DIGIT_WAIT_DELAY);
        } else if (secondNumber == -1) {
            mHandler.removeCallbacks(clickOneDigitChannelEvent);
            secondNumber = i;
            activity.getVideoView().setVisualTVChannelNumber("-"+String.valueOf(firstNumber)+String.valueOf(secondNumber));
            if (!activity.player.getmMediaController().isShown()) {
                activity.getVideoView().showControls();
            }
            mHandler.postDelayed(clickTwoDigitChannelEvent, DIGIT_WAIT_DELAY);
        } else if (thirdNumber == -1) {
            mHandler.removeCallbacks(clickTwoDigitChannelEvent);
            thirdNumber = i;
            activity.getVideoView().setVisualTVChannelNumber(String.valueOf(firstNumber)+String.valueOf(secondNumber)+String.valueOf(thirdNumber));
            if (!activity.player.getmMediaController().isShown()) {
                activity.getVideoView().showControls();
            }
            mHandler.post(clickThreeDigitChannelEvent);

            // Resolves and plays the three-digit number directly, e.g. 1, 0, 5 gives 105.
            // switchChannel then clears all slots, so a fourth press starts a new number.
            try {
                setPrevChannel(curChannelIndex, getIndexByNumber(firstNumber * 100 + secondNumber * 10 + thirdNumber));
                curChannelIndex = getIndexByNumber(firstNumber * 100 + secondNumber * 10 + thirdNumber);
            } catch (ChannelNotFoundException e) {
                showChannelNotFoundMessageBox(firstNumber * 100 + secondNumber * 10 + thirdNumber);
            }
            switchChannel(true);
        }

    }

    public void channelNext() {
        removeTimeshift();
        // The previous index is set from the unwrapped target before the wrap below.
        setPrevChannel(curChannelIndex, curChannelIndex + 1);
        curChannelIndex++;
        // Wraps past the last channel, e.g. with 10 channels index 9 becomes 10 and then 0.
        if (curChannelIndex==mTVList.size()) { curChannelIndex=0; }
        Log.v("BUG","Zdes#UP");
        switchChannelDelayed();
    }

    public void channelPrev() {
        removeTimeshift();
        setPrevChannel(curChannelIndex, curChannelIndex - 1);
        curChannelIndex--;
        // Wraps before the first channel, e.g. index 0 becomes -1 and then size-1.
        if (curChannelIndex<0) { curChannelIndex=mTVList.size()-1; }
        switchChannelDelayed();
    }

    /**
     * Fetches channels with their programmes from the server and replaces mTVList with the parsed
     * reply. It then finds curChannelIndex again from mChannelNumber. Replies served from cache
     * are ignored, and parse errors are only printed.
     */
    public void refreshTVChannelsOnline() {

        Log.v(TAG, "refreshTVChannelsOnline");
        HttpAsyncClient sad = new HttpAsyncClient(activity, "Обновляется список передач...");

        sad.callBack = new HttpCallback() {
            public void callBack(String result, boolean gettedFromCache) {
                if (!gettedFromCache) {
                    try {
                        mTVList = tvParser.parseTVChannels(result);
                        setPrevChannel(curChannelIndex, getIndexByNumber(Integer.parseInt(mChannelNumber)));
                        curChannelIndex = getIndexByNumber(Integer.parseInt(mChannelNumber));
                    } catch (XmlPullParserException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                } catch (ChannelNotFoundException e) {
                        Log.v(TAG, "refreshTVChannels::Channel Not Found!");
                        showChannelNotFoundMessageBox(Integer.parseInt(mChannelNumber));
                }
                }
            }

            public void Prepare() {

            }

        };

        Calendar c = Calendar.getInstance();
        TimeZone tz = c.getTimeZone();
        // Whole hours of the raw offset, which leaves out daylight saving. Integer division drops
        // fractions, e.g. UTC+5:30 gives 19800000/1000/60/60 = 5.
        int timezone = tz.getRawOffset() / 1000 / 60 / 60;

        // Requests XML ordered by channel number, two programmes per channel, for the local hour
        // offset.
        String url = VideoPlayerActivity.getServer() +
                "appsrvr/v1/" +
                String.format("?get=epg&lang=xml&order=nomer&count=2&timezone=%1d&current", timezone);
        sad.execute(url);

    }

    public void refreshTVChannels() {
        Log.v("REFAC", "refreshTVChannels");
            // Skipped while the activity is updating, so mTVList and curChannelIndex are left as
            // they were.
            if (!activity.isUpdating) {
        try {
                mTVList = tvds.getAllChannels();
                setPrevChannel(curChannelIndex, getIndexByNumber(Integer.parseInt(mChannelNumber)));
                curChannelIndex = getIndexByNumber(Integer.parseInt(mChannelNumber));
            } catch (ChannelNotFoundException e) {
                Log.v(TAG, "refreshTVChannels::Channel Not Found!");
                    showChannelNotFoundMessageBox(Integer.parseInt(mChannelNumber));
        } catch (NumberFormatException e) { }
    }
    }	

    /**
     * Starts catch-up playback for timeshiftTime. It asks for the current channel's programme at
     * that moment and puts the reply into the list entry. It builds the shifted stream URL and
     * starts the player, then sets the offset, runs the activity's update timer and queues the
     * overlay refresh.
     */
    public void refreshTimeshiftURL() {
        Log.v(TAG, "refreshTimeshiftURL");
        HttpAsyncClient sad = new HttpAsyncClient(activity, "Обновляется список передач...");
        sad.showProgressDialog = false;
        sad.callBack = new HttpCallback() {
            public void callBack(String result, boolean gettedFromCache) {
                if (!gettedFromCache) {
                    try {
                        Log.v("TIME", "res:"+result);
                        ArrayList<tvchannel> timeshiftTVList = tvParser.parseTVChannels(result);

                        Log.v("TIME", "mTV size:"+mTVList.size());
                        Log.v("TIME", "mChaNumber:"+mChannelNumber);
                        setPrevChannel(curChannelIndex, getIndexByNumber(Integer.parseInt(mChannelNumber)));
                        curChannelIndex = getIndexByNumber(Integer.parseInt(mChannelNumber));

                        if (timeshiftTVList.size() > 0) {


                        // Overwrites the live entry in place; removeTimeshift later reloads the
                        // original list from the database.
                        mTVList.set(curChannelIndex, timeshiftTVList.get(0));
                        }
                        tvchannel ch = mTVList.get(curChannelIndex);

                        // Сдвиг времени передачи относительно UTC+3
                        Calendar c = Calendar.getInstance();
                        TimeZone tz = c.getTimeZone();
                        int timezone = tz.getRawOffset()/1000/60/60;
                        if (ch.current != null) {
                            // Worked example: on a UTC+1 device, 3600*(3-1) = 7200 seconds are
                            // added to start and end; on UTC+3 nothing changes.
                            ch.current.start += 3600 * (3 - timezone);
                            ch.current.end   += 3600 * (3 - timezone);
                        }

                        Log.v(TAG, "mChNumber==="+mChannelNumber);
                        Log.v(TAG, "Index==="+curChannelIndex);

                        Log.v(TAG, "CurChannelIndex:"+curChannelIndex);
                        Log.v(TAG, "CurChannelObject:"+ch);
                        Log.v(TAG, "chSize:"+mTVList.size());
                        if (activity.getVideoView() != null) {
                        activity.getVideoView().updateChannelInfo(ch);
                        }

                        // The shift is seconds behind now, e.g. now 1000000 and timeshiftTime
                        // 996400 give 3600.
                        String url = String.format("%1s&shift=%2d", timeshiftURL, (System.currentTimeMillis() / 1000) - timeshiftTime);
                        // The session id is kept out of the logs
                        String loggedUrl = url;
                        url = url + "&sid=" + activity.auth.getSid();
                        Log.d("TAG", "URL="+loggedUrl);

                        activity.VITAMIO_MODE = false;
                        activity.openInNative();
                        activity.mVideoView.updateChannelInfo(ch);
                        activity.mVideoView.setVideoPath(url);
                        Log.v("VMM", "setVideoPath "+loggedUrl);

                        activity.contentUri = Uri.parse(url);
                        activity.contentType = Util.TYPE_HLS;
                        activity.configureSubtitleView();

                        if (activity.player == null) {
                            if (!activity.maybeRequestPermission()) {
                                activity.preparePlayer(true);
                            }
                        } else {
                            activity.player.setBackgrounded(false);
                        }

                        // Sets timeshiftOffset from the same target and turns the live indicator
                        // off.
                        switchToTime(timeshiftTime);

                        activity.updateTimerTask.run();

                        refreshTimeshiftURLInvisible();

                    } catch (XmlPullParserException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (ChannelNotFoundException e) {
                        Log.v(TAG, "refreshTimeshiftURL::Channel Not Found!");
                        showChannelNotFoundMessageBox(Integer.parseInt(mChannelNumber));
                    }
                }

            }

            public void Prepare() {

            }

        };

        // Asks for programmes starting one second after the target time.
        long ts = timeshiftTime+1;

        Calendar c = Calendar.getInstance();
        TimeZone tz = c.getTimeZone();
        long tss = System.currentTimeMillis()/1000;
        // Unlike the other requests, this uses getOffset at the current instant, so daylight
        // saving is included, e.g. UTC+1 in summer time gives 2.
        int timezone = tz.getOffset(tss*1000)/1000/60/60;

        String url = VideoPlayerActivity.getServer() +
                "appsrvr/v1/" +
                String.format("?get=epg&lang=xml&start=%1d&count=2&channel=%2s&&timezone=%1d", ts, mTVList.get(curChannelIndex).id, timezone);
        Log.v("TIME", url);
        sad.execute(url);
    }

    /**
     * Refreshes only the overlay's programme info for the shifted position; an empty reply leaves
     * the overlay as it is.
     */
    public void refreshTimeshiftURLInvisible() {
        Log.v(TAG, "refreshTimeshiftURLInvisible");
        HttpAsyncClient sad = new HttpAsyncClient(activity, "Обновляется список передач...");
        sad.showProgressDialog = false;
        sad.callBack = new HttpCallback() {
            public void callBack(String result, boolean gettedFromCache) {
                if (!gettedFromCache) {
                    try {
                        Log.v("TIME", "res:"+result);
                        ArrayList<tvchannel> timeshiftTVList = tvParser.parseTVChannels(result);

                        Log.v("TIME", "mTV size:"+mTVList.size());
                        Log.v("TIME", "mChaNumber:"+mChannelNumber);
                        setPrevChannel(curChannelIndex, getIndexByNumber(Integer.parseInt(mChannelNumber)));
                        curChannelIndex = getIndexByNumber(Integer.parseInt(mChannelNumber));
                        Log.v("TIME", "Tuuut!");


                        if (timeshiftTVList.size() == 0) return;
                        mTVList.set(curChannelIndex, timeshiftTVList.get(0));

                        tvchannel ch = mTVList.get(curChannelIndex);

                        // Сдвиг времени передачи относительно UTC+3
                        Calendar c = Calendar.getInstance();
                        TimeZone tz = c.getTimeZone();
                        int timezone = tz.getRawOffset() / 1000 / 60 / 60;
                        // A programme whose start is zero is left unshifted.
                        if ((ch.current != null)&&(ch.current.start != 0)) {
                            ch.current.start += 3600 * (3 - timezone);
                            ch.current.end += 3600 * (3 - timezone);
                        }

                        Log.v(TAG, "mChNumber===" + mChannelNumber);
                        Log.v(TAG, "CurChannelObject:" + ch);
                        Log.v(TAG, "chSize:" + mTVList.size());
                        activity.getVideoView().updateChannelInfo(ch);
                        Log.v("TIME2", "Bilo  " + timeshiftOffset);
                        Log.v("TIME2", "switchTo "+ timeshiftTime);

                    } catch (XmlPullParserException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (ChannelNotFoundException e) {
                        Log.v(TAG, "refreshTimeshiftURL::Channel Not Found!");
                        showChannelNotFoundMessageBox(Integer.parseInt(mChannelNumber));
                    }
                }

            }

            public void Prepare() {

            }

        };

        // Now minus timeshiftOffset is the shifted playback position, and 3600 more is added. E.g.
        // now 10000000 and offset 7200 give 9996400.
        long ts = ((System.currentTimeMillis()/1000)-timeshiftOffset)+3600;

        Calendar c = Calendar.getInstance();
        TimeZone tz = c.getTimeZone();
        int timezone = tz.getRawOffset()/1000/60/60;

        String url = VideoPlayerActivity.getServer() +
                "appsrvr/v1/" +
                String.format("?get=epg&lang=xml&start=%1d&count=2&channel=%2s&timezone=%1d", ts, mTVList.get(curChannelIndex).id, timezone);
        Log.v("TIME", url);
        sad.execute(url);
    }

    /**
     * A negative time is made positive, e.g. -1000 becomes 1000. A time at or after now means live
     * and drops timeshift; an earlier time is stored with the catch-up URL and playback starts
     * through refreshTimeshiftURL.
     */
    public void loadTimeshiftURL(String catchUp, long unixtime) {
        if (unixtime < 0) { unixtime *= -1; }
        Log.v("TIME2", "To Time: "+unixtime);
        Log.v("TIME2", "Current Time:"+System.currentTimeMillis() / 1000);
        if (unixtime >= System.currentTimeMillis() / 1000) {
            removeTimeshift();
        } else
        {
        timeshiftTime = unixtime;
        Log.v(TAG, "Load timeshift=" + timeshiftTime);
        timeshiftURL = catchUp;
        refreshTimeshiftURL();
    }

    }

    /**
     * Reloads the list only when timeshift was active, but always turns the live indicator on.
     */
    public void removeTimeshift() {
        if (IsTimeshift()) {
            timeshiftOffset = 0;
            timeshiftTime = 0;
            mTVList = tvds.getAllChannels();
        }
        activity.setLiveIndicator(true);
    }

    public boolean IsTimeshift() {
        return (timeshiftTime != 0);
    }

    /**
     * Schedules one EPG update 10 s ahead; further calls do nothing until that update has run and
     * cleared epgUpdatePending.
     */
    public void ShowNextEPG() {
        Log.v(TAG, "ShowNextEPG");
        Log.v("TIME2", "Otschet poshel");
        if(!epgUpdatePending) {
            mHandler.postDelayed(mUpdateEPGTask, 10000);
        }
        epgUpdatePending = true;
    }

    void switchToTime(long unixtime) {
        // E.g. now 5000 and unixtime 1400 give an offset of 3600 seconds.
        timeshiftOffset = (System.currentTimeMillis()/1000)-(unixtime);
        activity.setLiveIndicator(false);
    }

    /**
     * Plays the url field for the channel at curChannelIndex, so url must be set before it runs.
     * removeCallbacks(this) drops any further queued copies of itself. writeLastChannel saves
     * mChannelNumber as it stands, since run does not change it.
     */
    public class SwitcherRunnable implements Runnable {
        public String url;

        public void run() {
            mHandler.removeCallbacks(this);
            removeTimeshift();
            activity.mainMenu.myLastChannel = curChannelIndex;
            unavailableCh = null;
            activity.mainMenu.setChannelIDNumberForEPG(mTVList.get(curChannelIndex).id, mTVList.get(curChannelIndex).number);
            activity.mainMenu.chCatposition = curChannelIndex * 2;
            activity.getVideoView().setVideoPath(url);
            activity.contentUri = Uri.parse(url);
            activity.contentType = Util.TYPE_HLS;
            activity.configureSubtitleView();

            if (activity.player == null) {
                if (!activity.maybeRequestPermission()) {
                    activity.preparePlayer(true);
                }
            } else {
                activity.player.setBackgrounded(false);
            }
            writeLastChannel();
        }
    }

    /**
     * Stores mChannelNumber under "lastChannel" in the default preferences. apply writes the value
     * in memory at once and to disk in the background.
     */
    void writeLastChannel() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("lastChannel", mChannelNumber);
        editor.apply();

    }

}
