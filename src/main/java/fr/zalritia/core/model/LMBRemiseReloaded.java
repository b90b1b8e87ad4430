/*
 * Deprecated holder for one discount rate. The no-argument constructor starts at zero with two
 * decimals, and Types holds the string keys under which LMBRemiseWrapperReloaded stores rates.
 */
package fr.zalritia.core.model;

import java.math.BigDecimal;
import java.math.RoundingMode;

@Deprecated
public class LMBRemiseReloaded {

    private BigDecimal tx;

    protected LMBRemiseReloaded() {
        this(BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP));
    }

    protected LMBRemiseReloaded(BigDecimal tx) {
        this.tx = tx;
    }

    public BigDecimal getTx() {
        return tx;
    }

    public void setTx(BigDecimal tx) {
        this.tx = tx;
    }

    public static class Types {
        public static final String GLOBAL = "global";
        public static final String PROMO = "promo";
        public static final String REMISE = "remise";
        public static final String SOLDE = "solde";
    }

}
