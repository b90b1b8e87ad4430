/*
 * Static helpers shared by the core library: a stored application Context that most methods read,
 * two shared thread pools, and setup routines for Stetho, Universal Image Loader and Log4j file
 * logging. License reporting runs in two steps: queueRoverCashLiteInfosMessage stores a JSON
 * summary of the Lite profile in a mapping variable, and liteSendLMMessage later posts a JSON
 * string and erases that variable once a response is read. handleDumpLogsEvent reads flags from an
 * event message and turns log backups, a full database dump and dated external log files into
 * CUSTOM events inserted into the profile's database. The rest covers device description, gzip
 * string conversion, cache deletion, logcat capture and free-space checks.
 */
package fr.zalritia.core;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.format.Formatter;
import android.widget.Toast;

import com.facebook.stetho.Stetho;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import de.mindpipe.android.logging.log4j.LogConfigurator;

import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.config.profile.LiteProfile;
import fr.zalritia.core.database.DatabaseMaster;
import fr.zalritia.core.database.LMBDatabase;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.edi.LMBMessage;
import fr.zalritia.core.images.LMBImageLoader;
import fr.zalritia.core.internet.HttpPostRequest;
import fr.zalritia.core.internet.HttpRequestAsync;
import fr.zalritia.core.internet.utils.HttpUtils;
import fr.zalritia.core.internet.utils.SimpleResponseHandler;
import fr.zalritia.core.model.LMBArticle;
import fr.zalritia.core.model.LMBClient;
import fr.zalritia.core.model.LMBDumpLogs;
import fr.zalritia.core.model.LMBEvent;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.datas.LMBLog;
import fr.zalritia.datas.json.parcelable.JSONObjectParcelable;
import fr.zalritia.datas.profile.LMBProfile;
import fr.zalritia.datas.profile.RoverCashProfile;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Level;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Commons core object for LMB Core lib
 */
public class CommonsCore {
    /**
     * Bytes per mebibyte (1024 × 1024); used as the divisor in getFreeDiskSpaceInMeg and as the
     * Log4j maximum file size, so each log file rolls over at 1 MiB.
     */
    private static final long MgBit = 1048576;
    /**
     * Free-space threshold in megabytes: diskIsFull reports full at 105 MB free or less.
     */
    private static final long lessSpace = 105;
    /**
     * Shared Context set through setContext; the getters below return an empty string while it is
     * null, but methods that call getContext() directly need it set first.
     */
    private static Context CONTEXT;

    public static Context getContext() {
        return CONTEXT;
    }

    public static void setContext(Context contextToSet) {
        CONTEXT = contextToSet;
    }

    public static String getApplicationPackageName() {
        String result = "";
        if (CONTEXT != null) {
            result = CONTEXT.getPackageName();
        }
        return result;
    }

