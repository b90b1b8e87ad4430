/*
 * Describes a data write aimed at a named view; the view name is a required attribute, while body
 * and header are optional child elements, all behind private accessors.
 */
package com.sylavex.common.nepsa.xml.simplexml.xpde;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;

public class SetDataRequest {
    @Getter(AccessLevel.PRIVATE)
    @Setter(AccessLevel.PRIVATE)
    @Attribute(required = true)
    private String viewName;
    @Getter(AccessLevel.PRIVATE)
    @Setter(AccessLevel.PRIVATE)
    @Element(required = false)
    private SetDataBody body;
    @Getter(AccessLevel.PRIVATE)
    @Setter(AccessLevel.PRIVATE)
    @Element(required = false)
    private SetDataHeader header;
}
