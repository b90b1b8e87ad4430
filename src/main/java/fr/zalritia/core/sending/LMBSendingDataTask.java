/*
 * Uploads one file as a multipart POST to the profile's application URL under /api/logs_rc. It
 * adds Basic authorization when the profile has a token and deletes the local file once it has
 * read a response body. Errors are only printed, and the task always returns null.
 */
package fr.zalritia.core.sending;

import android.os.AsyncTask;

import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.client.ClientProtocolException;
import ch.boye.httpclientandroidlib.client.HttpClient;
import ch.boye.httpclientandroidlib.client.methods.HttpPost;
import ch.boye.httpclientandroidlib.entity.mime.HttpMultipartMode;
import ch.boye.httpclientandroidlib.entity.mime.MultipartEntityBuilder;
import ch.boye.httpclientandroidlib.entity.mime.content.FileBody;
import ch.boye.httpclientandroidlib.impl.client.DefaultHttpClient;
import ch.boye.httpclientandroidlib.util.EntityUtils;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.R;
import fr.zalritia.core.auth.LMBAuth;
import fr.zalritia.core.internet.utils.HttpUtils;
import fr.zalritia.datas.LMBLog;
import fr.zalritia.datas.profile.LMBProfile;

import java.io.File;
import java.io.IOException;

public class LMBSendingDataTask extends AsyncTask<Void, Void, String> {

    private static final String FILE = "filedata";
    private static final String ID_CANAL = "id_edi_canal";
    private LMBProfile profile;
    private File file;

    public LMBSendingDataTask(LMBProfile profile, String filePath) {
        this.profile = profile;
        file = new File(filePath);
    }

    public LMBSendingDataTask(LMBProfile profile, File file) {
        this.profile = profile;
        this.file = file;
    }

    @Override
    protected String doInBackground(Void... voids) {
        try {

            // send request
            HttpClient httpClient = new DefaultHttpClient();
            String url = profile.getAppUrl() + "/api/logs_rc";
            HttpPost httpPost = new HttpPost(url);

            String token = LMBAuth.getService().getToken(this.profile);

            // Without a token, the request is sent with no Authorization header; with one,
            // HttpUtils encodes an empty user name together with the token.
            if (token != null) {
                String c = HttpUtils.encodeAuthCreds("", token);
                httpPost.addHeader("Authorization", "Basic " + c);
            }

            MultipartEntityBuilder multipartEntity = MultipartEntityBuilder.create();
            multipartEntity.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
            // These two values travel as form fields of the multipart body, not as HTTP headers.
            multipartEntity.addTextBody("http.useragent", CommonsCore.getResourceString(R.string.app_name));
            multipartEntity.addTextBody("Accept", "application/api.rest-v1+json");
            FileBody fileBody = new FileBody(file);
            multipartEntity.addPart(FILE, fileBody);
            // The server receives the file under "filedata" and the profile's channel id under
            // "id_edi_canal".
            multipartEntity.addTextBody(LMBSendingDataTask.ID_CANAL, String.valueOf(profile.getIdCanal()));
            httpPost.setEntity(multipartEntity.build());
            HttpResponse response = httpClient.execute(httpPost);
            String result = EntityUtils.toString(response.getEntity());
            // The file is deleted after any response, whatever its status code; if an exception is
            // thrown before this point, the file stays on disk.
            this.file.delete();
            LMBLog.d("LMBSendingDataTask", "Content : " + result);


        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
