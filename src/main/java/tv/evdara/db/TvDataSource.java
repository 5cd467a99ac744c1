/*
 * Stores and reads an IPTV channel list, channel groups, programme guide entries, country names
 * and update bookkeeping in two SQLite databases, and turns query rows back into tvchannel,
 * tvprogramm and tvcategory objects. One shared instance is reached through getDB, and its
 * constructor opens both databases before any query can run. Channel queries filter by the country
 * ids the user picked in the preferences, and each channel row fires a second query for the
 * programme airing now. Update runs write a start row and an end row into a counter table, and
 * isUpdated and isLastUpdateFull read that table to decide whether the data is fresh and complete.
 */
package tv.evdara.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import tv.evdara.android.ListPreferenceMultiSelect;
import tv.evdara.android.R;
import tv.evdara.android.VideoPlayerActivity;
import tv.evdara.tv.Country;
import tv.evdara.tv.tvcategory;
import tv.evdara.tv.tvchannel;
import tv.evdara.tv.tvprogramm;

public class TvDataSource {


/**
 * Holds the channels, channelsingroups, tvgroups and epg tables.
 */
private SQLiteDatabase database;
/**
 * Holds the counter, readwrite and countries tables.
 */
private SQLiteDatabase database2;
private MySQLiteHelper dbHelper;
private MySQLiteHelper2 dbHelper2;

private static final String TAG = "TvDataSource";
	Context ctx;
	
	static int readIDGlobal=-500;
	static int writeIDGlobal=-600;
	
	private static TvDataSource instance=null;
	
	private TvDataSource(){
		TvDataSource.instance=this;
	}
	
	/**
	 * The context from the first call is kept for the life of the instance, and later calls ignore
	 * their argument.
	 */
	public static TvDataSource getDB(Context ctx){
		if(instance==null)instance=new TvDataSource(ctx);
		return instance;
	}
	
	private TvDataSource(Context context) {
		TvDataSource.instance=this;
	    ctx=context;
		dbHelper = new MySQLiteHelper(context);
		dbHelper2=new MySQLiteHelper2(context);
		reopen();
	}
	
	/**
	 * Called from the constructor, so both handles are ready once getDB returns; after close() it
	 * must run again before any query.
	 */
	public void reopen() throws SQLException {
		database = dbHelper.getWritableDatabase();
		database2 = dbHelper2.getWritableDatabase();
	}

	public void close() {
		dbHelper.close();
		dbHelper2.close();
	}

	
	
	/**
	 * The guide description is always stored empty, and start and end are stored unchanged, so the
	 * hour shifts in getEPGList and getCurrentProgramm rely on that raw value.
	 */
	public long addProgramm(tvprogramm epg,String chId){
		Log.v("TvDataSource", "addProgramm: "+epg.title+" for Channel:"+chId);


		  ContentValues cv = new ContentValues();
		  cv.put("title", epg.title);
		  cv.put("description", "");
		  cv.put("start",epg.start);
		  cv.put("end",epg.end);
		  cv.put("channel",chId);
		  
		  long insertId = database.insert("epg", null,cv);

		  return insertId;
	}

