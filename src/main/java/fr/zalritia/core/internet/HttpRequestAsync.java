/*
 * Runs an HttpRequest as an AsyncTask: the network call happens on a background thread, while the
 * request's pre- and post-execute callbacks run on the UI thread.
 */
package fr.zalritia.core.internet;

import android.os.AsyncTask;
import android.util.Pair;

import ch.boye.httpclientandroidlib.HttpResponse;

public class HttpRequestAsync extends AsyncTask<Void, Void, Pair<HttpResponse, String>> {

	private HttpRequest request;
	
	public HttpRequestAsync(HttpRequest request) {
        this.request = request;
	}
	
	@Override
	protected Pair<HttpResponse, String> doInBackground(Void... params) {
		return request.doRequest();
	}

	@Override
	protected void onPreExecute() {
		request.onPreExecute();
	}
	
	@Override
	protected void onPostExecute(Pair<HttpResponse, String> pair) {
		request.onPostExecute(pair);
	}
	
}
