/*
 * Drives each activity of the older phone screen set through Robolectric against the demo
 * database, one test per screen or per short chain of screens. Before every test, the setup points
 * the core at the test application and replaces the demo database. It activates the demo profile,
 * marks the till open, starts the query queue, loads the sellers and installs an empty counter
 * sale as the current one. Tests start screens with the helpers below, click views by id, and read
 * the outcome from the shadow's started intents and results, from the shared holders or from fresh
 * database reads. The shared holders and config variables are singletons, so setup resets them
 * each time and the queue is stopped after each test.
 */
package fr.zalritia.rovercash.phone;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarEntry;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.QueryQueue;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.database.LMBQueryExecutor;
import fr.zalritia.core.database.DemoDatabase;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.database.query.LMBSimpleSelect;
import fr.zalritia.core.holder.ListFavorisHolder;
import fr.zalritia.core.holder.ListVentesHolder;
import fr.zalritia.core.model.LMBArticle;
import fr.zalritia.core.model.LMBClient;
import fr.zalritia.core.model.LMBClientAvoir;
import fr.zalritia.core.model.LMBFavoris;
import fr.zalritia.core.model.payment.LMBCard;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.datas.holder.ListClientsHolder;
import fr.zalritia.datas.holder.ListVendeursHolder;
import fr.zalritia.datas.model.LMBMetaModel;
import fr.zalritia.datas.model.LMVendeur;
import fr.zalritia.datas.model.document.LMBDocLineStandard;
import fr.zalritia.datas.model.payment.LMBPayMethAbs;
import fr.zalritia.datas.profile.RoverCashProfile;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.phone.ui.activity.Accueil;
import fr.zalritia.rovercash.phone.ui.activity.Annuaire;
import fr.zalritia.rovercash.phone.ui.activity.Caisse;
import fr.zalritia.rovercash.phone.ui.activity.Catalogue;
import fr.zalritia.rovercash.phone.ui.activity.ConfigInitLite;
import fr.zalritia.rovercash.phone.ui.activity.CreateArticle;
import fr.zalritia.rovercash.phone.ui.activity.CreateClient;
import fr.zalritia.rovercash.phone.ui.activity.EditClient;
import fr.zalritia.rovercash.phone.ui.activity.EditableArticle;
import fr.zalritia.rovercash.phone.ui.activity.Encaissement;
import fr.zalritia.rovercash.phone.ui.activity.FicheArticle;
import fr.zalritia.rovercash.phone.ui.activity.FicheClient;
import fr.zalritia.rovercash.phone.ui.activity.Login;
import fr.zalritia.rovercash.phone.ui.activity.ModifLine;
import fr.zalritia.rovercash.phone.ui.activity.PayAvoir;
import fr.zalritia.rovercash.phone.ui.activity.PayFidelity;
import fr.zalritia.rovercash.phone.ui.activity.Settings;
import fr.zalritia.rovercash.phone.ui.activity.Statistiques;
import fr.zalritia.rovercash.phone.ui.activity.TicketClient;
import fr.zalritia.rovercash.phone.ui.activity.WaitingTickets;
import fr.zalritia.rovercash.smartphone.ui.activity.MainPhoneFragmentActivity;
import fr.zalritia.rovercash.tablet.ui.popup.PopUpPayCardPortrait;
import fr.zalritia.rovercash.smartphone.ui.activity.configuration.PhoneConfigPrinters;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The older phone screen set on a phone-sized screen, on the demo profile and its database: each
 * screen is started by the intent its callers in the set use and does its work on input made for it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port")
public class PhoneScreensTest {

    /**
     * First seller returned by the demo database, made current in setup and reused by tests that
     * build extra sales for it.
     */
    private LMVendeur vendeur;

