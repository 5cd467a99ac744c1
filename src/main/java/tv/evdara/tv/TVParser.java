/*
 * Turns XML strings into TV and video-on-demand objects with a pull parser: live channels with a
 * current and next programme, a programme schedule, categories, genres, search results, countries
 * and a full movie record, plus one routine that writes categories and channels into the database.
 * Every method runs the same loop, pulling events until END_DOCUMENT, clearing a text buffer at
 * each start tag, appending text events to it, and copying the buffer into a field of the object
 * being built when an end tag closes. Start tags create new objects or set context flags, so what
 * an end tag means depends on which start tags came before it. Parser and I/O errors propagate to
 * the caller, and time fields are read with Long.parseLong, so bad numeric text throws
 * NumberFormatException.
 */
package tv.evdara.tv;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import tv.evdara.db.TvDataSource;
import tv.evdara.other.AudioTrack;
import tv.evdara.other.Cast;
import tv.evdara.other.Movie;
import tv.evdara.other.Subtitle;
import tv.evdara.other.movieFile;

/**
 * Keeps no parsing state between calls apart from two fields: tvds, set by parsePackEPGInfoIntoDB,
 * and chan, replaced at each channel start tag in parseTVProgramms.
 */
public class TVParser {
	/**
	 * Database handle obtained from TvDataSource.getDB in parsePackEPGInfoIntoDB; the other
	 * methods do not read it.
	 */
	private TvDataSource tvds;
	private static final String TAG = "Parser";
	/**
	 * Channel being filled by parseTVProgramms. As a field it keeps the last channel after that
	 * method returns, and channel-level end tags seen before any channel start tag write into
	 * whatever it held before, which is null on a fresh parser.
	 */
	private tvchannel chan;

	
	/**
	 * Builds one tvchannel per channel element and attaches up to two of its programmes as current
	 * and next. The list is in document order, and a channel is added only when its closing tag is
	 * reached and its id and name pass the check there.
	 */
	public ArrayList<tvchannel> parseTVChannels(String xml) throws XmlPullParserException, IOException{

		Log.d(TAG, "parseTVChannels xml = " + xml);
		ArrayList<tvchannel> channels=new ArrayList<tvchannel>();
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
	    factory.setNamespaceAware(true);
	    
	    // The raw offset leaves out daylight saving and integer division truncates it to whole
	    // hours toward zero: +5:30 gives 5 and -3:30 gives -3.
	    Calendar c = Calendar.getInstance();
	    TimeZone tz = c.getTimeZone();

	    // получаем смещение в часах
	    int timezone = tz.getRawOffset() / 1000 / 60 / 60 ;
	    
	    XmlPullParser xpp = factory.newPullParser();
	    int eventType = 0;
	    // Text collected since the most recent start tag. It is not cleared at end tags, so a
	    // parent's end tag sees its last child's text plus any text after it.
	    String buf = "";
	    // Starts as an empty channel so that end tags met before any channel element have an
	    // object to write into.
	    tvchannel channel = new tvchannel("","");
	    tvprogramm programme = null;
	    // True between a programm start and end tag, so that an id inside a programme is not taken
	    // as the channel id.
	    boolean programmParseFlag = false;
	    
	    xpp.setInput(new StringReader(xml));
	    
	    // Before the first next() the event is START_DOCUMENT, which the switch ignores.
	    eventType = xpp.getEventType();
	    
	    // Each pass handles the current event and then advances with next(); the loop ends only at
	    // END_DOCUMENT or when the parser throws.
	    while (eventType != XmlPullParser.END_DOCUMENT) {
	        switch(eventType) {

	            case XmlPullParser.START_DOCUMENT:
	                break;
	            case XmlPullParser.START_TAG:
	            	buf = "";
	            	// A new channel also gets a fresh programme and a null soundtrack, so nothing
	            	// from the previous channel carries over.
	            	if(xpp.getName().equals("channel")){
	            		channel = new tvchannel ("","");
	            		channel.soundtrack=null;
	            		programme = new tvprogramm("",0,0);
	            	}
	            	if(xpp.getName().equals("programm")){
	            		programmParseFlag = true;
	            	}
	            	// Both programm and epg starts replace programme, so title, start and end
	            	// write into a new object; epg does not set programmParseFlag.
	            	if(xpp.getName().equals("programm")||xpp.getName().equals("epg")){
	            		programme=new tvprogramm("",0,0);
	                }
	            	// soundtrack stays null unless this element appears, in which case it becomes
	            	// an empty list.
	            	if(xpp.getName().equals("ch-soundtracks")){
	            		channel.soundtrack=new ArrayList<>();
	                }
	            	
	                    
	                break;
	            case XmlPullParser.END_TAG:
	            	String _tag = xpp.getName();
	            	// An id outside a programme is the channel id; an id inside programm matches
	            	// none of the later branches and is dropped.
	            	if (_tag.equals("id")&&!programmParseFlag){
	            		channel.id = buf;
	            	}
	            	else if (_tag.equals("name")){
	                    channel.name = buf;
	                }
	            	else if (_tag.equals("nomer")){
	                    channel.number = buf;
	                }
	            	else if (_tag.equals("source")){
	                    channel.streamURL = buf;
	                }
	            	else if (_tag.equals("frame")){
	                    channel.frameUrl = buf;
	                }
	            	
	            	else if (_tag.equals("like")){
	                    // Only the exact text 1 marks the channel as liked; any other text,
	                    // including 1 with surrounding whitespace, gives false.
	                    channel.islike = buf.equals("1");
	                }
	            	else if (_tag.equals("icon")){
	                    channel.icoUrl = buf;
	                }
	            	else if (_tag.equals("catchuptime")){
	                    channel.catchuptime = buf;
	                }
	            	else if (_tag.equals("catchup")){
	                    // The catchup text is appended, unencoded, as the chcode query value of a
	                    // fixed playlist address.
	                    channel.catchup = "https://streams.example/plugins/m3u8/playlist.m3u8?chcode=" + buf;
	                }
	            	else if (_tag.equals("channel")) {
	            		if (channel.id != ""&&channel.name!="") {
	            			channels.add(channel);
	            		}
	                }
	            	else if (_tag.equals("title")) {
	            		// Only title guards against a null programme; programme is null until the
	            		// first channel, programm or epg start tag.
	            		if(programme!=null){
	            			programme.title = buf;
	            		}
	                }
	            	else if (_tag.equals("start")) {
	            		// Epoch seconds, plus the device offset in hours, minus 8 hours. With an
	            		// offset of 3 and buf 1000000, this gives 1000000 + 10800 - 28800 =
	            		// 982000. Non-numeric or empty text throws NumberFormatException out of
	            		// the method. programme is only null-checked for title, so start and end must
	            		// come after a channel, programm or epg start.
	            		programme.start = Long.parseLong(buf) + timezone * 60 * 60 - 60 * 60 * 8;
	                }
	            	else if (_tag.equals("end")) {
	                    // Shifted the same way as start, so end minus start is still the raw
	                    // duration in seconds.
	                    programme.end = Long.parseLong(buf) + timezone * 60 * 60 - 60 * 60 * 8;
	                }
	                else if (_tag.equals("description")) {
	                    programme.description = buf;
	                }
	                else if (_tag.equals("programm")) {
	                	programmParseFlag =false;
	                    // Only programmes with a title and a positive duration are kept. The first
	                    // becomes current and each later one overwrites next, so with three valid
	                    // programmes next ends up holding the third.
	                    if (programme.title != "" && programme.start < programme.end) {

	                        if (channel.current==null){
	                        	channel.current=programme;
	                        }
	                        else{
	                        	channel.next=programme;
	                        }
	                    }
	                }
	            	

	                break;
	            case XmlPullParser.TEXT:
	            	// Text can arrive in several TEXT events, so it is appended rather than
	            	// assigned.
	            	buf += xpp.getText();
	                break;

	            default:
	                break;
	        }
	        eventType = xpp.next();
	    }
		
		
		return channels;
	}
	

/**
 * Returns the document's programmes in order, keeping each one that has a title and ends after it
 * starts; channel tags meanwhile fill the chan field.
 */
public ArrayList<tvprogramm> parseTVProgramms(String xml) throws XmlPullParserException, IOException{
		
	    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
	    // Offset in whole hours from the raw zone offset, computed as in parseTVChannels, but here
	    // no 8-hour correction is applied afterwards.
	    Calendar c = Calendar.getInstance();
	    TimeZone tz = c.getTimeZone();

	    // получаем смещение в часах
	    int timezone = tz.getRawOffset() / 1000 / 60 / 60 ;
	    
		ArrayList<tvprogramm> tvProgrammArray = new ArrayList<tvprogramm>();
		    factory.setNamespaceAware(true);
		    XmlPullParser xpp = factory.newPullParser();
		    int eventType = 0;
		    String buf ="";
		    // Starts non-null so that end tags met before the first programm start have an object
		    // to write into.
		    tvprogramm programme = new tvprogramm("",0,0);
		    Date mDate;
		    xpp.setInput(new StringReader(xml));
		    
		    eventType = xpp.getEventType();
		    while (eventType != XmlPullParser.END_DOCUMENT) {
		        switch(eventType) {

		            case XmlPullParser.START_DOCUMENT:
		                break;
		            case XmlPullParser.START_TAG:
		            	buf="";
		            	if(xpp.getName().equals("programm")){
		            		programme = new tvprogramm("",0,0);
		            	}
		            	// chan is rebuilt here and filled by the channel end tags below; the
		            	// returned list holds only programmes.
		            	if(xpp.getName().equals("channel")){
		            		chan = new tvchannel ("","");
		            	}
		                break;
		            case XmlPullParser.END_TAG:
		            	String _tag=xpp.getName();
		            	if (_tag.equals("title")){
		                    programme.title = buf;
		                }
		            	else if (_tag.equals("start")){
		            		// start keeps epoch seconds plus the offset in hours: with an offset
		            		// of 2 and buf 1000, start is 1000 + 7200 = 8200. date, startTime and
		            		// startDate are built from the unshifted value instead.
		            		programme.start = Long.parseLong(buf)+timezone*60*60;

		            		// Seconds become milliseconds for Date, and SimpleDateFormat renders
		            		// it in the device default time zone, so the same buf shows different
		            		// clock times on devices in different zones.
		            		mDate = new Date(Long.parseLong(buf)*1000);
		            		programme.date = mDate;
		            		
		            		// One formatter per pattern: HH is the 24-hour clock and dd.MM is day,
		            		// then month.
		            		SimpleDateFormat sdfOutput = new SimpleDateFormat("HH:mm");
		            		programme.startTime = sdfOutput.format(mDate);
		            		sdfOutput = new SimpleDateFormat("dd.MM");
		            		programme.startDate = sdfOutput.format(mDate);
		            	}
		            	else if (_tag.equals("end")){
		            		// Shifted like start, so the start < end check below compares two
		            		// values with the same offset.
		            		programme.end = Long.parseLong(buf)+timezone*60*60;
		            		
		            		mDate = new Date(Long.parseLong(buf)*1000);
		            		SimpleDateFormat sdfOutput = new SimpleDateFormat("HH:mm");
		            		programme.endTime = sdfOutput.format(mDate);
		            	}
		            	else if (_tag.equals("description")){
		                    programme.description = buf;
		                }
		            	else if (_tag.equals("programm")) {
		            		// Programmes without a title or with end not after start are dropped.
		            		if (programme.title != ""&&programme.start < programme.end){
		            			tvProgrammArray.add(programme);
		            		}
		                }
		            	else if (_tag.equals("ch-cod")){
		            		chan.cod = buf;
		            	}
		            	else if(_tag.equals("name")){
		            		chan.name = buf;
		            	}
		            	else if(_tag.equals("catchup")){
		            		chan.catchup = buf;
		            	}
		            	else if(_tag.equals("nomer")){
		            		chan.number = buf;
		            	}
		            	else if (_tag.equals("ch-resolution")){
		            		chan.resolution = buf;
		            	}
		            	else if (_tag.equals("frame")){
		                    chan.frameUrl = buf;
		                }
		            	
		            	else if (_tag.equals("like")){
		                    chan.islike = buf.equals("1");
		                }
		            	else if (_tag.equals("id")&&xpp.getDepth()<4){
		            		chan.id = buf;
		            	}
		            	else if (_tag.equals("source")){
		                    chan.streamURL = buf;
		                }
		            	else if (_tag.equals("icon")){
		                    chan.icoUrl = buf;
		                }

		                break;
		            case XmlPullParser.TEXT:
		            	buf += xpp.getText();
		                break;

		            default:
		                break;
		        }
		        eventType = xpp.next();
		    }
		    
			
			return tvProgrammArray;
		}
	
