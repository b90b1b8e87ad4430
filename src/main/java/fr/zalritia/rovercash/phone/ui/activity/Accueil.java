/*
 * Home screen of the phone app: it inflates the home layout, binds six entries to listeners that
 * open TicketClient, Catalogue, Statistiques, Caisse, WaitingTickets and Settings, and fills the
 * sale, register and favourites holders from the database. Back navigation either collapses the
 * menu or leaves the screen. Outside demo mode and without a lite license, leaving also ends the
 * vendor session and returns to Login. In demo mode the header action runs that same back path.
 * Each resume reconnects the active printer when it keeps a persistent connection.
 */
package fr.zalritia.rovercash.phone.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.RoverCashLicense;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.database.MetaFront;
import fr.zalritia.core.database.callback.LMBRequestListCallback;
import fr.zalritia.core.holder.ListCaissesHolder;
import fr.zalritia.core.holder.ListFavorisHolder;
import fr.zalritia.core.holder.ListVentesHolder;
import fr.zalritia.core.model.LMBCaisse;
import fr.zalritia.core.model.LMBFavoris;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.core.printer.AbstractPrinter;
import fr.zalritia.core.printer.callback.PrinterConnectionCallback;
import fr.zalritia.datas.LMBLog;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.phone.ui.action.UserAction;
import fr.zalritia.rovercash.roverCashUtils.SuggestRateApp;

import java.util.ArrayList;
import java.util.List;

public class Accueil extends LMBPhoneActivity {

    private View vente;
    private View catalog;
    private View stats;
    private View caisse;
    private View wtickets;
    private View settings;

    @Override
    public ViewGroup getContentView(LayoutInflater inflater, ViewGroup viewGroup) {
        // initContent must run before initListeners, because the listeners are set on the views it
        // looks up.
        LinearLayout contentView = (LinearLayout) inflater.inflate(R.layout.p_lmb_activity_accueil, viewGroup, false);
        initContent(contentView);
        initListeners();

        // The holders are filled once, when the content view is built, not on each resume.
        initVenteListHolder();
        initCaisseListHolder();
        initFavorisListHolder();
        SuggestRateApp.suggestUserRateAppIfNotDone(this);
        return contentView;
    }

    @Override
    public void onBackPressed() {
        // An open menu absorbs the back press, so only a press with the menu closed leaves the
        // screen.
        if(isMenuExpanded()){
            collapseMenu();
        }else {
            // Outside demo mode and without a lite license, the vendor session is invalidated and
            // Login is opened before this screen finishes, so leaving home goes back to the login
            // screen.
            if(!RoverCashConfig.isDemoModeActivated() && !RoverCashLicense.getCurrentLicense().isRoverCashLite()) {
                RoverCashConfig.Login.invalidSessionVendeur();
                Intent intent = new Intent(this, Login.class);
                startActivity(intent);
            }
            // In demo mode the active profile is unselected instead, and no Login screen is
            // opened.
            if (RoverCashConfig.isDemoModeActivated()) {
                RoverCashConfig.Profiles.unselectActiveProfile();
            }
            finish();
            overridePendingTransition( R.anim.fade_enter, R.anim.fade_exit );
        }
    }

    @Override
    protected UserAction getHeaderUserAction() {
        // Only demo mode gets a header action: a small back arrow with the leave-demo label that
        // calls onBackPressed. Otherwise null is returned.
        if(RoverCashConfig.isDemoModeActivated()){
            return new UserAction(R.drawable.back_arrow, CommonsCore.getResourceString(R.string.leave_demo_mode_lt), new UserAction.OnUserActionClickListener() {
                @Override
                public void onUserActionClick(UserAction action, Context context, ViewGroup container) {
                    onBackPressed();
                }
            }).setTextSize(UserAction.TEXTSIZE.SMALL).setImageSize(UserAction.IMAGESIZE.SMALL);
        }else{
            return null;
        }
    }

    @Override
    protected List<UserAction> getFooterUserActions() {
        return null;
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // Runs on every resume, so coming back from another screen retries a dropped printer
        // connection.
        initPrinterIfNotConnected();
    }

    private void initPrinterIfNotConnected(){
        AbstractPrinter printer = RoverCashConfig.Printer.getActivePrinterDevice();
        // A printer is reconnected only when it is marked as keeping a persistent connection and
        // is currently disconnected.
        if(printer != null && printer.isConnectionPersistent(this) && !printer.isConnected(this)){
            LMBLog.i(Accueil.class.getSimpleName(), "Active printer device found : "+printer.getDisplayableName());

            printer.connect(this, new PrinterConnectionCallback());
        }
    }

    private void initVenteListHolder(){
        // Loads every sale whose status is not validee into the sales holder.
        MetaFront.getListOf(new LMBRequestListCallback<LMBVente>() {
            @Override
            public void callback(List<LMBVente> list) {
                ListVentesHolder.getInstance().setList(list);
            }
        }, LMBVente.class, "ventes.vente_statut <> 'validee'");
    }

