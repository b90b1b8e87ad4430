package com.alnolix.fr.jc3api;

import java.io.File;
import java.util.Arrays;
import java.util.Properties;

/**
 * Class for JC3API parameters (pairs of `token`, `value`)<br>
 * <br>
 * Syntax of value :<br>
 * - `jc3api.c3api.extended` : boolean<br>
 * `jc3api.c3net.startbefore` : boolean<br>
 * `jc3api.c3net.stopafter` : boolean<br>
 * `jc3api.c3net.startbefore.posdisplay` : string<br>
 * `jc3api.c3net.startbefore.posdisplay.err` : string<br>
 * `jc3api.c3net.stopafter.posdisplay` : string<br>
 * `jc3api.c3net.stopafter.posdisplay.err` : string<br>
 * `jc3api.c3net.startdelay` : number (default=1500)<br>
 * `jc3api.c3net.stopdelay` : number (default=0)<br>
 * `jc3api.c3tpv.fromparams` : string of 8 digits<br>
 * <br>
 */
public class JC3ApiParams implements JC3ApiConstants {

    /**
     * Every getter reads from c3Params_ and validates the value on each read, and every setter
     * validates before it writes. Both paths report a bad value with IllegalArgumentException, so
     * a value placed straight into the Properties object is only rejected when it is read back.
     */
    protected Properties c3Params_;
    protected boolean disableFileCheck_;

    /**
     * Constructor.
     */
    public JC3ApiParams() {
        // A new instance starts with no stored values, so every getter returns its default, with
        // file checks on.
        c3Params_ = new Properties();
        disableFileCheck_ = false;
    }

    /**
     * Constructor.
     * 
     * @param c3Params : JC3API parameters
     */
    public JC3ApiParams(Properties c3Params) {
        // The given Properties object is kept by reference, not copied. Setters write into the
        // caller's object, clear() empties it, and changes made by the caller are seen, and
        // validated, on the next read.
        c3Params_ = c3Params;
        disableFileCheck_ = false;
    }

    /**
     * Clear all parameters.
     */
    public void clear() {
        // The next reads fall back to defaults, and the mandatory getters throw until their values
        // are set again.
        c3Params_.clear();
    }

    /**
     * Disable file check.
     */
    public void disableFileCheck() {
        // No method here turns checking back on. The flag only affects checkFile, so enum,
        // boolean, number and address rules still apply.
        disableFileCheck_ = true;
    }

