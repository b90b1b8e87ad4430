/*
 * Sets up application-wide services when the process starts and keeps a shared synchronisation
 * state up to date. onCreate registers the typeface extractor, initialises the core, puts a
 * logging crash handler in front of the platform default, and starts a check that runs every two
 * seconds on the main thread. Each check works out a state, and when it differs from the static
 * STATE the registered listeners are told the old and new values before STATE is replaced. For the
 * Lite license, onCreate also makes sure a license identifier exists, queues an information
 * message at most once per 18 hours, and sends any stored pending message. A static helper turns a
 * state into the indicator icon, which blinks for the two synchronising states.
 */
package fr.zalritia.rovercash;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.multidex.MultiDexApplication;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.RoverCash;
import fr.zalritia.core.RoverCashLicense;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.edi.state.LMBState;
import fr.zalritia.core.edi.state.LMBStateChangeListener;
import fr.zalritia.core.internet.utils.HttpUtils;
import fr.zalritia.core.ui.typeface.TypefaceManager;
import fr.zalritia.datas.LMBLog;
import fr.zalritia.datas.profile.RoverCashProfile;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * La classe de base de l'application RoverCash
 */
public class RoverCashApplication extends MultiDexApplication {

    /**
     * Milliseconds between two state checks; also the delay before the first check after onCreate.
     */
    private static final long STATE_CHECK_DELAY = 2000;
    /**
     * Created only in startLMBStateChecking, which onCreate calls, so registering or unregistering
     * listeners relies on onCreate having run.
     */
    private static List<LMBStateChangeListener> lmbStateChangeListeners;
    /**
     * Starting value until a check finds a different state; only notifyLMBStateChanged replaces
     * it.
     */
    private static LMBState STATE = LMBState.NOT_CONNECTED_TO_INTERNET;
    /**
     * Set in onCreate and read through getContext, which checkLMBState uses for its connectivity
     * test.
     */
    private static Context CONTEXT;

    /**
     * The handler that was in place before crashHandler, saved in onCreate so every crash can be
     * passed on to it after logging.
     */
    private Thread.UncaughtExceptionHandler androidDefaultUEH;

