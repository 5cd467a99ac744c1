/*
 * Holds the user's incoming messages in mailList and keeps the main menu and the mail icon in step
 * with it. Each refresh method fetches the incoming-message XML with HttpAsyncClient, parses it
 * with parseMail and replaces mailList whole. deleteMail, readMail and getFirstUnreadMail then
 * work on whatever the last fetch left. Refresh replies arrive later in callBack, and cached ones
 * are ignored.
 */
package tv.evdara.other;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import tv.evdara.android.MailDialog;
import tv.evdara.android.R;
import tv.evdara.android.VideoPlayerActivity;
import tv.evdara.utils.HttpAsyncClient;
import tv.evdara.utils.HttpCallback;

public class MailManager
{
	public VideoPlayerActivity ctx;
	/**
	 * Replaced, not updated in place, on each successful parse; deleteMail and readMail edit it
	 * locally.
	 */
	public ArrayList<Mail> mailList=new ArrayList<Mail>();
	private static final String TAG = "Mail";
	
	public MailManager(VideoPlayerActivity c)
	{
		ctx=c;
	}
	
	/**
	 * Stores the message unless mailList holds it already, then asks whether to open it. OK opens
	 * it, and Cancel shows the mail icon so it can be opened later. Dismissing by back or an
	 * outside tap runs neither button.
	 */
	public void addNewMail(final Mail mail)
	{
		// contains compares with Mail.equals; the dialog below is shown even when nothing is
		// added.
		if (!mailList.contains(mail))
			mailList.add(mail);
	    Log.v(TAG,"Поступило новое сообщение [диалог]");
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
	    builder.setMessage("Вам пришло новое сообщение. Просмотреть?")
	           .setCancelable(true)
	           .setPositiveButton(ctx.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() 
	           {
	               public void onClick(DialogInterface dialog, int id) 
	               {
	            	   viewMailDialog(mail);
	                   
	               }
	           })	           
	           .setNegativeButton(ctx.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() 
	           {
	               public void onClick(DialogInterface dialog, int id) 
	               {
	                    ctx.addMailIcon();
	               }
	           });
	    AlertDialog alert = builder.create();
	    alert.show();
	}
	
	public void viewMailDialog(Mail m)
	{
		final MailDialog d=new MailDialog(ctx,m);
		d.setContentView(R.layout.mail_dialog);
		d.show();
		d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}
	