    /**
     * Check value of JC3API parameter.<br>
     * Syntax of value :<br>
     * - `jc3api.c3api.extended` : boolean<br>
     * `jc3api.c3net.startbefore` : boolean<br>
     * `jc3api.c3net.stopafter` : boolean<br>
     * `jc3api.c3net.startbefore.posdisplay` : string<br>
     * `jc3api.c3net.startbefore.posdisplay.err` : string<br>
     * `jc3api.c3net.stopafter.posdisplay` : string<br>
     * `jc3api.c3net.stopafter.posdisplay.err` : string<br>
     * `jc3api.c3net.startdelay` : number (default=1500)<br>
     * `jc3api.c3net.stopdelay` : number (default=0)<br>
     * `jc3api.c3tpv.fromparams` : string of 8 digits<br>
     * 
     * @param property : property name
     * @param value : property value
     * @return trimmed value (or null), IllegalArgumentException if the value is invalid
     */
    protected String checkPropertyValue(String property, String value) {
        boolean bError = false;
        String ret;
        // A null value comes from an absent property with a null default, and it skips every check
        // and is returned as null. getPclPairingFile relies on this to report an absent value.
        if (value == null) {
            ret = null;
        } else {
            ret = value.trim();

            // Property names are matched exactly and case-sensitively. A name that no branch
            // matches is returned trimmed with no check at all;
            // `jc3api.c3net.stopafter.posdisplay.err` and `jc3api.pcl.stopafter.posdisplay.err`
            // are such names. A new key with a syntax rule needs its own branch here.
            if (property.equals("jc3api.log4j.properties")) {
                bError = checkFile(ret, false);
            } else
                if (property.equals("jc3api.log4j.level")) {
                    // An empty level is accepted without consulting C3PARAM_LOG4J_LEVEL_VALUES. It
                    // is also the default returned by getLog4jLevel.
                    if (!ret.equals("")) {
                        bError = checkEnum(ret, C3PARAM_LOG4J_LEVEL_VALUES);
                    }
                } else
                    if (property.equals("jc3api.c3api.extended") || property.equals("jc3api.c3net.startbefore") ||
                        property.equals("jc3api.c3net.stopafter") || property.equals("jc3api.c3net.printticket.file") ||
                        property.equals("jc3api.pcl.startbefore") || property.equals("jc3api.pcl.stopafter") ||
                        property.equals("jc3api.pcllog.enabled")) {
                        // Only lowercase "true" and "false" pass, after trimming. The is...
                        // getters use Boolean.parseBoolean, which would accept any case, but
                        // "TRUE" is rejected here before it gets there.
                        if (!ret.equals("false") && !ret.equals("true")) {
                            bError = true;
                        }
                    } else
                        if (property.equals("jc3api.c3net.startbefore.posdisplay") ||
                            property.equals("jc3api.c3net.startbefore.posdisplay.err") ||
                            property.equals("jc3api.c3net.stopafter.posdisplay") ||
                            property.equals("jc3api.pcl.startbefore.posdisplay") ||
                            property.equals("jc3api.pcl.startbefore.posdisplay.err") ||
                            property.equals("jc3api.pcl.stopafter.posdisplay")) {
                            // nothing to do
                        } else
                            if (property.equals("jc3api.c3dll.apiversion")) {
                                if (!JC3ApiUtils.isN(ret)) {
                                    bError = true;
                                } else {
                                    // If isN accepts a value beyond int range, Integer.parseInt
                                    // throws NumberFormatException instead of the message below.
                                    // NumberFormatException is a subclass of
                                    // IllegalArgumentException, so callers catching the latter
                                    // still see it.
                                    int nbr = Integer.parseInt(ret);
                                    if ((nbr != 1) && (nbr != 2)) {
                                        bError = true;
                                    }
                                }
                            } else
                                if (property.equals("jc3api.pclbridge.tcpport")) {
                                    if (!JC3ApiUtils.isN(ret)) {
                                        bError = true;
                                    }
                                } else
                                    if (property.equals("jc3api.c3dll.path") || property.equals("jc3api.c3net.path.bin") ||
                                        property.equals("jc3api.c3net.path.lib") ||
                                        property.equals("jc3api.c3net.startdir") ||
                                        property.equals("jc3api.rxtxdll.path") || property.equals("jc3api.pcldll.path")) {
                                        bError = checkFile(ret, true);
                                    } else
                                        if (property.equals("jc3api.c3dll.component") ||
                                            property.equals("jc3api.c3net.component") ||
                                            property.equals("jc3api.pcldll.component")) {
                                            // nothing to do
                                        } else
                                            if (property.equals("jc3api.c3net.address")) {
                                                // The serial form must be exactly
                                                // "rs232a:<settings>" with no further colon.
                                                // String.split drops trailing empty strings, so
                                                // "rs232a:" yields one part and is rejected.
                                                if (ret.startsWith("rs232a:")) {
                                                    String[] val = ret.split(":");
                                                    if ((val == null) || (val.length != 2)) {
                                                        bError = true;
                                                    }
                                                } else {
                                                    String[] val = ret.split(":");
                                                    if ((val == null) || (val.length != 2)) {
                                                        bError = true;
                                                    } else {
                                                        bError = checkIpAddress(val[0], val[1]);
                                                    }
                                                }
                                            } else
                                                if (property.equals("jc3api.concert.address")) {
                                                    // Unlike `jc3api.c3net.address`, this address must
                                                    // carry a prefix; a bare "<host>:<port>" is
                                                    // rejected.
                                                    if (!ret.startsWith("rs232a:") && !ret.startsWith("tcpa:")) {
                                                        bError = true;
                                                    } else
                                                        if (ret.startsWith("rs232a:")) {
                                                            String[] val = ret.split(":");
                                                            if ((val == null) || (val.length != 2)) {
                                                                bError = true;
                                                            }
                                                        } else {
                                                            String[] val = ret.split(":");
                                                            if ((val == null) || (val.length != 3)) {
                                                                bError = true;
                                                            } else {
                                                                bError = checkIpAddress(val[1], val[2]);
                                                            }
                                                        }
                                                } else
                                                    if (property.equals("jc3api.c3net.startdelay") ||
                                                        property.equals("jc3api.c3net.stopdelay") ||
                                                        property.equals("jc3api.c3net.pollkey.frequency") ||
                                                        property.equals("jc3api.c3net.timeout") ||
                                                        property.equals("jc3api.c3net.timeout.download") ||
                                                        property.equals("jc3api.concert.timeout")) {
                                                        if (!JC3ApiUtils.isN(ret)) {
                                                            bError = true;
                                                        }
                                                    } else
                                                        if (property.equals("jc3api.c3net.pollkey.method")) {
                                                            bError = checkEnum(ret, C3PARAM_C3NET_POLLKEY_METHOD_VALUES);
                                                        } else
                                                            if (property.equals("jc3api.c3net.rs232.blocksize")) {
                                                                bError =
                                                                    checkEnum(ret, C3PARAM_C3NET_RS232_BLOCKSIZE_VALUES);
                                                            } else
                                                                if (property.equals("jc3api.pclconnect.method")) {
                                                                    bError = checkEnum(ret, C3PARAM_PCLCONNECT_METHOD_VALUES);
                                                                } else
                                                                    if (property.equals("jc3api.concert.protocol")) {
                                                                        bError = checkEnum(ret, C3PARAM_CONCERT_PROTOCOL_VALUES);
                                                                    } else
                                                                        if (property.equals("jc3api.c3tpv.from")) {
                                                                            bError = checkEnum(ret, C3PARAM_C3TPV_FROM_VALUES);
                                                                        } else
                                                                            if (property.equals("jc3api.c3tpv.fromfile")) {
                                                                                bError = checkFile(ret, false);
                                                                            } else
                                                                                if (property
                                                                                    .equals("jc3api.c3tpv.fromfile.property") ||
                                                                                    property
                                                                                        .equals("jc3api.pclpairing.file")) {
                                                                                    // nothing to do
                                                                                } else
                                                                                    if (property
                                                                                        .equals("jc3api.c3tpv.fromparams")) {
                                                                                        // The length is checked on the trimmed value, so
                                                                                        // surrounding spaces do not count toward the 8. A
                                                                                        // 7-character value such as "1234567" fails here
                                                                                        // before isN is called.
                                                                                        if (ret.length() != 8) {
                                                                                            bError = true;
                                                                                        } else
                                                                                            if (!JC3ApiUtils.isN(ret)) {
                                                                                                bError = true;
                                                                                            }
                                                                                    }
        }
        if (bError) {
            // The message shows the trimmed value, not the raw one.
            throw new IllegalArgumentException("Invalid value `" + ret + "' for property `" + property + "'");
        }
        return ret;
    }

    /**
     * Check that a file (or a directory) exists.
     * 
     * @param filePath : path to check
     * @param isDirectory : true if the path must be a directory, false if it must be a file
     * @return true on error (always false when file check is disabled)
     */
    protected boolean checkFile(String filePath, boolean isDirectory) {
        // The result is true on error. When checks are disabled the file system is never touched
        // and the result is always false.
        boolean ret = false;
        if (!disableFileCheck_) {
            // java.io.File resolves a relative path such as "lib" or "jc3api-log4j.properties"
            // against the JVM working directory. The result therefore depends on where the process
            // was started.
            File file = new File(filePath);
            ret = true;
            // Each empty branch leaves ret at true: the path is missing, or it exists but is the
            // wrong kind (a file where a directory is required, or the reverse).
            if (!file.exists()) {
            } else
                if (isDirectory && !file.isDirectory()) {
                } else
                    if (!isDirectory && !file.isFile()) {
                    } else {
                        ret = false;
                    }
        }
        return ret;
    }

    /**
     * Check that a value belongs to a list of allowed values.
     * 
     * @param property : value to check
     * @param values : allowed values
     * @return true on error
     */
    protected static boolean checkEnum(String property, String[] values) {
        // The comparison uses equals, so it is exact and case-sensitive; a value differing only in
        // case is an error.
        return !Arrays.asList(values).contains(property);
    }

