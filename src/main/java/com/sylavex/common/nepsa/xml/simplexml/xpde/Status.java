/*
 * Holds an outcome as a required result attribute, kept as plain text, and any number of inline
 * extendedResultList string entries; getters are public, setters private.
 */
package com.sylavex.common.nepsa.xml.simplexml.xpde;

import java.util.ArrayList;
import java.util.List;

import lombok.AccessLevel;
import lombok.Setter;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;

public class Status {
    @Setter(AccessLevel.PRIVATE)
    @Attribute(required = true)
    private String result;
    /**
     * Defaults to empty, so getExtendedResultList on a new instance returns an empty list rather
     * than null.
     */
    @Setter(AccessLevel.PRIVATE)
    @ElementList(inline = true, required = false, entry = "extendedResultList")
    private List<String> extendedResultList = new ArrayList<>();

    public final List<String> getExtendedResultList() {
        return extendedResultList;
    }

    public final String getResult() {
        return result;
    }
}
