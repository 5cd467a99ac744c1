/*
 * Plain holder for an audio track's stream and title, both starting as empty strings.
 */
package tv.evdara.other;

public class AudioTrack {
	public String stream;
	public String title;
	
	public AudioTrack() {
		super();
		stream = "";
		title = "";
	}
	

}