    /**
     * Check an address and a tcp port.
     * 
     * @param C3netAddress : address (dotted form must have 4 parts)
     * @param C3netTcpPort : tcp port (numeric)
     * @return true on error
     */
    protected static boolean checkIpAddress(String C3netAddress, String C3netTcpPort) {
        boolean bError = false;
        // Only a host containing a dot is checked for four dot-separated parts. A name without a
        // dot, such as "localhost", passes this step. The parts themselves are not checked to be
        // numeric.
        if (C3netAddress.indexOf(".") != -1) {
            String[] ipVal = C3netAddress.split("\\.");
            if ((ipVal == null) || (ipVal.length != 4)) {
                bError = true;
            }
        }
        // The port is examined only when the address part passed, so at most one failure is
        // reported.
        if (!bError && !JC3ApiUtils.isN(C3netTcpPort)) {
            bError = true;
        }
        return bError;
    }

    /**
     * Remove a trailing file separator.
     * 
     * @param path
     * @return path without trailing file separator
     */
    protected static String removeFS(String path) {
        // Only one trailing separator is removed. With FS "/", "/opt/x//" becomes "/opt/x/", and a
        // path equal to FS alone becomes the empty string. Callers run this after getProperty, so
        // the existence check sees the path with its separator.
        if (path.endsWith(FS)) {
            path = path.substring(0, path.length() - FS.length());
        }
        return path;
    }

    /**
     * Return property value.
     * 
     * @param property : property name
     * @param defaultValue : default value (property not found)
     * @return property value
     */
    protected String getProperty(String property, String defaultValue) {
        // Defaults go through checkPropertyValue exactly like stored values. A default path that
        // does not exist on this host therefore makes the getter throw IllegalArgumentException
        // unless disableFileCheck() was called first. The returned value is trimmed, while a value
        // put into the Properties object directly stays untrimmed there.
        String value = c3Params_.getProperty(property, defaultValue);
        value = checkPropertyValue(property, value);
        return value;
    }

    /**
     * Return mandatory property value.
     * 
     * @param property : property name
     * @return mandatory property value
     */
    protected String getMandatoryProperty(String property) {
        // There is no default, so an absent or empty value throws "Missing parameter". Emptiness
        // is tested before trimming: a whitespace-only value passes this test and is then
        // validated as an empty string, so "   " for `jc3api.c3tpv.fromparams` fails the
        // 8-character rule.
        String value = c3Params_.getProperty(property);
        if ((value == null) || (value.length() == 0)) {
            throw new IllegalArgumentException("Missing parameter `" + property + "' !");
        }
        value = checkPropertyValue(property, value);
        return value;
    }

    /**
     * Set property value.
     * 
     * @param name : property name
     * @param value : property value
     */
    protected void setProperty(String name, String value) {
        // A null value is ignored and the earlier value is kept, so a single property cannot be
        // removed through the setters; clear() removes all of them. A non-null value is validated
        // first and stored trimmed. If it is invalid, the exception leaves the previous value in
        // place.
        if (value != null) {
            value = checkPropertyValue(name, value);
            c3Params_.setProperty(name, value);
        }
    }

    /**
     * Getter for C3API parameter `jc3api.log4j.properties`.<br>
     * @return the log4jProperties
     */
    public String getLog4jProperties() {
        return getProperty("jc3api.log4j.properties", "jc3api-log4j.properties");
    }

    /**
     * Setter for C3API parameter `jc3api.log4j.properties`.<br>
     * @param log4jProperties the log4jProperties to set
     */
    public void setLog4jProperties(String log4jProperties) {
        setProperty("jc3api.log4j.properties", log4jProperties);
    }

    /**
     * Getter for C3API parameter `jc3api.log4j.level`.<br>
     * @return the log4jLevel
     */
    public String getLog4jLevel() {
        return getProperty("jc3api.log4j.level", "");
    }

    /**
     * Setter for C3API parameter `jc3api.log4j.level`.<br>
     * @param log4jLevel the log4jLevel to set
     */
    public void setLog4jLevel(String log4jLevel) {
        setProperty("jc3api.log4j.level", log4jLevel);
    }

    /**
     * Getter for C3API parameter `jc3api.c3api.extended`.<br>
     * @return boolean value for c3apiExtended
     */
    public boolean isC3ApiExtended() {
        // The value has already been validated as lowercase "true" or "false", so parseBoolean
        // only sees those two strings.
        return Boolean.parseBoolean(getC3ApiExtended());
    }

    /**
     * Getter for C3API parameter `jc3api.c3api.extended`.<br>
     * @return the c3apiExtended
     */
    public String getC3ApiExtended() {
        return getProperty("jc3api.c3api.extended", "false");
    }

    /**
     * Setter for C3API parameter `jc3api.c3api.extended`.<br>
     * @param c3apiExtended the c3apiExtended to set
     */
    public void setC3ApiExtended(String c3apiExtended) {
        setProperty("jc3api.c3api.extended", c3apiExtended);
    }

    /**
     * Setter for C3API parameter `jc3api.c3api.extended`.<br>
     * @param c3apiExtended : boolean value for c3apiExtended
     */
    public void setC3ApiExtended(boolean c3apiExtended) {
        // Boolean.toString yields "true" or "false", which always pass the check.
        setC3ApiExtended(Boolean.toString(c3apiExtended));
    }

    /*************************************** COMMON **********************************************/
    
    /**
     * Getter for C3API parameter `jc3api.c3dll.apiversion`.<br>
     * @return the c3dllApiVersion
     */
    public String getC3DllApiVersion() {
        // The default "1" is one of the two values, 1 and 2, that checkPropertyValue accepts for
        // this key.
        return getProperty("jc3api.c3dll.apiversion", "1");
    }

    /**
     * Setter for C3API parameter `jc3api.c3dll.apiversion`.<br>
     * @param c3dllApiVersion the c3dllApiVersion to set
     */
    public void setC3DllApiVersion(String c3dllApiVersion) {
        setProperty("jc3api.c3dll.apiversion", c3dllApiVersion);
    }

    /**
     * Getter for C3API parameter `jc3api.c3dll.path`.<br>
     * @return value for "jc3api.c3dll.path" (default depends on OS)
     */
    public String getC3DllPath() {
        String defaultValue;
        // The OS default is chosen before the stored value is looked up. On an OS that is neither
        // Windows nor Linux this getter throws even when `jc3api.c3dll.path` is set.
        if (JC3ApiUtils.isOsWindows()) {
            defaultValue = "C:\\Program Files\\Ingenico\\C3Driver\\bin";
        } else
            if (JC3ApiUtils.isOsLinux()) {
                defaultValue = "/opt/ingenico/c3driver/lib";
            } else {
                throw new IllegalArgumentException("Unsupported OS `" + JC3ApiUtils.getOsName() + "'!");
            }
        return removeFS(getProperty("jc3api.c3dll.path", defaultValue));
    }

