/*
 * Keeps one shared authentication service that periodically fetches an API token for each
 * configured profile. startGetToken runs a runnable at once and then reposts it every DELAY_TOKEN
 * ms through a Handler. Each run starts a background task on the executor that walks all profiles
 * and sends a credentials POST for each LMBProfile while the device is connected. LMBAuthHandler
 * stores the returned tokens through setToken in a map keyed by the profile's unique id. getToken
 * reads that map.
 */
package fr.zalritia.core.auth;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import fr.zalritia.core.AndroidUtils;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.internet.utils.HttpUtils;
import fr.zalritia.datas.LMBLog;
import fr.zalritia.datas.json.parcelable.JSONObjectParcelable;
import fr.zalritia.datas.profile.LMBProfile;
import fr.zalritia.datas.profile.RoverCashProfile;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.commons.lang3.ArrayUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class LMBAuth {

	private static final int DELAY_TOKEN = 60000;
	private static final LMBAuth SINGLETON = new LMBAuth();

	/**
	 * Made with no arguments, so it posts to the looper of the thread that first loads this class.
	 */
	private Handler handler = new Handler();
	private Runnable runnable = new Runnable() {
		
		@Override
		public void run() {
			new AsyncTask<Void, Void, Void>(){

				@Override
				protected Void doInBackground(Void... params) {
					List<RoverCashProfile> profiles = RoverCashConfig.Profiles.getAllProfiles(false);
					for(RoverCashProfile rcp  : profiles){
						if(rcp instanceof LMBProfile){
							processGetToken(CommonsCore.getContext(), (LMBProfile) rcp);
						} else {
							LMBLog.w(getClass().getSimpleName(), "Not getting token for unknown type of profile : "+rcp.getDisplayableLabel()+" ; "+rcp.getExtraInformation()+" / "+ArrayUtils.toString(rcp.getTechnicalInfos()));
						}
					}
					return null;
				}
				
			}.executeOnExecutor(executor);
			// Reposted right after the background task is launched, not after it finishes, so a
			// run starts every 60000 ms however long the requests take.
			handler.postDelayed(this, DELAY_TOKEN);
		}
	};

	protected static class LMBToken {
		private String token;

		protected LMBToken(String token) {
			this.token = token;
		}
	}

	/**
	 * Synchronized because setToken is called from the auth response handler while getToken can be
	 * called from other callers. A profile with no stored token yields null from getToken.
	 */
	private Map<String, LMBToken> tokens = Collections.synchronizedMap(new HashMap<String, LMBToken>(0));
	private ThreadPoolExecutor executor;
	
	private LMBAuth(){
		executor = CommonsCore.ROVERCASH_EXECUTOR;
	}
	
	/**
	 * Only tasks launched after this call use the new executor.
	 */
	public void setExecutor(ThreadPoolExecutor executor){
		this.executor = executor;
	}

	public static LMBAuth getService(){
		return SINGLETON;
	}

	/**
	 * Called from the background task, one call per LMBProfile. Without a connection the profile
	 * is skipped until the next run, and any token already stored stays.
	 */
	private void processGetToken(Context context, LMBProfile profile){
		LMBLog.d(getClass().getSimpleName(), "Trying to get token for profile "+profile.getDisplayableLabel());
		if(HttpUtils.isConnected(context)){
			String baseUrl = profile.getAppUrl();
			String login = profile.getAppLogin();
			String pwd = profile.getAppPwd();
			LMBLog.d(getClass().getSimpleName(), "Trying to get token from LMB "+profile.getDisplayableLabel());
			// The request body is the credentials JSON, sent to the profile's app url with
			// "/api/auth" appended.
			LMBAuthTask task = new LMBAuthTask(new LMBAuthHandler(profile), baseUrl+"/api/auth", getCredsAsJsonString(login, pwd).toString());
			task.execute();
		} else {
			LMBLog.d(getClass().getSimpleName(), "Not trying to get token from LMB cause of no connection");
		}
	}

	public void startGetToken(){
		// Removing any pending post first keeps a single repeating chain, even if start is called
		// twice.
		handler.removeCallbacks(runnable);
		runnable.run();
	}
	
	/**
	 * Only cancels the next scheduled run. A background task already launched still finishes.
	 */
	public void stopGetToken(){
		handler.removeCallbacks(runnable);
	}

	protected void setToken(RoverCashProfile profile, LMBToken token){
		tokens.put(profile.toUniqueId(), token);
	}

	public String getToken(RoverCashProfile rcp){
		LMBToken token = tokens.get(rcp.toUniqueId());
		return (token == null ? null : token.token);
	}

	private static JSONObject getCredsAsJsonString(String login, String password){
		AndroidUtils.getAppVersionName(CommonsCore.getContext());
		JSONObject jso = new JSONObjectParcelable();
		// If a put fails, the error is logged and the object is returned with whatever fields were
		// added.
		try {
			jso.put("username", login);
			jso.put("password", password);
			jso.put("code_application", "caisse_android");
		} catch (JSONException e) {
			LMBLog.exception("JSONException", e.getMessage(), e);
		}
		return jso;
	}

}
