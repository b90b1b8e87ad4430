/*
 * Carries an amount and its currency as optional attributes of a Simple XML element; the three
 * BigDecimal fields are parsed from the attribute text on read, while the two alpha fields are
 * kept as raw strings.
 */
package com.sylavex.common.nepsa.xml.simplexml.xpde;

import java.math.BigDecimal;

import org.simpleframework.xml.Attribute;

public class AmountData {

    /**
     * Parsed as a decimal number, so text such as 12.50 keeps its scale and is written back as
     * 12.50; non-numeric text makes reading fail.
     */
    private @Attribute(required = false) BigDecimal amount;

    private @Attribute(required = false) String currencyAlpha;

    private @Attribute(required = false) BigDecimal currencyNumerical;

    private @Attribute(required = false) BigDecimal currencyFraction;

    private @Attribute(required = false) String amountAlpha;


    //Getters / Setters
    public final BigDecimal getAmount() {
        return amount;
    }

    public final void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public final String getCurrencyAlpha() {
        return currencyAlpha;
    }

    public final void setCurrencyAlpha(String currencyAlpha) {
        this.currencyAlpha = currencyAlpha;
    }

    /**
     * Private, so currencyNumerical cannot be read or set through a method from other classes.
     */
    private BigDecimal getCurrencyNumerical() {
        return currencyNumerical;
    }

    private void setCurrencyNumerical(BigDecimal currencyNumerical) {
        this.currencyNumerical = currencyNumerical;
    }

    public final BigDecimal getCurrencyFraction() {
        return currencyFraction;
    }

    public final void setCurrencyFraction(BigDecimal currencyFraction) {
        this.currencyFraction = currencyFraction;
    }

    public final String getAmountAlpha() {
        return amountAlpha;
    }

    private void setAmountAlpha(String amountAlpha) {
        this.amountAlpha = amountAlpha;
    }
}
