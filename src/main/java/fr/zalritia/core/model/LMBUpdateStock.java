/*
 * Event model for one stock change, sent under the update_stock event name. The stock id, article
 * and quantity are fixed by the constructor. It has no SQL table and no column list, so only
 * getParams exposes its data.
 */
package fr.zalritia.core.model;

import fr.zalritia.datas.display.DisplayUtils;
import fr.zalritia.datas.model.LMBMetaModel;

import java.util.HashMap;
import java.util.Map;

public class LMBUpdateStock extends LMBMetaModel {

    public static final String EVT_MODEL_NAME = "update_stock";

    private long id_stock;
    private LMBArticle article;
    private float qte;

    public static final String ID_ARTICLE = "id_article";
    public static final String ID_STOCK = "id_stock";
    public static final String QTE = "qte";

    public LMBUpdateStock(long id_stock, LMBArticle article, float qte){
        super();
        this.id_stock = id_stock;
        this.article = article;
        this.qte = qte;
    }

    @Override
    public String getSQLTable() {
        return null;
    }

    @Override
    public String[] getDBModel() {
        return new String[0];
    }

    @Override
    public String getEvtModelName() {
        return EVT_MODEL_NAME;
    }

    @Override
    public int getIdRefType() {
        return 0;
    }

    @Override
    public Map<String, Object> getParams() {
        Map<String, Object> params = new HashMap<>(3);
        // The article must be non-null by the time getParams runs, since its key value is read
        // here. The quantity goes through DisplayUtils.formatFloat rather than being passed as the
        // raw float.
        params.put(ID_ARTICLE, article.getKeyValue());
        params.put(ID_STOCK, id_stock);
        params.put(QTE, DisplayUtils.formatFloat(qte));
        return params;
    }


}
