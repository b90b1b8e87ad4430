package fr.zalritia.rovercash.smartphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import printer.ReceiptPrinter;

import java.io.IOException;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.config.cache.EntrepriseCache;
import fr.zalritia.core.config.cache.UserCache;
import fr.zalritia.core.holder.CurrentDocumentHolder;
import fr.zalritia.core.holder.ListCaissesHolder;
import fr.zalritia.core.model.LMBClient;
import fr.zalritia.core.printer.NetworkPrinter;
import fr.zalritia.datas.holder.ListVendeursHolder;
import fr.zalritia.datas.model.document.LMDocument;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.RoverCashFirstActivity;
import fr.zalritia.rovercash.RoverCashFirstStartActivity;
import fr.zalritia.rovercash.smartphone.ui.activity.MainPhoneFragmentActivity;
import fr.zalritia.rovercash.smartphone.ui.activity.PArticleResearch;
import fr.zalritia.rovercash.smartphone.ui.activity.PHistorique;
import fr.zalritia.rovercash.smartphone.ui.activity.PLauncher;
import fr.zalritia.rovercash.smartphone.ui.activity.PTestRoverCashLite;

/** Walks the phone screens as a user does: the next screen each one starts, waits for the database. */
final class PhoneScreens {

    private PhoneScreens() {
    }

