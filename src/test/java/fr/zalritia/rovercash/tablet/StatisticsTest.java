/*
 * Inserts a validated sale dated now into the active database of a demo till, opens the statistics
 * screen and reads the first data set of its bar chart. The bars helper waits until the first bar
 * equals the expected value for today, then returns all the entries in the order today, week,
 * month, year. The turnover bars must not decrease from one period to the next. Then the spinner
 * switches to the ticket count and the same wait is reused.
 */
package fr.zalritia.rovercash.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarEntry;

import fr.zalritia.core.database.DatabaseMaster;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.phone.ui.activity.Statistiques;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** J1: the drawer's statistics chart the turnover and the ticket count of today, the week, the month and the year. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = TabletRun.TABLET)
public class StatisticsTest {

    @After
    public void end() throws Exception {
        TabletRun.end();
    }

    /**
     * Waits until the chart has data and its first entry is exactly equal to today, then returns
     * the whole entry list of the first data set.
     */
    private static List<BarEntry> bars(final BarChart chart, final float today) throws Exception {
        TabletRun.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return chart.getData() != null && chart.getData().getDataSets().get(0).getEntries().get(0).getVal() == today;
            }
        });
        return chart.getData().getDataSets().get(0).getEntries();
    }

    @Test
    public void todaysSaleCountsInEveryPeriod() throws Exception {
        fr.zalritia.rovercash.tablet.ui.activity.Accueil accueil = TabletRun.startDemo();
        // The current time in the form yyyy-MM-dd HH:mm:ss puts the sale in today and so in every
        // wider period; both date columns get this value.
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.FRANCE).format(new Date());
        // The sale amounts to 20 incl. VAT, which is the value bars waits for as today's turnover.
        DatabaseMaster.getInstance().getActiveDatabase().execSQL("INSERT INTO ventes (id_vente, ref_ticket, id_vendeur, id_client, date_saisie, date_validation, vente_statut, montant_ht, montant_ttc)"
                + " VALUES (50, 'TIC-50', 1, -1, ?, ?, 'validee', 16.67, 20)", new Object[]{now, now});
        Statistiques stats = TabletRun.menu(accueil, R.id.menu_stat, Statistiques.class);
        BarChart chart = (BarChart) stats.findViewById(R.id.graph);

        // the screen opens on the turnover incl. VAT: today, week, month, year
        List<BarEntry> turnover = bars(chart, 20f);
        // For periods 1 to 3, each bar is at least the previous one: with today at 20, the week
        // must be at least 20, the month at least the week and the year at least the month.
        for (int period = 1; period < 4; period++) {
            assertTrue(turnover.get(period).getVal() >= turnover.get(period - 1).getVal());
        }

        ((Spinner) stats.findViewById(R.id.param)).setSelection(3);
        // Spinner index 3 is expected to show the ticket count, where the new sale makes today's
        // bar 1.
        List<BarEntry> tickets = bars(chart, 1f);
        // There must be four bars, one per period, and the year's must count at least the new
        // ticket.
        assertEquals(4, tickets.size());
        assertTrue(tickets.get(3).getVal() >= 1f);
    }
}