	/**
	 * Builds a tvcategory for each category element from its id and name children, in document
	 * order.
	 */
	public ArrayList<tvcategory> parseCategories(String xml) throws XmlPullParserException, IOException{
		
		    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		    ArrayList<tvcategory> tvCatArray = new ArrayList <tvcategory>();
		    
		    Log.v("Parser","parse VOD Groups");

		    String buf ="";
		    factory.setNamespaceAware(true);
		    XmlPullParser xpp = factory.newPullParser();
		    xpp.setInput(new StringReader(xml));
		    int eventType = 0;
		    // tagname is the current element; lastTag records whether id or name started most
		    // recently and is never cleared.
		    String tagname = "";
		    String lastTag = "";
		    
		    eventType = xpp.getEventType();
		    tvcategory cat = new tvcategory("","");
		    while (eventType != XmlPullParser.END_DOCUMENT) {
		        switch(eventType) {

		            case XmlPullParser.START_DOCUMENT:
		                break;
		                
		            case XmlPullParser.START_TAG:
		            	
		            	buf = "";
		            	tagname = xpp.getName();
		            	
		            	// The root tvcategories start tag changes nothing, so lastTag keeps its
		            	// earlier value.
		            	if (!tagname.equals("tvcategories")){
		            		if(tagname.equals("category")){
		            			cat = new tvcategory("","");
		            		}
		            		else if(tagname.equals("id")){
		            			lastTag = "id";
		            		}
		            		else if(tagname.equals("name")){
		            			lastTag="name";
		            		}
		            	}

		                break;
		                
		            case XmlPullParser.END_TAG:
		            	tagname = xpp.getName();        	
		            	// Every end tag other than category writes buf into the field lastTag
		            	// names. For a category with id 5 and name News, the id end sets id to 5,
		            	// the name end sets name to News, and the category end adds the object.
		            	if (tagname.equals("category")){
		            		tvCatArray.add(cat);
		            	}
		            	else if (lastTag.equals("id")){
		            		cat.id = buf;
		            	}
		            	else if (lastTag.equals("name")){
		            		cat.name = buf;
		            	}
		            	
		                break;
		            case XmlPullParser.TEXT:
		                buf += xpp.getText();
		                break;

		            default:
		                break;
		        }
		        eventType = xpp.next();
		    }
			
			return tvCatArray;
		}
		
