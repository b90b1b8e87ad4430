package com.alnolix.de.jlog;

/**
 * Holds version information for the jxx package.
 */
public class JXXVersions
{

    /**
     * Builds a combined description of package, version and release.
     *
     * @return E.g. "Package: jxx  Version: x.x.x  Release: ..."
     */
    public static String getVersions()
    {
        String res = new String();

        res = res + "Package: " + getPackage();
        res = res + "  Version: " + getVersion();
        res = res + "  Release: " + getRelease();

        return res;
    }

    /**
     * Returns the package name.
     *
     * @return The package name.
     */
    public static String getPackage()
    {
        return "jxx";
    }


    /**
     * Returns the version.
     *
     * @return The version string.
     */
    public static String getVersion()
    {
        return "1.4.20";
    }

    /**
     * A wrapper for extractRelease(String);
     *
     * @return release extracted from version string.
     */
    public static String getRelease()
    {
        // Only the text between "$Name: " and " $" is returned as the release.
        return extractRelease("$Name: jxx_sys-Release-Candidate_1_4_20_T2 $");
    }


    /**
     * A method to extract release info from the first "$Name ...".
     *
     * @return Release extracted from version string, parsed from "$Name: ... $".
     */
    public static String extractRelease(String extractor)
    {
        String ret = null;

        String cvsClarificator = "$Name: ";

        int clarificatorLen = cvsClarificator.length();

        if (extractor.length() >= clarificatorLen && cvsClarificator.compareTo(extractor.substring(0, clarificatorLen)) == 0)
        {
            String endCVS = " $";

            // The prefix test above guarantees at least 7 chars, so this index is never negative.
            String endBit = extractor.substring(extractor.length() - endCVS.length());

            if (endBit.length() >= endCVS.length() && endBit.compareTo(endCVS) == 0)
            {
                // There must be at least one char between the markers. "$Name: $" (8 chars, where
                // prefix and suffix share the blank) matches both, but it gives "experimental".
                if (extractor.length() < clarificatorLen + endCVS.length() + 1)
                {
                    ret = "experimental";
                }
                else
                {
                    ret = extractor.substring(clarificatorLen, extractor.length() - endCVS.length());
                }
            }
            else
            {
                ret = "experimental/non-CVS(2)";
            }
        }
        else
        {
            ret = "experimental/non-CVS(1)";
        }

        return ret;
    }


} // end of class