    /**
     * Setter for C3API parameter `jc3api.c3dll.path`.<br>
     * @param c3dllPath : value for c3dllPath
     */
    public void setC3DllPath(String c3dllPath) {
        setProperty("jc3api.c3dll.path", c3dllPath);
    }

    /**
     * Getter for C3API parameter `jc3api.c3dll.component`.<br>
     * @return the c3dllComponent
     */
    public String getC3DllComponent() {
        return getProperty("jc3api.c3dll.component", "c3driverdll");
    }

    /**
     * Setter for C3API parameter `jc3api.c3dll.component`.<br>
     * @param c3dllComponent the c3dllComponent to set
     */
    public void setC3DllComponent(String c3dllComponent) {
        setProperty("jc3api.c3dll.component", c3dllComponent);
    }

    /**
     * Get boolean value for parameter `jc3api.c3net.startbefore`.<br>
     * @return boolean
     */
    public boolean isC3NetStartBefore() {
        return Boolean.parseBoolean(getC3NetStartBefore());
    }

    /**
     * Getter for parameter `jc3api.c3net.startbefore`.<br>
     * @return the c3netStartBefore
     */
    public String getC3NetStartBefore() {
        return getProperty("jc3api.c3net.startbefore", "false");
    }

    /**
     * Setter for parameter `jc3api.c3net.startbefore`.<br>
     * @param c3netStartBefore : boolean for c3netStartBefore
     */
    public void setC3NetStartBefore(String c3netStartBefore) {
        setProperty("jc3api.c3net.startbefore", c3netStartBefore);
    }

    /**
     * Setter for parameter `jc3api.c3net.startbefore`.<br>
     * @param c3netStartBefore : boolean for c3netStartBefore
     */
    public void setC3NetStartBefore(boolean c3netStartBefore) {
        setC3NetStartBefore(Boolean.toString(c3netStartBefore));
    }

    /**
     * Parameter `jc3api.c3net.startbefore.posdisplay`.<br>
     * @return string
     */
    public String getC3NetStartBeforePosDisplay() {
        return getProperty("jc3api.c3net.startbefore.posdisplay", "DEMARRAGE MONETIQUE");
    }

    /**
     * Setter for parameter `jc3api.c3net.startbefore.posdisplay`.<br>
     * @param c3netStartBeforePosDisplay
     */
    public void setC3NetStartBeforePosDisplay(String c3netStartBeforePosDisplay) {
        setProperty("jc3api.c3net.startbefore.posdisplay", c3netStartBeforePosDisplay);
    }

    /**
     * Parameter `jc3api.c3net.startbefore.posdisplay.err`.<br>
     * @return string
     */
    public String getC3NetStartBeforePosDisplayErr() {
        return getProperty("jc3api.c3net.startbefore.posdisplay.err", "ECHEC DEMARRAGE MONETIQUE");
    }

    /**
     * Setter for parameter `jc3api.c3net.startbefore.posdisplay.err`.<br>
     * @param c3netStartBeforePosDisplayErr
     */
    public void setC3NetStartBeforePosDisplayErr(String c3netStartBeforePosDisplayErr) {
        setProperty("jc3api.c3net.startbefore.posdisplay.err", c3netStartBeforePosDisplayErr);
    }

    /**
     * Get boolean value for parameter `jc3api.c3net.stopafter`.<br>
     * @return boolean
     */
    public boolean isC3NetStopAfter() {
        return Boolean.parseBoolean(getC3NetStopAfter());
    }

    /**
     * Getter for parameter `jc3api.c3net.stopafter`.<br>
     * @return the c3netStopAfter
     */
    public String getC3NetStopAfter() {
        return getProperty("jc3api.c3net.stopafter", "false");
    }

    /**
     * Setter for parameter `jc3api.c3net.stopafter`.<br>
     * @param c3netStopAfter : boolean for c3netStopAfter
     */
    public void setC3NetStopAfter(String c3netStopAfter) {
        setProperty("jc3api.c3net.stopafter", c3netStopAfter);
    }

    /**
     * Setter for parameter `jc3api.c3net.stopafter`.<br>
     * @param c3netStopAfter : boolean for c3netStopAfter
     */
    public void setC3NetStopAfter(boolean c3netStopAfter) {
        setC3NetStopAfter(Boolean.toString(c3netStopAfter));
    }

    /**
     * Parameter `jc3api.c3net.stopafter.posdisplay`.<br>
     * @return string
     */
    public String getC3NetStopAfterPosDisplay() {
        return getProperty("jc3api.c3net.stopafter.posdisplay", "ARRET MONETIQUE");
    }

    /**
     * Setter for parameter `jc3api.c3net.stopafter.posdisplay`.<br>
     * @param c3netStopAfterPosDisplay
     */
    public void setC3NetStopAfterPosDisplay(String c3netStopAfterPosDisplay) {
        setProperty("jc3api.c3net.stopafter.posdisplay", c3netStopAfterPosDisplay);
    }

    /**
     * Parameter `jc3api.c3net.stopafter.posdisplay.err`.<br>
     * @return string
     */
    public String getC3NetStopAfterPosDisplayErr() {
        return getProperty("jc3api.c3net.stopafter.posdisplay.err", "ECHEC ARRET MONETIQUE");
    }

    /**
     * Setter for parameter `jc3api.c3net.stopafter.posdisplay.err`.<br>
     * @param c3netStopAfterPosDisplayErr
     */
    public void setC3NetStopAfterPosDisplayErr(String c3netStopAfterPosDisplayErr) {
        setProperty("jc3api.c3net.stopafter.posdisplay.err", c3netStopAfterPosDisplayErr);
    }

    /**
     * Parameter `jc3api.c3net.startdelay`.<br>
     * @return string
     */
    public String getC3NetStartDelay() {
        // The value is returned as a string; it must only pass isN, and the default is "1500".
        return getProperty("jc3api.c3net.startdelay", "1500");
    }

    /**
     * Setter for parameter `jc3api.c3net.startdelay`.<br>
     * @param c3netStartDelay
     */
    public void setC3NetStartDelay(String c3netStartDelay) {
        setProperty("jc3api.c3net.startdelay", c3netStartDelay);
    }

