/*
 * Exposes administration operations to clients that bind to an Android service: web-service token
 * lookup, profile listing, seller listing, login, session invalidation and automatic login.
 * onCreate stores the application context in CommonsCore if none is set yet. onBind hands back the
 * binder of a stub that holds the application context. Each stub method makes one call into
 * LMBAuth, RoverCashConfig or the profile's database between a traceIn and a traceOut, so the
 * traced value is the one returned. The token is masked and the password left out of those traces.
 */
package fr.zalritia.core.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.IBinder;
import android.os.RemoteException;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.auth.LMBAuth;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.database.LMBDatabase;
import fr.zalritia.core.database.LMBQueryPoolExecutor;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.database.query.LMBSelect;
import fr.zalritia.datas.LMBLog;
import fr.zalritia.datas.model.LMBPair;
import fr.zalritia.datas.model.LMVendeur;
import fr.zalritia.datas.profile.LMBProfile;
import fr.zalritia.datas.profile.RoverCashProfile;
import fr.zalritia.datas.service.IRoverCashAdmin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Service déployant des méthodes d'administration telles que la connexion et la déconnexion.
 */
public class RoverCashServiceAdmin extends Service {
	private static final String TAG = "RoverCashServiceAdmin";

	public RoverCashServiceAdmin() {
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		LMBLog.i(TAG, "RoverCashServiceAdmin creation");
		// The context is stored only when CommonsCore has none, so a context set earlier in the
		// same process is kept.
		if(CommonsCore.getContext() == null){
			LMBLog.d(TAG, "Setting application context in core");
			CommonsCore.setContext(getApplicationContext());
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		LMBLog.i(TAG, "RoverCashServiceAdmin binded");
		// The stub keeps the application context rather than the service instance.
		return new IRoverCashServiceAdminImpl(getApplicationContext()).asBinder();
	}
	
	/**
	 * Implémentation de l'interface d'administration du service.
	 */
	private static class IRoverCashServiceAdminImpl extends IRoverCashAdmin.Stub {
		/**
		 * Used to open the per-profile database and passed on to the login call.
		 */
		private Context mContext;
		
		public IRoverCashServiceAdminImpl(Context context){
			mContext = context;
		}

		@Override
		public String getWSToken(LMBProfile profile) throws RemoteException {
			LMBLog.traceIn(TAG, "getWSToken", profile);
			// The token may be null; the trace then shows null, otherwise only "***".
			String token = LMBAuth.getService().getToken(profile);
			// Le jeton n'est pas écrit dans les logs
			LMBLog.traceOut(TAG, "getWSToken", token != null ? "***" : null, profile);
			
			return token;
		}

		@Override
		public List<LMBProfile> getAllProfiles() throws RemoteException {
			LMBLog.traceIn(TAG, "getAllProfiles");
			
			List<RoverCashProfile> appProfiles = RoverCashConfig.Profiles.getAllProfiles(false);
			
			// Starts with capacity 0 and grows per added profile; if no profile qualifies an empty
			// list is returned, not null.
			List<LMBProfile> profiles = new ArrayList<>(0);
			
			for (int i = 0, ii = appProfiles.size(); i < ii; i++) {
				RoverCashProfile profile = appProfiles.get(i);
				// Profiles that are not LMBProfile instances are skipped, so the result can be
				// shorter than appProfiles.
				if (profile instanceof LMBProfile) {
					profiles.add((LMBProfile) profile);
				}
			}

			LMBLog.traceOut(TAG, "getAllProfiles", profiles);
			return profiles;
		}

		@Override
		public List<LMVendeur> getVendeursByProfile(LMBProfile profile) throws RemoteException {
			LMBLog.traceIn(TAG, "getVendeursByProfile", profile);
			List<LMVendeur> ret;

			// No where clause is given, so every seller row of the profile's database is read and
			// mapped to LMVendeur.
			LMBSelect vendeurSelect = new LMBSelect(null, LMVendeur.class);
			SQLiteDatabase db = LMBDatabase.getInstance().get(mContext, profile).getDatabase();
			List<HashMap<String, Object>> resultSet = QueryExecutor.rawSelect(db, vendeurSelect.toSqliteRequest());
			ret = LMBQueryPoolExecutor.setToList(LMVendeur.class, resultSet);
			
			LMBLog.traceOut(TAG, "getVendeursByProfile", ret, profile);
			return ret;
		}

		@Override
		public int login(LMBProfile profile, long id_vendeur, String password) throws RemoteException {
			// Le mot de passe n'est pas écrit dans les logs
			LMBLog.traceIn(TAG, "login", profile, id_vendeur);
			// The login result object is reduced to its int value field, which is what crosses the
			// binder.
			int ret = RoverCashConfig.Login.login(mContext, profile, id_vendeur, password).value;
			LMBLog.traceOut(TAG, "login", ret, profile, id_vendeur);
			return ret;
		}

		@Override
		public void invalidateSessionVendeur() {
			LMBLog.traceIn(TAG, "invalidateSessionVendeur");
			RoverCashConfig.Login.invalidSessionVendeur();
			LMBLog.traceOut(TAG, "invalidateSessionVendeur", void.class);
		}

		@Override
		public LMBPair autologin() {
			LMBLog.traceIn(TAG, "autologin");
			// The pair holds the profile and seller found by RoverCashConfig and is returned as
			// is.
			LMBPair<LMBProfile, LMVendeur> pair = RoverCashConfig.Login.autologin(mContext);
			LMBLog.traceOut(TAG, "autologin", pair);
			return pair;
		}
	};

}
