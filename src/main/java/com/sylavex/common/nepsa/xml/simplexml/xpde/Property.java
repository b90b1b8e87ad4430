/*
 * Holds one key and value pair, both required XML attributes read and written by Simple XML, with
 * private Lombok accessors only.
 */
package com.sylavex.common.nepsa.xml.simplexml.xpde;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

import org.simpleframework.xml.Attribute;

public class Property {
    @Getter(AccessLevel.PRIVATE)
    @Setter(AccessLevel.PRIVATE)
    @Attribute(required = true)
    private String key;
    @Getter(AccessLevel.PRIVATE)
    @Setter(AccessLevel.PRIVATE)
    @Attribute(required = true)
    private String value;
}
