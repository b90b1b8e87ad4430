/*
 * Shows an about screen with three tappable views, each opening a web page in a browser through
 * BrowserOpener: two site addresses built from string resources, and the app's store listing. The
 * base activity asks for the title and the content view. getContentLayout inflates the layout,
 * adjusts the header and footer, and attaches the listeners before returning the view.
 */
package fr.zalritia.rovercash.smartphone.ui.activity.configuration;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.internet.BrowserOpener;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.smartphone.ui.activity.LMBPhoneActivity;

public class AboutRC extends LMBPhoneActivity {

    /**
     * Each listener puts a scheme in front of a host name read from a string resource, so that
     * resource must hold a bare host name with no scheme of its own.
     */
    private View.OnClickListener goToLm = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            BrowserOpener.openToUri(AboutRC.this, "https://" + CommonsCore.getResourceString(R.string.site_zalritia));
        }
    };
    private View.OnClickListener goToRc = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            BrowserOpener.openToUri(AboutRC.this, "http://" + CommonsCore.getResourceString(R.string.site_rc));
        }
    };
    private View.OnClickListener giveMark = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            BrowserOpener.openToUri(AboutRC.this, "https://play.google.com/store/apps/details?id=fr.zalritia.rovercash&hl=fr");
        }
    };

    @Override
    protected String getActivityTitle() {
        return CommonsCore.getResourceString(R.string.rover_cash);
    }

    @Override
    protected View getContentLayout(LayoutInflater inflater, ViewGroup parent) {
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.p_about_rc, parent, false);

        // These calls change the base activity's header and footer, not the inflated layout: the
        // footer is hidden and the header gets a back arrow with no right image.
        hideFooter();

        setHeaderOnBackArrow();
        hideHeaderImgRight();

        layout.findViewById(R.id.go_to_zalritia).setOnClickListener(goToLm);
        layout.findViewById(R.id.go_to_rc).setOnClickListener(goToRc);
        layout.findViewById(R.id.give_mark).setOnClickListener(giveMark);

        return layout;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
}
