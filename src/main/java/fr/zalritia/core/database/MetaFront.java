package fr.zalritia.core.database;

import fr.zalritia.core.database.callback.LMBRequestCallback;
import fr.zalritia.core.database.callback.LMBRequestOneCallback;
import fr.zalritia.core.database.query.LMBDelete;
import fr.zalritia.core.database.query.LMBInsert;
import fr.zalritia.core.database.query.LMBSelect;
import fr.zalritia.core.database.query.LMBSelectById;
import fr.zalritia.core.database.query.LMBSelectByIds;
import fr.zalritia.core.database.query.LMBSelectNewest;
import fr.zalritia.core.database.query.LMBUpdate;
import fr.zalritia.datas.model.LMBCrud;
import fr.zalritia.datas.model.LMBMetaModel;

import java.util.List;

/**
 * Outil permettant d'effectuer une demande d'opération de base de données.
 * Les opérations de création, mise à jour, suppression et sélection sont ajoutées à la file d'attente du
 * {@link LMBQueryPoolExecutor}.
 */
public class MetaFront {

    /**
     * Ajoute une opération d'enregistrement d'un {@link LMBCrud} à la file d'attente.
     * @param model l'objet que l'on veut enregistrer en base de données
     */
    public static void queueSaveOperation(LMBCrud model) {
        // This only queues the insert and returns before it has run, so the model's key cannot be
        // read right after this call.
        LMBQueryPoolExecutor.getInstance().addToQueue(new LMBInsert(model));
    }

    /**
     * Ajoute une opération de mise à jour d'un {@link LMBCrud} à la file d'attente.
     * @param model l'objet que l'on veut mettre à jour en base de données
     * @param clearExtras <code>boolean</code> indiquant si les extras doivent être supprimés puis réinsérés
     */
    public static void queueUpdateOperation(LMBCrud model, boolean clearExtras) {
        // clearExtras is forwarded unchanged to the queued update; nothing here decides which
        // extras are cleared.
        LMBQueryPoolExecutor.getInstance().addToQueue(new LMBUpdate(model, clearExtras));
    }

    /**
     * Ajoute une opération de suppression d'un {@link LMBCrud} à la file d'attente.
     * @param model l'objet que l'on veut supprimer de la base de données
     */
    public static void queueDeleteOperation(LMBCrud model) {
        LMBQueryPoolExecutor.getInstance().addToQueue(new LMBDelete(model));
    }

    //GET

    /**
     * Ajoute une opération de sélection des modèles du type spécifié par <code>meta</code> à la file d'attente.
     * @param callback : le callback à appeler une fois la requête effectuée
     * @param orderByClause : l'ordre d'affichage des données. Ex : field+" DESC"
     * @param meta : la classe des modèles que l'on veut sélectionner. Ex : LMBArticle.class
     * @param <T> le type de méta modèle à sélectionner
     */
    public static <T extends LMBMetaModel> void getListOf(final LMBRequestCallback callback,
                                                          String orderByClause, final Class<? extends T> meta){
        // Here the String comes before meta and is an ordering. In the overload where the String
        // follows meta, it is a where clause, so swapping the two arguments silently changes the
        // query. The where and having slots are passed as null.
        LMBQueryPoolExecutor.getInstance().addToQueue(new LMBSelect(callback, meta, null, orderByClause, null));
    }

    /**
     * Ajoute une opération de sélection du modèle le plus récent du type spécifié par <code>meta</code> à la file d'attente.
     * @param callback : le callback à appeler une fois la requête effectuée
     * @param meta : la classe des modèles que l'on veut sélectionner. Ex : LMBArticle.class
     * @param <T> le type de méta modèle à sélectionner
     */
    public static <T extends LMBMetaModel> void getNewestOf(final LMBRequestCallback callback,
                                                          final Class<? extends T> meta){
        // This variant omits the count, unlike the three-argument overload.
        LMBQueryPoolExecutor.getInstance().addToQueue(new LMBSelectNewest(callback, meta));
    }

    /**
     * Ajoute une opération de sélection des <code>numberOfRequestedItems</code> modèles les plus récents
     * du type spécifié par <code>meta</code> à la file d'attente.
     * @param callback : le callback à appeler une fois la requête effectuée
     * @param meta : la classe des modèles que l'on veut sélectionner
     * @param numberOfRequestedItems : le nombre de modèles les plus récents à retourner
     * @param <T> le type de méta modèle à sélectionner
     */
    public static <T extends LMBMetaModel> void getNewestOf(final LMBRequestCallback callback,
                                                          final Class<? extends T> meta,
                                                          int numberOfRequestedItems){
        // numberOfRequestedItems is not checked here, so zero or a negative count is forwarded
        // unchanged.
        LMBQueryPoolExecutor.getInstance().addToQueue(new LMBSelectNewest(callback, meta, numberOfRequestedItems));
    }

    /**
     * Ajoute une opération de sélection de tous les modèles du type spécifié par <code>meta</code> à la file d'attente.
     * @param callback : le callback à appeler une fois la requête effectuée
     * @param meta : la classe des modèles que l'on veut sélectionner. Ex : LMBArticle.class
     * @param <T> le type de méta modèle à sélectionner
     */
    public static <T extends LMBMetaModel> void getListOf(final LMBRequestCallback callback, final Class<? extends T> meta){
        // With no where, having or order clause, every row of the table is requested.
        LMBQueryPoolExecutor.getInstance().addToQueue(new LMBSelect(callback, meta));
    }

