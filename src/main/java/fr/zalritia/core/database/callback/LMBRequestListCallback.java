package fr.zalritia.core.database.callback;

/**
 * Callback d'une sélection qui attend la liste des modèles trouvés.
 */
public abstract class LMBRequestListCallback<T> extends LMBRequestCallback<T> {
}
