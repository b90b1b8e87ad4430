/*
 * Sends a blocking HTTP POST of a JSON string with a 15-second connect and read timeout, and
 * returns the response with its body read as text. The Authorization header is sent only when a
 * token is present. If building the body entity fails, the error is logged and the request is
 * still sent without a body. Any failure during sending or reading is logged and yields a pair of
 * nulls, which HttpRequest.onPostExecute reports as failure code -1.
 */
package fr.zalritia.core.internet;

import android.util.Pair;

import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.client.HttpClient;
import ch.boye.httpclientandroidlib.client.methods.HttpPost;
import ch.boye.httpclientandroidlib.entity.StringEntity;
import ch.boye.httpclientandroidlib.impl.client.DefaultHttpClient;
import ch.boye.httpclientandroidlib.params.BasicHttpParams;
import ch.boye.httpclientandroidlib.params.HttpConnectionParams;
import ch.boye.httpclientandroidlib.params.HttpParams;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.R;
import fr.zalritia.core.internet.utils.HttpUtils;
import fr.zalritia.datas.LMBLog;

public class HttpPostRequest extends HttpRequest {

	private String content;
	private String textContent;
	private HttpResponse response;

	// Timeout in milliseconds for http connexion
	private static final int TIMEOUT = 15 * 1000;

	public HttpPostRequest(HttpResponseHandler handler, String uri, String token, String content) {
		super(handler, uri, token);
		this.content = content;
	}

	@Override
	protected Pair<HttpResponse, String> doRequest() {
		long x = System.currentTimeMillis();
        // -1 marks a null body in the log line below, so it can be told apart from an empty one,
        // which gives 0.
        int charLenght = (content != null ? content.length() : -1);

		LMBLog.i(this.getClass().getSimpleName(), "Execute - to " + this.getUri());
		LMBLog.i(this.getClass().getSimpleName(), "Execute - token is " + (this.getToken() == null ? "null" : "****"));
		LMBLog.d(this.getClass().getSimpleName(), "Execute - content is " + charLenght + " character lenght");

		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT);

		HttpClient client = new DefaultHttpClient(httpParameters);
		HttpPost postMethod = new HttpPost(this.getUri());
		postMethod.addHeader("Content-Type", "application/json");
		postMethod.addHeader("http.useragent", CommonsCore.getResourceString(R.string.app_name));
		postMethod.addHeader("Accept", "application/api.rest-v1+json");
		// Requests without a token are sent without credentials.
		if (this.getToken() != null) {
			postMethod.addHeader("Authorization", "Basic " + HttpUtils.encodeAuthCreds("", this.getToken()));
		}

		try {
			// The body is encoded as UTF-8 whatever the platform's default charset is.
			postMethod.setEntity(new StringEntity(this.content, "UTF-8"));
			LMBLog.i(this.getClass().getSimpleName(), "Set entity for post request : " + this.content);
		} catch (Exception e) {
			LMBLog.e(this.getClass().getSimpleName(), "Unable to set parameter entity for post method : " + e.getMessage());
			LMBLog.exception("Exception", e.getMessage(), e);
		}

		try {
			response = client.execute(postMethod);
            // Reading the body inside the try means a missing entity also lands in the catch and
            // resets both fields.
            textContent = HttpPostRequest.entityStreamToString(response.getEntity().getContent());
		} catch (Exception e) {
			LMBLog.exception("Exception", e.getMessage(), e);
			response = null;
			textContent = null;
		} finally {
			// Runs on both success and failure so the connection is always released.
			postMethod.releaseConnection();
		}

		LMBLog.d(this.getClass().getSimpleName(),
				"Request sent and response received within " + (System.currentTimeMillis() - x) + "ms");
        return new Pair<>(response, textContent);
	}

}
