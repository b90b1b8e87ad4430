/*
 * Builds a sale on the demo home screen that TabletRun.startDemo opens before each test. The tests
 * drive it by search, buttons, dialogs and drag and drop. The sale is read each time from the
 * process-wide CurrentDocumentHolder, so after a hold, recall or conversion the helpers see
 * whichever document is current then. Waiting uses TabletRun: fixed idles let the query threads
 * answer, and until() polls for results that arrive later. Dialogs are found as the latest one
 * Robolectric recorded. Where the shipped licence hides a screen, the test builds that screen with
 * the intent it would get.
 */
package fr.zalritia.rovercash.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.os.Bundle;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.database.LMBQueryExecutor;
import fr.zalritia.core.holder.CurrentDocumentHolder;
import fr.zalritia.core.model.document.LMBCommande;
import fr.zalritia.core.model.document.LMBDevis;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.datas.model.document.LMDocument;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.tablet.ui.activity.Accueil;
import fr.zalritia.rovercash.tablet.ui.activity.DocumentSearchActivity;
import fr.zalritia.rovercash.tablet.ui.activity.LMBTabletActivity;
import fr.zalritia.rovercash.tablet.ui.activity.TicketActivity;
import fr.zalritia.rovercash.tablet.ui.activity.popup.PopUpEncaissementLibre;
import fr.zalritia.rovercash.tablet.ui.activity.popup.PopUpWaitingTickets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerGlobal;

