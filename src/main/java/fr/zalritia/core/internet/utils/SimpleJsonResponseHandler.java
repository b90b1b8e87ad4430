/*
 * Adapts the generic HTTP callback so subclasses receive a parsed LMBJsonObject instead of raw
 * text. The final onRequestSuccess parses the body, logs on entry and exit, and always hands the
 * outcome to onJsonResponseParsed. onFailed, onPreExecute and onCancel are left to subclasses.
 */
package fr.zalritia.core.internet.utils;

import fr.zalritia.core.internet.HttpResponseHandler;
import fr.zalritia.core.json.LMBJsonObject;
import fr.zalritia.core.json.LMBJsonParser;
import fr.zalritia.datas.LMBLog;
import fr.zalritia.datas.json.parcelable.JSONObjectParcelable;

import org.json.JSONException;

public abstract class SimpleJsonResponseHandler implements HttpResponseHandler {

	/**
	 * The content type argument is ignored; every body is parsed as a JSON object.
	 */
	@Override
	public final void onRequestSuccess(String result, String type) {
		LMBJsonObject json = null;
		LMBLog.i(this.getClass().getSimpleName(),"onRequestSuccess - enter");

		try {
			json = LMBJsonParser.parse(new LMBJsonObject(), "", new JSONObjectParcelable(result));
		} catch (JSONException e) {
			// A body that is not a JSON object lands here, so json stays null.
			LMBLog.e(this.getClass().getSimpleName(),"onRequestSuccess - failed to parsed json entity");
			LMBLog.exception("Exception", e.getMessage(),e);
		}

		LMBLog.i(this.getClass().getSimpleName(),"onRequestSuccess - exit with return value");
		LMBLog.d(this.getClass().getSimpleName(), json + "");
		onJsonResponseParsed(json);
	}


	//COMMON METHODS

	@Override
	public abstract void onFailed(int errorCode);

	@Override
	public abstract void onPreExecute();

	@Override
	public abstract void onCancel();

	//====


	/**
	 * Called from {@link #onRequestSuccess(String, String)} with the parsed response,
	 * or null when the response could not be parsed to Json.
	 */
	public abstract void onJsonResponseParsed(LMBJsonObject json);

}
