/*
 * Builds a sale from two articles with different VAT rates, one of them discounted. It checks the
 * sale's totals, its VAT per rate and the amount left to pay as payments are added. It then saves
 * the sale and reads it back by key to check that lines, totals and payments were stored. The test
 * sets up the demo database and profile and starts the query queue itself, and the @After method
 * stops that queue.
 */
package fr.zalritia.core.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.QueryQueue;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.database.DemoDatabase;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.database.query.LMBSimpleSelectById;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.core.model.saving.ModelSaver;
import fr.zalritia.datas.compta.Maths;
import fr.zalritia.datas.model.LMArticle;
import fr.zalritia.datas.model.LMBRemise;
import fr.zalritia.datas.model.LMTaxe;
import fr.zalritia.datas.model.payment.LMCard;
import fr.zalritia.datas.model.payment.LMEspeces;
import fr.zalritia.datas.profile.RoverCashProfile;

import java.math.BigDecimal;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A sale built with lines, a discount, two VAT rates and payments, then saved and read back. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SaleDocumentTest {

    /**
     * Builds an in-memory article with an id, a label, a tax-inclusive unit price and a one-entry
     * tax list naming the given VAT reference.
     */
    private static LMArticle article(long id, String price, String vat) {
        LMArticle article = new LMArticle();
        article.setData("id_article", id);
        article.setData("lib", "article " + id);
        article.setData("pu_ttc", price);
        article.setData("liste_taxes_vente", "[{\"ref_taxe\":\"" + vat + "\",\"mt_taxe\":\"0.00\"}]");
        return article;
    }

    @After
    public void tearDown() {
        // Runs after each test even when an assertion fails, so the queue started in the test body
        // is stopped.
        QueryQueue.stop();
    }

    @Test
    public void aSaleGivesItsTotalsVatAndWhatRemainsToPay() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CommonsCore.setContext(app);
        DemoDatabase.setLMBContext(app);
        DemoDatabase.replace();
        RoverCashConfig.Profiles.setProfileActive(RoverCashProfile.DEMO_PROFILE);
        QueryQueue.start();

        LMBVente sale = new LMBVente();
        LMArticle jam = article(1, "3.90", "TVA5.5");
        LMArticle wine = article(2, "12.00", "TVA20");
        sale.addDocLineStdImpl(jam, 2f);
        sale.addDocLineStdImpl(wine, new BigDecimal("12.00"), 1f,
                new LMBRemise(wine, new BigDecimal("12.00"), 1f, new BigDecimal("2.00"), true), "");
        // each line added saves the sale at once or queues its update
        QueryQueue.drain();

        // 2 × 3.90 + 12.00 = 19.80 with the discount left out. Passing true takes off the 2.00
        // discount, which gives 17.80.
        assertEquals(new BigDecimal("19.80"), sale.getTTCSumAmt(false));
        assertEquals(new BigDecimal("17.80"), sale.getTTCSumAmt(true));
        // 3.90 / 1.055 = 3.70 a unit, twice; (12.00 - 2.00) / 1.20 = 8.33
        assertEquals(new BigDecimal("15.73"), sale.getHTSumAmt(true));
        // There is one LMTaxe per VAT rate used, so two here. Since 15.73 + 2.08 = 17.81, one cent
        // over the 17.80 total, the tax-exclusive sum and the VAT are rounded separately, and the
        // test pins both results.
        List<LMTaxe> vat = Maths.getTVAsAmountsForDocument(sale);
        assertEquals(2, vat.size());
        BigDecimal vatTotal = vat.get(0).getDataAsBigDecimal("mt_taxe").add(vat.get(1).getDataAsBigDecimal("mt_taxe"));
        assertEquals(new BigDecimal("2.08"), vatTotal); // 0.41 + 1.67

        sale.getPayments().addPayMeth(new LMEspeces(new BigDecimal("10.00")));
        sale.getPayments().addPayMeth(new LMCard(new BigDecimal("5.00")));
        // 17.80 - 10.00 - 5.00 = 2.80 is still owed, with cash and card counted alike.
        assertEquals(new BigDecimal("2.80"), sale.getPayments().getToPayValue());
        assertFalse(sale.getPayments().isPaid());
        sale.getPayments().addPayMeth(new LMEspeces(new BigDecimal("5.00")));
        // more than owed: the change is due back
        assertEquals(new BigDecimal("-2.20"), sale.getPayments().getToPayValue());
        assertFalse(sale.isRefund());

        ModelSaver.save(sale);
        // The sale is read back by key through a new select, so the checks below test what was
        // stored, not the in-memory sale.
        LMBVente saved = UIFront.getById(new LMBSimpleSelectById<>(LMBVente.class, sale.getKeyValue()));
        assertEquals(2, saved.getDocLines().size());
        assertEquals(new BigDecimal("17.80"), saved.getTTCSumAmt(true));
        // 10.00 + 5.00 + 5.00 = 20.00 paid. The card at index 1 shows that the payments come back
        // in the order they were added.
        assertEquals(new BigDecimal("20.00"), saved.getPayments().getPaidValue(true));
        assertTrue(saved.getPayments().getPaymentsList().get(1) instanceof LMCard);
    }
}
