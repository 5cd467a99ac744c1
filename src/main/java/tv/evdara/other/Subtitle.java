/*
 * A plain bean with no checks; both fields stay null until they are set.
 */
package tv.evdara.other;

/**
 * A movie's subtitle track: its shown title and the address of its file.
 */
public class Subtitle {
	private String title;
	private String url;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
