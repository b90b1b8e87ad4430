/*
 * Lifecycle contract for payment devices; each implementation decides what its untyped varargs
 * mean.
 */
package fr.zalritia.core.tp;

public interface PayableWith {
    void instanciate(Object... args);

    void initialisation(Object... args);

    void execute(Object... args);

    void post(Object... args);

    void release(Object... args);

    boolean isConnected(Object... args);
}
