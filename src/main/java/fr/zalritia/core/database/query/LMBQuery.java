package fr.zalritia.core.database.query;

/**
 * Requête mise en file d'attente du {@link fr.zalritia.core.database.LMBQueryPoolExecutor}.
 */
public abstract class LMBQuery {
}
