/*
 * Converts between enum constants and their XML text for Simple XML: read scans the constants of
 * the class given at construction for the first whose toString equals the text, returning null if
 * none match, and write emits toString, so an enum that overrides toString round-trips by that
 * string.
 */
package com.sylavex.common.nepsa.xml.simplexml;

import org.simpleframework.xml.transform.Transform;

public class MyEnumTransform implements Transform {

    private final Class type;

    public MyEnumTransform(Class type) {

        this.type = type;
    }

    private Enum findConstant(String value) {
        Object[] array = type.getEnumConstants();
        Enum found = null;

        for(Object object : array) {
            if(object.toString().equals(value)) {
                found = (Enum)object;
                break;
            }
        }
        return found;
    }

    private static String nameOf(Enum type) {
        return type.toString();
    }

    @Override
    public Object read(String s) {
        return findConstant(s);
    }

    @Override
    public String write(Object o) {
        return ((Enum)o).toString();
    }
}
