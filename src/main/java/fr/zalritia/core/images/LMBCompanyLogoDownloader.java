/*
 * Downloads a company logo in the background when the COMPANY_LOGO mapping variable holds an http
 * URL, re-encodes it as PNG into a per-profile folder under the app's internal files directory,
 * and then points the variable at that local file. doInBackground streams the HTTP body into a
 * temporary cache file through InputStreamToFile, decodes that file, writes logo.png, rewrites the
 * variable and hands the bitmap to the listener. Because the variable then holds a local path, a
 * later run sees no http prefix and does nothing. getLogoPath gives other code the location of the
 * stored file.
 */
package fr.zalritia.core.images;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.client.HttpClient;
import ch.boye.httpclientandroidlib.client.methods.HttpGet;
import ch.boye.httpclientandroidlib.impl.client.DefaultHttpClient;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.database.DatabaseMaster;
import fr.zalritia.datas.LMBLog;
import fr.zalritia.datas.profile.RoverCashProfile;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.lang3.StringUtils;

/**
 * Download logo from the COMPANY_LOGO variable
 * Store it in the active profile's files directory as logo.png
 * Set the COMPANY_LOGO variable to the stored file path
 */
public class LMBCompanyLogoDownloader extends AsyncTask<Void,Void,Void> {

	private static final String TAG = "LMBCompanyLogoDownloader";

	/**
	 * Called from doInBackground, so it runs on the worker thread, not the UI thread.
	 */
	private LogoLoadedListener logoLoadedListener;

	public LMBCompanyLogoDownloader(LogoLoadedListener logoLoadedListener) {

		this.logoLoadedListener = logoLoadedListener;
	}

	private static final String logoName = "logo.png";

	public static String getLogoFilePath(){
		RoverCashProfile profil = RoverCashConfig.Profiles.getActiveProfile();
		// Internal files dir, then the profile's unique id, then a trailing separator so
		// getLogoPath can append the file name directly.
		return CommonsCore.getContext().getFilesDir().getAbsolutePath() + File.separator + profil.toUniqueId() + File.separator;
	}

	public static String getLogoPath(){
		return getLogoFilePath() + logoName;
	}

	@Override
	protected Void doInBackground(Void... params) {

		MappingManager map = new MappingManager();
		String url = map.getVariableValue(RoverCashConfig.Variables.COMPANY_LOGO);

		// Blank values and values not starting with "http", such as a local path written by an
		// earlier run, are skipped; the task then ends without calling the listener.
		if ( ! StringUtils.isBlank(url) ) {
			if ( url.startsWith("http")) {
				HttpClient httpClient = new DefaultHttpClient();
				HttpGet getRequest = new HttpGet(url);
				HttpResponse response;
				HttpEntity entity;
				InputStream inputStream = null;

				Bitmap btp;

				try {
					response = httpClient.execute(getRequest);
					int code = response.getStatusLine().getStatusCode();

					// Any status other than 200 aborts without touching the stored logo; the outer
					// finally still releases the connection.
					if (code != 200) {
						LMBLog.e(TAG, "Error "+ code + " while retrieving bitmap from " + url);
						return null;
					}

					LMBLog.d(TAG, "HTTP request for bitmap returned 200 HTTP code");

					entity = response.getEntity();
					if (entity != null) {
						File cacheDir = CommonsCore.getContext().getCacheDir();
						// The body is written to a temp file in the cache dir first so decoding
						// works on a complete file; the inner finally deletes it once the copy has
						// been attempted.
						File cacheImage = File.createTempFile("cacheImage", "temp", cacheDir);
						try {
							inputStream = entity.getContent();
							InputStreamToFile(inputStream, cacheImage);

							RoverCashProfile profil = RoverCashConfig.Profiles.getActiveProfile();
							DatabaseMaster.getInstance().getDatabase(profil);

							File file = new File(getLogoFilePath());
							if (!file.exists()) {
								file.mkdirs();
							}

							File logo = new File(getLogoPath());
							if (!logo.exists()) {
								logo.delete();
							}

							try {
								logo.createNewFile();
								OutputStream outputStream = new FileOutputStream(logo);
								// decodeFile returns null for data that is not a decodable image;
								// compress then throws NullPointerException, caught below, which
								// deletes the logo file just created.
								btp = BitmapFactory.decodeFile(cacheImage.getAbsolutePath());
								btp.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
								outputStream.flush();
								outputStream.close();

								MappingManager mapping = new MappingManager();
								// Replaces the remote URL with the local path, so later reads of
								// COMPANY_LOGO get the stored file.
								mapping.setVariableValue(RoverCashConfig.Variables.COMPANY_LOGO, getLogoPath());

								logoLoadedListener.onLogoLoaded(btp);

								cacheImage.delete();
							} catch (IOException ex) {
								LMBLog.exception("IOException", ex.getMessage(), ex);
							} catch (NullPointerException ex) {
								logo.delete();
							}

						} catch (IOException ex) {
						} finally {
							if (inputStream != null) {
								inputStream.close();
							}
							cacheImage.delete();
							// consumeContent releases whatever content remains in the response
							// entity after the stream is closed.
							entity.consumeContent();
						}
					} else {
						LMBLog.e(TAG, "Error while getting logo from uri " + url + " : content entity is null");
					}
				} catch (IOException ex) {
					LMBLog.exception("IOException", ex.getMessage(), ex);
				}
				finally {
					getRequest.releaseConnection();
				}
			}
		}

		return null;
	}

	/**
	 * Copies the stream to the file in 1 KB chunks until read returns -1, logs the byte count and
	 * closes only the output; the caller closes the input stream.
	 */
	private void InputStreamToFile (InputStream is, File f) throws IOException {
		OutputStream os = new BufferedOutputStream(new FileOutputStream(f));

		final Integer bufferSize = 1024;
		int len = 0;
		byte[] buf = new byte[bufferSize];
		int fileSize = 0;
		while((len = is.read(buf)) != -1) {
			os.write(buf, 0, len);
			fileSize += len;
		}
		LMBLog.d(TAG, "Cache Image file Size : " + fileSize + " bytes");

		os.close();
	}

	/**
	 *  Notified with the downloaded logo
	 */
	public interface LogoLoadedListener{
		public void onLogoLoaded(Bitmap logo);
	}
}
