package fr.zalritia.rovercash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import backoffice.BackOfficeServer;

import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.edi.LMBDaemonManager;
import fr.zalritia.core.holder.CurrentDocumentHolder;
import fr.zalritia.datas.profile.LMBProfile;
import fr.zalritia.datas.profile.RoverCashProfile;
import fr.zalritia.rovercash.tablet.ui.activity.Accueil;
import fr.zalritia.rovercash.tablet.ui.activity.Login;
import fr.zalritia.rovercash.tablet.ui.activity.popup.PopUpConfig;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

/** Follows the screens that the app starts, as a user passes them, and names each one reached. */
public final class Screens {

    private Screens() {
    }

    /** Runs the main looper for a while, letting the app's background queries post their results. */
    public static void idle(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    /** The intent of the next screen that the screen starts, waiting up to 10 s for it. */
    public static Intent nextIntent(Activity from) throws InterruptedException {
        Intent next = null;
        for (int i = 0; i < 200 && next == null; i++) {
            idle(50);
            next = shadowOf(from).getNextStartedActivity();
        }
        assertNotNull("no screen started by " + from.getClass().getSimpleName(), next);
        return next;
    }

    /** Builds, shows and returns the screen that the intent names. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Intent intent) throws Exception {
        Class<T> screen = (Class<T>) Class.forName(intent.getComponent().getClassName());
        System.out.println("Screen reached: " + screen.getName());
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle(100);
        return activity;
    }

    /** Opens the next screen that the screen starts. */
    public static <T extends Activity> T next(Activity from) throws Exception {
        return open(nextIntent(from));
    }

    /**
     * The launcher screen, as a new process starts it: the sale that an earlier test of this JVM
     * left in the process-wide holder is dropped first.
     */
    public static Activity launch() {
        CurrentDocumentHolder.getInstance().dropCurrentDocument();
        return Robolectric.buildActivity(RoverCashFirstActivity.class).setup().get();
    }

    /** From the launcher to the sale home in demo mode: first start, the offer, its cross, "demo". */
    public static <T extends Activity> T demoHome() throws Exception {
        Activity screen = launch();
        screen = next(screen);
        screen = next(screen);
        screen.findViewById(R.id.p_cross).performClick();
        screen = next(screen);
        screen.findViewById(R.id.demo_mode).performClick();
        screen = next(screen);
        return next(screen);
    }

    /**
     * First start in back-office mode (A5): the offer's cross, "LMB", then the configuration popup
     * gets the back office's URL and activation code; the till syncs and opens the seller login.
     */
    public static Login connect(BackOfficeServer backOffice, String code) throws Exception {
        Activity screen = next(next(launch()));
        screen.findViewById(R.id.p_cross).performClick();
        screen = next(screen);
        screen.findViewById(R.id.lmb_mode).performClick();
        Activity launch = next(screen);

        ShadowActivity.IntentForResult request = null;
        for (int i = 0; i < 100 && request == null; i++) {
            idle(50);
            request = shadowOf(launch).getNextStartedActivityForResult();
        }
        shadowOf(launch).getNextStartedActivity();
        PopUpConfig config = open(request.intent);
        ((EditText) config.findViewById(R.id.editUrl)).setText(backOffice.getBaseUrl());
        ((EditText) config.findViewById(R.id.editCode)).setText(code);
        config.findViewById(R.id.valider).performClick();
        assertEquals(PopUpConfig.CONFIG_DONE, shadowOf(config).getResultCode());
        shadowOf(launch).receiveResult(request.intent, shadowOf(config).getResultCode(), shadowOf(config).getResultIntent());

        Intent toLogin = null;
        for (int i = 0; i < 600 && toLogin == null; i++) {
            idle(50);
            toLogin = shadowOf(launch).getNextStartedActivity();
        }
        assertNotNull("no login after the sync", toLogin);
        return chooseSeller(open(toLogin));
    }

    /** On the login, picks the back office's profile, then its first seller. */
    public static Login chooseSeller(Login login) throws InterruptedException {
        Spinner profiles = login.findViewById(R.id.profil);
        for (int i = 1; i < profiles.getCount(); i++) {
            if (profiles.getItemAtPosition(i) instanceof LMBProfile) {
                profiles.setSelection(i);
            }
        }
        idle(1000);
        ((Spinner) login.findViewById(R.id.spinner1)).setSelection(1);
        idle(200);
        return login;
    }

    /** Types the seller's password on the login and taps "Connexion". */
    public static void logIn(Login login, String password) throws InterruptedException {
        ((EditText) login.findViewById(R.id.userPassword)).setText(password);
        login.findViewById(R.id.buttonConnexion).performClick();
        idle(200);
    }

    /** The sale home of the back office's first seller (password 1234 in its shop data). */
    public static Accueil backOfficeHome(BackOfficeServer backOffice, String code) throws Exception {
        Login login = connect(backOffice, code);
        logIn(login, "1234");
        return next(login);
    }

    /**
     * Stops what a test's app left running in this JVM, as the end of its process would: the EDI
     * daemons and the active profile's sync.
     */
    public static void stopApp() {
        LMBDaemonManager.getService().stopEDI();
        RoverCashProfile active = RoverCashConfig.Profiles.getActiveProfile();
        if (active != null) {
            active.stopSync();
        }
    }
}
