/*
 * Acknowledges a batch of received messages to the server. Their ids are posted as a JSON array to
 * the acquittal endpoint, authenticated with the profile's token. The outcome depends only on the
 * HTTP status.
 */
package fr.zalritia.core.edi.process;

import android.content.Context;
import android.util.Pair;

import ch.boye.httpclientandroidlib.HttpResponse;

import fr.zalritia.core.auth.LMBAuth;
import fr.zalritia.core.edi.LMBMessage;
import fr.zalritia.core.internet.HttpPostRequest;
import fr.zalritia.datas.LMBLog;
import fr.zalritia.datas.json.parcelable.JSONArrayParcelable;
import fr.zalritia.datas.profile.LMBProfile;

import java.util.List;

import org.json.JSONArray;

public class LMBAcquittanceProcess extends LMBProcess<List<LMBMessage>, Boolean> {
    public LMBAcquittanceProcess(Context context, LMBProfile profile) {
        super(context, profile);
    }

    @Override
    public Boolean process(List<LMBMessage> data) {
        LMBLog.i(TAG, "Starting acquittance");

        // The ids are collected in list order; for example, two messages with ids 4 and 9 give the
        // body [4,9]. data must not be null, and an empty list posts [].
        JSONArray ids = new JSONArrayParcelable();
        for (LMBMessage message: data) {
            ids.put(message.getId_message());
        }

        LMBLog.d(TAG, "Sending acquittance for message ids : "+ids);
        HttpPostRequest acquitMessages = new HttpPostRequest(
                null,
                profile.getAppUrl() + "/api/edi_external/acquitter_messages",
                LMBAuth.getService().getToken(profile),
                ids.toString()
        );
        Pair<HttpResponse, String> result = acquitMessages.execute();

        // A null request result yields false without looking at a response.
        return (result != null) ? manageAcquittanceResponse(result.first) : false;
    }

    /**
     * Only status codes 200, 201 and 204 count as acknowledged. A null response, a missing status
     * line or any other code gives false.
     */
    private boolean manageAcquittanceResponse(HttpResponse response) {
        boolean acquitted = false;
        if (response != null && response.getStatusLine() != null) {
            int httpCode = response.getStatusLine().getStatusCode();
            if (httpCode == 200 || httpCode == 201 || httpCode == 204) {
                acquitted = true;
            }
        }
        return acquitted;
    }
}
