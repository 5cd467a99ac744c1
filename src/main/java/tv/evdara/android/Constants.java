/*
 * Holds one mutable static string, API_ID, shared across the package.
 */
package tv.evdara.android;

public class Constants {
	public static String API_ID = "YOUR_API_ID";
}
