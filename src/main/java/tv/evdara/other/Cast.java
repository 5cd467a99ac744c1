/*
 * Plain holder for a cast member's role and name, both starting as empty strings.
 */
package tv.evdara.other;

public class Cast {
	public String role;
	public String name;
	
	
	public Cast() {
		super();
		role = "";
		name = "";
	}
	
	

}
