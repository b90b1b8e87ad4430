package com.alnolix.fr.jc3api;

public class JC3ApiVersion {
    /**
     * Return the versioning information
     * 
     * @return the versioning information
     */
    public static String getVersions() {
        // Gives the form PACKAGE `jc3api', VERSION `1.8.0', BUILT ON `...', where a backtick opens
        // each value and an apostrophe closes it.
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
        return "jc3api";
    }

    /**
     * Return the current version
     * 
     * @return the current version
     */
    public static String getVersion() {
        // Kept equal to the Android version string by hand.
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
