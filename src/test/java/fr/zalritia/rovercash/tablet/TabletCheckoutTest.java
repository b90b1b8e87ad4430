/*
 * Runs the checkout, validation and reprint screens the way another app would call them. It works
 * against a back office stub and a network receipt printer stub, both started before each test and
 * stopped after it. The sale is built on the home by two searches and passed as a Parcelable under
 * param_document in an intent with the action RoverCashEncaissement. The document in the result
 * bundle feeds a RoverCashDocValidation intent, and the same bundle feeds a RoverCashDocReprint
 * intent, both aimed at TicketActivity. The checks read the count of validated sales and the
 * printer's captured jobs.
 */
package fr.zalritia.rovercash.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import backoffice.BackOfficeServer;

import printer.ReceiptPrinter;

import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.database.LMBQueryExecutor;
import fr.zalritia.core.holder.CurrentDocumentHolder;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.core.printer.NetworkPrinter;
import fr.zalritia.datas.model.document.LMDocument;
import fr.zalritia.datas.model.payment.LMBPayMeth;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.TextToast;
import fr.zalritia.rovercash.tablet.ui.activity.Accueil;
import fr.zalritia.rovercash.tablet.ui.activity.Encaissement;
import fr.zalritia.rovercash.tablet.ui.activity.TicketActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.math.BigDecimal;

