/*
 * Holds one row cell: a required id attribute and an optional val attribute, mapped by Simple XML
 * with private accessors.
 */
package com.sylavex.common.nepsa.xml.simplexml.xpde;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

import org.simpleframework.xml.Attribute;

public class RowField {
    @Getter(AccessLevel.PRIVATE)
    @Setter(AccessLevel.PRIVATE)
    @Attribute(required = true)
    private String id;
    @Getter(AccessLevel.PRIVATE)
    @Setter(AccessLevel.PRIVATE)
    @Attribute(required = false)
    private String val;
}