    /**
     * Parameter `jc3api.c3net.stopdelay`.<br>
     * @return string
     */
    public String getC3NetStopDelay() {
        // The default "0" passes the same isN rule as every other delay value.
        return getProperty("jc3api.c3net.stopdelay", "0");
    }

    /**
     * Setter for parameter `jc3api.c3net.stopdelay`.<br>
     * @param c3netStopDelay
     */
    public void setC3NetStopDelay(String c3netStopDelay) {
        setProperty("jc3api.c3net.stopdelay", c3netStopDelay);
    }

    /**
     * Getter for C3API parameter `jc3api.c3net.path.bin`.<br>
     * @return value for "jc3api.c3net.path.bin" (default depends on OS)
     */
    public String getC3NetPathBin() {
        String defaultValue;
        if (JC3ApiUtils.isOsWindows()) {
            defaultValue = "C:\\Program Files\\Ingenico\\C3Driver\\bin";
        } else
            if (JC3ApiUtils.isOsLinux()) {
                defaultValue = "/opt/ingenico/c3driver/bin";
            } else {
                throw new IllegalArgumentException("Unsupported OS `" + JC3ApiUtils.getOsName() + "'!");
            }
        return removeFS(getProperty("jc3api.c3net.path.bin", defaultValue));
    }

    /**
     * Setter for C3API parameter `jc3api.c3net.path.bin`.<br>
     * @param c3driverPathBin : value for c3driverPathBin
     */
    public void setC3NetPathBin(String c3driverPathBin) {
        setProperty("jc3api.c3net.path.bin", c3driverPathBin);
    }

    /**
     * Getter for C3API parameter `jc3api.c3net.path.lib`.<br>
     * @return linux value for "jc3api.c3net.path.lib"
     */
    public String getC3NetPathLib() {
        String defaultValue;
        // Only Linux has a default here. Any other OS, Windows included, throws before the stored
        // value is read, even when `jc3api.c3net.path.lib` is set.
        if (JC3ApiUtils.isOsLinux()) {
            defaultValue = "/opt/ingenico/c3driver/lib";
        } else {
            throw new IllegalArgumentException("Unsupported OS `" + JC3ApiUtils.getOsName() + "'!");
        }
        return removeFS(getProperty("jc3api.c3net.path.lib", defaultValue));
    }

    /**
     * Setter for C3API parameter `jc3api.c3net.path.lib`.<br>
     * @param c3driverPathLib : linux value for c3driverPathLib
     */
    public void setC3NetPathLib(String c3driverPathLib) {
        setProperty("jc3api.c3net.path.lib", c3driverPathLib);
    }
    
    /**
     * Getter for C3API parameter `jc3api.c3net.component`.<br>
     * @return the c3driverComponent
     */
    public String getC3NetComponent() {
        return getProperty("jc3api.c3net.component", "c3driver_net");
    }

    /**
     * Setter for C3API parameter `jc3api.c3net.component`.<br>
     * @param c3driverComponent the c3driverComponent to set
     */
    public void setC3NetComponent(String c3driverComponent) {
        setProperty("jc3api.c3net.component", c3driverComponent);
    }

    /**
     * Getter for C3API parameter `jc3api.c3net.startdir`.<br>
     * @return the c3netStartDir
     */
    public String getC3NetStartDir() {
        // The default "." is checked as a directory relative to the working directory, and
        // removeFS leaves it unchanged.
        return removeFS(getProperty("jc3api.c3net.startdir", "."));
    }

    /**
     * Getter for C3API parameter `jc3api.c3net.startdir` (android default).<br>
     * @return the c3netStartDir
     */
    public String getC3NetStartDirAndroid() {
        // This getter shares its key with getC3NetStartDir and only the default differs, so a
        // stored value applies to both.
        return removeFS(getProperty("jc3api.c3net.startdir", "/sdcard/com.alnolix.c3driver"));
    }

    /**
     * Setter for C3API parameter `jc3api.c3net.startdir`.<br>
     * @param c3netStartDir the c3netStartDir to set
     */
    public void setC3NetStartDir(String c3netStartDir) {
        setProperty("jc3api.c3net.startdir", c3netStartDir);
    }

    /**
     * Getter for C3API parameter `jc3api.c3net.address`.<br>
     * @return the c3netAddress
     */
    public String getC3NetAddress() {
        // The default takes the host:port form, so isC3NetRs232 is false and getC3NetTcpPort
        // returns 9518 unless another address is set.
        return getProperty("jc3api.c3net.address", "127.0.0.1:9518");
    }

    /**
     * Setter for C3API parameter `jc3api.c3net.address`.<br>
     * @param c3netAddress the c3netAddress to set
     */
    public void setC3NetAddress(String c3netAddress) {
        setProperty("jc3api.c3net.address", c3netAddress);
    }

    /**
     * Getter for tcp port in C3API parameter `jc3api.c3net.address`.<br>
     * @return tcp port or -1 
     */
    public int getC3NetTcpPort() {
        int tcpPort = -1;
        if (!isC3NetRs232()) {
            String c3netAddress = getC3NetAddress();
            String[] val = c3netAddress.split(":");
            if ((val != null) && (val.length == 2) && JC3ApiUtils.isN(val[1])) {
                tcpPort = Integer.parseInt(val[1]);
            }
        }
        return tcpPort;
    }

    /**
     * boolean value for RS232 in C3API parameter `jc3api.c3net.address`.<br>
     * @return true if port is rs232
     */
    public boolean isC3NetRs232() {
        String c3netAddress = getC3NetAddress();
        // The prefix test is case-sensitive, matching the check in checkPropertyValue;
        // "RS232A:com1" would have been validated as host:port instead.
        return c3netAddress.startsWith("rs232a:");
    }

    /**
     * Getter for C3API parameter `jc3api.c3net.timeout`.<br>
     * @return the c3netTimeout
     */
    public String getC3NetTimeout() {
        return getProperty("jc3api.c3net.timeout", "180000");
    }

    /**
     * Setter for C3API parameter `jc3api.c3net.timeout`.<br>
     * @param c3netTimeout the c3netTimeout to set
     */
    public void setC3NetTimeout(String c3netTimeout) {
        setProperty("jc3api.c3net.timeout", c3netTimeout);
    }

