/*
 * A single mutable static holding an application id, which any code can read or reassign.
 */
package tv.evdara.utils;

public class Constants {
	public static String API_ID = "YOUR_APP_ID";
}