    /**
     * Order matters: the application context is handed to the core and the demo database before
     * the database is replaced and the profile and till variable are written, and the queue must
     * run before the seller select.
     */
    @Before
    public void demoProfileWithAnEmptySale() {
        Application app = RuntimeEnvironment.getApplication();
        CommonsCore.setContext(app);
        DemoDatabase.setLMBContext(app);
        DemoDatabase.replace();
        RoverCashConfig.Profiles.setProfileActive(RoverCashProfile.DEMO_PROFILE);
        // the demo till is open
        new MappingManager().setVariableValue(RoverCashConfig.Variables.CAISSE_STATE, "1");
        // Started here and stopped in the @After method; settle() drains it between steps.
        QueryQueue.start();
        List<LMVendeur> vendeurs = UIFront.getListOf(new LMBSimpleSelect<>(LMVendeur.class));
        ListVendeursHolder.getInstance().setList(vendeurs);
        // get(0) throws if the demo data holds no seller, which fails every test at setup.
        vendeur = vendeurs.get(0);
        ListVendeursHolder.getInstance().setCurrentId(vendeur.getKeyValue());
        // The waiting list is emptied and a new empty counter sale becomes current, so each test
        // starts with no ticket lines; saleWith, TicketClient, ModifLine and Encaissement all work
        // on this current sale.
        ListVentesHolder.getInstance().setList(new ArrayList<LMBVente>());
        ListVentesHolder.getInstance().setCurrentVente(new LMBVente(ListClientsHolder.CLIENT_COMPTOIR, vendeur, Calendar.getInstance().getTime()));
    }

    /**
     * Stops the query worker so it does not carry over into the next test's database.
     */
    @After
    public void stopQueries() {
        QueryQueue.stop();
    }

    /** Runs the query worker's results on the main thread until the screen has settled. */
    private static void settle() {
        try {
            QueryQueue.drain();
            QueryQueue.drain();
        } catch (InterruptedException e) {
            // An interrupt ends settling early without failing; the following assertions then
            // decide the test.
            return;
        }
        // Ten rounds of idle plus a 20 ms sleep give the worker about 200 ms to post; the final
        // idle runs whatever arrived during the last sleep.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds an explicit intent for the screen and adds the extras when given. setup() runs the
     * activity through create, start, resume and visible, and settle() lets queries started there
     * deliver before the activity is returned.
     */
    private static <T extends Activity> T start(Class<T> screen, Bundle extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        if (extras != null) {
            intent.putExtras(extras);
        }
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        settle();
        return activity;
    }

    /**
     * Wraps one Parcelable under the screen's extra key, the form in which the screens here
     * receive a model.
     */
    private static Bundle extra(String key, android.os.Parcelable value) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(key, value);
        return bundle;
    }

    /**
     * Runs a select on the model's table with the given SQL condition and returns the first row;
     * no match throws IndexOutOfBoundsException and fails the test.
     */
    private static <T extends LMBMetaModel> T first(Class<T> model, String where) {
        List<T> found = UIFront.getListOf(new LMBSimpleSelect<>(model, where));
        return found.get(0);
    }

    /**
     * Acts on the most recent dialog any activity showed; settle() follows because the buttons
     * start queries or activities.
     */
    private static void clickInLatestDialog(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(id).performClick();
        settle();
    }

    /**
     * The index counts every child of the footer, not only buttons; the tests pass 2 where a total
     * and its separator come first.
     */
    private static void clickFooterAction(Activity activity, int index) {
        ViewGroup footer = activity.findViewById(R.id.lmb_phone_footer);
        footer.getChildAt(index).performClick();
        settle();
    }

    /**
     * Clicks the first view in the header's extra container, where a screen puts its action.
     */
    private static void clickHeaderAction(Activity activity) {
        ViewGroup header = activity.findViewById(R.id.lmb_phone_header_extra_container);
        header.getChildAt(0).performClick();
        settle();
    }

    /**
     * getNextStartedActivity removes the intent from the shadow's queue, so successive calls walk
     * the started screens in order; null when nothing was started.
     */
    private static Class<?> next(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : toClass(intent);
    }

