/*
 * Enumerates four result outcomes with their text, which a public Lombok getter exposes; private
 * helpers resolve a constant by name or by text.
 */
package com.sylavex.common.nepsa.xml.simplexml.xpde;

import lombok.Getter;

public enum ResultEnumeration {
    SUCCESS("Success"), REFUSED("Refused"), ERROR("Error"), INTERMEDIATE("Intermediate");

    // Immutable variable.
    @Getter
    private final String value;

    ResultEnumeration(String value) {
        this.value = value;
    }

    private static ResultEnumeration fromName(String name) {
        return valueOf(ResultEnumeration.class, name);
    }

    /**
     * Exact, case-sensitive match on the text in declaration order; returns null instead of
     * throwing when nothing matches.
     */
    private static ResultEnumeration fromValue(String v) {
        for (ResultEnumeration c : ResultEnumeration.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        return null;
    }

    private static ResultEnumeration[] copyValues() {
        return ResultEnumeration.values();
    }
}