		/**
		 * Same scheme as parseCategories, but for genre elements under a genres root, producing
		 * tvcategory objects.
		 */
		public ArrayList<tvcategory> parseVODGroups(String xml) throws XmlPullParserException, IOException{
		
		    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		    ArrayList<tvcategory> tvCatArray = new ArrayList <tvcategory>();
		    
		    String buf ="";
		    factory.setNamespaceAware(true);
		    XmlPullParser xpp = factory.newPullParser();
		    xpp.setInput(new StringReader(xml));
		    int eventType = 0;
		    String tagname = "";
		    String lastTag = "";
		    
		    eventType = xpp.getEventType();
		    tvcategory cat = new tvcategory("","");
		    while (eventType != XmlPullParser.END_DOCUMENT) {
		        switch(eventType) {

		            case XmlPullParser.START_DOCUMENT:
		                break;
		                
		            case XmlPullParser.START_TAG:
		            	
		            	buf = "";
		            	tagname = xpp.getName();
		            	
		            	if (!tagname.equals("genres")){
		            		if(tagname.equals("genre")){
		            			cat = new tvcategory("","");
		            		}
		            		else if(tagname.equals("id")){
		            			lastTag = "id";
		            		}
		            		else if(tagname.equals("name")){
		            			lastTag="name";
		            		}
		            		else if(tagname.equals("not_movie_flag")){
		            			lastTag="not_movie_flag";
		            		}
		            	}

		                break;
		                
		            case XmlPullParser.END_TAG:
		            	tagname = xpp.getName();        	
		            	if (tagname.equals("genre")){
		            		Log.v("Parser", "new Cat with name "+cat.name);
		            		tvCatArray.add(cat);
		            	}
		            	else if (lastTag.equals("id")){
		            		cat.id = buf;
		            	}
		            	else if (lastTag.equals("name")){
		            		cat.name = buf;
		            		Log.v("Parser","!!!!!!new Name="+cat.name);
		            	}
		            	
		            	else if(lastTag.equals("not_movie_flag")){
		            	}
		            	
		            	
		                break;
		            case XmlPullParser.TEXT:
		                buf += xpp.getText();
		                break;

		            default:
		                break;
		        }
		        eventType = xpp.next();
		    }
			
			return tvCatArray;
		}
		
