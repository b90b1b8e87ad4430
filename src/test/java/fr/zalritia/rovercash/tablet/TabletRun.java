package fr.zalritia.rovercash.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.RoverCashFirstActivity;
import fr.zalritia.rovercash.RoverCashFirstStartActivity;
import fr.zalritia.rovercash.smartphone.ui.activity.PTestRoverCashLite;
import fr.zalritia.rovercash.tablet.ui.activity.Accueil;
import fr.zalritia.rovercash.tablet.ui.activity.Launch;
import fr.zalritia.rovercash.tablet.ui.activity.Login;
import fr.zalritia.rovercash.tablet.ui.activity.popup.PopUpConfig;

import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.printer.AbstractPrinter;
import fr.zalritia.core.tp.PaymentDevice;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.config.cache.EntrepriseCache;
import fr.zalritia.core.config.cache.UserCache;
import fr.zalritia.core.edi.LMBDaemonManager;
import fr.zalritia.core.holder.CurrentDocumentHolder;
import fr.zalritia.core.internal.RoverCashMessageService;
import fr.zalritia.datas.holder.ListVendeursHolder;
import fr.zalritia.datas.model.LMVendeur;
import fr.zalritia.datas.profile.RoverCashProfile;
import fr.zalritia.core.database.DatabaseMaster;
import fr.zalritia.core.database.DemoDatabase;
import fr.zalritia.datas.profile.LMBProfile;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import android.app.AlertDialog;
import android.database.sqlite.SQLiteOpenHelper;
import android.widget.ListAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;


import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import backoffice.BackOfficeServer;

/**
 * Test helper: runs the program from its launcher on a tablet, in demo mode (the shipped licence
 * has no grant, so demo is where a user gets without a back office) or connected to a back office,
 * and follows the screens it starts, naming each one reached in the output.
 */
public final class TabletRun {

    /** The qualifiers that make AndroidUtils.isTablet true: a large screen at least 600dp wide. */
    public static final String TABLET = "xlarge-land";

    private TabletRun() {
    }

    /**
     * Launcher, start-up and offer screens up to the first-start choice, as a new process shows
     * them: the sale that an earlier test of this JVM left in the process-wide holder is dropped first.
     */
    private static RoverCashFirstStartActivity firstStart() throws Exception {
        CurrentDocumentHolder.getInstance().dropCurrentDocument();
        Activity first = Robolectric.buildActivity(RoverCashFirstActivity.class).setup().get();
        PTestRoverCashLite offer = next(next(first, Launch.class), PTestRoverCashLite.class);
        click(offer, R.id.p_cross);
        return next(offer, RoverCashFirstStartActivity.class);
    }

    /** Launcher, offer screen, first-start choice "demo", then the sale home screen. */
    public static Accueil startDemo() throws Exception {
        RoverCashFirstStartActivity choice = firstStart();
        click(choice, R.id.demo_mode);
        return waitFor(next(choice, Launch.class), Accueil.class);
    }

    /**
     * First start in back-office mode (A5): the offer's cross, "LMB", then the configuration popup
     * gets the back office's URL and activation code; the till syncs and opens the seller login.
     */
    public static Login connect(BackOfficeServer backOffice, String code) throws Exception {
        RoverCashFirstStartActivity choice = firstStart();
        click(choice, R.id.lmb_mode);
        final Launch launch = next(choice, Launch.class);
        final ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        until(() -> (request[0] = shadowOf(launch).getNextStartedActivityForResult()) != null);
        PopUpConfig config = open(PopUpConfig.class, request[0].intent);
        ((EditText) config.findViewById(R.id.editUrl)).setText(backOffice.getBaseUrl());
        ((EditText) config.findViewById(R.id.editCode)).setText(code);
        config.findViewById(R.id.valider).performClick();
        assertEquals(PopUpConfig.CONFIG_DONE, shadowOf(config).getResultCode());
        shadowOf(launch).receiveResult(request[0].intent, shadowOf(config).getResultCode(), shadowOf(config).getResultIntent());
        return chooseSeller(waitFor(launch, Login.class));
    }

