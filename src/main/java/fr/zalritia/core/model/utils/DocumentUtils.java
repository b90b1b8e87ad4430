package fr.zalritia.core.model.utils;

import android.content.Context;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.R;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.database.LMBQueryExecutor;
import fr.zalritia.core.database.MetaFront;
import fr.zalritia.core.database.query.LMBSelect;
import fr.zalritia.core.database.query.LMBSelectById;
import fr.zalritia.core.database.query.LMBSelectByIds;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.holder.CurrentDocumentHolder;
import fr.zalritia.core.internal.RoverCashMessageService;
import fr.zalritia.core.model.LMBArticle;
import fr.zalritia.core.model.LMBClient;
import fr.zalritia.core.model.LMBClientAvoir;
import fr.zalritia.core.model.LMBEvent;
import fr.zalritia.core.model.LMBVendeur;
import fr.zalritia.core.model.document.DocLiaisons;
import fr.zalritia.core.model.document.LMBBlc;
import fr.zalritia.core.model.document.LMBCommande;
import fr.zalritia.core.model.document.LMBDevis;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.core.model.payment.LMBAvoir;
import fr.zalritia.core.ui.Selectable;
import fr.zalritia.datas.LMBLog;
import fr.zalritia.datas.holder.ListClientsHolder;
import fr.zalritia.datas.holder.ListVendeursHolder;
import fr.zalritia.datas.model.LMBPair;
import fr.zalritia.datas.model.LMClient;
import fr.zalritia.datas.model.document.LMBDocLine;
import fr.zalritia.datas.model.document.LMBDocLineInfo;
import fr.zalritia.datas.model.document.LMBDocLineStandard;
import fr.zalritia.datas.model.document.LMBlc;
import fr.zalritia.datas.model.document.LMDocument;
import fr.zalritia.datas.profile.LMBProfile;
import fr.zalritia.datas.profile.RoverCashProfile;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 *
 * @brief Procure un certain nombre de méthodes utiles pour le chargement des objets LMDocument et la gestion des actions sur ces derniers.
 *
 */
public class DocumentUtils {

    /***********************************************************************************************
     * CONSTANTS
     */
    public final static int NO_ACTION_ID = -1;
    /**
     * These ids are what applyActionForDocument switches on, so each must stay unique and match
     * its Selectable.
     */
    private final static int DEVIS_REFUSE_ID = 77;
    private final static int DEVIS_ACCEPT_AND_DO_CDC_ID = 78;
    private final static int DEVIS_ACCEPTED_DO_CDC_ID = 79;
    private final static int COMMANDE_VALID_ID = 99;
    private final static int COMMANDE_LIVRER_ID = 96;
    private final static int COMMANDE_LIVRER_RELIQUAT_ID = 97;
    private final static int VENTE_RETOUR_ID = 100;
    private final static int VENTE_REPAY_ID = 101;
    private final static int BLC_READY_ID = 200;
    private final static int BLC_DELIVERED_ID = 201;
    private final static int BLC_CANCEL_ID = 202;
    private final static int BLC_REPAY_ID = 203;

    /***********************************************************************************************
     * ACTIONS
     */
    private final static Selectable NO_ACTION = new Selectable() {
        @Override
        public long getId() {
            // Callers compare against this public id to detect that no action was chosen.
            return NO_ACTION_ID;
        }

        @Override
        public String getLabel() {
            // Each label is read from resources on every call, not cached, so it follows the
            // current resources.
            return CommonsCore.getResourceString(R.string.no_action);
        }
    };
    private final static Selectable DEVIS_REFUSE = new Selectable() {
        @Override
        public long getId() {
            return DEVIS_REFUSE_ID;
        }

        @Override
        public String getLabel() {
            return CommonsCore.getResourceString(R.string.devis_refuse);
        }
    };
    private final static Selectable DEVIS_ACCEPT_AND_DO_CDC = new Selectable() {
        @Override
        public long getId() {
            return DEVIS_ACCEPT_AND_DO_CDC_ID;
        }

        @Override
        public String getLabel() {
            return CommonsCore.getResourceString(R.string.devis_accept_and_do_cdc);
        }
    };
    private final static Selectable DEVIS_ACCEPTED_DO_CDC = new Selectable() {
        @Override
        public long getId() {
            return DEVIS_ACCEPTED_DO_CDC_ID;
        }

        @Override
        public String getLabel() {
            return CommonsCore.getResourceString(R.string.devis_accepted_do_cdc);
        }
    };
    private final static Selectable COMMANDE_VALID = new Selectable() {
        @Override
        public long getId() {
            return COMMANDE_VALID_ID;
        }

        @Override
        public String getLabel() {
            return CommonsCore.getResourceString(R.string.commande_valid);
        }
    };
    private final static Selectable COMMANDE_LIVRER = new Selectable() {
        @Override
        public long getId() {
            return COMMANDE_LIVRER_ID;
        }

        @Override
        public String getLabel() {
            return CommonsCore.getResourceString(R.string.commande_want_deliver);
        }
    };
    private final static Selectable COMMANDE_LIVRER_RELIQUAT = new Selectable() {
        @Override
        public long getId() {
            return COMMANDE_LIVRER_RELIQUAT_ID;
        }

        @Override
        public String getLabel() {
            return CommonsCore.getResourceString(R.string.commande_want_deliver_reliquat);
        }
    };
    private final static Selectable VENTE_REPAY = new Selectable() {
        @Override
        public long getId() {
            return VENTE_REPAY_ID;
        }

        @Override
        public String getLabel() {
            return CommonsCore.getResourceString(R.string.vente_repay);
        }
    };
    private final static Selectable VENTE_RETOUR = new Selectable() {
        @Override
        public long getId() {
            return VENTE_RETOUR_ID;
        }

        @Override
        public String getLabel() {
            return CommonsCore.getResourceString(R.string.vente_retour);
        }
    };
    private final static Selectable BLC_REPAY = new Selectable() {
        @Override
        public long getId() {
            return BLC_REPAY_ID;
        }

        @Override
        public String getLabel() {
            return CommonsCore.getResourceString(R.string.blc_repay);
        }
    };
    private final static Selectable BLC_READY = new Selectable() {
        @Override
        public long getId() {
            return BLC_READY_ID;
        }

        @Override
        public String getLabel() {
            return CommonsCore.getResourceString(R.string.blc_ready);
        }
    };
    private final static Selectable BLC_DELIVERED = new Selectable() {
        @Override
        public long getId() {
            return BLC_DELIVERED_ID;
        }

        @Override
        public String getLabel() {
            return CommonsCore.getResourceString(R.string.blc_delivered);
        }
    };

