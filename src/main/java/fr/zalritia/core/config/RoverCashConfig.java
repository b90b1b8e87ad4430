/*
 * Holds the settings layer of a point-of-sale app. It declares the string keys for stored settings
 * and typed variable descriptors with defaults and validity checks. It also provides static
 * helpers that read and write structured lists kept inside single variables. Profiles, printers
 * and payment devices are each stored as one JSON array. Their helpers load the whole array
 * through a fresh MappingManager, rebuild typed objects, change them in memory and write the whole
 * array back, so the last write wins. Login writes a semicolon-separated vendor session into
 * SESSION_VENDEUR, which autologin parses later, and favorites are mirrored from a shared holder
 * into the articles_favoris table.
 */
package fr.zalritia.core.config;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.alnolix.pclutilities.PclUtilities;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.R;
import fr.zalritia.core.RoverCashLicense;
import fr.zalritia.core.config.cache.EntrepriseCache;
import fr.zalritia.core.config.cache.UserCache;
import fr.zalritia.core.config.profile.LiteProfile;
import fr.zalritia.core.config.variable.RoverCashJsonArrayVariable;
import fr.zalritia.core.config.variable.RoverCashScope;
import fr.zalritia.core.config.variable.RoverCashVariable;
import fr.zalritia.core.database.LMBDatabase;
import fr.zalritia.core.database.LMBQueryExecutor;
import fr.zalritia.core.database.MetaFront;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.database.callback.LMBRequestListCallback;
import fr.zalritia.core.database.query.LMBSelectById;
import fr.zalritia.core.database.query.LMBSimpleSelect;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.edi.LMBDaemonManager;
import fr.zalritia.core.holder.ListCaissesHolder;
import fr.zalritia.core.holder.ListFavorisHolder;
import fr.zalritia.core.images.LMBCompanyLogoDownloader;
import fr.zalritia.core.model.LMBCaisse;
import fr.zalritia.core.model.LMBCaisseControle;
import fr.zalritia.core.model.LMBFavoris;
import fr.zalritia.core.model.LMBVendeur;
import fr.zalritia.core.model.saving.ModelSaver;
import fr.zalritia.core.printer.AbstractPrinter;
import fr.zalritia.core.printer.BluetoothPrinter;
import fr.zalritia.core.printer.NetworkPrinter;
import fr.zalritia.core.security.LMBDigest;
import fr.zalritia.core.tp.PaymentDevice;
import fr.zalritia.core.tp.PaymentDeviceType;
import fr.zalritia.core.tp.ingenico.IngenicoDevice;
import fr.zalritia.core.tp.sylavex.SylavexDevice;
import fr.zalritia.datas.LMBLog;
import fr.zalritia.datas.json.parcelable.JSONArrayParcelable;
import fr.zalritia.datas.model.LMArticle;
import fr.zalritia.datas.model.LMBPair;
import fr.zalritia.datas.model.LMTaxe;
import fr.zalritia.datas.model.LMVendeur;
import fr.zalritia.datas.model.saving.LMBSavingException;
import fr.zalritia.datas.profile.LMBProfile;
import fr.zalritia.datas.profile.RoverCashProfile;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static and grouped in nested classes. Apart from the static key tables, the
 * values live behind MappingManager, and each helper re-reads them on every call instead of
 * keeping a copy.
 */
@SuppressWarnings({"WeakerAccess", "unused", "BooleanMethodIsAlwaysInverted", "FieldCanBeLocal", "ConstantConditions", "PointlessBooleanExpression"})
public class RoverCashConfig {


    // - - - - Config Node
    public static final String CONFIG_NODE = "configurations";
    public static final String CONFIG_KEY = "cle";
    public static final String CONFIG_VALUE = "valeur";
    public static final String CONFIG_REBOOT = "reboot";

    // Path of the one-character flag file used by the two dev-mode debug-file methods. It is built
    // once, when the class loads, from the external storage root. The file holds 1 or 0.
    private static final String DEBUG_FILE = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "RoverCash" + File.separator + "debug";

    // Flat map from Constants keys to string defaults, filled once by the static block below.
    // Every value is a string, even for numbers, flags and lists: flags use 1 and 0, lists use the
    // empty JSON array text [], and the till state uses -1.
    public static final Map<String, String> DEFAULT_CONFIG = new HashMap<>();

    static {
        // CAISSE_STATE starts at -1, the same text as CAISSE_STATE_CLOSED. CURRENT_CAISSE_ID at -1
        // and CURRENT_CAISSE_DEVISE_ID at 1 match the defaults of their typed variables further
        // down.
        DEFAULT_CONFIG.put(Constants.CAISSE_STATE, "-1");
        DEFAULT_CONFIG.put(Constants.CURRENT_CAISSE_ID, "-1");
        DEFAULT_CONFIG.put(Constants.CURRENT_CAISSE_DEVISE_ID, "1");
        DEFAULT_CONFIG.put(Constants.CAISSE_STATE_DATE, "");
        DEFAULT_CONFIG.put(Constants.FIDELITY_CONVERSION_ARRAY, "[]");
        DEFAULT_CONFIG.put(Constants.STOCK_1, "Stock");
        DEFAULT_CONFIG.put(Constants.STOCK_2, "");
        DEFAULT_CONFIG.put(Constants.STOCK_3, "");
        DEFAULT_CONFIG.put(Constants.STOCK_4, "");
        DEFAULT_CONFIG.put(Constants.STOCK_5, "");
        DEFAULT_CONFIG.put(Constants.APP_HAS_BEEN_RESETED, "0");
        // Device and profile-like lists start as the empty JSON array text, so parsing them yields
        // zero entries.
        DEFAULT_CONFIG.put(Constants.TPV_PAIRED_DEVICES, "[]");
        DEFAULT_CONFIG.put(Constants.CAISSE_ENCAISSEMENT_LIBRE_ACTIVE, "1");
        DEFAULT_CONFIG.put(Constants.CAISSE_ETICKET_ACTIVE, "1");
        DEFAULT_CONFIG.put(Constants.CAISSE_TICKET_ACTIVE, "0");
        DEFAULT_CONFIG.put(Constants.CAISSE_FACTURE_ACTIVE, "0");
        DEFAULT_CONFIG.put(Constants.DEV_MODE, "0");
        // Starts at the same text as Constants.APP_SYNC_MODE_SYNCHRONISED, one of the three values
        // APP_SYNC_MODE accepts.
        DEFAULT_CONFIG.put(Constants.APP_SYNC_MODE, "app_sync_mode_synchronised");
        DEFAULT_CONFIG.put(Constants.CAISSE_LIBELLE, "");
        DEFAULT_CONFIG.put(Constants.PRINTER_PAIRED_DEVICES, "[]");
    }

    // String keys under which each setting is stored; Variables wraps most of them in typed
    // descriptors. Some entries are not keys but allowed values of another key. Examples are
    // CAISSE_STATE_OPEN and CAISSE_STATE_CLOSED, the APP_SYNC_MODE_ values and the display-mode
    // values, which the isConsistent checks in Variables compare against.
    public static class Constants {

        public static final String APP_DATABASE_DEMO_STATUS = "app_database_demo_status";
        public static final String DEV_MODE = "developper_mode";
        public static final String PROFILE_NB_CONNECTION = "profile_nb_connection";
        public static final String PRINT_DEFAUT_NB = "print_defaut_nb";
        public static final String OPEN_CHASIER_ON_ESP = "open_chaiser_on_esp";
        public static final String OPEN_CHASIER_ON_CHEQ = "open_chaiser_on_cheq";
        public static final String ROVERCASH_PAID_DOC_ACTION = "rovercash_paid_doc_action";
        public static final String ROVERCASH_PAID_DOC_SHOULD_VALIDATE = "rovercash_paid_doc_should_validate";
        public static final String ROVERCASH_PAID_DOC_SHOULD_PRINT = "rovercash_paid_doc_should_print";
        public static final String ROVERCASH_PAID_DOC_SHOULD_NONE = "rovercash_paid_doc_should_none";

        /**
         * ROVERCASH_TABLET and ROVERCASH_PHONE are the only two values that ROVERCASH_SCREEN_MODE
         * accepts.
         */
        public static final String ROVERCASH_SCREEN_MODE = "rovercash_screen_mode";
        public static final String ROVERCASH_TABLET = "rovercash_tablet";
        public static final String ROVERCASH_PHONE = "rovercash_phone";
        public static final String SESSION_VENDEUR = "session_vendeur";
        public static final String FAVORITE_PHOTOS_DOWNLOADED = "favorite_photos_downloaded";
        public static final String DEFAUT_TVA = "defaut_tva";
        public static final String CANAL_HAS_BEEN_RESETED = "canal_has_been_reseted";
        public static final String CATALOGUE_AS_BEEN_RESTED = "catalogue_as_been_reseted";
        public static final String APP_HAS_BEEN_RESETED = "app_has_been_reseted";
        public static final String ROVERCASH_PROFILES = "rovercash_profiles";
        public static final String PRINTER_PAIRED_DEVICES = "printer_paired_devices";
        public static final String APP_SYNC_MODE = "app_sync_mode";
        public static final String APP_SYNC_MODE_SYNCHRONISED = "app_sync_mode_synchronised";
        public static final String APP_SYNC_MODE_SYNCHRONISING_NOT_BLOCKING = "app_sync_mode_synchronising_not_blocking";
        public static final String APP_SYNC_MODE_SYNCHRONISING_BLOCKING = "app_sync_mode_synchronising_blocking";
        public static final String ROVERCASH_PHONE_CATALOGUE_EVOLVED = "rovercash_phone_catalogue_evolved";
        public static final String RATE_APP_STATE = "rate_app_state";
        public static final String ROVERCASH_IMAGE_SYSTEM_UPDATED = "rovercash_image_system_updated";
        public static final String TPV_PAIRED_DEVICES = "tpv_paired_devices";
        public static final String INGENICO_INIT_DATE_KEY = "ingenico_device_init_date";
        public static final String SYLAVEX_PWD = "sylavex_pwd";
        public static final String SYLAVEX_USER = "sylavex_user";
        public static final String SYLAVEX_TOKEN_TRANSAC_DATE = "sylavex_token_transac_date";
        public static final String INGENICO_TPV_NUMBER = "ingenico_tpv_number";
        public static final String LMB_VERSION = "lmb_version";
        public static final String APP_URL = "app_url";
        public static final String APP_CODE_ACTIVATION = "app_code_activation";
        public static final String APP_LOGIN = "app_login";
        public static final String APP_PWD = "app_pwd";
        public static final String APP_ID_CANAL = "app_id_canal";
        public static final String APP_NEED_CONFIG_REBOOT = "app_need_config_reboot";
        public static final String PRINTER_LINE_LENGTH = "printer_line_length";
        public static final String COMPANY_NAME = "informations_entreprise_nom";
        public static final String COMPANY_ADDRESS = "informations_entreprise_text_adresse";
        public static final String COMPANY_CP = "informations_entreprise_code_postal";
        public static final String COMPANY_CITY = "informations_entreprise_ville";
        public static final String COMPANY_COUNTRY = "informations_entreprise_pays";
        public static final String COMPANY_WEBSITE = "informations_entreprise_url";
        public static final String COMPANY_PHONE = "informations_entreprise_tel";
        public static final String COMPANY_MAIL = "informations_entreprise_email";
        public static final String COMPANY_SIRET = "informations_entreprise_siret";
        public static final String COMPANY_NOTE = "informations_entreprise_note";
        public static final String COMPANY_LOGO = "informations_entreprise_logo";
        public static final String CAISSE_LIBELLE = "terminal_libelle";
        public static final String CAISSE_ID = "terminal_id";
        public static final String FIDELITY_CONVERSION_ARRAY = "fidelite_consommation_reduction_immediate";
        public static final String FIDELITY_CUSTOM_CONVERSION_ARRAY = "fidelite_custom_consommation_reduction_immediate";
        public static final String CURRENT_CAISSE_ID = "current_caisse_id";
        public static final String CLIENT_NEWEST_DELAY = "client_newest_delay";
        public static final String ARTICLE_NEWEST_DELAY = "article_newest_delay";
        public static final String CURRENT_CAISSE_DEVISE_ID = "current_caisse_devise_id";
        public static final String ROVERCASH_NB_DECIMALS = "rovercash_nb_decimals";
        public static final String ROVERCASH_ABREV_AFTER_PRICE = "rovercash_abrev_after_price";
        public static final String CURRENT_DEVISE_ABREV = "current_devise_abrev";
        public static final String CURRENT_DEVISE_SYMBOLE = "current_devise_symbole";
        public static final String CAISSE_STATE = "caisse_state";
        /**
         * These are till state values, not keys: 1 means open and -1 closed. CAISSE_STATE accepts
         * only these two strings.
         */
        public static final String CAISSE_STATE_OPEN = "1";
        public static final String CAISSE_STATE_CLOSED = "-1";
        public static final String CAISSE_STATE_DATE = "caisse_state_date";
        public static final String STOCK_1 = "stock1";
        public static final String STOCK_2 = "stock2";
        public static final String STOCK_3 = "stock3";
        public static final String STOCK_4 = "stock4";
        public static final String STOCK_5 = "stock5";
        public static final String CAISSE_ETICKET_ACTIVE = "caisse_eticket_active";
        public static final String CAISSE_TICKET_ACTIVE = "caisse_ticket_active";
        public static final String CAISSE_FACTURE_ACTIVE = "caisse_facture_active";
        public static final String CAISSE_ENCAISSEMENT_LIBRE_ACTIVE = "caisse_encaissement_libre_active";