	public void refreshMail()
	{
		HttpAsyncClient sad=new HttpAsyncClient(ctx,"Обновляется список передач...");
		sad.callBack=new HttpCallback()
		{
			@Override
			public void Prepare() 
			{
				
			}
			
			@Override
			public void callBack(String result,boolean gettedFromCache)
			{
			   // Only fresh network replies are used; a cached reply changes nothing.
			   if (!gettedFromCache)
			   {
			   	Log.v(TAG,"Result="+result);
					try
				{
			     // The assignment happens only after the whole parse succeeds, so an exception
			     // leaves mailList and the menu unchanged.
			     mailList=parseMail(result);
			     // The menu's list is refilled in mailList order and the adapter reattached so the
			     // rows redraw.
			     ctx.mainMenu.mailList.clear();
						for (int i=0;i<mailList.size();i++)
						{
					 	ctx.mainMenu.mailList.add(mailList.get(i));
						}
						ctx.mainMenu.rlv.setAdapter(ctx.mainMenu.mailAdapter);
						ctx.mainMenu.mailAdapter.notifyDataSetChanged();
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
			}
		};
		String url=VideoPlayerActivity.getServer()+"appsrvr/v1/?get=messages&lang=xml&act=get&filter=incoming";
		sad.execute(url);
	}
	

	public void refreshNewMail()
	{
		HttpAsyncClient sad=new HttpAsyncClient(ctx,"Обновляется список передач...");
		sad.callBack=new HttpCallback()
		{
			@Override
			public void Prepare() 
			{
				
			}
			
			@Override
			public void callBack(String result,boolean gettedFromCache)
			{
			   if (!gettedFromCache)
			   {
			   	Log.v(TAG,"Result="+result);
				try
				{
			     mailList=parseMail(result);
			     // Only the first message is offered, read or not; it is already in the new
			     // mailList, so addNewMail does not add it twice.
			     if (mailList.size()>0)
			     {
					addNewMail(mailList.get(0));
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
			}

		};
		String url=VideoPlayerActivity.getServer()+"appsrvr/v1/?get=messages&lang=xml&act=get&filter=incoming";
		sad.execute(url);
	}
	

	/**
	 * Expects a messages element holding message elements, each with id, fromLogin, time, readed
	 * and a nested message for the text, e.g.
	 * <message><id>7</id><message>Hi</message><readed>0</readed></message>. Entries come back in
	 * document order; from, to and toLogin are recognized but set nothing.
	 */
	public ArrayList<Mail> parseMail(String xml) throws XmlPullParserException, IOException
	{       
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();		
		ArrayList<Mail> mailArray= new ArrayList<Mail>();
		
		// Emptied at each start tag, so at an end tag it holds only the text read since the latest
		// start tag.
		String buf="";
		// End tags are dispatched on this last opened field, not on the closing tag's own name.
		String lastTag="";
		Mail mail=new Mail();
		// 0 outside a message, 1 inside an outer message, 2 inside its nested text.
		int isBody=0;
		Date df;
		long dv;
		SimpleDateFormat sdf;
		
		factory.setNamespaceAware(true); 
		XmlPullParser xpp = factory.newPullParser(); 
		xpp.setInput(new StringReader(xml));
		int eventType = xpp.getEventType();

		while (eventType != XmlPullParser.END_DOCUMENT) 
		{ 
			String tagName=xpp.getName(); 
			if (eventType == XmlPullParser.START_TAG)
			{  
				buf="";
				if(tagName.equals("messages")) 
				{
				}
				else
				if(tagName.equals("message") && isBody==0) 
				{	
					mail=new Mail();
					isBody=1;
				}
				else
				if(tagName.equals("id")) 
				{	
					lastTag="id";
				}
				else
				if(tagName.equals("fromLogin")) 
				{	
					lastTag="fromLogin";
				}	
				else
				if(tagName.equals("from")) 
				{	
					lastTag="from";
				}
				else
				if(tagName.equals("to")) 
				{	
					lastTag="to";
				}
				else
				if(tagName.equals("toLogin")) 
				{	
					lastTag="toLogin";
				}
				else
				if(tagName.equals("time")) 
				{	
					lastTag="time";
				}
				else
				if(tagName.equals("message") && isBody==1) 
				{	
					lastTag="message";
					isBody=2;
				}
				else
				if(tagName.equals("readed")) 
				{	
					lastTag="readed";
				}


			} 
			else 
			if (eventType == XmlPullParser.END_TAG) 
			{ 
				// Closing the list sets no field. Closing the outer message, with isBody at 1,
				// completes the entry. The inner one arrives with isBody at 2 and is handled below.
				if(tagName.equals("messages")) 
				{
				}
				else
				if(tagName.equals("message") && isBody==1) 
				{
					// An entry joins the result only when its outer element closes.
					mailArray.add(mail);
					isBody=0;
				}
				else
				if (lastTag.equals("id")) 
				{
					mail.id=buf;
				}
				else
				if (lastTag.equals("fromLogin")) 
				{
					Log.v(TAG,"zapis :"+buf);
					
					mail.from=buf;
				}
				else	
				if (lastTag.equals("time")) 
				{
					// time is in epoch seconds: 86400 becomes 86400000 ms, shown as 02.01.1970
					// when the device zone is UTC. A non-numeric value throws
					// NumberFormatException out of parseMail.
					dv = Long.valueOf(buf)*1000;
					df = new Date(dv);
					sdf=new SimpleDateFormat("dd.MM.yyyy");
					mail.date=sdf.format(df);
				}
				else
				if (lastTag.equals("message") && isBody==2) 
				{
					isBody=1;
					mail.text=buf;
				}
				else
				if (lastTag.equals("readed")) 
				{
					// Only the exact text 0 means unread; any other value, even empty, means read.
					if (buf.equals("0"))
					{
						mail.readed=false;
					}
					else
					{
						mail.readed=true;
					}
				}
			}
			else 
			if (eventType == XmlPullParser.TEXT)
			{ 
				// Text may come in several events, so pieces are appended.
				buf=buf + xpp.getText(); 
			} 
			eventType = xpp.next();
		}
		return mailArray;
}

	public void deleteMail(String id)
	{
		// Removes every entry with the id; i-- rechecks the slot the next element shifted into.
		// For ids a,b,b,c and id b, both b entries go. Only the local list changes; no request is
		// sent.
		for (int i=0;i<mailList.size();i++)
		{
			if (TextUtils.equals(mailList.get(i).id,id))
			{
				mailList.remove(i);
				i--;
			}
		}
		
		ctx.mainMenu.mailList.clear();
		for (int i=0;i<mailList.size();i++)
		{
			ctx.mainMenu.mailList.add(mailList.get(i));
		}
		
		if (ctx.mainMenu!=null && ctx.mainMenu.mailAdapter!=null)
		{
		ctx.mainMenu.rlv.setAdapter(ctx.mainMenu.mailAdapter);
		ctx.mainMenu.mailAdapter.notifyDataSetChanged();
		}
		
		
	}
	
	public void readMail(String id)
	{
		// TextUtils.equals is null-safe, and every entry with the id is marked.
		for (int i=0;i<mailList.size();i++)
		{
			if (TextUtils.equals(mailList.get(i).id,id))
			{
				mailList.get(i).readed=true;
			}
		}
		
		// The icon is removed only if nothing is still unread; it is never added here.
		boolean isUnread=false;
		for (int i=0;i<mailList.size();i++)
		{
			if (!mailList.get(i).readed)
			{
				Log.v(TAG,"READED!!!");
				isUnread=true;
			}
		}
		
		if (!isUnread)
		{
			ctx.removeMailIcon();
		}
		
		// The server is told after local state has changed, and its reply is ignored, so a failed
		// request is not undone.
		HttpAsyncClient sad=new HttpAsyncClient(ctx,"Обновляется список передач...");
		sad.callBack=new HttpCallback()
		{
			@Override
			public void Prepare() 
			{
				
			}
			
			@Override
			public void callBack(String result,boolean gettedFromCache)
			{
				
			}

		};
		String url=VideoPlayerActivity.getServer()+"appsrvr/v1/?get=messages&lang=xml&act=read&mid="+id;
		Log.v(TAG,"Read url = "+url);
		sad.execute(url);
	}
	

	public void sendMessage(final Mail mail)
	{
		HttpAsyncClient sad=new HttpAsyncClient(ctx,"Обновляется список передач...");
		sad.callBack=new HttpCallback()
		{
			@Override
			public void Prepare() 
			{
				
			}
			
			@Override
			public void callBack(String result,boolean gettedFromCache)
			{
			
			}

		};
		// Both values go through encodeParam; the receiver comes from mail.from.
		String url=VideoPlayerActivity.getServer()+"appsrvr/v1/?get=messages&lang=xml&act=send&text="+encodeParam(mail.text)+"&receiver="+encodeParam(mail.from);
		Log.v(TAG,"Write url = "+url);
		sad.execute(url);
	}

	/**
	 * null becomes the text null before encoding. URLEncoder uses form encoding, so hi there
	 * becomes hi+there; UTF-8 is required on every Java platform, so the unencoded fallback is not
	 * expected to run.
	 */
	private static String encodeParam(String value)
	{
		String s=String.valueOf(value);
		try
		{
			return URLEncoder.encode(s,"UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			return s;
		}
	}

	/**
	 * First unread entry in list order, or null when the list is empty or all are read.
	 */
	public Mail getFirstUnreadMail()
	{
		Log.v(TAG,"GetFirstUnread");
		for (int i=0;i<mailList.size();i++)
		{
			if (!mailList.get(i).readed)
			{
				return mailList.get(i);
			}
		}
		return null;
	}
	
	public void refreshUnreadMail()
	{
		HttpAsyncClient sad=new HttpAsyncClient(ctx,"Обновляется список передач...");
		sad.callBack=new HttpCallback()
		{
			@Override
			public void Prepare() 
			{
				
			}
			
			@Override
			public void callBack(String result,boolean gettedFromCache)
			{
			   if (!gettedFromCache)
			   {
			   	Log.v(TAG,"Result="+result);
				try
				{
			     mailList=parseMail(result);

			     // Shows the icon when any parsed message is unread; if all are read the icon is
			     // left as it was.
			     for (int i=0;i<mailList.size();i++)
			     {
			    	if (!mailList.get(i).readed)
			    	{
			    		ctx.addMailIcon();
			    		break;
			    	}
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
			}

		};
		String url=VideoPlayerActivity.getServer()+"appsrvr/v1/?get=messages&lang=xml&act=get&filter=incoming";
		sad.execute(url);
	}
	
}
