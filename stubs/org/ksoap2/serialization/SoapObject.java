// Stand-in for the ksoap2-android library: an XML element of a SOAP body, with its attributes.
package org.ksoap2.serialization;

import java.util.LinkedHashMap;
import java.util.Map;

public class SoapObject {

    private final String namespace;
    private final String name;
    private final Map<String, Object> attributes = new LinkedHashMap<>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public SoapObject addAttribute(String name, Object value) {
        attributes.put(name, value);
        return this;
    }

    /** Null when the element has no such attribute. */
    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    public String getNamespace() {
        return namespace;
    }

    public String getName() {
        return name;
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }
}