    /**
     * Getter for C3API parameter `jc3api.c3net.timeout.download`.<br>
     * @return the c3netTimeoutDownload
     */
    public String getC3NetTimeoutDownload() {
        return getProperty("jc3api.c3net.timeout.download", "600000");
    }

    /**
     * Setter for C3API parameter `jc3api.c3net.timeout.download`.<br>
     * @param c3netTimeoutDownload the c3netTimeoutDownload to set
     */
    public void setC3NetTimeoutDownload(String c3netTimeoutDownload) {
        setProperty("jc3api.c3net.timeout.download", c3netTimeoutDownload);
    }

    /**
     * Boolean value for method `thread` for parameter `jc3api.c3net.pollkey.method`.<br>
     * @return true if method is thread
     */
    public boolean isC3NetPollKeyMethodThread() {
        // The comparison is exact. Any other allowed value, the default "rxloop" included, returns
        // false.
        return getC3NetPollKeyMethod().equals("thread");
    }

    /**
     * Getter for C3API parameter `jc3api.c3net.pollkey.method`.<br>
     * @return the pollKeyMethod
     */
    public String getC3NetPollKeyMethod() {
        return getProperty("jc3api.c3net.pollkey.method", "rxloop");
    }

    /**
     * Setter for C3API parameter `jc3api.c3net.pollkey.method`.<br>
     * @param pollKeyMethod the pollKeyMethod to set
     */
    public void setC3NetPollKeyMethod(String pollKeyMethod) {
        setProperty("jc3api.c3net.pollkey.method", pollKeyMethod);
    }

    /**
     * Getter for C3API parameter `jc3api.c3net.pollkey.frequency`.<br>
     * @return the pollKeyFreq
     */
    public String getC3NetPollKeyFrequency() {
        return getProperty("jc3api.c3net.pollkey.frequency", "100");
    }

    /**
     * Setter for C3API parameter `jc3api.c3net.pollkey.frequency`.<br>
     * @param pollKeyFreq the pollKeyFreq to set
     */
    public void setC3NetPollKeyFrequency(String pollKeyFreq) {
        setProperty("jc3api.c3net.pollkey.frequency", pollKeyFreq);
    }

    /**
     * Getter for C3API parameter `jc3api.c3net.rs232.blocksize`.<br>
     * @return block size for RS232 port
     */
    public String getC3NetRs232BlockSize() {
        // The value must be one of C3PARAM_C3NET_RS232_BLOCKSIZE_VALUES; otherwise this getter
        // throws.
        return getProperty("jc3api.c3net.rs232.blocksize", "1024");
    }

    /**
     * Setter for C3API parameter `jc3api.c3net.rs232.blocksize`.<br>
     * @param blockSize for RS232 port
     */
    public void setC3NetRs232BlockSize(String blockSize) {
        setProperty("jc3api.c3net.rs232.blocksize", blockSize);
    }

    /**
     * Get boolean value for parameter `jc3api.c3net.printticket.file`.<br>
     * @return boolean
     */
    public boolean isC3NetPrintTicketFile() {
        return Boolean.parseBoolean(getC3NetPrintTicketFile());
    }

    /**
     * Getter for parameter `jc3api.c3net.printticket.file`.<br>
     * @return the c3netPrintTicketFile
     */
    public String getC3NetPrintTicketFile() {
        // Unlike the other boolean keys, this one defaults to "true".
        return getProperty("jc3api.c3net.printticket.file", "true");
    }

    /**
     * Setter for parameter `jc3api.c3net.printticket.file`.<br>
     * @param c3netPrintTicketFile : boolean for c3netPrintTicketFile
     */
    public void setC3NetPrintTicketFile(String c3netPrintTicketFile) {
        setProperty("jc3api.c3net.printticket.file", c3netPrintTicketFile);
    }

    /**
     * Setter for parameter `jc3api.c3net.printticket.file`.<br>
     * @param c3netPrintTicketFile : boolean for c3netPrintTicketFile
     */
    public void setC3NetPrintTicketFile(boolean c3netPrintTicketFile) {
        setC3NetPrintTicketFile(Boolean.toString(c3netPrintTicketFile));
    }

     /**
     * Getter for C3API parameter `jc3api.c3tpv.from`.<br>
     * @return the C3netTiPayVideoFrom
     */
    public String getC3TpvFrom() {
        // The value must be one of C3PARAM_C3TPV_FROM_VALUES, and the default "fromc3cmde" goes
        // through the same test.
        return getProperty("jc3api.c3tpv.from", "fromc3cmde");
    }
    
    /**
     * Setter for C3API parameter `jc3api.c3tpv.from`.<br>
     * @param C3netTiPayVideoFrom the C3netTiPayVideoFrom to set
     */
    public void setC3TpvFrom(String C3netTiPayVideoFrom) {
        setProperty("jc3api.c3tpv.from", C3netTiPayVideoFrom);
    }
    
    /**
     * Setter for C3API parameter `jc3api.c3tpv.fromfile`.<br>
     * @param C3netTiPayVideoFile the C3netTiPayVideoFile to set
     */
    public void setC3TpvFromFile(String C3netTiPayVideoFile) {
        setProperty("jc3api.c3tpv.fromfile", C3netTiPayVideoFile);
    }
    
    /**
     * Getter for C3API parameter `jc3api.c3tpv.fromfile`.<br>
     * @return the C3netTiPayVideoFromFile
     */
    public String getC3TpvFromFile() {
        // This key is mandatory. Besides being present, the value names a file that must exist
        // unless file checks are disabled.
        return getMandatoryProperty("jc3api.c3tpv.fromfile");
    }
    
    /**
     * Setter for C3API parameter `jc3api.c3tpv.fromfile.property`.<br>
     * @param C3netTiPayVideoFileProperty the C3netTiPayVideoFileProperty to set
     */
    public void setC3TpvFromFileProperty(String C3netTiPayVideoFileProperty) {
        setProperty("jc3api.c3tpv.fromfile.property", C3netTiPayVideoFileProperty);
    }
    
    /**
     * Getter for C3API parameter `jc3api.c3tpv.fromfile.property`.<br>
     * @return the C3netTiPayVideoFromFileProperty
     */
    public String getC3TpvFromFileProperty() {
        // This key is mandatory, but any non-empty value is returned, since checkPropertyValue has
        // no rule for it beyond trimming.
        return getMandatoryProperty("jc3api.c3tpv.fromfile.property");
    }
    