    /** On the login, picks the back office's profile, then its first seller. */
    public static Login chooseSeller(Login login) throws Exception {
        Spinner profiles = login.findViewById(R.id.profil);
        for (int i = 1; i < profiles.getCount(); i++) {
            // taking the profile again would load its sellers again, over the seller picked below
            if (profiles.getItemAtPosition(i) instanceof LMBProfile && profiles.getSelectedItemPosition() != i) {
                profiles.setSelection(i);
            }
        }
        final Spinner sellers = login.findViewById(R.id.spinner1);
        until(() -> sellers.getCount() > 1);
        sellers.setSelection(1);
        settle();
        return login;
    }

    /** Types the seller's password on the login and taps "Connexion". */
    public static void logIn(Login login, String password) throws Exception {
        ((EditText) login.findViewById(R.id.userPassword)).setText(password);
        login.findViewById(R.id.buttonConnexion).performClick();
        settle();
    }

    /** The sale home of the back office's first seller (password 1234 in its shop data). */
    public static Accueil backOfficeHome(BackOfficeServer backOffice, String code) throws Exception {
        Login login = connect(backOffice, code);
        logIn(login, "1234");
        return waitFor(login, Accueil.class);
    }

    /**
     * A till connected to a back office (an LMBProfile whose server is a closed port of this
     * machine), with seller Claire (password 1234) who logged in earlier: the launcher's start
     * logs her in again and opens the home screen, outside demo, where the licence's limits apply.
     * {@code data} is SQL run on the till's database before the start.
     */
    public static Accueil startConnected(String... data) throws Exception {
        LMBProfile profile = new LMBProfile("http://localhost:9", "CODE", "login", "pwd", 7, false, UUID.randomUUID().toString());
        RoverCashConfig.Profiles.addProfile(profile);
        RoverCashConfig.Profiles.setProfileActive(profile);
        DatabaseMaster.getInstance().getActiveDatabase().execSQL("INSERT INTO vendeurs (id_vendeur, photo, pseudo, login, password, rapid_pass, actif, configurations, ref_contact_externe, champs_externes, perm_admin_clients, perm_admin_articles, perm_remiser_ligne, perm_modifier_prix_ligne, perm_modifier_ligne, perm_enregistrer_retour, perm_supprimer_ticket, perm_caisse_gestion, perm_remboursement_reglement, perm_statistiques_ca, perm_statistiques_marges, perm_statistiques_ventes, perm_admin_config, perm_historique_ventes) VALUES (1, '', 'Claire', 'claire', '81dc9bdb52d04dc20036dbd8313ed055', '', '1', '', '', '', '1', '1', '1', '1', '1', '1', '1', '1', '1', '1', '1', '1', '1', '1');");
        for (String sql : data) {
            DatabaseMaster.getInstance().getActiveDatabase().execSQL(sql);
        }
        assertEquals(RoverCashConfig.Login.LoginResult.OK, RoverCashConfig.Login.login(RuntimeEnvironment.getApplication(), profile, 1, "1234"));
        Activity first = Robolectric.buildActivity(RoverCashFirstActivity.class).setup().get();
        Launch launch = next(first, Launch.class);
        Login login = waitFor(launch, Login.class);
        return waitFor(login, Accueil.class);
    }

