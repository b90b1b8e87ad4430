package fr.zalritia.core.config.cache;

import android.content.ContentValues;

import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.config.variable.RoverCashVariable;
import fr.zalritia.core.database.DatabaseMaster;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.datas.LMBLog;
import fr.zalritia.datas.profile.RoverCashProfile;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Cache de variables liées à l'entreprise, stockées dans la base du profil
 */
@SuppressWarnings("WeakerAccess")
public class EntrepriseCache extends RoverCashCache {

	/**
	 * Nom de la table SQLite contenant les valeurs des variables de l'entreprise
	 */
	private static final String CONFIGURATIONS_TABLE = "entreprise_configurations";

	/**
	 * Nom de la colonne contenant les clés des variables
	 */
	private static final String CONFIGURATION_KEY = "configuration_key";

	/**
	 * Nom de la colonne contenant les valeurs des variables
	 */
	private static final String CONFIGURATION_VALUE = "configuration_value";

	/**
	 * Map associant un profil à son cache d'entreprise
	 */
	private static final Map<RoverCashProfile, EntrepriseCache> CACHES = new HashMap<>(0);

	/**
	 * Constructeur privé
	 *
	 * @param cacheProfile Profil de ce cache
	 */
	private EntrepriseCache(RoverCashProfile cacheProfile) {
		super(cacheProfile);
	}

	/**
	 * Récupération du cache du profil passé en paramètre, créé et chargé s'il n'existe pas encore
	 *
	 * @param cacheProfile Profil pour lequel le cache doit être récupéré
	 *
	 * @return Le cache du profil passé en paramètre
	 */
	public static EntrepriseCache getCache(RoverCashProfile cacheProfile) {
		// Lookup relies on RoverCashProfile equals/hashCode. A profile that matches no existing
		// key gets a new cache, loaded from its own database.
		EntrepriseCache cache = CACHES.get(cacheProfile);
		if (cache == null) {
			cache = new EntrepriseCache(cacheProfile);
			// The cache is loaded once, before it is stored in the map, so the map never holds an
			// unloaded cache.
			cache.invalidate();
			CACHES.put(cacheProfile, cache);
		}
		return cache;
	}

	/**
	 * Invalidation du cache de tous les profils
	 */
	public static void invalidateForAllProfiles() {
		// A profile not cached yet is loaded by getCache and then loaded a second time by
		// invalidate.
		List<RoverCashProfile> profiles = RoverCashConfig.Profiles.getAllProfiles(false);
		for (RoverCashProfile profile : profiles) {
			getCache(profile).invalidate();
		}
	}

	@Override
	protected Map<String, Object> loadCache() {
		RoverCashProfile cacheProfile = getCacheProfile();
		String cacheProfileLabel = (cacheProfile != null) ? cacheProfile.getDisplayableLabel() : "";

		LMBLog.i(getClass().getSimpleName(), "Loading cache from table " + CONFIGURATIONS_TABLE + " for profile " + cacheProfileLabel);
		List<HashMap<String, Object>> rawCache = QueryExecutor.rawSelect(DatabaseMaster.getInstance().getDatabase(getCacheProfile()), "select * from " + CONFIGURATIONS_TABLE);
		Map<String, Object> newCache = new HashMap<>(0);

		// Every row is read. A key found in two rows keeps the last row's value, and a null key
		// becomes the string "null".
		for (Map<String, Object> variable : rawCache) {
			String variableKey =String.valueOf(variable.get(CONFIGURATION_KEY));
			Object variableValue = variable.get(CONFIGURATION_VALUE);

			// Values stay as the query returns them. getVariableValue converts them with castValue
			// on each read.
			newCache.put(variableKey, variableValue);
		}

		LMBLog.d(getClass().getSimpleName(), "Cache loaded : " + newCache + " ; for profile " + cacheProfileLabel);
		return newCache;
	}

	@Override
	protected <T> boolean onVariableValueSet(RoverCashVariable<T> configuration, T newValue) {
		RoverCashProfile cacheProfile = getCacheProfile();
		String cacheProfileLabel = (cacheProfile != null) ? cacheProfile.getDisplayableLabel() : "";

		LMBLog.i(getClass().getSimpleName(), "Updating variable " + configuration.getKey() + " value in table " + CONFIGURATIONS_TABLE + " for profile " + cacheProfileLabel);
		ContentValues cv = new ContentValues();
		// The value is stored as text, so a null value becomes the string "null", not SQL NULL.
		cv.put(CONFIGURATION_VALUE, String.valueOf(newValue));
		String where = CONFIGURATION_KEY+"=?";
		String[] whereArgs = new String[]{String.valueOf(configuration.getKey())};
		// The update runs first and an insert follows only when no row matched the key. Writes
		// made here therefore keep one row per key.
		boolean variableIsUpdated = DatabaseMaster.getInstance().getDatabase(getCacheProfile()).update(CONFIGURATIONS_TABLE, cv, where, whereArgs) > 0;

		if (!variableIsUpdated) {
			LMBLog.d(getClass().getSimpleName(), "No variable " + configuration.getKey() + " in table " + CONFIGURATIONS_TABLE + ", inserting configuration for profile " + cacheProfileLabel);
			cv.put(CONFIGURATION_KEY, configuration.getKey());
			long insert = DatabaseMaster.getInstance().getDatabase(getCacheProfile()).insert(CONFIGURATIONS_TABLE, null, cv);
			// insert returns -1 on failure. The in-memory value put by setVariableValue stays even
			// then.
			if (insert == -1) {
				LMBLog.e(getClass().getSimpleName(), "Variable " + configuration.getKey() + " with value " + newValue + " not inserted in database for profile " + cacheProfileLabel);
				return false;
			}
		}

		return true;
	}
}