    /**
     * Resolves the target by the component's class name, so the intent must be explicit; a name
     * that cannot be loaded becomes an AssertionError.
     */
    private static Class<?> toClass(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Adds a standard line to the current sale and returns that same object, so a test can check
     * changes the screens make to it.
     */
    private LMBVente saleWith(LMBArticle article, float qty) {
        LMBVente vente = ListVentesHolder.getInstance().getCurrentVente();
        vente.addDocLineStdImpl(article, qty);
        return vente;
    }

    @Test
    public void loginOnTheDemoProfileOpensTheMainPhoneScreen() {
        Login login = start(Login.class, null);
        Spinner profil = login.findViewById(R.id.profil);
        int demo = -1;
        // The search begins at position 1, so position 0 is never compared; when several positions
        // match, demo keeps the last one.
        for (int i = 1; i < profil.getAdapter().getCount(); i++) {
            if (RoverCashProfile.DEMO_PROFILE.isSameAs((RoverCashProfile) profil.getAdapter().getItem(i))) {
                demo = i;
            }
        }
        profil.setSelection(demo);
        settle();
        login.findViewById(R.id.validate).performClick();
        settle();
        // Validation must both start the main phone screen and finish the login screen.
        assertEquals(MainPhoneFragmentActivity.class, next(login));
        assertTrue(login.isFinishing());
    }

    @Test
    public void homeTilesOpenTheirScreens() {
        Accueil accueil = start(Accueil.class, null);
        // Tiles and screens pair by index; each click's intent is read right away, so the queue
        // holds exactly one intent per check.
        int[] tiles = {R.id.vente, R.id.catalog, R.id.stats, R.id.caisse, R.id.wtickets, R.id.settings};
        Class<?>[] screens = {TicketClient.class, Catalogue.class, Statistiques.class, Caisse.class, WaitingTickets.class, Settings.class};
        for (int i = 0; i < tiles.length; i++) {
            accueil.findViewById(tiles[i]).performClick();
            assertEquals(screens[i], next(accueil));
        }
        // Settings is started as its own activity rather than through the tile intent.
        Settings settings = start(Settings.class, null);
        settings.findViewById(R.id.p_printer).performClick();
        assertEquals(PhoneConfigPrinters.class, next(settings));
    }

    @Test
    public void catalogueShowsTheFavouritesThenTheSearchedArticles() {
        // The favourites holder is filled before the catalogue is created, so its first grid comes
        // from the database favourites.
        ListFavorisHolder.getInstance().setList(UIFront.<LMBFavoris>getListOf(new LMBSimpleSelect<>(LMBFavoris.class)));
        Catalogue catalogue = start(Catalogue.class, null);
        RecyclerView grid = catalogue.findViewById(R.id.articles_list);
        // six favourites, after the free-checkout tile
        assertEquals(7, grid.getAdapter().getItemCount());
        LMBArticle article = first(LMBArticle.class, "articles.id_article=2");
        EditText search = catalogue.findViewById(R.id.catalog_search);
        search.setText(article.getDataAsString("lib"));
        // onEditorAction(0) fires the field's editor action as the keyboard would; settle() lets
        // the search query refill the adapter.
        search.onEditorAction(0);
        settle();
        assertEquals(2, grid.getAdapter().getItemCount());
    }

    @Test
    public void articleSheetPutsTheTypedQuantityInTheSale() {
        LMBArticle article = first(LMBArticle.class, "articles.id_article=1");
        FicheArticle fiche = start(FicheArticle.class, extra(FicheArticle.ARTICLE, article));
        assertEquals(article.getDataAsString("lib"), ((TextView) fiche.findViewById(R.id.article_libelle)).getText().toString());
        // One tap on more raises the quantity from 1 to 2, then cart adds the line to the
        // still-empty current sale, so it sits at index 0.
        fiche.findViewById(R.id.more).performClick();
        fiche.findViewById(R.id.cart).performClick();
        LMBDocLineStandard line = (LMBDocLineStandard) ListVentesHolder.getInstance().getCurrentVente().getDocLines().get(0);
        assertEquals(2f, line.getQuantity(), 0f);
    }

    @Test
    public void ticketListsTheSaleAndModifLineChangesALine() {
        LMBArticle article = first(LMBArticle.class, "articles.id_article=1");
        // The line is in the sale before TicketClient starts, so the list shows it on creation.
        LMBVente vente = saleWith(article, 1);
        TicketClient ticket = start(TicketClient.class, null);
        ListView lines = ticket.findViewById(R.id.ticket_list);
        // the line and the loyalty-points total
        assertEquals(2, lines.getAdapter().getCount());
        // Encaisser, after the total and its separator: the demo till is open
        clickFooterAction(ticket, 2);
        assertEquals(Encaissement.class, next(ticket));

        // ModifLine edits the current sale's line at INDEX; changing its quantity from 1 to 3
        // shows on the same vente object the test holds.
        Bundle index = new Bundle();
        index.putInt(ModifLine.INDEX, 0);
        ModifLine modif = start(ModifLine.class, index);
        ((EditText) modif.findViewById(R.id.quantite)).setText("3");
        ((EditText) modif.findViewById(R.id.remise)).setText("0");
        modif.findViewById(R.id.valider).performClick();
        assertEquals(3f, ((LMBDocLineStandard) vente.getDocLines().get(0)).getQuantity(), 0f);
        assertTrue(modif.isFinishing());
    }

    @Test
    public void ticketTakesTheClientPickedInTheDirectoryThenGoesOnHold() {
        LMBVente vente = saleWith(first(LMBArticle.class, "articles.id_article=1"), 1);
        TicketClient ticket = start(TicketClient.class, null);
        // The client area starts Annuaire for a result; the test then hands back what the
        // directory would return, and the sale's client becomes client 3.
        ticket.findViewById(R.id.container_client).performClick();
        Intent toDirectory = shadowOf(ticket).getNextStartedActivity();
        assertEquals(Annuaire.class, toClass(toDirectory));
        LMBClient client = first(LMBClient.class, "clients.id_client=3");
        shadowOf(ticket).receiveResult(toDirectory, Annuaire.CLIENT_SELECTED, new Intent().putExtra(Annuaire.CLIENT, client));
        assertEquals(3L, vente.getClient().getKeyValue());

        // Back on a sale with a line asks for confirmation; yes parks the sale in the waiting list
        // and leaves a new empty sale current.
        ticket.onBackPressed();
        clickInLatestDialog(R.id.buttonYes);
        assertTrue(ListVentesHolder.getInstance().getList().contains(vente));
        assertTrue(ListVentesHolder.getInstance().getCurrentVente().isEmpty());
    }

    @Test
    public void editableArticleAddsTheLabelledLineWithTheArticleVat() {
        LMBArticle article = first(LMBArticle.class, "articles.id_article=1");
        // The flag is set on the in-memory article before it is parcelled into the intent, so the
        // database row is left as it was.
        article.setData("must_be_edited", 1);
        EditableArticle edit = start(EditableArticle.class, extra(EditableArticle.ARTICLE, article));
        ((EditText) edit.findViewById(R.id.libelle)).setText("Bouquet du jour");
        ((EditText) edit.findViewById(R.id.quantite)).setText("2");
        ((EditText) edit.findViewById(R.id.prixu)).setText("7.50");
        ((EditText) edit.findViewById(R.id.remise)).setText("0");
        edit.findViewById(R.id.valider).performClick();

        LMBDocLineStandard line = (LMBDocLineStandard) ListVentesHolder.getInstance().getCurrentVente().getDocLines().get(0);
        assertEquals("Bouquet du jour", line.getLibelle());
        // compareTo ignores scale, so 7.5 and 7.50 are equal here where equals would not be.
        assertEquals(0, new BigDecimal("7.50").compareTo(line.getPuTtc()));
        // VAT is compared through its ref_taxe code, not object identity, because the line holds
        // its own copy of the article.
        assertEquals(article.getTVA().getDataAsString("ref_taxe"), line.getArticle().getTVA().getDataAsString("ref_taxe"));
    }

    @Test
    public void encaissementTakesCashACreditNoteAndLoyaltyPoints() {
        // Client 1 is set on the sale because both the credit-note and loyalty screens work from
        // the sale's client.
        LMBClient client = first(LMBClient.class, "clients.id_client=1");
        LMBVente vente = saleWith(first(LMBArticle.class, "articles.id_article=1"), 10);
        vente.setClient(client);
        Encaissement encaissement = start(Encaissement.class, null);

        // The cash button opens a popup whose amount field is set to 1 before confirming, giving
        // the first payment.
        encaissement.findViewById(R.id.encaissement_especes).performClick();
        Dialog cash = ShadowDialog.getLatestDialog();
        ((EditText) cash.findViewById(R.id.popup_amt)).setText("1");
        clickInLatestDialog(R.id.buttonEncaisser);
        assertEquals(1, vente.getPayments().getPaymentsList().size());

        encaissement.findViewById(R.id.encaissement_avoir).performClick();
        // PayAvoir is never started for real; receiveResult replays the result it would send,
        // carrying client 1's credit note.
        Intent toPayAvoir = shadowOf(encaissement).getNextStartedActivity();
        assertEquals(PayAvoir.class, toClass(toPayAvoir));
        LMBClientAvoir avoir = first(LMBClientAvoir.class, "clients_avoirs.id_client=1");
        shadowOf(encaissement).receiveResult(toPayAvoir, PayAvoir.AVOIR_SELECTED, new Intent().putExtra(PayAvoir.AVOIR, avoir));
        settle();
        assertEquals(2, vente.getPayments().getPaymentsList().size());

        encaissement.findViewById(R.id.encaissement_fidelity).performClick();
        Intent toPayFidelity = shadowOf(encaissement).getNextStartedActivity();
        assertEquals(PayFidelity.class, toClass(toPayFidelity));
        // The loyalty result gives 2 as the amount and 20 as the points used; only the amount
        // counts toward the paid total.
        shadowOf(encaissement).receiveResult(toPayFidelity, PayFidelity.FIDELITY_SELECTED,
                new Intent().putExtra(PayFidelity.FIDELITY_RESULT_AMT, 2d).putExtra(PayFidelity.FIDELITY_RESULT_PTS, 20d));
        settle();
        assertEquals(3, vente.getPayments().getPaymentsList().size());
        // Worked total: 1 in cash, plus a credit note of 5 (the amount payAvoir's test reads for
        // client 1), plus 2 from loyalty, makes 8.00.
        assertEquals(0, vente.getPayments().getPaidValue(false).compareTo(new BigDecimal("8.00")));

        // The validated count is read before validation so the final check proves exactly one sale
        // was added.
        long validated = LMBQueryExecutor.getCountOf(new LMBVente(), "ventes.vente_statut='validee'");
        // the rest in cash: the popup offers the amount left
        encaissement.findViewById(R.id.encaissement_especes).performClick();
        // The cash popup is confirmed untouched, so it pays the remainder of the ten-article sale
        // after the 8.00 already taken.
        clickInLatestDialog(R.id.buttonEncaisser);
        // Valider, after the amount left and its separator, then the receipt choice
        clickFooterAction(encaissement, 2);
        // Confirms the receipt choice with its default selection.
        clickInLatestDialog(R.id.button);
        // the e-ticket, checked by default, asks where to send it
        Intent toMails = shadowOf(encaissement).getNextStartedActivity();
        // Replays the mail picker's answer under request code 5 with a one-address list, letting
        // validation finish and return to the home screen.
        shadowOf(encaissement).receiveResult(toMails, 5, new Intent().putExtra("email_list", new String[]{"sophie.martin@demo.example"}));
        settle();
        // After validation the payment screen opens Accueil, and the database holds one more
        // validated sale.
        assertEquals(Accueil.class, next(encaissement));
        assertEquals(validated + 1, LMBQueryExecutor.getCountOf(new LMBVente(), "ventes.vente_statut='validee'"));
    }

    @Test
    public void encaissementRecordsTheCardTerminalsDebit() {
        LMBVente vente = saleWith(first(LMBArticle.class, "articles.id_article=1"), 1);
        Encaissement encaissement = start(Encaissement.class, null);
        // what the card button starts when the till has a terminal
        Intent toTerminal = new Intent(encaissement, PopUpPayCardPortrait.class);
        encaissement.startActivityForResult(toTerminal, 10);
        shadowOf(encaissement).receiveResult(toTerminal, 101, new Intent().putExtra("jc3_operation_amount", "3.20").putExtra("jc3_ticket_customer", "CB 1234"));
        settle();
        LMBPayMethAbs card = vente.getPayments().getPaymentsList().get(0);
        assertTrue(card instanceof LMBCard);
        assertEquals(0, new BigDecimal("3.20").compareTo(card.getAmount()));
        assertEquals("CB 1234", card.getExtras().get("ticket_client"));
    }

    @Test
    public void payAvoirReturnsTheClientsAvailableCreditNote() {
        LMBClient client = first(LMBClient.class, "clients.id_client=1");
        PayAvoir payAvoir = start(PayAvoir.class, extra(PayAvoir.CLIENT, client));
        ListView avoirs = payAvoir.findViewById(R.id.client_avoirs);
        // Two rows are expected for client 1; the test then picks position 1.
        assertEquals(2, avoirs.getAdapter().getCount());
        // The view may be null because performItemClick only passes it on to the item listener;
        // position and id are both 1.
        avoirs.performItemClick(null, 1, 1);
        clickInLatestDialog(R.id.button);
        // The chosen credit note comes back in the activity's result, read through the shadow
        // since no caller is running.
        assertEquals(PayAvoir.AVOIR_SELECTED, shadowOf(payAvoir).getResultCode());
        LMBClientAvoir avoir = shadowOf(payAvoir).getResultIntent().getParcelableExtra(PayAvoir.AVOIR);
        assertEquals(0, new BigDecimal("5").compareTo(avoir.getDataAsBigDecimal("montant")));
    }

    @Test
    public void payFidelityReturnsTheChosenTier() throws Exception {
        // One conversion tier is set, 10 points for a 2 discount. The client gets 15 points in
        // memory, enough for one tier, so grid position 0 is that tier and the result amount is 2.
        new MappingManager().setVariableValue(RoverCashConfig.Variables.FIDELITY_CUSTOM_CONVERSION_ARRAY, new fr.zalritia.datas.json.parcelable.JSONArrayParcelable("[{\"nb_points\":\"10\",\"montant_remise\":\"2\"}]"));
        LMBClient client = first(LMBClient.class, "clients.id_client=1");
        client.setData("solde_points_fidelite", 15);
        // A sale line is added before the screen starts, so there is an amount due for the tier to
        // apply to.
        saleWith(first(LMBArticle.class, "articles.id_article=1"), 1);
        PayFidelity payFidelity = start(PayFidelity.class, extra(PayFidelity.EXTRAS_CLIENT, client));
        android.widget.GridView grid = payFidelity.findViewById(R.id.gridview);
        grid.performItemClick(null, 0, 0);
        clickInLatestDialog(R.id.button);
        assertEquals(PayFidelity.FIDELITY_SELECTED, shadowOf(payFidelity).getResultCode());
        assertEquals(2d, shadowOf(payFidelity).getResultIntent().getDoubleExtra(PayFidelity.FIDELITY_RESULT_AMT, 0), 0d);
    }

    @Test
    public void annuaireSearchesAndOpensTheClientSheet() {
        Annuaire annuaire = start(Annuaire.class, null);
        ListView clients = annuaire.findViewById(R.id.client_list);
        // The directory lists four clients before any search.
        assertEquals(4, clients.getAdapter().getCount());
        LMBClient client = first(LMBClient.class, "clients.id_client=1");
        EditText search = annuaire.findViewById(R.id.annuaire_search);
        search.setText(client.getDataAsString("nom"));
        // Searching by client 1's surname narrows the list to one row, whose click must start
        // FicheClient with client 1 parcelled under CLIENT.
        search.onEditorAction(0);
        settle();
        assertEquals(1, clients.getAdapter().getCount());
        clients.performItemClick(null, 0, 0);
        Intent toSheet = shadowOf(annuaire).getNextStartedActivity();
        assertEquals(FicheClient.class, toClass(toSheet));
        LMBClient picked = toSheet.getParcelableExtra(FicheClient.CLIENT);
        assertEquals(1L, picked.getKeyValue());
    }

    @Test
    public void clientSheetShowsTheClientAndItsPurchasesAndKeepsItsNote() {
        LMBClient client = first(LMBClient.class, "clients.id_client=1");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FicheClient.class).putExtras(extra(FicheClient.CLIENT, client));
        // The controller is kept, not just the activity, so the test can pause the screen at the
        // end to trigger saving the note.
        ActivityController<FicheClient> controller = Robolectric.buildActivity(FicheClient.class, intent).setup();
        settle();
        FicheClient fiche = controller.get();
        TextView name = fiche.findViewById(R.id.client_name);
        assertTrue(name.getText().toString().contains(client.getDataAsString("nom_complet")));

        ViewPager pager = fiche.findViewById(R.id.fiche_client_pager);
        // Each page is reached by moving one step from the current one, with settle() after each
        // move so that page's lists have loaded.
        pager.setCurrentItem(pager.getCurrentItem() + 1);
        settle();
        ListView achats = fiche.findViewById(R.id.client_achats);
        // the header row and the client's two purchases
        assertEquals(3, achats.getAdapter().getCount());

        pager.setCurrentItem(pager.getCurrentItem() + 1);
        settle();
        // the header row and the client's credit note
        assertEquals(2, ((ListView) fiche.findViewById(R.id.client_avoirs)).getAdapter().getCount());
        pager.setCurrentItem(pager.getCurrentItem() + 1);
        settle();
        ((EditText) fiche.findViewById(R.id.client_note)).setText("Livrer le mardi");
        // Pausing the screen must write the note; the check re-reads client 1 from the database,
        // not the parcelled copy.
        controller.pause();
        assertEquals("Livrer le mardi", first(LMBClient.class, "clients.id_client=1").getDataAsString("note"));
    }

