package fr.zalritia.core.database.callback;

import java.util.List;

/**
 * Reçoit le résultat d'une {@link fr.zalritia.core.database.query.LMBSelect} traitée par le
 * {@link fr.zalritia.core.database.LMBQueryPoolExecutor}, sur le thread principal.
 */
public abstract class LMBRequestCallback<T> {

    /** Appelé avant l'exécution de la requête. */
    public void onPreExecute() {
    }

    /** Appelé quand la requête est nulle ou échoue. */
    public void onError() {
    }

    /** Appelé quand la requête ne trouve aucune ligne. */
    public void onNothingFound() {
    }

    /** Appelé avec les modèles trouvés (au moins un). */
    public abstract void callback(List<T> result);
}