    private final static Selectable BLC_CANCEL = new Selectable() {
        @Override
        public long getId() {
            return BLC_CANCEL_ID;
        }

        @Override
        public String getLabel() {
            return CommonsCore.getResourceString(R.string.blc_cancel);
        }
    };

    /***********************************************************************************************
     * DOCUMENTS
     */

    /***********************************************************************************************
     *
     * @brief Prends le document passé en paramètre et vient développer toutes les lignes de document
     * ainsi que ses documents liés.
     *
     * @param document
     */
    public static void onDocumentLoadedFromDatabase(LMDocument document) {
        long id_client = document.getDataAsLong("id_client");
        // An id of -1 means no client, and the counter client is used. If a real id finds no row,
        // the client is left as it was.
        if (id_client != -1) {
            LMBSelect client = new LMBSelectById(null, LMBClient.class, id_client);
            HashMap<String, Object> datas_client = LMBQueryExecutor.rawSelectById(client.toSqliteRequest());
            if (datas_client != null && !datas_client.isEmpty()) {
                document.setClient(new LMBClient(datas_client));
            }
        } else {
            document.setClient(ListClientsHolder.CLIENT_COMPTOIR);
        }

        long id_vendeur = document.getDataAsLong("id_vendeur");
        // Same rule as for the client: -1 gives the system vendeur, and a missing row leaves the
        // vendeur unchanged.
        if (id_vendeur != -1) {
            LMBSelect vendeur = new LMBSelectById(null, LMBVendeur.class, id_vendeur);
            HashMap<String, Object> datas_vendeur = LMBQueryExecutor.rawSelectById(vendeur.toSqliteRequest());
            if (datas_vendeur != null && !datas_vendeur.isEmpty()) {
                document.setVendeur(new LMBVendeur(datas_vendeur));
            }
        } else{
            document.setVendeur(ListVendeursHolder.VENDEUR_SYSTEM);
        }

        // Parsing de date
        try {
            // On a parse failure the error is logged and the creation date keeps its previous
            // value; loading goes on.
            document.setCreationDate(LMBDateFormatters.getFormatterForRequest().parse(document.getDataAsString("date_saisie")));
        } catch (ParseException e) {
            LMBLog.exception(LMDocument.class.getSimpleName(), e.getMessage(), e);
        }

        // Récupération des articles
        List<LMBDocLineStandard> docLineStandards = DocumentUtils.selectDocLinesWithArticles(document);
        // Récupération des docs line with infos.
        List<LMBDocLineInfo> docLineInfos = DocumentUtils.selectDocLinesWithInfo(document);
        // Lines must be set before the liaisons are handled, because the liaisons are loaded
        // afterwards from the same document.
        document.setDocLines(DocumentUtils.mergeDocLinesStdAndInfos(docLineStandards, docLineInfos));

        // Récupérer les docs liés.
        manageLinkedDocuments(document);
    }

    /***********************************************************************************************
     *
     * @brief Vient charger les documents liés et les injecter dans la structure de données du document.
     *
     * @param document
     */
    public static void manageLinkedDocuments(LMDocument document) {
        List<LMDocument.MetaLiaison> metaLiaisons = document.getMetaLiaisons();
        // The size is read once, so liaisons added to this list during the loop are not visited.
        int size = metaLiaisons.size();

        for (int i = 0; i < size; i++) {
            LMDocument.MetaLiaison metaLiaison = metaLiaisons.get(i);

            if (metaLiaison instanceof LMDocument.MetaLiaisonUnitary) {
                loadUnitaryMetaLiaison(document, (LMDocument.MetaLiaisonUnitary) metaLiaison);
            } else if (metaLiaison instanceof LMDocument.MetaLiaisonMultiple) {
                loadMultipleMetaLiaison(document, (LMDocument.MetaLiaisonMultiple) metaLiaison);
            }

            // Only liaisons for which a linked document was injected are added to the document's
            // liaisons.
            if (metaLiaison.hasResult()) {
                document.getDocLiaisons().add(metaLiaison);
            }
        }
    }