    static Intent next(Activity activity, Class<?> expected) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static final Map<Activity, ActivityController<?>> CONTROLLERS = new HashMap<>();

    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        CONTROLLERS.put(controller.get(), controller);
        idle();
        return controller.get();
    }

    /** The screen goes to the background, as when the next one opens over it. */
    static void leave(Activity activity) {
        CONTROLLERS.get(activity).pause().stop();
    }

    /** The screen comes back to the front, as when the one over it closes. */
    static void comeBack(Activity activity) {
        CONTROLLERS.get(activity).restart().resume();
        idle();
    }

    static <T extends Activity> T openNext(Activity from, Class<T> screen) {
        return open(screen, next(from, screen));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, the clock going on, until the condition holds: queries and sync answer from other threads. */
    static void waitFor(BooleanSupplier condition) {
        waitFor(10000, condition);
    }

    static void waitFor(long millis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static AlertDialog dialog() {
        idle();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** From the catalogue page, the research list, and the first article's add button. */
    static void addFirstArticle(MainPhoneFragmentActivity main) {
        main.goAtPage(MainPhoneFragmentActivity.INDEX_CATALOGUE);
        idle();
        main.findViewById(R.id.p_catalogue_search).performClick();
        leave(main);
        PArticleResearch research = openNext(main, PArticleResearch.class);
        final ListView articles = research.findViewById(R.id.p_catalogue_article_list);
        waitFor(() -> articles.getAdapter() != null && articles.getAdapter().getCount() > 0);
        View row = articles.getAdapter().getView(0, null, articles);
        row.findViewById(R.id.p_article_line_price).performClick();
        row.findViewById(R.id.p_article_drawer_add).performClick();
        research.finish();
        comeBack(main);
        main.goAtPage(MainPhoneFragmentActivity.INDEX_VENTE);
        idle();
    }

    /** The printer stand-in, on this machine, made the till's active network printer. */
    static ReceiptPrinter activePrinter() throws IOException {
        ReceiptPrinter printer = ReceiptPrinter.onNetwork(0);
        NetworkPrinter device = new NetworkPrinter("Comptoir", "127.0.0.1", printer.getPort(), "raw", false);
        RoverCashConfig.Printer.addPrinterDevice(device);
        RoverCashConfig.Printer.setActivePrinterDevice(device);
        return printer;
    }

    /** Pays the ticket's article in cash and validates the sale, from the payment page. */
    static LMDocument sellForCash(MainPhoneFragmentActivity main) {
        addFirstArticle(main);
        LMDocument sale = CurrentDocumentHolder.getInstance().getCurrentDocument();
        main.goAtPage(MainPhoneFragmentActivity.INDEX_PAIEMENT);
        idle();
        main.findViewById(R.id.p_pay_esp_block).performClick();
        AlertDialog cash = dialog();
        ((EditText) cash.findViewById(R.id.popup_amt)).setText(sale.getPayments().getToPayValue().toPlainString());
        cash.findViewById(R.id.validate).performClick();
        idle();
        main.findViewById(R.id.p_footer_main_text).performClick();
        idle();
        assertTrue(sale.isValidated());
        return sale;
    }

    /** On the history's sales tab, the sale's row, expanded to show its actions. */
    static View historyRow(PHistorique history, LMDocument sale) {
        history.findViewById(R.id.histo_ticket).performClick();
        final ListView sales = history.findViewById(R.id.p_list_histo);
        waitFor(() -> sales.getAdapter() != null && position(sales, sale) >= 0);
        int position = position(sales, sale);
        View row = sales.getAdapter().getView(position, null, sales);
        sales.getOnItemClickListener().onItemClick(sales, row, position, 0);
        return row;
    }

    private static int position(ListView sales, LMDocument sale) {
        for (int i = 0; i < sales.getAdapter().getCount(); i++) {
            Object item = sales.getAdapter().getItem(i);
            if (item instanceof LMDocument && ((LMDocument) item).getKeyValue() == sale.getKeyValue()) {
                return i;
            }
        }
        return -1;
    }

    /** First start on a phone: the offer screen, then the demo choice, up to the sale screen. */
    static MainPhoneFragmentActivity startDemo() {
        // A new process holds no seller, no till, no sale and no cached settings; earlier tests in this JVM may have left some.
        CONTROLLERS.clear();
        ListVendeursHolder.getInstance().setCurrentId(-1L);
        ListCaissesHolder.getInstance().setCurrentId(-1L);
        CurrentDocumentHolder.getInstance().dropCurrentDocument();
        EntrepriseCache.invalidateForAllProfiles();
        UserCache.getCache().invalidate();
        Activity first = Robolectric.buildActivity(RoverCashFirstActivity.class).setup().get();
        PLauncher launcher = openNext(first, PLauncher.class);
        PTestRoverCashLite offer = openNext(launcher, PTestRoverCashLite.class);
        offer.findViewById(R.id.p_cross).performClick();
        RoverCashFirstStartActivity firstStart = openNext(offer, RoverCashFirstStartActivity.class);
        firstStart.findViewById(R.id.demo_mode).performClick();
        PLauncher demoLauncher = openNext(firstStart, PLauncher.class);
        MainPhoneFragmentActivity main = openNext(demoLauncher, MainPhoneFragmentActivity.class);
        dialog().findViewById(R.id.p_continue).performClick();
        return main;
    }

    /** Opens the directory page, searches, and expands the first client row that the list shows. */
    static View clientRow(MainPhoneFragmentActivity main, String search) {
        main.findViewById(R.id.p_header_clients).performClick();
        idle();
        ((EditText) main.findViewById(R.id.p_client_search)).setText(search);
        final ListView clients = main.findViewById(R.id.p_client_list);
        waitFor(() -> clients.getAdapter() != null && position(clients, search) >= 0);
        int position = position(clients, search);
        View row = clients.getAdapter().getView(position, null, clients);
        clients.getOnItemClickListener().onItemClick(clients, row, position, 0);
        return row;
    }

    /** Martin chosen for the sale, the first article added, the payment page shown: the sale. */
    static LMDocument martinsSaleToPay(MainPhoneFragmentActivity main) {
        clientRow(main, "Martin").findViewById(R.id.p_line_selected_for_current_vente).performClick();
        idle();
        addFirstArticle(main);
        main.goAtPage(MainPhoneFragmentActivity.INDEX_PAIEMENT);
        idle();
        return CurrentDocumentHolder.getInstance().getCurrentDocument();
    }

    private static int position(ListView clients, String search) {
        for (int i = 0; i < clients.getAdapter().getCount(); i++) {
            Object item = clients.getAdapter().getItem(i);
            if (item instanceof LMBClient && ((LMBClient) item).getDisplayableName().contains(search)) {
                return i;
            }
        }
        return -1;
    }
}
