package fr.zalritia.rovercash.smartphone;

import static fr.zalritia.rovercash.smartphone.PhoneScreens.*;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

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
        LMDocument sale = sellForCash(main);
        main.findViewById(R.id.drawer_menu_go_histo).performClick();
        PHistorique history = openNext(main, PHistorique.class);
        View row = historyRow(history, sale);

        row.findViewById(R.id.option_show_ticket).performClick();
        PhoneTicketActivity ticket = openNext(history, PhoneTicketActivity.class);
        waitFor(() -> sale.getReference().equals(((TextView) ticket.findViewById(R.id.ticket_ref)).getText().toString()));
    }
}