    /***********************************************************************************************
     *
     * @brief Gère le cas d'une liaison lié à un document par un seul documents liés.
     * Procure un document vierge du bon type, charge ses infos et l'inject dans la meta liaison.
     *
     * @param document
     * @param metaLiaisonUnitary
     */
    private static void loadUnitaryMetaLiaison(LMDocument document, LMDocument.MetaLiaisonUnitary metaLiaisonUnitary) {
        String unitaryLiaisonRequest = generateMetaLiaisonRequest(document, metaLiaisonUnitary);
        Map<String, Object> result = LMBQueryExecutor.rawSelectById(unitaryLiaisonRequest);

        if (result != null) {
            try {
                // A missing column reads as "null" and throws NumberFormatException. The catch
                // then logs it, and this liaison gets no linked document.
                long linkedDocId = Long.parseLong(String.valueOf(result.get(metaLiaisonUnitary.targetKeyName)));
                long idLiaisonType = Long.parseLong(String.valueOf(result.get("id_liaison_type")));
                loadUnitaryLinkedDocument(document, metaLiaisonUnitary, linkedDocId, idLiaisonType);
            } catch (NumberFormatException e) {
                LMBLog.exception("NumberFormatException", e.getMessage(), e);
            }
        }
    }

    /***********************************************************************************************
     *
     * @brief Charger la ressource en base de données, instancie le document et le passe à la meta liaison.
     *
     * @param document
     * @param metaLiaisonUnitary
     * @param linkedDocId
     * @param idLiaisonType
     */
    private static void loadUnitaryLinkedDocument(LMDocument document, LMDocument.MetaLiaisonUnitary metaLiaisonUnitary, long linkedDocId, long idLiaisonType) {
        LMBSelect selectLinkedDoc = new LMBSelectById(null, metaLiaisonUnitary.meta, linkedDocId);
        HashMap<String, Object> result = LMBQueryExecutor.rawSelectById(selectLinkedDoc.toSqliteRequest());

        if (result != null) {
            LMDocument doc = instantiate(metaLiaisonUnitary.meta);
            // The linked document gets only its row data and lines. Its client, vendeur, date and
            // own liaisons are not loaded, so loading stops one level deep.
            doc.setDatas(result);
            List<LMBDocLineStandard> docLineStandards = DocumentUtils.selectDocLinesWithArticles(doc);
            List<LMBDocLineInfo> docLineInfos = DocumentUtils.selectDocLinesWithInfo(doc);
            doc.setDocLines(DocumentUtils.mergeDocLinesStdAndInfos(docLineStandards, docLineInfos));
            metaLiaisonUnitary.inject(doc, idLiaisonType);
        }
    }

    /***********************************************************************************************
     *
     * @brief Permet de générer une requête sur les doc liaison en fonction d'une liaison donnée.
     *
     * @param document
     * @param metaLiaison
     * @return
     */
    private static String generateMetaLiaisonRequest(LMDocument document, LMDocument.MetaLiaison metaLiaison) {
        // Example: with liaisonTable T, targetKeyName tgt, sourceKeyName src and key value 42,
        // this builds "select T.tgt, T.id_liaison_type from T where T.src=42". The key is
        // concatenated as a number with no quoting.
        return "select " +
                metaLiaison.liaisonTable + "." + metaLiaison.targetKeyName +
                ", " + metaLiaison.liaisonTable + ".id_liaison_type" +
                " from " +
                metaLiaison.liaisonTable +
                " where " +
                metaLiaison.liaisonTable + "." + metaLiaison.sourceKeyName + "=" +
                document.getKeyValue();
    }

    /***********************************************************************************************
     *
     * @brief Gère le cas d'une liaison multiple. Cela signifie que le doc source est lié à plusieurs
     * documents.
     * Charge les documents liés.
     *
     * @param document
     * @param metaLiaisonMultiple
     */
    private static void loadMultipleMetaLiaison(LMDocument document, LMDocument.MetaLiaisonMultiple metaLiaisonMultiple) {
        String multipleLiaisonRequest = generateMetaLiaisonRequest(document, metaLiaisonMultiple);
        List<HashMap<String, Object>> result = LMBQueryExecutor.rawSelect(multipleLiaisonRequest);
        int size = result.size();
        List<Long> docIds = new ArrayList<>(result.size());
        Map<Long, Long> docIdsLiaisonIds = new HashMap<>(result.size());

        // An empty result loads nothing and leaves the liaison without a result.
        if (!result.isEmpty()) {
            for (int i = 0; i < size; i++) {
                Map<String, Object> item = result.get(i);

                try {
                    // A row whose ids do not parse is logged and skipped; the other rows are still
                    // loaded.
                    long linkedDocId = Long.parseLong(String.valueOf(item.get(metaLiaisonMultiple.targetKeyName)));
                    long idLiaisonType = Long.parseLong(String.valueOf(item.get("id_liaison_type")));
                    docIds.add(linkedDocId);
                    // If the same linked doc id appears in several rows, the id is listed again
                    // and the map keeps the liaison type of the last row.
                    docIdsLiaisonIds.put(linkedDocId, idLiaisonType);
                } catch (NumberFormatException e) {
                    LMBLog.exception("NumberFormatException", e.getMessage(), e);
                }
            }

            loadMultipleLinkedDocuments(document, metaLiaisonMultiple, docIds, docIdsLiaisonIds);
        }
    }

