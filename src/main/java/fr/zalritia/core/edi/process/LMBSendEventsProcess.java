/*
 * Pushes a JSON array of events to the LMB server in one authenticated POST to the profile's EDI
 * messages endpoint for its canal. It reports success as a boolean derived only from the HTTP
 * status code.
 */
package fr.zalritia.core.edi.process;

import android.content.Context;
import android.util.Pair;

import ch.boye.httpclientandroidlib.HttpResponse;

import fr.zalritia.core.auth.LMBAuth;
import fr.zalritia.core.internet.HttpPostRequest;
import fr.zalritia.datas.LMBLog;
import fr.zalritia.datas.profile.LMBProfile;

import org.json.JSONArray;

public class LMBSendEventsProcess extends LMBProcess<JSONArray, Boolean> {

    public LMBSendEventsProcess(Context context, LMBProfile profile) {
        super(context, profile);
    }

    @Override
    public Boolean process(JSONArray parsedData) {

        // The whole array is serialized into a single request body, and the profile's token from
        // LMBAuth is sent with it.
        HttpPostRequest pushMessages = new HttpPostRequest(null, profile.getAppUrl()
                + "/api/edi_external/messages?id_edi_canal=" + profile.getIdCanal(),
                LMBAuth.getService().getToken(profile), parsedData.toString());
        // Only the response half of the pair is read; a null pair counts as a failed send.
        Pair<HttpResponse, String> result = pushMessages.execute();
        boolean sent;
        if (result != null) {
            sent = manageSendEventsResponse(result.first);
        } else {
            LMBLog.e(TAG, "Response for sent events is null");
            sent = false;
        }
        return sent;
    }

    /**
     * True only for 200, 201 or 204; any other code, such as 202 or 500, or a missing response or
     * status line, gives false.
     */
    private boolean manageSendEventsResponse(HttpResponse response) {
        int httpCode;
        if (response != null && response.getStatusLine() != null) {
            httpCode = response.getStatusLine().getStatusCode();
            return httpCode == 200 || httpCode == 201 || httpCode == 204;
        }
        return false;
    }

}
