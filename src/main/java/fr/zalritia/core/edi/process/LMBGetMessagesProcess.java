/*
 * Fetches pending messages for the profile's channel from the server and returns them as JSON
 * objects. The GET request carries the channel id, the current limit from LMBSmartHandleLimit and
 * the app version name, and is authenticated with the profile token. A missing request result, a
 * null body or a body that fails to parse all give an empty list.
 */
package fr.zalritia.core.edi.process;

import android.content.Context;
import android.util.Pair;

import ch.boye.httpclientandroidlib.HttpResponse;

import fr.zalritia.core.AndroidUtils;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.auth.LMBAuth;
import fr.zalritia.core.edi.LMBSmartHandleLimit;
import fr.zalritia.core.internet.HttpGetRequest;
import fr.zalritia.core.json.APIJsonResponseParser;
import fr.zalritia.datas.LMBLog;
import fr.zalritia.datas.json.parcelable.JSONObjectParcelable;
import fr.zalritia.datas.profile.LMBProfile;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class LMBGetMessagesProcess extends LMBProcess<Void, List<JSONObject>> {
    public LMBGetMessagesProcess(Context context, LMBProfile profile) {
        super(context, profile);
    }

    @Override
    public List<JSONObject> process(Void data) {
        // The base URL and channel id both come from the profile held by the process.
        Pair<HttpResponse, String> result = doGetMessages(profile, profile.getAppUrl(), profile.getIdCanal());
        return (result != null) ? readResponse(result.second) : new ArrayList<JSONObject>(0);
    }

    /**
     * @return pairOf < the {@link HttpResponse} object containing code return infos | the String result of the request >
     */
    private Pair<HttpResponse, String> doGetMessages(LMBProfile profile, String url, int idCanal) {
        String versionName = AndroidUtils.getAppVersionName(CommonsCore.getContext());
        // For example, channel 3, limit 50 and version 2.1 give url +
        // "/api/edi_external/messages?id_edi_canal=3&limit=50&code_version=2.1".
        HttpGetRequest getMessages = new HttpGetRequest(
                null,
                url + "/api/edi_external/messages?id_edi_canal=" + idCanal + "&limit="+LMBSmartHandleLimit.getInstance().getLimit()+"&code_version="+versionName,
                LMBAuth.getService().getToken(profile)
        );
        Pair<HttpResponse, String> result = getMessages.execute();
        return result;
    }

    private List<JSONObject> readResponse(String response) {
        List<JSONObject> messages = null;

        if(response==null){
            messages = new ArrayList<>(0);
        } else {
            APIJsonResponseParser parser = null;

            // Any exception while building the JSON object or the parser is logged, and an empty
            // list is returned straight away.
            try {
                parser = new APIJsonResponseParser(new JSONObjectParcelable(response));
            } catch (Exception e) {
                LMBLog.e(TAG, "Error parsing json api response, aborting response management");
                LMBLog.exception("Exception", e.getMessage(), e);
                return new ArrayList<>(0);
            }

            // The list is returned as the parser gave it, and an empty result is only logged.
            messages = parser.getDatas();

            if (messages == null || messages.size() < 1) {
                LMBLog.i(TAG, "Datas retrieved are empty");
            }
        }

        return messages;
    }
}