	//Adds a channel to channels and channelsingroups
	public long addChannel(tvchannel ch,String groupId){
		// ch.id must be numeric, or Integer.parseInt throws NumberFormatException before anything
		// is written.
		ContentValues cv = new ContentValues();
		cv.put("server_id", Integer.parseInt(ch.id));
		cv.put("nomer",  ch.number);
		cv.put("codEPG","1");
		// Keeps only the text after the last "?chcode=" (the regex is greedy), so "a?chcode=abc"
		// stores "abc"; a value without that marker is stored whole.
		cv.put("catchupcode", ch.catchup.replaceFirst(".*\\?chcode=", ""));
		cv.put("catchuptime", ch.catchuptime);
		cv.put("epgSource","1");
		cv.put("name", ch.name);
		cv.put("info", "1");
		cv.put("enable", "1");
		cv.put("website",  "1");
		cv.put("lang","1");
		cv.put("format", "1");
		cv.put("icon", ch.icoUrl);
		cv.put("source", "1");
		cv.put("frame","1");
		cv.put("interval","1");
		cv.put("codec", "1");
		cv.put("audiotr",  "1");
		cv.put("hls", ch.catchup);
		cv.put("exec",  ch.streamURL);
		// ContentValues keeps one value per key, so this put replaces the catchup value given to
		// hls above, and hls ends up holding the stream URL.
		cv.put("hls",  ch.streamURL);
		cv.put("target",  ch.streamURL);
		cv.put("stretching",  "1");
		cv.put("forTrial",  "0");
		cv.put("stretching", "1");
		cv.put("country",  "1");
		
		
		Log.v("TvDataSource", "Add Channel from Table Channels");
		// A channel already present under the same server_id is not inserted again, but the group
		// link below is still added, so one channel can belong to several groups.
		if (DatabaseUtils.queryNumEntries(database, "channels", "server_id=?", new String[] {ch.id}) == 0)
			database.insert("channels", null, cv);

		ContentValues cv1=new ContentValues();
		cv1.put("channel",Integer.parseInt(ch.id));
		// The "all" pseudo-group is stored under the fixed id -30, the same id addChannelGroup
		// gives it and getAllChannels queries.
		if(groupId.equals("all"))cv1.put("qgroup", -30);
		else cv1.put("qgroup", Integer.parseInt(groupId));
		
		return database.insert("channelsingroups", null, cv1);
	}
	
	
	public long addChannelGroup(tvcategory group){
		ContentValues cv = new ContentValues();
		if(group.id.equals("all")) cv.put("_id", -30);
		else cv.put("_id", group.id);
		// Line breaks are removed from the name, so a name like "News\nHD" is stored as "NewsHD".
		cv.put("name", group.name.replace("\n", ""));
		  
		long insertId = database.insert("tvgroups", null,
		       cv);

		return insertId;
	}
	
	void deleteAllChannels(){
		
		Log.v("TvDataSource", "Delete All Channels");
		  database.execSQL("DELETE FROM channels");
	}
	
	void deleteAllChannelGroups(){
	
		  database.execSQL("DELETE FROM tvgroups");
	}
	
	void deleteAllEPG(){
		  database.execSQL("DELETE FROM epg");
	
	}
	
	String getCountryNumbers(){
		
		// Builds the list for the SQL "country IN (...)" clauses: only entries that parse as
		// integers are kept, joined with commas. For example, stored ids "3", "x", "7" give "3,7".
		// With no valid id the result is "", and callers then switch to a query that excludes
		// country 252 instead.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		String countries = prefs.getString("myKey7", "");
		Log.v("Country","Set="+countries);
		ListPreferenceMultiSelect multilist = new ListPreferenceMultiSelect(ctx);
		String[] countryIds = multilist.parseStoredValue(countries);
		if(countryIds==null) countryIds=new String[0];
		String country_in="";

		for(String s: countryIds) {
			boolean incorrect=false;
			try{
			 Integer.parseInt(s);
			}
			catch (NumberFormatException e){
				incorrect=true;
			}
				// A null entry also fails Integer.parseInt, so the null check only restates that
				// rule.
				if(s!=null && !incorrect) country_in=country_in.concat(s+",");
		}
		//убираем запятую в конце 
		if(country_in.length()>1) country_in=country_in.substring(0, country_in.length()-1);
		
		Log.v("PREF","return "+country_in);
		return  country_in;
	}
	