    /**
     * Leaves the process as a new one would find it, so later tests of this JVM (which keeps the
     * program's singletons) start clean: the EDI daemons and sync stopped, no profile, no stored
     * setting, the caches reloaded from that empty store, no seller, no sale, no screen listening.
     */
    public static void end() throws Exception {
        // what the test's screens still had queued (a start delayed by 2 s, a query's answer) runs now, not in the next test
        idle(2500);
        LMBDaemonManager.getService().stopEDI();
        RoverCashProfile active = RoverCashConfig.Profiles.getActiveProfile();
        if (active != null) {
            active.stopSync();
            for (PaymentDevice device : RoverCashConfig.TPV.getPaymentDevices()) {
                RoverCashConfig.TPV.removePaymentDevice(device);
            }
            for (AbstractPrinter printer : RoverCashConfig.Printer.getPrinterDevices()) {
                RoverCashConfig.Printer.removePrinterDevice(printer);
            }
        }
        for (RoverCashProfile profile : RoverCashConfig.Profiles.getAllProfiles(false)) {
            profile.stopSync();
            RoverCashConfig.Profiles.removeProfile(profile);
        }
        RoverCashConfig.Profiles.unselectActiveProfile();
        new MappingManager().clearAllValues();
        UserCache.getCache().invalidate();
        EntrepriseCache.invalidateForAllProfiles();
        ListVendeursHolder.getInstance().setList(new ArrayList<LMVendeur>());
        ListVendeursHolder.getInstance().setCurrentId(-1);
        CurrentDocumentHolder.getInstance().dropCurrentDocument();
        // the screens of this test are gone with it: none of them hears a later test's messages
        RoverCashMessageService.getInstance().listeners.clear();
        // the demo's database lives in a static holder: closed and dropped, the next start makes a new one
        Field demo = DemoDatabase.class.getDeclaredField("DATABASE");
        demo.setAccessible(true);
        if (demo.get(null) != null) {
            ((SQLiteOpenHelper) demo.get(null)).close();
            demo.set(null, null);
        }
    }

    /** Builds and shows the screen that the intent starts, and names it in the output. */
    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        System.out.println("Screen reached: " + type.getName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Builds the activity that {@code from} started last, checking its class. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(type.getSimpleName() + " was not started by " + from.getClass().getSimpleName(), intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return open(type, intent);
    }

    /** The intent of the next screen that {@code from} starts, running the main looper until it does. */
    public static Intent nextIntent(final Activity from) throws Exception {
        final Intent[] started = new Intent[1];
        until(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        return started[0];
    }

    /**
     * Runs the main looper (and lets the query threads work) until {@code from} starts {@code type},
     * and returns the intent; other screens started meanwhile (each open screen answers some
     * broadcasts) are passed over.
     */
    public static Intent waitForIntent(final Activity from, final Class<?> type) throws Exception {
        final Intent[] started = new Intent[1];
        until(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null
                && type.getName().equals(started[0].getComponent().getClassName()));
        return started[0];
    }

    /** Builds the screen {@code type} once {@code from} starts it, passing over the others (see waitForIntent). */
    public static <T extends Activity> T waitFor(Activity from, Class<T> type) throws Exception {
        return open(type, waitForIntent(from, type));
    }

    /** Runs the main looper, 10 ms at a time, until the condition holds (10 s at most). */
    public static void until(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1000; i++) {
            if (condition.call()) {
                return;
            }
            idle(10);
        }
        throw new AssertionError("the screen did not get there in time");
    }

    /** Runs the main looper for {@code millis} ms, 10 ms at a time, letting the query threads work meanwhile. */
    public static void idle(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 10) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
        }
    }

    /** Lets the queued queries answer and their callbacks run on the main thread. */
    public static void settle() throws InterruptedException {
        idle(300);
    }

    public static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull("no view " + activity.getResources().getResourceEntryName(id), view);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the drawer's menu item {@code id} and builds the screen it starts. */
    public static <T extends Activity> T menu(Activity screen, int id, Class<T> type) {
        click(screen, R.id.button_menu);
        click(screen, id);
        return next(screen, type);
    }

    /** The text of the popup shown last (the program's popups are alert dialogs with a "message" view). */
    public static String popupMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no popup shown", dialog);
        return ((TextView) dialog.findViewById(R.id.message)).getText().toString();
    }

    /** Clicks the view {@code id} of the popup shown last. */
    public static void popupClick(int id) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no popup shown", dialog);
        dialog.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks the line {@code label} of the action menu (TrackingPopup) shown last. */
    public static void menuLine(String label) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no menu shown", dialog);
        ListView lines = (ListView) dialog.findViewById(R.id.tracking_list);
        ListAdapter adapter = lines.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView line = (TextView) adapter.getView(i, null, lines).findViewById(R.id.libelle);
            if (label.equals(line.getText().toString())) {
                lines.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no menu line " + label);
    }
}