    private void initFavorisListHolder(){
        MetaFront.getListOf(new LMBRequestListCallback<LMBFavoris>(){
            @Override
            public void onNothingFound(){
                // An empty list is stored when nothing is found, so the favourites holder is still
                // set when the table has no entries.
                ListFavorisHolder.getInstance().setList(new ArrayList<LMBFavoris>(0));
            }
            @Override
            public void callback(List<LMBFavoris> list) {
                ListFavorisHolder.getInstance().setList(list);
            }
        }, "articles_favoris.ordre", LMBFavoris.class);
    }

    private void initCaisseListHolder(){
        MetaFront.getListOf(new LMBRequestListCallback<LMBCaisse>() {
            @Override
            public void onNothingFound() {
                ListCaissesHolder.getInstance().setList(new ArrayList<LMBCaisse>(0));
            }

            @Override
            public void callback(List<LMBCaisse> list) {
                ListCaissesHolder.getInstance().setList(list);
                // Every register whose type_caisse matches auxiliaire becomes the current one and
                // is saved as CURRENT_CAISSE_ID; with two such registers, the later one in the
                // list wins.
                for (LMBCaisse l : list) {
                    if ("auxiliaire".matches(l.getDataAsString("type_caisse"))) {
                        ListCaissesHolder.getInstance().setCurrentId(l.getKeyValue());
                        new MappingManager().setVariableValue(RoverCashConfig.Variables.CURRENT_CAISSE_ID, l.getKeyValue());
                    }
                }
            }
        }, LMBCaisse.class);

    }

    private void initContent(ViewGroup vg){
        vente = vg.findViewById(R.id.vente);
        catalog = vg.findViewById(R.id.catalog);
        stats = vg.findViewById(R.id.stats);
        caisse = vg.findViewById(R.id.caisse);
        wtickets = vg.findViewById(R.id.wtickets);
        settings = vg.findViewById(R.id.settings);
    }
    private void initListeners() {

        vente.setOnClickListener(venteListener);
        catalog.setOnClickListener(catalogListener);
        stats.setOnClickListener(statsListener);
        caisse.setOnClickListener(caisseListener);
        wtickets.setOnClickListener(wticketsListener);
        settings.setOnClickListener(settingsListener);
    }

    /**
     * Each navigation listener opens its screen with the same fade transition that is used when
     * leaving home.
     */
    private final View.OnClickListener settingsListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(Accueil.this, Settings.class);
            startActivity(intent);
            overridePendingTransition( R.anim.fade_enter, R.anim.fade_exit );
        }
    };

    private final View.OnClickListener wticketsListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            Intent intent = new Intent(Accueil.this, WaitingTickets.class);
            startActivity(intent);
            overridePendingTransition( R.anim.fade_enter, R.anim.fade_exit );
        }
    };

    private final View.OnClickListener caisseListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            Intent intent = new Intent(Accueil.this, Caisse.class);
            startActivity(intent);
            overridePendingTransition( R.anim.fade_enter, R.anim.fade_exit );
        }
    };

    private final View.OnClickListener statsListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            Intent intent = new Intent(Accueil.this, Statistiques.class);
            startActivity(intent);
            overridePendingTransition( R.anim.fade_enter, R.anim.fade_exit );
        }
    };

    private final View.OnClickListener catalogListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // A non-empty current sale is parked in the sales list and replaced by a fresh
            // LMBVente, so the catalogue works on an empty current sale while the previous one
            // stays in the list.
            LMBVente vente = ListVentesHolder.getInstance().getCurrentVente();
            if(!vente.isEmpty()) {
                ListVentesHolder.getInstance().addVente(vente);
                ListVentesHolder.getInstance().setCurrentVente(new LMBVente());
            }

            Intent intent = new Intent(Accueil.this, Catalogue.class);
            // The action string is a marker the Catalogue screen can read from its intent.
            intent.setAction("instanciate_ticket_activity_on_back");
            startActivity(intent);
            overridePendingTransition( R.anim.fade_enter, R.anim.fade_exit );
        }
    };

    private final View.OnClickListener venteListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The same parking step as in the catalogue listener, so TicketClient opens with an
            // empty current sale.
            LMBVente vente = ListVentesHolder.getInstance().getCurrentVente();
            if(!vente.isEmpty()) {
                ListVentesHolder.getInstance().addVente(vente);
                ListVentesHolder.getInstance().setCurrentVente(new LMBVente());
            }

            Intent intent = new Intent(Accueil.this, TicketClient.class);
            startActivity(intent);
            overridePendingTransition( R.anim.fade_enter, R.anim.fade_exit );
        }
    };
}