	public ArrayList<tvchannel> getChannelsInGroup(String group){
		ArrayList<tvchannel> res=new ArrayList<tvchannel>();

		String selectQuery = "";
		
		String country_in=getCountryNumbers();
		
		// The country list is pasted into the SQL text, so it must contain only the numeric ids
		// getCountryNumbers lets through; the group id is bound as a parameter.
		selectQuery="SELECT * FROM `channels` AS ch WHERE ch.server_id IN (SELECT channel FROM channelsingroups WHERE qgroup=?) AND country IN ("+country_in+") order by nomer";
		if(country_in.isEmpty())
			selectQuery="SELECT * FROM `channels` AS ch WHERE ch.server_id IN (SELECT channel FROM channelsingroups WHERE qgroup=?) AND country NOT IN (252) order by nomer";
		
		Log.v("OK","SQL:"+selectQuery);
		Cursor cursor = database.rawQuery(selectQuery, new String[]{String.valueOf(group)});

		// Columns are read by position (1 server id, 2 number, 7 name, 13 icon, 20 stream, 4
		// catchup code, 23 trial flag), so any change to the channels column order must be
		// mirrored here and in the three other readers below.
		if (cursor.moveToFirst()) {
	        do {
	        	tvchannel ch=new tvchannel("","");
	            ch.id=cursor.getString(1);
	            ch.number=cursor.getString(2);
	            ch.name=cursor.getString(7);
	            ch.icoUrl=VideoPlayerActivity.getServer()+cursor.getString(13);
	            ch.streamURL=  cursor.getString(20);
	            ch.catchup=cursor.getString(4);
	            ch.catchuptime=cursor.getString(cursor.getColumnIndex("catchuptime"));
	            // A non-empty catchup code is turned back into a full playlist address; an empty
	            // code stays empty, which marks a channel without catchup.
	            if(!ch.catchup.isEmpty())ch.catchup="https://tv.example/plugins/m3u8/playlist.m3u8?chcode="+ch.catchup;
	            
	            
	            
	            // Runs one epg query per channel, so loading n channels costs n + 1 queries.
	            ch.current=getCurrentProgramm(ch.id);
	            
	            
	           if(cursor.getInt(23)==1){
	            	ch.forTrial=true;
	            }
	            else{
	            	ch.forTrial=false;
	            }

	            
	            
	            
	            res.add(ch);
	        }
	        while (cursor.moveToNext());
	    }
	    else{
	    	Log.v("TvDataSource","getChInGr===cursor not found");	
	    }
		cursor.close();
		
		return res;
	}

	
	/**
	 * Returns null when no row has this server_id; unlike the list readers it applies no country
	 * filter.
	 */
	public tvchannel getChannelById(String id){
		tvchannel ch=null;

		String selectQuery = "";
		
		
		
		
		selectQuery="SELECT * FROM `channels` AS ch WHERE ch.server_id=? LIMIT 1";
		Cursor cursor = database.rawQuery(selectQuery, new String[]{String.valueOf(id)});

		if (cursor.moveToFirst()) {
	        	 ch=new tvchannel("","");
	            ch.id=cursor.getString(1);
	            ch.number=cursor.getString(2);
	            ch.name=cursor.getString(7);
	            ch.icoUrl=VideoPlayerActivity.getServer()+cursor.getString(13);
	            ch.streamURL=  cursor.getString(20);
	            ch.catchup=cursor.getString(4);
	            ch.catchuptime=cursor.getString(cursor.getColumnIndex("catchuptime"));
	            if(!ch.catchup.isEmpty())ch.catchup="https://tv.example/plugins/m3u8/playlist.m3u8?chcode="+ch.catchup;
	            
	            
	            
	            ch.current=getCurrentProgramm(ch.id);
	            
	            
	           if(cursor.getInt(23)==1){
	            	ch.forTrial=true;
	            }
	            else{
	            	ch.forTrial=false;
	            }

	            
	            
	        }
		cursor.close();
		
		return ch;
	}
	
	
	/**
	 * Same as getChannelsInGroup fixed to group -30, with the group id written into the SQL text
	 * instead of bound.
	 */
	public ArrayList<tvchannel> getAllChannels(){
		ArrayList<tvchannel> res=new ArrayList<tvchannel>();

		String selectQuery = "";
		
		
		String country_in=getCountryNumbers();
		
		
		if(country_in.isEmpty()) 
			selectQuery="SELECT * FROM `channels` AS ch WHERE ch.server_id IN (SELECT channel FROM channelsingroups WHERE qgroup='-30')  AND country NOT IN (252) order by nomer";
		else
			selectQuery="SELECT * FROM `channels` AS ch WHERE ch.server_id IN (SELECT channel FROM channelsingroups WHERE qgroup='-30')  AND country IN ("+country_in+") order by nomer";
		
		Log.v("OK","Q:"+selectQuery);
		
		Cursor cursor = database.rawQuery(selectQuery, null);

		if (cursor.moveToFirst()) {
	        do {
	        	tvchannel ch=new tvchannel("","");
	            ch.id=cursor.getString(1);
	            ch.number=cursor.getString(2);
	            ch.name=cursor.getString(7);
	            ch.icoUrl=VideoPlayerActivity.getServer()+cursor.getString(13);
	            ch.streamURL=  cursor.getString(20);
	            ch.catchup=cursor.getString(4);
	            ch.catchuptime=cursor.getString(cursor.getColumnIndex("catchuptime"));
	            if(!ch.catchup.isEmpty())ch.catchup="https://tv.example/plugins/m3u8/playlist.m3u8?chcode="+ch.catchup;
	            
	            
	            
	            ch.current=getCurrentProgramm(ch.id);
	            
	            
	           if(cursor.getInt(23)==1){
	            	ch.forTrial=true;
	            }
	            else{
	            	ch.forTrial=false;
	            }

	            
	            res.add(ch);
	        }
	        while (cursor.moveToNext());
	    }
	    else{
	    	Log.v("TvDataSource","getChInGr===cursor not found");	
	    }
		cursor.close();
		
		return res;
	}

	
	
	
	/**
	 * Filters by the single given country only and ignores both the preference list and group
	 * membership.
	 */
	public ArrayList<tvchannel> getChannelsFromCountry(String country){
		Log.v("Country","getChannelsFromCountry");
		ArrayList<tvchannel> res=new ArrayList<tvchannel>();

		String selectQuery = "";

	
		
		selectQuery="SELECT * FROM `channels` AS ch WHERE country=? order by nomer";
		Log.v("Country","SQL:"+selectQuery);
		
		Cursor cursor = database.rawQuery(selectQuery, new String[]{String.valueOf(country)});

		if (cursor.moveToFirst()) {
	        do {
	        	tvchannel ch=new tvchannel("","");
	            ch.id=cursor.getString(1);
	            ch.number=cursor.getString(2);
	            ch.name=cursor.getString(7);
	            ch.icoUrl=VideoPlayerActivity.getServer()+cursor.getString(13);
	            ch.streamURL=  cursor.getString(20);
	            ch.catchup=cursor.getString(4);
	            ch.catchuptime=cursor.getString(cursor.getColumnIndex("catchuptime"));
	            if(!ch.catchup.isEmpty())ch.catchup="https://tv.example/plugins/m3u8/playlist.m3u8?chcode="+ch.catchup;
	            
	            
	            
	            ch.current=getCurrentProgramm(ch.id);
	            
	           if(cursor.getInt(23)==1){
	            	ch.forTrial=true;
	            }
	            else{
	            	ch.forTrial=false;
	            }
	            
	            res.add(ch);
	        }
	        while (cursor.moveToNext());
	    }
	    else{
	    	Log.v("TvDataSource","getChInGr===cursor not found");	
	    }
		cursor.close();
		
		return res;
	}
	
	
	public ArrayList<tvprogramm> getEPGList(String chId){
		ArrayList<tvprogramm> res=new ArrayList<tvprogramm>();
		String selectQuery = "select _id, title, start, end from epg WHERE channel=? "
				+" order by start ASC";
		Cursor cursor = database.rawQuery(selectQuery, new String[]{String.valueOf(chId)});

		// getRawOffset gives the zone's standard offset without daylight saving, and integer
		// division drops any part hour: +5:30 becomes 5.
		Calendar c=Calendar.getInstance();
		TimeZone tz=c.getTimeZone();
		int timezone=tz.getRawOffset()/1000/60/60;		
		
		if (cursor.moveToFirst()) {
	        do {
	        	tvprogramm epg=new tvprogramm("",0,0);
	            epg.title=cursor.getString(1);
	            Log.v("TIME", "title!="+epg.title);
	            // The returned start and end are shifted forward by the device offset plus four
	            // hours. Example: stored 1000 with offset 2 gives 1000 + 7200 + 14400 = 22600.
	            epg.start=cursor.getInt(2)+timezone*60*60+4*60*60;//добавляем оффсет часового пояса +4 часа
	            epg.end=cursor.getInt(3)+timezone*60*60+4*60*60;//добавляем оффсет часового пояса +4 часа
	            
	            //высчитываем время
	    		SimpleDateFormat outputFormat = new SimpleDateFormat("HH:mm");
	    		// Removing the device offset again before formatting means the printed time is the
	    		// stored value plus four hours, shown in local time: for the example above the
	    		// Date is 15400 s.
	    		Date mDate = new Date((long)epg.start * 1000 - timezone*60*60*1000);//отнимаем оффсет часового пояса
	    		epg.startTime=outputFormat.format(mDate);
	    		
	    		mDate = new Date((long)epg.end * 1000 - timezone*60*60*1000);//отнимаем оффсет часового пояса
	    		epg.endTime=outputFormat.format(mDate);
	            
	            res.add(epg);
	            
	        }
	        while (cursor.moveToNext());
		}
		cursor.close();
		return res;
	}
	
	
	
