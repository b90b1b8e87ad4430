/*
 * Deprecated holder of discount rates for one article, keyed by discount type such as the Types
 * names of LMBRemiseReloaded. setRemiseTx changes an existing entry in place or creates a new one,
 * and the global helpers use the GLOBAL key.
 */
package fr.zalritia.core.model;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Deprecated
public class LMBRemiseWrapperReloaded {

    private LMBArticle mArticle;
    private BigDecimal puTtc;
    private float qty;
    private Map<String, LMBRemiseReloaded> mRemises;

    public LMBRemiseWrapperReloaded(LMBArticle article, BigDecimal puTtc, float qty) {
        this(article, puTtc, qty, new HashMap(0));
    }

    public LMBRemiseWrapperReloaded(LMBArticle article, BigDecimal puTtc, float qty, Map<String, LMBRemiseReloaded> remises) {
        this.mArticle = article;
        this.puTtc = puTtc;
        this.qty = qty;
        this.mRemises = remises;
    }

    public void setGlobalRemiseTx(BigDecimal tx) {
        setRemiseTx(LMBRemiseReloaded.Types.GLOBAL, tx);
    }

    public void setRemiseTx(String type, BigDecimal tx) {
        // An existing rate object is changed in place, so any reference already returned by
        // getRemise sees the new rate.
        LMBRemiseReloaded remise = mRemises.get(type);
        if (remise != null) {
            remise.setTx(tx);
        } else {
            mRemises.put(type, new LMBRemiseReloaded(tx));
        }
    }

    public LMBRemiseReloaded getGlobalRemise() {
        return getRemise(LMBRemiseReloaded.Types.GLOBAL);
    }

    /**
     * Returns null for a type that has never been set.
     */
    public LMBRemiseReloaded getRemise(String type) {
        return mRemises.get(type);
    }


    private List<LMBRemiseReloaded> toSequencedList() {
        return null;
    }
}