    @Test
    public void createClientSavesTheClientAndHandsItBack() {
        // Counting before lets the test prove that the footer's save wrote exactly one client.
        long before = LMBQueryExecutor.getCountOf(new LMBClient());
        CreateClient create = start(CreateClient.class, null);
        // a new client is set in France, the 77th country of the shipped list
        assertEquals("France", ((Spinner) create.findViewById(R.id.client_pays)).getSelectedItem().toString());
        ((EditText) create.findViewById(R.id.client_nom)).setText("Martin");
        ((EditText) create.findViewById(R.id.client_prenom)).setText("Léa");
        clickFooterAction(create, 0);
        assertEquals(before + 1, LMBQueryExecutor.getCountOf(new LMBClient()));
        // The confirm dialog after saving hands the client back under result code 98 and the extra
        // key client, with nom_complet built as surname, space, first name.
        clickInLatestDialog(R.id.buttonYes);
        assertEquals(98, shadowOf(create).getResultCode());
        LMBClient created = shadowOf(create).getResultIntent().getParcelableExtra("client");
        assertEquals("Martin Léa", created.getDataAsString("nom_complet"));
        assertEquals(77, created.getDataAsInt("id_pays"));
    }

    @Test
    public void editClientWritesTheChangesBack() {
        LMBClient client = first(LMBClient.class, "clients.id_client=2");
        EditClient edit = start(EditClient.class, extra("client", client));
        // Runs the main-looper tasks due within the next 600 ms, so work the screen posted with a
        // delay at start has run before the phone field is set.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
        ((EditText) edit.findViewById(R.id.client_tel1)).setText("0600000000");
        // The footer's first action saves; the result code and a fresh database read both show the
        // new number.
        clickFooterAction(edit, 0);
        assertEquals(EditClient.RESULT_CLIENT_EDITED, shadowOf(edit).getResultCode());
        assertEquals("0600000000", first(LMBClient.class, "clients.id_client=2").getDataAsString("tel1"));
    }

