/*
 * Opens the general settings from the configuration menu and checks that each tapped option is
 * stored straight away, with no save step. The settings live in a ViewPager. The test first checks
 * its page count, then taps the sell-in mode options on page 0. It then moves to page 1 and taps
 * the home display and date format options. After each tap the stored string is read back and
 * compared exactly.
 */
package fr.zalritia.rovercash.tablet;

import static org.junit.Assert.assertEquals;

import android.support.v4.view.ViewPager;

import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.config.variable.RoverCashVariable;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.tablet.ui.activity.ConfigurationGenerales;
import fr.zalritia.rovercash.tablet.ui.activity.ConfigurationMenu;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** K4 and K5: the preference and display pages write their settings at once; the reference-data pages are Lite's only. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = TabletRun.TABLET)
public class PreferencesTest {

    @After
    public void end() throws Exception {
        TabletRun.end();
    }

    /**
     * Builds a new MappingManager on every call, so each assertion reads the value stored at that
     * moment.
     */
    private static String variable(RoverCashVariable<String> variable) {
        return new MappingManager().getVariableValue(variable);
    }

    @Test
    public void eachChoiceIsWrittenAtOnceAndTheShippedFlavorHasNoReferenceDataPages() throws Exception {
        ConfigurationMenu menu = TabletRun.menu(TabletRun.startDemo(), R.id.menu_configuration, ConfigurationMenu.class);
        TabletRun.click(menu, R.id.conf_pref);
        ConfigurationGenerales settings = TabletRun.next(menu, ConfigurationGenerales.class);
        // The screen is settled before the pager and its adapter are read.
        TabletRun.settle();
        ViewPager pages = (ViewPager) settings.findViewById(R.id.config_generales_pager);
        // the Std flavor has the preferences and display pages; brands, categories and VAT (K5) come with Lite
        assertEquals(2, pages.getAdapter().getCount());

        // Tapping tap mode and then drag mode shows that each click overwrites the stored value,
        // not only the first one.
        TabletRun.click(settings, R.id.configuration_preferences_tap_mode);
        assertEquals("rovercash_tap_mode", variable(RoverCashConfig.Variables.ROVERCASH_SELLIN_MODE));
        TabletRun.click(settings, R.id.configuration_preferences_drag_mode);
        assertEquals("rovercash_drag_mode", variable(RoverCashConfig.Variables.ROVERCASH_SELLIN_MODE));

        // The second page's views are clicked only after the page change has settled.
        pages.setCurrentItem(1);
        TabletRun.settle();
        TabletRun.click(settings, R.id.configuration_preferences_accueil_icons);
        assertEquals("rovercash_icon_mode", variable(RoverCashConfig.Variables.ROVERCASH_ACCUEIL_ARTICLE_MODE));
        TabletRun.click(settings, R.id.configuration_preferences_format_us);
        assertEquals("us_formatter", variable(RoverCashConfig.Variables.DATE_FORMATTER));
    }
}
