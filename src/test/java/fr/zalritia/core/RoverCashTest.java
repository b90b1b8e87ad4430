/*
 * Checks core start-up and licensing under Robolectric. initRoverCash must set the shared context,
 * initialise the image loader, start the executor's core threads and route java.util.logging to
 * the Android log. The licence read from license.properties gives the Standard edition, with every
 * checked right off and every checked limit at 0. A company setting in the active profile's
 * database overrides a licence default once the company cache is invalidated.
 */
package fr.zalritia.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.util.Log;

import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.config.cache.EntrepriseCache;
import fr.zalritia.core.database.DatabaseMaster;
import fr.zalritia.core.images.LMBImageLoader;
import fr.zalritia.datas.AndroidLoggingHandler;
import fr.zalritia.datas.profile.LMBProfile;

import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/** A1, core's share: RoverCash.initRoverCash and the licence shipped in license.properties. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RoverCashTest {

    @Test
    public void initRoverCashSetsTheContextLoggingImagesAndExecutors() {
        Application app = RuntimeEnvironment.getApplication();
        RoverCash.initRoverCash(app);

        assertSame(app, CommonsCore.getContext());
        assertTrue(LMBImageLoader.getInstance().isInited());
        // the core threads are started; tests run before may have left more threads in the shared pool
        assertTrue(CommonsCore.ROVERCASH_EXECUTOR.getPoolSize() >= CommonsCore.ROVERCASH_EXECUTOR.getCorePoolSize());
        Handler[] handlers = LogManager.getLogManager().getLogger("").getHandlers();
        // The root logger ends with exactly one handler, the Android one.
        assertEquals(1, handlers.length);
        assertTrue(handlers[0] instanceof AndroidLoggingHandler);

        // a library's java.util.logging record reaches the Android log
        Logger.getLogger("some.library").warning("library warning");
        // The Android log tag is the logger's name, and WARNING maps to Log.WARN.
        ShadowLog.LogItem item = ShadowLog.getLogsForTag("some.library").get(0);
        assertEquals(Log.WARN, item.type);
        assertEquals("library warning", item.msg);
    }

    @Test
    public void theShippedLicenceGrantsNoRightAndNoLimit() {
        RoverCashLicense licence = RoverCashLicense.getCurrentLicense();

        // These values come from license.properties on the test classpath.
        assertEquals("RoverCash Standard", licence.getLicenseName());
        assertTrue(licence.isRoverCashStd());
        assertFalse(licence.isRoverCashLite() || licence.isRoverCashPro() || licence.isGenius());
        assertFalse(RoverCashLicense.DOCUMENT_ALL.getDefaultValue());
        assertFalse(RoverCashLicense.FICHE_ARTICLE_CREATE.getDefaultValue());
        // a missing limit key gives 0: no sale, client or article may be added
        assertEquals(0L, (long) RoverCashLicense.MAX_VENTES.getDefaultValue());
        assertEquals(0L, (long) RoverCashLicense.MAX_CLIENTS.getDefaultValue());
        assertEquals(0L, (long) RoverCashLicense.MAX_ARTICLES.getDefaultValue());
    }

    @Test
    public void aCompanySettingOfTheProfileOverridesTheLicenceDefault() {
        // MappingManager reads through the active profile, so a context is set and a profile is
        // registered and made active first.
        CommonsCore.setContext(RuntimeEnvironment.getApplication());
        // A random UUID keeps this profile distinct from any profile added before.
        LMBProfile profile = new LMBProfile("http://localhost:8080", "CODE", "login", "pwd", 1, false, UUID.randomUUID().toString());
        RoverCashConfig.Profiles.addProfile(profile);
        RoverCashConfig.Profiles.setProfileActive(profile);
        // With no company row, the licence default of 0 is returned.
        assertEquals(0L, (long) new MappingManager().getVariableValue(RoverCashLicense.MAX_VENTES));

        ContentValues row = new ContentValues();
        row.put("configuration_key", "license.ventes.max");
        row.put("configuration_value", "250");
        // The row goes into the active profile's database under the licence key
        // license.ventes.max, with the text value 250.
        DatabaseMaster.getInstance().getActiveDatabase().insert("entreprise_configurations", null, row);
        // Without invalidation, the cached company configuration would still give 0.
        EntrepriseCache.invalidateForAllProfiles();

        // The text 250 is read back as the long 250.
        assertEquals(250L, (long) new MappingManager().getVariableValue(RoverCashLicense.MAX_VENTES));
    }
}
