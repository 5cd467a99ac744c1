/*
 * Fields are public and set by whoever builds the list; isSelected starts false for every row.
 */
package tv.evdara.android;

/**
 * One row of the main menu lists (ItemAdapter). A filler row is an empty spacer that is hidden.
 */
public class tvmenuitem {
	public String name;
	public boolean isFiller;
	public boolean isSelected = false;

	public tvmenuitem(String name, boolean isFiller) {
		this.name = name;
		this.isFiller = isFiller;
	}
}
