/*
 * Supplies a list of tvchannel objects to an Android list or grid as rows. When the channel's
 * epgFragment flag is set, getView builds a row with the name only. Otherwise it builds a full row
 * with number, name, like heart and small icon, and its text colours depend on selection, the Auth
 * balance and the channel's trial flag. The first time a row needs an icon, it is downloaded on a
 * background thread and cached in the channel's bm field, so later rows reuse the bitmap.
 */
package tv.evdara.tv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import tv.evdara.android.R;
import tv.evdara.utils.Auth;

public class ChannelAdapter extends BaseAdapter implements View.OnClickListener 
{
    /**
     * Must be assigned before getView draws any unselected non-EPG row, because those rows read
     * the balance from it; the constructor leaves it null.
     */
    public Auth auth;
    private List<tvchannel> list;
    LayoutInflater inflater;
    View mRoot;
    GridView grid;
    Context context; 
    
    /**
     * Stores the caller's list reference, so changes to that list appear on the next redraw; it
     * also inflates the tvmenu layout and finds its grid view.
     */
    public ChannelAdapter(Context context, List<tvchannel> list) {
        this.list = list;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mRoot = inflater.inflate(R.layout.tvmenu, null);
        grid = mRoot.findViewById(R.id.gridview);
        this.context = context;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int item) {
        return list.get(item);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public boolean isGone(tvchannel cat) {return true;}
    
    @Override
    public View getView(int pos, View view, ViewGroup parent) {
        tvchannel entry = list.get(pos);
                
	// Each call inflates a new row; the view passed in for reuse is replaced and never filled.
	if ( entry.epgFragment)
	{
	    view = inflater.inflate(R.layout.programm_for_channel_row, null);
	    TextView tvContact2 = view.findViewById(R.id.tvContact2Ch);
	    tvContact2.setText(entry.name);
	}
	else
	{
	    view = inflater.inflate(R.layout.channel_row, null);
	    TextView tvContact = view.findViewById(R.id.tvContact);
	    tvContact.setText(entry.number);
	    view.setSelected(entry.isSelected);
	    TextView tvContact2 = view.findViewById(R.id.tvContact2);
	    tvContact2.setText(entry.name);
	    // Selection overrides access colouring: a selected row is cyan in both fields whatever the
	    // balance is.
	    if ( entry.isSelected)
	    {
		tvContact.setTextColor(Color.CYAN);
		tvContact2.setTextColor(Color.CYAN);
	    }
	    else
	    {
		// The balance is compared as text, so only the exact string 0 counts as empty. For
		// example, 150 gives green numbers for every channel, while 0 falls through to the
		// per-channel trial check.
		if ( !auth.getBalance().equals("0"))
		{
		    // Доступны все каналы
		    tvContact.setTextColor(Color.GREEN);
		    tvContact2.setTextColor(Color.GRAY);
		}
		else
		{
		    if ( !entry.forTrial)
		    {
			    tvContact.setTextColor(Color.GRAY);
			    tvContact2.setTextColor(Color.GRAY);
		    }
		    else
		    {
			    // Доступны только пробные каналы
			    tvContact.setTextColor(Color.GREEN);
			    tvContact2.setTextColor(Color.GRAY);
		    }
		}
	    }
	    ImageView likeIcon = view.findViewById(R.id.likeicon);
	    if ( entry.islike)
		likeIcon.setImageResource(R.drawable.heart_on);
	    else
		likeIcon.setImageResource(R.drawable.heart_off);
	    ImageView picon = view.findViewById(R.id.smallpicon);
	    // The decoded bitmap is cached on the channel. Until then the icon is fetched off the main
	    // thread and shown in the row when it arrives. If loading fails, bm stays null and the
	    // next call tries again.
	    if ( entry.bm==null)
	    {
	      new Thread(new Runnable() {
		public void run() {
	        try {
			URL url = new URL(entry.icoUrl);
			InputStream input = url.openConnection().getInputStream();
			entry.bm = BitmapFactory.decodeStream(input);
			input.close();
			// The image is set through post because views may only be changed on the main thread.
			picon.post(new Runnable() { public void run() { picon.setImageBitmap(entry.bm); } });
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		}
	      }).start();
	    }
	    // This runs immediately on the calling thread. With no cached bitmap it sets a null image,
	    // and the background thread later posts the real one to the same picon view.
	    picon.setImageBitmap(entry.bm);
	}
        return view;
    }
    
    @Override
    public void onClick(View v) {
    }
    
    /**
     * Blocking download and decode, so it must run off the main thread. Any IOException, including
     * a malformed URL, returns null, and data that decodeStream cannot decode also returns null.
     */
    static public Bitmap getBitmapFromURL(String src) {
	    try {
	        URL url = new URL(src);
	        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
	        connection.setDoInput(true);
	        connection.connect();
	        InputStream input = connection.getInputStream();
	        Bitmap myBitmap = BitmapFactory.decodeStream(input);
	        input.close();
	        connection.disconnect();
	        return myBitmap;
	    } catch (IOException e) {
	        return null;
	    }
	}

}