	public ArrayList<tvcategory> getAllChannelGroups(String lang){
		
		//иврит: код языка iw заменяем на he
		if(lang.equalsIgnoreCase("iw"))lang="he";
		
			ArrayList<tvcategory> res=new ArrayList<tvcategory>();
			// Ordering by _id puts the "all" group, stored as -30, ahead of any group with a
			// larger id.
			String selectQuery = "select * from tvgroups order by _id ASC";
			Cursor cursor = database.rawQuery(selectQuery, null);
			if (cursor.moveToFirst()) {
		        do {
		        	tvcategory gr=new tvcategory("","");
		            gr.id=cursor.getString(0);
		            
		            // Looks for a localized column such as name_he and falls back to column 1 when
		            // the table has none for this language.
		            int langc=cursor.getColumnIndex("name_"+lang);		     
		            if (langc==-1) langc=1;		        
		     
		            gr.name=cursor.getString(langc);
		            res.add(gr);
		        }
		        while (cursor.moveToNext());
		    }
		    
			cursor.close();
			return res;
		}
	
	/**
	 * Returns the number of channels that pass the country filter and have a smaller _id than the
	 * channel with this number, which is its index in a list ordered by _id. An empty number
	 * returns 0 without querying.
	 */
	public int getChannelPosition(String channelNumber){
		int position=0;
		Log.v("EPG","getChannelPosition "+channelNumber);
		int res=-1;

		if(!channelNumber.equals("")){
		String country_in=getCountryNumbers();
		String selectQuery="SELECT DISTINCT _id FROM channels WHERE nomer=?";
		// If no channel has this number, _id stays -1 and the count covers only rows with an _id
		// below -1.
		int _id=-1;
		Cursor cursor = database.rawQuery(selectQuery, new String[]{channelNumber});

		if (cursor.moveToFirst()) {
			_id=cursor.getInt(0);
			Log.v("EPG","Nashli _id kanala "+channelNumber+"======"+_id);
		}
		cursor.close();
		
		selectQuery="select COUNT(*) from channels WHERE _id<"+_id+" AND country IN ("+country_in+")";
		if(country_in.isEmpty())
			selectQuery="select COUNT(*) from channels WHERE _id<"+_id+" AND country NOT IN (252)";
		Log.v("EPG","get Position Q:"+selectQuery);
		cursor = database.rawQuery(selectQuery, null);
		
		
		if (cursor.moveToFirst()) {
			// COUNT(*) always yields one row, so res is set whenever the query runs and the -1
			// default is overwritten.
			res=cursor.getInt(0);
			Log.v("EPG","Nashli Position "+res);
			}
		   else Log.v("EPG","!! Ne Nashli Position");
		    
		cursor.close();
		position=res;
		}
		return position;
	}
	