        /**
         * ROVERCASH_DRAG_MODE and ROVERCASH_TAP_MODE are the two accepted values of
         * ROVERCASH_SELLIN_MODE, and drag is its default.
         */
        public static final String ROVERCASH_SELLIN_MODE = "rovercash_sellin_mode";
        public static final String ROVERCASH_FOR_ELO_POS = "rovercash_for_elo_pos";
        public static final String ROVERCASH_DRAG_MODE = "rovercash_drag_mode";
        public static final String ROVERCASH_TAP_MODE = "rovercash_tap_mode";

        public static final String ROVERCASH_AFFICHAGE_DECLINAISON_ARTICLE_MODE = "rovercash_affichage_declinaison_article_mode";
        public static final String ROVERCASH_AFFICHAGE_ARTICLES_ENFANTS = "rovercash_affichage_articles_enfants";
        public static final String ROVERCASH_AFFICHAGE_ARTICLE_PARENT = "rovercash_affichage_article_parent";

        /**
         * ROVERCASH_ICON_MODE, the default, and ROVERCASH_LIST_MODE are the only values
         * ROVERCASH_ACCUEIL_ARTICLE_MODE accepts.
         */
        public static final String ROVERCASH_ACCUEIL_ARTICLE_MODE = "rovercash_accueil_article_mode";
        public static final String ROVERCASH_ICON_MODE = "rovercash_icon_mode";
        public static final String ROVERCASH_LIST_MODE = "rovercash_list_mode";

        /**
         * DATE_FORMATTER and ROVERCASH_DATE_DISPLAY each take one of the constants listed after
         * them. Their variables default to FRENCH_FORMATTER and ROVERCASH_DISPLAY_DATE_OR_TIME and
         * add no check of their own on the value.
         */
        public static final String DATE_FORMATTER = "date_formatter";
        public static final String FRENCH_FORMATTER = "french_formatter";
        public static final String US_FORMATTER = "us_formatter";
        public static final String UK_FORMATTER = "uk_formatter";
        public static final String ROVERCASH_DATE_DISPLAY = "rovercash_date_display";
        public static final String ROVERCASH_DISPLAY_ONLY_DATE = "rovercash_display_only_date";
        public static final String ROVERCASH_DISPLAY_DATE_AND_TIME = "rovercash_date_and_time";
        public static final String ROVERCASH_DISPLAY_DATE_OR_TIME = "rovercash_date_or_time";
        public static final String ROVERCASH_MAX_RESULTS_TO_DISPLAY = "rovercash_max_results_to_display";


        /**
         * Keys for daily and monthly goal figures. Each one backs an entreprise-scoped integer
         * variable that defaults to 0.
         */
        public static final String GOAL_CA_HT_DAYLY = "goal_ca_ht_dayly";
        public static final String GOAL_CA_HT_MENSUAL = "goal_ca_ht_mensual";
        public static final String GOAL_CA_TTC_DAYLY = "goal_ca_ttc_dayly";
        public static final String GOAL_CA_TTC_MENSUAL = "goal_ca_ttc_mensual";
        public static final String GOAL_MARGES_DAYLY = "goal_marges_dayly";
        public static final String GOAL_MARGES_MENSUAL = "goal_marges_mensual";
        public static final String GOAL_NB_CLIENTS_DAYLY = "goal_nb_clients_dayly";
        public static final String GOAL_NB_CLIENTS_MENSUAL = "goal_nb_clients_mensual";
        public static final String GOAL_NB_TIC_DAYLY = "goal_nb_tic_dayly";
        public static final String GOAL_NB_TIC_MENSUAL = "goal_nb_tic_mensual";


        /**
         * ROVERCASH_LITE_CAISSE_ONE is a plain label value rather than a storage key. The three
         * keys after it back global string variables that default to the empty string.
         */
        public static final String ROVERCASH_LITE_CAISSE_ONE = "Caisse 1";
        public static final String ROVERCASH_LITE_ID_LICENSE = "rovercash_lite_id_license";
        public static final String ROVERCASH_LITE_LM_DUMP_INFOS = "rovercash_lite_lm_dump_infos";
        public static final String ROVERCASH_LITE_LM_DUMP_INFOS_DATE = "rovercash_lite_lm_dump_infos_date";
    }

    // Profile list helpers over the ROVERCASH_PROFILES JSON array. Each mutation loads the whole
    // list with the demo profile appended, changes flags or entries in memory, and saves the whole
    // array. The demo entry is the shared DEMO_PROFILE instance, so these loops also change that
    // instance's in-memory active flag.
    public static class Profiles {

        /**
         * May perform network calls !
         *
         * @return [Bitmap] null if it's an url, a valid logo if it's in locale
         */
        public static Bitmap getCompanyLogo() {
            // The path comes from COMPANY_LOGO. A value starting with http starts the downloader,
            // and the method returns null at once; the downloaded bitmap reaches only the listener
            // passed here. Any other value, blank included, goes to BitmapFactory.decodeFile,
            // which yields null when the file cannot be decoded.
            Bitmap bitmap = null;

            String imagePath = new MappingManager().getVariableValue(Variables.COMPANY_LOGO);

            if (!StringUtils.isBlank(imagePath) && imagePath.startsWith("http")) {

                //Possible network call
                LMBCompanyLogoDownloader logoDownload = new LMBCompanyLogoDownloader(new LMBCompanyLogoDownloader.LogoLoadedListener() {
                    @Override
                    public void onLogoLoaded(Bitmap logo) {
                    }
                });

                logoDownload.execute();
            } else {
                bitmap = BitmapFactory.decodeFile(imagePath);
            }

            return bitmap;
        }

        /**
         * Save an arrayList of all [ROVERCASH_PROFILES]
         *
         * @param profiles All profiles to save
         */
        public static void saveProfiles(List<RoverCashProfile> profiles) {
            // Serialises each profile with toJSONObject, in list order, and replaces the stored
            // array as a whole; an empty list stores an empty array. Order matters because
            // getActiveProfile and getProfileById return the first match when the array is read
            // back.
            JSONArray profilesArray = new JSONArrayParcelable();
            for (RoverCashProfile profile : profiles) {
                profilesArray.put(profile.toJSONObject());
            }
            new MappingManager().setVariableValue(Variables.ROVERCASH_PROFILES, profilesArray);
        }

        /**
         * Inserts the new profile at index 0, so it is listed first and wins over later entries in
         * first-match lookups. No duplicate check is made before saving.
         */
        public static void addProfile(RoverCashProfile profile) {
            List<RoverCashProfile> profiles = getAllProfiles(true);
            profiles.add(0, profile);
            saveProfiles(profiles);
        }

        /**
         * Leaves active only the profiles that isSameAs the given one and clears every other flag.
         * A profile that matches nothing leaves every entry inactive. Both the entreprise cache
         * and the user cache are emptied before the new state is saved, so later reads rebuild
         * them.
         */
        public static void setProfileActive(RoverCashProfile profile) {
            List<RoverCashProfile> profiles = getAllProfiles(true);
            for (RoverCashProfile currentProfile : profiles) {
                if(currentProfile.isSameAs(profile)) {
                    currentProfile.setActive(true);
                } else {
                    currentProfile.setActive(false);
                }
            }
            EntrepriseCache.invalidateForAllProfiles();
            UserCache.getCache().invalidate();
            saveProfiles(profiles);
        }

        /**
         * Clears the active flag on every listed profile, the shared demo instance included, then
         * saves. Afterwards getActiveProfile finds no active entry.
         */
        public static void unselectActiveProfile() {
            List<RoverCashProfile> profiles = getAllProfiles(true);
            for (RoverCashProfile profile : profiles) {
                profile.setActive(false);
            }
            saveProfiles(profiles);
        }

        /**
         * Remove a profile from the profiles array and restart app
         *
         * @param profile profile to remove
         */
        public static void removeProfileAndRestart(RoverCashProfile profile, final Context context) {
            // Order matters here. The EDI daemon and the profile's sync stop before the profile's
            // database is cleared. The profile is then deactivated and dropped from the stored
            // list before the restart, so the app comes back up without it.
            LMBDaemonManager.getService().stopEDI();
            profile.stopSync();
            LMBDatabase.getInstance().clear(context, profile);
            unselectActiveProfile();
            removeProfile(profile);
            CommonsCore.restartApp(context);
        }

        /**
         * Resolves the profile from its toUniqueId string through getProfileById, then delegates
         * to the overload above.
         */
        public static void removeProfileAndRestart(String profileAsStringIdentifier, final Context context) {
            RoverCashProfile profile = getProfileById(profileAsStringIdentifier);
            removeProfileAndRestart(profile, context);
        }

        /**
         * Get all profiles contained in array
         *
         * @return array of all [RoverCashProfile] childs
         */
        public static List<RoverCashProfile> getAllProfiles(boolean withDemo) {
            // Rebuilds typed profiles from the stored array. Each entry's profile_type picks the
            // factory, lmb_profile or lite_profile, and any other type is silently skipped. An
            // entry that is not an object or lacks profile_type throws JSONException, which is
            // logged before moving on. With withDemo, DEMO_PROFILE is appended last. Example:
            // stored entries lite, unknown, lmb read with withDemo give lite, lmb, demo.
            JSONArray jsonArray = new MappingManager().getVariableValue(Variables.ROVERCASH_PROFILES);
            List<RoverCashProfile> profiles = new ArrayList<>(0);

            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    JSONObject currentProfileAsJSON = jsonArray.getJSONObject(i);

                    String type = currentProfileAsJSON.getString("profile_type");

                    RoverCashProfile currentProfile = null;

                    if (StringUtils.equals(type, "lmb_profile")) {
                        currentProfile = LMBProfile.fromJSONObject(currentProfileAsJSON);
                    } else if (StringUtils.equals(type, "lite_profile")) {
                        currentProfile = LiteProfile.fromJSONObject(currentProfileAsJSON);
                    }

                    if (currentProfile != null) {
                        profiles.add(currentProfile);
                    }


                } catch (JSONException e) {
                    LMBLog.exception("Exception", e.getMessage(), e);
                }
            }

            if (withDemo)
                profiles.add(RoverCashProfile.DEMO_PROFILE);

