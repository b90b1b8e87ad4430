/*
 * Runs a demo sale on the phone layout through its basket, the footer's add menu and the payment
 * page. The first test edits a line's quantity, adds a line with a typed price and an information
 * line, puts the sale on hold, then recalls it from the waiting tickets grid by matching key
 * values. The other two pay, first by cheque then by card, and then with a client's credit note.
 * Each check reads the payments or lines of the document that CurrentDocumentHolder held when the
 * sale began.
 */
package fr.zalritia.rovercash.smartphone;

import static fr.zalritia.rovercash.smartphone.PhoneScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import fr.zalritia.core.holder.CurrentDocumentHolder;
import fr.zalritia.core.holder.ListCaissesHolder;
import fr.zalritia.datas.model.document.LMBDocLineInfo;
import fr.zalritia.datas.model.document.LMBDocLineStandard;
import fr.zalritia.datas.model.document.LMDocument;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.smartphone.ui.activity.MainPhoneFragmentActivity;
import fr.zalritia.rovercash.smartphone.ui.activity.PhoneWaitingTickets;

/** Jobs B2, B3, B5, C1 (cheque) and C4 on a phone, in demo mode: the lines and the sale on hold. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port")
public class PhoneTicketTest {

    @Test
    public void linesAreEditedAddedAndTheSaleIsPutOnHoldThenRecalled() {
        MainPhoneFragmentActivity main = startDemo();
        addFirstArticle(main);
        // This same object is checked after every dialog below, so the assertions see a dialog's
        // change only if the change is made on this document.
        LMDocument sale = CurrentDocumentHolder.getInstance().getCurrentDocument();

        final ListView basket = main.findViewById(R.id.p_panier);
        // The basket's adapter is filled from another thread, so the test waits for one row, the
        // article that addFirstArticle added.
        waitFor(() -> basket.getAdapter() != null && basket.getAdapter().getCount() == 1);
        View row = basket.getAdapter().getView(0, null, basket);
        // The row is a fresh view from the adapter; its total is clicked before its edit action,
        // the order a user follows.
        row.findViewById(R.id.tot).performClick();
        row.findViewById(R.id.action_edit).performClick();
        AlertDialog line = dialog();
        ((EditText) line.findViewById(R.id.modif_qte)).setText("3");
        line.findViewById(R.id.modif_validate).performClick();
        idle();
        // The quantity is a float compared with a zero delta, so it must be exactly 3.
        assertEquals(3f, ((LMBDocLineStandard) sale.getDocLines().get(0)).getQuantity(), 0f);

        // The footer's left image opens the add menu each time, and lines are appended in order:
        // the typed-price line becomes index 1 and the information line index 2.
        main.findViewById(R.id.p_footer_left_img).performClick();
        dialog().findViewById(R.id.add_encaissement_libre).performClick();
        AlertDialog free = dialog();
        ((EditText) free.findViewById(R.id.modif_lib)).setText("Emballage cadeau");
        ((EditText) free.findViewById(R.id.modif_pu)).setText("2.50");
        free.findViewById(R.id.modif_validate).performClick();
        idle();
        assertEquals(2, sale.getDocLines().size());

        main.findViewById(R.id.p_footer_left_img).performClick();
        dialog().findViewById(R.id.add_info_line).performClick();
        AlertDialog info = dialog();
        ((EditText) info.findViewById(R.id.p_popup_edit)).setText("Livraison jeudi");
        info.findViewById(R.id.p_popup_validate).performClick();
        idle();
        assertTrue(sale.getDocLines().get(2) instanceof LMBDocLineInfo);

        main.findViewById(R.id.p_footer_left_img).performClick();
        dialog().findViewById(R.id.set_waiting).performClick();
        idle();
        // Putting the sale on hold replaces the current document with an empty one, so the held
        // sale must no longer be the current object.
        assertNotSame(sale, CurrentDocumentHolder.getInstance().getCurrentDocument());
        assertTrue(CurrentDocumentHolder.getInstance().getCurrentDocument().isEmpty());

        main.findViewById(R.id.p_cross).performClick();
        PhoneWaitingTickets waiting = openNext(main, PhoneWaitingTickets.class);
        final GridView tickets = waiting.findViewById(R.id.p_wainting_grid);
        // The grid is searched by key value rather than by position, so the held sale is found
        // wherever it sits among the other tickets.
        waitFor(() -> tickets.getAdapter() != null && tickets.getAdapter().getCount() > 1);
        View ticket = null;
        for (int i = 0; i < tickets.getAdapter().getCount(); i++) {
            if (sale.getKeyValue() == ((LMDocument) tickets.getAdapter().getItem(i)).getKeyValue()) {
                ticket = tickets.getAdapter().getView(i, null, tickets);
            }
        }
        ticket.findViewById(R.id.to_recall).performClick();
        ticket.findViewById(R.id.q_recall).performClick();
        idle();
        // After the recall the current document carries the held sale's key and all three lines:
        // the edited article, the typed-price line and the information line.
        assertEquals(sale.getKeyValue(), CurrentDocumentHolder.getInstance().getCurrentDocument().getKeyValue());
        assertEquals(3, CurrentDocumentHolder.getInstance().getCurrentDocument().getDocLines().size());
    }

    @Test
    public void aSaleIsPaidByChequeAndByCardWithoutTerminal() {
        MainPhoneFragmentActivity main = startDemo();
        // the demo's till, with a card terminal, as the home screen makes it current
        waitFor(() -> ListCaissesHolder.getInstance().getCurrent() != null);
        addFirstArticle(main);
        LMDocument sale = CurrentDocumentHolder.getInstance().getCurrentDocument();
        main.goAtPage(MainPhoneFragmentActivity.INDEX_PAIEMENT);
        idle();

        // The cheque covers only 1 of the total; the card amount is then filled with the remaining
        // value to pay, so the two payments settle the sale.
        main.findViewById(R.id.p_pay_cheq_block).performClick();
        AlertDialog cheque = dialog();
        ((EditText) cheque.findViewById(R.id.popup_cheq_amt)).setText("1");
        ((EditText) cheque.findViewById(R.id.popup_cheq_nb)).setText("0001234");
        cheque.findViewById(R.id.validate).performClick();
        idle();
        assertEquals(1, sale.getPayments().getPaymentsList().size());

        main.findViewById(R.id.p_pay_card_block).performClick();
        AlertDialog card = dialog();
        ((EditText) card.findViewById(R.id.popup_amt)).setText(sale.getPayments().getToPayValue().toPlainString());
        card.findViewById(R.id.validate).performClick();
        idle();
        assertEquals(2, sale.getPayments().getPaymentsList().size());
        assertTrue(sale.getPayments().isPaid());
        // Once the sale is paid, the pager moves by itself to the receipt page.
        assertEquals(MainPhoneFragmentActivity.INDEX_RECU, main.getVentePager().getCurrentItem());
    }

    @Test
    public void aClientPaysWithHisCreditNote() {
        MainPhoneFragmentActivity main = startDemo();
        LMDocument sale = martinsSaleToPay(main);

        // The credit note block only becomes visible after the chosen client's data is loaded, so
        // the test waits for it; picking the first note in the popup list adds one payment.
        final View creditNotes = main.findViewById(R.id.p_pay_avoir_block);
        waitFor(() -> creditNotes.getVisibility() == View.VISIBLE);
        creditNotes.performClick();
        ListView notes = dialog().findViewById(R.id.p_popup_list_avoirs);
        notes.getAdapter().getView(0, null, notes).performClick();
        idle();
        assertEquals(1, sale.getPayments().getPaymentsList().size());
    }
}