	public tvprogramm getCurrentProgramm(String chId){
		
		Calendar mCalendar = Calendar.getInstance();
		Date bTime = mCalendar.getTime();
		
		

		
		// Moves the current time back four hours, the reverse of the shift getEPGList applies, so
		// it can be compared with the raw stored times.
		long time =(bTime.getTime())/1000-4*60*60;//отнимаем оффсет +4
		
		
		String selectQuery="select _id, title, start, end from epg WHERE channel=? "
				+ "AND start<"+time+" AND end>"+time+" ORDER BY _id ASC";
		Cursor cursor = database.rawQuery(selectQuery, new String[]{String.valueOf(chId)});

		
		// With no programme on air, the caller gets this empty title and zero times rather than
		// null; the fields are returned as stored, without the shift getEPGList adds.
		tvprogramm pr=new tvprogramm("",0,0);
		
		if (cursor.moveToFirst()) {
	        	pr.title=cursor.getString(1);
	            pr.start=cursor.getInt(2);
	            pr.end=cursor.getInt(3);
	        
	        }
		
		cursor.close();
		return pr;
	}
	
	
	/**
	 * Writes a counter row with action 0. recordUpdateEnd writes action 1, so a start row with no
	 * later end row shows an unfinished update.
	 */
	public void recordUpdateStart(){
		Log.v("TvDataSource", "fixLastUpdate==="+((System.currentTimeMillis())/1000));
		  ContentValues cv = new ContentValues();
		  // Time is kept in whole Unix seconds, the unit isUpdated compares against.
		  cv.put("lastUpdated", (System.currentTimeMillis())/1000);
		  cv.put("action", 0);

		  database2.insert("counter", null,cv);
	}
	
