/*
 * Models a table row for Simple XML: optional id and actionable attributes plus inline lists of
 * field and action elements. Both lists start empty rather than null.
 */
package com.sylavex.common.nepsa.xml.simplexml.xpde;

import java.util.ArrayList;
import java.util.List;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;

public class Row {
    @Getter(AccessLevel.PRIVATE)
    @Setter(AccessLevel.PRIVATE)
    @ElementList(inline = true, required = false, entry = "field")
    private List<RowField> fieldList = new ArrayList<>();
    @Setter(AccessLevel.PRIVATE)
    @Getter(AccessLevel.PRIVATE)
    @Attribute(required = false)
    private Boolean actionable;
    @Setter(AccessLevel.PRIVATE)
    @Getter(AccessLevel.PRIVATE)
    @Attribute(required = false)
    private String id;
    /**
     * Written inline as sibling action elements with no wrapper, next to the field entries.
     */
    @Getter(AccessLevel.PRIVATE)
    @Setter(AccessLevel.PRIVATE)
    @ElementList(inline = true, required = false, entry = "action")
    private List<Action> actionList = new ArrayList<>();
}
