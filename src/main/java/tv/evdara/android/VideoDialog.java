/*
 * Shows the details of one video-on-demand movie in a dialog and starts its playback. onCreate
 * requests the movie's full record from the server, and the callback fills the text fields, the
 * poster, one radio button per audio track and one button per file. Pressing a file button builds
 * the stream URL from the chosen track, can offer to resume, and then calls startPlayer.
 * startPlayer checks the account balance and either launches vodPlayer or offers a top-up. The
 * field mv is shared by all these steps and is replaced by the parsed record once the response
 * arrives.
 */
package tv.evdara.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.xmlpull.v1.XmlPullParserException;

import tv.evdara.other.Movie;
import tv.evdara.tv.TVParser;
import tv.evdara.utils.HttpAsyncClient;
import tv.evdara.utils.HttpCallback;

public class VideoDialog extends Dialog{
	public static final String TAG = "VideoDialog";
	/**
	 * Starts as the movie passed to the constructor, of which the request uses only id; a fresh
	 * response replaces it with the parsed full record, which every later step reads.
	 */
	Movie mv=new Movie();
	private TVParser tvParser=new TVParser();
	/**
	 * An empty value means no parent parameter is added to the request URL.
	 */
	String parentID="";
	VideoPlayerActivity ctx;
	/**
	 * Set by createRadioButton and read by the file-button click handlers, so it must exist before
	 * any file button is pressed.
	 */
	RadioGroup rg ;
	public VideoDialog(VideoPlayerActivity ctx, Movie mv, String parentID) {
		super(ctx);
		this.ctx=ctx;
		this.mv=mv;
		this.parentID=parentID;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        
        DisplayMetrics dm = new DisplayMetrics();
        int h = dm.heightPixels;
        
        int wwidth=dm.widthPixels;
        Log.v("UT","wwidth="+wwidth);
        Log.v("UT","h="+h);
        setContentView(R.layout.video_dialog);

		final Window w = getWindow();
		// The dialog fills the screen width, and its height follows the content.
		w.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		
		String str="W="+wwidth+", heigth="+h;
		Toast.makeText(ctx, str, Toast.LENGTH_LONG);
		
		setTitle(ctx.getResources().getString(R.string.videodialog_title));

		HttpAsyncClient sad = new HttpAsyncClient(ctx,"Обновляется список передач...");
		sad.callBack = new HttpCallback() {
			@Override
			public void callBack(String result, boolean gettedFromCache) {
				// Only a fresh response rebuilds the buttons and fields; for a cached result, only
				// the poster block below runs, using the mv given to the constructor.
				if(!gettedFromCache) {
				try {
					Log.v(TAG, "Result:"+result);
					// If parsing throws, mv keeps its earlier value, and the fields below are
					// still filled from it because the catch blocks only print.
					mv=tvParser.parseMovie(result);
					Log.v(TAG, "Achtung === "+mv.poster);
					// Runs before the file buttons are made, so rg is set by the time a button can
					// be pressed.
					createRadioButton();
					LinearLayout ll = (LinearLayout) findViewById(R.id.buttons);
					ll.removeAllViews();
					
					
					// One button per file, each 150 pixels wide, added in list order.
					for (int i=0;i<mv.files.size();i++){
						
						// Инициализируем кнопку
						Button myButton = new Button(ctx.getApplicationContext());
						myButton.setText(mv.files.get(i).getName());
						myButton.setLayoutParams(new LinearLayout.LayoutParams(150, LayoutParams.WRAP_CONTENT));
						 
						// Add LayoutParams for LinearLayout
						LayoutParams lp = new LinearLayout.LayoutParams(150,
								LayoutParams.WRAP_CONTENT );
						ll.addView(myButton, lp);
						// клик на кнопке
						final int fileIndex=i;
						View.OnClickListener oclBtnOk = new View.OnClickListener() {
							@Override
							public void onClick(View arg0) {
								Log.v(TAG, "Position=="+mv.lastplayedposition);
								int id = rg.getCheckedRadioButtonId();
								View radioButton = rg.findViewById(id);
								// Radio buttons were added in audiotracks order, so the child
								// index of the checked button is also its index in audiotracks.
								int radioId = rg.indexOfChild(radioButton);

								String res=mv.files.get(fileIndex).url;
								// HLS URLs, and files of a movie with no audio tracks, are used as
								// they are. Other formats get the chosen audio track appended, so
								// "…/f.mp4" with stream "2" becomes "…/f.mp4?index=0,2".
								if(!mv.files.get(fileIndex).format.equals("hls") && radioId >= 0) res=res+"?index=0,"+mv.audiotracks.get(radioId).stream;
								final String res2=res;
								Log.v(TAG, "URL="+res);
								
								// Holds whole seconds as a string; 0 starts playback at once, and
								// any other value asks whether to resume.
								final int pos=Integer.parseInt(mv.lastplayedposition);
								if(pos!=0){
									// OK resumes at pos, and Cancel starts from 0; both use the
									// same URL.
									AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
									builder.setMessage(ctx.getResources().getString(R.string.vod_resume))
									.setCancelable(true)
									.setPositiveButton(ctx.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											Log.v(TAG, "Переходим на позицию "+pos);
											startPlayer(res2,pos,true);
										}
									}).setNegativeButton(ctx.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) 
										{
											Log.v(TAG, "Начинаем сначала");
											startPlayer(res2,0,true);

										}
									});
									AlertDialog alert = builder.create();
									alert.show();

								} else startPlayer(res,pos,true);
								
							}};
						myButton.setOnClickListener(oclBtnOk);
						// Focus goes to the second-to-last button, or to the only button when
						// there is one file: with 3 files it is index 1, while with 1 file size-2
						// is -1, so the second test is what matches.
						if(i==mv.files.size()-2||mv.files.size()==1){
							myButton.setFocusable(true);
							myButton.setFocusableInTouchMode(true);
							myButton.requestFocus();
						}

					}
				} catch (XmlPullParserException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				TextView name;
		        name = (TextView)findViewById(R.id.nameValue);
				name.setText(mv.moviename);
		        TextView year;
		        year = (TextView)findViewById(R.id.yearValue);
				year.setText(mv.year);
		        TextView genre;
		        genre = (TextView)findViewById(R.id.genreValue);
				genre.setText(mv.genre);        
				TextView duration;
		        duration = (TextView)findViewById(R.id.durationValue);
				// The runtime is shown between a prefix string and a minutes suffix string.
				duration.setText(ctx.getResources().getString(R.string.videodialog_duration)+mv.runtime+ctx.getResources().getString(R.string.videodialog_minutes));   
				TextView description;
		        description = (TextView)findViewById(R.id.descriptionValue);
				description.setText(mv.description); 
				Log.v(TAG, "Roles:"+mv.casts.size());	
				for(int i=0;i<mv.casts.size();i++){
					Log.v(TAG, "Roles:"+mv.casts.get(i).name);		
				}
				Log.v(TAG, "Subtitle:"+mv.subtitles.size());	
				for(int i=0;i<mv.subtitles.size();i++){
					Log.v(TAG, "subtitles:"+mv.subtitles.get(i).getTitle());		
				}
				
				TextView director;
				director = (TextView)findViewById(R.id.directorValue);
				// When the layout has no directorValue view, both the director row and the actors
				// row are skipped.
				if(director!=null) {
					String directorS=ctx.getResources().getString(R.string.videodialog_producer)+" "+mv.director;
					director.setText(directorS); 
					TextView actors;
					actors = (TextView)findViewById(R.id.actorsValue);
					String roles=ctx.getResources().getString(R.string.videodialog_roles)+" ";
					Log.v("TIME","SizeAc:"+mv.casts.size());
					// Names are joined with a comma and two spaces, with none after the last, e.g.
					// A and B give "prefix A,  B".
					for(int i=0;i<mv.casts.size();i++){
						roles=roles+mv.casts.get(i).name;
						if(i!=mv.casts.size()-1) roles=roles+",  ";		
					}
					Log.v("TIME", "Roles:"+roles);
					actors.setText(roles);
				}
				}
				// Runs for both cached and fresh results.
				ImageView posterIv = (ImageView)findViewById(R.id.poster);
				 URL url1;
					try {
						Log.v(TAG, "Poster="+mv.poster);
						url1 = new URL(mv.poster);
					} catch (MalformedURLException e) {
						e.printStackTrace();
						// A malformed poster URL ends the callback and leaves the image unset.
						return;
					}
		             try {
						// Reads the whole image from the connection before the bitmap is set.
						Bitmap poster = BitmapFactory.decodeStream(url1.openConnection()
						     .getInputStream());

						posterIv.setImageBitmap(poster);
					} catch (IOException e) {
						e.printStackTrace();
					}

			}
			
			@Override
			public void Prepare() {
			}
		};
		// Server base plus the VOD path with the movie id and the full flag; a non-empty parentID
		// adds a parent parameter.
		String url=VideoPlayerActivity.getServer()+"appsrvr/v1/?get=vod&lang=xml&id="+mv.id+"&full";
		Log.v(TAG, "URL="+url);
		if(!parentID.isEmpty()) url=url+"&parent="+parentID;
		
		// Starts the request; the callback above fills the dialog once a result arrives.
		sad.execute(url);
	}
	/**
	 * Builds a horizontal group with one radio button per audio track, labelled with the track
	 * title, and appends it to the audiotracks container. The first button is checked, so the
	 * default track index is 0. Each call adds a new group and points rg at it.
	 */
	private void createRadioButton() {
    	Log.v(TAG, "at size:"+mv.audiotracks);		
    	RadioButton[] rb = new RadioButton[mv.audiotracks.size()];
    	rg = new RadioGroup(ctx); //create the RadioGroup
    	rg.setOrientation(RadioGroup.HORIZONTAL);
    	for(int i=0; i<mv.audiotracks.size(); i++){
    	    rb[i]  = new RadioButton(ctx);
    	    rg.addView(rb[i]); //the RadioButtons are added to the radioGroup instead of the layout
    	    rb[i].setText(mv.audiotracks.get(i).title);
    	}
    	LinearLayout ll = (LinearLayout) findViewById(R.id.audiotracks);
    	ll.addView(rg);//you add the whole RadioGroup to the layout
    	if(rb.length>0)rb[0].setChecked(true);


	}

	void startPlayer(String url, int pos, boolean MXPRO) {
		Log.d(TAG,"startPlayer = "+url);
		int balance=0;
		try{
			// A balance that is not a number leaves balance at 0.
			balance=Integer.parseInt(ctx.auth.getBalance());
		} catch(NumberFormatException e){
			
		}
		// Plays when the balance is positive or the movie's forTrial flag is false; otherwise it
		// shows a dialog offering a top-up.
		if(balance>0 || mv.forTrial==false){
			Log.v(TAG, "Daem pos:"+(pos==0?1:pos));

			Intent i = new Intent(ctx, vodPlayer.class); 
			i.putExtra("url", url);
			i.putExtra("movieName", mv.moviename);
			// Seconds become milliseconds, so 90 is sent as 90000.
			i.putExtra("position", pos*1000);

			// The two arrays are parallel: index j in each refers to the same subtitle.
			String[] subtitleNames=new String[mv.subtitles.size()];
			String[] subtitleUrls=new String[mv.subtitles.size()];
			for(int j=0;j<mv.subtitles.size();j++){
				subtitleNames[j]=mv.subtitles.get(j).getTitle();
				subtitleUrls[j]=mv.subtitles.get(j).getUrl();
			}
			i.putExtra("subtitleNames", subtitleNames);
			i.putExtra("subtitleUrls", subtitleUrls);
			
			ctx.startActivityForResult(i, 0);
		} else{
			Log.v(TAG, "Balance");
			AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
			builder.setMessage(ctx.getResources().getString(R.string.film_not_allow_balance))
			.setCancelable(true)
			.setPositiveButton(ctx.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Hides this dialog before the main menu's top-up screen opens.
					hide();
					ctx.mainMenu.showTopUpBalance();
				}
			}).setNegativeButton(ctx.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) 
				{

				}
			});
			AlertDialog alert = builder.create();
			alert.show();

		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.v(TAG, "OnKeyDown");
		// Back clears notPlayOnStart and returns to the last channel unless the main menu is
		// showing; the super call then handles the key as usual.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Log.v("DEBX","BACK poymali");
			ctx.notPlayOnStart=false;
			if(!ctx.mainMenu.isShowing()) ctx.switchToLastChannel();

		}
	    return super.onKeyDown(keyCode, event);
		}
}