    @Test
    public void createArticleSavesTheArticleForTheCatalogue() {
        long before = LMBQueryExecutor.getCountOf(new LMBArticle());
        CreateArticle create = start(CreateArticle.class, null);
        // the form preselects the fourth VAT rate, the standard one
        assertEquals("TVA20", ((LMBMetaModel) ((Spinner) create.findViewById(R.id.tva)).getSelectedItem()).getDataAsString("ref_taxe"));
        ((Spinner) create.findViewById(R.id.categorie)).setSelection(1);
        ((EditText) create.findViewById(R.id.nom_article)).setText("Tarte aux pralines");
        ((EditText) create.findViewById(R.id.pu_ttc)).setText("12.00");
        ((EditText) create.findViewById(R.id.pu_ht)).setText("10.00");
        // The header action saves the form; without a photo a dialog asks first, and yes
        // continues.
        clickHeaderAction(create);
        // no photo: go on anyway
        clickInLatestDialog(R.id.buttonYes);
        assertEquals(CreateArticle.RESULT_ARTICLE_CREATED, shadowOf(create).getResultCode());
        assertEquals(before + 1, LMBQueryExecutor.getCountOf(new LMBArticle()));
        LMBArticle created = shadowOf(create).getResultIntent().getParcelableExtra(CreateArticle.RESULT_EXTRA_ARTICLE_CREATED);
        assertEquals("Tarte aux pralines", created.getDataAsString("lib"));
    }

