/*
 * Maps Sylavex ExtendedResult values to user-facing messages drawn from the app's string
 * resources. A static block runs once when the class loads and walks every constant of the enum.
 * Each listed constant gets its own resource text, and every other constant gets a generic text
 * tagged with its name. translate only reads that prebuilt map, so the messages are fixed from
 * first use and later resource changes are not picked up.
 */
package fr.zalritia.core.tp.sylavex;

import com.sylavex.mpos.model.ExtendedResult;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.R;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Cette classe s'occupe de traduire les erreurs renvoyees par les CB
 */

public class SylavexTranslator {

    /**
     * Filled only by the static block below and never changed afterwards. Keys are enum constants.
     */
    static private Map<ExtendedResult, String> COMMON_SYLAVEX_ERRORS = new HashMap<>();

    static {
        // Iterating values() gives an entry to every constant, including any the switch does not
        // name, through the default branch.
        for (ExtendedResult er : ExtendedResult.values()) {
            switch (er) {
                case SESSION_TIMEOUT:
                    // Resources are resolved during class initialisation, so CommonsCore must be
                    // able to supply strings before this class is first touched. A failure here
                    // would surface as a class initialisation error.
                    COMMON_SYLAVEX_ERRORS.put(er, CommonsCore.getResourceString(R.string.session_timeout));
                    break;

                case AUTHENTICATION_ERROR:
                    COMMON_SYLAVEX_ERRORS.put(er, CommonsCore.getResourceString(R.string.authentification_error));
                    break;

                case INCORRECT_PASSWORD:
                    COMMON_SYLAVEX_ERRORS.put(er, CommonsCore.getResourceString(R.string.incorrect_password));
                    break;

                case LOCKED_ACCOUNT:
                    COMMON_SYLAVEX_ERRORS.put(er, CommonsCore.getResourceString(R.string.locked_account));
                    break;

                case UNKNOWN_ACCOUNT:
                    COMMON_SYLAVEX_ERRORS.put(er, CommonsCore.getResourceString(R.string.unknown_account));
                    break;

                case NO_ACCESS:
                    COMMON_SYLAVEX_ERRORS.put(er, CommonsCore.getResourceString(R.string.no_access));
                    break;

                case SYS_UPDATE_NEEDED:
                    COMMON_SYLAVEX_ERRORS.put(er, CommonsCore.getResourceString(R.string.sys_update_needed));
                    break;

                case SYS_UNKNOWN:
                    COMMON_SYLAVEX_ERRORS.put(er, CommonsCore.getResourceString(R.string.sys_unknown));
                    break;

                // Informational outcomes such as SYS_NOTHING, SYS_ACCEPTED and SYS_CHANGES_DONE
                // also get their own text, so translate serves more than refusals.
                case SYS_NOTHING:
                    COMMON_SYLAVEX_ERRORS.put(er, CommonsCore.getResourceString(R.string.sys_nothing));
                    break;

                case SYS_ACCEPTED:
                    COMMON_SYLAVEX_ERRORS.put(er, CommonsCore.getResourceString(R.string.sys_accepted));
                    break;

                case SYS_REFUSED:
                    COMMON_SYLAVEX_ERRORS.put(er, CommonsCore.getResourceString(R.string.sys_refused));
                    break;

                case SYS_ERROR:
                    COMMON_SYLAVEX_ERRORS.put(er, CommonsCore.getResourceString(R.string.sys_error));
                    break;

                case SYS_FATAL:
                    COMMON_SYLAVEX_ERRORS.put(er, CommonsCore.getResourceString(R.string.sys_fatal));
                    break;

                case SYS_MANDATORY_PARAMETER_MISSING:
                    COMMON_SYLAVEX_ERRORS.put(er, CommonsCore.getResourceString(R.string.sys_mandatory_parameter_missing));
                    break;

                case SYS_BAD_REQUEST:
                    COMMON_SYLAVEX_ERRORS.put(er, CommonsCore.getResourceString(R.string.sys_bad_request));
                    break;

                case SYS_CHANGES_DONE:
                    COMMON_SYLAVEX_ERRORS.put(er, CommonsCore.getResourceString(R.string.sys_changes_done));
                    break;

                // The labels mix upper-case and camel-case names. Each must match an
                // ExtendedResult constant exactly, or the switch does not compile.
                case AcceptedOffline:
                    COMMON_SYLAVEX_ERRORS.put(er, CommonsCore.getResourceString(R.string.accepted_offline));
                    break;

                case AcceptedOnline:
                    COMMON_SYLAVEX_ERRORS.put(er, CommonsCore.getResourceString(R.string.accepted_online));
                    break;

                case CurrencyNotManaged:
                    COMMON_SYLAVEX_ERRORS.put(er, CommonsCore.getResourceString(R.string.currency_not_managed));
                    break;

                case ContextError:
                    COMMON_SYLAVEX_ERRORS.put(er, CommonsCore.getResourceString(R.string.context_error));
                    break;

                case TransactionNotAllowed:
                    COMMON_SYLAVEX_ERRORS.put(er, CommonsCore.getResourceString(R.string.transaction_not_allowed));
                    break;

                // Card-number checks get separate texts: PAN length, Luhn key and validity end
                // date.
                case PanLengthIncorrect:
                    COMMON_SYLAVEX_ERRORS.put(er, CommonsCore.getResourceString(R.string.pan_length_incorrect));
                    break;

                case LuhnKeyIncorrect:
                    COMMON_SYLAVEX_ERRORS.put(er, CommonsCore.getResourceString(R.string.luhn_key_incorrect));
                    break;

                case EndOfValidityError:
                    COMMON_SYLAVEX_ERRORS.put(er, CommonsCore.getResourceString(R.string.end_of_validity_error));
                    break;

                case BinForbidden:
                    COMMON_SYLAVEX_ERRORS.put(er, CommonsCore.getResourceString(R.string.bin_forbidden));
                    break;

                case BinRefused:
                    COMMON_SYLAVEX_ERRORS.put(er, CommonsCore.getResourceString(R.string.bin_refused));
                    break;

                case CardForbidden:
                    COMMON_SYLAVEX_ERRORS.put(er, CommonsCore.getResourceString(R.string.card_forbidden));
                    break;

                case CardRefused:
                    COMMON_SYLAVEX_ERRORS.put(er, CommonsCore.getResourceString(R.string.card_refused));
                    break;

                case AuthorizationIncident:
                    COMMON_SYLAVEX_ERRORS.put(er, CommonsCore.getResourceString(R.string.authorization_incident));
                    break;

                case AuthorizationRefused:
                    COMMON_SYLAVEX_ERRORS.put(er, CommonsCore.getResourceString(R.string.authorization_refused));
                    break;

                case AuthorizationForbidden:
                    COMMON_SYLAVEX_ERRORS.put(er, CommonsCore.getResourceString(R.string.authorization_forbidden));
                    break;

                // The amount bounds get their own messages, separate from the authorization
                // refusals above.
                case AMOUNT_TOO_HIGH:
                    COMMON_SYLAVEX_ERRORS.put(er, CommonsCore.getResourceString(R.string.amount_too_high));
                    break;

                case AMOUNT_TOO_LOW:
                    COMMON_SYLAVEX_ERRORS.put(er, CommonsCore.getResourceString(R.string.amount_too_low));
                    break;

                case TrsToReverseNotFound:
                    COMMON_SYLAVEX_ERRORS.put(er, CommonsCore.getResourceString(R.string.trs_to_reverse_not_found));
                    break;

                case TrsAlreadyVoided:
                    COMMON_SYLAVEX_ERRORS.put(er, CommonsCore.getResourceString(R.string.trs_already_voided));
                    break;

                case EffectiveDateNotReached:
                    COMMON_SYLAVEX_ERRORS.put(er, CommonsCore.getResourceString(R.string.effective_date_not_reached));
                    break;

                case NEPSA_TIMEOUT_ON_COMPLETION:
                    COMMON_SYLAVEX_ERRORS.put(er, CommonsCore.getResourceString(R.string.nepsa_timeout_on_completion));
                    break;

                // Any constant not listed above, say FOO, maps to the sylavex_default text
                // followed by " (FOO)". The name comes from the enum's toString.
                default:
                    COMMON_SYLAVEX_ERRORS.put(er, CommonsCore.getResourceString(R.string.sylavex_default) + " (" + er.toString() + ")");
                    break;
            }
        }
    }

    /**
     * A null result returns an empty string. Any other value returns the text built at class load.
     */
    static public String translate(ExtendedResult extendedResult) {
        if (extendedResult != null) {
            Set<ExtendedResult> keys = COMMON_SYLAVEX_ERRORS.keySet();
            // Enum constants are singletons, so the == check matches the same key a map get would
            // find. The scan is linear over all keys.
            for (ExtendedResult key : keys) {
                if (extendedResult == key) {
                    return COMMON_SYLAVEX_ERRORS.get(key);
                }
            }
            // Used when no entry exists for the value: the raw constant name is returned.
            return extendedResult.name();
        }

        // Callers get "" rather than null for a null input.
        return "";
    }

}
