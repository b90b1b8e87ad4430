package fr.zalritia.core.config.cache;

import fr.zalritia.core.config.variable.RoverCashVariable;
import fr.zalritia.datas.LMBLog;
import fr.zalritia.datas.profile.RoverCashProfile;

import java.util.HashMap;
import java.util.Map;

/**
 * Cache de variables associé à un profil
 */
@SuppressWarnings("WeakerAccess")
public abstract class RoverCashCache {

	/**
	 * Map contenant la clé des variables/leur valeur
	 */
	private final Map<String, Object> mCache = new HashMap<>(0);

	/**
	 * Profil de ce cache
	 */
	private RoverCashProfile profile;

	/**
	 * Constructeur
	 */
	protected RoverCashCache(RoverCashProfile profile) {
		// The profile is fixed at construction. Another profile needs another instance.
		this.profile = profile;
	}

	/**
	 * Invalidation du cache. Reconstruit le cache à partir des données renvoyées par loadCache()
	 */
	public final void invalidate() {
		RoverCashProfile cacheProfile = getCacheProfile();
		String cacheProfileLabel = (cacheProfile != null) ? cacheProfile.getDisplayableLabel() : "";

		LMBLog.d(getClass().getSimpleName(), "Invalidating cache for profile " + cacheProfileLabel);
		// The cache is cleared before loading, so a null from loadCache leaves it empty and every
		// read falls back to the variable's default value.
		mCache.clear();
		Map<String, Object> loadedCache = loadCache();

		if (loadedCache != null) {
			mCache.putAll(loadedCache);
			LMBLog.i(getClass().getSimpleName(), "Cache updated for profile " + cacheProfileLabel);
		} else {
			LMBLog.w(getClass().getSimpleName(), "Error : loaded cache is null, cache is now empty for profile " + cacheProfileLabel);
		}
	}

	/**
	 * @param variable Variable dont on souhaite récupérer la valeur
	 * @param <T>      Type de la valeur
	 *
	 * @return La valeur de la variable passée en paramètre enregistrée dans le cache. Renvoie la valeur par défaut de la variable si aucune n'est trouvée.
	 */
	public <T> T getVariableValue(RoverCashVariable<T> variable) {
		RoverCashProfile cacheProfile = getCacheProfile();
		String cacheProfileLabel = (cacheProfile != null) ? cacheProfile.getDisplayableLabel() : "";

		// A missing key and a key mapped to null both give the default value.
		Object returnedObject = mCache.get(variable.getKey());
		T returnedValue;
		if (returnedObject != null) {
			returnedValue = variable.castValue(returnedObject);
			LMBLog.d(getClass().getSimpleName(), "Value found for variable " + variable.getKey() + " : " + returnedValue + " (for profile " + cacheProfileLabel + ")");
		} else {
			returnedValue = variable.getDefaultValue();
			LMBLog.i(getClass().getSimpleName(), "No value found for variable " + variable.getKey() + " (for profile " + cacheProfileLabel + ") , returning its default value (" + returnedValue + ")");
		}
		return returnedValue;
	}

	/**
	 * Enregistrement de la nouvelle valeur d'une variable
	 *
	 * @param variable Variable dont on souhaite enregistrer la nouvelle valeur
	 * @param newValue Nouvelle valeur de la variable
	 * @param <T>      Type de la valeur
	 *
	 * @return true en cas de succès, false sinon
	 */
	public <T> boolean setVariableValue(RoverCashVariable<T> variable, T newValue) {
		RoverCashProfile cacheProfile = getCacheProfile();
		String cacheProfileLabel = (cacheProfile != null) ? cacheProfile.getDisplayableLabel() : "";

		LMBLog.d(getClass().getSimpleName(), "Setting new value for variable " + variable.getKey() + " : " + newValue + " (for profile " + cacheProfileLabel + ")");
		// Memory is updated before persistence. If onVariableValueSet fails, the new value remains
		// here until the next invalidate, and variable.onValueSet is not called.
		mCache.put(variable.getKey(), newValue);
		if (onVariableValueSet(variable, newValue)) {
			variable.onValueSet(newValue);
			return true;
		} else {
			LMBLog.e(getClass().getSimpleName(), "Cannot assign value " + newValue + " for variable " + variable.getKey() + " (for profile " + cacheProfileLabel + ")");
		}
		return false;
	}

	/**
	 * Construction du cache de variables et de leurs valeurs
	 *
	 * @return Map contenant les couples clé/valeur des variables
	 */
	protected abstract Map<String, Object> loadCache();

	/**
	 * Méthode appelée lorsqu'une nouvelle valeur est enregistrée dans le cache
	 *
	 * @param variable Variable dont la valeur à changé
	 * @param newValue Nouvelle valeur de la variable
	 * @param <T>      Type de la valeur
	 *
	 * @return true en cas de succès, false sinon
	 */
	protected abstract <T> boolean onVariableValueSet(RoverCashVariable<T> variable, T newValue);

	public RoverCashProfile getCacheProfile() {
		return profile;
	}
}
