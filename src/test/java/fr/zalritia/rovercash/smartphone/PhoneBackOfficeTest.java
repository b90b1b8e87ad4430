package fr.zalritia.rovercash.smartphone;

import static fr.zalritia.rovercash.smartphone.PhoneScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

import backoffice.BackOfficeServer;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.datas.profile.LMBProfile;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.RoverCashFirstActivity;
import fr.zalritia.rovercash.RoverCashFirstStartActivity;
import fr.zalritia.rovercash.phone.ui.activity.ConfigInit;
import fr.zalritia.rovercash.smartphone.ui.activity.MainPhoneFragmentActivity;
import fr.zalritia.rovercash.smartphone.ui.activity.PLauncher;
import fr.zalritia.rovercash.smartphone.ui.activity.PLogin;
import fr.zalritia.rovercash.smartphone.ui.activity.PTestRoverCashLite;

/** Jobs A5 and A8 on a phone: the first back office through ConfigInit, then the seller login. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port")
public class PhoneBackOfficeTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private BackOfficeServer server;

    @Before
    public void startServer() throws Exception {
        server = new BackOfficeServer("PHONE-2026", new File("stubs/backoffice/boutique.json"), folder.newFolder("logs"));
        server.start(0);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void theFirstBackOfficeIsConnectedThenASellerLogsIn() {
        Activity first = Robolectric.buildActivity(RoverCashFirstActivity.class).setup().get();
        PLauncher launcher = openNext(first, PLauncher.class);
        PTestRoverCashLite offer = openNext(launcher, PTestRoverCashLite.class);
        offer.findViewById(R.id.p_cross).performClick();
        RoverCashFirstStartActivity firstStart = openNext(offer, RoverCashFirstStartActivity.class);
        firstStart.findViewById(R.id.lmb_mode).performClick();
        PLauncher configLauncher = openNext(firstStart, PLauncher.class);

        Intent configIntent = next(configLauncher, ConfigInit.class);
        ConfigInit config = open(ConfigInit.class, configIntent);
        ((EditText) config.findViewById(R.id.config_init_url)).setText(server.getBaseUrl());
        ((EditText) config.findViewById(R.id.config_init_code)).setText("PHONE-2026");
        config.findViewById(R.id.validate).performClick();
        assertEquals(ConfigInit.CONFIG_DONE, shadowOf(config).getResultCode());
        shadowOf(configLauncher).receiveResult(configIntent, ConfigInit.CONFIG_DONE, shadowOf(config).getResultIntent());

        waitFor(60000, () -> shadowOf(configLauncher).peekNextStartedActivity() != null);
        assertTrue(RoverCashConfig.Profiles.getActiveProfile() instanceof LMBProfile);
        assertEquals(server.getBaseUrl(), ((LMBProfile) RoverCashConfig.Profiles.getActiveProfile()).getAppUrl());

        PLogin login = openNext(configLauncher, PLogin.class);
        Spinner sellers = login.findViewById(R.id.login);
        waitFor(() -> sellers.getAdapter() != null && sellers.getAdapter().getCount() > 1);
        sellers.setSelection(1);
        idle();
        EditText password = login.findViewById(R.id.password);
        password.setText("0000");
        login.findViewById(R.id.connect).performClick();
        idle();
        assertFalse(login.isFinishing());

        password.setText("1234");
        login.findViewById(R.id.connect).performClick();
        idle();
        openNext(login, MainPhoneFragmentActivity.class);
        assertTrue(login.isFinishing());
    }
}
