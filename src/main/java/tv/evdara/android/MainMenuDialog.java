/*
 * Runs the player's full-screen overlay menu: a left list (llv) whose contents change with
 * MENU_TYPE, a two-column channel grid (glv), a right list (rlv) for the guide, payments, tariffs
 * and mail, and a movie poster grid (posterlv). Each goTo method pushes the current MENU_TYPE on
 * backStack, switches view visibility and headers, and fills the shared lists that the adapters
 * display. Channel and guide data come from TvDataSource. VOD, payment and tariff data come from
 * HttpAsyncClient requests whose callbacks parse XML. show() picks the first screen from the
 * goFromBalance, goFromTop, goFavs and goFromGroup flags.
 */
package tv.evdara.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Stack;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import tv.evdara.db.TvDataSource;
import tv.evdara.other.LikeManager;
import tv.evdara.other.Mail;
import tv.evdara.other.MailAdapter;
import tv.evdara.other.Movie;
import tv.evdara.other.Payment;
import tv.evdara.other.PaymentAdapter;
import tv.evdara.other.TariffAdapter;
import tv.evdara.other.tariff;
import tv.evdara.tv.ChannelAdapter;
import tv.evdara.tv.TVParser;
import tv.evdara.tv.TVProgrammAdapter;
import tv.evdara.tv.tvcategory;
import tv.evdara.tv.tvchannel;
import tv.evdara.tv.tvprogramm;
import tv.evdara.utils.HttpAsyncClient;
import tv.evdara.utils.HttpCallback;
import tv.evdara.utils.OnTaskCompleted;

/**
 * Implements View.OnClickListener so that views with the ids btn_yes and btn_no can route clicks
 * to onClick, where both simply hide the menu. All screen state lives in fields shared by the
 * listeners, the HTTP callbacks and the goTo methods, so changing one screen's list or its
 * MENU_TYPE value affects the others.
 */
public class MainMenuDialog extends Dialog implements View.OnClickListener
{
	/**
	 * Host activity. It supplies auth, tvMgr, mailMgr, the billing service mService, episodeIds
	 * and the video view, and every screen reads or changes its state.
	 */
	private VideoPlayerActivity activity;
	private LikeManager likeMgr; 
	public TvDataSource tvds;
	ListView llv;
	public ListView rlv;
	public GridView glv;
	GridView fakeglv;
	GridView posterlv;
	ImageView bigposter;

	ItemAdapter itemAdapter;
	ChannelAdapter chAdapter;
	TVProgrammAdapter epgAdapter;
	public GroupAdapter groupAdapter;
	public ChannelAdapter channelsForGroupAdapter;
	GroupAdapter vodGroupAdapter;
	MovieAdapter moviesForGroupAdapter;
	ItemAdapter accountAdapter;
	TariffAdapter tariffAdapter;
	PaymentAdapter paymentAdapter;
	public MailAdapter mailAdapter;
	
	/**
	 * True while the channel list is the active path: showMainMenuChannels and goToChannelList set
	 * it, and the way to the main menu clears it. goToVODList does nothing while it is true, so
	 * VOD can only be opened after the main menu has reset it.
	 */
	boolean inChannel = false;
	/**
	 * Compile-time switch for adding the VOD entry to the top menu. onMainItemClick matches
	 * entries by their text, not by index, so leaving the entry out does not shift the other
	 * handlers.
	 */
	final boolean ENABLE_VOD = true;
	
	public TextView header;
	TextView header1;
	TextView header2;
	TextView header3;
	TextView header4;
	TextView headere1;
	TextView headere2;
	TextView headere3;
	TextView headere4;
	TextView welcomeText;

	TextView headerp1;
	TextView headerp2;
	TextView headerp3;
	TextView headerp4;

	TextView headert1;
	TextView headert2;
	TextView headert3;
	TextView headert4;
	public TextView epgTime;
	
	LinearLayout tvinfo;
	LinearLayout vodinfo;
	
     public Button no;
	
	 public Dialog d; 
	 
	 private static final String TAG = "TVMenu";
	 
		/**
		 * Paging guard for the poster grid. It is set just before the touch or key listener calls
		 * addFilms and cleared at the end of the addFilms callback, so those listeners keep at
		 * most one next-page request in flight.
		 */
		boolean vodLoadingFlag = false;

		public TVParser tvParser = new TVParser();
		
		/**
		 * Number of movies already loaded for lastVODRequest, used by addFilms as the from offset.
		 * Each fresh list request resets it to 0 right after execute, and each callback adds its
		 * page size. Example: a first page of 12 gives 12; the next addFilms asks for
		 * from=12&count=12 and brings it to 24.
		 */
		int curCountMovies = 0;
		
    /**
     * Set when the VOD screen opens. When the menu later goes to the main screen or exits, the
     * channel saved under the lastChannel preference is switched back on and the flag is cleared,
     * so live TV resumes after browsing movies.
     */
    public boolean fromVOD = false;
    /**
     * Read by show(): true reopens the channel list through bgGoToGroup, false opens the main
     * menu. Picking a channel sets it to true, and starting a timeshift from the guide sets it to
     * false.
     */
    boolean goFromGroup = true;
    /**
     * goFromTop is set by showTopMainMenu and goFromBalance by showTopUpBalance. show() checks
     * goFromBalance first, then goFromTop. Both stay set until _internalExit clears them, so every
     * show() in between repeats the same entry screen.
     */
    private boolean goFromTop = false;
    private boolean goFromBalance = false;
    /**
     * True when the last channel was started from the favourites screen; show() then reopens
     * favourites at chNumInFavs instead of the channel list.
     */
    private boolean goFavs = false;
    /**
     * Handler bound to the looper of the thread that constructs the dialog. The poster loader
     * thread and the tariff callbacks post their view updates through it.
     */
    private Handler mHandler = new Handler();
    
    //TV menu
    final List<tvchannel> listOfChannels = new ArrayList<tvchannel>();
    /**
     * Rows of the guide's right list: the programmes of epgList, with extra date rows (isDate)
     * inserted where the day changes, so its positions do not line up with epgList.
     */
    final List<tvprogramm> listOfProgramms = new ArrayList<tvprogramm>();
    /**
     * Channels of group -30 as loaded by refreshTVChannels. listOfChannels holds the same entries
     * in the same order, so one position indexes both lists; epgChPosition indexes this list.
     */
    public ArrayList<tvchannel> mTVList= new ArrayList<tvchannel>();
    public ArrayList<tvprogramm> epgList = new ArrayList<tvprogramm>();
    
    /**
     * Top-menu entries. The entry built with an empty name matches none of the names tested in
     * onMainItemClick, so clicking it only moves the highlight.
     */
    final List<tvmenuitem> itemList = new ArrayList<tvmenuitem>();
    final List<tvcategory> groupList = new ArrayList<tvcategory>();
    /**
     * Index in groupList of the last group clicked. viewChannelGroups reselects and reloads it
     * when the channel list is rebuilt, or loads nothing if the rebuilt list is shorter.
     */
    int groupLastPos = 0;
    /**
     * Two rows per channel, matching glv's two columns: the channel itself at even index 2k and an
     * EPG fragment row at 2k+1 that carries the current programme title. Handlers divide a
     * position by 2 to get the channel's ordinal and test its parity to tell a channel cell from a
     * guide cell.
     */
    public final List<tvchannel> channelsForGroupList = new ArrayList<tvchannel>();


    //VOD menu
    final List<tvcategory> vodGroupList = new ArrayList<tvcategory>();
    /**
     * Index of the last VOD group clicked. viewVODGroups reselects and loads it, except that 7, 8
     * and 9 fall back to 0.
     */
    int vodGroupLastPos = 0;
    /**
     * Movies shown in the poster grid for whichever VOD screen is active. Every fresh request and
     * its callback clear it, addFilms appends to it, and goToSeriesScreen replaces it with
     * episodes.
     */
    final List<Movie> moviesForGroupList = new ArrayList<Movie>();
    int myLastMovie = 0;
    
    //MyBalance menu
    final List<tvmenuitem> accountItemList = new ArrayList<tvmenuitem>();
    final List<tariff> tariffList = new ArrayList<tariff>();
    final List<Payment> paymentList = new ArrayList<Payment>();
    public final List<Mail> mailList = new ArrayList<Mail>();
    
    /**
     * lastGroupIndex is the channel group clicked last; realGroupIndex copies it when a channel is
     * actually played. When the two are equal, the open group holds the playing channel, so the
     * channel and movie lists restore the previous selection instead of starting at 0.
     */
    int lastGroupIndex = 0;
    int realGroupIndex = 0;
    
    
    public int myLastChannel = 0;
    /**
     * Id of the series whose episodes are shown, or empty for ordinary movie lists; it is passed
     * to VideoDialog when a movie opens.
     */
    String vodParentID = "";
    
    /**
     * Previous MENU_TYPE values. goTo methods push the type they leave and _internalBackToMenu
     * pops one to go back; the main menu and bgGoToGroup clear the stack.
     */
    public Stack<Integer> backStack = new Stack<Integer>();
    /**
     * Value 5 covers the account tabs, payments and tariffs alike, so every handler keyed on 5
     * runs on all three of those screens.
     */
    public int MENU_TYPE = 0; //0 Top 1-TV 2-TVGUIDE 3-Favorites 4-VOD 5-MyBalance 77-Mail 6-VODGenres 7-VODYears 8-SeriesScreen  9 - Name search
    /**
     * glv row (an even index) of the channel last picked from the grid. It is used to restore the
     * grid selection and by actionEnter to replay that channel.
     */
    public int chCatposition = 0;
    /**
     * Index into mTVList of the channel whose guide is shown. It is -1 when refreshTVChannels
     * cannot find the channel, which makes fillChannelInfoBar do nothing.
     */
    int epgChPosition = 0;
    /**
     * Row in listOfProgramms chosen for timeshift playback, or -1 for none. Each guide reload
     * resets it, and actionEnter ignores the guide while it is -1.
     */
    int epgPrPosition = -1;
    
    int mCurChannelIndex = 0;
    /**
     * Channel the guide opens on: refreshTVChannels looks up the number to find its row and loads
     * the guide by the id. Both are set through setChannelIDNumberForEPG.
     */
    private String _channelIdForEPG = "";
    private String _channelNumberForEPG = "";
    
    /**
     * Ordinal (grid row / 2) of the favourite last played; show() uses it to reopen the favourites
     * screen at that channel.
     */
    public int chNumInFavs;
    
    /**
     * True while the guide was opened from a channel's guide cell rather than for the playing
     * channel. The way back to the main menu clears it and copies the bak fields into the guide
     * channel fields.
     */
    boolean isEPGnoncurrentChannel = false;
    String channelIdForEPGbak = "";
    String channelNumberForEPGbak = "";
    
   public void setCurrentChannelIndex(int cur_tv)
   {
    	Log.v("DEB2",  "setCurChIndex " + cur_tv );
	   mCurChannelIndex = cur_tv;
   }
   
   /**
    * Only stores the two values. The guide reads them later in refreshTVChannels: the number to
    * pick the row and the id to load the programmes.
    */
   public void setChannelIDNumberForEPG(String chID, String chNumber)
   {
    	Log.v("DEB2",  "setChannelIDNumberForEPG");
	   _channelIdForEPG = chID;
	   Log.v("DEB2", "chForEPG=" + chNumber + ", ID=" + chID);
	   _channelNumberForEPG = chNumber;
   }
    
    /**
     * Only keeps the activity. Views, lists and adapters are built in onCreate, so any method that
     * touches them needs onCreate to have run first.
     */
    public MainMenuDialog(VideoPlayerActivity a) {
        super(a);
        activity = a;
    }

   
    
    /**
     * When Enter arrives, runs a VOD name search with the text of the searchQ field. It returns
     * false, so the key event still reaches the default handling.
     */
    View.OnKeyListener searchkeypress = new View.OnKeyListener()
    {
    	@Override
    	public boolean onKey(View v, int keyCode, KeyEvent event)
    	{
    		if (keyCode == KeyEvent.KEYCODE_ENTER) 
     		{
     			Log.v(TAG, "search");
     		      Log.v(TAG, "search:" + findViewById(R.id.searchQ));
                 String searchString = ((EditText) findViewById(R.id.searchQ)).getText().toString();
                 viewSearchResult(searchString);
     		}
    		return false;
    	}
    };
    
    
    /**
     * Runnable posted on mHandler by the poster loader. It shows bmp in the big poster and in the
     * VOD info icon, and makes a tap on the big poster open the movie at the stored position, or
     * the series screen when that movie has children.
     */
    private class UpdatePosterTask implements Runnable
	{
        Bitmap bmp;
        String posterUrl;
        int position;
        
		@Override
		public void run()
		{
			bigposter.setImageBitmap(bmp);
			
			
			bigposter.setOnClickListener(new View.OnClickListener()
	         {
	   	      @Override
	   	      public void onClick(View v)
	   	      {
	   	    	if (moviesForGroupList.get(position).haschilds)
	   	    	{
	   	    		goToSeriesScreen(position); 
	   	    	}
	   	    	else
	   	    	{
	   	    		goToMovieScreen(position);
	   	    	}
	   	      }
	   	     });
			
	        ImageView picon = (ImageView)findViewById(R.id.vodmenu_tvchanelicon);              
			picon.setImageBitmap(bmp);
		}
	}
    
    /**
     * One shared instance. Each loader writes bmp, posterUrl and position into it just before
     * posting, so a later load overwrites the fields of an earlier one that has not run yet.
     */
    private UpdatePosterTask mUpdatePosterTask = new UpdatePosterTask();
    