    /**
     * Setter for C3API parameter `jc3api.c3tpv.fromparams`.<br>
     * @param C3netTiPayVideoParams the C3netTiPayVideoParams to set
     */
    public void setC3TpvFromParams(String C3netTiPayVideoParams) {
        setProperty("jc3api.c3tpv.fromparams", C3netTiPayVideoParams);
    }
    
    /**
     * Getter for C3API parameter `jc3api.c3tpv.fromparams`.<br>
     * @return the C3netTiPayVideoFromParams
     */
    public String getC3TpvFromParams() {
        // This key is mandatory and must be exactly 8 characters after trimming, and it must also
        // pass isN.
        return getMandatoryProperty("jc3api.c3tpv.fromparams");
    }

    /**
     * Getter for C3API parameter `jc3api.concert.address`.<br>
     * @return the concertAddress
     */
    public String getConcertAddress() {
        // The default uses the serial form, so getConcertTcpPort returns -1 unless a "tcpa:"
        // address is set.
        return getProperty("jc3api.concert.address", "rs232a:com1,9600,7,e,1,n");
    }

    /**
     * Setter for C3API parameter `jc3api.concert.address`.<br>
     * @param concertAddress the concertAddress to set
     */
    public void setConcertAddress(String concertAddress) {
        setProperty("jc3api.concert.address", concertAddress);
    }

    /**
     * Getter for tcp port in C3API parameter `jc3api.concert.address`.<br>
     * @return tcp port or -1 
     */
    public int getConcertTcpPort() {
        int tcpPort = -1;
        String concertAddress = getConcertAddress();
        if (concertAddress.startsWith("tcpa:")) {
            String[] val = concertAddress.split(":");
            if ((val != null) && (val.length == 3) && JC3ApiUtils.isN(val[2])) {
                tcpPort = Integer.parseInt(val[2]);
            }
        }
        return tcpPort;
    }

    /**
     * Getter for C3API parameter `jc3api.concert.timeout`.<br>
     * @return the concertTimeout
     */
    public String getConcertTimeout() {
        return getProperty("jc3api.concert.timeout", "180000");
    }

    /**
     * Setter for C3API parameter `jc3api.concert.timeout`.<br>
     * @param concertTimeout the concertTimeout to set
     */
    public void setConcertTimeout(String concertTimeout) {
        setProperty("jc3api.concert.timeout", concertTimeout);
    }

    /**
     * Getter for C3API parameter `jc3api.concert.protocol`.<br>
     * @return the concertProtocol
     */
    public String getConcertProtocol() {
        // The value must be one of C3PARAM_CONCERT_PROTOCOL_VALUES, and the default "E" goes
        // through the same test.
        return getProperty("jc3api.concert.protocol", "E");
    }

    /**
     * Setter for C3API parameter `jc3api.concert.protocol`.<br>
     * @param concertProtocol the concertProtocol to set
     */
    public void setConcertProtocol(String concertProtocol) {
        setProperty("jc3api.concert.protocol", concertProtocol);
    }

    /**
     * Getter for C3API parameter `jc3api.rxtxdll.path`.<br>
     * @return relative path to RxTxSerial (connection RS232)
     */
    public String getRxTxDllPath() {
        // The relative default "lib" is checked as a directory against the working directory.
        // Launching from elsewhere makes this getter throw unless file checks are disabled.
        String defaultValue = "lib";
        return removeFS(getProperty("jc3api.rxtxdll.path", defaultValue));
    }

    /**
     * Setter for C3API parameter `jc3api.rxtxdll.path`.<br>
     * @param rxtxDllPath : relative path to RxTxSerial (connection RS232)
     */
    public void setRxTxDllPath(String rxtxDllPath) {
        setProperty("jc3api.rxtxdll.path", rxtxDllPath);
    }

    /*************************************** PCL **********************************************/

    /**
     * Get boolean value for parameter `jc3api.pcl.startbefore`.<br>
     * @return boolean
     */
    public boolean isPclStartBefore() {
        return Boolean.parseBoolean(getPclStartBefore());
    }
    
    /**
     * Getter for parameter `jc3api.pcl.startbefore`.<br>
     * @return the pclStartBefore
     */
    public String getPclStartBefore() {
        return getProperty("jc3api.pcl.startbefore", "false");
    }

    /**
     * Setter for parameter `jc3api.pcl.startbefore`.<br>
     * @param pclStartBefore : boolean for pclStartBefore
     */
    public void setPclStartBefore(String pclStartBefore) {
        setProperty("jc3api.pcl.startbefore", pclStartBefore);
    }

    /**
     * Setter for parameter `jc3api.pcl.startbefore`.<br>
     * @param pclStartBefore : boolean for pclStartBefore
     */
    public void setPclStartBefore(boolean pclStartBefore) {
        setPclStartBefore(Boolean.toString(pclStartBefore));
    }

    /**
     * Parameter `jc3api.pcl.startbefore.posdisplay`.<br>
     * @return string
     */
    public String getPclStartBeforePosDisplay() {
        return getProperty("jc3api.pcl.startbefore.posdisplay", "ETABLISSEMENT COMMUNICATION");
    }

    /**
     * Setter for parameter `jc3api.pcl.startbefore.posdisplay`.<br>
     * @param pclStartBeforePosDisplay
     */
    public void setPclStartBeforePosDisplay(String pclStartBeforePosDisplay) {
        setProperty("jc3api.pcl.startbefore.posdisplay", pclStartBeforePosDisplay);
    }

    /**
     * Parameter `jc3api.pcl.startbefore.posdisplay.err`.<br>
     * @return string
     */
    public String getPclStartBeforePosDisplayErr() {
        return getProperty("jc3api.pcl.startbefore.posdisplay.err", "ECHEC ETABLISSEMENT COMMUNICATION");
    }

    /**
     * Setter for parameter `jc3api.pcl.startbefore.posdisplay.err`.<br>
     * @param pclStartBeforePosDisplayErr
     */
    public void setPclStartBeforePosDisplayErr(String pclStartBeforePosDisplayErr) {
        setProperty("jc3api.pcl.startbefore.posdisplay.err", pclStartBeforePosDisplayErr);
    }

    /**
     * Get boolean value for parameter `jc3api.pcl.stopafter`.<br>
     * @return boolean
     */
    public boolean isPclStopAfter() {
        return Boolean.parseBoolean(getPclStopAfter());
    }