/**
 * The tablet's checkout on a back office's till, opened by another app with the action RoverCashEncaissement and the sale
 * in param_document (M2): a cheque and cash with the change given back (C1), the card refused on
 * a till without a payment terminal (C4); the settled sale goes back to the caller, which then
 * has it validated with RoverCashDocValidation, its receipt printed (D1), and reprinted (D2).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land", shadows = TextToast.class)
public class TabletCheckoutTest {

    /**
     * Back office stub serving the shop data from a JSON file under the activation code the test
     * connects with.
     */
    private BackOfficeServer backOffice;
    /**
     * Receipt printer stub; its port goes into the NetworkPrinter, and its captured jobs are
     * checked after validation and after the reprint.
     */
    private ReceiptPrinter printer;

    @Before
    public void startTheBackOfficeAndThePrinter() throws Exception {
        backOffice = new BackOfficeServer("ACT-1", new File("stubs/backoffice/boutique.json"), new File("target/backoffice-logs"));
        backOffice.start(0);
        printer = ReceiptPrinter.onNetwork(0);
    }

    @After
    public void stopThem() throws Exception {
        // TabletRun.end runs first, and only then are the two stubs stopped.
        TabletRun.end();
        backOffice.stop();
        printer.close();
    }

    /**
     * Fills a field, found by id, of the latest dialog of any kind, not only alert dialogs.
     */
    static void typeInLatestDialog(int id, String text) {
        ((EditText) ShadowDialog.getLatestDialog().findViewById(id)).setText(text);
    }

    @Test
    public void paysAnExternalSaleByChequeAndCashAndGivesTheChange() throws Exception {
        Accueil home = TabletRun.backOfficeHome(backOffice, "ACT-1");
        TabletSaleTest.search(home, "Baguette");
        TabletSaleTest.search(home, "Baguette");
        // The current document holds the two searched items, and total is its amount incl. VAT,
        // which the payments must add up to.
        LMDocument sale = CurrentDocumentHolder.getInstance().getCurrentDocument();
        BigDecimal total = sale.getTTCSumAmt(true);

        Intent call = new Intent("RoverCashEncaissement");
        Bundle extras = new Bundle();
        extras.putParcelable("param_document", sale);
        call.putExtras(extras);
        call.setClassName(home, Encaissement.class.getName());
        // setup drives the activity through create, start and resume, so its views exist before
        // they are clicked.
        Encaissement checkout = Robolectric.buildActivity(Encaissement.class, call).setup().get();

        // the shop's till has no payment terminal: a card is refused
        checkout.findViewById(R.id.payMeth_card).performClick();
        // Without a payment terminal the card button shows only a refusal message, and that popup
        // is closed before paying by other means.
        assertEquals(checkout.getString(R.string.cb_not_allowed_no_tpe),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString());
        TabletSaleTest.clickInLatestDialog(R.id.button);

        // A cheque of 0.40 with its number, bank and bearer, cashed with buttonEncaisser.
        checkout.findViewById(R.id.payMeth_cheq).performClick();
        typeInLatestDialog(R.id.popup_amt, "0.40");
        typeInLatestDialog(R.id.editNbCheq, "0012345");
        typeInLatestDialog(R.id.editBanq, "Banque du Marché");
        typeInLatestDialog(R.id.editPorter, "J. Martin");
        TabletSaleTest.clickInLatestDialog(R.id.buttonEncaisser);

        // Cash of 5 is entered through the cash popup and confirmed with validate.
        checkout.findViewById(R.id.payMeth_cash).performClick();
        typeInLatestDialog(R.id.popup_amt, "5");
        TabletSaleTest.clickInLatestDialog(R.id.validate);

        // renduMonnaie is clicked before button_encaisser, and the wait lasts until the checkout
        // activity is finishing.
        checkout.findViewById(R.id.renduMonnaie).performClick();
        checkout.findViewById(R.id.button_encaisser).performClick();
        TabletRun.until(checkout::isFinishing);

        assertEquals(983, shadowOf(checkout).getResultCode());
        Bundle result = shadowOf(checkout).getResultIntent().getExtras();
        // The class loader must be set before the Parcelable is read, or the bundle cannot rebuild
        // the LMDocument class.
        result.setClassLoader(LMDocument.class.getClassLoader());
        LMDocument paid = result.getParcelable("encaissement_result_extra_document");
        BigDecimal received = BigDecimal.ZERO;
        for (LMBPayMeth payment : paid.getPayments().getPaymentsList()) {
            received = received.add(payment.getAmount());
        }
        // Three payments must be recorded, and compareTo is used instead of equals so that a
        // difference of scale, such as 2.4 against 2.40, does not fail the sum check.
        assertEquals(3, paid.getPayments().getPaymentsList().size());
        assertEquals(0, received.compareTo(total));

        // the caller then has the paid sale validated (D1): it is saved as validated and its
        // receipt goes to the till's printer
        RoverCashConfig.Printer.addPrinterDevice(new NetworkPrinter("Comptoir", "127.0.0.1", printer.getPort(), "raw", false));
        RoverCashConfig.Printer.setActivePrinterDevice(new NetworkPrinter("Comptoir", "127.0.0.1", printer.getPort(), "raw", false));
        // The count taken before validation lets the wait below detect exactly one new validated
        // sale, whatever the database already held.
        long validated = LMBQueryExecutor.getCountOf(new LMBVente(), "ventes.vente_statut='validee'");
        Intent validation = new Intent("RoverCashDocValidation");
        Bundle document = new Bundle();
        document.putParcelable("param_document", paid);
        validation.putExtras(document);
        validation.setClassName(home, TicketActivity.class.getName());
        TicketActivity ticket = Robolectric.buildActivity(TicketActivity.class, validation).setup().get();
        ((CheckBox) ticket.findViewById(R.id.ticket_checkbox)).setChecked(true);
        ((EditText) ticket.findViewById(R.id.nb_tickets)).setText("1");
        // With the ticket checkbox checked and one copy asked for, validation must save the sale
        // as validated and print it.
        ticket.findViewById(R.id.validate).performClick();
        TabletRun.until(() -> LMBQueryExecutor.getCountOf(new LMBVente(), "ventes.vente_statut='validee'") == validated + 1);
        // Waits up to 10000 ms for the first job, which must carry the article name when decoded
        // as ISO-8859-1.
        assertTrue(printer.awaitJobs(1, 10000));
        assertTrue(new String(printer.getJobs().get(0), "ISO-8859-1").contains("Baguette"));

        // a reprint of the validated sale (D2) prints it again
        Intent reprint = new Intent("RoverCashDocReprint");
        // The reprint reuses the bundle holding the paid document, under the action
        // RoverCashDocReprint.
        reprint.putExtras(document);
        reprint.setClassName(home, TicketActivity.class.getName());
        TicketActivity again = Robolectric.buildActivity(TicketActivity.class, reprint).setup().get();
        ((EditText) again.findViewById(R.id.nb_tickets)).setText("1");
        again.findViewById(R.id.validate).performClick();
        // A second job must arrive and also carry the article name.
        assertTrue(printer.awaitJobs(2, 10000));
        assertTrue(new String(printer.getJobs().get(1), "ISO-8859-1").contains("Baguette"));
    }
}
