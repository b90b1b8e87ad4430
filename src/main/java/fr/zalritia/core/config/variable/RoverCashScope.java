package fr.zalritia.core.config.variable;

/**
 * Decides which stored value a variable reads: one shared value, one per enterprise, or one per
 * logged-in user.
 */
public enum RoverCashScope {
    /**
     * Make the variable not dependent of any user or entreprise. Always refers to the same value.
     */
    GLOBAL,

    /**
     * Make the variable dependent of the current active parameter. When a new entreprise becomes
     * present, the value of a variable with ENTREPRISE scope refers to the value of the newly
     * active entreprise.
     */
    ENTREPRISE,

    /**
     * Make the variable dependent of the current authentified user. When a new user is logged in,
     * the value of a variable with USER scope refers to the value of the newly active user.
     */
    USER,
}
