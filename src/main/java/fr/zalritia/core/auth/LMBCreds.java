/*
 * A deprecated holder that keeps a login and password in public mutable fields.
 */
package fr.zalritia.core.auth;

@Deprecated
public class LMBCreds {

	public String login;
	public String password;

	public LMBCreds(String login, String password){
		this.login = login;
		this.password = password;
	}
}
