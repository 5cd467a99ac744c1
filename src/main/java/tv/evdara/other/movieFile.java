/*
 * One file of a movie, with its link, price, id and video and sound descriptions.
 */
package tv.evdara.other;

import java.util.ArrayList;

public class movieFile 
{
	
public String url="";	
public String price="";
public String fid="";
public String video="";
public ArrayList<String> sounds=new ArrayList<String>();	
public String soundchannels;
public String soundquality;
public String format;

public movieFile()
{
	
}

/**
 * Bought means url is non-empty.
 */
public boolean bought()
{
	if (url.isEmpty())
	{
		return false;
	}
	else
	{
		return true;
	}
}
	
/**
 * Joins video and sounds with spaces, e.g. HD with RU, EN gives HD RU EN.
 */
public String getName()
{
	String r=video;
	for (int i=0;i<sounds.size();i++)
	{
		r=r+" "+sounds.get(i);
	}
	return r;
}	
}
