/*
 * Kinds of payment device, each with a lowercase name used as the device_type JSON value.
 */
package fr.zalritia.core.tp;

public enum PaymentDeviceType {
    INGENICO,
    SYLAVEX;

    private static final String INGENICO_LIB = "ingenico";
    private static final String SYLAVEX_LIB = "sylavex";

    public static String getTypeName(PaymentDeviceType type) {
        String name = "";
        switch (type) {
            case INGENICO:
                name = INGENICO_LIB;
                break;
            case SYLAVEX:
                name = SYLAVEX_LIB;
                break;
        }
        return name;
    }

    /**
     * Returns null when neither name matches; type is applied as a regular expression to the whole
     * name.
     */
    public static PaymentDeviceType getTypeValue(String type) {
        return (INGENICO_LIB.matches(type) ? INGENICO : (SYLAVEX_LIB.matches(type) ? SYLAVEX : null));
    }
}
