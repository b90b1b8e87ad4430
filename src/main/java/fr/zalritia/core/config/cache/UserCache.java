/*
 * Keeps per-user preferences in the shared variable cache by reading and writing a JSON object
 * stored in the current vendor's "configurations" data. Loading turns each top-level JSON key into
 * a cache entry. Saving merges the changed key into the vendor's stored JSON and writes the vendor
 * back to the active database. Both directions use whichever vendor ListVendeursHolder reports as
 * current at that moment.
 */
package fr.zalritia.core.config.cache;

import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.config.variable.RoverCashVariable;
import fr.zalritia.core.database.LMBQueryExecutor;
import fr.zalritia.datas.LMBLog;
import fr.zalritia.datas.holder.ListVendeursHolder;
import fr.zalritia.datas.json.parcelable.JSONObjectParcelable;
import fr.zalritia.datas.model.LMVendeur;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cache de variables liées aux utilisateurs (Préférences de l'utilisateur)
 */
@SuppressWarnings("WeakerAccess")
public class UserCache extends RoverCashCache {

	/**
	 * Cache Statique des utilisateurs
	 */
	private static final UserCache USER_CACHE = new UserCache();

	/**
	 * Constructeur privé
	 */
	private UserCache() {
		// The profile is read once, when the class builds its single instance, so a later change
		// of active profile does not change what getCacheProfile returns here.
		super(RoverCashConfig.Profiles.getActiveProfile());
	}

	/**
	 * @return Le cache de préférences de l'utilisateur
	 */
	public static UserCache getCache() {
		return USER_CACHE;
	}

	@Override
	protected Map<String, Object> loadCache() {
		LMBLog.i(getClass().getSimpleName(), "Loading cache from current vendor");
		LMVendeur currentVendeur = ListVendeursHolder.getInstance().getCurrent();
		Map<String, Object> newCache;

		// A null return is how loading reports failure: invalidate then logs a warning and leaves
		// the cache empty, so every lookup falls back to the variable's default value.
		if (currentVendeur == null) {
			LMBLog.e(getClass().getSimpleName(), "Current vendor is null, returning null");
			newCache = null;
		} else {
			String userConfig = currentVendeur.getDataAsString("configurations");

			if (StringUtils.isBlank(userConfig)) {
				LMBLog.w(getClass().getSimpleName(), "No configuration found for user " + currentVendeur.getDataAsString("pseudo") + ", returning null");
				newCache = null;
			} else {
				try {
					newCache = new HashMap<>(0);

					// Values keep their JSON types: {"theme":"dark","size":12} gives a String and
					// an Integer, which getVariableValue later converts through castValue.
					JSONObject userConfigJson = new JSONObjectParcelable(userConfig);
					Iterator<String> keys = userConfigJson.keys();
					while (keys.hasNext()) {
						String variableKey = keys.next();
						Object variableValue = userConfigJson.get(variableKey);
						newCache.put(variableKey, variableValue);
					}

					LMBLog.d(getClass().getSimpleName(), "Cache loaded : " + newCache);
				} catch (JSONException e) {
					newCache = null;
					LMBLog.d(getClass().getSimpleName(), "Error while loading cache, returning null");
					LMBLog.exception("Exception", e.getMessage(), e);
				}
			}
		}

		return newCache;
	}

	@Override
	protected <T> boolean onVariableValueSet(RoverCashVariable<T> variable, T newValue) {
		LMVendeur currentVendeur = ListVendeursHolder.getInstance().getCurrent();

		if (currentVendeur == null) {
			LMBLog.e(getClass().getSimpleName(), "Current vendor is null, aborting onVariableValueSet");
		} else {
			String oldConfig = currentVendeur.getDataAsString("configurations");
			JSONObject oldUserConfig;

			// A blank configuration starts from an empty object, so the first saved preference
			// creates the JSON instead of failing.
			if (StringUtils.isBlank(oldConfig)) {
				LMBLog.w(getClass().getSimpleName(), "No configuration found for user " + currentVendeur.getDataAsString("pseudo"));
				oldUserConfig = new JSONObjectParcelable();
			} else {
				try {
					oldUserConfig = new JSONObjectParcelable(oldConfig);
				} catch (JSONException e) {
					LMBLog.e(getClass().getSimpleName(), "Error while getting old configurations for vendor " + currentVendeur.getDataAsString("pseudo") + ", aborting vendor update");
					LMBLog.exception("Exception", e.getMessage(), e);
					// A stored configuration that cannot be parsed is not overwritten with only
					// the new key. The value setVariableValue already put in memory stays there.
					return false;
				}
			}

			try {
				// The new value is merged into the stored JSON rather than replacing it: with
				// stored {"a":1}, saving b=true gives {"a":1,"b":true}.
				oldUserConfig.put(variable.getKey(), newValue);
				currentVendeur.setData("configurations", oldUserConfig);

				// Success depends only on this database update. On false, setVariableValue skips
				// the variable's onValueSet callback.
				boolean vendeurSuccessfullyUpdated = LMBQueryExecutor.updateInActiveDatabase(currentVendeur, false);

				if (vendeurSuccessfullyUpdated) {
					LMBLog.d(getClass().getSimpleName(), "New configuration set for vendor " + currentVendeur.getDataAsString("pseudo") + " : " + variable.getKey() + " " + newValue);
					return true;
				} else {
					LMBLog.e(getClass().getSimpleName(), "Error while updating vendor " + currentVendeur.getDataAsString("pseudo"));
				}
			} catch (JSONException e) {
				LMBLog.e(getClass().getSimpleName(), "Error while setting new configuration for vendor " + currentVendeur.getDataAsString("pseudo") + ", aborting vendor update");
				LMBLog.exception("Exception", e.getMessage(), e);
			}
		}

		return false;
	}
}
