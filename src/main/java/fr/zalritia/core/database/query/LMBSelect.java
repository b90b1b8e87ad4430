package fr.zalritia.core.database.query;

import fr.zalritia.core.database.callback.LMBRequestCallback;
import fr.zalritia.datas.LMBLog;
import fr.zalritia.datas.model.LMBMetaModel;
import fr.zalritia.datas.model.extras.LMBExtraSelect;

import org.apache.commons.lang3.StringUtils;

/**
 * Sélection des lignes de la table d'un modèle, dont le résultat est rendu au callback.
 * Les clauses sont du SQL brut fourni par l'appelant ; la page (à partir de 1) découpe le
 * résultat en tranches de {@link #LIMIT_BY_REQUEST} lignes.
 */
public class LMBSelect extends LMBQuery {

    /** Nombre de lignes d'une page (réglage ROVERCASH_MAX_RESULTS_TO_DISPLAY). */
    public static int LIMIT_BY_REQUEST = 30;

    private final LMBRequestCallback callback;
    private final Class<? extends LMBMetaModel> metaModelClass;
    private final String whereClause;
    private String orderByClause;
    private final String havingClause;
    /** Rows to return at most; -1 for all of them. */
    protected int limit = -1;
    protected int offset;

    public LMBSelect(LMBRequestCallback callback, Class<? extends LMBMetaModel> meta) {
        this(callback, meta, null, (String) null, null);
    }

    public LMBSelect(LMBRequestCallback callback, Class<? extends LMBMetaModel> meta, String whereClause) {
        this(callback, meta, whereClause, (String) null, null);
    }

    public LMBSelect(LMBRequestCallback callback, Class<? extends LMBMetaModel> meta, int page) {
        this(callback, meta, null, page, null);
    }

    public LMBSelect(LMBRequestCallback callback, Class<? extends LMBMetaModel> meta, String whereClause, int page) {
        this(callback, meta, whereClause, page, null);
    }

    public LMBSelect(LMBRequestCallback callback, Class<? extends LMBMetaModel> meta, String whereClause, String havingClause) {
        this(callback, meta, whereClause, null, havingClause);
    }

    public LMBSelect(LMBRequestCallback callback, Class<? extends LMBMetaModel> meta, String whereClause, int page, String orderByClause) {
        this(callback, meta, whereClause, orderByClause, null);
        this.limit = LIMIT_BY_REQUEST;
        this.offset = Math.max(page - 1, 0) * LIMIT_BY_REQUEST;
    }

    public LMBSelect(LMBRequestCallback callback, Class<? extends LMBMetaModel> meta, String whereClause, String orderByClause, String havingClause) {
        this.callback = callback;
        this.metaModelClass = meta;
        this.whereClause = whereClause;
        this.orderByClause = orderByClause;
        this.havingClause = havingClause;
    }

    public LMBRequestCallback getCallback() {
        return callback;
    }

    public Class<? extends LMBMetaModel> getMetaModelClass() {
        return metaModelClass;
    }

    void setOrderByClause(String orderByClause) {
        this.orderByClause = orderByClause;
    }

    protected String getWhereClause(LMBMetaModel model) {
        return whereClause;
    }

    protected String getOrderByClause(LMBMetaModel model) {
        return orderByClause;
    }

    /**
     * @return la requête SQLite, ou null quand le modèle ne peut pas être instancié
     */
    public String toSqliteRequest() {
        LMBMetaModel model;
        try {
            model = metaModelClass.newInstance();
        } catch (Exception e) {
            LMBLog.exception(getClass().getSimpleName(), "Cannot instantiate model class", e);
            return null;
        }
        String table = model.getSQLTable();
        StringBuilder sql = new StringBuilder("SELECT ").append(table).append(".*");
        // Each column of the model's extra selects comes as the comma list of its linked rows,
        // named in the plural: id_tarif as id_tarifs, principal as principals.
        for (LMBExtraSelect extra : model.getExtraSelects()) {
            for (String column : extra.columnNames) {
                sql.append(", (SELECT group_concat(").append(extra.table).append('.').append(column).append(") FROM ").append(extra.table)
                        .append(" WHERE ").append(extra.table).append('.').append(extra.targetKeyName)
                        .append('=').append(table).append('.').append(extra.sourceKeyName).append(") AS ").append(column).append('s');
            }
        }
        sql.append(" FROM ").append(table);
        String where = getWhereClause(model);
        if (StringUtils.isNotBlank(where)) {
            sql.append(" WHERE ").append(where);
        }
        if (StringUtils.isNotBlank(havingClause)) {
            sql.append(" GROUP BY ").append(table).append('.').append(model.getKeyName())
                    .append(" HAVING ").append(havingClause);
        }
        String orderBy = getOrderByClause(model);
        if (StringUtils.isNotBlank(orderBy)) {
            sql.append(" ORDER BY ").append(orderBy);
        }
        if (limit >= 0) {
            sql.append(" LIMIT ").append(limit).append(" OFFSET ").append(offset);
        }
        return sql.toString();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " " + metaModelClass.getSimpleName();
    }
}
