/*
 * Handler that only logs each callback through LMBLog, using the callback's name as the log tag,
 * with no other effect; it is marked deprecated.
 */
package fr.zalritia.core.internet;

import fr.zalritia.datas.LMBLog;

@Deprecated
public class HttpTestResponseHandler implements HttpResponseHandler {

	@Override
	public void onPreExecute() {
		LMBLog.d("onPreExecute", "onPreExecute");
	}

	@Override
	public void onRequestSuccess(String response, String contentType) {
        LMBLog.d("onRequestSuccess", response);
	}

	@Override
	public void onFailed(int errorCode) {		
		LMBLog.d("onFailed", "" + errorCode);
	}

	@Override
	public void onCancel() {
		LMBLog.d("onCancel", "onCancel");
	}

}