	public void recordUpdateEnd(){
		Log.v("TvDataSource", "fixLastUpdate==="+ System.currentTimeMillis()/1000);
		  ContentValues cv = new ContentValues();
		  cv.put("lastUpdated", (System.currentTimeMillis())/1000);
		  cv.put("action", 1);
		  
		  database2.insert("counter", null,cv);
	}
	
	public boolean isUpdated(){
		
		//читаем частоту обновления из настроек
		SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
		String key="pref_epg_update_interval";		
		// The interval is in hours and defaults to 6; a non-numeric stored value makes
		// Integer.parseInt throw.
		int updateInterval = Integer.parseInt(mPrefs.getString(key, "6"));
		
		
		boolean res=false;
		
		// MAX takes the newest row of either kind, so a start row alone counts as an update here;
		// isLastUpdateFull is the check that tells the two apart.
		String selectQuery = "select MAX(lastUpdated) from counter";
		Cursor cursor = database2.rawQuery(selectQuery, null);

		int lastUpdate=0;
		
		if (cursor.moveToFirst()) {
		        lastUpdate= cursor.getInt(0);
		    }
		cursor.close();
		
		Log.v("TvDataSource", "lastUpdate:"+lastUpdate);
		Log.v("TvDataSource", "Now:"+System.currentTimeMillis());
		Log.v("TvDataSource", "Update Interval:"+updateInterval);
		// Data counts as fresh while less than interval hours minus five seconds have passed. With
		// 6 hours the limit is 21595 s, so a run 21600 s ago is stale.
		if((System.currentTimeMillis()/1000)-lastUpdate>updateInterval*(60*60)-5){
			res=false;
			Log.v("TvDataSource", "isUpdated: FALSE");
		}
		else{
			res=true;
			Log.v("TvDataSource", "isUpdated: TRUE");
		}
		
					
		return res;
	}
	
	
	
	
	public void changeReadWriteDatabase(){
		String selectQuery = "select readID, writeID from readwrite";
		Cursor cursor = database2.rawQuery(selectQuery, null);
		int readID=-1;
		int writeID=-1;
		if (cursor.moveToFirst()) {
	        	readID=cursor.getInt(0);
	            writeID=cursor.getInt(1);
	    }
		cursor.close();
		// Passing the values in reverse order swaps them, so each call exchanges which id is read
		// from and which is written to.
		updateID(writeID,readID);
		
	}
	
