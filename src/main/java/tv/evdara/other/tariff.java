/*
 * Holds one tariff row's id, amount, type, date and user id as strings.
 */
package tv.evdara.other;

public class tariff 
{
public String tariffid;
public String amount;
public String type;
public String date;
public String userid;
}
