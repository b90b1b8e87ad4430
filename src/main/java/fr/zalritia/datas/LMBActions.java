/*
 * Action names, intent extra keys and integer result codes are grouped per activity. Callers can
 * compare a returned result code against these values without mixing up codes from the ticket and
 * payment flows.
 */
package fr.zalritia.datas;

/**
 * Classe de regroupement des constantes faisant références aux différentes actions/activités/services Android.
 */
public class LMBActions {

    /**
     * Marked deprecated, so any remaining use of these service action names raises a compiler
     * warning.
     */
    @Deprecated
    public static final class Services {
        public static final String ACTION_SERVICE_ADMIN = "RoverCashServiceAdmin";
        public static final String ACTION_SERVICE_CATALOGUE = "RoverCashServiceCatalogue";
        public static final String ACTION_SERVICE_DOCUMENT = "RoverCashServiceDocument";
        public static final String ACTION_SERVICE_CLIENT = "RoverCashServiceClient";
    }

    public static final class TicketActivity {
        public static final String ACTION_ACTIVITY_DOC_REPRINT = "RoverCashDocReprint";
        public static final String ACTION_ACTIVITY_DOC_ACTION = "RoverCashDocAction";
        public static final String ACTION_ACTIVITY_DOC_EDITION = "RoverCashDocEdition";
        public static final String ACTION_ACTIVITY_DOC_RESEND = "RoverCashDocResend";
        public static final String ACTION_ACTIVITY_DOC_VALIDATION = "RoverCashDocValidation";

        /**
         * This holds the same key text as Encaissement.PARAM_DOCUMENT, so one extra name carries
         * the document to either activity.
         */
        public static final String PARAM_DOCUMENT = "param_document";
        public static final String PARAM_AUTO_VALIDATION = "param_auto_validation";

        /**
         * The result extra key differs from the one Encaissement uses, so the caller must read the
         * key that belongs to the activity it started.
         */
        public static final String RESULT_EXTRA_DOCUMENT = "activity_doc_result_document";

        /**
         * In decimal these codes are 384, 691, 999 and 31. They are distinct from each other and
         * from Activity.RESULT_OK (-1) and RESULT_CANCELED (0).
         */
        public static final int RESULT_ACTION_DONE = 384;
        public static final int RESULT_DOCUMENT_EDITED = 0x2b3;
        public static final int RESULT_DOCUMENT_VALIDATED = 0x3e7;
        public static final int RESULT_ABORTED = 0x1f;
    }

    public static final class Encaissement {
        public static final String ACTION_ACTIVITY_ENCAISSEMENT = "RoverCashEncaissement";

        public static final String PARAM_DOCUMENT = "param_document";

        public static final String RESULT_EXTRA_DOCUMENT = "encaissement_result_extra_document";

        /**
         * In decimal these are 983 and 614, distinct from the TicketActivity codes.
         */
        public static final int RESULT_ENCAISSEMENT_VALIDATED = 0x3d7;
        public static final int RESULT_ENCAISSEMENT_ABORTED = 0x266;
    }
}
