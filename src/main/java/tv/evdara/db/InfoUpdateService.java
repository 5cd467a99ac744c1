/*
 * Rebuilds the TV guide database when a broadcast arrives and the data source reports it is not up
 * to date. After clearing EPG, channels and channel groups it takes one of two paths: with the
 * disable_db_download preference set it walks the server API, fetching categories, then each
 * category's channels, then each channel's programmes, with every HTTP callback starting the next
 * request; otherwise a background thread downloads a whole prepared database file over the local
 * tv.db. Progress lives in shared instance fields (the group and channel lists and two counters),
 * so only one chain may run per instance. Both paths end by broadcasting "infoUpdated", and failed
 * downloads re-arm this receiver through AlarmManager 15 seconds later.
 */
package tv.evdara.db;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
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
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xmlpull.v1.XmlPullParserException;

import tv.evdara.android.VideoPlayerActivity;
import tv.evdara.tv.TVParser;
import tv.evdara.tv.tvcategory;
import tv.evdara.tv.tvchannel;
import tv.evdara.tv.tvprogramm;
import tv.evdara.utils.HttpAsyncClient;
import tv.evdara.utils.HttpCallback;

public class InfoUpdateService extends BroadcastReceiver {
	
	 private static final String TAG = "InfoUpdateService";
	 /**
	  * Assigned in onReceive; every other method reads it, so onReceive must run before any of
	  * them.
	  */
	 private TvDataSource tvds;
	 private TVParser tvParser = new TVParser();
	 /**
	  * Not touched by the code below; channels are kept per category in channelsForCategory
	  * instead.
	  */
	 public ArrayList<tvchannel> allChannelsList = new ArrayList<tvchannel>(); 
	 /**
	  * Replaced wholesale by the parser result in refreshChannelGroups; the index of the group
	  * being processed is global_group_counter_i.
	  */
	 public ArrayList<tvcategory> allChannelGroupsList = new ArrayList<tvcategory>();
	 /**
	  * Channels of the current category only; replaced on every refreshChannelsFromGroup response
	  * and walked by global_channel_counter_i.
	  */
	 public ArrayList<tvchannel> channelsForCategory = new ArrayList<tvchannel>();
	 ArrayList<tvprogramm> epgList = new ArrayList<tvprogramm>();
	 /**
	  * Index into allChannelGroupsList of the group whose channels are being loaded; reaching
	  * size()-1 is what marks the last group and ends the update.
	  */
	 int global_group_counter_i = 0;
	 /**
	  * Index into channelsForCategory of the channel whose EPG request is in flight; reset to 0
	  * when a group's channel list arrives and after its last channel.
	  */
	 int global_channel_counter_i = 0;
	 /**
	  * Only assigned on the retry paths of refreshPackFile, so it is null until one of them has
	  * run in this instance.
	  */
	 AlarmManager alarmManager;
	  /**
	   * Set in onReceive and used by every later request, broadcast and preference read.
	   */
	  Context ctx;
	 
	
	 // Starts a TV guide update unless the database is already up to date
	 @Override
	 public void onReceive(Context context, Intent intent) {
	 Log.v(TAG,"receive!!!");
	 ctx = context;
	 // The copy runs before the update check and its IOException is only printed, so a missing
	 // source file never stops the update below.
	 try {
		File ff = new File("/data/data/tv.evdara.android/databases/tv.db");
		File ffl = new File("/sdcard/DCIM/fullDB.db");
		copy(ff,ffl);
	  } catch (IOException e) {
		e.printStackTrace();
	 }
	 
	 tvds = TvDataSource.getDB(context);
	 

	 Log.v(TAG,"isUpdated==="+tvds.isUpdated());
	 if(!tvds.isUpdated()) {
		 Log.v(TAG,"DB isn't updated!!!!");
		 // Announces the start before the tables are cleared, so listeners hear of it before any
		 // data disappears.
		 Intent startIntent = new Intent("infoUpdateStart"); 		
	     Log.v(TAG, "onReceive"); 		 
	     ctx.sendBroadcast(startIntent); 	 
	     // The three deletes run before either path fills the tables again, so the reload never
	     // mixes with old rows.
	     tvds.changeReadWriteDatabase();
		 tvds.deleteAllEPG();
		tvds.deleteAllChannels();
		 tvds.deleteAllChannelGroups();
		 
		 SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
		 boolean disableEPG = sharedPrefs.getBoolean("disable_db_download", false);
		 // Falls back to the literal "defValue" when no sid was stored, and that value is still
		 // sent in the download URL.
		 String sid = ctx.getSharedPreferences("authfile", Context.MODE_PRIVATE).getString("pref_sid", "defValue"); 
		 Log.v(TAG,"disableEPG="+disableEPG);
		 // The API walk runs through HttpAsyncClient callbacks, while the file download makes a
		 // blocking request and so is started on its own thread.
		 if (disableEPG) refreshChannelGroups();
		 else new Thread(new Runnable() {
			 public void run() { refreshPackFile(sid); }
		 }).start();
	 } else Log.v(TAG,"DB updated!!!!");
	 }
	  
