/*
 * Shared lifecycle for the GET and POST requests: execute runs onPreExecute, the subclass's
 * doRequest and then onPostExecute, all on the calling thread, while HttpRequestAsync runs the
 * same steps across an AsyncTask. onPostExecute sends the handler either the body and content type
 * on success, or a status code on failure.
 */
package fr.zalritia.core.internet;

import android.util.Pair;

import ch.boye.httpclientandroidlib.HttpResponse;

import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.datas.LMBLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public abstract class HttpRequest {

	private HttpResponseHandler handler;
	private String uri;
	private String token;

	protected HttpRequest(HttpResponseHandler handler, String uri, String token) {
		this.handler = handler;
		this.uri = uri;
		this.token = token;
	}

	public String getToken() {
		return token;
	}

	public HttpResponseHandler getHandler() {
		return handler;
	}

	public String getUri() {
		return uri;
	}

	/**
	 * Do http request and return a pair containing the HttpResponse and the content of the response.
	 */
	protected abstract Pair<HttpResponse, String> doRequest();

	protected final void onPreExecute() {
		LMBLog.i(this.getClass().getSimpleName(), "onPreExecute");
		if (handler != null) {
			handler.onPreExecute();
		}
	}

	protected final void onPostExecute(Pair<HttpResponse, String> pair) {
		LMBLog.i(this.getClass().getSimpleName(), "onPostExecute");
		
		HttpResponse response = pair.first;

        // -1 marks a request that produced no response at all, for example a timeout.
        int http_code = response != null ? response.getStatusLine().getStatusCode() : -1;
		// Only 200, 201 and 204 count as success; for example, 404 or a missing response (-1) goes
		// to onFailed.
		if (response == null || (http_code != 200 && http_code != 201) && http_code != 204) {
			LMBLog.e(this.getClass().getSimpleName(), "Error code " + http_code + " ; response is");
			LMBLog.e(this.getClass().getSimpleName(), pair.second + "");

			// Status 410 also sets a stored flag telling the app its channel was reset.
			if(http_code == 410){
				new MappingManager().setVariableValue(RoverCashConfig.Variables.CANAL_HAS_BEEN_RESETED, true);
                LMBLog.w(this.getClass().getSimpleName(), "App canal has been reseted: app need be deleted");
			}
			if (handler != null)
				handler.onFailed(http_code);

		} else if(handler != null){
            // The Content-Type header value goes to the handler along with the body text.
            handler.onRequestSuccess(pair.second, response.getEntity().getContentType().getValue());
        }
	}

	/**
	 * Blocks until the request finishes, so it must not be called on the main thread.
	 */
	public final Pair<HttpResponse, String> execute() {
        onPreExecute();
        Pair<HttpResponse, String> result = doRequest();
        onPostExecute(result);
		return result;
	}

	/**
	 * Joins the lines without their line breaks and decodes with the platform default charset; a
	 * read error returns an empty string.
	 */
	protected static String entityStreamToString(InputStream is) {
		BufferedReader r = new BufferedReader(new InputStreamReader(is));
		StringBuilder stringBuilder = new StringBuilder();

		String line;
		try {
			while ((line = r.readLine()) != null) {
				stringBuilder.append(line);
			}
			stringBuilder.trimToSize();
		} catch (IOException e) {
            LMBLog.exception("Exception", e.getMessage(), e);
			stringBuilder.setLength(0);
		} finally {
			try {
				r.close();
			} catch (IOException e) {
                LMBLog.exception("IOException", e.getMessage(), e);
            }
		}
		return stringBuilder.toString();
	}
}