    /**
     * Picks a layout by exact screen size in pixels. 1280x672, 1836x1080 and 1196x768 each have
     * their own layout, and every other size gets tvmenu; a 1280x720 screen, for example, matches
     * none of the three and uses the default.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	DisplayMetrics displaymetrics = new DisplayMetrics();
    	activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
    	int height = displaymetrics.heightPixels;
    	    int wwidth = displaymetrics.widthPixels;
    	    
    	    Log.v("VER", "wwidth=" + wwidth);
    	    Log.v("VER", "h=" + height);
    	    String str = "W=" + wwidth + ", heigth=" + height;
    	    Toast.makeText(activity, str, Toast.LENGTH_LONG);
    	    
    	    if (wwidth == 1280 && height == 672)
    	    	  {
    	    	   setContentView(R.layout.tvmenu_1280);
    	    	   Toast.makeText(activity, "1280x672", Toast.LENGTH_LONG);
    	    	  }
    	    else if (wwidth == 1836 && height == 1080)
    	    {
    	     setContentView(R.layout.tvmenu_1836);
    	     Toast.makeText(activity, "1836x1080", Toast.LENGTH_LONG);
    	    }
    	    else if (wwidth == 1196 && height == 768)
    	    {
    	     setContentView(R.layout.tvmenu_nexus4);
    	     Toast.makeText(activity, "1836x1080", Toast.LENGTH_LONG);
    	    }
    	    else
    	    {
    	    	setContentView(R.layout.tvmenu);
    	    	 Toast.makeText(activity, "other", Toast.LENGTH_LONG);
    	    }

        
        // Stretches the dialog window over the whole screen; FILL_PARENT is the older name of
        // MATCH_PARENT.
        this.getWindow().setLayout(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        likeMgr = new LikeManager(activity, this);
        tvds = TvDataSource.getDB(activity);
        
        // Each layout variant must define all of these ids. findViewById returns null for a
        // missing id, and the first use of that view would then fail.
        llv = (ListView) findViewById(R.id.LeftListView);
        rlv  = (ListView) findViewById(R.id.RightListView);
        glv  = (GridView) findViewById(R.id.gridview);
        fakeglv  = (GridView) findViewById(R.id.fakegridview);
        
        posterlv  = (GridView) findViewById(R.id.posterview);
        bigposter  = (ImageView)findViewById(R.id.bigPoster);
        // The right list stays hidden until a screen that uses it (guide, payments, tariffs, mail)
        // makes it visible.
        rlv.setVisibility(View.GONE);
        
        tvinfo = (LinearLayout) findViewById(R.id.tvmenu_controllayout);
        vodinfo = (LinearLayout)findViewById(R.id.vodmenu_controllayout);
        
        // Order on screen: channels, guide, VOD, an empty separator row, account, settings, exit.
        itemList.add(new tvmenuitem(activity.getResources().getString(R.string.menu_channels), false));
        itemList.add(new tvmenuitem(activity.getResources().getString(R.string.menu_tvguide), false));
        if (ENABLE_VOD)
      	{
      		itemList.add(new tvmenuitem(activity.getResources().getString(R.string.menu_vod), false));
      	}
        itemList.add(new tvmenuitem("", true));
        itemList.add(new tvmenuitem(activity.getResources().getString(R.string.menu_myaccount), false));
        itemList.add(new tvmenuitem(activity.getResources().getString(R.string.menu_settings), false));
        itemList.add(new tvmenuitem(activity.getResources().getString(R.string.exit), false));
        
        itemAdapter = new ItemAdapter(getContext(), itemList);
        chAdapter = new ChannelAdapter(getContext(), listOfChannels);
        chAdapter.auth = activity.auth;
        
        
        epgAdapter = new TVProgrammAdapter(getContext(), listOfProgramms);
        groupAdapter = new GroupAdapter(getContext(), groupList);
        channelsForGroupAdapter = new ChannelAdapter(getContext(), channelsForGroupList);
        channelsForGroupAdapter.auth = activity.auth;
        // Initialised after the channel adapters exist and before the first screen is built at the
        // end of onCreate.
        likeMgr.init();
        
        
        vodGroupAdapter = new GroupAdapter(getContext(), vodGroupList);
        moviesForGroupAdapter = new MovieAdapter(activity, moviesForGroupList);
        
        
        //Мой аккаунт. Вкладки
         accountAdapter = new ItemAdapter(getContext(), accountItemList);
         
         // Account tabs in this order. onAccountItemClick matches the clicked entry by its text.
         accountItemList.add(new tvmenuitem(activity.getResources().getString(R.string.menu_pays), false));
         accountItemList.add(new tvmenuitem(activity.getResources().getString(R.string.menu_addbalance), false));
         accountItemList.add(new tvmenuitem(activity.getResources().getString(R.string.menu_givedays), false));
         accountItemList.add(new tvmenuitem(activity.getResources().getString(R.string.inbox), false));
         accountItemList.add(new tvmenuitem(activity.getResources().getString(R.string.menu_changepass), false));
         accountItemList.add(new tvmenuitem(activity.getResources().getString(R.string.menu_logout), false));
     
         //Тарифы
         tariffAdapter = new TariffAdapter(getContext(), tariffList);
         //Платежи
         paymentAdapter = new PaymentAdapter(getContext(), paymentList);
         
         mailAdapter = new MailAdapter(getContext(), mailList);
         
         
         epgTime = (TextView)findViewById(R.id.HeaderTime);
         Log.v("PLAY", "epgTime=" + epgTime);
        // Left list click handler. MENU_TYPE decides whether the click opens a top-menu entry, a
        // channel group, a guide channel, a VOD group, an account tab, a genre or a year.
        llv.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
      	  @Override
      	  public void onItemClick(AdapterView<?> arg0, View view, int position, long index)
      	  {
      		  
      		  if (MENU_TYPE == 0 ) //main menu
      		  {
      			  onMainItemClick(arg0, view, position, index);
      		  }
      		  else if (MENU_TYPE == 1 || MENU_TYPE == 3) //Избранное тоже
      		  {
      	    		// Group click in the channel list or favourites. Example: with groups [A,
      	    		// Favourites, B], position 1 has id -300 and opens favourites; any other
      	    		// position loads that group's channels.
      	    		groupLastPos = position;
      	    		for (int i = 0; i < groupList.size(); i++)
      	    		groupList.get(i).isSelected = false;
      	    		
      	    		groupList.get(position).isSelected = true;
      	    		groupAdapter.notifyDataSetChanged();
      	    		lastGroupIndex = position;
      	    		if (groupList.get(position).id == "-300")
      	    		{
      	    			goToFavorites(0);
      	    		}
      	    		else if (MENU_TYPE == 3) // a group picked on the favourites screen
      	    		{
      	    			// Coming from favourites, MENU_TYPE is set to 1 first so that
      	    			// goToChannelList does not push 3 onto backStack. goToChannelList then
      	    			// rebuilds the groups and loads groupList[groupLastPos], which was just
      	    			// set to the clicked position.
      	    			MENU_TYPE = 1;
      	    			goToChannelList(mCurChannelIndex);
      	    		}
      	    		else viewChannelsFromGroup(groupList.get(position).id, groupList.get(position).isCountry);
      		  }
      		  else if (MENU_TYPE == 2)
      		  {
      			  // Guide channel list. listOfChannels mirrors mTVList, so the clicked position
      			  // also picks the channel whose programmes are loaded.
      			  for (int i = 0; i < listOfChannels.size(); i++)
      			  {
      			      listOfChannels.get(i).isSelected = false;
      			  }
      			  listOfChannels.get(position).isSelected = true;
      			  chAdapter.notifyDataSetChanged();
      			  
      			  epgChPosition = position;
      			  fillChannelInfoBar();
      			  refreshEPGforChannel(mTVList.get(position).id);
      		  }
      		  
      		else if (MENU_TYPE == 4 || MENU_TYPE == 8 || MENU_TYPE == 9) //VOD, series and name search
    		  {
      			// VOD, series or search. The episode state is dropped first, because a left-list
      			// click leaves any series being browsed.
      			Log.v("DEB", "Click on 8");
      			Log.v("DEB", "Smotrim back" + backStack.size());
      			activity.episodeIds.clear();
      			VideoPlayerActivity.episodeIndex = 0;
    			  vodGroupLastPos = position;
    			  for (int i = 0; i < vodGroupList.size(); i++)
    			  {
    			      vodGroupList.get(i).isSelected = false;
    			  }
    			  vodGroupList.get(position).isSelected = true;
    			  vodGroupAdapter.notifyDataSetChanged();
    			  
    			   // The three search entries open their own screens. Other entries load movies,
    			   // unless backStack shows the user came through the year or genre screen.
    			   if (vodGroupList.get(position).id.equals("genre_search"))
    	    	      {
    			Log.v("DEB", "Click on v1");
    	    	      goToGenres();
    	    	      }
    	    	      else if (vodGroupList.get(position).id.equals("year_search"))
    	    	      {
    	    	    	  Log.v("DEB", "Click on v2");
    	    	    	  goToYears();  
    	    	      }
    	    	      else if (vodGroupList.get(position).id.equals("name_search"))
    	    	      {    	    	    	  
    	    	    	  Log.v("DEB", "Click on v3");
    	    	    	  goToNameSearch();
    	    	      }
    	    	      else if (backStack.size() > 0 && backStack.get(backStack.size() - 1) == 7)
    	    	      {
  	    	    	  	backStack.pop();
  	    	      
  	    	    	  	MENU_TYPE = 7;
    	    	    	  viewMoviesFromYear(vodGroupList.get(0).id);
    	    	      }	
	    	    	  else if (backStack.size() > 1 && backStack.get(backStack.size() - 2) == 7)
   	    	      {
 	    	    	  	backStack.pop();
 	    	    	    backStack.pop();
 	    	    	  	MENU_TYPE = 7;
   	    	    	   viewMoviesFromYear(vodGroupList.get(0).id);
   	    	      }
    	    	      else if (backStack.size() > 0 && backStack.get(backStack.size() - 1) == 6)
   	    	      {
 	    	    	  	backStack.pop();
 	    	    	  	MENU_TYPE = 6;
   	    	    	  	viewMoviesFromGenre(vodGroupList.get(0).id);
   	    	      }	 
    	    	      else if (backStack.size() > 1 && backStack.get(backStack.size() - 2) == 6)
    	    	      {
    	    	    	  backStack.pop();
    	    	    	  backStack.pop();
    	    	    	  MENU_TYPE = 6;
      	    	    	  viewMoviesFromGenre(vodGroupList.get(0).id);
      	    	      }
    	    	      else
    	    	      {
    	    	    	  Log.v("DEB", "Tut?");
    			  viewMoviesFromGroup(vodGroupList.get(position).id);
    	    	      }
    		  }
      		else if (MENU_TYPE == 5 || MENU_TYPE == 77) //My account tabs
    		{
      			onAccountItemClick(arg0, view, position, index);
    		}
      		else if (MENU_TYPE == 6) //VODGenres
    		  {
      			// Genre list: selects the clicked genre and loads its movies; backStack stays as
      			// goToGenres left it.
      			vodGroupLastPos = position;
    			  for (int i = 0; i < vodGroupList.size(); i++)
    			  {
    			      vodGroupList.get(i).isSelected = false;
    			  }
    			  vodGroupList.get(position).isSelected = true;
    			  vodGroupAdapter.notifyDataSetChanged();
    			  Log.v("DEB", "VM");
    			  viewMoviesFromGenre(vodGroupList.get(position).id);
    		  }
      		else if (MENU_TYPE == 7) //VODYears
    		  {
    			  vodGroupLastPos = position;
    			  for (int i = 0; i < vodGroupList.size(); i++)
    			  {
    			      vodGroupList.get(i).isSelected = false;
    			  }
    			  vodGroupList.get(position).isSelected = true;
    			  vodGroupAdapter.notifyDataSetChanged();
    			  
    			  
    			  viewMoviesFromYear(vodGroupList.get(position).id);
    			  
    		  }
              Log.v("Profile", "Ch10-2");
              Log.v("Profile", "MENU TYPE=" + MENU_TYPE);
      	  }


        	// Top-menu click. Entries are matched by their localized text, so reordering itemList
        	// or dropping VOD does not break the mapping; a position past the end is ignored.
        	void onMainItemClick(AdapterView<?> arg0, View view, int position, long index)
        	{
        	
        		if (itemList.size() <= position) return;
				for (int i = 0; i<itemList.size(); i++)
      		    {
      			itemList.get(i).isSelected = false;
      		    }
      		itemList.get(position).isSelected = true;
      		itemAdapter.notifyDataSetChanged();
				Log.v("Profile", "Click=" + itemList.get(position).name);
                Log.v("Profile", "ClickSize=" + itemList.get(position).name.length());
                Log.v("Profile", "String Close=" + activity.getResources().getString(R.string.exit));
                Log.v("Profile", "String CloseSize=" + activity.getResources().getString(R.string.exit).length());
				if (itemList.get(position).name.equals(activity.getResources().getString(R.string.menu_channels)))
				{
                    Log.v("Profile", "Ch1");
					goToChannelList(mCurChannelIndex);
                    Log.v("Profile", "Ch10-1");
				}
				else if (itemList.get(position).name.equals(activity.getResources().getString(R.string.menu_tvguide)))
				{
					goToEPG();
				}
				else if (itemList.get(position).name.equals(activity.getResources().getString(R.string.menu_vod)))
				{
					goToVODList(0);
				}
				else if (itemList.get(position).name.equals(activity.getResources().getString(R.string.menu_myaccount)))
				{
					goToMyAccount();
				}
				else if (itemList.get(position).name.equals(activity.getResources().getString(R.string.menu_settings)))
				{
					Intent intent = new Intent(getContext(), MainPreferenceActivity.class);
					getContext().startActivity(intent);
				}
				else  if (itemList.get(position).name.equals(activity.getResources().getString(R.string.change_user)))
				{
					// Confirming logs out, clears the session id and asks for the balance again;
					// Cancel does nothing.
					final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				        builder.setMessage(activity.getResources().getString(R.string.changeuser_warning))
				               .setCancelable(true)
				               .setPositiveButton(activity.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() 
				               {
				                   @Override
				                   public void onClick(final DialogInterface dialog, final int id)
				                   {
				                	activity.auth.logout();
				          			activity.auth.setSid("");
				          			activity.auth.checkBalance();
				                   }
				               })
				               .setNegativeButton(activity.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
				               {
				                   @Override
				                   public void onClick(final DialogInterface dialog, final int id) {}
				               });
				        final AlertDialog alert = builder.create();
				        alert.show();
				}
				else  if (itemList.get(position).name.equals(activity.getResources().getString(R.string.exit)))
				{
                    Log.v("Profile", "Exit");
					// Confirming ends the whole process through killProcess, without first
					// dismissing the dialog or finishing the activity.
					final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				        builder.setMessage(activity.getResources().getString(R.string.exit_warning))
				               .setCancelable(true)
				               .setPositiveButton("OK", new DialogInterface.OnClickListener() 
				               {
				                   @Override
				                   public void onClick(final DialogInterface dialog, final int id)
				                   {
				                	   android.os.Process.killProcess(android.os.Process.myPid());
				                   }
				               })
				               .setNegativeButton(activity.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
				               {
				                   @Override
				                   public void onClick(final DialogInterface dialog, final int id) {}
				               });
				        final AlertDialog alert = builder.create();
				        alert.show();
				}
        	}
        		
        	// Account tab click. It highlights the tab, then, chosen by the tab's text, opens
        	// payments, tariffs, mail, the give-days or change-password dialog, or logs out.
        	void onAccountItemClick(AdapterView<?> arg0, View view, int position, long index)
  		  {
        		  Log.v("TVMenu", "onAccountItemClick");
  			for (int i = 0; i<accountItemList.size(); i++)
  			  {
  				accountItemList.get(i).isSelected = false;
  			  }
  			accountItemList.get(position).isSelected = true;
  			accountAdapter.notifyDataSetChanged();
  			if (accountItemList.get(position).name == activity.getResources().getString(R.string.menu_pays))
  			{
  				goToPayments();
  			}
  			else if (accountItemList.get(position).name == activity.getResources().getString(R.string.menu_addbalance))
  			{
  				goToTariffs();
  			}
  			else if (accountItemList.get(position).name == activity.getResources().getString(R.string.menu_givedays))
  			{
                activity.showGiveDaysDialog();
  			}
  			else if (accountItemList.get(position).name == activity.getResources().getString(R.string.inbox))
  			{
  				goToMail();
  			}
  			else if (accountItemList.get(position).name == activity.getResources().getString(R.string.menu_changepass))
  			{
                activity.showChangePassDialog();
  			}
  			
  			else if (accountItemList.get(position).name == activity.getResources().getString(R.string.menu_logout))
  			{
  				activity.auth.logout();
  			}
  		  }
        });
        
        llv.setAdapter(itemAdapter);

        
        
        // Right list click handler. In the guide it starts timeshift playback, in the tariff
        // screen it starts a purchase, and in the mail screen it opens the message.
        rlv.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
      	  @Override
      	  public void onItemClick(AdapterView<?> arg0, View view, int position, long index)
      	  {
      		  if (MENU_TYPE == 2) //Гид
      		  {
       		  // A channel with an empty catchup string gets only a notice dialog. Otherwise only
       		  // programmes marked gone (already started) can be played back.
       		  if (mTVList.get(epgChPosition).catchup.equals("")) //no timeshift
      	      {
       			final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		        builder.setMessage(activity.getResources().getString(R.string.no_timeshift))
		               .setCancelable(true)
		               .setPositiveButton("OK", new DialogInterface.OnClickListener() 
		               {
		                   @Override
		                   public void onClick(final DialogInterface dialog, final int id)
		                   {
		                   }
		               });
		        final AlertDialog alert = builder.create();
		        alert.show();
      	      }
       		  else
       		  {
      			Log.v("TVMenu", "EPG click");
      			Log.v("TVMenu", "Gone=" + listOfProgramms.get(position).gone);
      			if (listOfProgramms.get(position).gone) //shas proshlo
      			{
      				// Remembers the programme row for actionEnter and clears goFromGroup, so the
      				// next show() starts from the main menu instead of the channel list.
      				epgPrPosition = position;
                    Log.v("TVMenu", "goG false!!! EPG click");
      				goFromGroup = false;
                    fillChannelInfoBar();
                    actionEnter();
      			}
      			}
      		  }
      		else if (MENU_TYPE == 5) //оплата					
      		{
      			Log.v(TAG, "click on payments");
      			// Clicks below the last tariff are ignored. A tariff of type AlfaTest is bought in
      			// the app; any other type opens the payment page in a browser after a fresh
      			// authorization.
      			if (tariffList.size() > position) //тариф
      			{
      				final tariff tr = tariffList.get(position);
      				if (tr.type != null && tr.type.equals("AlfaTest")) //in-app purchase
      				{
      					Toast toast2 = Toast.makeText(activity, "In-App Buy", Toast.LENGTH_LONG);
      			        toast2.show();
      			        String sku = "month_subscr";
      			        
      			        // Asks the in-app billing service (API version 3) for a buy intent for the
      			        // month_subscr product and starts it with request code 1001; the activity
      			        // receives the purchase result under that code. RemoteException and
      			        // SendIntentException are swallowed.
      			        try {
      			    		Bundle buyIntentBundle = activity.mService.getBuyIntent(3, activity.getPackageName(), 
      			                    sku, "inapp", "");
      			    		PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
      			    		activity.startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0)); 
      			    		
      			    	} catch (RemoteException e) {
      			    	} catch (IntentSender.SendIntentException e) {
      			    	}
      					
      				}
      				else
      				{
      				// Runs once authorizeAndRun finishes and opens the payment page in a browser,
      				// with the tariff's userid and tariffid in the query.
      				class Callback implements OnTaskCompleted
      				{
      				    @Override
      				    public void onTaskCompleted()
      				    {
      				    	Log.v("UT","StartActivity!");
      				    	String url = "https://vod.example/login/?pay&gotopaysystem&user=" + tr.userid + "&tariff=" + tr.tariffid;
      				    	Intent i = new Intent(android.content.Intent.ACTION_VIEW); 
      				    	i.setData(Uri.parse(url)); 
      				    	activity.startActivity(i); 
      				    	
      				    }
      				}
      				  Callback cb = new Callback();
      				activity.auth.authorizeAndRun(activity.mHttpCallback, activity.auth.getLogin(), activity.auth.getPass(), cb);
      				}
      			}
      		}
      		else if (MENU_TYPE == 77) //Почта
          	{
          		Log.v("TVMenu", "Открыть почту");
          		// Mail rows map one to one onto mailList; the mail manager shows the message.
          		Mail mail = mailList.get(position);
          		activity.mailMgr.viewMailDialog(mail);
          	}
      	  }
        });
   

        
        glv.setOnKeyListener(channelKeyListener);
           
        posterlv.setOnTouchListener(gridTouchListener);
        posterlv.setOnKeyListener(gridKeyListener);
        // Channel grid click. Edit mode is handled first: in the channel list a click toggles the
        // like, and in favourites the first click selects a channel, a second click on it
        // deselects it, and a click elsewhere moves the selection. Outside edit mode, even
        // positions are channel cells and odd positions are guide cells.
        glv.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
      	  @Override
      	  public void onItemClick(AdapterView<?> arg0, View view, int position, long index)
      	  {
      		  if (MENU_TYPE == 1 || MENU_TYPE == 3) //Избранное тоже	  
      		  {	
      	    		Log.v("TVMenu", "Click");
      	    		if (likeMgr.editMode && MENU_TYPE == 1)
      	    		{
      	    			Log.v("Like", "click!");
      	    			likeMgr.likeChannel(channelsForGroupList.get(position));
      	    		}
      	    		else if (likeMgr.editMode && !likeMgr.editModeChannelSelected)
      	    		{
      	    			Log.v("Like", "Videlyaem channel");
      	    			likeMgr.editModeChannelSelected = true;
      	    			likeMgr.favsForGroupList.get(position).isSelected = true;
      	    			likeMgr.lastLikePosition = position;
      	    			likeMgr.favoritesAdapter.notifyDataSetChanged();
      	    		}
      	    		else if (likeMgr.editMode && likeMgr.editModeChannelSelected)
      	    		{
      	    			Log.v("Like", "Snimaem videlenie");
      	    			if (likeMgr.lastLikePosition == position)
      	    			{
      	    				likeMgr.editModeChannelSelected = false;
      	    				likeMgr.favsForGroupList.get(likeMgr.lastLikePosition).isSelected = false;
      	    				likeMgr.favoritesAdapter.notifyDataSetChanged();
      	    			}
      	    			else
      	    			{
      	    				likeMgr.favsForGroupList.get(likeMgr.lastLikePosition).isSelected = false;
      	    				likeMgr.favsForGroupList.get(position).isSelected = true;
      	    				likeMgr.lastLikePosition = position;
              	    		likeMgr.favoritesAdapter.notifyDataSetChanged();
      	    			}
      	    		}
      	    		else if (position%2 == 0)
      	    		{
      	    			Log.v("BUG", "Zdes#1");
      	    			// Plays the channel and remembers where it came from. Example: position 6
      	    			// is the fourth channel, so myLastChannel (and, in favourites,
      	    			// chNumInFavs) becomes 3. realGroupIndex is copied from lastGroupIndex so
      	    			// this group's selection is restored later.
      	    			chCatposition = position;
      	    			
      	    			tvchannel ch = getCurrentMenuChannel(position);
      	    			if (MENU_TYPE == 3)
      	    			{
      	    				goFavs = true;
      	    				chNumInFavs = position / 2;
      	    			}
      	    			else
      	    			{
      	    				goFavs = false;
      	    			}
      	    			setChannelIDNumberForEPG(ch.id, ch.number);
      	    			activity.tvMgr.setCurChannel(ch.number);
      	    			activity.tvMgr.switchChannel(true);
      	    			goFromGroup = true;
      	    			myLastChannel = position / 2;
      	    			realGroupIndex = lastGroupIndex;
      	    			hideMenu();
      	    		}
      	    		else if (position%2 == 1)
      	    		{
      	    			Log.v("EPG", "Poimali");
      	    			
      	    			// Guide cell. Position 7 belongs to the channel at position 6, so
      	    			// epgChPosition becomes 3 and the guide opens for that channel with
      	    			// isEPGnoncurrentChannel set.
      	    			epgChPosition  = position / 2;
      	    			isEPGnoncurrentChannel = true;
      	    			tvchannel ch = getCurrentMenuChannel(position-1);
      	    			setChannelIDNumberForEPG(ch.id, ch.number);
      	    			goToEPG();
      	    		}
      		  }
      	  }
        });
        
        
        // A long press on any cell in the channel list or favourites opens the favourites dialog
        // for the channel at that position. It returns false, leaving the press unconsumed.
        glv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {

    		@Override
    		public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
    				int position, long arg3) {
    	      		  if (MENU_TYPE == 1 || MENU_TYPE == 3) //Избранное тоже	
    	      		  	{
    	      			tvchannel ch = getCurrentMenuChannel(position);
    	      			likeMgr.showFavoritesDialog(ch, position);
    	      		  	}
    			return false;
    		}
       });
         
        // Poster click on any VOD screen: a movie with children opens its series screen, and any
        // other movie opens the movie dialog.
        posterlv.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
      	  @Override
      	  public void onItemClick(AdapterView<?> arg0, View view, int position, long index)
      	  {
      		  if (MENU_TYPE == 4 || MENU_TYPE == 6 || MENU_TYPE == 7 || MENU_TYPE == 8 || MENU_TYPE == 9   ) //vod	  
      		  {
      	    		Log.v("TVMenu", "Click Poster");
      	    		if (moviesForGroupList.get(position).haschilds)
      	    		{
      	    			goToSeriesScreen(position);    	    			
      	    		}
      	    		else
      	    		{
      	    			goToMovieScreen(position);
      	    		}
      		  }
      	  }
        });
        
        
      		// Semi-transparent black window background. Alpha 130 of 255 is about 51 percent
      		// opaque, so the video stays visible behind the menu.
      		Drawable d = new ColorDrawable(Color.BLACK);
      	    d.setAlpha(130);
      	    getWindow().setBackgroundDrawable(d);
        
        ImageView evdara = (ImageView)findViewById(R.id.evdara);
        
        // Tapping the logo goes back one level, the same path the Back key takes on the VOD
        // sub-screens.
        evdara.setOnClickListener(new View.OnClickListener()
        {
		      @Override
		      public void onClick(View v)
		      {
		    	  backToMenu();
		      }
	    });
        
        // Loads the favourite channels, without touching the views, before the first screen is
        // built.
        likeMgr.refreshFavoritesTVChannelsWithoutGUI();
        
        // Builds the top menu. The dialog opens on it unless show() picks another screen.
        goToMainMenu();
        
     }
    
    /**
     * Starts loading the next 12 movies when fewer than 4 items remain after the last visible one.
     * Example: 24 items with the last visible at 21 leaves 3, so a page is requested; with the
     * last visible at 15 it leaves 9 and nothing happens. Returning false lets the grid scroll
     * normally.
     */
    View.OnTouchListener gridTouchListener = new View.OnTouchListener()
    {
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			
			if (vodLoadingFlag)
			{
				
			}
			else
			{
				Log.v("VOD", "Count:" + posterlv.getCount());
                Log.v("VOD", "Visible:" + posterlv.getLastVisiblePosition());
		    	if (posterlv.getCount() - posterlv.getLastVisiblePosition() < 4)
		    	{
		    		vodLoadingFlag = true;
		    		addFilms(false, 12);
		    		Log.v("VOD", "Add Films");
		    	}
		    	else
		    	{
		    		Log.v("VOD", "Ne nado!!!");
		    	}
			}
			return false;
		}
	};
    
    /**
     * Every key event, down and up, refreshes the info bar for the selected movie, and paging
     * follows the same rule as the touch listener. Returning false keeps normal grid navigation.
     */
    View.OnKeyListener gridKeyListener = new View.OnKeyListener()
    {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event)
		{
		fillMovieInfo();
    	// Same threshold and loading flag as the touch listener.
    	if (!vodLoadingFlag && posterlv.getCount() - posterlv.getLastVisiblePosition() < 4)
    	{
    		vodLoadingFlag = true;
    		addFilms(false, 12);
    	}
    	
		return false;
		}
	};

    /**
     * Channel grid keys. The selected item id is used as the row position, so parity again tells
     * channel cells (even) from guide cells (odd).
     */
    View.OnKeyListener channelKeyListener = new View.OnKeyListener()
    {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event)
		{ 
			Log.v("OK", "OnKey");
			// Releasing the Menu key opens the favourites dialog for the selected cell and
			// consumes the event.
			if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_MENU)
			{
				Log.v(TAG, "FavDlg");
				int position = (int)glv.getSelectedItemId();
				tvchannel ch = getCurrentMenuChannel(position);
				likeMgr.showFavoritesDialog(ch, position);
				return true;
			}
  			
			// Enter or D-pad centre press. The edit-mode cases mirror the click handler, except
			// that deselecting here clears the selected row itself instead of comparing it with
			// lastLikePosition.
			if (event.getAction() == KeyEvent.ACTION_DOWN
  	                && (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER))
  	          {
  				int position = (int)glv.getSelectedItemId();
  				if (position%2 == 0)
  				{
  					Log.v("OK", "Enter!!!!!!!!!!!!!!!!");
  					Log.v("Like", "MenuType:" + MENU_TYPE);
  					if (likeMgr.editMode && MENU_TYPE == 1)
    	    		{
  						likeChannelWrapper(position);
  						return true;
    	    		}
  					else if (likeMgr.editMode && !likeMgr.editModeChannelSelected)
    	    		{
    	    			Log.v("Like", "Videlyaem channel");
    	    			likeMgr.editModeChannelSelected = true;
    	    			likeMgr.favsForGroupList.get(position).isSelected = true;
    	    			likeMgr.favoritesAdapter.notifyDataSetChanged();
    	    			return true;
    	    		}
    	    		else if (likeMgr.editMode && likeMgr.editModeChannelSelected)
    	    		{
    	    			Log.v("Like", "Snimaem videlenie");
    	    			likeMgr.editModeChannelSelected = false;
    	    			likeMgr.favsForGroupList.get(position).isSelected = false;
    	    			likeMgr.favoritesAdapter.notifyDataSetChanged();
    	    			return true;
    	    		}
  					else
  					{
  					
  					Log.v("OK", "Dobralis!!!!");
  	    			// Same playback steps as a grid click on an even cell, ending with the menu
  	    			// hidden and the event consumed.
  	    			if (position%2 == 0)
  	    			{
  	    				chCatposition = position;
  	    				tvchannel ch = getCurrentMenuChannel(position);
  	    				setChannelIDNumberForEPG(ch.id, ch.number);
  	    				if (MENU_TYPE == 3)
  	    				{
  	    					goFavs = true;
  	    					chNumInFavs = position / 2;
  	    				}
  	    				else
  	    				{
  	    					goFavs = false;
  	    				}
  	    			
  	    				activity.tvMgr.setCurChannel(ch.number);
  	    				activity.tvMgr.switchChannel(true);
  	    				goFromGroup = true;
  	    				myLastChannel = position / 2;
  	       				realGroupIndex = lastGroupIndex;
  	    				hideMenu();
  	    				return true;
  	    			}
  					}
  	    		}
  	    		else if (position%2 == 1)
  	    		{
  	    			tvchannel ch;
  	    			Log.v("EPG", "Poimali");
  	    			
  	    			epgChPosition  = position / 2;
  	    			isEPGnoncurrentChannel = true;
  	    			ch = getCurrentMenuChannel(position-1);
  	    			setChannelIDNumberForEPG(ch.id, ch.number);
  	    			goToEPG();
  	    		}
  	          }
  			
			// Any key release in the channel list or favourites refreshes the info bar for the
			// newly selected channel and consumes the event, so the drag handling below only sees
			// key presses.
			if ((event.getAction() == KeyEvent.ACTION_UP) && MENU_TYPE == 1)
				{
				fillChannelInfoBarEx();
				return true;
				}
			else if (event.getAction() == KeyEvent.ACTION_UP && MENU_TYPE ==3)
			{
				fillChannelInfoBarEx();
				return true;
			}
			
			// In favourites edit mode with a channel picked, D-pad down and up move that channel
			// one place instead of moving the selection.
			if (likeMgr.editMode && likeMgr.editModeChannelSelected && MENU_TYPE == 3)
			{
				if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN)
				{
					likeMgr.dragSelectedChannelDown();
					return true;
				}
				else if (keyCode == KeyEvent.KEYCODE_DPAD_UP)
				{
					likeMgr.dragSelectedChannelUp();
					return true;
				}
			}
			
			
			return false;
		}
	};

	private void likeChannelWrapper(int position)
	{
		likeMgr.likeChannel(channelsForGroupList.get(position));
	}
    
	/**
	 * Hides the system UI, the navigation bar and the player controls. getVideoView() is checked
	 * for null again before each of the later calls.
	 */
	class HideNav implements Runnable
	{
        @Override
        public void run()
        {
        	Log.v("VER", "hideNav");
        	if (activity.getVideoView() != null)
        	{
        		activity.getVideoView().hideSystemUi();
        		activity.getVideoView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        		if (activity.getVideoView() != null)
            	{
            		activity.getVideoView().hideControls();
            	}
        		if (activity.getVideoView() != null) activity.getVideoView().hideSystemUi();
        	}
        }
	};
	
    
    private HideNav hideNav = new HideNav();
    
    /**
     * Does nothing while the activity is updating. Otherwise it sets inChannel, which blocks
     * goToVODList until the main menu resets it, and gives the grid touch focus before showing.
     */
    public void showMainMenuChannels()
    {
    	inChannel = true;
    	Log.v("OK" , "showMainMenuChannels");
    	if (!activity.isUpdating)
    	{
    	if (glv != null)
    	{
    		glv.setFocusableInTouchMode(true);
    		glv.requestFocusFromTouch();
    	}
    	
    	show();
    	}
    }
    
    /**
     * Opens the dialog straight on the tariff list; show() reads the flag.
     */
    public void showTopUpBalance()
    {
    	if (!activity.isUpdating)
    	{
    		goFromBalance = true;
    		if (glv != null)
    		{
    			glv.setFocusableInTouchMode(true);
    			glv.requestFocusFromTouch();
    		}
    		show();
    	}
    }  
    
    /**
     * Opens the dialog on the top menu; show() pushes the previous type on backStack so that going
     * back returns to it.
     */
    public void showTopMainMenu()
    {
    	inChannel = false;
    	if (!activity.isUpdating)
    	{
    		goFromTop = true;
    		show();
    	}
    }

    /**
     * Thread of the current poster download. fillMovieInfo interrupts it before starting a new
     * one.
     */
    Thread t;
 
 
    /**
     * Goes back one level through the favourites manager. checkEditMode receives 1 here, 2 from
     * hideMenu and 3 from goToMainMenu.
     */
    void backToMenu()
    {
    	Log.v(TAG, "Click LOGO");
    	likeMgr.checkEditMode(1);
    }
    
    

   /**
    * Pops the previous MENU_TYPE (or uses 0 on an empty stack) and rebuilds that screen. Example:
    * a stack of [0, 4] while on genres (6) pops 4 and reopens the VOD groups at group 0, because
    * from_year_genre resets vodGroupLastPos.
    */
   public void _internalBackToMenu() 
   {
   	activity.episodeIds.clear();
   	VideoPlayerActivity.episodeIndex = 0;
   	// Clears the info bars and any favourites edit state before the screen changes.
   	resetChannelVODBars();
   	likeMgr.resetEditChannels();
   	boolean from_year_genre = false;
   	if (MENU_TYPE == 6 || MENU_TYPE == 7 || MENU_TYPE == 9) from_year_genre = true;
   	
   	if (!backStack.empty())
   	{
   		Log.v(TAG, "Non Empty");
   		Log.v(TAG, "Smotrim stack:");
   		 for (int i = 0; i < backStack.size(); i++)
   		   {
   		  	 Log.v(TAG, "Stack " + String.valueOf(backStack.get(i)));
   		   }
   		MENU_TYPE = backStack.pop();
   		Log.v(TAG, "MENU_TYPE=" + MENU_TYPE);
   	}
   	else
   	{
   		Log.v(TAG, "Empty");
   		MENU_TYPE = 0;
   	}
    
   	Log.v(TAG, "MENU==" + MENU_TYPE);
    
    if (MENU_TYPE == 0) //main menu
    {
    	inChannel = false;
   		goToMainMenu();
   	}
    else if (MENU_TYPE == 1) //channel list
		{
			goToChannelList(mCurChannelIndex);
		}
    else if (MENU_TYPE == 2) //TV Guide
   	{
   		goToEPG();
   	}
    else if (MENU_TYPE == 4) //VOD
    {
    	if (from_year_genre)
    	{
    		vodGroupLastPos = 0;
    		goToVODList(0);
    	}
    	else
    	{
    		goToVODList(0);
    	}
    }
   }

    @Override
    public void onClick(View v)
    {
        if (v.getId() == R.id.btn_yes)
        {
        	hideMenu();
        } else if (v.getId() == R.id.btn_no)
        {
            hideMenu();
        }

    }
    

    
    /**
     * Converts local date parts to Unix seconds; month is 0-based, as in Calendar. Seconds and
     * milliseconds keep the current time's values, because set(...) does not touch them.
     */
    int componentTimeToTimestamp(int year, int month, int day, int hour, int minute)
    {
        Calendar c = Calendar.getInstance();
        c.set(year, month, day, hour, minute);
        return (int)(c.getTimeInMillis() / 1000L);
    }

    
    /**
     * Scrolls the left list to the channel and loads its programmes; numberInList indexes mTVList.
     */
    void setCurrentChannelForEPG(int numberInList)
    {
    	
    	llv.setSelection(numberInList);
    	refreshEPGforChannel(mTVList.get(numberInList).id);
    	
    }
    
    
    
    /**
     * Rebuilds the guide rows from epgList. Programme starts are compared with the current time
     * shifted by the zone's raw offset in whole hours: with +3 h, now moves 10800 s forward, and
     * any programme starting before that is marked gone. A +5:30 zone counts as 5 because of
     * integer division. A date row is inserted before the first programme of each new day, and the
     * list scrolls to the last gone programme.
     */
    void updateEPGList()
	{
		listOfProgramms.clear();
		int lastOldEPGIndex = 0;
		int lastDay = -1;
		for (int i = 0; i < epgList.size(); i++)
		{
			Calendar calendar = Calendar.getInstance();
	        TimeZone tz = calendar.getTimeZone();
	        int timezone = tz.getRawOffset() / 1000 / 60 / 60;
				
			calendar.setTimeInMillis(epgList.get(i).start * (long)1000 - timezone*60*60*1000L);  
			calendar.setTimeInMillis(epgList.get(i).end * (long)1000 - timezone*60*60*1000L);  
			long unixTime = System.currentTimeMillis() / 1000L + timezone*60*60;
			boolean gone = false;
			if (epgList.get(i).start < unixTime)
				
				{
				if (!gone) lastOldEPGIndex = i;
				gone = true;
				}
			epgList.get(i).gone = gone;
			Calendar mydate = Calendar.getInstance();
			mydate.setTimeInMillis(epgList.get(i).start * (long)1000 - timezone*60*60*1000);
			Log.v("TIME", "Title=" + mydate.get(Calendar.DAY_OF_MONTH));
			Log.v("TIME", "Day=" + mydate.get(Calendar.DAY_OF_MONTH));
			Log.v("TIME", "Time=" + (epgList.get(i).start * (long)1000 - timezone*60*60*1000));
			// The first programme only sets the starting day, so no date row appears above it.
			if (lastDay == -1)
			{
				lastDay = mydate.get(Calendar.DAY_OF_MONTH);
			}
			else
			{
				if (mydate.get(Calendar.DAY_OF_MONTH) != lastDay)
				{
			        // Date label with the weekday, the day and the month abbreviation in the
			        // default locale, carried by a tvprogramm flagged isDate.
			        SimpleDateFormat sdf = new SimpleDateFormat("EEE, d MMM ");
			        String currentDateandTime = sdf.format(mydate.getTime());
			        tvprogramm date = new tvprogramm(currentDateandTime, 0, 0);
			        date.isDate = true;
					listOfProgramms.add(date);
					lastDay = mydate.get(Calendar.DAY_OF_MONTH);
				}
			}
			listOfProgramms.add(epgList.get(i));
		}
		epgAdapter.notifyDataSetChanged();
		rlv.setSelection(lastOldEPGIndex);
	}
    
    void updateCategoryList()
    {
    	
    }
    
    /**
     * Loads group -30 as the guide's channel list, highlights the guide channel and loads its
     * programmes. If the channel number is not found the position is -1, so nothing is highlighted
     * and fillChannelInfoBar skips. A position at or past the end of the list returns before the
     * guide is loaded.
     */
    public void refreshTVChannels()
    {
    	listOfChannels.clear();
    	mTVList = tvds.getChannelsInGroup("-30");
    	Log.v("TVMenu", "List size:" + mTVList.size());
    	for (int i = 0; i < mTVList.size(); i++)
    	{
    		listOfChannels.add(mTVList.get(i));
    	}
    	
    	
    	
		// The guide reuses llv for its channels and rlv for their programmes.
		llv.setAdapter(chAdapter);
		rlv.setAdapter(epgAdapter);
		
		Log.v("EPG", "Ischem EPG position===" + _channelNumberForEPG);
		int numberInList = tvds.getChannelPosition(_channelNumberForEPG);
		Log.v("EPG", "numberInList===" + numberInList);
		 for (int i = 0; i<listOfChannels.size(); i++)
		    {
		    	listOfChannels.get(i).isSelected = false;
		    }
		 
		 if (listOfChannels.size() <= numberInList)
	 	  {
			 Log.v("EPG", "refreshTVChannels::no channels");
	 		 return;
	 	  }
		 Log.v("EPG", "numberInList=" + numberInList);
		 if (numberInList != -1)
		 {
			 listOfChannels.get(numberInList).isSelected = true;
		 }
		 epgChPosition = numberInList;
		 
		 fillChannelInfoBar();
		 
		 chAdapter.notifyDataSetChanged();
		 llv.setSelection(numberInList);
		 	 
		 Log.v("DEB2", "Ch ID===" + _channelIdForEPG);
		 
		 refreshEPGforChannel(_channelIdForEPG);
    }
    
    
    public void refreshEPGforChannel(String chId)
    {
    	Log.v("EPG", "RefreshEPG === " +  chId);
    	epgPrPosition = -1;
    	epgList = tvds.getEPGList(chId);
    	updateEPGList();
    }
 
    
   /**
    * Builds the group list in three steps: groups from the database for the language preference
    * (default ru), then countries from the myKey7 preference, then a favourites entry inserted
    * before the second item. Example: [News, Sport] plus country 5 gives [News, Favourites, Sport,
    * country 5]; a list with only one item gets no favourites entry. The last used group is then
    * selected and its channels are loaded.
    */
   public void viewChannelGroups()
   {
	   final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
   	glv.setNumColumns(2);
   
   	groupList.clear();
		List<tvcategory> newList = new ArrayList<tvcategory>();
		Log.v("Profile", "Ch4");
		newList = tvds.getAllChannelGroups(prefs.getString("language", "ru"));
		Log.v("Profile", "Ch5");
		
    	llv.setAdapter(groupAdapter);
    	
    	groupList.clear();
    	
	
	boolean fake = false;
	
	
	Log.v("Country", "Ischem strani");
	String def = "";
	String countries = prefs.getString("myKey7", def);
	Log.v("Country", "Set=" + countries);
	
	
	
	ListPreferenceMultiSelect multilist = new ListPreferenceMultiSelect(activity);
	
	String[] countryIds = multilist.parseStoredValue(countries);
	if (countryIds == null) countryIds = new String[] {};
		
	
	Log.v("Country", "Size=" + countryIds.length);
	
	// Country ids that are not integers are skipped. Each valid one becomes a group flagged
	// isCountry, whose id is the id string.
	for (String s : countryIds)
	{
		Log.v("Country", "Country===" + s);
		fake = false;
		int countryId = -10;
		 try
		 {
		 countryId = Integer.parseInt( s );
		 } catch( NumberFormatException e ) {
		   fake = true;
		 }
		 if (!fake)
		 {
		tvcategory cat = new tvcategory("", "");
		cat.name = tvds.getCountryName(countryId);
		cat.id = s;
		cat.isCountry = true;
		newList.add(cat);
		 }
	}
	
		for (int i = 0; i < newList.size(); i++)
		{
			if (i == 1)
			{
    		groupList.add(new tvcategory("-300", activity.getResources().getString(R.string.menu_favorites)));
			}
			groupList.add(newList.get(i));
		}
    	
    	if (groupList.size() <= groupLastPos)
    	{
    		Log.v("TVMenu", "viewChannelGroups::no groups");
    		return;
    	}
    	groupList.get(groupLastPos).isSelected = true;
    	groupAdapter.notifyDataSetChanged();
    	viewChannelsFromGroup(groupList.get(groupLastPos).id, groupList.get(groupLastPos).isCountry);
   }
   
   /**
    * Fills the VOD groups: six list URLs (updates, top by hits, movies, children, series, shows),
    * then favourites, then three search markers. The genres request acts as a trigger and its body
    * is not used; the list is built only when the answer did not come from cache. The lists are
    * cleared right after execute is called, and the entries arrive in the callback.
    */
   public void viewVODGroups() 
   {
	   Log.v("VOD", "viewVODGroups");
	   
	   HttpAsyncClient sad = new HttpAsyncClient(activity, "Обновляется список передач...");
	   sad.callBack = new HttpCallback()
	   {
		@Override
		public void Prepare() { }
		
		@Override
		public void callBack(String result, boolean gettedFromCache)
		{     
			if (!gettedFromCache)
			{
			 List<tvcategory> newList = new ArrayList<tvcategory>();
			 tvcategory cat = new tvcategory("", "");
	       	 cat.name = activity.getResources().getString(R.string.categories_updates);
	      	 cat.id = VideoPlayerActivity.getServer() + "appsrvr/v1/?get=vod&lang=xml&order=id";
	      	 newList.add(cat);

	      	 tvcategory cat1 = new tvcategory("", "");
	      	 cat1.name = activity.getResources().getString(R.string.categories_top10);
	      	 cat1.id = VideoPlayerActivity.getServer() + "appsrvr/v1/?get=vod&lang=xml&order=hits";
	      	 newList.add(cat1);
	      	 
	      	//Фильмы
	      	tvcategory cat2 = new tvcategory("", "");
       	 	cat2.name = activity.getResources().getString(R.string.categories_movies);
       	 	cat2.id = VideoPlayerActivity.getServer() + "appsrvr/v1/?get=vod&lang=xml&order=rating&genre=films&q=&parent=0";
       	 	newList.add(cat2);
	      	
       	 	//Детям
	      	tvcategory cat3 = new tvcategory("", "");
       	 	cat3.name = activity.getResources().getString(R.string.categories_children);
       	 	cat3.id = VideoPlayerActivity.getServer() + "appsrvr/v1/?get=vod&lang=xml&order=rating&genre=9&q=&parent=0";
       	 	newList.add(cat3);

       	 	//Сериалы
	      	tvcategory cat4 = new tvcategory("", "");
       	 	cat4.name = activity.getResources().getString(R.string.categories_series);
       	 	cat4.id = VideoPlayerActivity.getServer() + "appsrvr/v1/?get=vod&lang=xml&order=rating&genre=18&q=&parent=0";
       	 	newList.add(cat4);
       
	      	//Шоу
	      	tvcategory cat5 = new tvcategory("", "");
       	 	cat5.name = activity.getResources().getString(R.string.categories_shows);
       	 	cat5.id = VideoPlayerActivity.getServer() + "appsrvr/v1/?get=vod&lang=xml&order=rating&genre=19&q=&parent=0";
       	 	newList.add(cat5);
       	 	
       	 	  //Fave
	      	 tvcategory cat6 = new tvcategory("", "");
	      	 cat6.name = activity.getResources().getString(R.string.categories_favorites);
	      	 cat6.id = VideoPlayerActivity.getServer() + "appsrvr/v1/?get=vod&lang=xml&like";
	      	 newList.add(cat6);
	      	 
	      	//Search entries
	      	cat6 = new tvcategory("", "");
       	 	cat6.name = activity.getResources().getString(R.string.categories_byname);
       	 	cat6.id = "name_search";
       	 	newList.add(cat6);
       	 	
       	 	cat6 = new tvcategory("", "");
       	 	cat6.name = activity.getResources().getString(R.string.categories_bygenres);
       	 	cat6.id = "genre_search";
       	 	newList.add(cat6);
       	 	
       	 	cat6 = new tvcategory("", "");
       	 	cat6.name = activity.getResources().getString(R.string.categories_byyears);
       	 	cat6.id = "year_search";
       	 	newList.add(cat6);
       	 	
	      
	      	for (int i = 0; i < newList.size(); i++)
		
		    {
		    vodGroupList.add(newList.get(i));
		    }
	
	    	
	    	if (vodGroupList.size() <= vodGroupLastPos)
	    	{
	    		Log.v("TVMenu", "viewVODlGroups::no groups");
	    		return;
	    	}
	    	// Indexes 7, 8 and 9 are the name, genre and year search markers; falling back to 0
	    	// means a return to this screen loads the first group instead of a marker.
	    	if (vodGroupLastPos == 7) vodGroupLastPos = 0;
	    	if (vodGroupLastPos == 8) vodGroupLastPos = 0;
	    	if (vodGroupLastPos == 9) vodGroupLastPos = 0; 
	    	vodGroupList.get(vodGroupLastPos).isSelected = true;
	    	vodGroupAdapter.notifyDataSetChanged();
	    	Log.v("VOD", "Podsovivaem: " + vodGroupList.get(vodGroupLastPos).id);
	    	Log.v("VOD", "vod last pos:" + vodGroupLastPos);
	    	viewMoviesFromGroup(vodGroupList.get(vodGroupLastPos).id);
	    	return;
			}

		}
	};
   	
   	String url = VideoPlayerActivity.getServer() + "appsrvr/v1/?get=genres&lang=xml";
   	sad.execute(url);
   	Log.v("TVMenu", "Groups request");
   	

   	
   	vodGroupList.clear();
   	llv.setAdapter(vodGroupAdapter);
   	
   	moviesForGroupList.clear();
   	
   }
   
   
   
   /**
    * Fills the year list: thirteen single years from 2016 down to 2004, then five ranges sent as
    * year and yearto, 18 entries in all. As in viewVODGroups, the genres request only triggers the
    * callback, which skips cached answers.
    */
   public void viewVODYears() 
   {
	   Log.v("TVMenu", "viewVODYears");
	   
	   HttpAsyncClient sad = new HttpAsyncClient(activity, "Обновляется список передач...");
	   sad.callBack = new HttpCallback()
	   {
		@Override
		public void Prepare() { }
		
		@Override
		public void callBack(String result, boolean gettedFromCache)
		{     
			if (!gettedFromCache)
			{
			 List<tvcategory> newList = new ArrayList<tvcategory>();
			 tvcategory cat = new tvcategory("", "");
	       	 cat.name = "2016";
	      	 cat.id = VideoPlayerActivity.getServer() + "appsrvr/v1/?get=vod&lang=xml&year=2016";
	      	 newList.add(cat);
	      	 
	      	  cat = new tvcategory("", "");
		       	 cat.name = "2015";
		      	 cat.id = VideoPlayerActivity.getServer() + "appsrvr/v1/?get=vod&lang=xml&year=2015";
		      	 newList.add(cat);
	      	cat = new tvcategory("", "");
	       	 cat.name = "2014";
	      	 cat.id = VideoPlayerActivity.getServer() + "appsrvr/v1/?get=vod&lang=xml&year=2014";
	      	 newList.add(cat);
	      	cat = new tvcategory("", "");
	       	 cat.name = "2013";
	      	 cat.id = VideoPlayerActivity.getServer() + "appsrvr/v1/?get=vod&lang=xml&year=2013";
	      	 newList.add(cat);
	      	cat = new tvcategory("", "");
	       	 cat.name = "2012";
	      	 cat.id = VideoPlayerActivity.getServer() + "appsrvr/v1/?get=vod&lang=xml&year=2012";
	      	 newList.add(cat);
	      	cat = new tvcategory("", "");
	       	 cat.name = "2011";
	      	 cat.id = VideoPlayerActivity.getServer() + "appsrvr/v1/?get=vod&lang=xml&year=2011";
	      	 newList.add(cat);
	      	cat = new tvcategory("", "");
	       	 cat.name = "2010";
	      	 cat.id = VideoPlayerActivity.getServer() + "appsrvr/v1/?get=vod&lang=xml&year=2010";
	      	 newList.add(cat);
	      	cat = new tvcategory("", "");
	       	 cat.name = "2009";
	      	 cat.id = VideoPlayerActivity.getServer() + "appsrvr/v1/?get=vod&lang=xml&year=2009";
	      	 newList.add(cat);
	      	cat = new tvcategory("", "");
	       	 cat.name = "2008";
	      	 cat.id = VideoPlayerActivity.getServer() + "appsrvr/v1/?get=vod&lang=xml&year=2008";
	      	 newList.add(cat);
	      	cat = new tvcategory("", "");
	       	 cat.name = "2007";
	      	 cat.id = VideoPlayerActivity.getServer() + "appsrvr/v1/?get=vod&lang=xml&year=2007";
	      	 newList.add(cat);
	      	cat = new tvcategory("", "");
	       	 cat.name = "2006";
	      	 cat.id = VideoPlayerActivity.getServer() + "appsrvr/v1/?get=vod&lang=xml&year=2006";
	      	 newList.add(cat);
	      	cat = new tvcategory("", "");
	       	 cat.name = "2005";
	      	 cat.id = VideoPlayerActivity.getServer() + "appsrvr/v1/?get=vod&lang=xml&year=2005";
	      	 newList.add(cat);
	      	cat = new tvcategory("", "");
	       	 cat.name = "2004";
	      	 cat.id = VideoPlayerActivity.getServer() + "appsrvr/v1/?get=vod&lang=xml&year=2004";
	      	 newList.add(cat);
	      	cat = new tvcategory("", "");
	       	 cat.name = "2000-2003";
	      	 cat.id = VideoPlayerActivity.getServer() + "appsrvr/v1/?get=vod&lang=xml&year=2000&yearto=2003";
	      	 newList.add(cat);
	      	cat = new tvcategory("", "");
	       	 cat.name = "1996-1999";
	      	 cat.id = VideoPlayerActivity.getServer() + "appsrvr/v1/?get=vod&lang=xml&year=1996&yearto=1999";
	      	 newList.add(cat);
	      	cat = new tvcategory("", "");
	       	 cat.name = "1991-1995";
	      	 cat.id = VideoPlayerActivity.getServer() + "appsrvr/v1/?get=vod&lang=xml&year=1991&yearto=1995";
	      	 newList.add(cat);
	      	cat = new tvcategory("", "");
	       	 cat.name = "1981-1990";
	      	 cat.id = VideoPlayerActivity.getServer() + "appsrvr/v1/?get=vod&lang=xml&year=1981&yearto=1990";
	      	 newList.add(cat);
	      	cat = new tvcategory("", "");
	       	 cat.name = "1960-1980";
	      	 cat.id = VideoPlayerActivity.getServer() + "appsrvr/v1/?get=vod&lang=xml&year=1960&yearto=1980";
	      	 newList.add(cat);
	      
	      	for (int i = 0; i < newList.size(); i++)
		
		    {
		    vodGroupList.add(newList.get(i));
		    }
	
	    	// Always selects and loads entry 0, whatever vodGroupLastPos holds.
	    	vodGroupList.get(0).isSelected = true;
	    	vodGroupAdapter.notifyDataSetChanged();
	    	
	    	
	    	viewMoviesFromYear(vodGroupList.get(0).id);
	    	
	    	return;
			}

		}
	};
   	
   	String url = VideoPlayerActivity.getServer() + "appsrvr/v1/?get=genres&lang=xml";
   	sad.execute(url);
   	Log.v("TVMenu", "Groups request");
   	

   	
   	vodGroupList.clear();
   	llv.setAdapter(vodGroupAdapter);
   	
   	moviesForGroupList.clear();
   	
   }
   
   /**
    * Starts AsyncGetVODGenres and clears the lists at once; the genre entries arrive later in the
    * HTTP callback.
    */
   public void viewVODGenres() 
   {
	      ArrayList<String> passing = new ArrayList<String>();
	          passing.add("");
	          passing.add("");
	      new AsyncGetVODGenres().execute(passing);
	   	
	   	vodGroupList.clear();
	   	llv.setAdapter(vodGroupAdapter);
	   	
	   	moviesForGroupList.clear();
   }
   
   /**
    * Sends the genres request from doInBackground. The callback parses the XML with tvParser,
    * selects the first genre and loads its movies. The task's own result is always an empty list.
    */
   public class AsyncGetVODGenres extends AsyncTask<ArrayList<String>, Void, ArrayList<String>>
   {
	   
	@Override
	protected ArrayList<String> doInBackground(ArrayList<String>... passing)
	{
		ArrayList<String> result = new ArrayList<String>();
		Log.v("ASYNC", "doInBackground");
		HttpAsyncClient sad = new HttpAsyncClient(activity, "Обновляется список передач...");
		sad.callBack = new HttpCallback()
	   {
		@Override
		public void Prepare() { }
		
		@Override
		public void callBack(String result, boolean gettedFromCache)
		{
			if (!gettedFromCache)
			{
				 try
					{
		       		 List<tvcategory> newList = new ArrayList<tvcategory>();
		           	newList = tvParser.parseVODGroups(result);
		   		
		       	    	
		       	    	for (int i = 0; i < newList.size(); i++)
		       		
		           	    vodGroupList.add(newList.get(i));
		       	    	
		       	    	if (vodGroupList.size() <= vodGroupLastPos)
		       	    	{
		       	    		Log.v("TVMenu", "viewVODlGroups::no groups");
		       	    		return;
		       	    	}
		       	    	vodGroupList.get(0).isSelected = true;
		       	    	vodGroupAdapter.notifyDataSetChanged();
		       	    	viewMoviesFromGenre(vodGroupList.get(0).id);
		       	    	return;
		       	    	} catch (XmlPullParserException e) {
		       				e.printStackTrace();
		       			} catch (IOException e) {
		       				e.printStackTrace();
		       			}
		    	}
		     }
		};
	    	
	    	String url = VideoPlayerActivity.getServer() + "appsrvr/v1/?get=genres&lang=xml";
	    	sad.execute(url);
	    
	    	
		return result;
	}

	   
   }
   
   
   
   
   /**
    * Fills the channel grid for a group or a country: each channel gets its like flag and is
    * followed by an EPG fragment row. The selection goes back to chCatposition when this group
    * holds the playing channel and the list is long enough, otherwise to 0, and the info bar is
    * refreshed.
    */
   public void viewChannelsFromGroup(String category, boolean isCountry)
   {
   	Log.v("TVMenu", "refreshChannelsFromCategory === " +  category);
   	
   	
   	glv.setAdapter(channelsForGroupAdapter);
   	
    channelsForGroupList.clear();
    channelsForGroupAdapter.notifyDataSetChanged();
    channelsForGroupList.clear();
   	epgList = new ArrayList<tvprogramm>();
	List<tvchannel> newChannels = new ArrayList<tvchannel>();
	Log.v("OK",  "isCountry=" + isCountry);
	if (!isCountry)
	{
		newChannels = tvds.getChannelsInGroup(category);
	} 
	else
	{
		newChannels = tvds.getChannelsFromCountry(category);
	}
   	for (int i = 0; i < newChannels.size(); i++)
   	{
   		boolean found = likeMgr.isChannelLike(newChannels.get(i));
   		tvchannel newCh = newChannels.get(i);
   		newCh.islike = found;
   		
   		channelsForGroupList.add(newCh);
   		
   		tvchannel epgFragment = new tvchannel("", "");
   		epgFragment.epgFragment = true;
   		// Titles longer than 25 characters are cut to their first 24. A channel without a current
   		// programme gets a fragment that keeps the name set by the tvchannel constructor.
   		if (newChannels.get(i).current != null)
   		{
   			String trunc = newChannels.get(i).current.title;
   			int MAX_LEN = 25;
   			if (trunc.length() > MAX_LEN)
   				{
   				trunc = trunc.substring(0, MAX_LEN-1); 
   				}
   			epgFragment.name = trunc;
   		}
   		channelsForGroupList.add(epgFragment);
   	}
   	
   	Log.v("Profile", "Ch7");
   	groupAdapter.notifyDataSetChanged();
   	

   	glv.setAdapter(channelsForGroupAdapter);
   	groupAdapter.notifyDataSetChanged();
   	channelsForGroupAdapter.notifyDataSetChanged();
   	
    glv.requestFocusFromTouch();
	// This selection is replaced by one of the two branches below.
	glv.setSelection(1);
	
	
    if (realGroupIndex == lastGroupIndex)
    {
    	Log.v("OK", "!!!Samoe to-to-to!!!");
    	Log.v("OK", "last:" + lastGroupIndex);
    	Log.v("OK", "real:" + realGroupIndex);
    	
    	
    	Log.v("OK", "count ch:" + channelsForGroupList.size());
    	
    	
    	Log.v("OK", "chCatposition:" + chCatposition);
    	
    	
    	glv.setFocusableInTouchMode(true);
    	glv.requestFocusFromTouch();
    	if (channelsForGroupList.size() > chCatposition)
    	{
    		Log.v("OK", "Selection:" + chCatposition);
    		glv.setSelection(chCatposition);
    	}
    	else
    	{
    		glv.setSelection(0);
    	}
    	glv.requestFocus();
    }
    else
    {
    	Log.v("OK", "!!!NE to");
    	Log.v("OK", "last:" + lastGroupIndex);
    	Log.v("OK", "real:" + realGroupIndex);
    	glv.setSelection(0);
    }
	groupAdapter.notifyDataSetChanged();
	
	fillChannelInfoBarEx();
   }
   
   
   /**
    * Pull parser over the movie list XML. buf is cleared at each start tag and set by each text
    * event, so an end tag reads the text just before it. inGenres keeps genre ids from overwriting
    * the movie id, and incast keeps cast names from overwriting the movie name. firstposter lets
    * only the first poster thumb count: it is cleared when a movie starts and set once a thumb is
    * taken.
    */
   private ArrayList<Movie> getMoviesInGroup(String xml) throws XmlPullParserException, IOException
   {
   	Log.v("SEASON", "getMoviesInGroup");
		     XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		   factory.setNamespaceAware(true);
		   XmlPullParser xpp = factory.newPullParser();
		   
		   String buf = "";
		   Movie movie = null;
		   boolean inGenres = false;
	     boolean incast = false;
		   boolean insubtitles = false;
		   ArrayList<Movie> ms = new ArrayList<Movie>();
		   boolean inposter = false;
		   
		   boolean firstposter = true;
		   xpp.setInput ( new StringReader ( xml ) );
		   int eventType = xpp.getEventType();
		   while (eventType != XmlPullParser.END_DOCUMENT)
		   {
		    if(eventType == XmlPullParser.START_DOCUMENT)
		    {
		     
		    }
		    else if(eventType == XmlPullParser.START_TAG)
		    {
		     buf = "";
		     String tag = xpp.getName();
		     
		     if (tag.equals("movie"))
		     {
		    	 movie = new Movie();
		    	 // A new movie re-enables taking a thumb and a poster url for it.
		    	 firstposter = false;
		     }
		     else if (tag.equals("verticalposters") || tag.equals("horizontalposters") || tag.equals("poster"))
		     {
		    	 
		    	 inposter = true;
		     }
		     else if (tag.equals("genres"))
		     {
		    	 inGenres = true;
		     }
		     else if (tag.equalsIgnoreCase("cast"))
			 {
		          incast = true;    
			 }
		     else if (tag.equalsIgnoreCase("subtitles"))
			 {
		          insubtitles = true;    
			 }
		    }
		    else if(eventType == XmlPullParser.END_TAG)
		    {
		     String tag = xpp.getName();
		     if (tag.equals("name") && !incast)
		    	{
		    	 movie.moviename = buf;
		    	 Log.v("SHOW", "Enter cast name = " + buf);
		    	}
		     else if (tag.equals("movie"))
		     {
		    	 // The movie is added only at its closing tag, after all of its fields are set.
		    	 if (movie.moviename != "")
		    		{
		    		ms.add(movie);
		    		}
		     }
		     else if (tag.equals("originalname"))
		    	{
		    	 movie.originalname = buf;
		    	}
		     else if (tag.equals("country"))
		    	{
		    	 movie.country = buf;
		    	}
		     else if (tag.equals("year"))
		    	{
		    	 movie.year = buf;
		    	}
		     else if (tag.equals("thumb") && inposter && !firstposter)
		    	{     
		    	 movie.thumb = buf;
		    	 firstposter = true;
		    	}
		     else if (tag.equals("id"))
		    	{
		    	 if (!inGenres) movie.id = buf;
		    	}
		     else if (tag.equals("cast") && incast)
			    {
			      incast = false;    
				}
		     else if (tag.equals("genres"))
		     {
		    	 inGenres = false;
		     }
		     else if (tag.equals("haschild"))
		     {
		    	 // A haschild value above 0 marks a series, and an empty value leaves the flag as
		    	 // it was. Example: 3 gives true, 0 gives false.
		    	 if (buf != null && buf.length()>0)
		    	 {
		    		 Integer value = Integer.parseInt(buf);
		    		 if (value > 0)
		    		 {
		    			 movie.haschilds = true;
		    		 }
		    		 else
		    		 {
		    			 movie.haschilds = false;
		    		 } 
		    	 }
		     }
		     else if (tag.equals("subtitles") && insubtitles)
			    {
			      insubtitles = false;    
				}
		     else if (tag.equals("like"))
      	     {
			    	 movie.ilike = buf.equalsIgnoreCase("1");
			 }
		     else if (tag.equals("runtime"))
		     {
		    	 movie.runtime = buf;
		     }
		     else if (tag.equals("trailer"))
		     {
		    	 movie.trailer = buf;
		     }
		     else if (tag.equals("rating"))
		     {
		    	 movie.rating = buf;
		     }
		     else if (tag.equals("director"))
		     {
		    	 movie.director = buf;
		     }
		     else if (tag.equals("writer"))
		     {
		    	 movie.writer = buf;
		     }
		     else if (tag.equals("star"))
		     {
		    	 movie.star = buf;
		     }
		     else if (tag.equals("studio"))
		     {
		    	 movie.studio = buf;
		     }
		     else if (tag.equals("language"))
		     {
		    	 movie.language = buf;
		     }
		     else if (tag.equals("genre"))
		     {
		    	 movie.genre = buf;
		     }
		     else if (tag.equals("price"))
		     {
		    	 movie.price = buf;
		     }
		     else if (tag.equals("description"))
		     {
		    	 movie.description = buf;
		     }
		     else if (tag.equals("resolution"))
		     {
		    	 movie.resolution = buf;
		     }
		     else if (tag.equals("soundquality"))
		     {
		    	 movie.soundquality = buf;
		     }
		     else if (tag.equals("soundchannels"))
		     {
		    	 movie.soundchannels = buf;
		     }
		     else if (tag.equals("aspectratio"))
		     {
		    	 movie.aspectratio = buf;
		     }
		     else if (tag.equals("url") && inposter && !firstposter)
		     {
		    	 movie.poster = buf;
		    	 Log.v("UT", "replace poster===" + movie.poster);
		     }
		     else if (tag.equals("hash"))
		     {
		    	 movie.hash = buf;
		     }
		     else if (tag.equals("url") && !inposter)
		     {
		    	 movie.url = buf;
		     }
		     else if (tag.equals("agelimit"))
		     {
		    	 movie.agelimit = buf;
		     }
		     else if (tag.equals("season"))
		     {
		    	 Log.v("SEASON", "Dobavili Sez");
		    	 movie.season = buf;
		     }
		     
		     else if (tag.equals("serie"))
		     {
		    	 Log.v("SEASON", "Dobavili Ser");
		    	 movie.serie = buf;
		     }
		     else if (tag.equals("reccount"))
			    {
			     
				}
		    }
		    else if(eventType == XmlPullParser.TEXT)
		    {
		     buf = xpp.getText();
		    }
		    eventType = xpp.next();
		   }
		   return ms;
		}
   
   /**
    * Loads the first 12 movies of a group; category is a full request URL. lastVODRequest keeps
    * the URL without paging parameters, so addFilms can append from and count. The list is cleared
    * and curCountMovies is reset right after the request is sent; the callback clears the list
    * again, adds the page and restores the selection.
    */
   public void viewMoviesFromGroup(String category)
   {
   	Log.v("VOD", "viewMoviesFromGroup " + category);
    vodParentID = "";
    HttpAsyncClient sad = new HttpAsyncClient(activity, "Получение информации о совершенных покупках...");
    sad.showProgressDialog = true;
    sad.callBack = new HttpCallback()
 {
	@Override
	public void Prepare() { }
	
	@Override
	public void callBack(String result, boolean gettedFromCache)
	{
		try
		{
			ArrayList<Movie> newMovies = new ArrayList<Movie>();
			Log.v("Like", "Movie res:" + result);
			moviesForGroupList.clear();
			
			newMovies = getMoviesInGroup(result);
			curCountMovies += newMovies.size();
			Log.v("VOD", "curCountMovies=" + curCountMovies);
			for (int i = 0; i < newMovies.size(); i++)
			{
				moviesForGroupList.add(newMovies.get(i));
			}
			

	    	posterlv.setAdapter(moviesForGroupAdapter);
	    	Log.v("VOD", "notify1");
	    	moviesForGroupAdapter.notifyDataSetChanged();
	    	
	    	
		    if (realGroupIndex == lastGroupIndex)
		    {
		    	Log.v("TVMenu", "!!!Samoe to~");
		    	Log.v("TVMenu", "last:" + lastGroupIndex);
		    	Log.v("TVMenu", "real:" + realGroupIndex);
		    	posterlv.setFocusableInTouchMode(true);
		    	posterlv.requestFocusFromTouch();
		    	posterlv.setSelection(myLastMovie);
		    	posterlv.requestFocus();
		    }
		    else
		    {
		    	Log.v("TVMenu", "!!!NE to");
		    	Log.v("TVMenu", "last:" + lastGroupIndex);
		    	Log.v("TVMenu", "real:" + realGroupIndex);
		    	posterlv.setFocusableInTouchMode(true);
		    	posterlv.requestFocusFromTouch();
		    	posterlv.setSelection(0);
		    	posterlv.requestFocus();
		    }
		    Log.v("TVMenu", "FillMovieInfo");
			fillMovieInfo();
			
		}
		catch (XmlPullParserException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}  
};
       Log.v("TVMenu", "Idem na:" + category);    	
       // The first page asks for 12 movies, the same page size the scroll listeners pass to
       // addFilms.
       sad.execute(category + "&full&count=12");
       Log.v("TVMenu", "REQURL:!!!!   " + category + "&full");
       lastVODRequest = category;
       curCountMovies = 0;
       moviesForGroupList.clear();
   	moviesForGroupAdapter.notifyDataSetChanged();
   	Log.v("VOD", "notify2");
   }
   
   
   
   private String lastVODRequest;
   
   /**
    * Same as viewMoviesFromGroup, but the year URL is sent without count or full, so the page size
    * is whatever the server returns; curCountMovies still grows by that number for addFilms.
    */
   public void viewMoviesFromYear(String category)
   {
   	Log.v("TVMenu", "viewMoviesFromGroup");
    vodParentID = "";
    HttpAsyncClient sad = new HttpAsyncClient(activity, "Получение информации о совершенных покупках...");
    sad.showProgressDialog = true;
    sad.callBack = new HttpCallback()
 {
	@Override
	public void Prepare() { }
	
	@Override
	public void callBack(String result, boolean gettedFromCache)
	{
		try
		{
			ArrayList<Movie> newMovies = new ArrayList<Movie>();
			
			moviesForGroupList.clear();
			
			
			Log.v("VOD", "result=" + result);
			newMovies = getMoviesInGroup(result);
			curCountMovies += newMovies.size();
			for (int i = 0; i < newMovies.size(); i++)
			{
				moviesForGroupList.add(newMovies.get(i));
			}
			

	    	posterlv.setAdapter(moviesForGroupAdapter);
	    	moviesForGroupAdapter.notifyDataSetChanged();
	    	
	    	
		    if (realGroupIndex == lastGroupIndex)
		    {
		    	Log.v("TVMenu", "!!!Samoe to~");
		    	Log.v("TVMenu", "last:" + lastGroupIndex);
		    	Log.v("TVMenu", "real:" + realGroupIndex);
		    	posterlv.setFocusableInTouchMode(true);
		    	posterlv.requestFocusFromTouch();
		    	posterlv.setSelection(myLastMovie);
		    	posterlv.requestFocus();
		    }
		    else
		    {
		    	Log.v("TVMenu", "!!!NE to");
		    	Log.v("TVMenu", "last:" + lastGroupIndex);
		    	Log.v("TVMenu", "real:" + realGroupIndex);
		    	posterlv.setFocusableInTouchMode(true);
		    	posterlv.requestFocusFromTouch();
		    	posterlv.setSelection(0);
		    	posterlv.requestFocus();
		    }
			fillMovieInfo();
			
		}
		catch (XmlPullParserException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}  
};
       Log.v("TVMenu", "Idem na:" + category);    	
       sad.execute(category);
       Log.v("TVMenu", "LastRequest:" + category);
       lastVODRequest = category;
       curCountMovies = 0;
       moviesForGroupList.clear();
   	moviesForGroupAdapter.notifyDataSetChanged();
   }
   
   
   
   
   /**
    * Same flow for a genre: category is a genre id appended to the VOD URL, and fillMovieInfo runs
    * even when parsing fails.
    */
   public void viewMoviesFromGenre(String category)
   {
   	Log.v("DEB", "viewMoviesFromGroup");
    vodParentID = "";
    HttpAsyncClient sad = new HttpAsyncClient(activity, "Получение информации о совершенных покупках...");
    sad.showProgressDialog = true;
    sad.callBack = new HttpCallback()
 {
	@Override
	public void Prepare() { }
	
	@Override
	public void callBack(String result, boolean gettedFromCache)
	{
		try
		{
			ArrayList<Movie> newMovies = new ArrayList<Movie>();
			Log.v("DEB", "download xml");
			moviesForGroupList.clear();
			newMovies = getMoviesInGroup(result);
			curCountMovies += newMovies.size();
			for (int i = 0; i < newMovies.size(); i++)
			{
				moviesForGroupList.add(newMovies.get(i));
			}
			

	    	posterlv.setAdapter(moviesForGroupAdapter);
	    	moviesForGroupAdapter.notifyDataSetChanged();
	    	
	    	
		    if (realGroupIndex == lastGroupIndex)
		    {
		    	Log.v("TVMenu", "!!!Samoe to~");
		    	Log.v("TVMenu", "last:" + lastGroupIndex);
		    	Log.v("TVMenu", "real:" + realGroupIndex);
		    	posterlv.setFocusableInTouchMode(true);
		    	posterlv.requestFocusFromTouch();
		    	posterlv.setSelection(myLastMovie);
		    	posterlv.requestFocus();
		    }
		    else
		    {
		    	Log.v("TVMenu", "!!!NE to");
		    	Log.v("TVMenu", "last:" + lastGroupIndex);
		    	Log.v("TVMenu", "real:" + realGroupIndex);
		    	posterlv.setFocusableInTouchMode(true);
		    	posterlv.requestFocusFromTouch();
		    	posterlv.setSelection(0);
		    	posterlv.requestFocus();
		    }
			
		}
		catch (XmlPullParserException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		fillMovieInfo();
	}  
};
		  sad.execute(VideoPlayerActivity.getServer() + "appsrvr/v1/?get=vod&lang=xml&genre=" + category);
	       Log.v("TVMenu", "Idem na:" + category);    	
	       lastVODRequest = VideoPlayerActivity.getServer() + "appsrvr/v1/?get=vod&lang=xml&genre=" + category;
	       curCountMovies = 0;
		   moviesForGroupList.clear();
		   moviesForGroupAdapter.notifyDataSetChanged();
   }
  
  /**
   * Key 7 acts as Enter. Back on the genre, year or series screen goes back one level; on any
   * other screen it hides the menu.
   */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
    {  	
    	Log.v(TAG, "OnKeyDown!");
    	if (keyCode == KeyEvent.KEYCODE_7)
    	{
    		actionEnter();
    		return true;
    	}
    	else if (keyCode == KeyEvent.KEYCODE_BACK) // Back
    	{
    		if (MENU_TYPE == 6 || MENU_TYPE == 7 || MENU_TYPE == 8)
    		{
    			backToMenu();
    		}
    		else
    		{
    			hideMenu();
    		}
    		return true;
    	}
    	
      return super.onKeyDown(keyCode, event);
    }
    
  /**
   * Enter action. In the channel list it replays the channel at chCatposition. In the guide, once
   * a programme is picked, it loads the timeshift URL for the programme start minus the zone's raw
   * offset, undoing the shift used in updateEPGList. Example: a start of 1000000 with an offset of
   * +3 h sends 989200.
   */
  void actionEnter()
  {
	  Log.v("OK", "enter");
  	if (MENU_TYPE == 1)
		{
		Log.v(TAG, "chCatPosition=" + chCatposition);
		activity.tvMgr.setCurChannel(channelsForGroupList.get(chCatposition).number);
		activity.tvMgr.switchChannel(true);
		
		hideMenu();    		
		}
  	else if (MENU_TYPE == 2 && epgPrPosition != -1)
  	{
  		activity.tvMgr.setCurChannel(mTVList.get(epgChPosition).number);
  		Calendar calendar = Calendar.getInstance();
        TimeZone tz = calendar.getTimeZone();
        int timezone = tz.getRawOffset() / 1000 / 60 / 60;
        Log.v(TAG, "Perekluch===" +mTVList.get(epgChPosition).catchup);
        Log.v(TAG, "TS=" + (listOfProgramms.get(epgPrPosition).start - timezone*60*60));
        Log.v(TAG, "Timezone===" + timezone);
        Log.v(TAG, "Name===" + listOfProgramms.get(epgPrPosition).title);
        Log.v(TAG, "Kaнал №:" + epgChPosition);
        String catchUp = mTVList.get(epgChPosition).catchup;
        
        activity.tvMgr.loadTimeshiftURL(catchUp, listOfProgramms.get(epgPrPosition).start - timezone*60*60);
  		hideMenu();
  	}
  }
    

//-----------------------------
  public void fillChannelInfoBar()
  {
	  // Shows the guide channel's name, current title and icon. The icon is downloaded on a new
	  // thread and set through runOnUiThread, because network access is not allowed on the UI
	  // thread.
	  if (epgChPosition != -1)
	  {
		  Log.v("Image", "fillChannelInfoBar");
	  TextView chName = (TextView)findViewById(R.id.tvmenu_tvchannelname);
      chName.setText(mTVList.get(epgChPosition).name);
      
      TextView prName = (TextView)findViewById(R.id.tvmenu_tvbroadcastname);
      if (mTVList.get(epgChPosition).current != null)
  	  {
      	prName.setText(mTVList.get(epgChPosition).current.title);
  	  }
      
      new Thread(new Runnable() {
	     
		    @Override
		    public void run() {
		      try 
		      {
		    	  final ImageView picon = (ImageView)findViewById(R.id.tvmenu_tvchanelicon);
				  // Downloaded here, shown on the UI thread.
				  final Bitmap icon = getBitmapFromURL(mTVList.get(epgChPosition).icoUrl);
				  activity.runOnUiThread(new Runnable() { public void run() { picon.setImageBitmap(icon); } });
		      } 
		      catch (Exception e) 
		      {
		           e.printStackTrace();
		      }
		    }
		 }).start();
	  }
  }
  //-----------------------------
  
  
  public void resetChannelVODBars()
  {
	  ((TextView)findViewById(R.id.tvmenu_tvchannelname)).setText("");
      ((TextView)findViewById(R.id.tvmenu_tvbroadcastname)).setText("");
      ImageView picon = (ImageView)findViewById(R.id.tvmenu_tvchanelicon);
	  picon.setImageBitmap(null);
	  
	  ((TextView)findViewById(R.id.vodmenu_tvchannelname)).setText("");
      ((TextView)findViewById(R.id.vodmenu_tvbroadcastname)).setText("");
      ImageView picon1 = (ImageView)findViewById(R.id.vodmenu_tvchanelicon);
	  picon1.setImageBitmap(null);
  }
  //-----------------------------
  
    public static Bitmap getBitmapFromURL(String src) 
  {
	// Downloads and decodes an image. It returns null when the URL is malformed or the connection
	// fails (both are IOExceptions), or when the data cannot be decoded.
	Bitmap bitmap = null;
    try 
    {
        URL url = new URL(src);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setDoInput(true);
        connection.connect();
        InputStream input = connection.getInputStream();
        bitmap = BitmapFactory.decodeStream(input);
    }
    catch (IOException e) { }
    return bitmap;
  }
  
  /**
   * Info bar for the selected grid cell. An odd position (guide cell) moves to its channel row, so
   * 5 becomes 4. It returns early on an empty grid, on a position past the active list, or on an
   * icon URL that does not parse; the icon is loaded on a new thread.
   */
  public void fillChannelInfoBarEx()
  {
	  
	  Log.v("Image", "fillChannelInfoBarEx");
	  int position = (int) glv.getSelectedItemId();
	  Log.v("TVMenu", "fill prePosition==" + position);
	  if (position % 2 == 1) position -= 1;
	  Log.v("TVMenu", "fill Position==" + position);
	  
	if (glv.getCount() == 0) return;
	  
	  if (MENU_TYPE == 1)
	  {
		  if ((channelsForGroupList.size()-1) < position) return;
	  }
	  else if (MENU_TYPE == 3)
	  {
		  if ((likeMgr.favsForGroupList.size()-1) < position) return;
	  }
	  
	  tvchannel ch = getCurrentMenuChannel(position);
	  
	  TextView chName = (TextView)findViewById(R.id.tvmenu_tvchannelname);
      chName.setText(ch.name);
      TextView prName = (TextView)findViewById(R.id.tvmenu_tvbroadcastname);
      if (ch.current != null)
      {
      	prName.setText(ch.current.title);
      }
      
    
      ImageView picon = (ImageView)findViewById(R.id.tvmenu_tvchanelicon);
   
      URL newurl;  
      try 
      {  
          newurl = new URL(ch.icoUrl);
      } 
      catch (MalformedURLException e)
      {
          e.printStackTrace();  
          return;
      }   

      
      // Downloaded off the UI thread, shown on it.
      new Thread(new Runnable()
   	   {
				@Override
				public void run()
				{	
					        	 try
					        	 {
					        		 final Bitmap icon = getBitmapFromURL(newurl.toString());
					        		 activity.runOnUiThread(new Runnable() { public void run() { picon.setImageBitmap(icon); } });
					        	 } 
					        	 catch (Exception e) 
					 		    {
					 		         e.printStackTrace();
					 		    }
					        	
				}
			}).start();
      }
  
  /**
   * Shows the selected movie's name and description and starts loading its full poster. The older
   * loader is interrupted, and queued messages with what 0, which is the code Handler.post gives
   * its messages, are dropped, so a fast scroll does not leave a stale poster.
   */
  public void fillMovieInfo()
  {
	  Log.v("Image", "fillMovieInfo");
	  if (posterlv.getCount() == 0)
	  {
		  bigposter.setImageBitmap(null);
		  ((TextView)findViewById(R.id.vodmenu_tvchannelname)).setText("");
		   ((TextView)findViewById(R.id.vodmenu_tvbroadcastname)).setText("");
	  }
	  else
	  {
	  TextView chName = (TextView)findViewById(R.id.vodmenu_tvchannelname);
	  
	  Log.v("TVMenu", "INDEX:" + (int)posterlv.getSelectedItemId());
	  Log.v("TVMenu", "POSTER:" + posterlv);
	  Log.v("TVMenu", "MGList:" + moviesForGroupList);
	  if (moviesForGroupList.size() == 0) return;
	  if (moviesForGroupList.get((int)posterlv.getSelectedItemId()) == null) return;
	  
	  
     chName.setText(moviesForGroupList.get((int)posterlv.getSelectedItemId()).moviename);
     TextView prName = (TextView)findViewById(R.id.vodmenu_tvbroadcastname);
     prName.setText(moviesForGroupList.get((int)posterlv.getSelectedItemId()).description);
     
     if (t != null) {
    	 t.interrupt();
    	 mHandler.removeMessages(0);
     }
     // The loader reads only this selection, taken here on the UI thread.
     final int sel = (int)posterlv.getSelectedItemId();
     final String poster = moviesForGroupList.get(sel).poster;
		  
		  // Loads the selected movie's poster off the UI thread and posts it to the big poster view
		  class OneShotTask implements Runnable {
				@Override
				public void run()
				{
					 try
					 {
							 		// Downloads are serialized on the shared lockObject. A loader
							 		// interrupted while waiting or downloading still finishes its
							 		// download, then skips the post.
							 		synchronized (lockObject)
						 		{
				            URL newurl = new URL(poster);
				            Bitmap bitmap = BitmapFactory.decodeStream(newurl.openConnection().getInputStream());
				    		// Posts only while no later selection has interrupted this loader.
				    		if (!Thread.currentThread().isInterrupted())
				    		{
				            mUpdatePosterTask.bmp = bitmap;
				            mUpdatePosterTask.posterUrl = poster;
				            mUpdatePosterTask.position = sel;
				            
				            mHandler.removeMessages(0);
				            mHandler.post(mUpdatePosterTask);
				    		}
						 	}
						 
					 }
					 catch (MalformedURLException e)
					 {
						 e.printStackTrace();
					 } 
					 catch (IOException e)
					 {
						 e.printStackTrace();
					 }
		      }
		  }
		  
		  t = new Thread(new OneShotTask());
		    t.start();
	  }
  }
  
  /**
   * Resets the navigation state without touching any view.
   */
  public void bgGoToMainMenu()
  {
	  backStack.clear();
	  MENU_TYPE = 0;
  }
  
  /**
   * Builds the channel list, then clears backStack, so the list becomes the root and going back
   * lands on the main menu.
   */
  public void bgGoToGroup()
   {
	   Log.v("TVMenu", "FirstChannel");
	   goToChannelList(mCurChannelIndex);
	   backStack.clear();
   }
  
  /**
   * Chooses the first screen after showing. Balance entry opens the account screen, then tariffs
   * with the second tab highlighted, then pushes the previous type; with old type 1 the stack ends
   * with 1, 5, 1. Top entry opens the main menu, then pushes the previous type so going back
   * returns to it. Otherwise goFavs and goFromGroup choose between favourites, the main menu and
   * the channel list.
   */
  @Override
  public void show()
  {
	  super.show();
      
      if (goFromBalance)
      {
      	int oldMenu = MENU_TYPE;
      	goToMyAccount();
        for (int i = 0; i<accountItemList.size(); i++)
  	    {
  	    	accountItemList.get(i).isSelected = false;
  	    }
      	accountItemList.get(1).isSelected = true;
      	accountAdapter.notifyDataSetChanged();
      	goToTariffs();
      	backStack.push(oldMenu);
      	return;
      }
      if (goFromTop)
      {
    	Log.v("MM", "Tut MM");
      	int oldMenu = MENU_TYPE;
      	goToMainMenu();
      	backStack.push(oldMenu);
      }
      else if (goFavs)
      {
    	  goToFavorites(chNumInFavs);
      }
  	else if (!goFromGroup)
  	{
  		goToMainMenu();
  	}
  	else
  	{
	  bgGoToGroup();
  	}
  }
  
  
  /**
   * Routes through the favourites manager with code 3 instead of rebuilding the screen here.
   */
  void goToMainMenu()
  {
	  likeMgr.checkEditMode(3);
  }
  
  
  /**
   * Resets to the top menu. It resumes the last live channel after VOD, restores the guide channel
   * saved before a non-current guide, clears backStack, and hides the grids and info bars. The
   * header fields are looked up only here, so the other goTo methods that set header text depend
   * on this having run once.
   */
  public void _internalGoToMainMenu()
  {
 	 	inChannel = false;
	  	if (fromVOD)
	 	{
	 		String lastChannelNumber = PreferenceManager.getDefaultSharedPreferences(activity).getString("lastChannel", "");
		   	
	 		if (!lastChannelNumber.equals(""))
		   	{
	 		activity.tvMgr.setCurChannel(lastChannelNumber);
	 		activity.tvMgr.switchChannel(false);
		   	}
	 		fromVOD = false;
	 	}
	  	
	  	if (isEPGnoncurrentChannel)
	  	{
	  		Log.v("DEB2", "Vosstanavlivaem");
	  		isEPGnoncurrentChannel = false;
	  		_channelIdForEPG = channelIdForEPGbak;
			_channelNumberForEPG = channelNumberForEPGbak;
	  	}
	  	
	 	 Log.v(TAG, "->goToMainMenu");
	  	 viewHeader(1);
	 	 backStack.clear();
	 	 MENU_TYPE = 0;
	 	 rlv.setVisibility(View.GONE);
	 	 glv.setVisibility(View.GONE);
	 	 fakeglv.setVisibility(View.VISIBLE);
	   
	   posterlv.setVisibility(View.GONE);
	   bigposter.setVisibility(View.GONE);
	   
	   tvinfo.setVisibility(View.GONE);
	   vodinfo.setVisibility(View.GONE);
	   
	    header  = (TextView)findViewById(R.id.Header);
	 	header.setText(activity.getResources().getString(R.string.menu_topmenu));
	 
	 	header1  = (TextView)findViewById(R.id.Header1);
	 	header1.setText("");
	 	
	 	header2  = (TextView)findViewById(R.id.Header2);
	 	header2.setText("");
	 	
	 	header3  = (TextView)findViewById(R.id.Header3);
	 	header3.setText("");
	 	
	 	header4  = (TextView)findViewById(R.id.Header4);
	 	header4.setText("");
	 	
	 	headere1 = (TextView)findViewById(R.id.Headere1);
	 	headere1.setText("");
	 	
	 	headere2 = (TextView)findViewById(R.id.Headere2);
	 	headere2.setText("");
	 	
	 	headere3 = (TextView)findViewById(R.id.Headere3);
	 	headere3.setText("");
	 	
	 	headere4 = (TextView)findViewById(R.id.Headere4);
	 	headere4.setText("");
	 	
	 	welcomeText  = (TextView)findViewById(R.id.Welcome);
	 	
	 	 headerp1 = (TextView)findViewById(R.id.Headerp1);
	 	 headerp1.setText("");
	 	
	 	 headerp2 = (TextView)findViewById(R.id.Headerp2);
	 	 headerp2.setText("");
	 
	 	 headerp3 = (TextView)findViewById(R.id.Headerp3);
	 	 headerp3.setText("");
	   
	 	 headerp4 = (TextView)findViewById(R.id.Headerp4);
	 	 headerp4.setText("");

	 	 headert1 = (TextView)findViewById(R.id.Headert1);
	 	 headert1.setText("");
	 	 headert2 = (TextView)findViewById(R.id.Headert2);
	 	 headert2.setText("");
	 	 headert3 = (TextView)findViewById(R.id.Headert3);
	 	 headert3.setText("");
	 	 headert4 = (TextView)findViewById(R.id.Headert4);
	 	 headert4.setText("");

	 llv.setAdapter(itemAdapter);
	 rlv.setAdapter(null);
	 welcomeText.setVisibility(View.GONE);
  }
  
  
  /**
   * Pushes the current type unless it is already 1, so reopening the list does not stack
   * duplicates, then shows the grid and rebuilds the groups and channels.
   */
  void goToChannelList(int channelIndex)
   {
	  inChannel = true;
	  Log.v("Profile", "Ch2");
	 viewHeader(1);
	 tvinfo.setVisibility(View.VISIBLE);
	 vodinfo.setVisibility(View.GONE);
	 
	 Log.v(TAG, "GoToChannelList");
	   if (MENU_TYPE != 1)
	      {
	    	  backStack.push(MENU_TYPE); 
	      }
   	mCurChannelIndex = channelIndex;
   	MENU_TYPE = 1;
   	fakeglv.setVisibility(View.GONE);
   	glv.setVisibility(View.VISIBLE);
   	rlv.setVisibility(View.GONE);
   	posterlv.setVisibility(View.GONE);
   	bigposter.setVisibility(View.GONE);
   	
   
   	header.setText(activity.getResources().getString(R.string.menu_header_channels));
   	
   	header1.setText(activity.getResources().getString(R.string.menu_header_groups));
   	
   	header2.setText("№");
   	header3.setText(activity.getResources().getString(R.string.menu_header_title));
   	header4.setText(activity.getResources().getString(R.string.menu_header_now));
    
   	Long time1 = System.currentTimeMillis();
   	
   	Log.v("Profile", "Ch3");
   	viewChannelGroups();
   	Long time2 = System.currentTimeMillis();
   	Long ival = (time2-time1);
   	Log.v("OPT", "elapsed time!:" + ival);
   	
   	welcomeText.setVisibility(View.GONE);
   }
  
  
  /**
   * Opens the VOD screen unless inChannel is set; vodIndex is only logged. It sets fromVOD, so
   * live TV resumes when the menu returns to the top or closes.
   */
  void goToVODList(int vodIndex)
  {
	  activity.episodeIds.clear();
	  VideoPlayerActivity.episodeIndex = 0;
	  if (!inChannel)
	  {
	  Log.v("XXX", "XXX");
	 Log.v("VOD", "goToVODList " + vodIndex);
	 fromVOD = true;
	 
		 viewHeader(1);
		 tvinfo.setVisibility(View.GONE);
		 vodinfo.setVisibility(View.VISIBLE);
		 Log.v(TAG, "GoToVODList");
		 Log.v(TAG, "Zapisali v stek:" + MENU_TYPE);
		   if (MENU_TYPE != 4)
		      {
		    	  backStack.push(MENU_TYPE); 
		      }
	   	MENU_TYPE = 4;
	   	posterlv.setVisibility(View.VISIBLE);
	   	bigposter.setVisibility(View.VISIBLE);
	   	fakeglv.setVisibility(View.GONE);
	   	glv.setVisibility(View.GONE);
	   	rlv.setVisibility(View.GONE);
	   
	   	header.setText(activity.getResources().getString(R.string.menu_vod));
	   	
	   	header1.setText(activity.getResources().getString(R.string.menu_header_groups));
	   	
	   	header2.setText("");
	   	header3.setText("");
	   	header4.setText("");
	   	
	   	viewVODGroups();
	   	welcomeText.setVisibility(View.GONE);
	   	
	   	
	   header.invalidate();
  }
  }
  
  
  /**
   * Unlike goToChannelList, this always pushes the current type, even when already in the guide.
   * viewHeader hides epgTime, so it is shown again after the header switch.
   */
  void goToEPG()
   {
	  viewHeader(4);
	  
	  epgTime.setText(activity.getCurrentTime());
	  epgTime.setVisibility(View.VISIBLE);
	  
	  tvinfo.setVisibility(View.VISIBLE);
      vodinfo.setVisibility(View.GONE);
	  
  	backStack.push(MENU_TYPE);
  	MENU_TYPE = 2;
  	rlv.setVisibility(View.VISIBLE);
  	glv.setVisibility(View.GONE);
  	fakeglv.setVisibility(View.GONE);
  	posterlv.setVisibility(View.GONE);
  	bigposter.setVisibility(View.GONE);
  	
 	header.setText(activity.getResources().getString(R.string.menu_tvguide));
 	
 	
 	
 	
 	headere1.setText(activity.getResources().getString(R.string.menu_header_channels));
 	headere2.setText(activity.getResources().getString(R.string.menu_header_time));
 	headere3.setText(activity.getResources().getString(R.string.menu_header_programms));
 	headere4.setText("");
 	
 	refreshTVChannels();
 	welcomeText.setVisibility(View.GONE);
 }
  
  
  
  
  /**
   * Pushes the current VOD type so the genre list can return to it, then loads the genres.
   */
  void goToGenres()
  {
  	Log.v("DEB", "goToGenres");
  	backStack.push(MENU_TYPE);
  	
  	Log.v(TAG, "Enter to Genres");
 	 for (int i = 0; i < backStack.size(); i++)
 	   {
 	  	 Log.v(TAG, "Stack " + String.valueOf(backStack.get(i)));
 	   }
  	
  	MENU_TYPE = 6;
  	Log.v("DEB", "viewVODGenres");
  	viewVODGenres();
  }
  
  void goToYears()
  {
  	backStack.push(MENU_TYPE);
  	
  	MENU_TYPE = 7;
  	
  	viewVODYears();
  }
  
  
  /**
   * MENU_TYPE becomes 9 before the dialog appears, so Cancel leaves it at 9 with the previous list
   * still shown. Ok runs viewSearchResult with the typed text.
   */
  void goToNameSearch()
  {
	  backStack.push(MENU_TYPE);
  	
  	MENU_TYPE = 9;
  	
  	AlertDialog.Builder alert = new AlertDialog.Builder(activity);

	 alert.setTitle(activity.getResources().getString(R.string.search_title));
	 alert.setMessage(activity.getResources().getString(R.string.search_entername));

	 // Set an EditText view to get user input 
	 final EditText input = new EditText(activity);
	 alert.setView(input);

	 alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
	 @Override
	 public void onClick(DialogInterface dialog, int whichButton) 
	 {
	 String value = input.getText().toString();
	 viewSearchResult(value);
	 }
	 });

	 alert.setNegativeButton(activity.getResources().getString(R.string.cancel),
	 new DialogInterface.OnClickListener() {
	 @Override
	 public void onClick(DialogInterface dialog, int whichButton) 
	 {
	// Canceled.
	 }
	 });

	alert.show();
  }
  
  
  /**
   * Opens a series: loads its episodes into the poster grid and into episodeIds for episode
   * navigation.
   */
  void goToSeriesScreen(int position)
  {
	  Log.v("TVMenu", "Series");
  	backStack.push(MENU_TYPE);
  	
  	MENU_TYPE = 8;
  	Log.v("DEB", "Push to stack " + MENU_TYPE);
  	Log.v("TVMenu", "Pos=" + position);
  	// Captured before the callback clears moviesForGroupList; its id becomes the parent of the
  	// episode request.
  	Movie mv = moviesForGroupList.get(position);
	  HttpAsyncClient sad = new HttpAsyncClient(activity, "Обновляется список передач...");
	   sad.callBack = new HttpCallback()
	   {
		@Override
		public void Prepare() { }
		
		@Override
		public void callBack(String result, boolean gettedFromCache)
		{
			if (!gettedFromCache)
			{
				Log.v("TVMenu", "Poluchili:" + result);
				moviesForGroupList.clear();
				moviesForGroupAdapter.notifyDataSetChanged();
				try
				{
					ArrayList<Movie> newMovies = new ArrayList<Movie>();   
					
					newMovies = getMoviesInGroup(result);
					curCountMovies += newMovies.size();
					
					activity.episodeIds.clear();
					
					for (int i = 0; i < newMovies.size(); i++)
					{
						
						// episodeIds keeps episode ids in list order. goToMovieScreen looks up
						// the tapped episode's index in it.
						activity.episodeIds.add(newMovies.get(i).id);
						
						moviesForGroupList.add(newMovies.get(i));
					}
					moviesForGroupAdapter.notifyDataSetChanged();
							}
				catch (XmlPullParserException e)
				{
					e.printStackTrace();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				
				posterlv.setAdapter(moviesForGroupAdapter);
		    	posterlv.setFocusableInTouchMode(true);
		    	posterlv.requestFocusFromTouch();
		    	posterlv.setSelection(0);
		    	posterlv.requestFocus();
		    	moviesForGroupAdapter.notifyDataSetChanged();
		    	fillMovieInfo();
			}
		}
	   };
	    
	   // Requests the first 25 episodes ordered by season. The parent id is kept both here and in
	   // the activity's static field, and lastVODRequest lets addFilms fetch more episodes.
	   String url = VideoPlayerActivity.getServer() + "appsrvr/v1/?get=vod&lang=xml&from=0&count=25&parent=" + mv.id + "&full&order=season";
	   Log.v("TVMenu", "Series URL===" + url);
	   
	   vodParentID = mv.id;
	   VideoPlayerActivity.vodParentID  = mv.id;
	   lastVODRequest = url;
	   sad.execute(url);
  }
  
  
  /**
   * Shows one header row: 1 for groups and channels, 2 for payments, 3 for tariffs and mail, 4 for
   * the guide; any other number hides all four. epgTime is hidden in every case.
   */
  void viewHeader(int headerNo)
  {
	  LinearLayout h1 = (LinearLayout)findViewById(R.id.Headers);
	  h1.setVisibility(View.GONE);
	  
	  LinearLayout h2 = (LinearLayout)findViewById(R.id.HeadersPayments);
	  h2.setVisibility(View.GONE);
	  
	  LinearLayout h3 = (LinearLayout)findViewById(R.id.HeadersTariffs);
	  h3.setVisibility(View.GONE);
	  
	  LinearLayout h4 = (LinearLayout)findViewById(R.id.HeadersEPG);
	  h4.setVisibility(View.GONE);
	  
	  epgTime.setVisibility(View.GONE);
	  
	  if (headerNo == 1) h1.setVisibility(View.VISIBLE);
	  else if (headerNo == 2) h2.setVisibility(View.VISIBLE);
	  else if (headerNo == 3) h3.setVisibility(View.VISIBLE);
	  else if (headerNo == 4) h4.setVisibility(View.VISIBLE);
	}
  
  /**
   * Tariff screen in rlv. It always pushes, so the account tab screen stays under it, and
   * MENU_TYPE stays 5.
   */
  void goToTariffs()
   {
	  Log.v(TAG, "GoToTariffs");
	viewHeader(3);
   	backStack.push(MENU_TYPE);
   	MENU_TYPE = 5;
   	rlv.setVisibility(View.VISIBLE);
   	glv.setVisibility(View.GONE);
   	fakeglv.setVisibility(View.GONE);
   	posterlv.setVisibility(View.GONE);
   	bigposter.setVisibility(View.GONE);
   	
   	header.setText(activity.getResources().getString(R.string.menu_header_tarrifs));
   	
    headert1.setText("");
   	headert2.setText(activity.getResources().getString(R.string.menu_header_tarrif_duration));
   	headert3.setText(activity.getResources().getString(R.string.menu_header_tarrif_price));
   	headert4.setText(activity.getResources().getString(R.string.menu_header_tarrif_name));
    
   	requestAllPayVariants();
  }
  
  /**
   * Payments screen: the same MENU_TYPE 5 as tariffs, with the payments header row.
   */
  void goToPayments()
  {
	  Log.v(TAG, "GoToTariffs");
	viewHeader(2);
 	backStack.push(MENU_TYPE);
 	MENU_TYPE = 5;
 	rlv.setVisibility(View.VISIBLE);
 	glv.setVisibility(View.GONE);
 	fakeglv.setVisibility(View.GONE);
 	posterlv.setVisibility(View.GONE);
 	bigposter.setVisibility(View.GONE);
 	
 	header.setText(activity.getResources().getString(R.string.menu_pays));
 	
    headerp1.setText("");
 	headerp2.setText(activity.getResources().getString(R.string.menu_header_pays_name));
 	headerp3.setText(activity.getResources().getString(R.string.menu_header_pays_duration));
 	headerp4.setText(activity.getResources().getString(R.string.menu_header_pays_price));
  
 	requestAllPays();
  }
  
  /**
   * Mail reuses the tariff header row with its own column titles and MENU_TYPE 77; the mail
   * manager fills the list.
   */
  void goToMail()
  {
	  Log.v(TAG, "GoToTariffs");
	viewHeader(3);
 	backStack.push(MENU_TYPE);
 	MENU_TYPE = 77;
 	rlv.setVisibility(View.VISIBLE);
 	glv.setVisibility(View.GONE);
 	fakeglv.setVisibility(View.GONE);
 	posterlv.setVisibility(View.GONE);
 	bigposter.setVisibility(View.GONE);
 	
 	header.setText(activity.getResources().getString(R.string.inbox));
 	
    headert1.setText("");
 	headert2.setText("От кого");
 	headert3.setText("Дата");
 	headert4.setText("");
  
 	requestAllMail();
  }
  
  /**
   * Favourites screen in the channel grid, with the channel-list headers; the favourites manager
   * fills it.
   */
  void goToFavorites(int channelIndex)
   {
  	viewHeader(1);
   	backStack.push(MENU_TYPE);
   	MENU_TYPE = 3;
   	rlv.setVisibility(View.GONE);
   	glv.setVisibility(View.VISIBLE);
   	fakeglv.setVisibility(View.GONE);
   	posterlv.setVisibility(View.GONE);
   	bigposter.setVisibility(View.GONE);
   	tvinfo.setVisibility(View.VISIBLE);
	 vodinfo.setVisibility(View.GONE);
   	header.setText(activity.getResources().getString(R.string.menu_header_favorites));
    header1.setText("");
  	header2.setText("№");
  	header3.setText(activity.getResources().getString(R.string.menu_header_title));
    header4.setText(activity.getResources().getString(R.string.menu_header_now));
    
    
   	likeMgr.refreshFavoritesTVChannels();
    welcomeText.setVisibility(View.GONE);
  }
  
  /**
   * Account screen: the tabs go in the left list, and the welcome text is made of part1, the
   * login, part2, the balance in red, and part3.
   */
  void goToMyAccount()
   {
  	viewHeader(1);
   	backStack.push(MENU_TYPE);
   	MENU_TYPE = 5;
   	rlv.setVisibility(View.GONE);
   	glv.setVisibility(View.GONE);
   	fakeglv.setVisibility(View.VISIBLE);
   	
   	posterlv.setVisibility(View.GONE);
   	bigposter.setVisibility(View.GONE);
   	header.setText(activity.getResources().getString(R.string.menu_myaccount));
   	
   	header1 .setText("");
 	header2  .setText("");
 	header3  .setText("");
 	header4  .setText("");
	
    SpannableString text = new SpannableString(activity.getResources().getString(R.string.login_info_part1) + activity.auth.getLogin() + activity.getResources().getString(R.string.login_info_part2));
    SpannableString text3 = new SpannableString(activity.getResources().getString(R.string.login_info_part3));
    
    SpannableString text2 = new SpannableString(activity.auth.getBalance());
    text2.setSpan(  new ForegroundColorSpan(Color.RED), 0,  text2.length(), 0);
  	
    
    CharSequence s = TextUtils.concat(text, "", text2);
    
    welcomeText.setText(TextUtils.concat(TextUtils.concat(s, "", text3)));
    
    
  	llv.setAdapter(accountAdapter);
   	welcomeText.setVisibility(View.VISIBLE);
   	
   	tvinfo.setVisibility(View.GONE);
   	vodinfo.setVisibility(View.GONE);
  }
  
  void goToMovieScreen(int position)
  {
	  VideoPlayerActivity.episodeIndex = 0;
	  // Index of the movie in episodeIds, or 0 when it is not found. The loop keeps the last
	  // match.
	  for (int i = 0; i < activity.episodeIds.size(); i++)
	  {
		  if (moviesForGroupList.get(position).id == activity.episodeIds.get(i))
		  {
			  VideoPlayerActivity.episodeIndex = i;
		  }
	  }
	  
	  Log.v("TVMenu", "Otkrivaem Movie #:" + position);
	  // activity.mv is the movie that the VideoDialog opens; the dialog also gets vodParentID,
	  // which is empty outside a series.
	  activity.mv = moviesForGroupList.get(position);
	  	
	  VideoDialog videodialog = new VideoDialog(activity, activity.mv, vodParentID);
	  
	  videodialog.getWindow().getAttributes().width = ViewGroup.LayoutParams.MATCH_PARENT;
	  
      videodialog.show();
      
      Log.v("VideoDialog", "ID=" +  moviesForGroupList.get(position).id);
  } 
  
  /**
   * Hides through checkEditMode(2) instead of dismissing directly; _internalExit does the
   * dismissing.
   */
  public void hideMenu()
   {
  	Log.v("VER", "HideMenu");
    likeMgr.checkEditMode(2);
   }
  
  /**
   * Clears the balance and top entry flags and dismisses the dialog; after VOD it switches back to
   * the last live channel from preferences.
   */
  public void _internalExit()
  {
 	 Log.v("UT", "internalExit");
	 
	   goFromTop = false;
	   goFromBalance = false;
 	   this.dismiss();
 	  if (fromVOD)
 	  {
 	   String lastChannelNumber = PreferenceManager.getDefaultSharedPreferences(activity).getString("lastChannel", "");
 	   
 	   if (!lastChannelNumber.equals(""))
 	   {
 		   	activity.tvMgr.setCurChannel(lastChannelNumber);
 		   	activity.tvMgr.switchChannel(false);
 	   }
 	   fromVOD = false;
 	  }
  }
  
  /**
   * Loads the payment history. paymentList is cleared right after execute; the callback adds each
   * payment plus a final total row and attaches the payment adapter.
   */
  void requestAllPays()
  {
	  Log.v(TAG, "pays request");
	  HttpAsyncClient sad = new HttpAsyncClient(activity, "Получение информации о совершенных покупках...");
	   sad.showProgressDialog = true;
	   sad.callBack = new HttpCallback()
	   {
		@Override
		public void Prepare() { }
		
		@Override
		public void callBack(String result, boolean gettedFromCache)
		{     
			try
			{
				Payments p = getOperationsArray(result);
				for (int i = 0; i<p.payments.size(); i++)
				{
					paymentList.add(p.payments.get(i));
				}
				Payment total = new Payment();
				// The total row is a Payment whose type holds the localized total label, so the
				// adapter shows it like any other payment.
				total.type = activity.getResources().getString(R.string.total);
				total.amount = p.total;
				paymentList.add(total);
				rlv.setAdapter(paymentAdapter);
			}
			catch (XmlPullParserException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			} 
		}
	   };
	   
	   
	    sad.execute(VideoPlayerActivity.getServer() + "appsrvr/v1/?get=payments&lang=xml");
	    
	    
	   paymentList.clear();
  }
  
	  /**
	   * Posted on mHandler, so the tariff list is attached and refreshed on the handler's thread.
	   */
	  private Runnable updateTariffAdapter = new Runnable()
	  {
		@Override
		public void run()
		{
			rlv.setAdapter(tariffAdapter);
			Log.v("UT", "Inside Adapter");
			tariffAdapter.notifyDataSetChanged();
			Log.v("UT", "Inside Adapter#2");
		}
	  };
  
  /**
   * Loads tariffs. If any tariff has an empty userid, the session is renewed with the stored login
   * and password and the tariffs are requested again. The product details query for month_subscr
   * only logs the product ids and prices.
   */
  void requestAllPayVariants()
  {
	  Log.v(TAG, "tariff request");
	  HttpAsyncClient sad = new HttpAsyncClient(activity, "Получение информации о совершенных покупках...");
	   sad.showProgressDialog = true;
	   sad.callBack = new HttpCallback()
	   {
		@Override
		public void Prepare() { }
		
		@Override
		public void callBack(String result, boolean gettedFromCache)
		{     
			try
			{
				tariffList.clear();
				ArrayList<tariff> p = getTariffArray(result);
				boolean needRelogin = false;
				for (int i = 0; i < p.size(); i++)
				{
					Log.v("UT", "userid=" + p.get(i).userid);
					// One empty userid is enough to trigger the renewal; the tariff is still
					// listed.
					if (p.get(i).userid.equals(""))
					{
						needRelogin = true;
					}
						tariffList.add(p.get(i));
				}
				try
				{

		              ArrayList<String> skuList = new ArrayList<String> ();
		              skuList.add("month_subscr");
		              Bundle querySkus = new Bundle();
		              querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
		              Bundle skuDetails = activity.mService.getSkuDetails(3, activity.getApplicationContext().getPackageName(), "inapp", querySkus);
		              
		              int response = skuDetails.getInt("RESPONSE_CODE");
		              if (response == 0) {
		                  ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
		                  
		                  for (String thisResponse : responseList) {
		                      JSONObject object = new JSONObject(thisResponse);
		                      String sku = object.getString("productId");
		                      Log.v("PRICE", "SKU=" + sku);
		                      String price = object.getString("price");
		                      Log.v("PRICE", "price=" + price);
		                  }
		              }
				}
				catch (android.os.RemoteException e)
				{
					
				}
				catch (JSONException e)
				{
					
				}
				  // Posted before the relogin decision, so the first tariff list is shown even
				  // when it will be reloaded.
				  mHandler.post(updateTariffAdapter);
				
				Log.v("UT", "needRelogin==" + needRelogin);
				if (needRelogin)
				{
				class Callback implements OnTaskCompleted
				{
				    @Override
				    public void onTaskCompleted()
				    {
				    	    HttpAsyncClient sad = new HttpAsyncClient(activity, "Получение информации о совершенных покупках...");
						   sad.showProgressDialog = true;
						   sad.callBack = new HttpCallback()
						   {
							@Override
							public void Prepare() { }
							
							@Override
							public void callBack(String result, boolean gettedFromCache)
							{     
								Log.v("UT", "Relogin on tarif request --- GOOD");
								tariffList.clear();
								try
								{
									ArrayList<tariff> p = getTariffArray(result);
									for (int i = 0; i < p.size(); i++)
									{
										Log.v("UT", "userid=" + p.get(i).userid);
										p.get(i).userid.equals("");
										tariffList.add(p.get(i));
									}
									  Log.v("UT", "Update Adapter#1");
									  
									 Log.v("UT", "Update Adapter");
									  mHandler.post(updateTariffAdapter);
								}
								catch (XmlPullParserException e)
								{
									e.printStackTrace();
								}
								catch (IOException e)
								{
									e.printStackTrace();
								} 
							}
						   };
						   
						   tariffList.clear();
						    sad.execute(VideoPlayerActivity.getServer() + "appsrvr/v1/" + "?get=tariffs&lang=xml");
				    
				    }
				}
				  Callback cb = new Callback();
				activity.auth.authorizeAndRun(activity.mHttpCallback, activity.auth.getLogin(), activity.auth.getPass(), cb);
				}
			}
			catch (XmlPullParserException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			} 
		}
	   };
	   
	   
	   tariffList.clear();
	    sad.execute(VideoPlayerActivity.getServer() + "appsrvr/v1/" + "?get=tariffs&lang=xml");
  }
  
  void requestAllMail()
  {
	  activity.mailMgr.refreshMail();
  }
  

  /**
   * Parses payment XML: each payment element gives a Payment built from value, date and type.
   * total may appear anywhere and the last one wins. Amounts are prefixed with four spaces.
   */
  private Payments getOperationsArray(String xml) throws XmlPullParserException, IOException
  {
  	String buf = "";
  	String total = "";
  	Payment temp = new Payment();
   	ArrayList<Payment> operationsArray = new ArrayList<Payment>();
   	XmlPullParserFactory factory = XmlPullParserFactory.newInstance();  
		   factory.setNamespaceAware(true);
		   XmlPullParser xpp = factory.newPullParser();
		   xpp.setInput ( new StringReader ( xml ) );
		   int eventType = xpp.getEventType();
	   while (eventType != XmlPullParser.END_DOCUMENT)
	   {
	    if(eventType == XmlPullParser.START_DOCUMENT)
	    {
	     
	    }
	    else if(eventType == XmlPullParser.START_TAG)
	    {
	     buf = "";
	     String tag = xpp.getName();
	     
	     if (tag.equals("payment"))
	    	 {
	    	 	temp = new Payment();
	    	 }
	    
	    }
	    else if(eventType == XmlPullParser.END_TAG)
	    {
	     String tag = xpp.getName();
	     if (tag.equals("value"))
	    	{
	    	 temp.amount = "    " + buf;
	    	}
	     else if (tag.equals("date"))
	     {
	    	 temp.date = buf;
	     }
	     else if (tag.equals("type"))
	     {
	    	 temp.type = buf;
	     }
	     else if (tag.equals("total"))
	     {
	    	 total = buf;
	     }
	     else if (tag.equals("payment"))
	     {
	    	 if (temp != null) 
	    	 {
	    	  operationsArray.add(temp);
	    	 }
	     }
	     else if (tag.equals("reccount"))
		    {
		     
			}
	    }
	    else if(eventType == XmlPullParser.TEXT)
	    {
	     buf = xpp.getText();
	    }
	    eventType = xpp.next();
	   }
	   
	  Payments pays = new Payments();
	  pays.payments = operationsArray;
	  pays.total = total;
   return pays;
   }
  
  /**
   * Parses tariff XML into tariff objects and reuses their fields: price goes to amount, title to
   * date and days to type, plus userid and tariffid.
   */
  private ArrayList<tariff> getTariffArray(String xml) throws XmlPullParserException, IOException
  {
  	String buf = "";
  	tariff temp = new tariff();
   	ArrayList<tariff> tariffs = new ArrayList<tariff>();
   	XmlPullParserFactory factory = XmlPullParserFactory.newInstance();  
		   factory.setNamespaceAware(true);
		   XmlPullParser xpp = factory.newPullParser();
		   xpp.setInput ( new StringReader ( xml ) );
		   int eventType = xpp.getEventType();
	   while (eventType != XmlPullParser.END_DOCUMENT)
	   {
	    if(eventType == XmlPullParser.START_DOCUMENT)
	    {
	     
	    }
	    else if(eventType == XmlPullParser.START_TAG)
	    {
	     buf = "";
	     String tag = xpp.getName();
	     
	     if (tag.equals("tariff"))
	    	 {
	    	 	temp = new tariff();
	    	 }
	    
	    }
	    else if(eventType == XmlPullParser.END_TAG)
	    {
	     String tag = xpp.getName();
	     if (tag.equals("price"))
	    	{
	    	 temp.amount = buf;
	    	}
	     else if (tag.equals("title"))
	     {
	    	 temp.date = buf;
	     }
	     else if (tag.equals("days"))
	     {
	    	 temp.type = buf;
	     }
	     else if (tag.equals("userid"))
	     {
	    	 temp.userid = buf;
	     }
	     else if (tag.equals("tariffid"))
	     {
	    	 temp.tariffid = buf;
	     }
	     
	     else if (tag.equals("tariff"))
	     {
	    	 if (temp != null) 
	    	 {
	    	  tariffs.add(temp);
	    	 }
	     }
	     else if (tag.equals("reccount"))
		    {
		     
			}
	    }
	    else if(eventType == XmlPullParser.TEXT)
	    {
	     buf = xpp.getText();
	    }
	    eventType = xpp.next();
	   }
	   

   return tariffs;
   }

   /**
    * Searches VOD by name. The text is URL-encoded with the one-argument encode, which uses the
    * platform default charset. The first 12 results load here, and later pages come through
    * addFilms from lastVODRequest.
    */
   public void viewSearchResult(String searchString)
   {
   	Log.v("VOD", "viewMoviesFromGroup");
    vodParentID = "";
    HttpAsyncClient sad = new HttpAsyncClient(activity, "Получение информации о совершенных покупках...");
    sad.showProgressDialog = true;
    sad.callBack = new HttpCallback()
 {
	@Override
	public void Prepare() { }
	
	@Override
	public void callBack(String result, boolean gettedFromCache)
	{
		try
		{
			moviesForGroupList.clear();
			ArrayList<Movie> newMovies = getMoviesInGroup(result);
			curCountMovies += newMovies.size();
			Log.v("VOD", "curCountMovies=" + curCountMovies);
			for (int i = 0; i < newMovies.size(); i++)
			{
				moviesForGroupList.add(newMovies.get(i));
			}
			
	    	posterlv.setAdapter(moviesForGroupAdapter);
	    	Log.v("VOD", "notify1");
	    	moviesForGroupAdapter.notifyDataSetChanged();
	    	
		    if (realGroupIndex == lastGroupIndex)
		    {
		    	Log.v("TVMenu", "!!!Samoe to~");
		    	Log.v("TVMenu", "last:" + lastGroupIndex);
		    	Log.v("TVMenu", "real:" + realGroupIndex);
		    	posterlv.setFocusableInTouchMode(true);
		    	posterlv.requestFocusFromTouch();
		    	posterlv.setSelection(myLastMovie);
		    	posterlv.requestFocus();
		    }
		    else
		    {
		    	Log.v("TVMenu", "!!!NE to");
		    	Log.v("TVMenu", "last:" + lastGroupIndex);
		    	Log.v("TVMenu", "real:" + realGroupIndex);
		    	posterlv.setFocusableInTouchMode(true);
		    	posterlv.requestFocusFromTouch();
		    	posterlv.setSelection(0);
		    	posterlv.requestFocus();
		    }
		    Log.v("TVMenu", "FillMovieInfo");
			fillMovieInfo();
		}
		catch (XmlPullParserException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}  
};
       String url = VideoPlayerActivity.getServer() + "appsrvr/v1/?get=vod&lang=xml&q=" + URLEncoder.encode(searchString);
       Log.v("Search", "Idem na:" + url);
       sad.execute(url + "&full&count=12");
       Log.v("Search", "REQURL:!!!!   " + url + "&full");
       lastVODRequest = url;
       curCountMovies = 0;
       moviesForGroupList.clear();
   	moviesForGroupAdapter.notifyDataSetChanged();
   	Log.v("Search", "notify2");
   }

  // Loads the next page of the last VOD request and appends it to the poster grid
  protected void addFilms(boolean spd, int count)
  {
	  HttpAsyncClient sad = new HttpAsyncClient(activity, null);
	  sad.showProgressDialog = spd;
	  sad.callBack = new HttpCallback()
	  {
		@Override
		public void Prepare() { }
		
		@Override
		public void callBack(String result, boolean gettedFromCache)
		{
			try
			{
				ArrayList<Movie> newMovies = getMoviesInGroup(result);
				curCountMovies += newMovies.size();
				for (int i = 0; i < newMovies.size(); i++)
				{
					Log.v("TVMenu", "Add " + newMovies.get(i).moviename);
					moviesForGroupList.add(newMovies.get(i));
				}
				moviesForGroupAdapter.notifyDataSetChanged();
			}
			catch (XmlPullParserException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			// Cleared even after a parse error, so the next scroll can try again.
			vodLoadingFlag = false;
		}
	  };
	  // Builds the next page from lastVODRequest: with 12 movies loaded and a count of 12 it asks
	  // for from=12&count=12&full.
	  String url = lastVODRequest;
	  Log.v("VOD", "url count=" + curCountMovies);
	  url = url + "&from=" + curCountMovies;
	  url = url + "&count=" + count;
	  url = url + "&full";
	  Log.v("VOD", "url:" + url);
	  sad.execute(url);
  }

  /**
   * Rebuilds the account welcome text with the current balance. welcomeText is null until the main
   * menu has run, hence the check.
   */
  public void refreshBalance()
  {
    SpannableString text = new SpannableString(activity.getResources().getString(R.string.login_info_part1) + activity.auth.getLogin() + activity.getResources().getString(R.string.login_info_part2));
    SpannableString text3 = new SpannableString(activity.getResources().getString(R.string.login_info_part3));
    SpannableString text2 = new SpannableString(activity.auth.getBalance());
    text2.setSpan(  new ForegroundColorSpan(Color.RED), 0,  text2.length(), 0);
    CharSequence s = TextUtils.concat(text, "", text2);
    if (welcomeText != null)
    {
    	welcomeText.setText(TextUtils.concat(TextUtils.concat(s, "", text3)));
    }
  }

  
  /**
   * Poster grid adapter. Constructing it initialises the shared ImageLoader with a 40 MiB memory
   * cache (41943040 bytes), a 1000 MiB disc cache (1048576000 bytes) and 16 threads.
   */
  private class MovieAdapter extends BaseAdapter implements View.OnClickListener
  {

      private Context context;
      private List<Movie> movies;
      
     

      public MovieAdapter(Context context, List<Movie> movies)
      {
      	
          this.context = context;
          this.movies = movies;
          
          
          ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
          .memoryCacheSize(41943040)
          .discCacheSize(1048576000)
          .threadPoolSize(16)
          .build();
          // Initialize ImageLoader with configuration.
          imageLoader.init(config);
          
      }

      @Override
      public int getCount()
      {
          return movies.size();
      }

      @Override
      public Object getItem(int position)
      {
          return movies.get(position);
      }

      @Override
      public long getItemId(int position)
      {
          return position;
      }


      /**
       * Field initialisers run before the constructor body, so imageLoader is already set when the
       * constructor calls init.
       */
      ImageLoader imageLoader = ImageLoader.getInstance(); 
      private DisplayImageOptions options;
      
      class MovieViewHolder
      {
    	  ImageView poster;
           TextView text;
           ImageView star;
      }
      
      /**
       * Recycles cells through MovieViewHolder. The title is prefixed with season/serie unless
       * season is empty or 0. The rating picks the star image: above 8 five stars, above 6 four,
       * above 4 three, above 2 two, above 0 one, so 7.3 shows four. A rating of 0 or less leaves
       * the recycled cell's image. The thumb is loaded, or the full poster when the thumb is
       * empty.
       */
      @Override
      public View getView(int position, View convertView, ViewGroup viewGroup)
      {
          final Movie entry = this.movies.get(position);
          Log.v("VOD2", "getView");
          if (!entry.season.isEmpty())
          {
        	  Log.v("SEASON", "SEASON #" + entry.season);
          }
          if (!entry.serie.isEmpty())
          {
        	  Log.v("SEASON", "SERIE #" + entry.serie);
          }
          
          MovieViewHolder viewHolder;
          
          
          if (convertView == null)
          {
        	  Log.v("IMG", "newCV");
              LayoutInflater mInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
              convertView = mInflater.inflate(R.layout.movie_cell, null);
              viewHolder = new MovieViewHolder();
              viewHolder.poster =  (ImageView) convertView.findViewById(R.id.video_poster);
              viewHolder.text = (TextView) convertView.findViewById(R.id.title);
              viewHolder.star = (ImageView) convertView.findViewById(R.id.rates);
              convertView.setTag(viewHolder);
          } else
          {
              viewHolder = (MovieViewHolder) convertView.getTag();
          }
               
               Log.v("SEAD", "sez" + entry.season);
               if (entry.season.equals("0") || entry.season.isEmpty())
               {
                viewHolder.text.setText(entry.moviename);
               }
               else
               {
            	viewHolder.text.setText(entry.season + "/" + entry.serie + ":" + entry.moviename);
               }

               if (Float.parseFloat(entry.rating) > 8)
                {
               viewHolder.star.setImageResource(R.drawable.a5stars);
                }
               else if (Float.parseFloat(entry.rating) > 6)
               {
               viewHolder.star.setImageResource(R.drawable.a4stars);
               }
               else if (Float.parseFloat(entry.rating) > 4)
               {
               viewHolder.star.setImageResource(R.drawable.a3stars);
               }
               else if (Float.parseFloat(entry.rating) > 2)
               {
               viewHolder.star.setImageResource(R.drawable.a2stars);
               }
               else if (Float.parseFloat(entry.rating) > 0)
               {
               viewHolder.star.setImageResource(R.drawable.a1star);
               }
               
               if (viewHolder.poster != null)
               {
                  if (entry.thumb.equals(""))
                  {
                	  Log.v("VOD2", "Net postera dlya " + entry.moviename);
                	  imageLoader.displayImage(entry.poster, viewHolder.poster, options);
                  }
                  else
                  {
                	  imageLoader.displayImage(entry.thumb, viewHolder.poster, options);
                  }
               }
          return convertView;
              }

      /**
       * Removes the entry stored as the view's tag from the list and redraws.
       */
      @Override
      public void onClick(View view)
      {
          Object entry = view.getTag();
          this.movies.remove(entry);
          notifyDataSetChanged();
      }
  }
  
  /**
   * Result of getOperationsArray: the payments and the total text.
   */
  class Payments
  {
      ArrayList<Payment> payments;
      String total;
  }

  /**
   * Shared static monitor that lets only one poster download run at a time across all loader
   * threads.
   */
  static class DecodeLock {
        DecodeLock() { }
    }
    public static DecodeLock lockObject = new DecodeLock();
  
  /**
   * Channel at a grid position for the current screen: channelsForGroupList in the channel list,
   * the favourites list in favourites when the position exists, otherwise a blank tvchannel. An
   * odd position returns the EPG fragment row, so callers pass even positions.
   */
  public tvchannel getCurrentMenuChannel(int position)
  {
  	tvchannel ch = new tvchannel("", "");
	if (MENU_TYPE == 1)
	{
	ch = channelsForGroupList.get(position);
	}
	else if (MENU_TYPE == 3 && likeMgr.favsForGroupList.size() > position) //favorites
	{
	ch = likeMgr.favsForGroupList.get(position);
	}
	
	return ch;
  }
  
  
  /**
   * Hides instead of dismissing, so views, lists and MENU_TYPE survive until the next show().
   */
  @Override
  public void onBackPressed()
  {
	  Log.v("MM", "MM Back");
		   hide();
		   return;
  }
}