    /***********************************************************************************************
     *
     * @brief Charge les docs liés à un document pour une meta liaison multiple, et injecte dans la liaison.
     *
     * @param document
     * @param metaLiaisonMultiple
     * @param docIds
     * @param docIdsLiaisonIds
     */
    private static void loadMultipleLinkedDocuments(
            LMDocument document,
            LMDocument.MetaLiaisonMultiple metaLiaisonMultiple,
            List<Long> docIds,
            Map<Long, Long> docIdsLiaisonIds
    ) {
        LMBSelect selectLinkedDoc = new LMBSelectByIds(null, metaLiaisonMultiple.meta, docIds);
        List<HashMap<String, Object>> result = LMBQueryExecutor.rawSelect(selectLinkedDoc.toSqliteRequest());

        // When no linked row is found, inject is not called.
        if (!result.isEmpty()) {
            ArrayList<LMBPair<LMDocument, LMBPair.LMBLong>> linkedDocuments = new ArrayList<>(result.size());
            int size = result.size();
            for (int i = 0; i < size; i++) {
                HashMap<String, Object> item = result.get(i);
                LMDocument doc = instantiate(metaLiaisonMultiple.meta);
                doc.setDatas(item);
                List<LMBDocLineStandard> docLineStandards = DocumentUtils.selectDocLinesWithArticles(doc);
                List<LMBDocLineInfo> docLineInfos = DocumentUtils.selectDocLinesWithInfo(doc);
                doc.setDocLines(DocumentUtils.mergeDocLinesStdAndInfos(docLineStandards, docLineInfos));
                // The liaison type is looked up by the loaded document's own key, so rows returned
                // in any order still pair with their own type.
                linkedDocuments.add(new LMBPair<LMDocument, LMBPair.LMBLong>(doc, new LMBPair.LMBLong(docIdsLiaisonIds.get(doc.getKeyValue()))));
            }
            metaLiaisonMultiple.inject(linkedDocuments);
        }
    }

    /***********************************************************************************************
     *
     * @brief Merge les DocLine with article et les docLine with info dans une liste unique.
     *
     * @param docLineStandards
     * @param docLineInfos
     * @return
     */
    private static List<LMBDocLine> mergeDocLinesStdAndInfos(List<LMBDocLineStandard> docLineStandards, List<LMBDocLineInfo> docLineInfos) {
        int sizeStd = docLineStandards.size();
        int sizeInfo = docLineInfos.size();
        List<LMBDocLine> docLines = new ArrayList<>(sizeStd + sizeInfo);
        // Déterminons un min entre les deux
        int sizeMin = Math.min(sizeInfo, sizeStd);
        int i;

        // On créé des couples infos - articles
        for (i = 0; i < sizeMin; i++) {
            docLines.add(docLineInfos.get(i));
            docLines.add(docLineStandards.get(i));
        }

        // The min loop leaves i at sizeMin, so this copy of the longer list is read from index
        // sizeMin onward. With equal sizes the info list is copied and nothing is appended.
        // Example: 3 infos and 5 standard lines give info0, std0, info1, std1, info2, std2, std3,
        // std4.
        List<LMBDocLine> docLinesLeft = new ArrayList<>((sizeStd > sizeMin) ? docLineStandards : docLineInfos);

        // Il reste des articles std ou des docLine infos.
        for (; i < docLinesLeft.size(); i++) {
            docLines.add(docLinesLeft.get(i));
        }


        return docLines;
    }

    /***********************************************************************************************
     *
     * @brief Permet d'instancier une classe de modèle de document par l'intermédiaire de son type.
     *
     * @param meta
     * @param <T>
     * @return
     */
    protected static <T extends LMDocument> T instantiate(Class<T> meta) {
        T document = null;
        try {
            // This needs an accessible no-argument constructor. On any failure it logs and returns
            // null.
            document = meta.newInstance();
        } catch (Exception e) {
            LMBLog.e(LMDocument.class.getSimpleName(), "Cannot instantiate model class");
            LMBLog.exception(Exception.class.getSimpleName(), e.getMessage(), e);
        }

        return document;
    }


    /**
     * @brief Charge les docs line infos liées au document passé en paramètre.
     *
     * @param document
     */
    private static List<LMBDocLineInfo> selectDocLinesWithInfo(LMDocument document) {

        // The doc type is quoted as text and the key is concatenated as a number.
        List<HashMap<String, Object>> result = LMBQueryExecutor.rawSelect("select doc_lines_infos.* from doc_lines_infos where type_doc='" + document.getDocTypeString() + "' AND id_doc=" + document.getKeyValue());

        return loadDocLinesWithInfos(result);
    }


