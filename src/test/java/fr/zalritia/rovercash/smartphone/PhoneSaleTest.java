/*
 * Runs a phone sale from end to end under Robolectric at a 360×640 dp portrait size, in the demo.
 * One test adds an article, pays the exact amount in cash, validates the sale and reads the
 * printed receipt. The other sets a two-tier loyalty conversion table and lets Martin spend part
 * of his points on his sale. The current sale comes from CurrentDocumentHolder, and the main
 * pager's current page tracks each step: sale, payment, then receipt.
 */
package fr.zalritia.rovercash.smartphone;

import static fr.zalritia.rovercash.smartphone.PhoneScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import printer.ReceiptPrinter;

import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.holder.CurrentDocumentHolder;
import fr.zalritia.core.model.payment.LMBFidelity;
import fr.zalritia.datas.json.parcelable.JSONArrayParcelable;
import fr.zalritia.datas.model.document.LMBDocLineStandard;
import fr.zalritia.datas.model.document.LMDocument;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.smartphone.ui.activity.MainPhoneFragmentActivity;

/** Jobs B1, B7, C1 and D1 on a phone, in demo mode: an article into the ticket, paid in cash, validated; part of a sale paid with loyalty points. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port")
public class PhoneSaleTest {

    @Test
    public void anArticleIsSoldForCash() throws Exception {
        MainPhoneFragmentActivity main = startDemo();
        ReceiptPrinter printer = activePrinter();

        addFirstArticle(main);
        LMDocument sale = CurrentDocumentHolder.getInstance().getCurrentDocument();
        assertEquals(1, sale.getDocLines().size());
        // The right footer button moves the sale on to the payment page.
        main.findViewById(R.id.p_footer_right_text).performClick();
        idle();
        assertEquals(MainPhoneFragmentActivity.INDEX_PAIEMENT, main.getVentePager().getCurrentItem());

        main.findViewById(R.id.p_pay_esp_block).performClick();
        // The cash dialog is given exactly the amount left to pay, so the sale becomes fully paid.
        android.app.AlertDialog cash = dialog();
        ((EditText) cash.findViewById(R.id.popup_amt)).setText(sale.getPayments().getToPayValue().toPlainString());
        cash.findViewById(R.id.validate).performClick();
        idle();
        assertTrue(sale.getPayments().isPaid());
        assertEquals(MainPhoneFragmentActivity.INDEX_RECU, main.getVentePager().getCurrentItem());

        // On the receipt page, the receipt option is chosen first and the sale is then validated
        // with the main footer button.
        main.findViewById(R.id.p_recu_price).performClick();
        main.findViewById(R.id.p_footer_main_text).performClick();
        idle();
        assertTrue(sale.isValidated());
        assertEquals(MainPhoneFragmentActivity.INDEX_VENTE, main.getVentePager().getCurrentItem());
        // Validation replaces the current document with a new, empty sale.
        assertTrue(CurrentDocumentHolder.getInstance().getCurrentDocument().isEmpty());
        assertTrue(printer.awaitJobs(1, 10000));
        String receipt = new String(printer.getJobs().get(0), "ISO-8859-1");
        printer.close();
        // the label as the receipt's column shortens it, then the total line
        String label = ((LMBDocLineStandard) sale.getDocLines().get(0)).getArticle().getDataAsString("lib");
        // Rounded to two places, half up: a sum of 10.555 is printed as 10.56.
        String total = sale.getTTCSumAmt(true).setScale(2, RoundingMode.HALF_UP).toPlainString();
        // The receipt column cuts the label, so only its first 10 characters are looked for. The
        // regex, with (?s) letting . cross lines, then requires a line with the total label, one
        // or more spaces and the total, ending in a newline.
        assertTrue(receipt, receipt.contains(label.substring(0, 10)) && receipt.matches("(?s).*" + main.getString(R.string.write_total_ttc) + " +" + total + "\\n.*"));
    }

    @Test
    public void aClientPaysPartOfTheSaleWithHisPoints() throws Exception {
        MainPhoneFragmentActivity main = startDemo();
        // the shop's conversion table, as the back office sends it: 100 points give 3, 200 give 7
        new MappingManager().setVariableValue(RoverCashConfig.Variables.FIDELITY_CONVERSION_ARRAY,
                new JSONArrayParcelable("[{\"nb_points\":\"200\",\"montant_remise\":\"7\"},{\"nb_points\":\"100\",\"montant_remise\":\"3\"}]"));
        // the demo's Martin Sophie holds 120 points
        LMDocument sale = martinsSaleToPay(main);
        // Amount due before any points are used.
        BigDecimal total = sale.getPayments().getToPayValue();

        View points = main.findViewById(R.id.p_pay_fidelity_block);
        assertEquals(View.VISIBLE, points.getVisibility());
        points.performClick();
        ListView tiers = dialog().findViewById(R.id.p_popup_list_fidelite);
        // With 120 points only the 100-point tier can be reached, so the list shows one row
        // although the table has two.
        assertEquals(1, tiers.getAdapter().getCount());
        View tier = tiers.getAdapter().getView(0, null, tiers);
        tiers.performItemClick(tier, 0, 0);
        idle();

        assertEquals(1, sale.getPayments().getPaymentsList().size());
        assertTrue(sale.getPayments().getPaymentsList().get(0) instanceof LMBFidelity);
        // compareTo ignores scale, so the amount left must equal the old amount less 3, whatever
        // the number of decimals.
        assertEquals(0, total.subtract(new BigDecimal(3)).compareTo(sale.getPayments().getToPayValue()));
        // 120 points less the 100 spent leave 20.
        assertEquals(20, sale.getClient().getSoldeFidelite());
        // The view stays on the payment page for the rest of the amount.
        assertEquals(MainPhoneFragmentActivity.INDEX_PAIEMENT, main.getVentePager().getCurrentItem());
    }
}
