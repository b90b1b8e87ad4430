/*
 * Replaces known English JC3 error texts with French wording, matched by substring.
 */
package fr.zalritia.core.tp.ingenico;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class IngenicoTranslator {

    private static Map<String, String> COMMON_C3ERRORS = new HashMap<>();
    static {
        COMMON_C3ERRORS.put("Payment refused", "Paiement refusé");
        COMMON_C3ERRORS.put("Aborted by POS or terminal", "Transaction abandonnée");
        COMMON_C3ERRORS.put("Operation impossible", "Opération impossible");
        COMMON_C3ERRORS.put("Card mute", "Carte muette");
        COMMON_C3ERRORS.put("Card present", "Carte déjà présente dans le lecteur");
    }

    /**
     * Blank input, and text containing no key, are returned unchanged. Otherwise the whole text
     * becomes the first matching translation, so 'Payment refused 51' gives 'Paiement refusé'.
     * When several keys appear, HashMap iteration order decides which one wins.
     */
    public static String translate(String c3err){
        if(!StringUtils.isBlank(c3err)) {
            Set<String> keySet = COMMON_C3ERRORS.keySet();
            for (String s : keySet) {
                if (c3err.contains(s)) {
                    c3err = COMMON_C3ERRORS.get(s);
                    break;
                }
            }
        }
        return c3err;
    }
}
