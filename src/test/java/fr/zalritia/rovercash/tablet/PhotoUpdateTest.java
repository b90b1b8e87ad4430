/*
 * Starts a connected tablet whose database holds one article with a photo row that points at a
 * file path, and checks that the home screen offers the photo update and carries it out. Several
 * popups can be open on the home at once, so the offer is found by comparing each shown dialog's
 * message with R.string.sys_img_update. After its button is clicked, the test polls until the
 * latest alert shows R.string.maj_terminee, then reads the stored flag marking the image system as
 * updated.
 */
package fr.zalritia.rovercash.tablet;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.TextView;

import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.tablet.ui.activity.Accueil;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** F6: a till whose article photos are stored the old way is offered the photo update on its home screen, and runs it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = TabletRun.TABLET)
public class PhotoUpdateTest {

    @After
    public void end() throws Exception {
        TabletRun.end();
    }

    @Test
    public void theHomeOffersTheUpdateOfOldPhotosAndRunsIt() throws Exception {
        // The photo row has an empty url, a file path and the status 'saved'; this is the photo
        // stored the old way that the test relies on.
        final Accueil accueil = TabletRun.startConnected(
                "INSERT INTO articles (id_article, lib, reference2, pu_ht, pu_ttc, ref_erp) VALUES (1, 'Article', '', 1, 1.2, 'A1')",
                "INSERT INTO articles_photos (id_article_photo, id_article, url, fichier, statut) VALUES (1, 1, '', '/sdcard/RoverCash/old_photo_1.jpg', 'saved')");
        // the home also suggests rating the app: the update offer is found among the popups shown
        AlertDialog offer = null;
        // The loop keeps the last matching dialog, and the null check skips dialogs that have no
        // message view.
        for (android.app.Dialog shown : ShadowDialog.getShownDialogs()) {
            TextView message = (TextView) shown.findViewById(R.id.message);
            if (message != null && accueil.getString(R.string.sys_img_update).equals(message.getText().toString())) {
                offer = (AlertDialog) shown;
            }
        }
        // Fails if no shown popup carried the update message.
        assertNotNull(offer);
        offer.findViewById(R.id.button).performClick();
        // The check is rerun through TabletRun.until until the latest alert reports the update as
        // finished; an alert with no message view counts as not finished yet.
        TabletRun.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                AlertDialog window = ShadowAlertDialog.getLatestAlertDialog();
                TextView message = (TextView) window.findViewById(R.id.message);
                return message != null && accueil.getString(R.string.maj_terminee).equals(message.getText().toString());
            }
        });
        // The finished update must also leave the stored flag set to true.
        assertTrue(new MappingManager().getVariableValue(RoverCashConfig.Variables.ROVERCASH_IMAGE_SYSTEM_UPDATED));
    }
}