		/**
		 * Same scheme for a movies root: each movie element becomes a tvcategory that holds only
		 * its id and name.
		 */
		public ArrayList<tvcategory> parseVODSearch(String xml) throws XmlPullParserException, IOException{
		
		    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		    ArrayList<tvcategory> tvCatArray = new ArrayList <tvcategory>();
		    
		    String buf ="";
		    factory.setNamespaceAware(true);
		    XmlPullParser xpp = factory.newPullParser();
		    xpp.setInput(new StringReader(xml));
		    int eventType = 0;
		    String tagname = "";
		    String lastTag = "";
		    
		    eventType = xpp.getEventType();
		    tvcategory cat = new tvcategory("","");
		    while (eventType != XmlPullParser.END_DOCUMENT) {
		        switch(eventType) {

		            case XmlPullParser.START_DOCUMENT:
		                break;
		                
		            case XmlPullParser.START_TAG:
		            	
		            	buf = "";
		            	tagname = xpp.getName();
		            	
		            	if (!tagname.equals("movies")){
		            		if(tagname.equals("movie")){
		            			cat = new tvcategory("","");
		            		}
		            		else if(tagname.equals("id")){
		            			lastTag = "id";
		            		}
		            		else if(tagname.equals("name")){
		            			lastTag="name";
		            		}
		            		else if(tagname.equals("not_movie_flag")){
		            			lastTag="not_movie_flag";
		            		}
		            	}

		                break;
		                
		            case XmlPullParser.END_TAG:
		            	tagname = xpp.getName();        	
		            	if (tagname.equals("movie")){
		            		Log.v("Parser", "new Cat with name "+cat.name);
		            		tvCatArray.add(cat);
		            	}
		            	else if (lastTag.equals("id")){
		            		cat.id = buf;
		            	}
		            	else if (lastTag.equals("name")){
		            		cat.name = buf;
		            		Log.v("Parser","!!!!!!new Name="+cat.name);
		            	}
		            	
		            	else if(lastTag.equals("not_movie_flag")){
		            	}
		            	
		            	
		                break;
		            case XmlPullParser.TEXT:
		                buf += xpp.getText();
		                break;

		            default:
		                break;
		        }
		        eventType = xpp.next();
		    }
			
			return tvCatArray;
		}
		
		
		
