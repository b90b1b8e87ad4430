/*
 * Copies bundled resources from the classpath folder /fr/zalritia/core/ingenico/ onto the file
 * system for the Ingenico C3 driver, and turns a payment result Intent into a map. Each generator
 * reads a resource stream, deletes any existing target file or else creates its parent folders,
 * and then writes the content. IOExceptions are logged and reported as a false return.
 * trimGIEForLeftGravity and cbTransactionResultToMap are separate text and Intent helpers that
 * share no state with the generators.
 */
package fr.zalritia.core.tp.ingenico;

import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import fr.zalritia.datas.LMBLog;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.util.HashMap;

import org.apache.commons.io.IOUtils;

public class IngenicoUtils {

    public static final String SETTINGS_INGENICO_BASE_FOLDER = "com.alnolix.c3driver";
    public static final String SETTINGS_ROVERCASH_ICMP_FILE = "iCMP.zip";
    public static final String SETTINGS_INGENICO_C3CONFIG_FOLDER = LmbJC3ApiInterface.SETTINGS_INGENICO_C3CONFIG_FOLDER;
    public static final String SETTINGS_INGENICO_C3CONFIG_FILE = "c3config";
    public static final String SETTINGS_INGENICO_PAIRED_DEVICE_FILENAME = "paired_device.txt";

    public static final String SETTINGS_ROVERCASH_C3CONFIG_FOLDER = "/fr/zalritia/core/ingenico/";
    public static final String SETTINGS_ROVERCASH_C3CONFIG_TESTFILE = "c3config";
    public static final String SETTINGS_ROVERCASH_C3CONFIG_PRODFILE = "c3config";

    /**
     * Copies the bundled iCMP.zip byte for byte into the C3 config folder. The flag reflects only
     * the outer try. A failed copy is logged inside and leaves done true, while failures creating,
     * opening or closing the file set it to false.
     */
    public static boolean generateICMPConfig() {
        boolean done = true;
        InputStream srcIn = IngenicoUtils.class.getResourceAsStream(SETTINGS_ROVERCASH_C3CONFIG_FOLDER + SETTINGS_ROVERCASH_ICMP_FILE);
        try {
            File newZipFile = new File(SETTINGS_INGENICO_C3CONFIG_FOLDER + File.separator + SETTINGS_ROVERCASH_ICMP_FILE);
            // An existing target is deleted before it is recreated. Parent folders are created
            // only when the file was absent, because an existing file means its folders already
            // exist.
            if (newZipFile.exists()) {
                newZipFile.delete();
            } else {
                newZipFile.getParentFile().mkdirs();
            }
            newZipFile.createNewFile();
            FileOutputStream out = new FileOutputStream(newZipFile);
            try {
                IOUtils.copy(srcIn, out);
            } catch (IOException e) {
                LMBLog.exception("Exception", e.getMessage(), e);
            } finally {
                if (srcIn != null) {
                    srcIn.close();
                }
                if (out != null) {
                    out.close();
                }
            }
        } catch (IOException e) {
            LMBLog.exception("Exception", e.getMessage(), e);
            done = false;
        }
        return done;
    }

    /**
     * Logs and then always takes the test-file path. The deprecated prod generator is never called
     * from here.
     */
    public static boolean generateC3ConfigFile() {
        LMBLog.i(IngenicoUtils.class.getSimpleName(), "Generating test c3config file...");
        return generateC3ConfigTestFile();
    }

