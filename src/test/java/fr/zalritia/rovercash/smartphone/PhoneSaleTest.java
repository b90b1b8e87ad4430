package fr.zalritia.rovercash.smartphone;

import static fr.zalritia.rovercash.smartphone.PhoneScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import java.math.RoundingMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import printer.ReceiptPrinter;

import fr.zalritia.core.holder.CurrentDocumentHolder;
import fr.zalritia.datas.model.document.LMBDocLineStandard;
import fr.zalritia.datas.model.document.LMDocument;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.smartphone.ui.activity.MainPhoneFragmentActivity;

/** Jobs B1, B7, C1 and D1 on a phone, in demo mode: an article into the ticket, paid in cash, validated. */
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
        main.findViewById(R.id.p_footer_right_text).performClick();
        idle();
        assertEquals(MainPhoneFragmentActivity.INDEX_PAIEMENT, main.getVentePager().getCurrentItem());

        main.findViewById(R.id.p_pay_esp_block).performClick();
        android.app.AlertDialog cash = dialog();
        ((EditText) cash.findViewById(R.id.popup_amt)).setText(sale.getPayments().getToPayValue().toPlainString());
        cash.findViewById(R.id.validate).performClick();
        idle();
        assertTrue(sale.getPayments().isPaid());
        assertEquals(MainPhoneFragmentActivity.INDEX_RECU, main.getVentePager().getCurrentItem());

        main.findViewById(R.id.p_recu_price).performClick();
        main.findViewById(R.id.p_footer_main_text).performClick();
        idle();
        assertTrue(sale.isValidated());
        assertEquals(MainPhoneFragmentActivity.INDEX_VENTE, main.getVentePager().getCurrentItem());
        assertTrue(CurrentDocumentHolder.getInstance().getCurrentDocument().isEmpty());
        assertTrue(printer.awaitJobs(1, 10000));
        String receipt = new String(printer.getJobs().get(0), "ISO-8859-1");
        printer.close();
        // the label as the receipt's column shortens it, then the total line
        String label = ((LMBDocLineStandard) sale.getDocLines().get(0)).getArticle().getDataAsString("lib");
        String total = sale.getTTCSumAmt(true).setScale(2, RoundingMode.HALF_UP).toPlainString();
        assertTrue(receipt, receipt.contains(label.substring(0, 10)) && receipt.matches("(?s).*" + main.getString(R.string.write_total_ttc) + " +" + total + "\\n.*"));
    }
}