    /**
     * @brief Construit les docs line infos à partir des résultats passés en paramètre.
     *
     * @param result
     */
    private static List<LMBDocLineInfo> loadDocLinesWithInfos(List<HashMap<String, Object>> result) {
        int size = result.size();
        List<LMBDocLineInfo> docLineInfos = new ArrayList<>(size);

        // Pour tous les resultats
        for (int i = 0; i < size; i++) {
            HashMap<String, Object> item = result.get(i);
            // A missing or null info or commentaire column becomes the text "null", not an empty
            // string.
            String info = String.valueOf(item.get("info"));
            String extraInfo = String.valueOf(item.get("commentaire"));
            LMBDocLineInfo docLine = new LMBDocLineInfo(info, extraInfo);
            docLineInfos.add(docLine);
        }

        return docLineInfos;
    }

    /**
     * @brief Sélectionne les lignes du doc passé en paramètre.
     * <strong>Gère la cas ou le document n'a pas d'articles.</strong>
     *
     * @param document
     */
    private static List<LMBDocLineStandard> selectDocLinesWithArticles(LMDocument document) {

        StringBuilder docLinesQuery = new StringBuilder("select ");
        String[] docLineDBModel = document.getDocLineDBModel();
        int size = docLineDBModel.length;
        String docLineTable = document.getContentTableName();
        int i;

        // On insert les colonne DocLines.
        for (i = 0; i < size; i++) {
            // Every doc line column is followed by a comma, so the article columns must always
            // follow in the same select.
            docLinesQuery.append(docLineTable).append('.').append(docLineDBModel[i]).append(',');
        }

        // Le temps de la requete.
        LMBArticle tmp = new LMBArticle();
        String articleTable = tmp.getSQLTable();
        String[] articleDBModel = tmp.getDBModel();

        // On insert les colonnes articles.
        size = articleDBModel.length;
        for (i = 0; i < size; i++) {
            // Article lib and pu_ttc are left out of the select. This way, only the doc line's
            // columns of those names, if its model has them, come back in the row map.
            if (!StringUtils.equals(articleDBModel[i], "lib") && !StringUtils.equals(articleDBModel[i], "pu_ttc")) {
                docLinesQuery.append(articleTable).append('.').append(articleDBModel[i]);
                if (i < size - 1) {
                    docLinesQuery.append(',');
                }
            }
        }

        // FROM
        docLinesQuery.append(" from ").append(docLineTable);

        // LEFT JOIN

        // On peut lier les articles.
        docLinesQuery.append(" left join ").append(articleTable).append(" on ").append(docLineTable).append('.').append("id_article").append('=').append(articleTable).append('.').append("id_article");


        // Where
        docLinesQuery.append(" where ").append(docLineTable).append('.').append(document.getContentDocKeyRefName()).append('=').append(document.getKeyValue());

        List<HashMap<String, Object>> result = LMBQueryExecutor.rawSelect(docLinesQuery.toString());

        return loadDocLinesWithArticles(document, result);
    }

    /**
     * @brief Charge les docs line with article avec les données passée également.
     *
     * @param document
     * @param result
     */
    private static List<LMBDocLineStandard> loadDocLinesWithArticles(LMDocument document, List<HashMap<String, Object>> result) {
        int size = result.size();
        List<LMBDocLineStandard> docLineStandards = new ArrayList<>(size);
        // Pour tous les resultats
        for (int i = 0; i < size; i++) {
            HashMap<String, Object> item = result.get(i);

            String id_article_str = String.valueOf(item.get("id_article"));
            long id_article;

            // String.valueOf on a missing or null id_article gives the text "null", hence this
            // check next to the blank check. Any other non-numeric text still throws
            // NumberFormatException here, and nothing catches it.
            if (StringUtils.isBlank(id_article_str) || StringUtils.equals("null", id_article_str)) {
                id_article = -1L;
            } else {
                id_article = Long.parseLong(id_article_str);
            }

            LMBDocLineStandard docLine = document.contentMapToDocLine(id_article, item);
            docLineStandards.add(docLine);
        }

        return docLineStandards;
    }

    /***********************************************************************************************
     *
     * @brief Renvoie un objet de document vierge d'après le type de document passé en paramètre.
     *
     * @param docType
     * @return
     */
    public static LMDocument docTypeToBlankDocument(String docType) {
        // The match ignores case, so "TIC" or "Tic" also give a vente. Null or any unknown type
        // falls back to a blank vente instead of failing.
        return StringUtils.equalsIgnoreCase(docType, "tic") ?
                new LMBVente() :
                StringUtils.equalsIgnoreCase(docType, "cdc") ?
                        new LMBCommande() :
                        StringUtils.equalsIgnoreCase(docType, "dev") ?
                                new LMBDevis() :
                                StringUtils.equalsIgnoreCase(docType, "blc") ?
                                        new LMBBlc() :
                                        // Un default qui ne génèrera pas d'erreur.
                                        new LMBVente()
                ;
    }

