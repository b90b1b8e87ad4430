package fr.zalritia.core.database.callback;

import java.util.List;

/**
 * Callback d'une sélection qui attend un seul modèle : le premier trouvé.
 */
public abstract class LMBRequestOneCallback<T> extends LMBRequestCallback<T> {

    @Override
    public void callback(List<T> result) {
        callback(result.get(0));
    }

    public abstract void callback(T result);
}