    private static final int ROVERCASH_MAX_THREAD         = 20;
    private static final int ROVERCASH_MIN_THREAD         = 5;
    private static final int ROVERCASH_KEEP_ALIVE         = 1;
    /**
     * Core of 5 threads, up to 20, and extra idle threads end after 1 second. The queue holds only
     * one task, so once 5 tasks run and one waits, the next submit starts a sixth thread; past 20
     * threads the rejection handler takes over.
     */
    public static final ThreadPoolExecutor ROVERCASH_EXECUTOR = new ThreadPoolExecutor(ROVERCASH_MIN_THREAD,
            ROVERCASH_MAX_THREAD,
            ROVERCASH_KEEP_ALIVE,
            TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(1),
            new RejectedExecutionHandler() {
                @Override
                public void rejectedExecution(Runnable runnable, ThreadPoolExecutor executor) {
                    try {
                        // Blocks the submitting thread until the queue has room instead of
                        // throwing RejectedExecutionException; if that wait is interrupted, the
                        // interrupt flag is restored and the task is not run.
                        executor.getQueue().put(runnable);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
            });

    private static final int ROVERCASH_IMG_MAX_THREAD         = 10;
    private static final int ROVERCASH_IMG_MIN_THREAD         = 10;
    private static final int ROVERCASH_IMG_KEEP_ALIVE         = 1;
    /**
     * Core and maximum are both 10, so the pool stays at 10 threads and the keep-alive never
     * shrinks it; up to 512 tasks wait in the queue, and a submit beyond that blocks in the
     * handler below.
     */
    public static final ThreadPoolExecutor ROVERCASH_IMAGES_EXECUTOR = new ThreadPoolExecutor(ROVERCASH_IMG_MIN_THREAD,
            ROVERCASH_IMG_MAX_THREAD,
            ROVERCASH_IMG_KEEP_ALIVE,
            TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(512),
            new RejectedExecutionHandler() {
                @Override
                public void rejectedExecution(Runnable runnable, ThreadPoolExecutor executor) {
                    try {
                        executor.getQueue().put(runnable);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
            });

    /**
     * http request object to send license infos to rovercash/lite server
     * @param messageInfosToSendToLM serialized json object containing lm dump infos
     * associated to the profile
     */
    public static void liteSendLMMessage(String messageInfosToSendToLM) {
        // When offline it only logs; nothing is erased here, so a stored dump variable is left in
        // place.
        if (!HttpUtils.isConnected(CommonsCore.getContext())) {
            LMBLog.e("RoverCashCore", "Not sending queued Lite message cause of no connection");
        } else {
            final MappingManager mappingManager = new MappingManager();
            JSONObject params = null;
            try {
                // A string that does not parse as JSON is dropped for good: the stored dump
                // variable is erased so the same bad value is not sent again.
                params = new JSONObjectParcelable(messageInfosToSendToLM);
            } catch (JSONException e) {
                LMBLog.exception("JSONException", e.getMessage(), e);
                mappingManager.eraseVariableValue(RoverCashConfig.Variables.ROVERCASH_LITE_LM_DUMP_INFOS);
                return;
            }
            // Is not null cause it erases it if error
            //noinspection ConstantConditions
            SimpleResponseHandler responseHandler = new SimpleResponseHandler() {
                @Override
                public void onPreExecute() { }

                @Override
                public void onResponseRead(String responseBody) {
                    // Only a read response clears the stored dump and records the send time in the
                    // request date format; failure and cancel leave the variable untouched.
                    mappingManager.eraseVariableValue(RoverCashConfig.Variables.ROVERCASH_LITE_LM_DUMP_INFOS);
                    mappingManager.setVariableValue(RoverCashConfig.Variables.ROVERCASH_LITE_LM_DUMP_INFOS_DATE,
                            LMBDateFormatters.getFormatterForRequest().format(Calendar.getInstance().getTime()));
                }

                @Override
                public void onFailed(int code) { }

                @Override
                public void onCancel() { }
            };
            String url = "https://www.vendor.example/centralisation/rc_lite_get_infos.php";
            HttpPostRequest rcLiteInfos = new HttpPostRequest(responseHandler, url, "", params.toString());
            HttpRequestAsync rcLiteInfosAsync = new HttpRequestAsync(rcLiteInfos);
            // Runs on ROVERCASH_EXECUTOR, so when that pool is saturated this call can block the
            // caller inside the rejection handler.
            rcLiteInfosAsync.executeOnExecutor(ROVERCASH_EXECUTOR);
        }
    }

    /**
     * queue a message to send to rovercash lite server
     */
    public static void queueRoverCashLiteInfosMessage() {
        // Get associated profile
        List<RoverCashProfile> profiles = RoverCashConfig.Profiles.getAllProfiles(false);
        // Only the first LiteProfile returned is used; with none, the method stores nothing.
        LiteProfile dedicatedProfile = null;
        for (RoverCashProfile profile : profiles) {
            if (profile instanceof LiteProfile) {
                dedicatedProfile = (LiteProfile) profile;
                break;
            }
        }

        if (dedicatedProfile != null) {
            MappingManager mappingManager = new MappingManager(dedicatedProfile);
            String idLicense = mappingManager.getVariableValue(RoverCashConfig.Variables.ROVERCASH_LITE_ID_LICENSE);
            String systemInfos = CommonsCore.getDeviceName();
            String entrepriseName = mappingManager.getVariableValue(RoverCashConfig.Variables.COMPANY_NAME);
            String entrepriseAddress = mappingManager.getVariableValue(RoverCashConfig.Variables.COMPANY_ADDRESS);
            String entrepriseCp = mappingManager.getVariableValue(RoverCashConfig.Variables.COMPANY_CP);
            String entrepriseCity = mappingManager.getVariableValue(RoverCashConfig.Variables.COMPANY_CITY);
            String entrepriseCountry = mappingManager.getVariableValue(RoverCashConfig.Variables.COMPANY_COUNTRY);
            String entrepriseEmail = mappingManager.getVariableValue(RoverCashConfig.Variables.COMPANY_MAIL);
            String entreprisePhone = mappingManager.getVariableValue(RoverCashConfig.Variables.COMPANY_PHONE);
            String entrepriseWebsite = mappingManager.getVariableValue(RoverCashConfig.Variables.COMPANY_WEBSITE);

            // Count stats
            SQLiteDatabase database = DatabaseMaster.getInstance().getDatabase(dedicatedProfile);
            // Empty model instances passed to getCountOf select which record type is counted in
            // the profile's database.
            LMBArticle article = new LMBArticle();
            long articleCount = QueryExecutor.getCountOf(database, article);

            LMBClient client = new LMBClient();
            long clientCount = QueryExecutor.getCountOf(database, client);

            LMBVente lmbVente = new LMBVente();
            long venteCount = QueryExecutor.getCountOf(database, lmbVente);

            JSONObject jsonObject = new JSONObjectParcelable();
            // If a put throws, the keys added before it remain and the partial object is still
            // stored below.
            try {
                jsonObject.put("id_license", idLicense);
                jsonObject.put("system_infos", systemInfos);
                jsonObject.put("entreprise_name", entrepriseName);
                jsonObject.put("entreprise_address", entrepriseAddress);
                jsonObject.put("entreprise_postal_code", entrepriseCp);
                jsonObject.put("entreprise_city", entrepriseCity);
                jsonObject.put("entreprise_country", entrepriseCountry);
                jsonObject.put("entreprise_email", entrepriseEmail);
                jsonObject.put("entreprise_phone", entreprisePhone);
                jsonObject.put("entreprise_website", entrepriseWebsite);
                jsonObject.put("article_count", articleCount);
                jsonObject.put("client_count", clientCount);
                jsonObject.put("vente_count", venteCount);
            } catch (JSONException e) {
                LMBLog.exception("JSONException", e.getMessage(), e);
            }

            // Only stores the JSON string; sending happens separately in liteSendLMMessage, which
            // erases this variable after a response.
            mappingManager.setVariableValue(RoverCashConfig.Variables.ROVERCASH_LITE_LM_DUMP_INFOS,
                    jsonObject.toString());
        }
    }

    /**
     * @return a unique identifier for the device
     */
    public static String generateLicenseIdentifier() {
        final TelephonyManager tm = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);

        String tmDevice, tmSerial, androidId;
        tmDevice = tm.getDeviceId();
        tmSerial = tm.getSimSerialNumber();
        androidId = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);

        // Null or blank values become empty strings, so the hashCode calls below never run on
        // null.
        if (StringUtils.isBlank(tmDevice)) {
            tmDevice = "";
        }
        if (StringUtils.isBlank(tmSerial)) {
            tmSerial = "";
        }
        if (StringUtils.isBlank(androidId)) {
            androidId = "";
        }

        // The most significant 64 bits come from the Android ID hash widened to long; the least
        // significant combine the device ID hash shifted into the upper 32 bits with the SIM
        // serial hash, so the same three values always yield the same UUID string.
        UUID deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
        return deviceUuid.toString();
    }

    /**
     * Stetho initialisation for web debugger bridge (chrome://inspect in google chrome)
     */
    public static void configureStethoDebuggerBridge() {
        // Enables both the WebKit inspector and dumpapp with Stetho's default providers; needs the
        // stored Context to be set.
        Context context = getContext();
        Stetho.InitializerBuilder initializerBuilder = Stetho.newInitializerBuilder(context);
        initializerBuilder.enableWebKitInspector(Stetho.defaultInspectorModulesProvider(context));
        initializerBuilder.enableDumpapp(Stetho.defaultDumperPluginsProvider(context));
        Stetho.Initializer initializer = initializerBuilder.build();
        Stetho.initialize(initializer);
    }

    /**
     * Loading engine initialisation for LMB loadings
     */
    public static void configureUniversalImageLoader() {
        Context context = getContext();
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();

        // Memory-cached images are bounded to a third of the screen size in dp and disk-cached
        // ones to half. Both loader task executors share ROVERCASH_IMAGES_EXECUTOR, the in-memory
        // cache is a 5 MB LRU, and files go under an Images folder named after the app in external
        // storage, with hash-code file names.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .memoryCacheExtraOptions(configuration.screenWidthDp / 3, configuration.screenHeightDp / 3)
                .diskCacheExtraOptions(configuration.screenWidthDp / 2, configuration.screenHeightDp / 2, null)
                .taskExecutor(CommonsCore.ROVERCASH_IMAGES_EXECUTOR)
                .taskExecutorForCachedImages(CommonsCore.ROVERCASH_IMAGES_EXECUTOR)
                .threadPoolSize(7)
                .threadPriority(5)
                .tasksProcessingOrder(QueueProcessingType.FIFO)
                .denyCacheImageMultipleSizesInMemory()
                .memoryCache(new LruMemoryCache(5 * 1024 * 1024))
                .memoryCacheSize(5 * 1024 * 1024)
                .memoryCacheSizePercentage(20)
                .diskCache(new UnlimitedDiskCache(new File(Environment.getExternalStorageDirectory()
                        .getAbsolutePath() + File.separator + getResourceString(R.string.app_name) + File.separator + "Images")))
                .diskCacheSize(75 * 1024 * 1024)
                .diskCacheFileCount(75)
                .diskCacheFileNameGenerator(new HashCodeFileNameGenerator())
                .imageDownloader(new BaseImageDownloader(context))
                .imageDecoder(new BaseImageDecoder(true))
                .defaultDisplayImageOptions(LMBImageLoader.LMB_STD_IMAGE_LOADER_OPTS)
                .writeDebugLogs()
                .build();
        LMBImageLoader.getInstance().init(config);
    }

    /**
     * Log4j logging mechanism init
     */
    public static void configureLog4JAppender() {
        // Logs to the file at LMBLog.LOG_FILE_ABSOLUTE_PATH and to logcat, rolling at 1 MiB
        // (MgBit) with up to 30 backups, which matches the 1 to 30 backup index range read by
        // getRoverCashLogFileContent.
        final LogConfigurator logConfigurator = new LogConfigurator();

        logConfigurator.setFileName(LMBLog.LOG_FILE_ABSOLUTE_PATH);
        logConfigurator.setFilePattern("[%p] %d - %c : %m%n");
        logConfigurator.setMaxFileSize(MgBit);
        logConfigurator.setMaxBackupSize(30);
        logConfigurator.setUseFileAppender(true);
        logConfigurator.setUseLogCatAppender(true);

        logConfigurator.setRootLevel(Level.ALL);
        logConfigurator.setLevel("org.apache", Level.ALL);

        try {
            // A configuration failure is logged and not rethrown, so the caller continues without
            // file logging.
            logConfigurator.configure();
        } catch (Exception e) {
            LMBLog.exception("Log4JException", "If you're on an emulator, do not mind this exception", e);
        }
    }

    /**
     * @return LMB context default preferences
     */
    public static String getDefaultPrefsName() {
        // Same value as getApplicationPackageName: the package name, or an empty string when no
        // Context is set.
        String result = "";
        if (CONTEXT != null) {
            result = CONTEXT.getPackageName();
        }
        return result;
    }

    /**
     * Returns an empty string instead of resolving the resource when no Context is set.
     */
    public static String getResourceString(int ressourceId) {
        String result = "";
        if (CONTEXT != null) {
            result = CONTEXT.getResources().getString(ressourceId);
        }
        return result;
    }

    /**
     * Example: brand "acme", device "tab1", manufacturer "Acme", model "T10", release "8.1",
     * serial "S1" gives "Acme Tab1 Acme T10 Android v8.1 S1". When the model already starts with
     * the manufacturer (case-sensitive), the manufacturer is left out and the model is capitalized
     * instead.
     */
    public static String getDeviceName() {
        String brand = Build.BRAND;
        String manufacturer = Build.MANUFACTURER;
        String device = Build.DEVICE;
        String model = Build.MODEL;
        String sdkReleaseVersion = Build.VERSION.RELEASE;
        String deviceSerie = Build.SERIAL;

        String deviceDescription;
        if (model.startsWith(manufacturer)) {
            deviceDescription = capitalize(brand) + " " + capitalize(device) +  " " + capitalize(model) + " Android v" + sdkReleaseVersion + " " + deviceSerie;
        } else {
            deviceDescription = capitalize(brand) + " " + capitalize(device) + " " + capitalize(manufacturer) + " " + model + " Android v" + sdkReleaseVersion + " " + deviceSerie;
        }
        return deviceDescription;
    }

    /**
     * Null or whitespace-only input returns ""; otherwise only the first character is upper-cased
     * and the rest is kept, so "tab1" becomes "Tab1".
     */
    public static String capitalize(String s) {
        if (StringUtils.isBlank(s)) {
            s = "";
        } else {
            char first = s.charAt(0);
            if (Character.isUpperCase(first)) {
                // Do nothing
            } else {
                s = Character.toUpperCase(first) + s.substring(1);
            }
        }
        return s;
    }

    public static boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // A network that is still connecting counts as available.
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    public static void handleDumpLogsEvent(final LMBProfile profile, final Context context, final LMBMessage event) {
        JSONObject msg = event.getMessage();

        // Flags default to 0, so a missing key means that dump is skipped; each dump runs only
        // when its flag is exactly 1.
        int tablet = 0;
        int maxFiles = 0;
        int database = 0;
        int ingenico = 0;
        // "tablet" and "max_files" share one try: with tablet 1 but no max_files, maxFiles stays 0
        // and dumpTabletLogsToEDI inserts nothing; with tablet missing, max_files is never read.
        try {
            tablet = msg.getInt("tablet");
            maxFiles = msg.getInt("max_files");
        } catch (JSONException e) {
            LMBLog.exception(CommonsCore.class.getSimpleName(), e.getMessage(), e);
        }
        try {
            database = msg.getInt("database");
        } catch (JSONException e) {
            LMBLog.exception(CommonsCore.class.getSimpleName(), e.getMessage(), e);
        }
        try {
            ingenico = msg.getInt("ingenico");
        } catch (JSONException e) {
            LMBLog.exception(CommonsCore.class.getSimpleName(), e.getMessage(), e);
        }
        // Dumps run on the calling thread in order tablet, database, then dated external logs,
        // each inserting its own events.
        if (tablet == 1) {
            dumpTabletLogsToEDI(profile, maxFiles);
        }
        if (database == 1) {
            dumpDatabaseLogsToEDI(profile, context);
        }
        if (ingenico == 1) {
            dumpIngenicoLogsToEDI(profile);
        }
    }

    /**
     * Compute current log filename based on bkp index
     * @return Current log file content
     */
    public static String getRoverCashLogFileContent(int bkpIndex) {
        // Index 1 to 30 reads the rolled backup, e.g. 3 reads the path plus ".3"; 0, negatives and
        // values above 30 read the current file.
        String filename = LMBLog.LOG_FILE_ABSOLUTE_PATH;
        if (bkpIndex > 0 && bkpIndex <= 30) {
            filename += ("." + bkpIndex);
        }

        File logFile = new File(filename);
        if (!logFile.exists()) {
            // A missing file gives "" and a read error gives null; callers checking with
            // StringUtils.isBlank skip both.
            return "";
        } else {
            try {
                StringBuilder sb = new StringBuilder(FileUtils.readFileToString(logFile));
                sb.trimToSize();
                return sb.toString();
            } catch (IOException e) {
                LMBLog.exception("IOException", e.getMessage(), e);
                return null;
            }
        }
    }

    /**
     * Runs on a new thread named LogcatGetter, so the callback is invoked on that thread, not the
     * caller's.
     */
    public static void getLogcat(final boolean roverCashOnly, final LogcatCallback callback) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Process process;
                try {
                    String logcat = "logcat -d";
                    if (roverCashOnly) {
                        logcat += " | grep -e RoverCash -e System.err -e JC3";
                    }
                    process = Runtime.getRuntime().exec(logcat);
                    BufferedReader bufferedReader = new BufferedReader(
                            new InputStreamReader(process.getInputStream()));

                    StringBuilder log=new StringBuilder();
                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        log.append(line).append('\n');
                    }
                    // On IOException the callback receives the exception message in place of log
                    // text.
                    callback.onLogcatCallback(log.toString());
                } catch (IOException e) {
                    LMBLog.exception("Exception", e.getMessage(), e);
                    callback.onLogcatCallback(e.getMessage());
                }
            }
        };
        Thread getcatThread = new Thread(runnable);
        getcatThread.setName("LogcatGetter");
        getcatThread.start();
    }

    /**
     * dump tablet logs and queue each file to edi events.
     * Should be performed on a background thread
     */
    public static void dumpTabletLogsToEDI(LMBProfile profile, int maxFilesNb) {
        Runtime.getRuntime().gc();
        Date today = Calendar.getInstance().getTime();
        SimpleDateFormat formatter = LMBDateFormatters.getFormatterForRequest();

        // Counts below 0 or above 30 become 30; 0 stays 0 and the loop below then does nothing.
        if (maxFilesNb < 0 || maxFilesNb > 30) {
            maxFilesNb = 30;
        }
        String logFileContent;

        // Walks down from the highest backup index to 1, so the oldest backups are inserted first;
        // index 0, the current file, is never included.
        for (int backupNumber=maxFilesNb; backupNumber > 0; backupNumber--) {
            logFileContent = CommonsCore.getRoverCashLogFileContent(backupNumber);
            if (!StringUtils.isBlank(logFileContent)) {
                // Each non-blank backup becomes one CUSTOM event holding its index, a timestamp
                // shared by the whole run, and the file content uncompressed, unlike the database
                // and dated-file dumps.
                LMBDumpLogs dumpLogs = new LMBDumpLogs();
                dumpLogs.setData("type", "tablet");
                dumpLogs.setData("type_tablet_file_index", backupNumber);
                dumpLogs.setData("datetime", formatter.format(today));
                dumpLogs.setData("content", logFileContent);

                LMBEvent event = new LMBEvent(LMBEvent.Type.CUSTOM, profile, dumpLogs);
                QueryExecutor.insert(DatabaseMaster.getInstance().getDatabase(profile), event);
            }
        }
        Runtime.getRuntime().gc();
    }

    private static void dumpDatabaseLogsToEDI(final LMBProfile profile, Context context) {
        Runtime.getRuntime().gc();
        // The dump text arrives through this callback, is gzip-encoded with compressString and
        // stored as one CUSTOM event of type "database" in the database DatabaseMaster returns for
        // the profile.
        LMBDatabase.FullDumpCallback callback = new LMBDatabase.FullDumpCallback() {
            @Override
            public void onFullDumpCallback(String databaseLog) {
                databaseLog = compressString(databaseLog);

                Date today = Calendar.getInstance().getTime();
                SimpleDateFormat formatter = LMBDateFormatters.getFormatterForRequest();
                LMBDumpLogs dumpLogs = new LMBDumpLogs();
                dumpLogs.setData("type", "database");
                dumpLogs.setData("datetime", formatter.format(today));
                dumpLogs.setData("content", databaseLog);

                LMBEvent event = new LMBEvent(LMBEvent.Type.CUSTOM, profile, dumpLogs);
                QueryExecutor.insert(DatabaseMaster.getInstance().getDatabase(profile), event);
                Runtime.getRuntime().gc();
            }
        };

        // The database dumped here is obtained from LMBDatabase, while the event is inserted
        // through DatabaseMaster.
        SQLiteDatabase db = LMBDatabase.getInstance().get(context, profile).getDatabase();
        LMBDatabase.fullDump(db, callback);
    }

    private static void dumpIngenicoLogsToEDI(LMBProfile profile) {
        Runtime.getRuntime().gc();
        // The same Calendar is moved back one day at a time, giving today and the four previous
        // days; adding to DAY_OF_YEAR carries across month and year boundaries.
        Calendar calendar = Calendar.getInstance();
        Date today = calendar.getTime();
        calendar.add(Calendar.DAY_OF_YEAR, -1);
        Date today_1 = calendar.getTime();
        calendar.add(Calendar.DAY_OF_YEAR, -1);
        Date today_2 = calendar.getTime();
        calendar.add(Calendar.DAY_OF_YEAR, -1);
        Date today_3 = calendar.getTime();
        calendar.add(Calendar.DAY_OF_YEAR, -1);
        Date today_4 = calendar.getTime();

        dumpIngenicoLogToEDI(profile, today);
        dumpIngenicoLogToEDI(profile, today_1);
        dumpIngenicoLogToEDI(profile, today_2);
        dumpIngenicoLogToEDI(profile, today_3);
        dumpIngenicoLogToEDI(profile, today_4);
        Runtime.getRuntime().gc();
    }

    private static void dumpIngenicoLogToEDI(LMBProfile profile, Date logDate) {
        SimpleDateFormat formatter = LMBDateFormatters.getFormatterForRequest();

        String ingenicoFilePath;
        // File names are "d" followed by a two-digit year, month and day, under RoverCash/Ingenico
        // in external storage.
        SimpleDateFormat ingenicoFormatter = new SimpleDateFormat("yyMMdd", Locale.FRANCE);

        try {
            ingenicoFilePath = (Environment.getExternalStorageDirectory().getAbsolutePath() + "/RoverCash/Ingenico/d"
                    + ingenicoFormatter.format(logDate) + ".log");
            File ingenicoFile = new File(ingenicoFilePath);
            // A missing file for a day is skipped silently; unlike the tablet dump, the event's
            // datetime is the log's date, not the time of the dump.
            if (ingenicoFile.exists()) {
                String ingenicoLogFileContent = FileUtils.readFileToString(ingenicoFile);
                ingenicoLogFileContent = compressString(ingenicoLogFileContent);
                LMBDumpLogs dumpLogs = new LMBDumpLogs();
                dumpLogs.setData("type", "ingenico");
                dumpLogs.setData("datetime", formatter.format(logDate));
                dumpLogs.setData("content", ingenicoLogFileContent);

                LMBEvent event = new LMBEvent(LMBEvent.Type.CUSTOM, profile, dumpLogs);
                QueryExecutor.insert(DatabaseMaster.getInstance().getDatabase(profile), event);
            }
        } catch (IOException e) {
            // A read failure skips only this day; the caller still processes the remaining dates.
            LMBLog.exception("Exception", e.getMessage(), e);
        }
    }

    public static void restartApp(Context context){
        // The launch intent is resolved from the stored Context but started from the Context
        // passed in, with CLEAR_TASK added.
        Intent mStartActivity = getContext().getPackageManager().
                getLaunchIntentForPackage(getContext().getPackageName());
        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(mStartActivity);
    }

    /**
     * Deletes depth-first because File.delete fails on a non-empty directory; it stops at the
     * first child that cannot be deleted, leaving the remaining entries in place. A plain file is
     * simply deleted.
     */
    public static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }

        return dir.delete();
    }

    /**
     * Clear the application cache directory
     */
    public static void trimCache() {
        LMBLog.i("CommonsCore", "Clearing application cache");
        if (CONTEXT != null) {
            // deleteDir also removes the cache directory itself, not just its contents; the result
            // is only logged.
            File dir = CONTEXT.getCacheDir();
            if (dir != null && dir.isDirectory()) {
                if (deleteDir(dir)) {
                    LMBLog.i("CommonsCore", "Application cache cleared");
                } else {
                    LMBLog.w("CommonsCore", "Application cache not cleared");
                }
            }
        } else {
            LMBLog.e("CommonsCore", "Cannot clear app cache cause of null context");
        }
    }

    public static String decompressString(String compressedInputString) {
        // Blank or null input returns "" without decoding.
        if (StringUtils.isBlank(compressedInputString)) {
            return "";
        }

        GZIPInputStream gis = null;
        BufferedReader reader = null;

        try {
            // The string's UTF-8 bytes are read as gzip data; input that is not gzip raises
            // IOException and the method returns "".
            gis = new GZIPInputStream(new ByteArrayInputStream(compressedInputString.getBytes("UTF-8")));
            reader = new BufferedReader(new InputStreamReader(gis, "UTF-8"));

            String line;
            StringBuilder sb = new StringBuilder();
            // Reading by lines turns every line ending into '\n' and adds one at the end, so
            // "a\r\nb" comes back as "a\nb\n".
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }
            return sb.toString();
        } catch (IOException e) {
            LMBLog.exception("IOException", e.getMessage(), e);
        } finally {
            if (gis != null) {
                try {
                    gis.close();
                } catch (IOException e) {
                    LMBLog.exception("IOException", e.getMessage(), e);
                }
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    LMBLog.exception("IOException", e.getMessage(), e);
                }
            }
        }
        return "";
    }

    public static String compressString(String decompressedInputString) {
        // Blank or null input returns "" without compressing.
        if (StringUtils.isBlank(decompressedInputString)) {
            return "";
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GZIPOutputStream gos = null;

        try {
            gos = new GZIPOutputStream(out);
            // The input is encoded with the platform default charset, and the gzip output bytes
            // are turned into a String as UTF-8; any IOException returns "".
            gos.write(decompressedInputString.getBytes());

            String result = "";
            result = out.toString("UTF-8");
            return result;
        } catch (IOException e) {
            LMBLog.exception("IOException", e.getMessage(), e);
        } finally {
            if (gos != null) {
                try {
                    gos.close();
                } catch (IOException e) {
                    LMBLog.exception("IOException", e.getMessage(), e);
                }
            }
        }
        return "";
    }

    public static boolean diskIsFull() {
        // Example: 105 MB free counts as full, 106 MB does not.
        if (getFreeDiskSpaceInMeg() <= lessSpace) {
            return true;
        } else {
            return false;
        }
    }

    public static void alertFreeSpace() {
        LMBLog.e("RoverCash", "No more free space on disk : " + Formatter.formatFileSize(getContext(), getFreeDiskSpaceInMeg()));
        // Shows a long toast with the free_space string resource through the stored Context.
        Toast.makeText(getContext(), getResourceString(R.string.free_space), Toast.LENGTH_LONG).show();
    }

    /**
     * Measures the filesystem holding the app's internal files directory, counting only the blocks
     * available to the app.
     */
    public static long getFreeDiskSpaceInMeg() {
        File stat_root = new File(getContext().getFilesDir().getAbsolutePath());

        StatFs stat = new StatFs(stat_root.getPath());

        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();

        // Integer division truncates: 4096-byte blocks × 25,700 available = 105,267,200 bytes,
        // which divided by 1,048,576 gives 100, not 100.39.
        return blockSize * availableBlocks / MgBit;
    }

    /**
     * Receives the captured log text, or an exception message on failure, on the LogcatGetter
     * thread.
     */
    public interface LogcatCallback {
        void onLogcatCallback(String content);
    }
}
