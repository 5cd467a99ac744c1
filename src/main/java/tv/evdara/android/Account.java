/*
 * Both fields are public and are read directly; nothing here fills or checks them.
 */
package tv.evdara.android;

/**
 * The social-network account handed back by its login screen (request 777): the token the Api
 * is made with and the user's id.
 */
public class Account {
	public String access_token;
	public long user_id;
}
