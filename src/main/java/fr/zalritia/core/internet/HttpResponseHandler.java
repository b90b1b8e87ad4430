/*
 * Callbacks an HttpRequest invokes before sending and after success or failure.
 */
package fr.zalritia.core.internet;

public interface HttpResponseHandler {

	void onPreExecute();

	void onRequestSuccess(String content, String contentType);

    void onFailed(int httpCode);

	void onCancel();
	
}
