/*
 * Deprecated class that declares no members at all.
 */
package fr.zalritia.core.constants;

@Deprecated
public class InternetLinks {
}
