/*
 * Decides whether to suggest rating the app and records the user's answer.
 * suggestUserRateAppIfNotDone reads the RATE_APP_STATE mapping variable. That variable holds
 * either the text "null", once the user has rated or refused, or the date a later reminder was
 * chosen. With a date and more than five connections, it opens a RadioPopup. The three Selectable
 * constants carry the ids that the validation switch maps back to rate, later or never, and each
 * choice rewrites RATE_APP_STATE.
 */
package fr.zalritia.rovercash.roverCashUtils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.RoverCashLicense;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.ui.Selectable;
import fr.zalritia.datas.LMBLog;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.tablet.ui.popup.RadioPopup;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

public class SuggestRateApp {

    /**
     * Ids returned by the Selectable constants below and matched in the switch of suggestRateApp;
     * they must stay distinct and within int range because getId is cast to int there.
     */
    private static final int RATE_APP_SELECTABLE_ID = 111;
    private static final int LATER_SELECTABLE_ID = 112;
    private static final int NEVER_SELECTABLE_ID = 113;

    private static final Selectable RATE_APP_SELECTABLE = new Selectable() {
        @Override
        public long getId() {
            return RATE_APP_SELECTABLE_ID;
        }

        @Override
        public String getLabel() {
            // Resolved on each call, so the label comes from the resources current when the popup
            // reads it.
            return CommonsCore.getResourceString(R.string.rate_app);
        }
    };
    private static final Selectable LATER_SELECTABLE = new Selectable() {
        @Override
        public long getId() {
            return LATER_SELECTABLE_ID;
        }

        @Override
        public String getLabel() {
            return CommonsCore.getResourceString(R.string.later);
        }
    };
    private static final Selectable NEVER_SELECTABLE = new Selectable() {
        @Override
        public long getId() {
            return NEVER_SELECTABLE_ID;
        }

        @Override
        public String getLabel() {
            return CommonsCore.getResourceString(R.string.never);
        }
    };

    /**
     * Vérifie les conditions et propose d'évaluer l'application.
     */
    public static void suggestUserRateAppIfNotDone(Context context){

        // Only licences that are not Genius, and only outside demo mode, ever reach the
        // suggestion.
        if(!RoverCashLicense.getCurrentLicense().isGenius()
                && !RoverCashConfig.isDemoModeActivated())
        {
            MappingManager manager = new MappingManager();
            String date_value = manager.getVariableValue(RoverCashConfig.Variables.RATE_APP_STATE);

            // The text "null", in any case, means the user already rated or chose never, so the
            // check stops here without a popup.
            if(!StringUtils.equalsIgnoreCase(date_value, "null")) {
                Date date_later = null;
                try {
                    date_later = LMBDateFormatters.getFormatterForRequest().parse(date_value);
                } catch (ParseException e) {
                    LMBLog.exception("ParseException", e.getMessage(), e);
                    // An unparseable stored date is logged and ends the check without showing the
                    // popup.
                    return;
                }
                Date today = Calendar.getInstance().getTime();

                long date_diff = Math.round((today.getTime() - date_later.getTime()) / 64_800_000l); // _18h_to_milli

                Integer nb_connection = manager.getVariableValue(RoverCashConfig.Variables.PROFILE_NB_CONNECTION);

                // Condition : plus de 5 connexions
                if(nb_connection > 5){
                    suggestRateApp(context);
                }
            }
        }
    }

    /**
     * Propose à l'utilisateur de laisser un avis sur le store.
     */
    private static void suggestRateApp(final Context context) {
        final RadioPopup popup = new RadioPopup(context, CommonsCore.getResourceString(R.string.suggest_rate_app));
        popup.addSelectableItem(RATE_APP_SELECTABLE);
        popup.addSelectableItem(LATER_SELECTABLE);
        popup.addSelectableItem(NEVER_SELECTABLE);
        popup.setOnValidateListener(new RadioPopup.OnPopupValidatedListener() {
            @Override
            public void onChoiceDone(Selectable item) {
                // getId returns a long, so it is cast to int to switch on the int id constants.
                switch ((int) item.getId()){
                    case RATE_APP_SELECTABLE_ID:
                        Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
                        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                        // The store opens only if some activity can handle the market URI;
                        // otherwise nothing is stored and the previous state remains, so the
                        // suggestion can appear again.
                        if (context.getPackageManager().queryIntentActivities(goToMarket, 0).size() > 0) {
                            context.startActivity(goToMarket);
                            // Storing "null" after the store opens stops later suggestions, since
                            // the check returns early on that value.
                            new MappingManager().setVariableValue(RoverCashConfig.Variables.RATE_APP_STATE, "null");
                        }
                        break;
                    case LATER_SELECTABLE_ID:
                        // Stores today's date in the request format; the check parses it back and
                        // suggests again while the connection count stays above five.
                        new MappingManager().setVariableValue(RoverCashConfig.Variables.RATE_APP_STATE,
                                LMBDateFormatters.getFormatterForRequest().format(Calendar.getInstance().getTime()));
                        break;
                    case NEVER_SELECTABLE_ID:
                        new MappingManager().setVariableValue(RoverCashConfig.Variables.RATE_APP_STATE, "null");
                        break;
                }


            }
        });
        popup.show();
    }
}
