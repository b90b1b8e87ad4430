/*
 * Holds the project's custom permission name as a constant, nested in a permission class like
 * Android's generated Manifest.
 */
package fr.zalritia.rovercash;

/**
 * Les permissions de projet
 */
public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "fr.zalritia.rovercash.permission.C2D_MESSAGE";
    }
}