    /***********************************************************************************************
     *
     * @brief Renvoie une liste d'actions typées par rapport au document passé en paramètre.
     *
     * @param document
     * @return
     */
    public static List<Selectable> getActionsForDocument(LMDocument document) {
        List<Selectable> actions = new ArrayList<>(1);
        actions.add(DocumentUtils.NO_ACTION);

        if (document instanceof LMBDevis) {
            LMBDevis devis = (LMBDevis) document;
            getActionsForDevis(devis, actions);
        } else if (document instanceof LMBCommande) {
            LMBCommande commande = (LMBCommande) document;
            getActionsForCommande(commande, actions);
        } else if (document instanceof LMBVente) {
            LMBVente vente = (LMBVente) document;
            getActionsForVente(vente, actions);
        } else if (document instanceof LMBBlc) {
            LMBBlc blc = (LMBBlc) document;
            getActionsForBlc(blc, actions);
        }
        // Pas d'actions
        if (actions.size() == 1) {
            actions = null;
        }

        return actions;
    }

    /***********************************************************************************************
     *
     * @brief Permet de choisir les bonnes actions à ajouter à la liste d'actions pour Devis.
     *
     * @param devis
     * @param actions
     */
    private static void getActionsForDevis(LMBDevis devis, List<Selectable> actions) {
        // Si le devis est accepte alors on peut créer la cmd
        if (devis.isAccepted()) {
            if (!devis.hasRelatedCommand()) {
                actions.add(DEVIS_ACCEPTED_DO_CDC);
            }
            // Si le devis n'est pas refusé
        } else if (!devis.isRejected()) {
            actions.add(DEVIS_ACCEPT_AND_DO_CDC);
            actions.add(DEVIS_REFUSE);
        }
    }

    /***********************************************************************************************
     *
     * @brief Permet de choisir les bonnes actions à ajouter à la liste d'actions pour Commande.
     *
     * @param commande
     * @param actions
     */
    private static void getActionsForCommande(LMBCommande commande, List<Selectable> actions) {

        // Si le CDC n'est ni accepté ni annulé on propose des actions
        if (!commande.isAccepted() && !commande.isCancelled()) {
            // Sans livraison associée au CDC on propose de livrer,
            // sinon de livrer le reliquat
            if (!commande.hasRelatedBlcs()) {
                actions.add(COMMANDE_LIVRER);
            } else {
                actions.add(COMMANDE_LIVRER_RELIQUAT);
            }
            actions.add(COMMANDE_VALID);
        }
    }

    /***********************************************************************************************
     *
     * @brief Permet de choisir les bonnes actions à ajouter à la liste d'actions pour Vente.
     *
     * @param vente
     * @param actions
     */
    private static void getActionsForVente(LMBVente vente, List<Selectable> actions) {
        // A return is offered only on a validated sale that is not itself a return and has no
        // return yet.
        if (vente.isValidated() && !vente.isRetour() && !vente.hasRetour()) {
            actions.add(VENTE_RETOUR);
        }
        // This amounts to: not validated, or validated but not fully paid.
        if (!vente.isValidated() || (vente.isValidated() && !vente.getPayments().isPaid())) {
            actions.add(VENTE_REPAY);
        }
    }

    /***********************************************************************************************
     *
     * @brief Permet de choisir les bonnes actions à ajouter à la liste d'actions pour Blc.
     *
     * @param blc
     * @param actions
     */
    private static void getActionsForBlc(LMBBlc blc, List<Selectable> actions) {

        // Cancelling is offered only while no payment at all is recorded on the BLC.
        if(blc.getPayments().getPaymentsList().isEmpty()){
            actions.add(BLC_CANCEL);
        }

        // Si le blc est à préparer
        if (blc.isToBePrepared()) {
            actions.add(BLC_READY);
            actions.add(BLC_DELIVERED);
        }
        // Si il est prêt mais pas livré
        else if (blc.isPrepared()) {
            actions.add(BLC_DELIVERED);
        }

        // Repaying is offered only once the BLC is validated and not fully paid.
        if (blc.isValidated() && !blc.getPayments().isPaid()) {
            actions.add(BLC_REPAY);
        }
    }

