/*
 * Checks the first launch on a phone layout. The path that startDemo follows must end with demo
 * mode on and the pager on the sale page. Pressing back on the offer screen must start
 * CloseActivity in a new, cleared task, and that activity is already finishing once it is set up.
 */
package fr.zalritia.rovercash.smartphone;

import static fr.zalritia.rovercash.smartphone.PhoneScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.rovercash.smartphone.ui.activity.CloseActivity;
import fr.zalritia.rovercash.smartphone.ui.activity.MainPhoneFragmentActivity;
import fr.zalritia.rovercash.smartphone.ui.activity.PTestRoverCashLite;

/** Jobs A2-A4 and A7 on a phone: from the launcher icon, through the offer, to the demo sale screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port")
public class PhoneStartTest {

    @Test
    public void firstStartGoesThroughTheOfferToTheDemoSale() {
        MainPhoneFragmentActivity main = startDemo();
        assertTrue(RoverCashConfig.isDemoModeActivated());
        assertEquals(MainPhoneFragmentActivity.INDEX_VENTE, main.getVentePager().getCurrentItem());
    }

    @Test
    public void backOnTheOfferClosesTheApp() {
        // The offer screen is built directly, with no launcher before it, because only its back
        // handling is under test.
        PTestRoverCashLite offer = Robolectric.buildActivity(PTestRoverCashLite.class).setup().get();
        offer.onBackPressed();
        Intent close = next(offer, CloseActivity.class);
        // The flags are compared for equality, so any other flag set on the intent makes this
        // fail.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, close.getFlags());
        assertTrue(Robolectric.buildActivity(CloseActivity.class, close).setup().get().isFinishing());
    }
}
