package fr.zalritia.rovercash;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import fr.zalritia.core.holder.CurrentDocumentHolder;

import org.robolectric.Robolectric;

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
}
