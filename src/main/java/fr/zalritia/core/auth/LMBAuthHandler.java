/*
 * Handles the JSON response of the auth request for one profile. It reads the token and the server
 * version from the parsed response and stores any token in LMBAuth under that profile. It also
 * writes the version into the profile's LMB_VERSION variable. Cancel and failure do nothing, so
 * the last stored token for the profile stays.
 */
package fr.zalritia.core.auth;

import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.internet.utils.SimpleJsonResponseHandler;
import fr.zalritia.core.json.LMBJsonObject;
import fr.zalritia.core.json.exception.LMBJsonparsedTypeException;
import fr.zalritia.datas.LMBLog;
import fr.zalritia.datas.profile.RoverCashProfile;

public class LMBAuthHandler extends SimpleJsonResponseHandler{

	/**
	 * Keys passed to getValueAsString to read the token and version.
	 */
	private static final String TOKEN_JKEY = "datas.token";
	private static final String LMB_VERSION_JKEY = "datas.version";

	private RoverCashProfile profile;

	protected LMBAuthHandler(RoverCashProfile profile){
		this.profile = profile;
	}

	@Override
	public void onPreExecute() {
	}

	@Override
	public void onJsonResponseParsed(LMBJsonObject response) {
		LMBLog.d("Auth", response.toString());
		String token = null;
		String lmbVersion = null;
		// If reading the token throws, the version is never read and both values stay null.
		try {
			token = response.getValueAsString(TOKEN_JKEY);
			lmbVersion = response.getValueAsString(LMB_VERSION_JKEY);
		} catch (LMBJsonparsedTypeException e) {
			LMBLog.exception("Exception", e.getMessage(), e);
		}


		LMBLog.d("Token", token+"");
		// A missing token leaves the profile's previous token in place.
		if(token != null){
			LMBAuth.getService().setToken(profile, new LMBAuth.LMBToken(token));
		}
		
		MappingManager varManager = new MappingManager(profile);
		// Written on every parsed response, even when the version is null.
		varManager.setVariableValue(RoverCashConfig.Variables.LMB_VERSION, lmbVersion);
	}

	@Override
	public void onCancel() {
	}

	@Override
	public void onFailed(int statusCode) {
	}

}
