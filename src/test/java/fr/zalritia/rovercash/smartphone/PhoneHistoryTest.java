package fr.zalritia.rovercash.smartphone;

import static fr.zalritia.rovercash.smartphone.PhoneScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import fr.zalritia.core.holder.CurrentDocumentHolder;
import fr.zalritia.datas.model.document.LMDocument;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.smartphone.ui.activity.MainPhoneFragmentActivity;
import fr.zalritia.rovercash.smartphone.ui.activity.PHistorique;
import fr.zalritia.rovercash.smartphone.ui.activity.PhoneTicketActivity;

/** Jobs I1 (the sales history) and D1/D2 (a past sale's ticket shown) on a phone, in demo mode. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port")
public class PhoneHistoryTest {

    @Test
    public void aValidatedSaleIsFoundInTheHistoryAndItsTicketShown() {
        MainPhoneFragmentActivity main = startDemo();
        addFirstArticle(main);
        LMDocument sale = CurrentDocumentHolder.getInstance().getCurrentDocument();
        main.goAtPage(MainPhoneFragmentActivity.INDEX_PAIEMENT);
        idle();
        main.findViewById(R.id.p_pay_esp_block).performClick();
        AlertDialog cash = dialog();
        ((EditText) cash.findViewById(R.id.popup_amt)).setText(sale.getPayments().getToPayValue().toPlainString());
        cash.findViewById(R.id.validate).performClick();
        idle();
        main.findViewById(R.id.p_footer_main_text).performClick();
        idle();
        assertTrue(sale.isValidated());

        main.findViewById(R.id.drawer_menu_go_histo).performClick();
        PHistorique history = openNext(main, PHistorique.class);
        history.findViewById(R.id.histo_ticket).performClick();
        final ListView sales = history.findViewById(R.id.p_list_histo);
        waitFor(() -> sales.getAdapter() != null && position(sales, sale) >= 0);
        int position = position(sales, sale);
        View row = sales.getAdapter().getView(position, null, sales);
        sales.getOnItemClickListener().onItemClick(sales, row, position, 0);

        row.findViewById(R.id.option_show_ticket).performClick();
        PhoneTicketActivity ticket = openNext(history, PhoneTicketActivity.class);
        waitFor(() -> sale.getReference().equals(((TextView) ticket.findViewById(R.id.ticket_ref)).getText().toString()));
    }

    private static int position(ListView sales, LMDocument sale) {
        for (int i = 0; i < sales.getAdapter().getCount(); i++) {
            Object item = sales.getAdapter().getItem(i);
            if (item instanceof LMDocument && ((LMDocument) item).getKeyValue() == sale.getKeyValue()) {
                return i;
            }
        }
        return -1;
    }
}
