/*
 * Reads the amount, currency, customer ticket, ticket number, cancellation source and signature
 * bytes from a Sylavex result Intent. It packs them, with a fixed terminal type and the caller's
 * result id, into a flat ticket map.
 */
package fr.zalritia.core.tp.sylavex;

import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import java.util.HashMap;

public class SylavexUtils {

    /**
     * Converts the Sylavex result intent into the ticket map used by the caller. data must carry
     * extras. Any missing key yields a null value in the map.
     */
    public static HashMap<String, Object> cbTransactionResultToMap(final Intent data, int action_result_id){
        // A null Bundle here makes the first getString throw.
        Bundle bundle = data.getExtras();

        String amount = bundle.getString("sylavex_operation_amount");
        String currency = bundle.getString("sylavex_operation_currency");
        String ticketClient = bundle.getString("sylavex_ticket_customer");
        String transacId = bundle.getString("sylavex_ticketnbr");
        String cancellationSrc = bundle.getString("sylavex_cancellation_src");
        byte[] signatureBin = bundle.getByteArray("sylavex_signature_bin");
        String signature = null;
        if(signatureBin != null){
            // NO_WRAP yields one Base64 line with no line breaks. With no signature bytes the
            // value stays null.
            signature = new String(Base64.encode(signatureBin, Base64.NO_WRAP));
        }

        HashMap<String, Object> extras;
        extras = new HashMap<String, Object>(7);
        // The terminal type is always the constant 2.
        extras.put("tpe_type", 2);
        extras.put("ticket_client", ticketClient);
        extras.put("ticket_operation_amt", amount);
        // action_result_id is copied as given.
        extras.put("ticket_operation_ok_type", action_result_id);
        extras.put("ticket_currency", currency);
        extras.put("ticket_ticketnbr", transacId);
        // The cancellation source is stored under the generic key ticket_udata1.
        extras.put("ticket_udata1", cancellationSrc);
        extras.put("signature", signature);

        return extras;
    }

}
