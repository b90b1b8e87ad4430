/*
 * Carries four optional payment detail elements (card, mobile, SBAN and cheque), and its setters
 * allow only one variant to be chosen. The choice is tracked by the choiceSelect marker, which is
 * not annotated, so Simple neither writes nor reads it. Each setter calls selectChoice before
 * storing its value, so calling a setter for a different variant throws until clearChoiceSelect
 * resets the marker. When Simple reads XML it fills the fields by reflection and bypasses the
 * setters, so the marker stays at -1 and every is*Selected check returns false.
 */
package com.sylavex.common.nepsa.xml.simplexml.xpde;

import org.simpleframework.xml.Element;

public class MeanOfPaymentComplementaryData {

    /*
     * This contains the selected choice
     */
    private int choiceSelect = -1;

    /*
     * Those values are the choice index that must be remembered by the current choice selected
     */
    private static final int CARD_DATA_CHOICE = 0;
    private static final int MOBILE_DATA_CHOICE = 1;
    private static final int SBAN_DATA_CHOICE = 2;
    private static final int CHEQUE_DATA_CHOICE = 3;

    @Element(required = false)
    private CardData cardData;

    @Element(required = false)
    private MobileData mobileData;

    @Element(required = false)
    private SbanData sbanData;

    @Element(required = false)
    private ChequeData chequeData;

    /*
     * Use this method in order to select what choice to remember
     */
    private void selectChoice(int selected) {
        // The first setter call records its choice, and repeating the same choice is allowed. For
        // example, calling setCardData twice succeeds, while calling setCardData and then
        // setMobileData throws.
        if (choiceSelect == -1) {
            choiceSelect = selected;
        } else if (choiceSelect != selected) {
            throw new IllegalStateException("Need to call clearChoiceSelect() before changing existing choice");
        }
    }

    private ChequeData getChequeData() {
        return chequeData;
    }

    private void setChequeData(ChequeData chequeData) {
        // Because the choice is selected before the field is assigned, a rejected call leaves
        // chequeData unchanged. A null argument still marks cheque as the chosen variant.
        selectChoice(CHEQUE_DATA_CHOICE);
        this.chequeData = chequeData;
    }

    private MobileData getMobileData() {
        return mobileData;
    }

    private void setMobileData(MobileData mobileData) {
        selectChoice(MOBILE_DATA_CHOICE);
        this.mobileData = mobileData;
    }

    /**
     * Resets only the marker; any data fields already set keep their values.
     */
    private void clearChoiceSelect() {
        choiceSelect = -1;
    }

    private boolean isCardSelected() {
        return choiceSelect == CARD_DATA_CHOICE;

    }

    private boolean isMobileSelected() {
        return choiceSelect == MOBILE_DATA_CHOICE;
    }

    private boolean isSbanSelected() {
        return choiceSelect == SBAN_DATA_CHOICE;
    }

    private boolean isChequeSelected() {
        return choiceSelect == CHEQUE_DATA_CHOICE;
    }

    private SbanData getSbanData() {
        return sbanData;
    }

    private void setSbanData(SbanData sbanData) {
        selectChoice(SBAN_DATA_CHOICE);
        this.sbanData = sbanData;
    }

    /**
     * @return the cardData
     */
    public final CardData getCardData() {
        return this.cardData;
    }

    /**
     * @param cardData the cardData to set
     */
    public final void setCardData(CardData cardData) {
        selectChoice(CARD_DATA_CHOICE);
        this.cardData = cardData;
    }
}
