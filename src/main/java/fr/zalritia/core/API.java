/*
 * Holds server endpoint paths and one version string as constants, and the message paths end with
 * an empty id_edi_canal parameter that needs a value appended.
 */
package fr.zalritia.core;

public class API {
	public static final String AUTH = "/api/auth";
	public static final String LAST_STABLE_LMB_VERSION = "6.140";

	public static final String INIT = "/api/rovercash/init";

	public static final String GMESS = "/api/edi_external/messages?id_edi_canal=";
	public static final String GINFOMESS = "/api/edi_external/messages_infos?id_edi_canal=";

	public static final String ACQUMESS = "/api/edi_external/acquitter_messages";
	/**
	 * Same path and parameter as GMESS.
	 */
	public static final String PUSHMESS = "/api/edi_external/messages?id_edi_canal=";

	public static final String LOGS = "/api/logs_rc";
}
