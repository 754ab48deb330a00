/*
 * Gives a JavaMail session a fixed user name and password. The session calls
 * getPasswordAuthentication when a mail server asks for credentials, and the object built in the
 * constructor is returned on every call.
 */
package oz.scheduler.run;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

/**
 * PasswordAuthenticator
 * 
 */
public final class PasswordAuthenticator extends Authenticator {

	/** PasswordAuthentication */
	private PasswordAuthentication credentials;

	/**
	 * PasswordAuthenticator
	 * 
	 * @param username
	 *            User name
	 * @param password
	 *            password information
	 */
	public PasswordAuthenticator(String username, String password) {

		this.credentials = new PasswordAuthentication(username, password);
	}

	/**
	 * PasswordAuthentication
	 */
	protected PasswordAuthentication getPasswordAuthentication() {
		return credentials;
	}
}
