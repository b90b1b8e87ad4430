package com.sylavex.common.nepsa.xml.simplexml.xpde;

/**
 * Each constant carries a value text that toString returns. A transform based on toString
 * therefore uses "startsWith" rather than "STARTS_WITH".
 */
public enum FilterCriteriaEnumeration {

    /**
     * Equals to X
     */
    EQUALS("equals"),
    /**
     * X keywords in list
     */
    IN("in"),
    /**
     * Contains X keywords
     */
    CONTAINS("contains"),
    /**
     * Starts with X
     */
    STARTS_WITH("startsWith"),
    /**
     * When X is a list of keyword, the valued matched must begin with any s keywords all of them
     */
    MATCH_BEGINING("matchBegining"),
    /**
     * Greater than X
     */
    GREATER("greater"),
    /**
     * Great or equals than
     */
    GREATER_OR_EQUAL("greaterOrEqual"),
    /**
     * Less than
     */
    LESS("less"),
    /**
     * Less or equals
     */
    LESS_OR_EQUAL("lessOrEqual"),
    /**
     * Just return the minimum value. If many rows contain the minimum value, return a set of rows.
     */
    MIN("min"),
    /**
     * Just return the maximum value
     */
    MAX("max"),
    /**
     * All values which ar different
     */
    DIFFERENT("different"),
    /**
     * Order the rows by the value in ascending order
     */
    ASC_ORDER("ascOrder "),
    /**
     * Order the rows by the value in descending order
     */
    DESC_ORDER("descOrder"),
    /**
     * All values but order is still available, GROUP property is assigned to the group i.e. EQUALS and EQUALS_AFTER_GROUP are allowed
     */
    GROUP("group"),
    /**
     * As the previous key word but return only one row per group (a leader by group)
     */
    EQUALS_AFTER_GROUP("equalsAfterGroup"),
    /**
     * Return all values which is not in previous value, if it is the first value, it is like EQUALS
     */
    DIFFERENT_AFTER_GROUP("differentAfterGroup"),
    /**
     * As the previous key word but return only leader by the group of rows if one of the block contains one of the values in X i.e. return all blocks which contain one of values in X
     */
    IN_AFTER_GROUP("inAfterGroup");


    private FilterCriteriaEnumeration(String v) {
        value = v;
    }

    private String getValue() {
        return value;
    }

    /**
     * Matches the constant name, not the value text, so parse("equals") throws
     * IllegalArgumentException.
     */
    private static FilterCriteriaEnumeration parse(String string) {
        return Enum.valueOf(FilterCriteriaEnumeration.class, string);
    }

    /**
     * Changing a value text changes what a toString-based transform writes and accepts.
     */
    @Override
    public final String toString(){
        return this.value;
    }

    /**
     * Case-sensitive scan on the value text; returns null when none matches, including when v is
     * null.
     */
    private static FilterCriteriaEnumeration fromValue(String v) {
        for (FilterCriteriaEnumeration c : FilterCriteriaEnumeration.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        return null;
    }

    private final String value;

}