    /***********************************************************************************************
     *
     * @brief Permet d'appliquer la bonne action au document passé en paramètre.
     *
     * @param context
     * @param document
     * @param actionId
     * @return
     */
    public static boolean applyActionForDocument(Context context, LMDocument document, int actionId) {

        boolean actionPerformed = false;

        // Each case acts only when the document has the matching type. NO_ACTION_ID, unknown ids
        // and mismatched types return false without changing anything.
        switch (actionId) {
            case DEVIS_REFUSE_ID:
                if (document instanceof LMBDevis) {
                    refuseDevis((LMBDevis) document);
                    actionPerformed = true;
                }
                break;

            case DEVIS_ACCEPT_AND_DO_CDC_ID:
                if (document instanceof LMBDevis) {
                    acceptDevisAndDoCDC((LMBDevis) document);
                    actionPerformed = true;
                }
                break;

            case DEVIS_ACCEPTED_DO_CDC_ID:
                if (document instanceof LMBDevis) {
                    createCommandeFor((LMBDevis) document);
                    actionPerformed = true;
                }
                break;

            case COMMANDE_VALID_ID:
                if (document instanceof LMBCommande) {
                    LMBCommande commande = (LMBCommande) document;
                    validateCommande(context, commande);
                    actionPerformed = true;
                }
                break;

            case COMMANDE_LIVRER_ID:
                if (document instanceof LMBCommande) {
                    LMBCommande commande = (LMBCommande) document;
                    deliverCommande(commande, false);
                    actionPerformed = true;
                }
                break;

            case COMMANDE_LIVRER_RELIQUAT_ID:
                if (document instanceof LMBCommande) {
                    LMBCommande commande = (LMBCommande) document;
                    deliverCommande(commande, true);
                    actionPerformed = true;
                }
                break;
            case VENTE_RETOUR_ID:
                if (document instanceof LMBVente) {
                    LMBVente vente = (LMBVente) document;
                    makeRetourFromVente(vente);
                    actionPerformed = true;
                }
                break;
            case VENTE_REPAY_ID:
                if (document instanceof LMBVente) {
                    setAsCurrentDocumentForRepay(document);
                    actionPerformed = true;
                }
                break;
            case BLC_READY_ID:
                if (document instanceof LMBBlc) {
                    setBlcReady((LMBBlc) document);
                    actionPerformed = true;
                }
                break;
            case BLC_DELIVERED_ID:
                if (document instanceof LMBBlc) {
                    // The related CDC's delivered quantities are updated and saved only when this
                    // BLC completes its delivery. The BLC status then changes to delivered in
                    // every case.
                    if(((LMBBlc) document).hasRelatedCDC()){
                        if(((LMBBlc) document).completesDeliverOfRelatedCommand()){
                            ((LMBBlc) document).getRelatedCDC().updateDeliveredQuantitiesWith((LMBlc) document);
                            ((LMBBlc) document).getRelatedCDC().doSaveOrUpdate();
                        }
                    }
                    setBlcDelivered((LMBBlc) document);
                    actionPerformed = true;
                }
                break;
            case BLC_CANCEL_ID:
                if (document instanceof LMBBlc) {
                    setBlcCancelled((LMBBlc) document);
                    actionPerformed = true;
                }
                break;
            case BLC_REPAY_ID:
                if (document instanceof LMBBlc) {
                    setAsCurrentDocumentForRepay(document);
                    actionPerformed = true;
                }
                break;

            default:
                break;
        }

        return actionPerformed;
    }

    /***
     * @brief Crée une vente retour à partir de la vente et la place en document courant.
     *
     * @param vente
     */
    private static void makeRetourFromVente(LMBVente vente) {
        // The return sale and its liaison are created here and made current, but nothing is queued
        // for saving at this point.
        LMBVente venteRetour = LMBVente.createVenteRetourFrom(vente);
        DocLiaisons.VenteVente.createRetourLiaisonBetween(vente, venteRetour);
        CurrentDocumentHolder.getInstance().setCurrentDocument(venteRetour, false);
    }

    /***
     * @brief Permet d'annuler un BLC
     *
     * @param blc
     */
    private static void setBlcCancelled(LMBBlc blc) {
        blc.setData("blc_statut", "annule");
        // The status update is queued for every profile. Putting the related CDC back to
        // validated, the info message and the event happen only with an LMBProfile.
        MetaFront.queueUpdateOperation(blc, false);
        RoverCashProfile profile = RoverCashConfig.Profiles.getActiveProfile();
        if (profile instanceof LMBProfile) {
            LMBEvent event = new LMBEvent(LMBEvent.Type.UPDATE, (LMBProfile) profile, blc);
            LMBCommande cdc = blc.getRelatedCDC();
            cdc.setValidated();
            RoverCashMessageService.getInstance().postInfo(CommonsCore.getResourceString(R.string.cdc_en_attente));
            MetaFront.queueUpdateOperation(cdc, false);
            MetaFront.queueSaveOperation(event);
        }
    }

    /***
     * @brief Procure le comportement permettant de placer un document en document courant pour règlement.
     *
     * @param documentForRepay
     */
    private static void setAsCurrentDocumentForRepay(LMDocument documentForRepay) {
        // Sales and BLCs go through the same path: the document is only made current, and nothing
        // is saved here.
        CurrentDocumentHolder.getInstance().setCurrentDocument(documentForRepay, false);
    }

    /***
     * @brief Permet de passer le blc en statut livré.
     *
     * @param blc
     */
    private static void setBlcDelivered(LMBBlc blc) {
        blc.setData("blc_statut", "livre");
        MetaFront.queueUpdateOperation(blc, false);
        RoverCashProfile profile = RoverCashConfig.Profiles.getActiveProfile();
        // The update event is queued only when this BLC completes the delivery of its related
        // commande.
        if (profile instanceof LMBProfile && blc.completesDeliverOfRelatedCommand()) {
            LMBEvent event = new LMBEvent(LMBEvent.Type.UPDATE, (LMBProfile) profile, blc);
            MetaFront.queueSaveOperation(event);
        }
    }

    /***
     * @brief Permet de passer le blc en statut prêt (Prêt à être livré).
     *
     * @param blc
     */
    private static void setBlcReady(LMBBlc blc) {
        blc.setData("blc_statut", "prepare");
        MetaFront.queueUpdateOperation(blc, false);
        RoverCashProfile profile = RoverCashConfig.Profiles.getActiveProfile();
        if (profile instanceof LMBProfile) {
            LMBEvent event = new LMBEvent(LMBEvent.Type.UPDATE, (LMBProfile) profile, blc);
            MetaFront.queueSaveOperation(event);
        }
    }

