/*
 * Checks past sales on a phone under Robolectric at a 360×640 dp portrait size, from the demo
 * data. One test validates a cash sale with sellForCash, then finds it in the history activity and
 * opens its ticket. The other captures output from the printer given by activePrinter and reprints
 * Martin's only past ticket from his client sheet. It then decodes the printed bytes and looks for
 * his name and an article label.
 */
package fr.zalritia.rovercash.smartphone;

import static fr.zalritia.rovercash.smartphone.PhoneScreens.*;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import printer.ReceiptPrinter;

import fr.zalritia.datas.model.document.LMDocument;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.smartphone.ui.activity.FicheClientActivity;
import fr.zalritia.rovercash.smartphone.ui.activity.MainPhoneFragmentActivity;
import fr.zalritia.rovercash.smartphone.ui.activity.PHistorique;
import fr.zalritia.rovercash.smartphone.ui.activity.PhoneTicketActivity;

/** Jobs I1 (the sales history) and D1/D2 (a past sale's ticket shown, and printed again from a client's sheet) on a phone, in demo mode. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port")
public class PhoneHistoryTest {

    @Test
    public void aValidatedSaleIsFoundInTheHistoryAndItsTicketShown() {
        MainPhoneFragmentActivity main = startDemo();
        LMDocument sale = sellForCash(main);
        main.findViewById(R.id.drawer_menu_go_histo).performClick();
        PHistorique history = openNext(main, PHistorique.class);
        // The history row that belongs to this sale.
        View row = historyRow(history, sale);

        row.findViewById(R.id.option_show_ticket).performClick();
        PhoneTicketActivity ticket = openNext(history, PhoneTicketActivity.class);
        // The ticket fills asynchronously, so its reference field is polled until it shows the
        // sale's reference.
        waitFor(() -> sale.getReference().equals(((TextView) ticket.findViewById(R.id.ticket_ref)).getText().toString()));
    }

    /** D2 from a client's sheet: his past ticket printed again through its history tab's popup. */
    @Test
    public void aClientsPastTicketIsPrintedAgainFromHisSheet() throws Exception {
        MainPhoneFragmentActivity main = startDemo();
        // Print jobs sent during the test are collected by this printer and read back below.
        ReceiptPrinter printer = activePrinter();
        clientRow(main, "Martin").findViewById(R.id.p_line_show).performClick();
        FicheClientActivity sheet = openNext(main, FicheClientActivity.class);
        sheet.findViewById(R.id.p_client_menu_histo).performClick();
        idle();
        sheet.findViewById(R.id.histo_ticket).performClick();
        final ListView tickets = sheet.findViewById(R.id.admin_histo_tickets);
        // Martin has exactly one past ticket in the demo data.
        waitFor(() -> tickets.getAdapter() != null && tickets.getAdapter().getCount() == 1);
        // The list's item click listener is called directly for position 0, with no row view.
        tickets.getOnItemClickListener().onItemClick(tickets, null, 0, 0);
        AlertDialog popup = dialog();
        popup.findViewById(R.id.imprimer_ticket).performClick();
        View validate = popup.findViewById(R.id.p_validate_mail);
        // The print button reveals the popup's validate button, which must be shown before it is
        // clicked.
        assertTrue(validate.isShown());
        validate.performClick();

        // Waits until one print job has arrived, within a timeout of 10000.
        assertTrue(printer.awaitJobs(1, 10000));
        // The first job's bytes are decoded as ISO-8859-1 before the text is searched.
        String receipt = new String(printer.getJobs().get(0), "ISO-8859-1");
        printer.close();
        assertTrue(receipt, receipt.contains("Martin Sophie") && receipt.contains("Miel de lavande 250 g"));
    }
}
