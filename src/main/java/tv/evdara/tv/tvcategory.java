/*
 * Category id and name with selection and country flags; both flags start false, and the
 * constructor replaces the empty-string defaults.
 */
package tv.evdara.tv;

public class tvcategory 
{
        public tvcategory(String _id, String _name)
        {
                id = _id;
                name = _name;
        }
        public String id = "";
        public String name = "";
        public boolean isSelected = false;
        public boolean isCountry = false;
}
