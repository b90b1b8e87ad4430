/*
 * Carries a required reservation reference and an optional status, both mapped by Simple XML as
 * attributes and reached through private accessors.
 */
package com.sylavex.common.nepsa.xml.simplexml.xpde;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

import org.simpleframework.xml.Attribute;

public class RetrievalReferenceData {
    @Setter(AccessLevel.PRIVATE)
    @Getter(AccessLevel.PRIVATE)
    @Attribute(required = true)
    private String reservationReference;
    @Setter(AccessLevel.PRIVATE)
    @Getter(AccessLevel.PRIVATE)
    @Attribute(required = false)
    private String status;
}
