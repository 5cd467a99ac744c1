/*
 * A selectable tariff choice: display name plus user and tariff ids, unselected by default.
 */
package tv.evdara.other;

public class tariffitem
{
public String name="";
public String userid="";
public String tariffid="";
public boolean isSelected=false;

public tariffitem(String _name,String _userid,String _tariffid)
{
	name=_name;
	userid=_userid;
	tariffid=_tariffid;
}
}