    /**
     * Ajoute une opération de sélection des modèles du type spécifié par <code>meta</code> respectant la clause spécifiée
     * à la file d'attente.
     * @param callback : le callback à appeler une fois la requête effectuée
     * @param meta : la classe des modèles que l'on veut sélectionner
     * @param whereClause : la condition de sélection des objets. Ex : field=value AND field2=value2
     * @param <T> le type de méta modèle à sélectionner
     */
    public static <T extends LMBMetaModel> void getListOf(final LMBRequestCallback callback,
                                                          final Class<? extends T> meta,
                                                          final String whereClause){
        // The clause is handed over as raw SQL text, with no arguments bound, so any literal
        // values must already be written into it by the caller.
        LMBQueryPoolExecutor.getInstance().addToQueue(new LMBSelect(callback, meta, whereClause));
    }

    /**
     * Ajoute une opération de sélection des modèles du type spécifié par <code>meta</code> respectant les clauses spécifiées à la file d'attente.
     * @param callback : le callback à appeler une fois la requête effectuée
     * @param meta : la classe des modèles que l'on veut sélectionner
     * @param whereClause : la condition de sélection des objets. Ex : field=value AND field2=value2
     * @param havingClause : la condition d'inclusion des objets. Ex : (SELECT COUNT(field_id) FROM otherTable WHERE otherTable.field_id=id_field) > 0
     * @param <T> le type de méta modèle à sélectionner
     */
    public static <T extends LMBMetaModel> void getListOf(final LMBRequestCallback callback,
                                                          final Class<? extends T> meta,
                                                          final String whereClause, final String havingClause){
        // The where and having clauses are both passed as raw text, in that order.
        LMBQueryPoolExecutor.getInstance().addToQueue(new LMBSelect(callback, meta, whereClause,havingClause));
    }

    /**
     * Ajoute une opération de sélection paginée des modèles du type spécifié par <code>meta</code> à la file d'attente.
     * @param callback : le callback à appeler une fois la requête effectuée
     * @param meta : la classe des modèles que l'on veut sélectionner. Ex : LMBArticle.class
     * @param page : la page de résultats à sélectionner
     * @param <T> le type de méta modèle à sélectionner
     */
    public static <T extends LMBMetaModel> void getListOf(final LMBRequestCallback callback,
                                                          final Class<? extends T> meta,
                                                          int page){
        // The int page selects this overload; a String in the same position would select the
        // where-clause variant instead.
        LMBQueryPoolExecutor.getInstance().addToQueue(new LMBSelect(callback, meta, page));
    }

    /**
     * Ajoute une opération de sélection paginée des modèles du type spécifié par <code>meta</code> respectant la clause
     * spécifiée par <code>whereClause</code> à la file d'attente.
     * @param callback : le callback à appeler une fois la requête effectuée
     * @param meta : la classe des modèles que l'on veut sélectionner
     * @param whereClause : la condition de sélection des objets
     * @param page : la page de résultats à sélectionner
     * @param <T> le type de méta modèle à sélectionner
     */
    public static <T extends LMBMetaModel> void getListOf(final LMBRequestCallback callback,
                                                          final Class<? extends T> meta,
                                                          final String whereClause, int page){
        LMBQueryPoolExecutor.getInstance().addToQueue(new LMBSelect(callback, meta, whereClause, page));
    }

    /**
     * Ajoute une opération de sélection paginée et ordonnée des modèles du type spécifié par <code>meta</code>
     * (sous réserve du respect de la clause spécifiée par <code>whereClause</code>) à la file d'attente.
     * @param callback : le callback à appeler une fois la requête effectuée
     * @param meta : la classe des modèles que l'on veut sélectionner
     * @param whereClause : la condition de sélection des objets
     * @param page : la page de résultats à sélectionner
     * @param orderByClause : l'ordre d'affichage des données. Ex : "field DESC"
     * @param <T> le type de méta modèle à sélectionner
     */
    public static <T extends LMBMetaModel> void getListOf(final LMBRequestCallback callback,
                                                          final Class<? extends T> meta,
                                                          final String whereClause,int page,String orderByClause){
        // The argument order is whereClause, page, orderByClause, which is unlike the unpaged
        // overload where orderByClause comes first.
        LMBQueryPoolExecutor.getInstance().addToQueue(new LMBSelect(callback, meta, whereClause, page, orderByClause));
    }


    /**
     * Lance une requête de sélection sur l'objet d'id <code>id</code>.
     * @param callback : le callback à appeler une fois la requête effectuée
     * @param id : l'id de l'objet que l'on souhaite sélectionner
     * @param meta : la classe des modèles que l'on veut sélectionner. Ex : LMBArticle.class
     * @param <T> le type de méta modèle à sélectionner
     */
    public static <T extends LMBMetaModel> void getById(final LMBRequestOneCallback<? extends T> callback, final Class<? extends T> meta, long id) {
        // Unlike the list variants, the callback is typed to T, so the single result reaches the
        // caller without a cast.
        LMBQueryPoolExecutor.getInstance().addToQueue(new LMBSelectById(callback, meta, id));
    }

    /**
     * Lance une requête de sélection sur les objets avec les id spécifiés par <code>ids</code>.
     * @param callback : le callback à appeler une fois la requête effectuée
     * @param meta : la classe des modèles que l'on veut sélectionner. Ex : LMBArticle.class
     * @param ids : les id des objets que l'on veut sélectionner
     * @param <T> le type de méta modèle à sélectionner
     */
    public static <T extends LMBMetaModel> void getByIds(final LMBRequestCallback callback, final Class<? extends T> meta, List<Long> ids) {
        // No check on ids happens here, so an empty, null or duplicated list is forwarded
        // unchanged.
        LMBQueryPoolExecutor.getInstance().addToQueue(new LMBSelectByIds(callback, meta, ids));
    }
}
