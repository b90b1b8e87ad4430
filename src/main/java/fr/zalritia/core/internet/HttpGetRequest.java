/*
 * Sends a blocking HTTP GET with a 15-second connect and read timeout, JSON Accept header and
 * Basic authorization built from the token, then reads the whole body as text. Any failure,
 * including a timeout or a response without an entity, is logged and yields a pair of nulls, which
 * HttpRequest.onPostExecute reports as failure code -1.
 */
package fr.zalritia.core.internet;

import android.util.Pair;

import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.client.HttpClient;
import ch.boye.httpclientandroidlib.client.methods.HttpGet;
import ch.boye.httpclientandroidlib.impl.client.DefaultHttpClient;
import ch.boye.httpclientandroidlib.params.BasicHttpParams;
import ch.boye.httpclientandroidlib.params.HttpConnectionParams;
import ch.boye.httpclientandroidlib.params.HttpParams;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.R;
import fr.zalritia.core.internet.utils.HttpUtils;
import fr.zalritia.datas.LMBLog;

import java.util.Map;

public class HttpGetRequest extends HttpRequest {
	
	private Map<String, String> params;

	// Timeout in milliseconds for http connexion
	private static final int TIMEOUT = 15*1000;
	
	private String textContent;
	private HttpResponse response;
	
	public HttpGetRequest(HttpResponseHandler handler, String uri, String token) {
		super(handler, uri, token);
	}
	
	@Override
	protected Pair<HttpResponse, String> doRequest() {
		long x = System.currentTimeMillis();
		
		LMBLog.i(this.getClass().getSimpleName(), "Execute - to " + this.getUri());
		LMBLog.i(this.getClass().getSimpleName(), "Execute - token is " + (this.getToken() == null ? "null" : "****"));

        // Query parameters from the params map are added to the request URI here.
        String uri = HttpUtils.buildGetUri(this.getUri(), this.params);

		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT);

		HttpClient client = new DefaultHttpClient(httpParameters);
		HttpGet getMethod = new HttpGet(uri);
		getMethod.addHeader("Accept", "application/api.rest-v1+json");
		getMethod.addHeader("http.useragent", CommonsCore.getResourceString(R.string.app_name));
		// Unlike the POST request, this header is added even when the token is null.
		getMethod.addHeader("Authorization", "Basic " + HttpUtils.encodeAuthCreds("", this.getToken()));
				
		try {
			response = client.execute(getMethod);
            // Reading the body inside the try means a missing entity also lands in the catch and
            // resets both fields.
            textContent = HttpGetRequest.entityStreamToString(response.getEntity().getContent());
		} catch (Exception e) {
			LMBLog.exception("Exception", e.getMessage(), e);
			response = null;
			textContent = null;
		} finally {
			// Runs on both success and failure so the connection is always released.
			getMethod.releaseConnection();
		}

		LMBLog.d(this.getClass().getSimpleName(),
                "Request sent and response received within " + (System.currentTimeMillis() - x) + "ms");
        // The response and text fields are overwritten on every call, so the returned pair
        // reflects only the latest request.
        return new Pair<>(response, textContent);
	}

}
