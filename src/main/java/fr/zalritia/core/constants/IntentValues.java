/*
 * Deprecated holder of two int codes: NOTHING is 0 and TO_CLOSE is 1.
 */
package fr.zalritia.core.constants;

@Deprecated
public class IntentValues {
	public static final int NOTHING = 0;
	public static final int TO_CLOSE = 1;
}