/** Building a sale on the tablet's home, in the demo (B1, B3, B4, B5, B7 refused by the shipped licence); the free-priced line (B2); the quote search (E1) turning it into a quote, cancelled back to a sale (B6) or accepted into an order (D3). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land")
public class TabletSaleTest {

    /**
     * Rebuilt before each test by startDemo.
     */
    private Accueil home;

    @Before
    public void openTheDemoHome() throws Exception {
        home = TabletRun.startDemo();
    }

    /**
     * Returns the holder's current document rather than a kept reference, so it follows the switch
     * to a new, recalled or converted document.
     */
    static LMDocument sale() {
        return CurrentDocumentHolder.getInstance().getCurrentDocument();
    }

    /** Types a search in the home's search bar and presses Enter, as a user or a barcode wedge does. */
    static void search(Activity home, String text) throws InterruptedException {
        EditText bar = home.findViewById(R.id.search);
        bar.setText(text);
        // Only the key-down of Enter is sent; it starts the search.
        bar.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // One second of looper and query threads lets the search answer and add its result to the
        // sale.
        TabletRun.idle(1000);
    }

    static void clickInLatestDialog(int id) throws InterruptedException {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Taken from the dialog shown last, so the dialog the previous step opened must still be
        // the latest.
        dialog.findViewById(id).performClick();
        TabletRun.settle();
    }

    @Test
    public void aSearchThatFindsOneArticleAddsItAndAnInfoLineFollows() throws Exception {
        // Counting one line afterwards relies on the demo data holding exactly one article that
        // matches "Miel".
        search(home, "Miel");
        assertEquals(1, sale().getDocLines().size());
        assertTrue(((TextView) home.findViewById(R.id.ticket_total)).getText().toString().length() > 0);

        home.findViewById(R.id.add_line_info).performClick();
        Dialog input = ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.input)).setText("Emballage cadeau");
        clickInLatestDialog(R.id.button);
        // The info line counts as a document line: 1 article + 1 info = 2.
        assertEquals(2, sale().getDocLines().size());
    }

    @Test
    public void aSaleOnHoldMakesRoomForANewOneAndIsRecalled() throws Exception {
        search(home, "Miel");
        // Kept so the recalled sale can be matched by its NiceId after the holder has moved on to
        // a new, empty sale.
        LMDocument held = sale();
        home.findViewById(R.id.buttonMettreEnAttente).performClick();
        clickInLatestDialog(R.id.buttonYes);
        // Putting the sale on hold leaves an empty sale in the holder.
        assertTrue(sale().isEmpty());

        home.findViewById(R.id.dejaEnAttenteButton).performClick();
        PopUpWaitingTickets waiting = TabletRun.next(home, PopUpWaitingTickets.class);
        ListView list = waiting.findViewById(R.id.waiting_ticket_list);
        // A one-cell array, because the lambda below can only write to an effectively final
        // holder; -1 means not found yet.
        int[] position = {-1};
        // the list fills from a query thread
        TabletRun.until(() -> {
            // The adapter stays null until the query answers, so each pass checks it again; if
            // several entries share the NiceId, the last one wins.
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                if (((LMDocument) list.getAdapter().getItem(i)).getNiceId().equals(held.getNiceId())) {
                    position[0] = i;
                }
            }
            return position[0] >= 0;
        });
        // Tapping the held sale's row asks whether to recall it; the next step confirms.
        list.performItemClick(null, position[0], 0);
        clickInLatestDialog(R.id.buttonYes);
        // The recalled document is the one put on hold, with its single line.
        assertEquals(held.getNiceId(), sale().getNiceId());
        assertEquals(1, sale().getDocLines().size());
    }

    @Test
    public void theShippedLicenceOffersNoConversionOfTheSale() throws Exception {
        search(home, "Miel");
        // The shipped licence hides both the change of document type and the cancel button, even
        // once the sale has a line.
        assertEquals(View.GONE, home.findViewById(R.id.buttonChangerTypeDoc).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.cancel_document).getVisibility());
    }

    @Test
    public void theShippedLicenceAllowsNoCheckoutFromTheHome() throws Exception {
        search(home, "Miel");
        home.findViewById(R.id.validate_document).performClick();
        TabletRun.idle(500);
        // After 500 ms no screen has been started, so validating leads to no checkout.
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    /** The sale of one article made a quote through the quote search (E1). */
    private void quoteOfTheSale() throws Exception {
        search(home, "Miel");
        // the shipped licence hides the drawer's quotes and orders; the screen is the one it opens
        home.findViewById(R.id.button_menu).performClick();
        // With the pro block hidden, the quote search is built directly, with the intent the
        // drawer entry would send: the searched document class is LMBDevis.
        assertEquals(View.GONE, home.findViewById(R.id.menu_bloc_pro).getVisibility());
        Intent quotes = new Intent(home, DocumentSearchActivity.class);
        quotes.putExtra(LMBTabletActivity.SEARCH_DOCUMENT, LMBDevis.class);
        DocumentSearchActivity search = Robolectric.buildActivity(DocumentSearchActivity.class, quotes).setup().get();
        // Lets the search screen's start-up queries answer before its buttons are used.
        TabletRun.idle(500);

        search.findViewById(R.id.create_new_document).performClick();
        // Confirms making a new quote from the current sale; the screen then finishes and the
        // holder has a quote with the sale's one line.
        clickInLatestDialog(R.id.buttonYes);
        assertTrue(search.isFinishing());
        assertTrue(sale() instanceof LMBDevis);
        assertEquals(1, sale().getDocLines().size());
    }

    @Test
    public void anAcceptedQuoteBecomesAnOrder() throws Exception {
        quoteOfTheSale();
        // Baseline order count; "1=1" matches every row, so the wait below looks for exactly one
        // more order.
        long orders = LMBQueryExecutor.getCountOf(new LMBCommande(), "1=1");
        Intent action = new Intent("RoverCashDocAction");
        Bundle document = new Bundle();
        document.putParcelable("param_document", sale());
        action.putExtras(document);
        action.setClassName(home, TicketActivity.class.getName());
        // TicketActivity gets the current quote under "param_document" with the action name
        // "RoverCashDocAction".
        TicketActivity ticket = Robolectric.buildActivity(TicketActivity.class, action).setup().get();
        RadioGroup actions = ticket.findViewById(R.id.actions_radiogroup);
        // after "no action" come "accept and order" and "refuse"
        assertEquals(3, actions.getChildCount());
        // Child 1 is "accept and order"; validating then records the order on a query thread.
        actions.getChildAt(1).performClick();
        ticket.findViewById(R.id.validate).performClick();
        // Passes once the order count is one above the baseline, within TabletRun.until's 10 s.
        TabletRun.until(() -> LMBQueryExecutor.getCountOf(new LMBCommande(), "1=1") == orders + 1);
    }

    @Test
    public void theQuoteSearchTurnsTheSaleIntoAQuoteAndCancellingTurnsItBack() throws Exception {
        quoteOfTheSale();

        // A new home screen is built while the holder keeps the quote, and 300 ms of looper let
        // its start-up work run before cancel is tapped.
        Accueil again = (Accueil) Robolectric.buildActivity(Accueil.class).setup().get();
        TabletRun.idle(300);
        again.findViewById(R.id.cancel_document).performClick();
        // Cancelling turns the current document back into an LMBVente; the wait ends once the
        // holder has the sale, which keeps its one line.
        TabletRun.until(() -> sale() instanceof LMBVente);
        assertEquals(1, sale().getDocLines().size());
    }

    @Test
    public void theFreeCheckoutTileAddsALineOfTheGivenLabelAndPrice() throws Exception {
        // the tap selling mode of the display preferences; the home's list is shown again
        new MappingManager().setVariableValue(RoverCashConfig.Variables.ROVERCASH_SELLIN_MODE, "rovercash_tap_mode");
        // Clearing the search shows the home's article list again, now in the tap mode just
        // stored.
        home.findViewById(R.id.clearSearch).performClick();
        TabletRun.idle(1000);
        RecyclerView tiles = home.findViewById(R.id.accueil_list_articles);
        ListView rows = home.findViewById(R.id.article_list_view);
        // Whichever of the tile grid and the row list is visible, its first child is taken as the
        // free-priced entry.
        View free = tiles.getVisibility() == View.VISIBLE ? tiles.getChildAt(0) : rows.getChildAt(0);
        free.performClick();
        PopUpEncaissementLibre line = TabletRun.next(home, PopUpEncaissementLibre.class);
        ((EditText) line.findViewById(R.id.editLib)).setText("Panier garni");
        ((EditText) line.findViewById(R.id.editQt)).setText("2");
        ((EditText) line.findViewById(R.id.editPu)).setText("15.00");
        ((EditText) line.findViewById(R.id.editRemise)).setText("0");
        // Quantity 2 at 15.00 with no discount gives a line of 2 × 15.00 = 30.00.
        line.findViewById(R.id.buttonEncaisser).performClick();
        TabletRun.until(line::isFinishing);
        assertEquals(1, sale().getDocLines().size());
        // compareTo ignores the BigDecimal scale, so a total of 30.000 still matches 30.00 where
        // equals would not.
        assertEquals(0, sale().getTTCSumAmt(true).compareTo(new java.math.BigDecimal("30.00")));
    }

    /** B4: a client found by the home's search is dragged by his photo onto the ticket, which takes him as the sale's client. */
    @Test
    public void aClientDraggedOntoTheTicketBecomesTheSalesClient() throws Exception {
        // The demo data has a client "Martin"; the search shows him in the client list.
        search(home, "Martin");
        RecyclerView clients = home.findViewById(R.id.accueil_list_clients);
        View tile = clients.getChildAt(0);
        View photo = tile.findViewById(R.id.client_item_photo);
        // Press at (10,10), then a move 30 px to the right after 50 ms, start a drag from the
        // photo; Robolectric records the drag's clip data.
        photo.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        photo.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 40, 10, 0));
        ClipData dragged = ShadowWindowManagerGlobal.getLastDragClipData();
        // The dragged tile is hidden while the drag lasts.
        assertEquals(View.INVISIBLE, tile.getVisibility());

        // the system delivers the drag's start, then its drop, to the ticket's list
        View ticket = home.findViewById(R.id.ticket_list);
        // Both events carry the tile as local state and the drag's clip description, as the system
        // would deliver them to a drop target.
        ticket.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_STARTED)
                .setClipDescription(dragged.getDescription()).setLocalState(tile).build());
        ticket.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP).setX(20).setY(20)
                .setClipData(dragged).setClipDescription(dragged.getDescription()).setLocalState(tile).build());
        // Polled because the client is set on the sale after the drop is handled; client key 1 is
        // the one the drag carried.
        TabletRun.until(() -> sale().getClient() != null && sale().getClient().getKeyValue() == 1L);
        assertTrue(((TextView) home.findViewById(R.id.ticket_clientLib)).getText().toString().endsWith("Martin Sophie"));
        // The tile is shown again once the drop is handled.
        assertEquals(View.VISIBLE, tile.getVisibility());
    }
}
