/*
 * Describes a user as seven optional string attributes plus an inline list of property elements
 * for Simple XML. Only token has a public getter, and only uid, passwd, token and
 * preferredLanguage have public setters. Everything else is reached through private accessors or
 * the field mapping. All mappings are required=false, so unset fields are left out of the written
 * element.
 */
package com.sylavex.common.nepsa.xml.simplexml.xpde;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;

public class User {

    @Attribute(required = false)
    private String uid;

    @Attribute(required = false)
    private String passwd;

    @Attribute(required = false)
    private String token;

    @Attribute(required = false)
    private String ipAddress;

    @Attribute(required = false)
    private String preferredLanguage;

    @Attribute(required = false)
    private String firstName;

    @Attribute(required = false)
    private String lastName;

    /**
     * inline=true puts each Property directly under the user element as a property element. The
     * list starts empty, so a new User has a non-null list.
     */
    @ElementList(entry = "property", inline = true, required = false)
    private List<Property> propertyList = new ArrayList<Property>();

    @SuppressWarnings("unused")
	private void setPropertyList(List<Property> propertyList) {
        this.propertyList = propertyList;
    }
    @SuppressWarnings("unused")
	private List<Property> getPropertyList() {
        return propertyList;
    }

    @SuppressWarnings("unused")
	private String getUid() {
        return uid;
    }

    @SuppressWarnings("unused")
    private String getPasswd() {
        return passwd;
    }

    @SuppressWarnings("unused")
    private String getIpAddress() {
        return ipAddress;
    }

    @SuppressWarnings("unused")
    private void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    @SuppressWarnings("unused")
    private String getPreferredLanguage() {
        return preferredLanguage;
    }

    @SuppressWarnings("unused")
    private void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    @SuppressWarnings("unused")
    private String getFirstName() {
        return firstName;
    }

    @SuppressWarnings("unused")
    private void setLastName(String lastName) {
        this.lastName = lastName;
    }

    @SuppressWarnings("unused")
    private String getLastName() {
        return lastName;
    }

    /**
     * The only public read accessor in this class, so token is the one value a caller can take
     * back from a parsed User.
     */
    public final String getToken() {
        return token;
    }

    public final void setUid(String uid) {
        this.uid = uid;
    }

    /**
     * Stores the value as given; it is written out as the passwd attribute whenever it is
     * non-null.
     */
    public final void setPasswd(String passwd) {
        this.passwd = passwd;
    }

    public final void setToken(String token) {
        this.token = token;
    }

    public final void setPreferredLanguage(String preferredLanguage) {
        this.preferredLanguage = preferredLanguage;
    }
}
