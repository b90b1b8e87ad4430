/*
 * Opens a URI in whatever activity handles ACTION_VIEW for it, typically the browser.
 */
package fr.zalritia.core.internet;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class BrowserOpener {
	
	public static void openToUri(Context context, String uri) {
        Intent browser = new Intent(Intent.ACTION_VIEW);
        browser.setData(Uri.parse(uri));
        context.startActivity(browser);		
	}

}
