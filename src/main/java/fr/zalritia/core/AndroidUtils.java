/*
 * Reads the app's version name from the package manager and decides whether the device counts as a
 * tablet from its screen configuration.
 */
package fr.zalritia.core;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;

import fr.zalritia.datas.LMBLog;

public class AndroidUtils {

	/**
	 * Returns an empty string, after logging, when the package manager cannot find this app's own
	 * package.
	 */
	public static String getAppVersionName(Context context) {
		final String TAG = "AndroidUtils";
		String versionName = "";
		try {
			PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionName = pinfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			LMBLog.e(TAG, "Couldn't retrieve application version name cause of");
			LMBLog.exception("Exception", e.getMessage(), e);
		}
		return versionName;
	}

    public static boolean isTablet(Context context) {
        // Large screen layout or above, and at least 600dp on the longest side
        boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE);
        // Takes the longer side in dp, so orientation does not matter: a large screen of 960x600
        // dp passes, and so does 600x960.
        boolean wide = Math.max(context.getResources().getConfiguration().screenHeightDp,
                context.getResources().getConfiguration().screenWidthDp) >= 600;
        return (large && wide);
    }
}
