/*
 * Plain holder for a mail message: unread by default, with id, sender, text and date starting as
 * empty strings.
 */
package tv.evdara.other;

public class Mail {
	public boolean readed;
	public String id;
	public String from;
	public String text;
	public String date;
	
	public Mail() {
		super();
		readed = false;
		id = "";
		from = "";
		text = "";
		date = "";
	}


}
