/*
 * Holds one channel's identity, stream and icon addresses, current and next programmes, and
 * display flags. The constructor sets the strings it assigns to empty and forTrial to true, so a
 * channel counts as a trial channel until a caller changes it.
 */
package tv.evdara.tv;

import android.graphics.Bitmap;

import java.util.ArrayList;

public class tvchannel 
{
        public boolean epgFragment = false;	
    
        public tvchannel(String _id, String _name)
        {
                id = _id;
                name = _name;
		catchup="";
		icoUrl="";
		streamURL="";
		frameUrl="";
		cod="";
		number="";
		current=null;
		next=null;
		bm=null;
		islike=false;
		resolution="";
		forTrial=true;
		catchuptime="";
		isSelected = false;
        }
        public String id;
        public String name;
        public tvprogramm current;
        public tvprogramm next;
        public String catchup;
        public String streamURL;
        public String icoUrl;
        public String cod;
        public String number;
        public String resolution;
        public boolean isSelected;
        public Bitmap bm;
        public boolean islike;
        public boolean forTrial;
	public String catchuptime;
	ArrayList<String> soundtrack;
	/**
	 * Rewind is allowed unless catchuptime is empty or exactly 0; for example, 3 allows it.
	 */
	public boolean getAllowRewind() 
	{
	    return !catchuptime.equals("") && !catchuptime.equals("0");
	}
	public String frameUrl; 
}