            return profiles;
        }

        /**
         * @param profileAsStringIdentifier {@link RoverCashProfile#toUniqueId()}
         * @return the matching profile, or null
         */
        public static RoverCashProfile getProfileById(String profileAsStringIdentifier) {
            // Searches every profile, demo included, and compares toUniqueId with
            // StringUtils.equals. The first match wins, and null comes back when nothing matches.
            RoverCashProfile result = null;


            List<RoverCashProfile> profilesList = getAllProfiles(true);
            for (RoverCashProfile profile : profilesList) {

                if (StringUtils.equals(profileAsStringIdentifier, profile.toUniqueId())) {
                    result = profile;
                    break;
                }
            }


            return result;
        }


        /**
         * Compares entries with isSameAs. The loop does not stop at a match, so the index kept is
         * the last matching one, and only that one entry is removed. Nothing is written when no
         * entry matches.
         */
        public static void removeProfile(RoverCashProfile profile) {
            List<RoverCashProfile> profiles = getAllProfiles(true);

            int indexOfProfileToRemove = -1;
            for (RoverCashProfile rcProfile : profiles) {
                if (rcProfile.isSameAs(profile)) {
                    indexOfProfileToRemove = profiles.indexOf(rcProfile);
                }
            }
            if (indexOfProfileToRemove != -1) {
                profiles.remove(indexOfProfileToRemove);
                saveProfiles(profiles);
            }

        }

        /**
         * @return current active profile in profiles array
         */
        public static RoverCashProfile getActiveProfile() {
            // Returns the first profile whose active flag is set, in stored order with the demo
            // instance last, or null when none is active. isDemoModeActivated and the CAISSE_STATE
            // default both go through this lookup, so each of their calls parses the whole profile
            // array.
            List<RoverCashProfile> profiles = getAllProfiles(true);

            for (RoverCashProfile profile : profiles) {
                if (profile.isActive()) {
                    return profile;
                }
            }
            return null;
        }
    }

    // Printer list helpers over PRINTER_PAIRED_DEVICES, using the same pattern as Profiles: load
    // the whole list, change it, save the whole array. Entries are told apart by their
    // printer_type field.
    public static class Printer {

        /**
         * Appends the printer without checking whether an equal one is already stored.
         */
        public static void addPrinterDevice(AbstractPrinter printer) {
            List<AbstractPrinter> devices = getPrinterDevices();
            devices.add(printer);
            savePrinterDevices(devices);
        }

        /**
         * Serialises each printer with toJSONObject. getPrinterDevices can read back only entries
         * whose printer_type is printer_type_bt or printer_type_network.
         */
        public static void savePrinterDevices(List<AbstractPrinter> devices) {
            JSONArray devicesArrayJSON = new JSONArrayParcelable();
            for (AbstractPrinter device : devices) {
                devicesArrayJSON.put(device.toJSONObject());
            }
            new MappingManager().setVariableValue(Variables.PRINTER_PAIRED_DEVICES, devicesArrayJSON);
        }

        /**
         * Sets active every printer that isSameAs the given one and clears all others. If nothing
         * matches, the saved list has no active printer.
         */
        public static void setActivePrinterDevice(AbstractPrinter printerToActive) {
            List<AbstractPrinter> devices = getPrinterDevices();

            for (AbstractPrinter printer : devices) {
                if (printer.isSameAs(printerToActive)) {
                    printer.setActive(true);
                } else {
                    printer.setActive(false);
                }
            }
            savePrinterDevices(devices);
        }

        /**
         * Clears the active flag on every stored printer, so getActivePrinterDevice returns null
         * until another is activated.
         */
        public static void unselectActivePrinterDevice() {
            List<AbstractPrinter> devices = getPrinterDevices();

            for (AbstractPrinter device : devices) {
                device.setActive(false);
            }

            savePrinterDevices(devices);
        }

        /**
         * Removes the last stored entry that isSameAs the given printer. The list is saved even
         * when nothing matched.
         */
        public static void removePrinterDevice(AbstractPrinter printer) {
            List<AbstractPrinter> devices = getPrinterDevices();

            int indexOfDeviceToRemove = -1;
            for (AbstractPrinter device : devices) {
                if (device.isSameAs(printer)) {
                    indexOfDeviceToRemove = devices.indexOf(device);
                }
            }
            if (indexOfDeviceToRemove != -1) {
                devices.remove(indexOfDeviceToRemove);
            }

            savePrinterDevices(devices);
        }

        /**
         * Returns the first active printer in stored order, or null.
         */
        public static AbstractPrinter getActivePrinterDevice() {
            List<AbstractPrinter> devices = getPrinterDevices();

            for (AbstractPrinter device : devices) {
                if (device.isActive()) {
                    return device;
                }
            }

            return null;
        }


        /**
         * Rebuilds printers from the stored array. An entry of unknown type is logged as an error
         * and skipped, and a malformed entry throws JSONException, logged the same way. The result
         * can therefore be shorter than the stored array, and any helper that saves it back drops
         * those entries for good.
         */
        public static List<AbstractPrinter> getPrinterDevices() {
            JSONArray jsonArray = new MappingManager().getVariableValue(Variables.PRINTER_PAIRED_DEVICES);
            List<AbstractPrinter> devices = new ArrayList<>(0);

            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    JSONObject currentDevice = jsonArray.getJSONObject(i);

                    String type = currentDevice.getString("printer_type");
                    if (StringUtils.equals(type, "printer_type_bt")) {
                        devices.add(BluetoothPrinter.fromJSONObject(currentDevice));
                    } else if (StringUtils.equals(type, "printer_type_network")) {
                        devices.add(NetworkPrinter.fromJSONObject(currentDevice));
                    } else {
                        LMBLog.e("Printers", "Could not resolve printer type of item : " + currentDevice);
                    }

                } catch (JSONException e) {
                    LMBLog.exception("Exception", e.getMessage(), e);
                }
            }

            return devices;
        }
    }

    // Gates features behind a minimum server version, read per profile from LMB_VERSION. INDEX
    // maps each feature tag to the lowest version that supports it.
    public static class Versionning {

        public static final String EMAIL_FICHE_ARTICLE = "email_fiche_article";

        private static final Map<String, String> INDEX = new HashMap<>(0);

        static {
            // The EMAIL_FICHE_ARTICLE feature needs version 6.142 or later.
            INDEX.put(EMAIL_FICHE_ARTICLE, "6.142");
        }

        /**
         * Returns true unless all of these hold: the profile is an LMBProfile, its stored version
         * is non-blank, the tag has a known minimum, and the version sorts before it. Non-LMB
         * profiles, unknown tags and blank versions therefore all pass. The version is read
         * through a MappingManager built for the given profile.
         */
        public static boolean isLMBVersionSufficient(RoverCashProfile profile, String requestedTag) {
            boolean result = true;

            if (profile instanceof LMBProfile) {
                String currentVersion = new MappingManager(profile).getVariableValue(Variables.LMB_VERSION);
                String requestedVersion = INDEX.get(requestedTag);
                if (!StringUtils.isBlank(currentVersion) && !StringUtils.isBlank(requestedVersion)) {
                    // compareTo compares the texts character by character, not as numbers. So
                    // 6.100 sorts before 6.142 and gives false, while 6.2 sorts after 6.142 and
                    // passes.
                    if (currentVersion.compareTo(requestedVersion) < 0) { //currentVersion is older than requestedVersion
                        result = false;
                    }
                }
            }

            return result;
        }
    }

    // Payment terminal list helpers over TPV_PAIRED_DEVICES, an entreprise-scoped JSON array.
    // Devices are matched by MAC address instead of an isSameAs method.
    public static class TPV {
        /**
         * Each entry needs device_name, mac_address, device_type and activated; a missing or
         * mistyped field raises JSONException, and that entry is skipped with a log. device_type
         * is mapped through PaymentDeviceType.getTypeValue, and only the two checked types produce
         * a device object. Any other type is logged with wtf and dropped.
         */
        public static List<PaymentDevice> getPaymentDevices() {
            JSONArray jsonArray = new MappingManager().getVariableValue(Variables.TPV_PAIRED_DEVICES);
            List<PaymentDevice> devices = new ArrayList<>(0);

            JSONObject currentDevice;
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    currentDevice = jsonArray.getJSONObject(i);

                    String name = currentDevice.getString("device_name");
                    String macAddress = currentDevice.getString("mac_address");
                    String deviceTypeName = currentDevice.getString("device_type");
                    PaymentDeviceType deviceType = PaymentDeviceType.getTypeValue(deviceTypeName);
                    boolean activated = currentDevice.getBoolean("activated");

                    if (deviceType == PaymentDeviceType.INGENICO) {
                        devices.add(new IngenicoDevice(macAddress, name, activated));
                    } else if (deviceType == PaymentDeviceType.SYLAVEX) {
                        devices.add(new SylavexDevice(macAddress, name, activated));
                    } else {
                        LMBLog.wtf("RoverCashConfig", "Could not retrieve any device class corresponding to " + currentDevice.toString());
                    }

                } catch (JSONException e) {
                    LMBLog.exception("Exception", e.getMessage(), e);
                }
            }

            return devices;

        }

        /**
         * Replaces the whole stored array with each device's toJSONObject, in list order.
         */
        public static void savePaymentDevices(List<PaymentDevice> devices) {
            JSONArray devicesArrayJSON = new JSONArrayParcelable();

            for (PaymentDevice device : devices) {
                devicesArrayJSON.put(device.toJSONObject());
            }

            new MappingManager().setVariableValue(Variables.TPV_PAIRED_DEVICES, devicesArrayJSON);
        }

        /**
         * In demo mode no device is returned, even one flagged active. Otherwise the first device
         * with its actif flag set is returned, or null.
         */
        public static PaymentDevice getActivePaymentDevice() {

            if (!isDemoModeActivated()) {
                List<PaymentDevice> devices = getPaymentDevices();

                for (PaymentDevice device : devices) {
                    if (device.isActif()) {

                        return device;
                    }
                }
            }
            return null;
        }

        /**
         * Returns true as soon as one readable stored device has the given type. Entries dropped
         * while parsing are not counted.
         */
        public static boolean alreadyContainsOneDeviceOfType(PaymentDeviceType type) {
            List<PaymentDevice> devices = getPaymentDevices();
            int nb_devices = devices.size();
            for (int i = 0; i < nb_devices; i++) {
                if (devices.get(i).getPaymentDeviceType() == type) {
                    return true;
                }
            }

            return false;
        }

        /**
         * Appends the device without checking for one with the same MAC address.
         */
        public static void addPaymentDevice(PaymentDevice paymentDevice) {
            List<PaymentDevice> devices = getPaymentDevices();
            devices.add(paymentDevice);
            savePaymentDevices(devices);
        }

        /**
         * Matches by MAC address, using the given device's address as the pattern in matches. A
         * plain address of hex digits and colons has no special characters, so the test acts as
         * equality. The last matching entry is removed, and the list is saved only when a match
         * exists.
         */
        public static void removePaymentDevice(PaymentDevice paymentDevice) {
            List<PaymentDevice> devices = getPaymentDevices();

            int indexOfDeviceToRemove = -1;
            for (PaymentDevice device : devices) {
                if (device.getMacAddress().matches(paymentDevice.getMacAddress())) {
                    indexOfDeviceToRemove = devices.indexOf(device);
                }
            }
            if (indexOfDeviceToRemove != -1) {
                devices.remove(indexOfDeviceToRemove);
                savePaymentDevices(devices);
            }
        }

        /**
         * Clears the actif flag on every stored device and saves, so getActivePaymentDevice
         * returns null afterwards.
         */
        public static void unselectPaymentDevice() {
            List<PaymentDevice> devices = getPaymentDevices();

            for (PaymentDevice device : devices) {
                device.setActif(false);
            }

            savePaymentDevices(devices);
        }

        /**
         * Activates every entry whose MAC equals the given device's, using StringUtils.equals, and
         * deactivates the rest. For each match, a companion-pairing helper is also built from the
         * application context, its package name and the file name paired_device.txt, then told to
         * activate that MAC. The saved flags and the helper change in the same pass.
         */
        public static void setActivePaymentDevice(PaymentDevice activeDeviceBond) {
            List<PaymentDevice> devices = getPaymentDevices();

            for (PaymentDevice device : devices) {
                if (StringUtils.equals(device.getMacAddress(), activeDeviceBond.getMacAddress())) {
                    device.setActif(true);
                    PclUtilities pcl = new PclUtilities(CommonsCore.getContext(), CommonsCore.getContext().getPackageName(), "paired_device.txt");
                    pcl.ActivateCompanion(activeDeviceBond.getMacAddress());
                } else {
                    device.setActif(false);
                }
            }
            savePaymentDevices(devices);
        }

    }

    // Vendor login and session handling. A session lives in SESSION_VENDEUR as
    // profileId;id_vendeur;timestamp;flag. login writes it with flag 1,
    // invalidSessionVendeur(true) rewrites it with flag 0, and autologin reads it back.
    public static class Login {
        /**
         * 1000 * 60 = 60 000 ms, one minute. sessionValuesToLoginResult applies it only when the
         * session flag is 0.
         */
        private static final long SESSION_TIMEOUT = 1000 * 60;

        /**
         * Integer codes carried by LoginResult.value, one per outcome of login.
         */
        public static final int OK_VALUE = 0;
        public static final int VENDOR_NOT_FOUND_VALUE = 1;
        public static final int INVALID_PASSWORD_VALUE = 2;
        public static final int INVALID_PARAM_VALUE = 3;

        public enum LoginResult {
            INVALID_PARAM(INVALID_PARAM_VALUE),
            VENDOR_NOT_FOUND(VENDOR_NOT_FOUND_VALUE),
            INVALID_PASSWORD(INVALID_PASSWORD_VALUE),
            OK(OK_VALUE);

            public int value;

            LoginResult(int value) {
                this.value = value;
            }
        }

        /**
         * Loads every till record through MetaFront, stores the list in ListCaissesHolder and then
         * picks the current till from it. When nothing is found, the callback gets an empty list,
         * so the holder is reset to empty and no current id is set.
         */
        public static void initCaisseListHolder() {
            MetaFront.getListOf(new LMBRequestListCallback<LMBCaisse>() {
                @Override
                public void callback(List<LMBCaisse> result) {
                    ListCaissesHolder.getInstance().setList(result);
                    findAndSetCurrentCaisse(result);
                }

                @Override
                public void onNothingFound() {
                    callback(new ArrayList<LMBCaisse>(0));
                }
            }, LMBCaisse.class);
        }

        /**
         * A till becomes current, in both the holder and CURRENT_CAISSE_ID, when its type_caisse
         * value, used as the pattern, matches the text auxiliaire. A plain value matches only when
         * equal. The loop does not stop, so with several matches the last one is kept: tills 4 and
         * 9 both auxiliaire leave 9 current.
         */
        private static void findAndSetCurrentCaisse(List<LMBCaisse> list) {
            for (int i = 0, c = list.size(); i < c; i++) {
                LMBCaisse caisse = list.get(i);
                if ("auxiliaire".matches(caisse.getDataAsString("type_caisse"))) {
                    ListCaissesHolder.getInstance().setCurrentId(caisse.getKeyValue());
                    new MappingManager().setVariableValue(Variables.CURRENT_CAISSE_ID, caisse.getKeyValue());
                }
            }
        }

        /**
         * @param context     Application context
         * @param profile     Profile currently using
         * @param id_vendeur  id of connected vendeur
         * @param stringInput Input password, must be a {@link String} (before MD5 production)
         * @return OK if vendeur found in database and password accepted, VENDOR_NOT_FOUND if vendeur not found in database, INVALID_PASSWORD if vendeur found in database but provided password is wrong, INVALID_PARAM if a parameter is missing
         */
        public static LoginResult login(final Context context, RoverCashProfile profile, long id_vendeur, String stringInput) {

            // Checks run in this order: parameters, then the vendor row, then the password. Only
            // an LMBProfile login opens a session and counts connections. Other profile types get
            // OK with no session written.
            LoginResult result;
            // An id_vendeur of -1 is the no-vendor value. A blank password is rejected before any
            // database access.
            if (context != null && profile != null && id_vendeur != -1 && !StringUtils.isBlank(stringInput)) {
                LMBSelectById vendeurSelect = new LMBSelectById(null, LMBVendeur.class, id_vendeur);

                SQLiteDatabase db = LMBDatabase.getInstance().get(context, profile).getDatabase();

                // rawSelectById returns the row as a column map from this profile's own SQLite
                // database. A null or empty map means no vendor has this id there.
                Map<String, Object> vendeurData = QueryExecutor.rawSelectById(db, vendeurSelect.toSqliteRequest());
                if (vendeurData != null && !vendeurData.isEmpty()) {

                    String pseudo = String.valueOf(vendeurData.get("login"));
                    // The typed input is hashed with LMBDigest.MD5 and must equal the password
                    // column read as text. A null column becomes the text null through
                    // String.valueOf and never equals a hash.
                    String generatedPwd = LMBDigest.MD5(stringInput);
                    String profilePwd = String.valueOf(vendeurData.get("password"));

                    if (StringUtils.equals(generatedPwd, profilePwd)) {
                        LMBLog.i("Login", "Login OK for vendeur " + pseudo);

                        if (profile instanceof LMBProfile) {
                            LMBLog.i("Login", "LMBProfile detected, setting new session vendeur (" + pseudo + ")");
                            String profileIdentifier = profile.toUniqueId();
                            long timestamp = System.currentTimeMillis();
                            // Session text, e.g. profile id P, vendor 12 and time 5000 give
                            // P;12;5000;1. The trailing 1 exempts the session from the one-minute
                            // timeout. A profile id containing a semicolon splits into more than
                            // four parts, and autologin then erases the session.
                            String newSession = profileIdentifier + ";" + id_vendeur + ";" + timestamp + ";1";
                            new MappingManager().setVariableValue(Variables.SESSION_VENDEUR, newSession);

                            MappingManager mappingManager = new MappingManager();
                            // The counter is read before the increment below. Its variable
                            // defaults to 100, so the first-connection branch runs only when a
                            // value of 0 is stored.
                            int nbConnection = mappingManager.getVariableValue(Variables.PROFILE_NB_CONNECTION).intValue();

                            initCaisseListHolder();

                            // On a counter of 0, the first till control record gets this vendor's
                            // id and is saved, and a save failure is only printed. With no control
                            // record, the till state is set to closed.
                            if (nbConnection == 0) {
                                List<LMBCaisseControle> listCaisseControle = UIFront.getListOf(new LMBSimpleSelect(LMBCaisseControle.class));
                                if (!listCaisseControle.isEmpty()) {
                                    LMBCaisseControle caisseControl = listCaisseControle.get(0);
                                    caisseControl.setData("id_vendeur", id_vendeur);

                                    try {
                                        ModelSaver.save(caisseControl);
                                    } catch (LMBSavingException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    new MappingManager().setVariableValue(Variables.CAISSE_STATE, Constants.CAISSE_STATE_CLOSED);
                                }
                            }

                            // The counter goes up and is saved on every successful LMBProfile
                            // login.
                            nbConnection++;
                            mappingManager.setVariableValue(Variables.PROFILE_NB_CONNECTION, nbConnection);
                        }

                        result = LoginResult.OK;
                    } else {
                        LMBLog.i("Login", "Invalid login for vendeur " + pseudo);
                        result = LoginResult.INVALID_PASSWORD;
                    }
                } else {
                    LMBLog.e("Login", "Vendeur not found in database for profile " + profile.getDisplayableLabel() + " and id_vendeur " + id_vendeur);
                    result = LoginResult.VENDOR_NOT_FOUND;
                }
            } else {
                LMBLog.e("Login", "One of the following parameter is null or -1 or blank : Context(" + context + ") Profile (" + profile + ") id_vendeur(" + id_vendeur + ") Password is blank ?(" + StringUtils.isBlank(stringInput));
                result = LoginResult.INVALID_PARAM;
            }
            return result;
        }

        /**
         * Clears the session outright; autologin then finds a blank value and returns null.
         */
        public static void invalidSessionVendeur() {
            LMBLog.i("Login", "Invalidating session vendeur");
            new MappingManager().setVariableValue(Variables.SESSION_VENDEUR, "");
        }

        /**
         * With isTimeout false this is the plain clear above. With true, it keeps the profile,
         * vendor and timestamp but rewrites the flag to 0, so the next autologin applies the
         * timeout from the original login time. Example: login at T, this call, then autologin at
         * T + 90 000 ms; 90 000 > 60 000 with flag 0, so the session is cleared and null returned.
         */
        public static void invalidSessionVendeur(boolean isTimeout) {
            if (isTimeout) {
                String currentSession = new MappingManager().getVariableValue(Variables.SESSION_VENDEUR);
                LMBLog.i("Login", "invalidating session vendeur : current session vendeur is " + (StringUtils.isBlank(currentSession) ? "null" : currentSession));
                if (StringUtils.isBlank(currentSession)) {
                    LMBLog.i("Login", "No current session vendeur, returning null");
                }

                // Session format: profileId;id_vendeur;timestamp;opened
                String[] tabSession = currentSession.split(";");
                // A value that does not split into exactly four parts is erased here. Parse errors
                // in the block below are caught and logged.
                if (tabSession == null || tabSession.length != 4) {
                    LMBLog.i("Login", "Invalid pattern for session vendeur : " + Arrays.toString(tabSession) + ", erasing variable value");
                    new MappingManager().setVariableValue(Variables.SESSION_VENDEUR, "");
                }

                try {
                    String profileIdentifier = tabSession[0];
                    long id_vendeur = Long.parseLong(tabSession[1]);
                    long lastTimestamp = Long.parseLong(tabSession[2]);
                    // Forcing the flag to 0 is what makes the timeout apply on the next autologin.
                    int nextConnectionMustTemporize = 0;

                    String newSession = profileIdentifier + ";" + id_vendeur + ";" + lastTimestamp + ";" + nextConnectionMustTemporize;
                    new MappingManager().setVariableValue(Variables.SESSION_VENDEUR, newSession);
                } catch (Exception e) {
                    LMBLog.exception("AutoLogin", e.getMessage(), e);
                }
            } else {
                invalidSessionVendeur();
            }
        }

        /**
         * Retrieves the profile and vendor stored in the current session
         *
         * @param context Application context
         * @return a pair of the [LMBProfile] and vendeur stored when logging in, or null if no valid session
         */
        public static LMBPair<LMBProfile, LMVendeur> autologin(final Context context) {
            // Returns null for a blank session, for a value that does not split into exactly four
            // parts (which is also erased), for any parse error, and for anything
            // sessionValuesToLoginResult rejects. Example: P;12;T;1 yields profile P and vendor 12
            // whatever the elapsed time, as long as both still exist.
            String currentSession = new MappingManager().getVariableValue(Variables.SESSION_VENDEUR);
            LMBLog.i("Login", "autologin : current session vendeur is " + (StringUtils.isBlank(currentSession) ? "null" : currentSession));
            if (StringUtils.isBlank(currentSession)) {
                LMBLog.i("Login", "No current session vendeur, returning null");
                return null;
            }

            String[] tabSession = currentSession.split(";");
            if (tabSession != null && tabSession.length == 4) {

                try {
                    String profileIdentifier = tabSession[0];
                    long id_vendeur = Long.parseLong(tabSession[1]);
                    long lastTimestamp = Long.parseLong(tabSession[2]);
                    // The fourth part must parse as an integer; anything else lands in the catch
                    // and returns null.
                    int nextConnectionMustTemporize = Integer.parseInt(tabSession[3]);

                    return sessionValuesToLoginResult(context, profileIdentifier, id_vendeur, lastTimestamp, nextConnectionMustTemporize);
                } catch (Exception e) {
                    LMBLog.exception("AutoLogin", e.getMessage(), e);
                    return null;
                }

            } else {
                LMBLog.i("Login", "Invalid pattern for session vendeur : " + Arrays.toString(tabSession) + ", erasing variable value");
                new MappingManager().setVariableValue(Variables.SESSION_VENDEUR, "");
                return null;
            }

        }

        /**
         * Applies the timeout first, then resolves the profile, then the vendor row. Only an
         * LMBProfile can come back; an id of another profile type gives null, as an unknown id
         * does. The vendor is rebuilt into an LMVendeur from that profile's raw database row.
         */
        private static LMBPair<LMBProfile, LMVendeur> sessionValuesToLoginResult(final Context context, String profileIdentifier, long id_vendeur, long lastTimestamp, int mustTimeout) {
            LMBLog.i("Login", "Pattern for current session vendeur : " + profileIdentifier + ";" + id_vendeur + ";" + lastTimestamp);
            long now = System.currentTimeMillis();

            // The comparison is strict, so a session exactly 60 000 ms old with flag 0 still
            // passes. A flag other than 0 skips the check whatever the age. Timing out clears the
            // stored session.
            if ((now - lastTimestamp) > SESSION_TIMEOUT && mustTimeout == 0) {
                LMBLog.w("Login", "Session timeout ! Invalidating session and returning null");
                invalidSessionVendeur();
                return null;
            }

            RoverCashProfile profile = Profiles.getProfileById(profileIdentifier);

            if (profile != null && profile instanceof LMBProfile) {
                LMBProfile profileFound = (LMBProfile) profile;
                LMBSelectById vendeurSelect = new LMBSelectById(null, LMBVendeur.class, id_vendeur);
                SQLiteDatabase db = LMBDatabase.getInstance().get(context, profileFound).getDatabase();

                // The vendor row is read with the same raw select by id that login uses, against
                // the found profile's database.
                HashMap<String, Object> datasFound = QueryExecutor.rawSelectById(db, vendeurSelect.toSqliteRequest());

                if (datasFound != null && !datasFound.isEmpty()) {
                    LMVendeur vendeurFound = new LMVendeur(datasFound);
                    LMBLog.i("Login", "Autologin : returning profile " + profileFound.getDisplayableLabel() + " and vendeur " + vendeurFound.getDataAsString("pseudo"));
                    return new LMBPair<>(profileFound, vendeurFound);
                } else {
                    LMBLog.e("Login", "No vendeur found in database for profile " + profileFound.getDisplayableLabel() + " and id_vendeur " + id_vendeur);
                    return null;
                }
            } else {
                LMBLog.e("Login", "No profile found for profile id : " + profileIdentifier);
                return null;
            }
        }

    }

    // Returns false, changing nothing, when the article's key is already an id_article in the
    // favorites list. Otherwise the new favorite is appended, the holder updated, and the
    // articles_favoris table rewritten from the whole list. A null list in the holder is treated
    // as empty.
    public static boolean addFavoris(LMArticle article) {
        boolean notAlreadyExists = true;
        List<LMBFavoris> list = ListFavorisHolder.getInstance().getList();
        if (list == null) {
            list = new ArrayList<>(1);
        }

        // maxOrdre tracks the highest ordre seen while scanning and stays -1 for an empty list.
        int maxOrdre = -1;
        for (int i = 0, c = list.size(); i < c; i++) {
            LMBFavoris currentFavoris = list.get(i);
            // Favorites are matched by id_article against the article's key value. The first match
            // ends the method.
            if (currentFavoris.getDataAsLong("id_article") == article.getKeyValue()) {
                notAlreadyExists = false;
                return notAlreadyExists;
            }

            int ordre = currentFavoris.getDataAsInt("ordre");
            if (ordre > maxOrdre) {
                maxOrdre = ordre;
            }
        }

        LMBFavoris favoris = new LMBFavoris();
        favoris.setData("id_article", article.getKeyValue());
        // An empty list gives ordre 1. Otherwise the new entry takes the highest existing ordre
        // value, e.g. existing ordres 2 and 5 give 5.
        favoris.setData("ordre", maxOrdre == -1 ? 1 : maxOrdre);

        list.add(favoris);
        ListFavorisHolder.getInstance().setList(list);

        // The table is emptied and refilled from a copy of the list, so its rows follow the
        // holder's list exactly.
        LMBQueryExecutor.rawQuery("delete from articles_favoris");
        LMBQueryExecutor.insertList(new ArrayList<>(list));

        return notAlreadyExists;
    }

    // Removes the last favorite whose id_article equals the article key, then rewrites the table
    // from the remaining list; returns true only when an entry was removed. A null holder list, or
    // no match, leaves both holder and table untouched and returns false.
    public static boolean deleteFavoris(LMArticle article) {
        boolean deleted = false;

        List<LMBFavoris> list = ListFavorisHolder.getInstance().getList();
        if (list != null) {
            int posToDelete = -1;
            for (int i = 0, c = list.size(); i < c; i++) {
                LMBFavoris currentFavoris = list.get(i);
                if (currentFavoris.getDataAsLong("id_article") == article.getKeyValue()) {
                    posToDelete = i;
                }
            }

            if (posToDelete != -1) {
                //Au moins un élément à supprimer
                list.remove(posToDelete);
                deleted = true;
                ListFavorisHolder.getInstance().setList(list);

                LMBQueryExecutor.rawQuery("delete from articles_favoris");
                LMBQueryExecutor.insertList(new ArrayList<>(list));
            }
            //Sinon rien à faire.
        }
        return deleted;
    }

    // Writes 1 or 0 as the whole content of the debug file, creating the file first when it is
    // absent. FileWriter opens without append, so any earlier content is replaced. Returns true
    // after a successful close, false when the file cannot be created or written.
    public static boolean setDevModeActivatedInDebugFile(boolean activated) {
        LMBLog.i(RoverCashConfig.class.getSimpleName(), "Setting dev mode to " + (activated ? "1" : "0"));
        File debugFile = new File(DEBUG_FILE);

        // createNewFile returning false, or throwing (for example when the folder does not exist),
        // ends the call with false.
        if (!debugFile.exists()) {
            try {
                if (!debugFile.createNewFile()) {
                    LMBLog.e(RoverCashConfig.class.getSimpleName(), "Error while first creating (setter) debug file");
                    return false;
                }
            } catch (IOException e) {
                LMBLog.e(RoverCashConfig.class.getSimpleName(), "Error while first creating (setter) debug file");
                LMBLog.exception("Exception", e.getMessage(), e);
                return false;
            }
        }

        try {
            LMBLog.i(RoverCashConfig.class.getSimpleName(), "Trying to write dev mode to " + (activated ? "1" : "0") + " in debug file");
            Writer output = new BufferedWriter(new FileWriter(debugFile));
            if (activated) {
                output.write("1");
            } else {
                output.write("0");
            }
            output.close();
            return true;
        } catch (IOException e) {
            LMBLog.e(RoverCashConfig.class.getSimpleName(), "Error while setting dev mode in debug file");
            LMBLog.exception("Exception", e.getMessage(), e);
        }

        return false;
    }

    // True when the active profile, looked up from the stored list, isSameAs the shared demo
    // profile. Each call reparses every stored profile.
    public static boolean isDemoModeActivated() {
        return RoverCashProfile.DEMO_PROFILE.isSameAs(Profiles.getActiveProfile());
    }

    // The file's lines are joined and trimmed, and the result is used as the pattern in the
    // matches call on 1. Content 1 gives true; 0, an empty file, or anything not matching 1 gives
    // false. A missing file is created holding 0 and the call returns false, and creation or read
    // errors are logged and also give false.
    public static boolean isDevModeActivatedInDebugFile() {
        LMBLog.i(RoverCashConfig.class.getSimpleName(), "Getting dev mode");

        File debugFile = new File(DEBUG_FILE);

        if (!debugFile.exists()) {
            try {
                if (debugFile.createNewFile()) {
                    LMBLog.i(RoverCashConfig.class.getSimpleName(), "Debug file is now first created, trying to set it and return 0");
                    FileWriter writer = new FileWriter(debugFile);
                    writer.write("0");
                    writer.close();
                } else {
                    LMBLog.e(RoverCashConfig.class.getSimpleName(), "Error while first creating (getter) debug file, return false");
                }
            } catch (IOException e) {
                LMBLog.e(RoverCashConfig.class.getSimpleName(), "Error while first creating (getter) debug file, return false");
                LMBLog.exception("Exception", e.getMessage(), e);
            }
        } else {
            LMBLog.d(RoverCashConfig.class.getSimpleName(), "Debug file is existing, trying to get its content");
            StringBuilder text = new StringBuilder();
            try {
                BufferedReader br = new BufferedReader(new FileReader(debugFile));
                String line;
                while ((line = br.readLine()) != null) {
                    text.append(line);
                }
                br.close();

                String devMode = text.toString().trim();
                LMBLog.i(RoverCashConfig.class.getSimpleName(), "Debug file content is : " + devMode);
                return "1".matches(devMode);
            } catch (IOException e) {
                LMBLog.e(RoverCashConfig.class.getSimpleName(), "Error while reading debug file, return false");
                LMBLog.exception("Exception", e.getMessage(), e);
            }
        }
        return false;
    }

    // Logs, at debug level, each discovered variable's key with its current value resolved through
    // one MappingManager.
    public static void debugAllConfigInLogs() {
        MappingManager mm = new MappingManager();
        List<RoverCashVariable> variables = Variables.getRoverCashVariables();
        LMBLog.d("RoverCashConfig", "Debugging all RoverCashVariable values from Mapping Manager");
        for (RoverCashVariable variable : variables) {
            LMBLog.d("RoverCashConfig", "Key " + variable.getKey() + " has value " + mm.getVariableValue(variable));
        }
    }

    // Collects key to current value for every discovered variable into a JSONObject. If two
    // variables share a key, the one found later overwrites the first in the HashMap.
    public static JSONObject getAllConfigValues() {
        HashMap<String, Object> values = new HashMap<>();
        MappingManager mm = new MappingManager();
        List<RoverCashVariable> variables = Variables.getRoverCashVariables();
        for (RoverCashVariable variable : variables) {
            values.put(variable.getKey(), mm.getVariableValue(variable));
        }
        return new JSONObject(values);
    }

    // Field names and fixed strings used when building JSON documents, grouped under the inline
    // headings: root nodes, company information, email sending, ticket lines, VAT lines and
    // payment lines.
    public static class ConstantsJSON {
        public static final String EN_COURS_DE_CREATION = "En cours de création";

        //Racine
        public static final String TICKET = "ticket";
        public static final String INFORMATIONS = "informations";
        public static final String INFO_TABLETTE = "info_tablette";
        public static final String SEND_EMAIL = "send_email";

        //Informations
        public static final String MESSAGE_FOOTER = "message_footer";
        public static final String SITE_INTERNET = "site_internet";

        //Informations send EMAIL
        public static final String ACTION = "action";
        public static final String DESTINATAIRES = "destinataires";
        public static final String TEMPLATE = "template";
        public static final String TOKEN = "token";

        public static final String ROVERCASH_SERVICES_MAIL = "http://mail-service.example/services/mail/";
        public static final String ROVERCASH_BASE_TOKEN = "BASE_TOKEN_PLACEHOLDER";
        public static final String ROVERCASH_LITE = "rovercash_lite";

        public static final String RECEIPT = "receipt";
        public static final String RECEIPT_NOPRICE = "receipt_noprice";
        public static final String LICENCE = "licence";

        //Info_tablette
        public static final String ID_TICKET = "id_ticket";


        //Informations
        public static final String ADRESSE = "adresse";
        public static final String CP = "cp";
        public static final String VILLE = "ville";
        public static final String LIB = "lib";
        public static final String TEL = "tel";
        public static final String SIRET = "siret";
        public static final String IP = "ip";
        public static final String EMAIL = "email";


        //Ticket
        public static final String LIGNE_TVA = "ligne_tva";
        public static final String TAUX_TVA = "taux_tva";
        public static final String TVA_TOTAL = "tva_total";
        public static final String TVA_CODE = "tva_code";
        public static final String BASE_HT = "base_ht";

        public static final String LIGNE_TICKET = "ligne_ticket";
        public static final String INFORMATION_TICKET = "information_ticket";
        public static final String DATE_HEURE = "date_heure";
        public static final String TOTAL = "total";
        public static final String TOTAL_TICKET_TTC = "total_ticket_ttc";

        //Ligne ticket
        public static final String QTE = "qte";
        public static final String MONTANT = "montant";


        //Ligne encaissement
        public static final String LIGNE_ENCAISSEMENT = "ligne_encaissement";


    }

    // Typed descriptors for each stored setting: key, scope (GLOBAL, ENTREPRISE or USER) and value
    // type. Anonymous subclasses override getDefaultValue, castValue and isConsistent where
    // needed, and entries with empty bodies rely on the base class for all three. The list methods
    // below find these fields by reflection, so a new static RoverCashVariable field here is
    // picked up by dumps and key lookups without further registration.
    public static class Variables {

        public static final RoverCashVariable<String> ROVERCASH_LITE_LM_DUMP_INFOS_DATE = new RoverCashVariable<String>(Constants.ROVERCASH_LITE_LM_DUMP_INFOS_DATE, RoverCashScope.GLOBAL, String.class) {
            @Override
            public String getDefaultValue() {
                return "";
            }
        };
        public static final RoverCashVariable<String> ROVERCASH_LITE_LM_DUMP_INFOS = new RoverCashVariable<String>(Constants.ROVERCASH_LITE_LM_DUMP_INFOS, RoverCashScope.GLOBAL, String.class) {
            @Override
            public String getDefaultValue() {
                return "";
            }
        };

        public static final RoverCashVariable<String> ROVERCASH_LITE_ID_LICENSE = new RoverCashVariable<String>(Constants.ROVERCASH_LITE_ID_LICENSE, RoverCashScope.GLOBAL, String.class) {
            @Override
            public String getDefaultValue() {
                return "";
            }
        };

        /**
         * The Boolean variables in this class that override castValue send stored values through
         * BooleanUtils.castValue instead of the base conversion.
         */
        public static final RoverCashVariable<Boolean> APP_DATABASE_DEMO_STATUS = new RoverCashVariable<Boolean>(Constants.APP_DATABASE_DEMO_STATUS, RoverCashScope.GLOBAL, Boolean.class) {
            @Override
            public Boolean getDefaultValue() {
                return false;
            }

            @Override
            public Boolean castValue(Object objectValue) {
                return BooleanUtils.castValue(objectValue);
            }
        };

        public static final RoverCashVariable<Boolean> FAVORITE_PHOTOS_DOWNLOADED = new RoverCashVariable<Boolean>(Constants.FAVORITE_PHOTOS_DOWNLOADED, RoverCashScope.ENTREPRISE, Boolean.class) {
            @Override
            public Boolean getDefaultValue() {
                return false;
            }

            @Override
            public Boolean castValue(Object objectValue) {
                return BooleanUtils.castValue(objectValue);
            }
        };
        public static final RoverCashVariable<String> SESSION_VENDEUR = new RoverCashVariable<String>(Constants.SESSION_VENDEUR, RoverCashScope.GLOBAL, String.class) {
            @Override
            public String getDefaultValue() {
                return "";
            }
        };
        public static final RoverCashVariable<Boolean> DEV_MODE = new RoverCashVariable<Boolean>(Constants.DEV_MODE, RoverCashScope.GLOBAL, Boolean.class) {
            @Override
            public Boolean getDefaultValue() {
                return false;
            }

            @Override
            public Boolean castValue(Object objectValue) {
                return BooleanUtils.castValue(objectValue);
            }
        };
        /**
         * Entreprise-scoped connection counter used by login. Its default of 100 means a profile
         * with nothing stored does not take the first-connection branch.
         */
        public static final RoverCashVariable<Integer> PROFILE_NB_CONNECTION = new RoverCashVariable<Integer>(Constants.PROFILE_NB_CONNECTION, RoverCashScope.ENTREPRISE, Integer.class) {
            @Override
            public Integer getDefaultValue() {
                return 100;
            }

            @Override
            public Integer castValue(Object objectValue) {
                return IntegerUtils.castValue(objectValue);
            }
        };
        public static final RoverCashVariable<Integer> PRINT_DEFAUT_NB = new RoverCashVariable<Integer>(Constants.PRINT_DEFAUT_NB, RoverCashScope.GLOBAL, Integer.class) {
            @Override
            public Integer getDefaultValue() {
                return 1;
            }

            @Override
            public Integer castValue(Object objectValue) {
                return IntegerUtils.castValue(objectValue);
            }
        };
        public static final RoverCashVariable<Boolean> OPEN_CHASIER_ON_ESP = new RoverCashVariable<Boolean>(Constants.OPEN_CHASIER_ON_ESP, RoverCashScope.GLOBAL, Boolean.class) {
            @Override
            public Boolean getDefaultValue() {
                return false;
            }

            @Override
            public Boolean castValue(Object objectValue) {
                return BooleanUtils.castValue(objectValue);
            }
        };
        public static final RoverCashVariable<Boolean> OPEN_CHASIER_ON_CHEQ = new RoverCashVariable<Boolean>(Constants.OPEN_CHASIER_ON_CHEQ, RoverCashScope.GLOBAL, Boolean.class) {
            @Override
            public Boolean getDefaultValue() {
                return false;
            }

            @Override
            public Boolean castValue(Object objectValue) {
                return BooleanUtils.castValue(objectValue);
            }
        };
        /**
         * Accepts only the three ROVERCASH_PAID_DOC_SHOULD_ values, after the base check passes.
         * The value's text is the pattern in matches, so a plain value must equal one of them.
         * Defaults to the print action.
         */
        public static final RoverCashVariable<String> ROVERCASH_PAID_DOC_ACTION = new RoverCashVariable<String>(Constants.ROVERCASH_PAID_DOC_ACTION, RoverCashScope.GLOBAL, String.class) {
            @Override
            public String getDefaultValue() {
                return Constants.ROVERCASH_PAID_DOC_SHOULD_PRINT;
            }


            @Override
            public boolean isConsistent(Object objectValue) {
                return super.isConsistent(objectValue) && (Constants.ROVERCASH_PAID_DOC_SHOULD_VALIDATE.matches(objectValue.toString())
                        || Constants.ROVERCASH_PAID_DOC_SHOULD_PRINT.matches(objectValue.toString())
                        || Constants.ROVERCASH_PAID_DOC_SHOULD_NONE.matches(objectValue.toString()));
            }
        };

        /**
         * Accepts only the tablet or phone value, after the base check; the default is the empty
         * string.
         */
        public static final RoverCashVariable<String> ROVERCASH_SCREEN_MODE = new RoverCashVariable<String>(Constants.ROVERCASH_SCREEN_MODE, RoverCashScope.GLOBAL, String.class) {

            @Override
            public String getDefaultValue() {
                return "";
            }

            @Override
            public boolean isConsistent(Object objectValue) {
                return super.isConsistent(objectValue) && (Constants.ROVERCASH_TABLET.matches(objectValue.toString())
                        || Constants.ROVERCASH_PHONE.matches(objectValue.toString()));
            }
        };

        /**
         * Stored as the JSON text of one tax; the default serialises entry 4 of LMTaxe.TVAS anew
         * on each call. isConsistent accepts a blank value, or any text that parses as a JSON
         * object whatever its fields. Anything that fails the base check is rejected.
         */
        public static final RoverCashVariable<String> DEFAUT_TVA = new RoverCashVariable<String>(Constants.DEFAUT_TVA, RoverCashScope.ENTREPRISE, String.class) {
            @Override
            public String getDefaultValue() {
                LMTaxe defaultTax = LMTaxe.TVAS.get(4);
                return LMTaxe.toJSONObject(defaultTax).toString();
            }

            @Override
            public boolean isConsistent(Object objectReceived) {
                boolean result = true;

                if (super.isConsistent(objectReceived)) {
                    if (!StringUtils.isBlank(String.valueOf(objectReceived))) {
                        try {
                            new JSONObject(String.valueOf(objectReceived));
                        } catch (JSONException e) {

                            result = false;
                        }
                    }
                } else {
                    result = false;
                }

                return result;
            }
        };

        public static final RoverCashVariable<Boolean> APP_HAS_BEEN_RESETED = new RoverCashVariable<Boolean>(Constants.APP_HAS_BEEN_RESETED, RoverCashScope.GLOBAL, Boolean.class) {
            @Override
            public Boolean getDefaultValue() {
                return false;
            }

            @Override
            public Boolean castValue(Object objectValue) {
                return BooleanUtils.castValue(objectValue);
            }
        };
        public static final RoverCashVariable<Boolean> CANAL_HAS_BEEN_RESETED = new RoverCashVariable<Boolean>(Constants.CANAL_HAS_BEEN_RESETED, RoverCashScope.GLOBAL, Boolean.class) {
            @Override
            public Boolean getDefaultValue() {
                return false;
            }

            @Override
            public Boolean castValue(Object objectValue) {
                return BooleanUtils.castValue(objectValue);
            }
        };
        public static final RoverCashVariable<Boolean> CATALOGUE_AS_BEEN_RESTED = new RoverCashVariable<Boolean>(Constants.CATALOGUE_AS_BEEN_RESTED, RoverCashScope.GLOBAL, Boolean.class) {
            @Override
            public Boolean getDefaultValue() {
                return false;
            }

            @Override
            public Boolean castValue(Object objectValue) {
                return BooleanUtils.castValue(objectValue);
            }
        };

        /**
         * Backing arrays for the Profiles and Printer helpers, both global.
         * RoverCashJsonArrayVariable supplies their JSON array handling.
         */
        public static final RoverCashVariable<JSONArray> ROVERCASH_PROFILES = new RoverCashJsonArrayVariable(Constants.ROVERCASH_PROFILES, RoverCashScope.GLOBAL);
        public static final RoverCashVariable<JSONArray> PRINTER_PAIRED_DEVICES = new RoverCashJsonArrayVariable(Constants.PRINTER_PAIRED_DEVICES, RoverCashScope.GLOBAL);

        /**
         * Accepts only the three APP_SYNC_MODE_ values, checked through isInArray, and defaults to
         * the synchronised mode.
         */
        public static final RoverCashVariable<String> APP_SYNC_MODE = new RoverCashVariable<String>(Constants.APP_SYNC_MODE, RoverCashScope.GLOBAL, String.class) {

            @Override
            public String getDefaultValue() {
                return Constants.APP_SYNC_MODE_SYNCHRONISED;
            }

            @Override
            public boolean isConsistent(Object objectValue) {
                if (super.isConsistent(objectValue)) {

                    String[] syncConstants = {Constants.APP_SYNC_MODE_SYNCHRONISED, Constants.APP_SYNC_MODE_SYNCHRONISING_BLOCKING, Constants.APP_SYNC_MODE_SYNCHRONISING_NOT_BLOCKING};

                    return RoverCashVariable.StringArrayUtils.isInArray(objectValue.toString(), syncConstants);
                }
                return false;
            }
        };

        public static final RoverCashVariable<Boolean> ROVERCASH_PHONE_CATALOGUE_EVOLVED = new RoverCashVariable<Boolean>(Constants.ROVERCASH_PHONE_CATALOGUE_EVOLVED, RoverCashScope.GLOBAL, Boolean.class) {
            @Override
            public Boolean getDefaultValue() {
                return true;
            }

            @Override
            public Boolean castValue(Object objectValue) {
                return BooleanUtils.castValue(objectValue);
            }
        };

        /**
         * The default is computed on each call: the current date minus one day, formatted with the
         * request formatter. Called on the 10th of a month, it yields the 9th in that format.
         */
        public static final RoverCashVariable<String> RATE_APP_STATE = new RoverCashVariable<String>(Constants.RATE_APP_STATE, RoverCashScope.GLOBAL, String.class) {
            @Override
            public String getDefaultValue() {
                Calendar calendar = Calendar.getInstance();
                calendar.add(Calendar.DATE, -1);
                return LMBDateFormatters.getFormatterForRequest().format(calendar.getTime());
            }
        };

        public static final RoverCashVariable<Boolean> ROVERCASH_IMAGE_SYSTEM_UPDATED = new RoverCashVariable<Boolean>(Constants.ROVERCASH_IMAGE_SYSTEM_UPDATED, RoverCashScope.ENTREPRISE, Boolean.class) {
            @Override
            public Boolean getDefaultValue() {
                return false;
            }

            @Override
            public Boolean castValue(Object objectValue) {
                return BooleanUtils.castValue(objectValue);
            }
        };

        /**
         * Payment devices are stored per entreprise, while the printer and profile arrays are
         * global.
         */
        public static final RoverCashVariable<JSONArray> TPV_PAIRED_DEVICES = new RoverCashJsonArrayVariable(Constants.TPV_PAIRED_DEVICES, RoverCashScope.ENTREPRISE);

        public static final RoverCashVariable<String> INGENICO_INIT_DATE_KEY = new RoverCashVariable<String>(Constants.INGENICO_INIT_DATE_KEY, RoverCashScope.ENTREPRISE, String.class) {
            @Override
            public String getDefaultValue() {
                return "";
            }
        };

        public static final RoverCashVariable<String> SYLAVEX_USER = new RoverCashVariable<String>(Constants.SYLAVEX_USER, RoverCashScope.ENTREPRISE, String.class) {
        };

        public static final RoverCashVariable<String> SYLAVEX_PWD = new RoverCashVariable<String>(Constants.SYLAVEX_PWD, RoverCashScope.ENTREPRISE, String.class) {
        };

        public static final RoverCashVariable<String> SYLAVEX_TOKEN_TRANSAC_DATE = new RoverCashVariable<String>(Constants.SYLAVEX_TOKEN_TRANSAC_DATE, RoverCashScope.ENTREPRISE, String.class) {
        };

        public static final RoverCashVariable<String> INGENICO_TPV_NUMBER = new RoverCashVariable<String>(Constants.INGENICO_TPV_NUMBER, RoverCashScope.ENTREPRISE, String.class) {
        };

        public static final RoverCashVariable<String> LMB_VERSION = new RoverCashVariable<String>(Constants.LMB_VERSION, RoverCashScope.ENTREPRISE, String.class) {
            @Override
            public String getDefaultValue() {
                return "";
            }
        };

        /**
         * Application connection settings with empty bodies. Their defaults, conversion and
         * consistency checks all come from the base class.
         */
        public static final RoverCashVariable<String> APP_URL = new RoverCashVariable<String>(Constants.APP_URL, RoverCashScope.ENTREPRISE, String.class) {
        };

        public static final RoverCashVariable<String> APP_CODE_ACTIVATION = new RoverCashVariable<String>(Constants.APP_CODE_ACTIVATION, RoverCashScope.ENTREPRISE, String.class) {
        };

        public static final RoverCashVariable<String> APP_LOGIN = new RoverCashVariable<String>(Constants.APP_LOGIN, RoverCashScope.ENTREPRISE, String.class) {
        };

        public static final RoverCashVariable<String> APP_PWD = new RoverCashVariable<String>(Constants.APP_PWD, RoverCashScope.ENTREPRISE, String.class) {
        };

        /**
         * Integer variables here convert stored values through IntegerUtils.castValue.
         * APP_ID_CANAL defaults to -1 and PRINTER_LINE_LENGTH to 40.
         */
        public static final RoverCashVariable<Integer> APP_ID_CANAL = new RoverCashVariable<Integer>(Constants.APP_ID_CANAL, RoverCashScope.ENTREPRISE, Integer.class) {
            @Override
            public Integer getDefaultValue() {
                return -1;
            }

            @Override
            public Integer castValue(Object objectValue) {
                return IntegerUtils.castValue(objectValue);
            }
        };

        public static final RoverCashVariable<Integer> PRINTER_LINE_LENGTH = new RoverCashVariable<Integer>(Constants.PRINTER_LINE_LENGTH, RoverCashScope.ENTREPRISE, Integer.class) {
            @Override
            public Integer getDefaultValue() {
                return 40;
            }

            @Override
            public Integer castValue(Object objectValue) {
                return IntegerUtils.castValue(objectValue);
            }
        };

        public static final RoverCashVariable<Boolean> APP_NEED_CONFIG_REBOOT = new RoverCashVariable<Boolean>(Constants.APP_NEED_CONFIG_REBOOT, RoverCashScope.ENTREPRISE, Boolean.class) {
            @Override
            public Boolean getDefaultValue() {
                return false;
            }

            @Override
            public Boolean castValue(Object objectValue) {
                return BooleanUtils.castValue(objectValue);
            }
        };

        /**
         * Company information fields, all entreprise-scoped strings with base-class defaults.
         * COMPANY_LOGO is the value getCompanyLogo reads either as an http address or as a local
         * file path.
         */
        public static final RoverCashVariable<String> COMPANY_NAME = new RoverCashVariable<String>(Constants.COMPANY_NAME, RoverCashScope.ENTREPRISE, String.class) {
        };

        public static final RoverCashVariable<String> COMPANY_ADDRESS = new RoverCashVariable<String>(Constants.COMPANY_ADDRESS, RoverCashScope.ENTREPRISE, String.class) {
        };

        public static final RoverCashVariable<String> COMPANY_CP = new RoverCashVariable<String>(Constants.COMPANY_CP, RoverCashScope.ENTREPRISE, String.class) {
        };

        public static final RoverCashVariable<String> COMPANY_CITY = new RoverCashVariable<String>(Constants.COMPANY_CITY, RoverCashScope.ENTREPRISE, String.class) {
        };

        public static final RoverCashVariable<String> COMPANY_COUNTRY = new RoverCashVariable<String>(Constants.COMPANY_COUNTRY, RoverCashScope.ENTREPRISE, String.class) {
        };

        public static final RoverCashVariable<String> COMPANY_WEBSITE = new RoverCashVariable<String>(Constants.COMPANY_WEBSITE, RoverCashScope.ENTREPRISE, String.class) {
        };

        public static final RoverCashVariable<String> COMPANY_PHONE = new RoverCashVariable<String>(Constants.COMPANY_PHONE, RoverCashScope.ENTREPRISE, String.class) {
        };

        public static final RoverCashVariable<String> COMPANY_MAIL = new RoverCashVariable<String>(Constants.COMPANY_MAIL, RoverCashScope.ENTREPRISE, String.class) {
        };

        public static final RoverCashVariable<String> COMPANY_SIRET = new RoverCashVariable<String>(Constants.COMPANY_SIRET, RoverCashScope.ENTREPRISE, String.class) {
        };

        public static final RoverCashVariable<String> COMPANY_NOTE = new RoverCashVariable<String>(Constants.COMPANY_NOTE, RoverCashScope.ENTREPRISE, String.class) {
        };

        public static final RoverCashVariable<String> COMPANY_LOGO = new RoverCashVariable<String>(Constants.COMPANY_LOGO, RoverCashScope.ENTREPRISE, String.class) {
        };

        public static final RoverCashVariable<String> CAISSE_LIBELLE = new RoverCashVariable<String>(Constants.CAISSE_LIBELLE, RoverCashScope.ENTREPRISE, String.class) {
        };

        public static final RoverCashVariable<String> CAISSE_ID = new RoverCashVariable<String>(Constants.CAISSE_ID, RoverCashScope.ENTREPRISE, String.class) {
        };

        /**
         * Two entreprise-scoped JSON arrays. DEFAULT_CONFIG lists only the first, as the empty
         * array text.
         */
        public static final RoverCashVariable<JSONArray> FIDELITY_CONVERSION_ARRAY = new RoverCashJsonArrayVariable(Constants.FIDELITY_CONVERSION_ARRAY, RoverCashScope.ENTREPRISE);
        public static final RoverCashVariable<JSONArray> FIDELITY_CUSTOM_CONVERSION_ARRAY = new RoverCashJsonArrayVariable(Constants.FIDELITY_CUSTOM_CONVERSION_ARRAY, RoverCashScope.ENTREPRISE);

        /**
         * Set by findAndSetCurrentCaisse and defaults to -1. Stored values convert through
         * LongUtils.castValue.
         */
        public static final RoverCashVariable<Long> CURRENT_CAISSE_ID = new RoverCashVariable<Long>(Constants.CURRENT_CAISSE_ID, RoverCashScope.ENTREPRISE, Long.class) {
            @Override
            public Long getDefaultValue() {
                return -1L;
            }

            @Override
            public Long castValue(Object objectValue) {
                return LongUtils.castValue(objectValue);
            }
        };

        /**
         * CLIENT_NEWEST_DELAY and ARTICLE_NEWEST_DELAY are global integers that both default to 7.
         */
        public static final RoverCashVariable<Integer> CLIENT_NEWEST_DELAY = new RoverCashVariable<Integer>(Constants.CLIENT_NEWEST_DELAY, RoverCashScope.GLOBAL, Integer.class) {
            @Override
            public Integer getDefaultValue() {
                return 7;
            }

            @Override
            public Integer castValue(Object objectValue) {
                return IntegerUtils.castValue(objectValue);
            }
        };

        public static final RoverCashVariable<Integer> ARTICLE_NEWEST_DELAY = new RoverCashVariable<Integer>(Constants.ARTICLE_NEWEST_DELAY, RoverCashScope.GLOBAL, Integer.class) {
            @Override
            public Integer getDefaultValue() {
                return 7;
            }

            @Override
            public Integer castValue(Object objectValue) {
                return IntegerUtils.castValue(objectValue);
            }
        };

        public static final RoverCashVariable<Long> CURRENT_CAISSE_DEVISE_ID = new RoverCashVariable<Long>(Constants.CURRENT_CAISSE_DEVISE_ID, RoverCashScope.ENTREPRISE, Long.class) {
            @Override
            public Long getDefaultValue() {
                return 1L;
            }

            @Override
            public Long castValue(Object objectValue) {
                return LongUtils.castValue(objectValue);
            }
        };

        public static final RoverCashVariable<Boolean> ROVERCASH_ABREV_AFTER_PRICE = new RoverCashVariable<Boolean>(Constants.ROVERCASH_ABREV_AFTER_PRICE, RoverCashScope.GLOBAL, Boolean.class) {
            @Override
            public Boolean getDefaultValue() {
                return true;
            }

            @Override
            public Boolean castValue(Object objectValue) {
                return BooleanUtils.castValue(objectValue);
            }
        };

        public static final RoverCashVariable<Integer> ROVERCASH_NB_DECIMALS = new RoverCashVariable<Integer>(Constants.ROVERCASH_NB_DECIMALS, RoverCashScope.ENTREPRISE, Integer.class) {
            @Override
            public Integer getDefaultValue() {
                return 2;
            }

            @Override
            public Integer castValue(Object objectValue) {
                return IntegerUtils.castValue(objectValue);
            }
        };

        /**
         * Both currency texts default to string resources looked up through CommonsCore each time
         * the default is needed.
         */
        public static final RoverCashVariable<String> CURRENT_DEVISE_ABREV = new RoverCashVariable<String>(Constants.CURRENT_DEVISE_ABREV, RoverCashScope.ENTREPRISE, String.class) {
            @Override
            public String getDefaultValue() {
                return CommonsCore.getResourceString(R.string.devise_euro_sym);
            }
        };

        public static final RoverCashVariable<String> CURRENT_DEVISE_SYMBOLE = new RoverCashVariable<String>(Constants.CURRENT_DEVISE_SYMBOLE, RoverCashScope.ENTREPRISE, String.class) {
            @Override
            public String getDefaultValue() {
                return CommonsCore.getResourceString(R.string.devise_euro_text);
            }
        };

        /**
         * The default is evaluated on each call: open (1) in demo mode or under a lite license,
         * closed (-1) otherwise, so computing it reads the profile list and the current license.
         * Only 1 and -1 pass isConsistent, compared as exact strings through isInArray.
         */
        public static final RoverCashVariable<String> CAISSE_STATE = new RoverCashVariable<String>(Constants.CAISSE_STATE, RoverCashScope.ENTREPRISE, String.class) {
            @Override
            public String getDefaultValue() {
                return isDemoModeActivated() || RoverCashLicense.getCurrentLicense().isRoverCashLite() ? Constants.CAISSE_STATE_OPEN : Constants.CAISSE_STATE_CLOSED;
            }

            @Override
            public boolean isConsistent(Object objectValue) {
                return super.isConsistent(objectValue) && RoverCashVariable.StringArrayUtils.isInArray(objectValue.toString(), new String[]{Constants.CAISSE_STATE_CLOSED, Constants.CAISSE_STATE_OPEN});
            }
        };

        public static final RoverCashVariable<String> CAISSE_STATE_DATE = new RoverCashVariable<String>(Constants.CAISSE_STATE_DATE, RoverCashScope.ENTREPRISE, String.class) {
        };

        /**
         * STOCK_1's default label comes from a string resource; the other four stock labels
         * default to the empty string.
         */
        public static final RoverCashVariable<String> STOCK_1 = new RoverCashVariable<String>(Constants.STOCK_1, RoverCashScope.ENTREPRISE, String.class) {
            @Override
            public String getDefaultValue() {
                return CommonsCore.getResourceString(R.string.config_block_stock_1);
            }
        };

        public static final RoverCashVariable<String> STOCK_2 = new RoverCashVariable<String>(Constants.STOCK_2, RoverCashScope.ENTREPRISE, String.class) {
            @Override
            public String getDefaultValue() {
                return "";
            }
        };

        public static final RoverCashVariable<String> STOCK_3 = new RoverCashVariable<String>(Constants.STOCK_3, RoverCashScope.ENTREPRISE, String.class) {
            @Override
            public String getDefaultValue() {
                return "";
            }
        };

        public static final RoverCashVariable<String> STOCK_4 = new RoverCashVariable<String>(Constants.STOCK_4, RoverCashScope.ENTREPRISE, String.class) {
            @Override
            public String getDefaultValue() {
                return "";
            }
        };

        public static final RoverCashVariable<String> STOCK_5 = new RoverCashVariable<String>(Constants.STOCK_5, RoverCashScope.ENTREPRISE, String.class) {
            @Override
            public String getDefaultValue() {
                return "";
            }
        };

        /**
         * User-scoped switches: CAISSE_ETICKET_ACTIVE and CAISSE_ENCAISSEMENT_LIBRE_ACTIVE default
         * to true, CAISSE_TICKET_ACTIVE and CAISSE_FACTURE_ACTIVE to false.
         */
        public static final RoverCashVariable<Boolean> CAISSE_ETICKET_ACTIVE = new RoverCashVariable<Boolean>(Constants.CAISSE_ETICKET_ACTIVE, RoverCashScope.USER, Boolean.class) {
            @Override
            public Boolean getDefaultValue() {
                return true;
            }

            @Override
            public Boolean castValue(Object objectValue) {
                return BooleanUtils.castValue(objectValue);
            }
        };

        public static final RoverCashVariable<Boolean> CAISSE_TICKET_ACTIVE = new RoverCashVariable<Boolean>(Constants.CAISSE_TICKET_ACTIVE, RoverCashScope.USER, Boolean.class) {
            @Override
            public Boolean getDefaultValue() {
                return false;
            }

            @Override
            public Boolean castValue(Object objectValue) {
                return BooleanUtils.castValue(objectValue);
            }
        };

        public static final RoverCashVariable<Boolean> CAISSE_FACTURE_ACTIVE = new RoverCashVariable<Boolean>(Constants.CAISSE_FACTURE_ACTIVE, RoverCashScope.USER, Boolean.class) {
            @Override
            public Boolean getDefaultValue() {
                return false;
            }

            @Override
            public Boolean castValue(Object objectValue) {
                return BooleanUtils.castValue(objectValue);
            }
        };

        public static final RoverCashVariable<Boolean> CAISSE_ENCAISSEMENT_LIBRE_ACTIVE = new RoverCashVariable<Boolean>(Constants.CAISSE_ENCAISSEMENT_LIBRE_ACTIVE, RoverCashScope.USER, Boolean.class) {
            @Override
            public Boolean getDefaultValue() {
                return true;
            }

            @Override
            public Boolean castValue(Object objectValue) {
                return BooleanUtils.castValue(objectValue);
            }
        };

        /**
         * Accepts only the drag or tap value and defaults to drag, per user.
         */
        public static final RoverCashVariable<String> ROVERCASH_SELLIN_MODE = new RoverCashVariable<String>(Constants.ROVERCASH_SELLIN_MODE, RoverCashScope.USER, String.class) {
            @Override
            public String getDefaultValue() {
                return Constants.ROVERCASH_DRAG_MODE;
            }

            @Override
            public boolean isConsistent(Object objectValue) {
                return super.isConsistent(objectValue) && (Constants.ROVERCASH_DRAG_MODE.matches(objectValue.toString()) || Constants.ROVERCASH_TAP_MODE.matches(objectValue.toString()));
            }
        };

        /**
         * Global flag defaulting to false. It has no castValue override, so conversion is left to
         * the base class.
         */
        public static final RoverCashVariable<Boolean> ROVERCASH_FOR_ELO_POS = new RoverCashVariable<Boolean>(Constants.ROVERCASH_FOR_ELO_POS, RoverCashScope.GLOBAL, Boolean.class) {
            @Override
            public Boolean getDefaultValue() {
                return false;
            }
        };

        /**
         * Defaults to the parent-article display value and adds no check on the value.
         */
        public static final RoverCashVariable<String> ROVERCASH_AFFICHAGE_DECLINAISON_ARTICLE_MODE = new RoverCashVariable<String>(Constants.ROVERCASH_AFFICHAGE_DECLINAISON_ARTICLE_MODE, RoverCashScope.USER, String.class) {
            @Override
            public String getDefaultValue() {
                return Constants.ROVERCASH_AFFICHAGE_ARTICLE_PARENT;
            }
        };

        /**
         * Accepts only the icon or list value and defaults to icon, per user.
         */
        public static final RoverCashVariable<String> ROVERCASH_ACCUEIL_ARTICLE_MODE = new RoverCashVariable<String>(Constants.ROVERCASH_ACCUEIL_ARTICLE_MODE, RoverCashScope.USER, String.class) {
            @Override
            public String getDefaultValue() {
                return Constants.ROVERCASH_ICON_MODE;
            }

            @Override
            public boolean isConsistent(Object objectValue) {
                return super.isConsistent(objectValue) && (Constants.ROVERCASH_ICON_MODE.matches(objectValue.toString()) || Constants.ROVERCASH_LIST_MODE.matches(objectValue.toString()));
            }
        };

        public static final RoverCashVariable<String> DATE_FORMATTER = new RoverCashVariable<String>(Constants.DATE_FORMATTER, RoverCashScope.GLOBAL, String.class) {
            @Override
            public String getDefaultValue() {
                return Constants.FRENCH_FORMATTER;
            }
        };

        public static final RoverCashVariable<String> ROVERCASH_DATE_DISPLAY = new RoverCashVariable<String>(Constants.ROVERCASH_DATE_DISPLAY, RoverCashScope.GLOBAL, String.class) {
            @Override
            public String getDefaultValue() {
                return Constants.ROVERCASH_DISPLAY_DATE_OR_TIME;
            }
        };

        /**
         * Defaults to 30 per user, with no castValue override.
         */
        public static final RoverCashVariable<Integer> ROVERCASH_MAX_RESULTS_TO_DISPLAY = new RoverCashVariable<Integer>(Constants.ROVERCASH_MAX_RESULTS_TO_DISPLAY, RoverCashScope.USER, Integer.class) {
            @Override
            public Integer getDefaultValue() {
                return 30;
            }
        };

        /**
         * Goal figures: entreprise-scoped integers that all default to 0 and convert through
         * IntegerUtils.castValue.
         */
        public static final RoverCashVariable<Integer> GOAL_CA_HT_DAYLY = new RoverCashVariable<Integer>(Constants.GOAL_CA_HT_DAYLY, RoverCashScope.ENTREPRISE, Integer.class) {
            @Override
            public Integer getDefaultValue() {
                return 0;
            }

            @Override
            public Integer castValue(Object objectValue) {
                return IntegerUtils.castValue(objectValue);
            }
        };

        public static final RoverCashVariable<Integer> GOAL_CA_HT_MENSUAL = new RoverCashVariable<Integer>(Constants.GOAL_CA_HT_MENSUAL, RoverCashScope.ENTREPRISE, Integer.class) {
            @Override
            public Integer getDefaultValue() {
                return 0;
            }

            @Override
            public Integer castValue(Object objectValue) {
                return IntegerUtils.castValue(objectValue);
            }
        };

        public static final RoverCashVariable<Integer> GOAL_CA_TTC_DAYLY = new RoverCashVariable<Integer>(Constants.GOAL_CA_TTC_DAYLY, RoverCashScope.ENTREPRISE, Integer.class) {
            @Override
            public Integer getDefaultValue() {
                return 0;
            }

            @Override
            public Integer castValue(Object objectValue) {
                return IntegerUtils.castValue(objectValue);
            }
        };

        public static final RoverCashVariable<Integer> GOAL_CA_TTC_MENSUAL = new RoverCashVariable<Integer>(Constants.GOAL_CA_TTC_MENSUAL, RoverCashScope.ENTREPRISE, Integer.class) {
            @Override
            public Integer getDefaultValue() {
                return 0;
            }

            @Override
            public Integer castValue(Object objectValue) {
                return IntegerUtils.castValue(objectValue);
            }
        };

        public static final RoverCashVariable<Integer> GOAL_MARGES_DAYLY = new RoverCashVariable<Integer>(Constants.GOAL_MARGES_DAYLY, RoverCashScope.ENTREPRISE, Integer.class) {
            @Override
            public Integer getDefaultValue() {
                return 0;
            }

            @Override
            public Integer castValue(Object objectValue) {
                return IntegerUtils.castValue(objectValue);
            }
        };

        public static final RoverCashVariable<Integer> GOAL_MARGES_MENSUAL = new RoverCashVariable<Integer>(Constants.GOAL_MARGES_MENSUAL, RoverCashScope.ENTREPRISE, Integer.class) {
            @Override
            public Integer getDefaultValue() {
                return 0;
            }

            @Override
            public Integer castValue(Object objectValue) {
                return IntegerUtils.castValue(objectValue);
            }
        };

        public static final RoverCashVariable<Integer> GOAL_NB_CLIENTS_DAYLY = new RoverCashVariable<Integer>(Constants.GOAL_NB_CLIENTS_DAYLY, RoverCashScope.ENTREPRISE, Integer.class) {
            @Override
            public Integer getDefaultValue() {
                return 0;
            }

            @Override
            public Integer castValue(Object objectValue) {
                return IntegerUtils.castValue(objectValue);
            }
        };

        public static final RoverCashVariable<Integer> GOAL_NB_CLIENTS_MENSUAL = new RoverCashVariable<Integer>(Constants.GOAL_NB_CLIENTS_MENSUAL, RoverCashScope.ENTREPRISE, Integer.class) {
            @Override
            public Integer getDefaultValue() {
                return 0;
            }

            @Override
            public Integer castValue(Object objectValue) {
                return IntegerUtils.castValue(objectValue);
            }
        };

        public static final RoverCashVariable<Integer> GOAL_NB_TIC_DAYLY = new RoverCashVariable<Integer>(Constants.GOAL_NB_TIC_DAYLY, RoverCashScope.ENTREPRISE, Integer.class) {
            @Override
            public Integer getDefaultValue() {
                return 0;
            }

            @Override
            public Integer castValue(Object objectValue) {
                return IntegerUtils.castValue(objectValue);
            }
        };

        public static final RoverCashVariable<Integer> GOAL_NB_TIC_MENSUAL = new RoverCashVariable<Integer>(Constants.GOAL_NB_TIC_MENSUAL, RoverCashScope.ENTREPRISE, Integer.class) {
            @Override
            public Integer getDefaultValue() {
                return 0;
            }

            @Override
            public Integer castValue(Object objectValue) {
                return IntegerUtils.castValue(objectValue);
            }
        };

        /**
         * Collects the static fields of Variables that hold a RoverCashVariable, then does the
         * same for RoverCashLicense, so license variables share the same dumps and key lookups.
         * getDeclaredFields returns fields in no guaranteed order, so callers should not depend on
         * list order. The list is rebuilt by reflection on every call, and 40 is only an initial
         * capacity.
         */
        public static List<RoverCashVariable> getRoverCashVariables() {
            List<RoverCashVariable> list = new ArrayList<>(40);
            Field[] fields = RoverCashConfig.Variables.class.getDeclaredFields();

            for (Field f : fields) {
                try {
                    if (Modifier.isStatic(f.getModifiers())) {
                        // A null static field fails instanceof and is left out.
                        if (f.get(null) instanceof RoverCashVariable) {
                            list.add((RoverCashVariable) f.get(null));
                        }
                    }
                } catch (IllegalAccessException e) {
                    LMBLog.exception("Exception", e.getMessage(), e);
                }
            }

            // A RoverCashLicense field that cannot be accessed from here raises
            // IllegalAccessException, which is only logged, and the field is skipped.
            fields = RoverCashLicense.class.getDeclaredFields();

            for (Field f : fields) {
                try {
                    if (Modifier.isStatic(f.getModifiers())) {
                        if (f.get(null) instanceof RoverCashVariable) {
                            list.add((RoverCashVariable) f.get(null));
                        }
                    }
                } catch (IllegalAccessException e) {
                    LMBLog.exception("Exception", e.getMessage(), e);
                }
            }

            return list;
        }

        /**
         * Keeps only USER-scoped variables from the full list, preserving its order.
         */
        public static List<RoverCashVariable> getRoverCashUserVariables() {
            List<RoverCashVariable> list = new ArrayList<>();
            List<RoverCashVariable> allList = getRoverCashVariables();

            for (RoverCashVariable v : allList) {
                if (v.getScope() == RoverCashScope.USER) {
                    list.add(v);
                }
            }

            return list;
        }

        /**
         * Keeps only GLOBAL-scoped variables from the full list, preserving its order.
         */
        public static List<RoverCashVariable> getRoverCashGlobalVariables() {
            List<RoverCashVariable> list = new ArrayList<>();
            List<RoverCashVariable> allList = getRoverCashVariables();

            for (RoverCashVariable v : allList) {
                if (v.getScope() == RoverCashScope.GLOBAL) {
                    list.add(v);
                }
            }

            return list;
        }

        /**
         * Keeps only ENTREPRISE-scoped variables from the full list, preserving its order.
         */
        public static List<RoverCashVariable> getRoverCashEntrepriseVariables() {
            List<RoverCashVariable> list = new ArrayList<>();
            List<RoverCashVariable> allList = getRoverCashVariables();

            for (RoverCashVariable v : allList) {
                if (v.getScope() == RoverCashScope.ENTREPRISE) {
                    list.add(v);
                }
            }

            return list;
        }

        /**
         * Returns the first variable whose key equals the given key under StringUtils.equals, or
         * null when none matches. Each call rebuilds the list by reflection.
         */
        public static RoverCashVariable getRoverCashVariableByKey(String key) {
            RoverCashVariable result = null;

            List<RoverCashVariable> roverCashVariableList = getRoverCashVariables();
            for (int i = 0, c = roverCashVariableList.size(); i < c; ++i) {
                RoverCashVariable variable = roverCashVariableList.get(i);
                if (StringUtils.equals(variable.getKey(), key)) {
                    result = variable;
                    break;
                }
            }

            return result;
        }
    }
}