    @Test
    public void tillShowsTheTheoreticalCashOfTheOpenTill() {
        Bundle page = new Bundle();
        // START_PAGER_INDEX picks the page the till screen opens on; 1 shows the theoretical cash.
        page.putInt(Caisse.START_PAGER_INDEX, 1);
        Caisse caisse = start(Caisse.class, page);
        // the demo cash movement since the opening control
        assertTrue(((TextView) caisse.findViewById(R.id.ctrl_espece_montant)).getText().toString().startsWith("12.30"));
    }

    @Test
    public void tillCountClosesTheOpenTill() {
        Bundle page = new Bundle();
        // Page 2 opens the count; the number of till controls is read first so the closing can be
        // proven to add exactly one.
        page.putInt(Caisse.START_PAGER_INDEX, 2);
        long before = LMBQueryExecutor.getCountOf(new fr.zalritia.core.model.LMBCaisseControle());
        Caisse caisse = start(Caisse.class, page);
        // Two taps on the 10 add button make a total of 20.00 for that denomination.
        caisse.findViewById(R.id.ctrl_add_10).performClick();
        caisse.findViewById(R.id.ctrl_add_10).performClick();
        assertEquals("20.00", ((TextView) caisse.findViewById(R.id.ctrl_tot_10)).getText().toString());
        caisse.findViewById(R.id.caisse_ctrl_button).performClick();
        // the count differs from the theoretical cash: go on, then keep no float
        clickInLatestDialog(R.id.buttonYes);
        clickInLatestDialog(R.id.button);
        assertEquals(before + 1, LMBQueryExecutor.getCountOf(new fr.zalritia.core.model.LMBCaisseControle()));
        // Setup set the till state to 1 (open); after the closing it reads -1.
        assertEquals("-1", new MappingManager().getVariableValue(RoverCashConfig.Variables.CAISSE_STATE));

        // The same bundle is reused with page 0, the history, which must list the closing just
        // written.
        page.putInt(Caisse.START_PAGER_INDEX, 0);
        Caisse history = start(Caisse.class, page);
        // today's closing control
        assertEquals(1, ((ListView) history.findViewById(R.id.histo_list)).getAdapter().getCount());
    }

