/*
 * Holds a label, a title and up to three HeaderParameterFile headers. Each field is public and
 * also has final accessors. The three headers start as null until a setter or a direct write fills
 * them.
 */
package com.sylavex;

import com.sylavex.common.nepsa.xml.simplexml.xpde.HeaderParameterFile;

public final class HeaderParameters {
    public String label;
    public HeaderParameterFile primaryHeader = null;
    public HeaderParameterFile secondaryHeader = null;
    public HeaderParameterFile tertiaryHeader = null;
    public String title;

    /**
     * Private, so outside code sets the title through setTitle but reads it only through the
     * public field.
     */
    private String getTitle() {
        return title;
    }

    public final HeaderParameterFile getPrimaryHeader() {
        return primaryHeader;
    }

    public final void setPrimaryHeader(HeaderParameterFile primaryHeader) {
        this.primaryHeader = primaryHeader;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public final HeaderParameterFile getSecondaryHeader() {
        return secondaryHeader;
    }

    public final void setSecondaryHeader(HeaderParameterFile secondaryHeader) {
        this.secondaryHeader = secondaryHeader;
    }

    public final void setLabel(String label) {
        this.label = label;
    }

    public final HeaderParameterFile getTertiaryHeader() {
        return tertiaryHeader;
    }

    public final void setTertiaryHeader(HeaderParameterFile tertiaryHeader) {
        this.tertiaryHeader = tertiaryHeader;
    }

    public final String getLabel() {
        return label;
    }

}