		/**
		 * Builds one Movie from a movie element. Nested files, casts, subtitles, poster lists and
		 * audio tracks are gathered through context flags, and the cast list is reduced once
		 * parsing ends.
		 */
		public Movie parseMovie(String xml) throws XmlPullParserException, IOException{
			
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		    Movie movie = null;
		    factory.setNamespaceAware(true);
		    XmlPullParser xpp = factory.newPullParser();
		    int eventType = 0;
		    String buf ="";
		    String tagname ="";
		    // Flags mark which nested element is open; end tags check them to decide whether a
		    // name, url, id, title or price belongs to the movie or to a nested object.
		    boolean infile = false;
		    boolean incast = false;
		    boolean insubtitle = false;
		    	
		    boolean verticalPostersFlag = false;
		    boolean horizontalPostersFlag = false;
		    
		    boolean inlang = false;
		    
		    movieFile tempFile = null;
			AudioTrack audiotrack = null;
		    Cast tempCast = null;
		    Subtitle tempSubtitle = null;
		    
		    // Shared by both poster lists: each posters start tag creates a new list, which is
		    // handed to the movie when that element ends.
		    ArrayList <String> posters = null;
		    
		    
		    xpp.setInput(new StringReader(xml));
		    eventType = xpp.getEventType();
		    while (eventType != XmlPullParser.END_DOCUMENT) {
		        switch(eventType) {
		        	case XmlPullParser.START_DOCUMENT:
		            break;
		        
		        	case XmlPullParser.START_TAG:
		        	buf = "";
		            tagname = xpp.getName();
		            if(tagname.equals("movie")){
		            	movie = new Movie();
		            }
		            else if(tagname.equalsIgnoreCase("files")){
		            	movie.files=new ArrayList <movieFile>();
		            }
		            else if(tagname.equalsIgnoreCase("file")){
		            	tempFile = new movieFile();
		            	infile = true;
		            }
		            else if(tagname.equalsIgnoreCase("casts")){
		            	movie.casts= new ArrayList <Cast>();
		            }
		            else if(tagname.equalsIgnoreCase("subtitles")){
		            	movie.subtitles= new ArrayList <Subtitle>();
		            }
		            else if(tagname.equalsIgnoreCase("cast")){
		            	tempCast = new Cast();
		            	incast = true;
		            }
		            else if(tagname.equalsIgnoreCase("subtitle")){
		            	tempSubtitle = new Subtitle();
		            	insubtitle = true;
		            }
		            else if(tagname.equalsIgnoreCase("verticalposters")){
		            	posters = new ArrayList <String>();
		            	verticalPostersFlag = true;
		            }
		            else if(tagname.equalsIgnoreCase("horizontalposters")){
		            	posters = new ArrayList <String>();
		            	horizontalPostersFlag = true;
		            }
		            else if(tagname.equalsIgnoreCase("langs")){
		            	Log.v("VideoDialog", "Create AudioTracks");
		            	movie.audiotracks = new ArrayList <AudioTrack>();
		            	
		            }
		            else if(tagname.equalsIgnoreCase("lang")){
		            	audiotrack = new AudioTrack();
		            	inlang = true;
		            	Log.v("VideoDialog", "+LANG");
		            }
		            break;
		        
		        
		        
		        case XmlPullParser.END_TAG:
		            tagname = xpp.getName();
		            // Branch order decides who owns a name: the cast first, then the subtitle,
		            // then the movie itself when neither flag is set.
		            if(tagname.equals("name")&&incast){
		            	tempCast.name = buf;
		            	Log.v("SHOW", "Enter cast name = "+buf);
		            }
		            else if(tagname.equals("name")&&insubtitle){
		            	tempSubtitle.setTitle(buf);
		            	Log.v("SHOW", "Enter subtitle name = "+buf);
		            }
		            else if(tagname.equals("role")){
		            	tempCast.role = buf;
		            }
		            else if(tagname.equals("name")&&!incast&&!insubtitle){
		            	Log.v("SHOW", "Enter name = "+buf);
		            	movie.moviename = buf;
		            }
		            else if(tagname.equals("movie")){
		            	// nothing to store when the movie element closes
		            }
		            else if(tagname.equals("originalname")){
		            	movie.originalname = buf;
		            }
		            else if(tagname.equals("country")){
		            	movie.country = buf;
		            }
		            else if(tagname.equals("year")){
		            	movie.year = buf;
		            }
		            else if(tagname.equals("id")&&xpp.getDepth()<4){
		            	movie.id = buf;
		            }
		            else if(tagname.equals("id")&&!infile){
		            	movie.refmovieid = buf;
		            }
		            else if(tagname.equals("runtime")){
		            	movie.runtime = buf;
		            }
		            else if(tagname.equals("like")){
		            	movie.ilike = buf.equalsIgnoreCase("1");
		            }
		            else if(tagname.equals("lastplayedposition")){

		            	movie.lastplayedposition = buf;
		            }
		            else if(tagname.equals("trailer")){
		            	movie.trailer = buf;
		            }
		            else if(tagname.equals("price")&&infile){
		            	tempFile.price = buf;
		            }
		            else if(tagname.equals("forTrial")){
		            	if(buf.equals("0")){
		            		Log.v("TRIAL", "false");
		            		movie.forTrial = false;
		            	}
		            }
		            else if(tagname.equals("format")&&infile){
		            	tempFile.format = buf;
		            }
		            else if(tagname.equals("file")&&infile){
		            	movie.files.add(tempFile);
		            	infile = false;
		            }
		            else if(tagname.equals("cast")&&incast){
		            	movie.casts.add(tempCast);
		            	incast = false;
		            }
		            else if(tagname.equals("subtitle")&&insubtitle){
		            	movie.subtitles.add(tempSubtitle);
		            	insubtitle = false;
		            }
		            else if(tagname.equals("url")&&infile){
		            	tempFile.url = buf;
		            }
		            else if(tagname.equals("url")&&insubtitle){
		            	tempSubtitle.setUrl(buf);
		            }
		            else if(tagname.equals("id")&&infile){
		            	tempFile.fid = buf;
		            }
		            else if(tagname.equals("soundquality")&&infile){
		            	tempFile.soundquality = buf;
		            }
		            else if(tagname.equals("soundchannels")&&infile){
		            	tempFile.soundchannels = buf;
		            }
		            else if(tagname.equals("title")&&infile){
		            	tempFile.video = buf;
		            }
		            else if(tagname.equals("rating")){
		            	movie.rating = buf;
		            }
		            else if(tagname.equals("director")){
		            	movie.director = buf;
		            }
		            else if(tagname.equals("writer")){
		            	movie.writer = buf;
		            }
		            else if(tagname.equals("star")){
		            	movie.star = buf;
		            }
		            else if(tagname.equals("studio")){
		            	movie.studio = buf;
		            }
		            else if(tagname.equals("language")){
		            	movie.language = buf;
		            }
		            else if(tagname.equals("genre")){
		            	movie.genre = buf;
		            }
		            else if(tagname.equals("price")){
		            	movie.price = buf;
		            }
		            else if(tagname.equals("description")){
		            	movie.description = buf;
		            }
		            else if(tagname.equals("resolution")){
		            	movie.resolution = buf;
		            }
		            else if(tagname.equals("soundquality")){
		            	movie.soundquality = buf;
		            }
		            else if(tagname.equals("soundchannels")){
		            	movie.soundchannels = buf;
		            }
		            else if(tagname.equals("aspectratio")){
		            	movie.aspectratio = buf;
		            }
		            else if(tagname.equals("season")){
		            	movie.season = buf;
		            }
		            
		            else if(tagname.equals("serie")){
		            	movie.serie = buf;
		            }
		            else if(tagname.equals("hash")){
		            	movie.hash = buf;
		            }
		            else if(tagname.equals("url")&&!insubtitle){
		            	if(verticalPostersFlag){
		            		movie.poster = buf;
		            		posters.add(buf);
		            	}
		            	if(horizontalPostersFlag){
		            		posters.add(buf);
		            	}
		            	
		            }
		            else if(tagname.equals("agelimit")){
		            	movie.agelimit = buf;
		            }
		            else if(tagname.equals("verticalposters")){
		            	// The list is handed over by reference, and posters is replaced at the
		            	// next posters start, so the vertical and horizontal lists stay separate.
		            	movie.verticalposters = posters;
		            	verticalPostersFlag = false;
		            }
		            else if(tagname.equals("horizontalposters")){
		            	movie.horizontalposters = posters;
		            	horizontalPostersFlag = false;
		            }
		            else if(tagname.equalsIgnoreCase("lang")){
		            	inlang = false; 
		            	movie.audiotracks.add(audiotrack);
		            	Log.v("VideoDialog", "-LANG");
		            	
		            }
		            else if(tagname.equalsIgnoreCase("stream")&&inlang){
		            	audiotrack.stream = buf;
		            	Log.v("VideoDialog", "+STREAM");
		            }
		            else if(tagname.equalsIgnoreCase("title")&&inlang){
		            	audiotrack.title = buf;
		            	Log.v("VideoDialog", "+TITLE "+audiotrack.title);
		            }
		            
		            
		            
		            break;
		        case XmlPullParser.TEXT:
		            buf += xpp.getText();
		            break;

		        default:
		        	break;
		    }
		    eventType = xpp.next();
		}
		    
		// The last cast whose role equals the first literal becomes the director, replacing any
		// director tag. If no movie element occurred, movie is still null here and this check
		// throws NullPointerException.
		if (movie.casts!=null){
			for (int i=0;i<movie.casts.size();i++){
		    	if(movie.casts.get(i).role.equals("Режиссер")){
		    		movie.director = movie.casts.get(i).name;
		    	}
			}
			// The new list keeps matching casts in their order; every other role is dropped,
			// including the entries used for the director above.
			ArrayList<Cast> newCasts = new ArrayList<Cast>();

		    for (int i=0;i<movie.casts.size();i++){
		    	if(movie.casts.get(i).role.equals("Актеры")){
		    		newCasts.add(movie.casts.get(i));
		    	}
		    }
		    
		    movie.casts = newCasts;
		}
		return movie;
			
	}
	/**
	 * Writes categories and channels straight to the database instead of returning them. MODE 0
	 * fills categories, 1 fills a channel, and 2 holds from a programm start to its end so that
	 * the programm's id and name tags do not touch the channel.
	 */
	public void parsePackEPGInfoIntoDB(String xml, Context context) throws XmlPullParserException, IOException {
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		// Starting at 0 means category ids and names are captured until the first channel start
		// tag.
		int MODE = 0;
		// Stored in the tvds field, so the handle outlives this call.
		tvds = TvDataSource.getDB(context);
		Log.v(TAG, "Start New Parser");
		String buf ="";
		factory.setNamespaceAware(true);
		XmlPullParser xpp = factory.newPullParser();
		xpp.setInput(new StringReader(xml));
		int eventType = 0;
		String tagname = "";
		String lastTag = "";
		eventType = xpp.getEventType();
		tvcategory cat = new tvcategory("","");
		tvchannel ch = new tvchannel("","");

		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch(eventType) {

				case XmlPullParser.START_TAG:
					buf = "";
					tagname = xpp.getName();

					// Only the root is skipped here; id and name inside channels also set lastTag
					// through this branch, and MODE later decides whether they fill cat or ch.
					if (!tagname.equals("tvcategories")){
						if(tagname.equals("category")){
							lastTag = "category";
							cat = new tvcategory("","");
						}
						else if(tagname.equals("id")){
							lastTag = "id";
						}
						else if(tagname.equals("name")){
							lastTag="name";
						}
					}

					// A channel start begins a new channel and switches to MODE 1; the other
					// branches only record the tag name for the end-tag dispatch.
					if (tagname.equals("channel")){
						lastTag = "channel";
						ch = new tvchannel("","");
						MODE=1;
					}
					else if(tagname.equals("nomer")){
						lastTag="nomer";
					}
					else if(tagname.equals("source")){
						lastTag="source";
					}
					else if(tagname.equals("frame")){
						lastTag="frame";
					}
					else if(tagname.equals("like")){
						lastTag="like";
					}
					else if(tagname.equals("icon")){
						lastTag="icon";
					}
					else if(tagname.equals("catchup")){
						lastTag="catchup";
					}
					else if (tagname.equals("programm")){
						MODE=2;
					}
					else if (tagname.equals("epg")){
						lastTag="epg";
					}
					break;

				case XmlPullParser.END_TAG:
					tagname = xpp.getName();
					// A category end writes the group right away, whatever MODE is.
					if (tagname.equals("category")){
						Log.v(TAG, "Add new cat:"+cat.name);
						tvds.addChannelGroup(cat);
					}
					else if (lastTag.equals("id") && MODE == 0){
						Log.v(TAG,"new ID!==");
						cat.id = buf;
					}
					else if (lastTag.equals("name") && MODE == 0){
						cat.name = buf;
					}
					else if (tagname.equals("epg") && MODE == 1 ){
						Log.v(TAG,"Add new channel:"+ch.name+"#### "+ch.number);
						tvds.addChannel(ch, "all");
						MODE = 0;
					}
					else if (lastTag.equals("id") && MODE == 1){
						ch.id = buf;
					}
					else if (lastTag.equals("name") && MODE == 1){
						Log.v(TAG,"Name=================!!!!!!"+buf);
						ch.name = buf;
					}
					else if (lastTag.equals("nomer") && MODE == 1){
						ch.number = buf;
					}
					else if (lastTag.equals("source") && MODE == 1){
						ch.streamURL = buf;
					}
					else if (lastTag.equals("frame") && MODE == 1){
						ch.frameUrl = buf;
					}
					else if (lastTag.equals("like") && MODE == 1){
						ch.islike = buf.equals("1");
					}
					else if (lastTag.equals("icon") && MODE == 1){
						ch.icoUrl = buf;
					}
					else if (lastTag.equals("catchup") && MODE == 1){
						ch.catchup = buf;
					}
					else if (tagname.equals("programm")){
						Log.v(TAG, "Add new programm - NULL");
						MODE =1;
					}

					break;
				case XmlPullParser.TEXT:
					buf += xpp.getText();
					break;

				default:
					break;
			}
			eventType = xpp.next();
		}
		Log.v(TAG,"Vse");
		// These two calls run only after the whole document has been read; if parsing throws,
		// neither runs.
		tvds.changeReadWriteDatabase();
		tvds.recordUpdateEnd();
	}
	
	/**
	 * Same scheme as parseCategories for a countries root, producing Country objects from id and
	 * name.
	 */
	public ArrayList<Country> parseCountries(String xml) throws XmlPullParserException, IOException{
		
	    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
	    ArrayList<Country> countryArray = new ArrayList <Country>();
	    
	    String buf ="";
	    factory.setNamespaceAware(true);
	    XmlPullParser xpp = factory.newPullParser();
	    xpp.setInput(new StringReader(xml));

	    int eventType = 0;
	    String tagname = "";
	    String lastTag = "";
	    
	    eventType = xpp.getEventType();
	    Country cat = new Country();
	    while (eventType != XmlPullParser.END_DOCUMENT) {
	        switch(eventType) {

	            case XmlPullParser.START_DOCUMENT:
	                break;
	                
	            case XmlPullParser.START_TAG:
	            	
	            	buf = "";
	            	tagname = xpp.getName();
	            	
	            	if (!tagname.equals("countries")){
	            		if(tagname.equals("country")){
	            			cat = new Country();
	            		}
	            		else if(tagname.equals("id")){
	            			lastTag = "id";
	            		}
	            		else if(tagname.equals("name")){
	            			lastTag="name";
	            		}
	            	}

	                break;
	                
	            case XmlPullParser.END_TAG:
	            	tagname = xpp.getName();        	
	            	// The country is added at its end tag; every other end tag writes buf into the
	            	// field lastTag names.
	            	if (tagname.equals("country")){
	            		countryArray.add(cat);
	            	}
	            	else if (lastTag.equals("id")){
	            		cat.id = buf;
	            	}
	            	else if (lastTag.equals("name")){
	            		cat.name = buf;
	            	}
	            	
	                break;
	            case XmlPullParser.TEXT:
	                buf += xpp.getText();
	                break;

	            default:
	                break;
	        }
	        eventType = xpp.next();
	    }
		
		return countryArray;
	}
	

}
