/*
 * Enumerates the line-ending kinds CR, LF and CRLF alongside NONE and UNKNOWN, with private lookup
 * helpers.
 */
package com.sylavex;

public enum LineEnding {
    UNKNOWN,
    NONE,
    CR,
    LF,
    CRLF;

    private static LineEnding byName(final String v) {
        return Enum.valueOf(LineEnding.class, v);
    }

    private static LineEnding[] all() {
        return LineEnding.values().clone();
    }
}