	 /**
	  * Starts the per-group walk at index 0; an empty category list makes get(0) throw
	  * IndexOutOfBoundsException.
	  */
	 void refreshFirstGroup() {
		 Log.v(TAG,"allChannelGroupsList==="+allChannelGroupsList.size());
		 global_group_counter_i=0;
			Log.v(TAG, "Add Channels from Group: " + allChannelGroupsList.get(global_group_counter_i).name);
			
			refreshChannelsFromGroup(allChannelGroupsList.get(global_group_counter_i).id, true);
	 }
		  
	  /**
	   * First step of the API walk: its callback stores every parsed category and then hands the
	   * first one to refreshFirstGroup.
	   */
	  public void refreshChannelGroups(){
		  HttpAsyncClient sad = new HttpAsyncClient(ctx, "Обновляем ТВ гид...");
		  sad.callBack = new HttpCallback(){

				@Override
				public void callBack(String result, boolean gettedFromCache) {
					try {
						tvds.recordUpdateStart();
						
						allChannelGroupsList.clear();
						// The clear only empties the previous list, since the field is then
						// pointed at the new list from the parser.
						allChannelGroupsList = tvParser.parseCategories(result);
						for (int i=0;i<allChannelGroupsList.size();i++) {
							tvds.addChannelGroup(allChannelGroupsList.get(i));
						}
						refreshFirstGroup();
						   
					
					} catch (XmlPullParserException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void Prepare() {
					
				}};
				
			
			String url = VideoPlayerActivity.getServer()+"appsrvr/"+"?get=tvcategories&lang=xml";
			sad.execute(url);
			
	  }
	  
	  /**
	   * Loads one category's channels, stores each under the category id, then starts the EPG
	   * chain at channel 0; sendEndMessage marks this as the request for a group that ends with an
	   * end-of-group step.
	   */
	  public void refreshChannelsFromGroup(String id, final boolean sendEndMessage){
		  channelsForCategory.clear();
		  HttpAsyncClient sad = new HttpAsyncClient(ctx, "Обновляем ТВ гид...");
			sad.callBack = new HttpCallback(){

				@Override
				public void callBack(String result, boolean gettedFromCache) {
					try {
						channelsForCategory=(tvParser.parseTVChannels(result));
						for (int i=0;i<channelsForCategory.size();i++) {
							tvds.addChannel(channelsForCategory.get(i),id);
						}
						// Example: with one channel, size()-1 is 0, so the only EPG request
						// already carries true and the method returns; with three, channel 0 is
						// requested with false and the chain goes on from refreshEPGforChannel.
						global_channel_counter_i = 0;
						if (sendEndMessage && global_channel_counter_i == channelsForCategory.size()-1) {
							refreshEPGforChannel(channelsForCategory.get(global_channel_counter_i).id, true);
							return;
						}
						if (channelsForCategory.size()>global_channel_counter_i ){
							refreshEPGforChannel(channelsForCategory.get(global_channel_counter_i).id, false);
						} else {
							Log.v(TAG,"Lazha!!!!!!");
							if (global_group_counter_i != allChannelGroupsList.size()-1) {
							  processNextGroup();
							 Log.v(TAG,"Kak suda doshli!!!!");	
							} else {
								 Intent intent = new Intent("infoUpdated"); 
			                     ctx.sendBroadcast(intent);
								tvds.changeReadWriteDatabase();
								tvds.recordUpdateEnd();
							}
						}
					} catch (XmlPullParserException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void Prepare() {
					
				}};
				
				Calendar c = Calendar.getInstance();
				TimeZone tz=c.getTimeZone();
				// Whole hours of the raw offset, which leaves out daylight saving and truncates
				// toward zero: 10800000 ms gives 3, and a +5:30 zone (19800000 ms) gives 5.
				int timezone = (tz.getRawOffset()/1000/60/60);
			String url = VideoPlayerActivity.getServer()+"appsrvr/"+String.format("?get=epg&lang=xml&count=2&timezone=%1d&current&order=nomer", timezone);
			url = url+"&category="+id;
			sad.execute(url);
			
		  
	  }
	  
	  
	  /**
	   * Increments before reading, so callers must check that the current group is not the last
	   * one; both callers do.
	   */
	  void processNextGroup() {
		
		  global_group_counter_i++;
			Log.v(TAG, "Process Next Group: " + allChannelGroupsList.get(global_group_counter_i).name);
			refreshChannelsFromGroup(allChannelGroupsList.get(global_group_counter_i).id, true);
				
	  }
	  
	  /**
	   * Requests the channel at the already incremented counter and passes true only for the last
	   * one, so exactly one response per group triggers the end-of-group step.
	   */
	  void processNextChannel() {
		  Log.v(TAG,"processNextChannel!");
		    Log.v(TAG,"global_counter_i="+global_channel_counter_i);
		    Log.v(TAG,"All size="+channelsForCategory.size());		   
		   
		  if (global_channel_counter_i==channelsForCategory.size()-1) {
			    Log.v(TAG,"Finalny v gruppe");		  
				 refreshEPGforChannel(channelsForCategory.get(global_channel_counter_i).id, true);
				
				
			} else {
			   refreshEPGforChannel(channelsForCategory.get(global_channel_counter_i).id, false);				
			  
			} 		  
	  }
		 
	  /**
	   * One EPG request per channel; its callback stores the programmes under chId, then either
	   * asks for the next channel or, when sendEndMessage is set, moves to the next group or
	   * finishes.
	   */
	  public void refreshEPGforChannel(final String chId, final boolean sendEndMessage){
		  Log.v(TAG,"refreshEPGforChannel for "+chId); 
		  HttpAsyncClient sad = new HttpAsyncClient(ctx,"Обновляем ТВ гид...");
			sad.callBack = new HttpCallback(){
				@Override
				public void callBack(String result, boolean gettedFromCache) {
					try {
						epgList.clear();
						try {
							// On a parse failure epgList stays the empty list cleared above, so
							// nothing is stored but the chain still moves on.
							epgList = tvParser.parseTVProgramms(result);
						} catch (XmlPullParserException e) {
							e.printStackTrace();
						}
						for (int i=0;i<epgList.size();i++) {
							tvds.addProgramm(epgList.get(i), chId);
						}
						// Trace for three channels: after channel 0 the counter becomes 1 and
						// channel 1 is requested with false; after channel 1 it becomes 2 and
						// channel 2 is requested with true; after channel 2 the counter resets to
						// 0 and the block below runs.
						if (global_channel_counter_i<channelsForCategory.size()-1) {
							global_channel_counter_i++;
							processNextChannel();
						} 
						else global_channel_counter_i = 0;
						if (sendEndMessage) {
							 Log.v(TAG,"Channels v gruppe are updated!!!!!!!!!!!!!!!!!!!!!");	
							 // Only the last group ends the update; the completion steps here
							 // match those used for an empty last group in
							 // refreshChannelsFromGroup.
							 if (global_group_counter_i==allChannelGroupsList.size()-1){
							 Intent intent = new Intent("infoUpdated"); 
                             ctx.sendBroadcast(intent);
							 tvds.changeReadWriteDatabase();
							 tvds.recordUpdateEnd();
							 File ff = new File("/data/data/tv.evdara.android/databases/tv.db");
							 File ffl = new File("/sdcard/DCIM/fullDB.db");
							 copy(ff,ffl);
								 
							 }
							 else {
								 processNextGroup();
							 }
							
							
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void Prepare() {
					
				}};
			Calendar mCalendar = Calendar.getInstance();
			// Hours on each side of now, read as a string preference with default "72"; a
			// non-numeric value throws NumberFormatException, which is not caught here.
			int updateRange = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext()).getString("pref_epg_update_range", "72"));
			Log.v(TAG, "updateRange="+updateRange);
			 mCalendar.add(Calendar.HOUR,-updateRange);
		    Date beginTime=mCalendar.getTime();
		    mCalendar = Calendar.getInstance();
		    mCalendar.add(Calendar.HOUR,updateRange);
		    Date endTime=mCalendar.getTime();
			// Start and end are sent as Unix seconds; with the default range that is 72 hours back
			// to 72 hours ahead, 518400 seconds in all.
			String url = VideoPlayerActivity.getServer()+"appsrvr/"+"?get=epg&channel="+chId+"&start="+beginTime.getTime()/1000+"&end="+endTime.getTime()/1000+"&lang=xml&timezone=4";
			
				
			Log.v(TAG, "Kachaem EPG for chNum:"+url);
			sad.execute(url);
				
					
	 }
	 
	 
	 /**
	  * Runs on the thread started in onReceive and blocks on a plain HttpClient request for a
	  * complete database file.
	  */
	 public void refreshPackFile(String sid){
			// Lifts StrictMode limits for the calling thread so the blocking network and disk work
			// is not flagged.
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy); 
			HttpClient httpclient = new DefaultHttpClient();
			
		    HttpGet request = new HttpGet(VideoPlayerActivity.getServer()+"fullDB_auto.db?sid="+sid);
		    try {
		    	HttpResponse response = httpclient.execute(request);
				HttpEntity entity = response.getEntity();
		    	if(entity.getContentLength()==-1 || response.getStatusLine().getStatusCode()!=200) {
		    		// no database file on the server yet (no length or an error status), retry in 15 seconds
		    		Log.v(TAG,"Ne nashli DB file!!!!");
		    		// The same request code and intent are used on every retry path, so cancel
		    		// then set leaves at most one pending retry alarm for this receiver.
		    		final int REQUEST_CODE = 11223344;
		    		Intent intent = new Intent(ctx, InfoUpdateService.class);
		    		PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx,REQUEST_CODE, intent, 0);
		    		alarmManager = 
		               (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
		    		alarmManager.cancel(pendingIntent);
		    		alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
		    		  SystemClock.elapsedRealtime() + 15000,
		    		   pendingIntent);
		    		return;
		    		
		    	}
		    	// Writes the response straight over the file at the database path named "tv.db",
		    	// the name MySQLiteHelper opens, without a temporary file.
		    	OutputStream os = new FileOutputStream(ctx.getDatabasePath("tv.db"));
		    	entity.writeTo(os);
		    	os.close();
		    	tvprogramm pr = tvds.getCurrentProgramm("4");
		    	// A programme found with an empty title sends the usual "infoUpdated" broadcast
		    	// but also schedules a retry and, unlike the success path, skips recordUpdateEnd.
		    	if (pr!=null && pr.title.equals("")) {
		    		
		    		Log.v(TAG,"DB beznadezhno ustarela!");
		    		final int REQUEST_CODE = 11223344;
		    		Intent intent = new Intent(ctx, InfoUpdateService.class);
		    		PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx,REQUEST_CODE, intent, 0);
		    		alarmManager = 
		               (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
		    		alarmManager.cancel(pendingIntent);
		    		alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
		    		  SystemClock.elapsedRealtime() + 15000,
		    		   pendingIntent);
		            Intent intent11 = new Intent("infoUpdated"); 
	                 ctx.sendBroadcast(intent11);
					tvds.changeReadWriteDatabase();
		    		return;
		    	} Log.v(TAG,"Vse OK");
		    	
		    	 final int REQUEST_CODE = 11223344;
		    	Intent intent = new Intent(ctx, InfoUpdateService.class); 
		           PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, REQUEST_CODE, intent, 0);
		           // The cancel only runs when this instance has already fetched the AlarmManager;
		           // otherwise a retry alarm set earlier stays pending.
		           if (alarmManager!= null) {
		               alarmManager.cancel(pendingIntent);
		            
		           }
		    	Intent intent11 = new Intent("infoUpdated"); 
                ctx.sendBroadcast(intent11);
				tvds.changeReadWriteDatabase();
				tvds.recordUpdateEnd();
		    
		    } catch (IOException e) {
		    	Log.v(TAG,"Netu!!!!");
		    	// Network or file errors schedule the same 15-second retry without first
		    	// cancelling, and execution then falls through to the final log line.
		    	alarmManager = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
		    	alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 15000,
		    			PendingIntent.getBroadcast(ctx, 11223344, new Intent(ctx, InfoUpdateService.class), 0));
		    }
		    Log.v(TAG,"Uspeshno skachali EpgDB!!!");
		    
	  }
	  
	  /**
	   * Byte-for-byte copy through a 1 KB buffer, replacing dst; a missing src throws before the
	   * try, so nothing needs closing in that case.
	   */
	  public void copy(File src, File dst) throws IOException {
		    InputStream in = new FileInputStream(src);
		    OutputStream out = null;
		    try {
			    out = new FileOutputStream(dst);

			    // Transfer bytes from in to out
			    byte[] buf = new byte[1024];
			    int len;
			    // read returns -1 at end of stream, which ends the loop; for a file stream a 0
			    // count does not occur here because the buffer is never empty.
			    while ((len = in.read(buf)) > 0) {
			        out.write(buf, 0, len);
			    }
		    } finally {
			    in.close();
			    if (out != null) out.close();
		    }
		}
}