	 /**
	  * Only the row with _id 1 is changed, while changeReadWriteDatabase reads whichever row comes
	  * first.
	  */
	 void updateID(int readID,int writeID){
		 ContentValues args = new ContentValues();
		  args.put("readID", readID);
		  args.put("writeID", writeID);
		  database2.update("readwrite", args, "_id=1", null);
		  
	  }
	
	
	
	public long addCountry(Country country){
		  ContentValues cv = new ContentValues();
		  // country.id must be numeric or Integer.parseInt throws before the insert.
		  cv.put("id", Integer.parseInt(country.id));
		  cv.put("name", country.name);
		 
		  Log.v("TvDataSource", "Add Country!");
		  long insertId = database2.insert("countries", null,
		      cv);

		  return insertId;
	  }
	
	
	public void debug(){
		// Both paths come from string resources; an IOException is only printed and the copy may
		// be left partial.
		File src=new File(ctx.getString(R.string._data_data_tv_evdara_android_databases_tv2_db));
	 File dst=new File(ctx.getString(R.string._sdcard_dcim_fulldb_db));
	 try {
			copy(src,dst);
		} catch (IOException e) {
			e.printStackTrace();
		}
 }
	
	public void deleteAllCountries(){
		  database2.execSQL("DELETE FROM countries");
	}
	
	/**
	 * Copies in 1 KB chunks; the finally block closes the input even when the output file cannot
	 * be opened.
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
	
	public String getCountryName(int id){
		
		
		
		// Returns an empty string when no country has this id.
		String selectQuery = "SELECT name FROM countries WHERE id="+id;
		String name="";
		Cursor cursor = database2.rawQuery(selectQuery, null);

		
		if (cursor.moveToFirst()) {
			name=cursor.getString(0);
			}
		cursor.close();
			
		return name;
	}
	
	/**
	 * Dropping the table deletes every stored country, so addCountry must refill it afterwards.
	 */
	public void updateDB2(){
		Log.v("TVDS","updateDB2");
		//countries
		  database2.execSQL("DROP TABLE IF EXISTS countries" );
	      database2.execSQL("CREATE TABLE countries"  
	              + "(_id INTEGER PRIMARY KEY, id INTEGER," +
			"name varchar(256) NOT NULL);");
	      Log.v("TVDS","updateDB2End");
	}
	
	
	public boolean isLastUpdateFull(){
		boolean res=true;
		
		
		Log.v("TvDataSource", "isLastUpdateFull");	

		// Only the newest counter row by _id matters, so an update that wrote its start row but
		// never its end row reports false.
		String selectQuery = "select * FROM counter order by _id DESC limit 1";

		Log.v("DEB2", "database2="+database2);
		
		Cursor cursor = database2.rawQuery(selectQuery, null);

		int action=-1;
		
		if (cursor.moveToFirst()) {
	        
		        // Reads the third column by position, which the counter rows written above must
		        // keep as action.
		        action= cursor.getInt(2);
		        if (action==1)
		        	res=true;
		        else res=false;
		        cursor.close();
		    }
		else{
			Log.v("TvDataSource", "Ne nashlos voobshe update records");
			cursor.close();
			// action is still -1 here, so an empty counter table always gives false.
			if(action==1)res=true;
		    else res=false;
		}
		
	return res;
	}
}
