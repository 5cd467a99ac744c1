/*
 * Plain id and name pair; both fields start as null.
 */
package tv.evdara.tv;

public class Country 
{
    public String id;
    public String name;
}
