/*
 * Adapts the generic HTTP callback so subclasses get the body as plain text: the final
 * onRequestSuccess logs the content type and body, then passes the body on unchanged.
 */
package fr.zalritia.core.internet.utils;

import fr.zalritia.core.internet.HttpResponseHandler;
import fr.zalritia.datas.LMBLog;

public abstract class SimpleResponseHandler implements HttpResponseHandler {

	@Override
	public final void onRequestSuccess(String response, String contentType) {
		LMBLog.i(this.getClass().getSimpleName(),"Request received with content type " + contentType);
		// Concatenating with an empty string logs "null" instead of failing when the body is null.
		LMBLog.d(this.getClass().getSimpleName(),response+"");
		onResponseRead(response);
	}

	/**
	 * Called from {@link #onRequestSuccess(String, String)} with the raw response content.
	 */
	public  abstract void onResponseRead(String content);


	//COMMON METHODS

	@Override
	public abstract void onFailed(int errorCode);

	@Override
	public abstract void onPreExecute();

	@Override
	public abstract void onCancel();

}