    @Test
    public void statisticsChartTheValidatedSales() {
        LMBVente validated = first(LMBVente.class, "ventes.id_vente=1");
        // Sale 1 gets today's date and time as its validation date, in the yyyy-MM-dd HH:mm:ss
        // form, and is written back so the statistics count it.
        validated.setData("date_validation", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.FRANCE).format(new java.util.Date()));
        LMBQueryExecutor.updateInActiveDatabase(validated, false);
        // The sale's TTC amount is read with a raw select so the bars can be compared with the
        // stored value.
        float ttc = Float.parseFloat(LMBQueryExecutor.rawSelect("select montant_ttc from ventes where id_vente=1").get(0).get("montant_ttc").toString());

        Statistiques stats = start(Statistiques.class, null);
        BarChart chart = stats.findViewById(R.id.graph);
        // the aggregates run on their own thread
        for (int i = 0; i < 250 && chart.getData() == null; i++) {
            settle();
        }
        List<BarEntry> bars = chart.getData().getDataSets().get(0).getEntries();
        // today, week, month and year: the sale counts in each window
        assertEquals(4, bars.size());
        assertTrue(ttc > 0);
        assertEquals(ttc, bars.get(0).getVal(), 0.001f);
        // Only today's and this week's bars are compared with the sale's amount; the month and
        // year bars may count other demo sales.
        assertEquals(ttc, bars.get(1).getVal(), 0.001f);
    }

    @Test
    public void waitingTicketIsTakenBackIntoTheTicket() {
        // A sale with one line is added straight into the waiting list, bypassing the ticket
        // screen.
        LMBVente waiting = new LMBVente(ListClientsHolder.CLIENT_COMPTOIR, vendeur, Calendar.getInstance().getTime());
        waiting.addDocLineStdImpl(first(LMBArticle.class, "articles.id_article=1"), 1);
        ListVentesHolder.getInstance().getList().add(waiting);
        WaitingTickets tickets = start(WaitingTickets.class, null);
        ListView list = tickets.findViewById(R.id.list);
        list.performItemClick(null, 0, 0);
        clickInLatestDialog(R.id.buttonYes);
        assertEquals(TicketClient.class, next(tickets));
        // Identity, not equality: the waiting sale object itself must become the current sale.
        assertTrue(ListVentesHolder.getInstance().getCurrentVente() == waiting);
    }

    @Test
    public void liteSetupReturnsTheCompanyFields() {
        // The lite setup is not given any extras; it returns the typed company name and city in
        // its result after its dialog is confirmed.
        ConfigInitLite config = start(ConfigInitLite.class, null);
        ((EditText) config.findViewById(R.id.entreprise_name)).setText("Fleurs de Lyon");
        ((EditText) config.findViewById(R.id.entreprise_city)).setText("Lyon");
        config.findViewById(R.id.valider).performClick();
        clickInLatestDialog(R.id.button);
        assertEquals(ConfigInitLite.CONFIG_LITE_DONE, shadowOf(config).getResultCode());
        Intent result = shadowOf(config).getResultIntent();
        assertEquals("Fleurs de Lyon", result.getStringExtra(ConfigInitLite.CONFIG_ENTREPRISE_NAME));
        assertEquals("Lyon", result.getStringExtra(ConfigInitLite.CONFIG_ENTREPRISE_CITY));
    }
}
