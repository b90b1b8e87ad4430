/*
 * Holds the attributes of one adf element in a Simple XML document; Simple reads and writes the
 * annotated fields directly, so the accessors only serve Java callers. Only aid is required; every
 * other attribute is optional and stays null when it is absent from the input.
 */
package com.sylavex.common.nepsa.xml.simplexml.xpde;

import org.simpleframework.xml.Attribute;

public class ADF {

    /**
     * Required: reading an adf element without an aid attribute fails rather than leaving the
     * field null.
     */
    private @Attribute(required = true) String aid;

    private @Attribute (required = false) String label;

    private @Attribute (required = false) String preferredName;

    private @Attribute (required = false) String priorityIndicator;

    private @Attribute (required = false) String languagePreference;

    private @Attribute (required = false) String issuerCodeTableIndex;

    private @Attribute (required = false) String issuerDiscretionaryData;

    private @Attribute (required = false) String emvTagsExtension;

    private @Attribute (required = false) String appTagsExtension;


    //Getters / Setters
    private String getAid() {
        return aid;
    }

    /**
     * Stores the value without checks; leaving aid null makes writing fail, since the attribute is
     * required.
     */
    public final void setAid(String aid) {
        this.aid = aid;
    }

    private String getLabel() {
        return label;
    }

    public final void setLabel(String label) {
        this.label = label;
    }

    private String getPreferredName() {
        return preferredName;
    }

    public final void setPreferredName(String preferredName) {
        this.preferredName = preferredName;
    }

    private String getPriorityIndicator() {
        return priorityIndicator;
    }

    public final void setPriorityIndicator(String priorityIndicator) {
        this.priorityIndicator = priorityIndicator;
    }

    private String getLanguagePreference() {
        return languagePreference;
    }

    public final void setLanguagePreference(String languagePreference) {
        this.languagePreference = languagePreference;
    }

    private String getIssuerDiscretionaryData() {
        return issuerDiscretionaryData;
    }

    /**
     * Private, unlike setIssuerCodeTableIndex below, so other classes cannot set this attribute
     * through a method.
     */
    private void setIssuerDiscretionaryData(String issuerDiscretionaryData) {
        this.issuerDiscretionaryData = issuerDiscretionaryData;
    }

    private String getIssuerCodeTableIndex() {
        return issuerCodeTableIndex;
    }

    public final void setIssuerCodeTableIndex(String issuerCodeTableIndex) {
        this.issuerCodeTableIndex = issuerCodeTableIndex;
    }

    /**
     * Only the two tags-extension getters are public; the getters for every other attribute are
     * private.
     */
    public final String getEmvTagsExtension() {
        return emvTagsExtension;
    }

    private void setEmvTagsExtension(String emvTagsExtension) {
        this.emvTagsExtension = emvTagsExtension;
    }

    public final String getAppTagsExtension() {
        return appTagsExtension;
    }

    private void setAppTagsExtension(String appTagsExtension) {
        this.appTagsExtension = appTagsExtension;
    }
}