    /**
     * Journalise toute exception non interceptée avant de la transmettre au gestionnaire Android par défaut.
     */
    private Thread.UncaughtExceptionHandler crashHandler = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread thread, Throwable ex) {

            LMBLog.wtf("RoverCashApplication", "Uncaught exception is");

            if (ex != null) {
                LMBLog.exception(
                        ex.getClass().getSimpleName(),
                        ex.getMessage(),
                        ex
                );
            }

            // Handing the crash on keeps the platform's own handling after the log entry is
            // written.
            androidDefaultUEH.uncaughtException(thread, ex);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        TypefaceManager.addTextStyleExtractor(OpenSansTextStyleExtractor.getInstance());
        // Stored early so getContext returns this context for the code that runs after it,
        // including every state check.
        CONTEXT = getApplicationContext();

        RoverCash.initRoverCash(CONTEXT);
        Thread.currentThread().setName(CommonsCore.getResourceString(R.string.app_name));

        // The default is read before crashHandler replaces it; in the other order crashHandler
        // would forward crashes to itself.
        androidDefaultUEH = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(crashHandler);

        startLMBStateChecking();

        LMBLog.i("RoverCash", "Current flavor : " + RoverCashLicense.getCurrentLicense().getFlavorName());
        LMBLog.i("RoverCash", "Current license : " + RoverCashLicense.getCurrentLicense().getLicenseName());

        if (RoverCashLicense.getCurrentLicense().isRoverCashLite()) {
            MappingManager mappingManager = new MappingManager();

            // The identifier is generated only when none is stored and is saved at once, so later
            // launches reuse it.
            String idLicense = mappingManager.getVariableValue(RoverCashConfig.Variables.ROVERCASH_LITE_ID_LICENSE);
            if (StringUtils.isBlank(idLicense)) {
                idLicense = CommonsCore.generateLicenseIdentifier();
                mappingManager.setVariableValue(
                        RoverCashConfig.Variables.ROVERCASH_LITE_ID_LICENSE,
                        idLicense
                );
            }

            String lastSendInfosDate = mappingManager.getVariableValue(RoverCashConfig.Variables.ROVERCASH_LITE_LM_DUMP_INFOS_DATE);

            // No stored date is treated as never sent, so the message is queued right away.
            if (StringUtils.isBlank(lastSendInfosDate)) {
                CommonsCore.queueRoverCashLiteInfosMessage();
            } else {
                try {
                    // The stored text is read back with the request formatter; if it cannot be
                    // parsed, the error is only logged and nothing is queued on this launch.
                    Date lastSendDate = LMBDateFormatters.getFormatterForRequest().parse(lastSendInfosDate);
                    // The limit is 18 * 3600 * 1000 = 64,800,000 ms. For a last send at 08:00, a
                    // launch at 01:00 the next day (17 h later) queues nothing, while a launch at
                    // 02:00 (18 h later) queues the message.
                    Date now = Calendar.getInstance().getTime();

                    // Renvoi des informations au plus tôt 18 heures après le dernier envoi
                    if (now.getTime() - lastSendDate.getTime() >= 18 * 3600 * 1000) {
                        CommonsCore.queueRoverCashLiteInfosMessage();
                    }
                } catch (ParseException pe) {
                    LMBLog.exception("ParseException", pe.getMessage(), pe);
                }
            }

            // A pending message stored under this variable is sent on every Lite launch, whether
            // or not a message was queued above.
            String messageInfosToSendToLM = mappingManager.getVariableValue(RoverCashConfig.Variables.ROVERCASH_LITE_LM_DUMP_INFOS);

            if (StringUtils.isNotBlank(messageInfosToSendToLM))
                CommonsCore.liteSendLMMessage(messageInfosToSendToLM);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Asks the runtime for a garbage collection when the system reports low memory.
        Runtime.getRuntime().gc();
    }

    /**
     * Retourne l'état de synchronisation courant de l'application
     */
    public static LMBState getLMBState() {
        return STATE;
    }

    /**
     * Any listeners registered earlier are dropped when the list is created again. The runnable
     * schedules itself again on the main looper each time it runs, so checks run on the main
     * thread for the life of the process.
     */
    private void startLMBStateChecking() {
        lmbStateChangeListeners = new ArrayList<>(0);
        final Handler handler = new Handler(Looper.getMainLooper());

        final Runnable runnable = new Runnable() {
            @Override
            public void run() {

                RoverCashProfile activeProfile = RoverCashConfig.Profiles.getActiveProfile();
                // When there is no active profile, or the demo profile is active, the check is
                // skipped but the loop keeps going, so a later profile change is picked up.
                if (activeProfile != null && !activeProfile.isSameAs(RoverCashProfile.DEMO_PROFILE)) {
                    checkLMBState();
                }

                handler.postDelayed(this, STATE_CHECK_DELAY);
            }
        };

        handler.postDelayed(runnable, STATE_CHECK_DELAY);
    }

    /**
     * The Lite license always gives SYNCHRONISED. Otherwise, having no connection wins over the
     * stored mode. For example, a connected device whose stored mode is app_sync_mode_synchronised
     * gives SYNCHRONISED, and any value that is not recognised gives NOT_CONNECTED_TO_INTERNET.
     */
    private void checkLMBState() {
        String app_sync_mode = new MappingManager().getVariableValue(RoverCashConfig.Variables.APP_SYNC_MODE);

        LMBState newState;

        if (RoverCashLicense.getCurrentLicense().isRoverCashLite()) {
            newState = LMBState.SYNCHRONISED;
        } else {
            if (!HttpUtils.isConnected(getContext())) {
                newState = LMBState.NOT_CONNECTED_TO_INTERNET;
            } else if ("app_sync_mode_synchronising_blocking".matches(app_sync_mode)) {
                newState = LMBState.SYNCHRONISING_BLOCKING;
            } else if ("app_sync_mode_synchronising_not_blocking".matches(app_sync_mode)) {
                newState = LMBState.SYNCHRONISING_NOT_BLOCKING;
            } else if ("app_sync_mode_synchronised".matches(app_sync_mode)) {
                newState = LMBState.SYNCHRONISED;
            } else {
                newState = LMBState.NOT_CONNECTED_TO_INTERNET;
            }
        }

        // If the state is the same as before, nothing is logged and no listener is called.
        if (STATE != newState) {
            LMBLog.i(getClass().getSimpleName(), "old lmb state is " + STATE);
            LMBLog.i(getClass().getSimpleName(), "new lmb state is " + newState);
            notifyLMBStateChanged(STATE, newState);
        }
    }

    /**
     * The contains test uses equals, so registering the same listener twice adds it only once.
     */
    public static void registerStateChangeListener(LMBStateChangeListener listener) {
        if (!lmbStateChangeListeners.contains(listener)) {
            lmbStateChangeListeners.add(listener);
        }
    }

    /**
     * Removing a listener that was never registered leaves the list unchanged.
     */
    public static void unregisterStateChangeListener(LMBStateChangeListener listener) {
        lmbStateChangeListeners.remove(listener);
    }

    /**
     * Met à jour l'icône indiquant l'état de synchronisation de l'application
     */
    public static void utilsNineButtonStateSetter(final ImageView imgExtras, final LMBState state) {
        // The states map to a red icon for no connection, a blinking yellow icon for blocking
        // synchronisation, a blinking green icon for non-blocking synchronisation, no icon once
        // synchronised, and red for any other state.
        if (state == LMBState.NOT_CONNECTED_TO_INTERNET) {
            imgExtras.setAnimation(null);
            imgExtras.setImageResource(R.drawable.nine_red);
            imgExtras.postInvalidate();
        } else if (state == LMBState.SYNCHRONISING_BLOCKING) {

            // The two 500 ms fades start each other from their end callbacks, fading out and then
            // back in, which gives a one-second blink cycle with no repeat count.
            final AlphaAnimation anim1 = new AlphaAnimation(1, 0);
            final AlphaAnimation anim2 = new AlphaAnimation(0, 1);
            anim1.setDuration(500);
            anim2.setDuration(500);
            anim1.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    imgExtras.setAnimation(anim2);
                    anim2.start();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            anim2.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    imgExtras.setAnimation(anim1);
                    anim1.start();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            imgExtras.setImageResource(R.drawable.nine_yellow);
            imgExtras.setAnimation(anim1);
            anim1.start();
            imgExtras.postInvalidate();
        } else if (state == LMBState.SYNCHRONISING_NOT_BLOCKING) {

            // The same chained blink as the blocking case, with the green icon instead of the
            // yellow one.
            final AlphaAnimation anim1 = new AlphaAnimation(1, 0);
            final AlphaAnimation anim2 = new AlphaAnimation(0, 1);
            anim1.setDuration(500);
            anim2.setDuration(500);

            anim1.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    imgExtras.setAnimation(anim2);
                    anim2.start();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            anim2.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    imgExtras.setAnimation(anim1);
                    anim1.start();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            imgExtras.setImageResource(R.drawable.nine_green);
            imgExtras.setAnimation(anim1);
            anim1.start();
            imgExtras.postInvalidate();
        } else if (state == LMBState.SYNCHRONISED) {
            // Clearing the drawable hides the indicator completely once the app is synchronised.
            imgExtras.setAnimation(null);
            imgExtras.setImageDrawable(null);
            imgExtras.postInvalidate();
        } else {
            imgExtras.setAnimation(null);
            imgExtras.setImageResource(R.drawable.nine_red);
            imgExtras.postInvalidate();
        }
    }

    /**
     * Listeners run before STATE is replaced, so a call to getLMBState inside a callback still
     * returns the old state.
     */
    private void notifyLMBStateChanged(LMBState oldState, LMBState newState) {
        for (LMBStateChangeListener listener : lmbStateChangeListeners) {
            listener.onLMBStateChanged(oldState, newState);
        }
        STATE = newState;
    }

    public static Context getContext() {
        return CONTEXT;
    }

    /**
     * Replaces the context that getContext returns, and so the one that later state checks use.
     */
    public static void setContext(Context CONTEXT) {
        RoverCashApplication.CONTEXT = CONTEXT;
    }
}
