package com.alnolix.fr.jc3api;

public class JC3ApiVersionAndroid {
    /**
     * Return the versioning information
     * 
     * @return the versioning information
     */
    public static String getVersions() {
        // Same format as JC3ApiVersion, with package jc3api-android.
        String ret = (new String())
                + "PACKAGE `"
                + getPackage();
        ret += "', VERSION `"
                + getVersion();
        ret += "', BUILT ON `"
                + getBuiltOn()
                + "'";
        return ret;
    }
    
    /**
     * Return the package name
     * 
     * @return the package name
     */
    public static String getPackage() {
        return "jc3api-android";
    }

    /**
     * Return the current version
     * 
     * @return the current version
     */
    public static String getVersion() {
        // Used in the logcat tag that JC3ApiUtilsAndroid builds, so a change here renames that
        // tag.
        return "1.8.0";
    }

    /**
     * Return the building date
     * 
     * @return the building date
     */
    public static String getBuiltOn() {
        return "05/01/2015 at 12h14m42s";
    }
}
