/*
 * Enumerates the text formats TEXT and HTML plus UNKNOWN, with private lookup helpers.
 */
package com.sylavex;

public enum TextFormat {
    UNKNOWN,
    TEXT,
    HTML;

    private static TextFormat byName(final String v) {
        return Enum.valueOf(TextFormat.class, v);
    }

    private static TextFormat[] all() {
        return TextFormat.values().clone();
    }
}
