/*
 * Provides money helpers for documents. They convert tax-inclusive amounts to net, apply a
 * per-unit discount and a quantity, total VAT per rate over a document's standard lines, and
 * propose cash amounts a customer might hand over. Most arithmetic goes through double and back to
 * BigDecimal, then gets rounded half-up to two decimals at line and total level. A VAT is
 * recognised by a ref_taxe starting with "TVA" followed by its rate in percent. Any other tax is
 * removed as the fixed amount in mt_taxe.
 */
package fr.zalritia.datas.compta;

import fr.zalritia.datas.LMBLog;
import fr.zalritia.datas.model.LMTaxe;
import fr.zalritia.datas.model.document.LMBDocLine;
import fr.zalritia.datas.model.document.LMBDocLineStandard;
import fr.zalritia.datas.model.document.LMDocument;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Maths {

    private static final int NO_SCALE = 0;

    private static final int DEFAULT_AMOUNT_SCALE = 2;

    public static BigDecimal getHTOf(BigDecimal ttc, List<LMTaxe> taxes) {
        // new BigDecimal(double) keeps the exact binary value, so results carry many digits until
        // a caller rounds them. Taxes are removed in list order, each from the previous net.
        BigDecimal amt = new BigDecimal(ttc.doubleValue());
        for (LMTaxe taxe : taxes) {
            amt = getHTOf(amt, taxe);
        }
        return amt;
    }

    public static BigDecimal getHTOf(BigDecimal ttc, LMTaxe taxe) {
        BigDecimal ht = ttc;
        if (taxe != null) {
            // "TVA20" gives a rate of 20, so 120 TTC / 1.20 = 100 HT. If the text after "TVA" is
            // not a number, the exception is swallowed and ttc is returned unchanged.
            if (taxe.getDataAsString("ref_taxe").startsWith("TVA")) {
                try {
                    String tvaPercent = taxe.getDataAsString("ref_taxe").substring(3);
                    BigDecimal bigDecimalPercent = new BigDecimal(tvaPercent);
                    //Ht = TTC / (1+Tx)
                    BigDecimal resNoStrict = new BigDecimal(ttc.doubleValue() / (1 + (bigDecimalPercent.doubleValue() / 100)));
                    LMBLog.d("Maths", "getHTOf (TVA) : " + taxe.getDataAsString("ref_taxe") + " on " + ttc + " returns " + resNoStrict);
                    ht = resNoStrict;
                } catch (NumberFormatException e) {
                }
            } else {
                // A 10 TTC amount with mt_taxe 0.5 gives 9.5.
                BigDecimal resNoStrict = new BigDecimal(ttc.doubleValue() - taxe.getDataAsFloat("mt_taxe"));
                LMBLog.d("Maths", "getHTOf (non TVA) : " + taxe.getDataAsFloat("mt_taxe") + " on " + ttc + " returns " + resNoStrict);
                ht = resNoStrict;
            }
        }

        return ht;
    }

    public static BigDecimal getPuAfterPromOf(BigDecimal pu_ttc, BigDecimal promAmt) {
        BigDecimal withProm = new BigDecimal(pu_ttc.doubleValue() - promAmt.doubleValue());
        // Gives 9.99 − 1.50 = 8.49. A discount above the price yields a negative amount.
        return withProm.setScale(DEFAULT_AMOUNT_SCALE,RoundingMode.HALF_UP);
    }

    public static BigDecimal getSumOf(BigDecimal pu_ttc, float qty, BigDecimal promAmt) {
        // The discount is made positive first, so -1.50 and 1.50 give the same total. With 9.99,
        // qty 3 and a 1.50 discount, the result is 8.49 × 3 = 25.47.
        BigDecimal withProm = getPuAfterPromOf(pu_ttc, promAmt.abs());
        BigDecimal withQty = new BigDecimal(withProm.doubleValue() * qty);
        return withQty.setScale(DEFAULT_AMOUNT_SCALE,RoundingMode.HALF_UP);
    }

    public static BigDecimal getPromoPercentOf(BigDecimal pu_ttc, BigDecimal promoAmt) {
        // Unrounded, so a discount of 2 on 8 gives 25. A zero price gives infinity or NaN, which
        // new BigDecimal rejects with NumberFormatException.
        return new BigDecimal((promoAmt.doubleValue() / pu_ttc.doubleValue()) * 100);
    }

    public static BigDecimal getPromoAmtOf(BigDecimal pu_ttc, BigDecimal promoPercent) {
        // Does the reverse of getPromoPercentOf: 25 percent of 8 gives 2.
        return new BigDecimal((pu_ttc.doubleValue() * promoPercent.doubleValue() / 100));
    }

    public static List<LMTaxe> getTVAsAmountsForDocument(LMDocument document) {
        Map<String, LMTaxe> tvas = aggregateTVAsInMap(document);
        // Holds one entry per VAT reference, taken in HashMap iteration order, so the list order
        // is not fixed.
        List<LMTaxe> aggregatedTvas = new ArrayList<>(tvas.size());
        for (String key : tvas.keySet()) {
            aggregatedTvas.add(tvas.get(key));
        }
        return aggregatedTvas;
    }

    /**
     * Sums the net of each standard line whose VAT matches per isSameAs, and a null tva returns
     * zero. Two 12 TTC lines at TVA20 give 10.00 + 10.00 = 20.00.
     */
    public static BigDecimal getBaseHtForTVA(LMDocument document, LMTaxe tva) {
        BigDecimal baseHt = BigDecimal.ZERO;
        List<LMBDocLine> docLines = document.getDocLines();
        LMBDocLine docLine;
        LMBDocLineStandard docLineStandard;
        int size = docLines.size();
        for (int i = 0; i < size; i++) {
            docLine = docLines.get(i);
            if (docLine instanceof LMBDocLineStandard) {
                docLineStandard = (LMBDocLineStandard) docLine;
                if (tva != null && tva.isSameAs(docLineStandard.getTva())) {
                    BigDecimal ttcLine = Maths.getSumOf(docLineStandard.getPuTtc(), docLineStandard.getQuantity(), docLineStandard.getRemise().getRemiseAmt(false));
                    // The running total is rounded to two decimals after each addition, not only
                    // at the end.
                    baseHt = baseHt.add(Maths.getHTOf(ttcLine, tva)).setScale(DEFAULT_AMOUNT_SCALE, RoundingMode.HALF_UP);

                }
            }
        }
        return baseHt;
    }

    private static Map<String, LMTaxe> aggregateTVAsInMap(LMDocument document) {
        Map<String, LMTaxe> tvas = new HashMap<>(0);
        List<LMBDocLine> docLines = document.getDocLines();
        LMBDocLine docLine;
        LMBDocLineStandard docLineStandard;
        BigDecimal pu;
        float qty;
        BigDecimal totLine;
        int size = docLines.size();
        for (int i = 0; i < size; i++) {
            docLine = docLines.get(i);
            if (docLine instanceof LMBDocLineStandard) {
                docLineStandard = (LMBDocLineStandard) docLine;

                pu = docLineStandard.getPuTtc();
                qty = docLineStandard.getQuantity();
                // Non-standard lines and lines without a VAT tax are left out of every total.
                totLine = Maths.getSumOf(pu, qty, docLineStandard.getRemise().getRemiseAmt(false));
                LMTaxe taxe = docLineStandard.getTva();
                if (taxe != null) {
                    String refTax = taxe.getDataAsString("ref_taxe");
                    if (refTax.startsWith("TVA")) {
                        // mt_taxe is the line total minus its net, so a 12 TTC line at TVA20 gives
                        // 12 − 10 = 2.00.
                        BigDecimal amtTax = totLine.subtract(Maths.getHTOf(totLine, taxe)).setScale(DEFAULT_AMOUNT_SCALE, RoundingMode.HALF_UP);

                        taxe.setData("mt_taxe", amtTax);
                        LMTaxe tmpTax = tvas.get(refTax);
                        if (tmpTax == null) {
                            // The first line's own LMTaxe object becomes the map entry, so later
                            // amounts for the same reference accumulate into that object.
                            tvas.put(refTax, taxe);
                        } else {
                            BigDecimal previousAmtTax = tmpTax.getDataAsBigDecimal("mt_taxe");
                            amtTax = amtTax.add(previousAmtTax).setScale(DEFAULT_AMOUNT_SCALE, RoundingMode.HALF_UP);
                            tmpTax.setData("mt_taxe", amtTax);
                            tvas.put(refTax, tmpTax);
                        }
                    }
                }
            }
        }
        return tvas;
    }


    /**
     * On donne un certain ensemble de billets et on renvoie toutes les aggrégations possibles plus granges que le prix de la vente.
     */
    public static List<BigDecimal> getUsefullPaymentAmountsFor(BigDecimal amount) {
        List<BigDecimal> billets = new ArrayList<>();
        List<BigDecimal> useFullPayment = new ArrayList<>();
        // Amounts below 10 also consider 0.5 and 2; larger amounts start from 1.
        if (amount.compareTo(new BigDecimal(10)) == -1) {
            billets.add(new BigDecimal(0.5).setScale(1, RoundingMode.HALF_UP));
            billets.add(new BigDecimal(1));
            billets.add(new BigDecimal(2));
        } else {
            billets.add(new BigDecimal(1));
        }
        billets.add(new BigDecimal(5));
        billets.add(new BigDecimal(10));
        billets.add(new BigDecimal(20));
        billets.add(new BigDecimal(50));
        billets.add(new BigDecimal(100));
        billets.add(new BigDecimal(200));
        billets.add(new BigDecimal(500));


        BigDecimal result;
        BigDecimal nb;
        BigDecimal billetAmount;
        // The amount itself comes first. A candidate is added only if it is strictly above the
        // last value kept, which keeps the list ascending and free of duplicates.
        useFullPayment.add(goodScale(amount));
        for (int cpt = 0; cpt < billets.size(); cpt++) {
            billetAmount = billets.get(cpt);

            nb = amount.divideToIntegralValue(billetAmount);
            // Rounds up to the next multiple of the note: for 7.30 and 0.5, 14 × 0.5 + 0.5 = 7.50.
            result = nb.multiply(billetAmount).add(billetAmount);
            if (result.compareTo(useFullPayment.get(useFullPayment.size() - 1)) == 1) {
                // A note that divides the amount exactly adds nothing. For 20, the notes 1, 5, 10
                // and 20 are skipped, giving 20, 50, 100, 200 and 500. For 7.30, the result is
                // 7.30, 7.50, 8, 10, 20, 50, 100, 200 and 500.
                if (!moduloIsZero(amount, billets.get(cpt))) {
                    useFullPayment.add(goodScale(result));
                }
            }
        }
        return useFullPayment;
    }

    /**
     * On test si une division modulo est bien égale à 0.
     */
    private static boolean moduloIsZero(BigDecimal amount, BigDecimal divisor) {
        // Uses a double remainder: 20 % 5 gives 0, while 7.3 % 0.5 does not.
        return (amount.doubleValue() % divisor.doubleValue()) == 0;
    }

    private static boolean needScale(BigDecimal nb) {
        // True when the first two decimals are not both zero: 7.30 gives true, 8.00 gives false.
        return nb.setScale(NO_SCALE, RoundingMode.HALF_UP).compareTo(nb.setScale(2, RoundingMode.HALF_UP)) != 0;
    }

    private static BigDecimal goodScale(BigDecimal nb) {
        // Whole amounts come out without decimals (8), and others with two (7.50).
        return (needScale(nb)) ? nb.setScale(DEFAULT_AMOUNT_SCALE, RoundingMode.HALF_UP) : nb.setScale(NO_SCALE, RoundingMode.HALF_UP);
    }
}
