/*
 * Connects the PaymentDevice framework to a Sylavex card terminal client. instanciate pairs a new
 * client with a callback handler and keeps that handler, so post can answer the prompts the same
 * client raised. initialisation reads credentials from the mapping variables and server settings
 * from a classpath properties file, then logs in. A single-server or multi-server LoginRequest is
 * chosen by a flag in that file. execute turns an amount string into minor units and starts a
 * transaction, stamped with the current time as the merchant id.
 */
package fr.zalritia.core.tp.sylavex;

import com.sylavex.mpos.callback.UICallback;
import com.sylavex.mpos.controller.MPosClient;
import com.sylavex.mpos.model.Currency;
import com.sylavex.mpos.model.LoadBalancingAlgorithm;
import com.sylavex.mpos.model.LoginRequest;
import com.sylavex.mpos.model.TransactionRequest;
import com.sylavex.mpos.model.TransactionType;

import fr.zalritia.core.BuildConfig;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.tp.PaymentDevice;
import fr.zalritia.core.tp.PaymentDeviceType;
import fr.zalritia.datas.LMBLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Payment device backed by a Sylavex MPosClient. The client is built in instanciate, started
 * lazily by the first initialisation or execute, and discarded by release or by the next
 * instanciate.
 */
public class SylavexDevice extends PaymentDevice {

    /**
     * Log tag passed to every LMBLog call in this class.
     */
    private static final String TAG = "SylavexDevice";

    /**
     * 1000 * 60 * 14 = 840000 ms, that is 14 minutes.
     */
    private static final long TOKEN_INVALIDATION_TIME = 1000 * 60 * 14;
    /**
     * Single-server mode reads this key and PROP_URL. Both go into LoginRequest unchanged, or as
     * null when absent.
     */
    static private final String PROP_IPPORT = "sylavex.ipport";
    static private final String PROP_URL = "sylavex.url";
    /**
     * Classpath folder of the config file. Combined with the file name below, it gives
     * "/fr/zalritia/core/sylavex/sylavex.properties".
     */
    static public final String SETTINGS_ROVERCASH_SYLAVEX_FOLDER = "/fr/zalritia/core/sylavex";
    /**
     * Multi-server mode reads a comma-separated list from this key, the "1" flag from
     * PROP_MULTIMODE and an algorithm name from PROP_LOADBALANCING_TYPE.
     */
    static private final String PROP_URLS = "sylavex.urls";
    static private final String PROP_MULTIMODE = "sylavex.url.multimode";
    static private final String PROP_LOADBALANCING_TYPE = "sylavex.loadbalancingtype";
    static public final String SETTINGS_ROVERCASH_SYLAVEX_CONFIG_FILE = "sylavex.properties";

    /**
     * Null before the first instanciate and after release.
     */
    private MPosClient mPosClient;
    /**
     * The handler given to the current client. release does not clear it, so post keeps reaching
     * the last handler.
     */
    private AbstractSylavexHandler sylavexHandler;
    /**
     * Guards against a second start of the same client. It is set back to false whenever a new
     * client is built or the current one closed.
     */
    private boolean mPosClientStarted;

    public SylavexDevice(String mMacAddress, String mDeviceName, boolean actif) {
        super(mMacAddress, mDeviceName, PaymentDeviceType.SYLAVEX, actif);
        mPosClient = null;
    }

    @Override
    public void instanciate(Object... params) {
        // Any client from an earlier call is closed first, so only one client stays alive per
        // device.
        closeCurrentCom();

        AbstractSylavexHandler callback;
        // With no parameters, or a first parameter that is not a UICallback, every callback goes
        // to the blank handler. A UICallback is cast to AbstractSylavexHandler, so it must also be
        // one.
        if (params == null || params.length == 0 || !(params[0] instanceof UICallback)) {
            callback = new SylavexHandlerBlank();
        } else {
            callback = (AbstractSylavexHandler) params[0];
        }
        // The logger is named after the device, and the client's debug flag follows the build
        // type.
        mPosClient = new MPosClient(callback, Logger.getLogger(getDeviceName()), BuildConfig.DEBUG, CommonsCore.getContext());
        sylavexHandler = callback;
        mPosClientStarted = false;
    }