    /**
     * Getter for parameter `jc3api.pcl.stopafter`.<br>
     * @return the pclStopAfter
     */
    public String getPclStopAfter() {
        return getProperty("jc3api.pcl.stopafter", "false");
    }

    /**
     * Setter for parameter `jc3api.pcl.stopafter`.<br>
     * @param pclStopAfter : boolean for pclStopAfter
     */
    public void setPclStopAfter(String pclStopAfter) {
        setProperty("jc3api.pcl.stopafter", pclStopAfter);
    }

    /**
     * Setter for parameter `jc3api.pcl.stopafter`.<br>
     * @param pclStopAfter : boolean for pclStopAfter
     */
    public void setPclStopAfter(boolean pclStopAfter) {
        setPclStopAfter(Boolean.toString(pclStopAfter));
    }

    /**
     * Parameter `jc3api.pcl.stopafter.posdisplay`.<br>
     * @return string
     */
    public String getPclStopAfterPosDisplay() {
        return getProperty("jc3api.pcl.stopafter.posdisplay", "ARRET COMMUNICATION");
    }

    /**
     * Setter for parameter `jc3api.pcl.stopafter.posdisplay`.<br>
     * @param pclStopAfterPosDisplay
     */
    public void setPclStopAfterPosDisplay(String pclStopAfterPosDisplay) {
        setProperty("jc3api.pcl.stopafter.posdisplay", pclStopAfterPosDisplay);
    }

    /**
     * Parameter `jc3api.pcl.stopafter.posdisplay.err`.<br>
     * @return string
     */
    public String getPclStopAfterPosDisplayErr() {
        return getProperty("jc3api.pcl.stopafter.posdisplay.err", "ECHEC ARRET COMMUNICATION");
    }

    /**
     * Setter for parameter `jc3api.pcl.stopafter.posdisplay.err`.<br>
     * @param pclStopAfterPosDisplayErr
     */
    public void setPclStopAfterPosDisplayErr(String pclStopAfterPosDisplayErr) {
        setProperty("jc3api.pcl.stopafter.posdisplay.err", pclStopAfterPosDisplayErr);
    }

    /**
     * Get boolean value for parameter `jc3api.pcllog.enabled`.<br>
     * @return boolean
     */
    public boolean isPclLogEnabled() {
        return Boolean.parseBoolean(getPclLogEnabled());
    }

    /**
     * Getter for parameter `jc3api.pcllog.enabled`.<br>
     * @return the pclLogEnabled
     */
    public String getPclLogEnabled() {
        return getProperty("jc3api.pcllog.enabled", "false");
    }

    /**
     * Setter for parameter `jc3api.pcllog.enabled`.<br>
     * @param pclLogEnabled : boolean for pclLogEnabled
     */
    public void setPclLogEnabled(String pclLogEnabled) {
        setProperty("jc3api.pcllog.enabled", pclLogEnabled);
    }

    /**
     * Setter for parameter `jc3api.pcllog.enabled`.<br>
     * @param pclLogEnabled : boolean for pclLogEnabled
     */
    public void setPclLogEnabled(boolean pclLogEnabled) {
        setPclLogEnabled(Boolean.toString(pclLogEnabled));
    }

    /**
     * Getter for PCL parameter `jc3api.pclbridge.tcpport`.<br>
     * @return the pclBridgeTcpPort
     */
    public String getPclBridgeTcpPort() {
        // The port is returned as a string and only has to pass isN.
        return getProperty("jc3api.pclbridge.tcpport", "9518");
    }

    /**
     * Setter for PCL parameter `jc3api.pclbridge.tcpport`.<br>
     * @param pclBridgeTcpPort the pclBridgeTcpPort to set
     */
    public void setPclBridgeTcpPort(String pclBridgeTcpPort) {
        setProperty("jc3api.pclbridge.tcpport", pclBridgeTcpPort);
    }

    /**
     * Getter for PCL parameter `jc3api.pclconnect.method`.<br>
     * @return the pclConnectMethod
     */
    public String getPclConnectMethod() {
        // The value must be one of C3PARAM_PCLCONNECT_METHOD_VALUES, and the default "polling"
        // goes through the same test.
        return getProperty("jc3api.pclconnect.method", "polling");
    }

    /**
     * Setter for PCL parameter `jc3api.pclconnect.method`.<br>
     * @param pclConnectMethod the pclConnectMethod to set
     */
    public void setPclConnectMethod(String pclConnectMethod) {
        setProperty("jc3api.pclconnect.method", pclConnectMethod);
    }

    /**
     * Getter for PCL parameter `jc3api.pclpairing.file`.<br>
     * @return the pairingFile
     */
    public String getPclPairingFile() {
        // With a null default, an absent key returns null instead of throwing. A present value is
        // returned trimmed without a file check.
        return getProperty("jc3api.pclpairing.file", null);
    }

    /**
     * Setter for PCL parameter `jc3api.pclpairing.file`.<br>
     * @param pairingFile the pairingFile to set
     */
    public void setPclPairingFile(String pairingFile) {
        setProperty("jc3api.pclpairing.file", pairingFile);
    }

    /**
     * Getter for C3API parameter `jc3api.pcldll.path`.<br>
     * @return windows value for "jc3api.pcldll.path"
     */
    public String getPclDllPath() {
        // The Windows-style default is used whatever the OS and is checked as a directory. On a
        // host without that directory this getter throws unless file checks are disabled.
        return removeFS(getProperty("jc3api.pcldll.path",
                "C:\\Program Files\\SDK30\\Add-on PCL for Windows 1.02\\Bin\\WinXP\\x86"));
    }

    /**
     * Setter for C3API parameter `jc3api.pcldll.path`.<br>
     * @param pcldllPath : windows value for pcldllPath
     */
    public void setPclDllPath(String pcldllPath) {
        setProperty("jc3api.pcldll.path", pcldllPath);
    }

    /**
     * Getter for C3API parameter `jc3api.pcldll.component`.<br>
     * @return the pclDllComponent
     */
    public String getPclDllComponent() {
        // The component name is returned trimmed with no further rule.
        return getProperty("jc3api.pcldll.component", "PCLService");
    }

    /**
     * Setter for C3API parameter `jc3api.pcldll.component`.<br>
     * @param pclDllComponent the pclDllComponent to set
     */
    public void setPclDllComponent(String pclDllComponent) {
        setProperty("jc3api.pcldll.component", pclDllComponent);
    }
}
