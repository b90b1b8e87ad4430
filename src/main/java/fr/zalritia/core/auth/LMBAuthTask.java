/*
 * Binds an auth POST to its handler, url and body, passing null as HttpPostRequest's third
 * argument.
 */
package fr.zalritia.core.auth;

import fr.zalritia.core.internet.HttpPostRequest;
import fr.zalritia.core.internet.HttpResponseHandler;

public class LMBAuthTask extends HttpPostRequest{

	public LMBAuthTask(HttpResponseHandler handler, String url, String content) {
		super(handler, url, null, content);
	}

}