    /**
     * Requires a prior instanciate. Without one, mPosClient is null and login throws. Credentials
     * and company name come from the mapping variables, and the servers come from
     * sylavex.properties.
     */
    @Override
    public void initialisation(Object... params) {
        MappingManager mappingManager = new MappingManager();
        String username = mappingManager.getVariableValue(RoverCashConfig.Variables.SYLAVEX_USER);
        String password = mappingManager.getVariableValue(RoverCashConfig.Variables.SYLAVEX_PWD);
        String companyName = mappingManager.getVariableValue(RoverCashConfig.Variables.COMPANY_NAME);

        // The client is started before login.
        startPosClientIfNotStarted();

        Properties prop = getSylavexPropertiesFile();
        // Only the exact string "1" selects multi-server mode. A missing key or any other value
        // falls back to single-server mode.
        String multimode = prop.getProperty(PROP_MULTIMODE);

        if(StringUtils.equals("1", multimode)){
            String urls = prop.getProperty(PROP_URLS);
            // Pattern.quote makes the comma literal. For example, "a,b" gives ["a", "b"]. In multi
            // mode sylavex.urls must be present, or split throws.
            String[] splitedUrls = urls.split(Pattern.quote(","));
            // The name is matched case-sensitively against the enum names. "round_robin", an
            // unknown name or a missing key all give FIRST_ALIVE.
            String loadBalancingStr = prop.getProperty(PROP_LOADBALANCING_TYPE);
            LoadBalancingAlgorithm loadBalancingAlgorithm;
            if(StringUtils.equals(loadBalancingStr, LoadBalancingAlgorithm.ROUND_ROBIN.name())){
                loadBalancingAlgorithm = LoadBalancingAlgorithm.ROUND_ROBIN;
            } else if(StringUtils.equals(loadBalancingStr, LoadBalancingAlgorithm.LAST_ALIVE.name())){
                loadBalancingAlgorithm = LoadBalancingAlgorithm.LAST_ALIVE;
            } else {
                loadBalancingAlgorithm = LoadBalancingAlgorithm.FIRST_ALIVE;
            }

            mPosClient.login(new LoginRequest(username, password, null, splitedUrls, loadBalancingAlgorithm, companyName));
        } else {
            // Missing keys are passed on as null.
            String ipport = prop.getProperty(PROP_IPPORT);
            String url = prop.getProperty(PROP_URL);
            mPosClient.login(new LoginRequest(username, password, null, ipport, url, companyName));
        }
    }

    @Override
    public void execute(Object... params) {
        // Parameters are positional: TransactionType, amount String, Currency. A wrong type throws
        // ClassCastException, and fewer than three throw ArrayIndexOutOfBoundsException.
        TransactionType type = (TransactionType) params[0];
        String amount = (String) params[1];
        Currency currency = (Currency) params[2];

        Long now = System.currentTimeMillis();
        // The merchant transaction id is the epoch time in milliseconds as a decimal string, e.g.
        // "1700000000000".
        String merchantTransacId = now.toString();

        // execute can start the client itself, but login happens only in initialisation.
        startPosClientIfNotStarted();

        LMBLog.i(TAG, "Operation amount : " + amount);
        try {
            // The amount is sent in minor units, rounded: "12.5" becomes 1250 and "0.15" 15 (its
            // float product is 15.000001). An unparsable amount is only logged, and no
            // transaction is started.
            mPosClient.startTransaction(new TransactionRequest(type, Math.round(Float.parseFloat(amount) * 100f), currency, false, merchantTransacId));
        } catch (NumberFormatException ex) {
            LMBLog.e(TAG, "Error on parsing amount");
        }
    }

    @Override
    public void post(Object... params) {
        // The first parameter must be a String. Before any instanciate the handler is null and
        // this throws.
        sylavexHandler.postUIResponse((String) params[0]);
    }

    @Override
    public boolean isConnected(Object... params) {
        // Always reports not connected.
        return false;
    }

    @Override
    public void release(Object... params) {
        closeCurrentCom();
    }

    @Override
    public boolean needInstanciation() {
        // Always true, so the framework is told to call instanciate.
        return true;
    }

    @Override
    public Date getLastInitialisationDate() {
        // Always null, so getTechnicalInfos always shows "Jamais".
        return null;
    }

    /**
     * Nothing is stored, so getLastInitialisationDate keeps returning null.
     */
    @Override
    public void setLastInitialisationDateToNow() {

    }

    @Override
    public boolean initialisationNeeded() {
        // Always true, so initialisation is requested every time.
        return true;
    }

    @Override
    public String[] getTechnicalInfos() {
        Date lastInit = getLastInitialisationDate();
        // Four French display lines. The date is formatted only when it is not null.
        return new String[]{
                "Nom : " + getDeviceName(),
                "MAC : " + getMacAddress(),
                "Actif : " + (isActif() ? "Oui" : "Non"),
                "Initialisation : " + (lastInit == null ? "Jamais" : LMBDateFormatters.getFormatterForRequest().format(lastInit))
        };
    }

    private void startPosClientIfNotStarted() {
        // Does nothing when no client exists or it has already been started.
        if (mPosClient != null && !mPosClientStarted) {
            mPosClient.start();
            mPosClientStarted = true;
        }
    }

    private void closeCurrentCom() {
        if (mPosClient != null) {
            // The client is closed and then interrupted. Clearing both fields afterwards lets the
            // next instanciate and start act on a fresh client.
            mPosClient.close();
            mPosClient.interrupt();
            mPosClient = null;
            mPosClientStarted = false;
        }
    }

    /**
     * Re-read from the classpath on every call, with no caching.
     */
    static private Properties getSylavexPropertiesFile() {
        InputStream input = null;
        Properties properties = new Properties();
        try {
            input = SylavexDevice.class
                    .getResourceAsStream(SETTINGS_ROVERCASH_SYLAVEX_FOLDER + "/" + SETTINGS_ROVERCASH_SYLAVEX_CONFIG_FILE);
            // An IOException here ends the load and lands in the catch below.
            properties.load(input);
        } catch (IOException e) {
            LMBLog.exception("IOException", e.getMessage(), e);
            // A fresh Properties drops any keys loaded before the failure, so every getProperty
            // then returns null.
            properties = new Properties();
        } finally {
            // The stream is closed whether the load succeeded or not. A failure to close is only
            // logged.
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    LMBLog.exception("IOException", e.getMessage(), e);
                }
            }
        }
        return properties;
    }

}
