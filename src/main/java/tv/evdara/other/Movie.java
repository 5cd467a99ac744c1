/*
 * Plain data holder for one movie's catalog entry, with values kept as strings except the flags
 * and lists.
 */
package tv.evdara.other;

import java.util.ArrayList;

public class Movie 
{
	public String id="";
	public String refmovieid="";
	public String moviename="";
	public String originalname="";
	public String country="";	
	public boolean forTrial=true;	
	
	public String price="";
	
	/**
	 * year starts as 1970 and the text fields above as empty strings, while the fields below
	 * without initializers start as null.
	 */
	public String year="1970";
	public String poster="";
	public String serie="";
	public String season="";
	public String thumb="";
	public String director="";
	
	
	public Movie()
	{
		
	}
	
	public String description;
	public String rating;
	public String star;
	public ArrayList<String> horizontalposters;
	public ArrayList<String> verticalposters;
	public String genre;
	public String agelimit;
	public String runtime;
	public String language;
	public String trailer;
	public String url;
	public String soundquality;
	public String soundchannels;
	public String studio;
	public ArrayList<AudioTrack> audiotracks;
	public String resolution;
	public String aspectratio;
	public ArrayList<Subtitle> subtitles;
	public ArrayList<Cast> casts;	
	public String writer;
		
	public String hash;
	
	/**
	 * files is the only list created up front; horizontalposters, verticalposters, audiotracks,
	 * subtitles and casts must be assigned before use.
	 */
	public ArrayList<movieFile> files=new ArrayList<movieFile>();
	
	public boolean haschilds=false;
	
	public String lastplayedposition="";
	
	public boolean ilike=false;
}
