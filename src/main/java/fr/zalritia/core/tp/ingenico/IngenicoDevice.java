/*
 * Payment device that drives a JC3 API session through LmbJC3ApiInterface. instanciate() builds
 * the session with a no-op IngenicoHandlerBlank and the TPV number read from MappingManager.
 * setDisplayHandler later swaps in a real IngenicoHandler, which receives the terminal's messages.
 * Requests go out through initialisation(), execute() and processFirmwareUpdate(), and key presses
 * and text go out through post(). release() drops the session, after which needInstanciation()
 * reports true. The last initialisation time is stored in MappingManager as a formatted string and
 * drives initialisationNeeded().
 */
package fr.zalritia.core.tp.ingenico;

import android.content.Context;
import android.os.Handler;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.tp.PaymentDevice;
import fr.zalritia.core.tp.PaymentDeviceType;
import fr.zalritia.datas.LMBLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

public class IngenicoDevice extends PaymentDevice {

    /**
     * Operation names passed as the first argument of execute(); the short codes below are sent
     * exactly as written.
     */
    public static final String OPERATION_DEBIT = "DEBIT";
    public static final String OPERATION_DEBITID = "DEBIT_ID";
    public static final String OPERATION_CREDIT = "CREDIT";
    public static final String OPERATION_ANNULATION = "ANNULATION";
    public static final String OPERATION_INIT = "INIT";

    public static final String OPERATION_VERSION = "L";
    public static final String OPERATION_LOCALDOWNLOAD = "DL";
    public static final String OPERATION_CALLTMS = "DL2";
    public static final String OPERATION_PINGAXIS = "V07";
    public static final String OPERATION_AUTOTEST = "V04";
    public static final String OPERATION_TICKETREPRINT = "K";

    /**
     * Must keep no initializer: the superclass constructor assigns it through instanciate() before
     * this class's field initializers run, and an explicit '= null' would overwrite it.
     */
    private LmbJC3ApiInterface jc3interface;

    public IngenicoDevice(String macAddress, String deviceName, boolean mustConnected) {
        super(macAddress, deviceName, PaymentDeviceType.INGENICO, mustConnected);
    }

    @Override
    public void instanciate(Object... args) {
        Context ctx = CommonsCore.getContext();
        Handler emptyHandler = new IngenicoHandlerBlank();
        String numTpv = new MappingManager().getVariableValue(RoverCashConfig.Variables.INGENICO_TPV_NUMBER);
        jc3interface = new LmbJC3ApiInterface(ctx, emptyHandler, numTpv);
    }

    /**
     * jc3interface must be non-null here, so call this after instanciate() and before release().
     */
    public void setDisplayHandler(IngenicoHandler handler) {
        jc3interface.setMsgFromC3Handler_(handler);
    }

    /**
     * Sends the local download operation with a fixed 0.00 EUR amount.
     */
    public void processFirmwareUpdate(){
        jc3interface.doRequest(OPERATION_LOCALDOWNLOAD, "0.00", "EUR");
    }

    @Override
    public boolean isConnected(Object... args) {
        return jc3interface != null && jc3interface.isConnected();
    }

    @Override
    public void release(Object... args) {
        // Setting the field to null makes a second release a no-op and makes needInstanciation()
        // return true.
        if (jc3interface != null) {
            jc3interface.releaseC3Resources();
            jc3interface = null;
        }
    }

    @Override
    public void initialisation(Object... args) {
        // A failed config generation is only logged, and doInit still runs. The stored
        // initialisation date is not updated here.
        if(!IngenicoUtils.generateC3ConfigFile()){
            LMBLog.w(IngenicoDevice.class.getSimpleName(), "C3 config file has not been generated, doing init anyway");
        }
        jc3interface.doInit();
    }

    @Override
    public void execute(Object... args) {
        // Expects six Strings in this order: operation, amount, currency, ticket number, user data
        // 1, user data 2. Fewer arguments throw ArrayIndexOutOfBoundsException, and a non-String
        // throws ClassCastException.
        final String c3Operation = (String) args[0];
        String c3Amount = (String) args[1];
        String c3Currency = (String) args[2];
        String ticketNbr = (String) args[3];
        String userData1 = (String) args[4];
        String userData2 = (String) args[5];
        jc3interface.doRequest(c3Operation, c3Amount, c3Currency, ticketNbr, userData1, userData2);
    }

    @Override
    public void post(Object... args) {
        // A single String is posted as text, and two Integers are posted as a key code and flag.
        // Any other arguments, including null or none, are ignored.
        if(args != null && args.length != 0) {
            if(args.length == 1 && args[0] instanceof String) {
                String stringToPost = args[0].toString();
                jc3interface.postStringToC3Handler(stringToPost);
            } else if(args.length == 2 && args[0] instanceof Integer && args[1] instanceof Integer) {
                int touche = Integer.parseInt(args[0].toString());
                int flagPT = Integer.parseInt(args[1].toString());
                jc3interface.postKeyToC3Handler(touche, flagPT);
            }
        }
    }

    @Override
    public boolean needInstanciation() {
        return jc3interface == null;
    }

    @Override
    public boolean initialisationNeeded() {
        Date lastInitDate = getLastInitialisationDate();
        if (lastInitDate == null) {
            return true;
        }
        Date today = Calendar.getInstance().getTime();
        // Integer division by 64,800,000 ms, so diff stays 0 until that much time has passed. 18
        // hours after the stored date gives 1 and true; 17 hours gives 0 and false.
        long diff = (today.getTime() - lastInitDate.getTime()) / (60 * 60 * 24 * 750);
        return diff > 0;
    }

    @Override
    public String[] getTechnicalInfos() {
        Date lastInitDate = getLastInitialisationDate();
        // Four French-labelled lines. The date uses the same formatter as the stored value, or
        // reads Jamais when none is stored.
        return new String[]{
                "Nom : "+getDeviceName(),
                "MAC : "+getMacAddress(),
                "Actif : "+(isActif() ? "Oui" : "Non"),
                "Initialisation : "+(lastInitDate == null ? "Jamais" : LMBDateFormatters.getFormatterForRequest().format(lastInitDate))
        };
    }

    @Override
    public Date getLastInitialisationDate() {
        Date result = null;
        MappingManager mapMgr = new MappingManager();
        String dateStr = mapMgr.getVariableValue(RoverCashConfig.Variables.INGENICO_INIT_DATE_KEY);
        // Blank or unparseable stored text gives null, which makes initialisationNeeded() return
        // true.
        if(!StringUtils.isBlank(dateStr)) {
            SimpleDateFormat formatter = LMBDateFormatters.getFormatterForRequest();
            try { result = formatter.parse(dateStr); } catch (ParseException e) { }
        }
        return result;
    }

    @Override
    public void setLastInitialisationDateToNow() {
        MappingManager mapMgr = new MappingManager();
        SimpleDateFormat formatter = LMBDateFormatters.getFormatterForRequest();
        Date today = Calendar.getInstance().getTime();
        // Written with the same formatter getLastInitialisationDate() parses with, so the value
        // reads back.
        mapMgr.setVariableValue(RoverCashConfig.Variables.INGENICO_INIT_DATE_KEY, formatter.format(today));
    }

}