    /***
     * @brief Permet de confirmer une commande.
     *
     * @param context
     * @param commande
     */
    private static void validateCommande(Context context, LMBCommande commande) {
        LMClient client = commande.getClient();
        // A client key of -1 is the id that loading maps to the counter client. A commande with no
        // related BLC and a real client is cancelled and its paid amount becomes a client credit;
        // in every other case it is only accepted.
        if (!commande.hasRelatedBlcs() && client.getKeyValue() != -1) {
            SimpleDateFormat formatter = LMBDateFormatters.getFormatterForRequest();
            Date currentDate = Calendar.getInstance().getTime();
            // On créé l'avoir lié au client

            LMBClientAvoir avoir = new LMBClientAvoir();
            avoir.setData("id_client", client.getKeyValue());
            avoir.setData("id_doc", commande.getKeyValue());
            avoir.setData("type_doc", commande.getDocTypeString());
            avoir.setData("lib_piece", commande.getNiceId());
            // Example: a paid value of 12.345 is stored as "12.35" (two decimals, HALF_UP).
            // toPlainString keeps the text free of exponent notation.
            avoir.setData("montant", commande.getPayments().getPaidValue(false).setScale(2, RoundingMode.HALF_UP).toPlainString());
            avoir.setData("statut", "0");
            avoir.setData("date", formatter.format(currentDate));
            // The credit is saved at once, not queued, because its new id is needed for the credit
            // payment built just after.
            long id_avoir = LMBQueryExecutor.saveInActiveDatabase(avoir);

            HashMap<String,Object> extras = new HashMap<>(1);
            extras.put("id_avoir", id_avoir);

            // Créer le paiement par avoir correspondant
            LMBAvoir avc = new LMBAvoir(commande.getPayments().getPaidValue(false).negate(), extras);
            //On ne peut considerer l'avc comme un paiement si le montant est à 0 sinon ca apparait bêtement dans les paiements de la commande
            if(avc.getAmount().compareTo(BigDecimal.ZERO) != 0){
                commande.getPayments().addPayMeth(avc);
            }
            // On annule la commande en "enlevant le montant payé"

            // On annule la commande.
            commande.setCancelled();
        } else {
            commande.setAccepted();
        }

        // The update is queued in both branches. The event is queued only when the active profile
        // is an LMBProfile; the same pattern is used by the BLC and devis actions below.
        MetaFront.queueUpdateOperation(commande, false);
        RoverCashProfile profile = RoverCashConfig.Profiles.getActiveProfile();
        if (profile instanceof LMBProfile) {
            LMBEvent event = new LMBEvent(LMBEvent.Type.UPDATE, (LMBProfile) profile, commande);
            MetaFront.queueSaveOperation(event);
        }
    }

    /***
     * @brief Permet de créer une livraison depuis une commande.
     * Si onlyReliquat est à true, ne crèera que les lignes non livrées.
     *
     * @param commande
     * @param onlyWithReliquat
     */
    private static void deliverCommande(LMBCommande commande, boolean onlyWithReliquat) {
        // With onlyWithReliquat true, only lines not yet delivered are put in the new BLC. The
        // liaison is created before the BLC becomes the current document.
        LMBBlc blc = LMBBlc.createBlcFrom(commande, onlyWithReliquat);
        DocLiaisons.CommandeBlc.createCDCBLCLiaisonBetween(commande, blc);
        CurrentDocumentHolder.getInstance().setCurrentDocument(blc, false);
    }

    /***
     * @brief Permet de créer une commande depuis un devis.
     *
     * @param devis
     */
    private static void createCommandeFor(LMBDevis devis) {
        LMBCommande commande = LMBCommande.createCDCFrom(devis);
        DocLiaisons.DevisCommande.createDevCDCLiaisonBetween(devis, commande);
        CurrentDocumentHolder.getInstance().setCurrentDocument(commande, false);
    }

    /***
     * @brief Accepte le devis puis procure une commande liée à ce devis.
     *
     * @param devis
     */
    private static void acceptDevisAndDoCDC(LMBDevis devis) {

        // Accepter le devis pour créer une commande
        devis.setAccepted();
        // The devis is accepted and its update queued before the commande is built from it.
        MetaFront.queueUpdateOperation(devis, false);
        RoverCashProfile profile = RoverCashConfig.Profiles.getActiveProfile();
        if (profile instanceof LMBProfile) {
            LMBEvent event = new LMBEvent(LMBEvent.Type.UPDATE, (LMBProfile) profile, devis);
            MetaFront.queueSaveOperation(event);
        }

        // Puis créer une commande
        LMBCommande commande = LMBCommande.createCommandeFrom(devis);
        DocLiaisons.DevisCommande.createDevCDCLiaisonBetween(devis, commande);
        CurrentDocumentHolder.getInstance().setCurrentDocument(commande, false);
    }

    /***
     * @brief Permet de rejeter un devis
     *
     * @param devis
     */
    private static void refuseDevis(LMBDevis devis) {
        devis.setRejected();
        MetaFront.queueUpdateOperation(devis, false);
        RoverCashProfile profile = RoverCashConfig.Profiles.getActiveProfile();
        if (profile instanceof LMBProfile) {
            LMBEvent event = new LMBEvent(LMBEvent.Type.UPDATE, (LMBProfile) profile, devis);
            MetaFront.queueSaveOperation(event);
        }
    }
}