    /**
     * Reads the whole resource as one string and writes it through a FileWriter, replacing the
     * c3config file. Any IOException from reading, creating or writing is logged and returns
     * false.
     */
    private static boolean generateC3ConfigTestFile() {
        boolean done = true;
        InputStream srcIn = IngenicoUtils.class.getResourceAsStream(SETTINGS_ROVERCASH_C3CONFIG_FOLDER + SETTINGS_ROVERCASH_C3CONFIG_TESTFILE);
        try {
            String fileContent = IOUtils.toString(srcIn);
            File newConfig = new File(SETTINGS_INGENICO_C3CONFIG_FOLDER + SETTINGS_INGENICO_C3CONFIG_FILE);
            if (newConfig.exists()) {
                newConfig.delete();
            } else {
                newConfig.getParentFile().mkdirs();
            }
            newConfig.createNewFile();
            Writer output = new BufferedWriter(new FileWriter(newConfig));
            output.write(fileContent);
            output.close();
        } catch (IOException e) {
            LMBLog.exception("Exception", e.getMessage(), e);
            done = false;
        }
        return done;
    }

    @Deprecated
    private static boolean generateC3ConfigProdFile() {
        boolean done = true;
        InputStream srcIn = IngenicoUtils.class.getResourceAsStream(SETTINGS_ROVERCASH_C3CONFIG_FOLDER + SETTINGS_ROVERCASH_C3CONFIG_PRODFILE);
        try {
            String fileContent = IOUtils.toString(srcIn);
            File newConfig = new File(SETTINGS_INGENICO_C3CONFIG_FOLDER + SETTINGS_INGENICO_C3CONFIG_FILE);
            if (newConfig.exists()) {
                newConfig.delete();
            } else {
                newConfig.getParentFile().mkdirs();
            }
            newConfig.createNewFile();
            Writer output = new BufferedWriter(new FileWriter(newConfig));
            output.write(fileContent);
            output.close();
        } catch (IOException e) {
            LMBLog.exception("Exception", e.getMessage(), e);
            done = false;
        }
        return done;
    }

    /**
     * Trims each line and right-pads it with spaces to at least 24 characters.
     */
    @Deprecated
    public static String trimGIEForLeftGravity(String sTicketA) {
        // split drops trailing empty strings, so trailing blank lines disappear. Because the loop
        // appends '\n' before each line, the result starts with a newline. For example, "  ab  "
        // becomes "\nab" followed by 22 spaces, and a line of 24 or more characters after trimming
        // is kept whole.
        String[] lines = sTicketA.split("\n");
        StringBuilder sTicketB = new StringBuilder();
        for (String line : lines) {
            line = line.trim();
            while (line.length() < 24) {
                line += " ";
            }
            sTicketB.append('\n');
            sTicketB.append(line);
        }
        return sTicketB.toString();
    }

    /**
     * Copies the jc3_ result extras into a map under ticket_-prefixed keys. It adds tpe_type 1 and
     * stores the caller's action_result_id as ticket_operation_ok_type. Missing string extras are
     * stored as null values rather than left out.
     */
    public static HashMap<String, Object> cbTransactionResultToMap(Intent data, int action_result_id) {
        Bundle datas = data.getExtras();
        String amount = datas.getString("jc3_operation_amount");
        String currency = datas.getString("jc3_operation_currency");
        String ticketNbr = datas.getString("jc3_operation_ticketnbr");
        String udata1 = datas.getString("jc3_operation_udata1");
        String udata2 = datas.getString("jc3_operation_udata2");
        String ticket_client = datas.getString("jc3_ticket_customer");
        byte[] signatureBin = datas.getByteArray("jc3_signature_bin");
        String signature = null;
        // The signature bytes become single-line Base64, since NO_WRAP adds no line breaks. With
        // no signature, "signature" maps to null.
        if (signatureBin != null) {
            signature = new String(Base64.encode(signatureBin, Base64.NO_WRAP));
        }
        HashMap<String, Object> extras = new HashMap<>(9);
        extras.put("tpe_type", 1);
        extras.put("ticket_client", ticket_client);
        extras.put("signature", signature);

        extras.put("ticket_operation_amt", amount);
        extras.put("ticket_currency", currency);
        extras.put("ticket_ticketnbr", ticketNbr);
        extras.put("ticket_udata1", udata1);
        extras.put("ticket_udata2", udata2);
        extras.put("ticket_operation_ok_type", action_result_id);
        return extras;
    }
}
