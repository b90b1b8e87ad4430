/*
 * Helpers that turn server JSON into model objects. jsonToMap copies a flat JSON object into a map
 * for an entity's datas. DocumentUtils reads a document's payments from detail_reglements and its
 * lines from contenu. parseDocLines picks a line parser for each entry from type_of_line and the
 * document's class, and each parser builds a throwaway LMBArticle from the line's prices so the
 * line and its discount can be created. Failures are logged through LMBLog and mostly turn into a
 * skipped line, an empty list or a default object rather than an exception.
 */
package fr.zalritia.core.factory;

import fr.zalritia.core.model.LMBArticle;
import fr.zalritia.core.model.LMBPayments;
import fr.zalritia.core.model.document.LMBCommande;
import fr.zalritia.core.model.document.LMBDevis;
import fr.zalritia.datas.LMBLog;
import fr.zalritia.datas.model.LMBRemise;
import fr.zalritia.datas.model.document.LMBDocLine;
import fr.zalritia.datas.model.document.LMBDocLineCdc;
import fr.zalritia.datas.model.document.LMBDocLineInfo;
import fr.zalritia.datas.model.document.LMBDocLineStandard;
import fr.zalritia.datas.model.document.LMDocument;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FactoryUtils {

    /**
     * Copies every top-level key with its raw value, so nested objects and arrays stay as
     * JSONObject and JSONArray, and JSON nulls stay as JSONObject.NULL. A key whose get fails is
     * dropped without a log.
     */
    public static HashMap<String, Object> jsonToMap(JSONObject jobject) {
        HashMap<String, Object> datas = new HashMap<>(jobject.length());
        Iterator<?> keys = jobject.keys();

        while (keys.hasNext()) {
            String key = keys.next().toString();
            try {
                datas.put(key, jobject.get(key));
            } catch (JSONException ignored) {
            }
        }

        return datas;
    }

    public static class DocumentUtils {

        /**
         * The detail_reglements array is passed to LMBPayments.fromJSON as its JSON text, together
         * with -16L. A missing or non-array key is logged and gives a new LMBPayments bound to the
         * document instead.
         */
        public static LMBPayments parsePaymentsFrom(LMDocument pLMDocument, JSONObject jobject) {
            LMBPayments lmbPayments;
            try {
                lmbPayments = LMBPayments.fromJSON(pLMDocument, jobject.getJSONArray("detail_reglements").toString(), -16L);
            } catch (JSONException e) {
                LMBLog.exception(DocumentUtils.class.getSimpleName(), e.getMessage(), e);
                lmbPayments = new LMBPayments(pLMDocument);
            }
            return lmbPayments;
        }


        /**
         * Entries that aren't objects or lack type_of_line are logged and skipped. Type values are
         * matched ignoring case, and values other than information and article add nothing. An
         * article line is only built for an LMBDevis or an LMBCommande, so article lines of other
         * document classes are dropped. A parser that hits a JSONException returns null, and that
         * null is added to the list as it is.
         */
        public static List<LMBDocLine> parseDocLines(LMDocument pLMDocument, JSONObject jobject) {
            List<LMBDocLine> lines = new ArrayList<>(0);
            JSONArray jsonLines;

            try {
                jsonLines = jobject.getJSONArray("contenu");
            } catch (JSONException e) {
                LMBLog.exception(DocumentUtils.class.getSimpleName(), e.getMessage(), e);
                // A missing contenu gives an empty list, not null.
                return new ArrayList<>(0);
            }

            final int length = jsonLines.length();
            for (int i = 0; i < length; i++) {
                JSONObject tmp;
                String type_of_line;

                try {
                    tmp = jsonLines.getJSONObject(i);
                    type_of_line = tmp.getString("type_of_line");
                } catch (JSONException e) {
                    LMBLog.exception(DocumentUtils.class.getSimpleName(), e.getMessage(), e);
                    continue;
                }

                //La ligne est une information de type texte libre
                if (StringUtils.equalsIgnoreCase(type_of_line, "information")) {
                    lines.add(parseDocLineInfo(tmp));
                }
                //La ligne est une ligne article
                else if (StringUtils.equalsIgnoreCase(type_of_line, "article")) {

                    // -1 marks an article line without an id, when id_article is absent or JSON
                    // null. A value that can't be read as a long skips the whole line.
                    long id_article = -1;
                    try {
                        if(!tmp.isNull("id_article"))
                            id_article = tmp.getLong("id_article");
                    } catch (JSONException e) {
                        LMBLog.exception(DocumentUtils.class.getSimpleName(), e.getMessage(), e);
                        continue;
                    }

                    //On vérifie que l'on créé la bonne ligne de document en fonction du type de document
                    if (pLMDocument instanceof LMBDevis) {
                        lines.add(parseDocLineAsStandard(tmp, id_article));
                    } else if (pLMDocument instanceof LMBCommande) {
                        lines.add(parseDocLineForCdc(tmp, id_article));
                    }
                }
            }
            return lines;
        }

        /**
         * Every field but detail_remises must be present, otherwise it logs and returns null. Only
         * JSONException is caught, so a qte or price string that isn't a number escapes to the
         * caller as NumberFormatException.
         */
        private static LMBDocLineStandard parseDocLineAsStandard(JSONObject tmp, long id_article) {
            JSONArray detail_remises;
            String lib;
            float qte;
            String com;
            BigDecimal pa_ht;
            BigDecimal pa_ttc;
            BigDecimal pu_ht;
            BigDecimal pu_ttc;
            String liste_taxe_vente;

            try {
                if (tmp.isNull("detail_remises")) {
                    detail_remises = null;
                } else {
                    detail_remises = tmp.getJSONArray("detail_remises");
                }
                lib = tmp.getString("lib");
                qte = Float.parseFloat(tmp.getString("qte"));
                com = tmp.getString("commentaire");
                pa_ht = new BigDecimal(tmp.getString("montant_achat_ht")); //on stocke le PA du total de la ligne. et pas le PA au détail !
                pa_ttc = new BigDecimal(tmp.getString("montant_achat_ttc")); //on stocke le PA du total de la ligne. et pas le PA au détail !
                pu_ht = new BigDecimal(tmp.getString("pu_ht"));
                pu_ttc = new BigDecimal(tmp.getString("pu_ttc"));
                liste_taxe_vente = tmp.getJSONArray("detail_taxes").toString();

            } catch (JSONException e) {
                LMBLog.exception(DocumentUtils.class.getSimpleName(), e.getMessage(), e);
                return null;
            }

            // new BigDecimal(float) keeps the float's exact binary value, e.g. qte 0.1 becomes
            // 0.100000001490116119384765625. A zero quantity sets both purchase prices to zero
            // instead of dividing by zero.
            BigDecimal quantityBigDecimal = new BigDecimal(qte);
            boolean qtyEstZero = quantityBigDecimal.compareTo(BigDecimal.ZERO) == 0;

            LMBArticle article = new LMBArticle();
            article.setKeyValue(id_article);
            article.setData("lib", lib);
            // pa_ht is divided keeping its own scale, while pa_ttc is forced to 2 decimals. For
            // example, pa_ht "12.50" over qte 4 gives 3.13 (3.125 rounded half up), but pa_ht "10"
            // over qte 3 gives 3, since its scale is 0.
            article.setData("pa_ht", qtyEstZero ? BigDecimal.ZERO : pa_ht.divide(quantityBigDecimal, RoundingMode.HALF_UP));
            article.setData("pa_ttc", qtyEstZero ? BigDecimal.ZERO : pa_ttc.divide(new BigDecimal(qte), 2, RoundingMode.HALF_UP));
            article.setData("pu_ht", pu_ht);
            // Only the stored pu_ttc is rounded to 2 places; the unrounded value goes to the
            // discount and to the line.
            article.setData("pu_ttc", pu_ttc.setScale(2, RoundingMode.HALF_UP));
            article.setData("liste_taxes_vente", liste_taxe_vente);

            LMBRemise remise;
            // Only the first discount entry is read. isNull(0) is also true for an empty array, so
            // a line with no discounts gets LMBRemise.ZERO.
            if (detail_remises == null || detail_remises.isNull(0)) {
                remise = LMBRemise.ZERO;
            } else {
                try {
                    double montant_ttc_double = detail_remises.getJSONObject(0).getDouble("montant_ttc");
                    // montant_ttc is spread per unit: 6.00 over qte 3 gives 2.0. A zero quantity
                    // divides by 1, so the whole amount is kept.
                    BigDecimal montant_remise_ttc = new BigDecimal(montant_ttc_double / (qte == 0 ? 1 : qte));
                    remise = new LMBRemise(article, pu_ttc, qte, montant_remise_ttc, false);
                } catch (JSONException e) {
                    LMBLog.exception("JSONException", e.getMessage(), e);
                    remise = LMBRemise.ZERO;
                }
            }
            LMBDocLineStandard line = new LMBDocLineStandard(article, pu_ttc, qte, remise, com, article.getTaxes());
            return line;
        }

        /**
         * Follows the same steps as parseDocLineAsStandard, with qte_livree also required and
         * parsed from a string. The line is built with the delivered quantity and without a tax
         * list.
         */
        private static LMBDocLineCdc parseDocLineForCdc(JSONObject tmp, long id_article) {
            JSONArray detail_remises;
            String lib;
            float qte;
            float qte_livree;
            String com;
            BigDecimal pa_ht;
            BigDecimal pa_ttc;
            BigDecimal pu_ht;
            BigDecimal pu_ttc;
            String liste_taxe_vente;

            try {
                if (tmp.isNull("detail_remises")) {
                    detail_remises = null;
                } else {
                    detail_remises = tmp.getJSONArray("detail_remises");
                }
                lib = tmp.getString("lib");
                qte = Float.parseFloat(tmp.getString("qte"));
                qte_livree = Float.parseFloat(tmp.getString("qte_livree"));
                com = tmp.getString("commentaire");
                pa_ht = new BigDecimal(tmp.getString("montant_achat_ht")); //on stocke le PA du total de la ligne. et pas le PA au détail !
                pa_ttc = new BigDecimal(tmp.getString("montant_achat_ttc")); //on stocke le PA du total de la ligne. et pas le PA au détail !
                pu_ht = new BigDecimal(tmp.getString("pu_ht"));
                pu_ttc = new BigDecimal(tmp.getString("pu_ttc"));
                liste_taxe_vente = tmp.getJSONArray("detail_taxes").toString();

            } catch (JSONException e) {
                LMBLog.exception(DocumentUtils.class.getSimpleName(), e.getMessage(), e);
                return null;
            }

            BigDecimal quantityBigDecimal = new BigDecimal(qte);
            boolean qtyEstZero = quantityBigDecimal.compareTo(BigDecimal.ZERO) == 0;

            LMBArticle article = new LMBArticle();
            article.setKeyValue(id_article);
            article.setData("lib", lib);
            article.setData("pa_ht", qtyEstZero ? BigDecimal.ZERO : pa_ht.divide(new BigDecimal(qte), RoundingMode.HALF_UP));
            article.setData("pa_ttc", qtyEstZero ? BigDecimal.ZERO : pa_ttc.divide(new BigDecimal(qte), 2, RoundingMode.HALF_UP));
            article.setData("pu_ht", pu_ht);
            article.setData("pu_ttc", pu_ttc.setScale(2, RoundingMode.HALF_UP));
            article.setData("liste_taxes_vente", liste_taxe_vente);

            LMBRemise remise;
            if (detail_remises == null || detail_remises.isNull(0)) {
                remise = LMBRemise.ZERO;
            } else {
                try {
                    double montant_ttc_double = detail_remises.getJSONObject(0).getDouble("montant_ttc");
                    BigDecimal montant_remise_ttc = new BigDecimal(montant_ttc_double / (qte == 0 ? 1 : qte));
                    remise = new LMBRemise(article, pu_ttc, qte, montant_remise_ttc, false);
                } catch (JSONException e) {
                    LMBLog.exception("JSONException", e.getMessage(), e);
                    remise = LMBRemise.ZERO;
                }
            }
            return new LMBDocLineCdc(article, pu_ttc, qte, qte_livree, remise, com);
        }

        /**
         * Never returns null. A missing field is logged; a field read before the failure is kept
         * while the rest stay empty, e.g. info present and commentaire missing gives that info
         * with an empty commentaire.
         */
        private static LMBDocLineInfo parseDocLineInfo(JSONObject jobject) {
            String texte = "";
            String commentaire = "";
            try {
                texte = jobject.getString("info");
                commentaire = jobject.getString("commentaire");
            } catch (JSONException e) {
                LMBLog.exception(DocumentUtils.class.getSimpleName(), e.getMessage(), e);
            }
            return new LMBDocLineInfo(texte, commentaire);
        }
    }
}
