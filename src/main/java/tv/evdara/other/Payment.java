/*
 * Holds one payment's type, date, amount and name as strings.
 */
package tv.evdara.other;

public class Payment 
{
public String type;
public String date;
public String amount;
public String name;
}
