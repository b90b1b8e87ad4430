/*
 * Records links between sales documents in three link tables: sale to sale, command to BLC, and
 * quote to command. Each nested class holds its table and column names plus a fixed link type id.
 * Its one static method saves either document whose key is still -1, inserts one row with both
 * keys, the type and the current time, then passes both documents to
 * DocumentUtils.manageLinkedDocuments. LMBBlc relies on the CommandeBlc names to look up and
 * delete its command link.
 */
package fr.zalritia.core.model.document;

import android.content.ContentValues;

import fr.zalritia.core.database.DatabaseMaster;
import fr.zalritia.core.database.LMBQueryExecutor;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.model.utils.DocumentUtils;

import java.util.Calendar;

public class DocLiaisons {

    /**
     * Sale-to-sale links: vente_emise is written as the source column and vente_recu as the
     * target.
     */
    public static class VenteVente{
        public static final String SQL_TABLE = "liaisons_ventes_ventes";
        public static final String ID_VENTE_SOURCE = "id_vente_source";
        public static final String ID_VENTE_CIBLE = "id_vente_cible";
        public static final String ID_LIAISON_TYPE = "id_liaison_type";
        public static final String DATE_CREATION = "date_creation";

        public static final int ID_LIAISON_TYPE_CONS = 1;

        /**
         * Both documents must be non-null. A key of -1 is treated as not yet saved, so the
         * document is saved first, and the keys read below come after that save.
         */
        public static void createRetourLiaisonBetween(LMBVente vente_emise, LMBVente vente_recu){
            if(vente_emise.getKeyValue() == -1){
                LMBQueryExecutor.saveInActiveDatabase(vente_emise);
            }
            if(vente_recu.getKeyValue() == -1){
                LMBQueryExecutor.saveInActiveDatabase(vente_recu);
            }
            ContentValues cv = new ContentValues();
            cv.put(ID_VENTE_SOURCE, vente_emise.getKeyValue());
            cv.put(ID_VENTE_CIBLE, vente_recu.getKeyValue());
            cv.put(ID_LIAISON_TYPE, ID_LIAISON_TYPE_CONS);
            // The creation date is the current device time, formatted with the formatter used for
            // request values.
            cv.put(DATE_CREATION, LMBDateFormatters.getFormatterForRequest().format(Calendar.getInstance().getTime()));
            // Each call inserts a new row, and nothing here looks for an existing link, so linking
            // the same pair twice stores two rows.
            DatabaseMaster.getInstance().getActiveDatabase().insert(SQL_TABLE, null, cv);

            // This runs only after the insert, so both documents are processed with the new link
            // row already in the table.
            DocumentUtils.manageLinkedDocuments(vente_emise);
            DocumentUtils.manageLinkedDocuments(vente_recu);
        }
    }

    /**
     * Command-to-BLC links of type 2. LMBBlc's getMetaLiaisons, hasRelatedCDC and getExtraDeletes
     * depend on this table and these column names.
     */
    public static class CommandeBlc{
        public static final String SQL_TABLE = "liaisons_commandes_blcs";
        public static final String ID_COMMANDE = "id_commande";
        public static final String ID_BLC = "id_blc";
        public static final String ID_LIAISON_TYPE = "id_liaison_type";
        public static final String DATE_CREATION = "date_creation";

        public static final int ID_LIAISON_TYPE_CONS = 2;

        /**
         * vente_emise is the command stored in id_commande, and vente_recu is the BLC stored in
         * id_blc. Saving, stamping and follow-up work as in VenteVente.
         */
        public static void createCDCBLCLiaisonBetween(LMBCommande vente_emise, LMBBlc vente_recu){
            if(vente_emise.getKeyValue() == -1){
                LMBQueryExecutor.saveInActiveDatabase(vente_emise);
            }
            if(vente_recu.getKeyValue() == -1){
                LMBQueryExecutor.saveInActiveDatabase(vente_recu);
            }
            ContentValues cv = new ContentValues();
            cv.put(ID_COMMANDE, vente_emise.getKeyValue());
            cv.put(ID_BLC, vente_recu.getKeyValue());
            cv.put(ID_LIAISON_TYPE, ID_LIAISON_TYPE_CONS);
            cv.put(DATE_CREATION, LMBDateFormatters.getFormatterForRequest().format(Calendar.getInstance().getTime()));
            DatabaseMaster.getInstance().getActiveDatabase().insert(SQL_TABLE, null, cv);

            DocumentUtils.manageLinkedDocuments(vente_emise);
            DocumentUtils.manageLinkedDocuments(vente_recu);
        }
    }

    public static class DevisCommande{
        public static final String SQL_TABLE = "liaisons_devis_commandes";
        public static final String ID_DEVIS = "id_devis";
        public static final String ID_COMMANDE = "id_commande";
        public static final String ID_LIAISON_TYPE = "id_liaison_type";
        public static final String DATE_CREATION = "date_creation";

        public static final int ID_LIAISON_TYPE_CONS = 3;

        /**
         * vente_emise is the quote written to id_devis, and vente_recu is the command written to
         * id_commande.
         */
        public static void createDevCDCLiaisonBetween(LMBDevis vente_emise, LMBCommande vente_recu){
            if(vente_emise.getKeyValue() == -1){
                LMBQueryExecutor.saveInActiveDatabase(vente_emise);
            }
            if(vente_recu.getKeyValue() == -1){
                LMBQueryExecutor.saveInActiveDatabase(vente_recu);
            }
            ContentValues cv = new ContentValues();
            cv.put(ID_DEVIS, vente_emise.getKeyValue());
            cv.put(ID_COMMANDE, vente_recu.getKeyValue());
            cv.put(ID_LIAISON_TYPE, ID_LIAISON_TYPE_CONS);
            cv.put(DATE_CREATION, LMBDateFormatters.getFormatterForRequest().format(Calendar.getInstance().getTime()));
            DatabaseMaster.getInstance().getActiveDatabase().insert(SQL_TABLE, null, cv);

            DocumentUtils.manageLinkedDocuments(vente_emise);
            DocumentUtils.manageLinkedDocuments(vente_recu);
        }
    }
}
