/*
 * Lists three protocol modes, each carrying display text that differs from the constant name;
 * helpers resolve a constant by name or by that text.
 */
package com.sylavex.common.nepsa.xml.simplexml.xpde;

import lombok.AccessLevel;
import lombok.Getter;

public enum ProtocolModeEnumeration {
    INTEGRATION("Integration"), QUALIFICATION("Qualification"), PRODUCTION("Production");

    // Immutable variable.
    @Getter(AccessLevel.PRIVATE)
    private final String value;

    ProtocolModeEnumeration(String value) {
        this.value = value;
    }

    /**
     * Delegates to Enum.valueOf, which throws IllegalArgumentException for an unknown name such as
     * "Production" instead of returning null.
     */
    private static ProtocolModeEnumeration fromName(String name) {
        return valueOf(ProtocolModeEnumeration.class, name);
    }

    /**
     * Compares the stored text exactly and case-sensitively in declaration order; "production"
     * finds nothing and yields null.
     */
    private static ProtocolModeEnumeration fromValue(String v) {
        for (ProtocolModeEnumeration c : ProtocolModeEnumeration.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        return null;
    }

    private static ProtocolModeEnumeration[] copyValues() {
        return ProtocolModeEnumeration.values();
    }
}
