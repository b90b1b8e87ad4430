/*
 * Runs the phone sales screen as a five-page ViewPager (clients, catalogue, sale, payment,
 * receipt) with a tab strip above it and footer and header actions that change with the page.
 * getContentLayout builds the pager, the tabs and the favourites list, then opens the starting
 * page. From then on, swipes, tab clicks, footer buttons and message 32 all end in
 * refreshFooterAndHeader, which reads the current document from CurrentDocumentHolder. The five
 * fragment fields are shared by the pager adapter and the refreshFragment methods, so each page
 * keeps one instance.
 */
package fr.zalritia.rovercash.smartphone.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Pair;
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
import fr.zalritia.core.holder.CurrentDocumentHolder;
import fr.zalritia.core.holder.ListFavorisHolder;
import fr.zalritia.core.internal.MSHandler;
import fr.zalritia.core.internal.MSMasks;
import fr.zalritia.core.internal.RoverCashMessageService;
import fr.zalritia.core.model.LMBFavoris;
import fr.zalritia.core.ui.typeface.TextViewSelectable;
import fr.zalritia.datas.model.LMClient;
import fr.zalritia.datas.model.document.LMDocument;
import fr.zalritia.datas.model.payment.LMBPayMethAbs;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.smartphone.ui.fragment.vente.FragmentAnnuaire;
import fr.zalritia.rovercash.smartphone.ui.fragment.vente.FragmentCatalogue;
import fr.zalritia.rovercash.smartphone.ui.fragment.vente.FragmentPaiement;
import fr.zalritia.rovercash.smartphone.ui.fragment.vente.FragmentRecu;
import fr.zalritia.rovercash.smartphone.ui.fragment.vente.FragmentVente;
import fr.zalritia.rovercash.smartphone.ui.popup.PhoneMessagePopup;
import fr.zalritia.rovercash.smartphone.ui.popup.PhoneYesNoPopup;

import java.util.ArrayList;
import java.util.List;

public class MainPhoneFragmentActivity extends LMBPhoneActivity {

    /**
     * Intent extra giving the pager position to open on; getContentLayout falls back to
     * INDEX_VENTE when it is absent.
     */
    public static final String INDEX_TO_START = "index_to_start";
    public static final String SELECTED_CLIENT = "selected_client";

    /**
     * Request code passed to startActivityForResult when the client-creation screen is launched
     * from the clients page.
     */
    public static final int REQUEST_CREATE_CLIENT = 10;
    public static final int REQUEST_UPDATE_CLIENT = 10;
    public static final int REQUEST_START_INDEX = 658;

    /**
     * Pager positions, and also indexes into menuVente, because initMenuHeader adds the tabs in
     * this same 0 to 4 order.
     */
    public static final int INDEX_CLIENTS = 0;
    public static final int INDEX_CATALOGUE = 1;
    public static final int INDEX_VENTE = 2;
    public static final int INDEX_PAIEMENT = 3;
    public static final int INDEX_RECU = 4;

    /**
     * Page count returned by the adapter, so positions 0 to 4 are the only valid INDEX values.
     */
    private static final int NB_VENTE_FRAGMENT = 5;

    /**
     * Holds the most recently created instance; onCreate sets it and nothing in this class clears
     * it.
     */
    public static Activity mainActivity;

    private FragmentAnnuaire fragmentAnnuaire;
    private FragmentCatalogue fragmentCatalogue;
    private FragmentVente fragmentVente;
    private FragmentPaiement fragmentPaiement;
    private FragmentRecu fragmentRecu;

    private LinearLayout mainLayout;

    private ViewPager ventePager;

    private int startingIndex;

    private PagerAdapter ventePagerAdapter;

    /**
     * Each tab view paired with its pager position, in position order, so menuVente.get(i) is the
     * tab for page i.
     */
    private List<Pair<TextViewSelectable, Integer>> menuVente;
    /**
     * The tab currently shown as selected; onResume and message 32 use its position to rebuild the
     * footer and header.
     */
    private Pair<TextViewSelectable, Integer> currentMenuSelected;

    /**
     * Listens for message code 32, the code its mask is built from, and redraws the footer and
     * header for the selected tab. It is registered in onCreate and unregistered in onDestroy.
     */
    private final MSHandler mHandler = new MSHandler(MSMasks.createMask(32)) {

        @Override
        public void handle(Message msg) {
            switch (msg.what) {
                case 32:
                    refreshFooterAndHeader(currentMenuSelected.second);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before anything else so that a message 32 arriving during setup still reaches
        // this activity.
        RoverCashMessageService.getInstance().register(mHandler);
        mainActivity = this;
        // A stored flag makes this notice appear when the screen opens; onResume checks the same
        // flag again.
        if (new MappingManager().getVariableValue(RoverCashConfig.Variables.CANAL_HAS_BEEN_RESETED)) {
            PhoneMessagePopup popup = new PhoneMessagePopup(this, CommonsCore.getResourceString(R.string.canal_has_been_reseted));
            popup.show();
        }

        if(RoverCashConfig.isDemoModeActivated()) {
            showDemoPopup();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        RoverCashMessageService.getInstance().unregister(mHandler);
    }

    @Override
    protected View getContentLayout(LayoutInflater inflater, ViewGroup container) {
        mainLayout = (LinearLayout) inflater.inflate(R.layout.p_fragment_vente_activity, container, false);

        ventePager = (ViewPager) mainLayout.findViewById(R.id.p_vente_pager);

        // The value is used as an index into menuVente, so anything outside 0 to 4 makes
        // initMenuHeader throw.
        startingIndex = getIntent().getIntExtra(INDEX_TO_START, INDEX_VENTE);

        ventePagerAdapter = new VenteFragmentSliderPagerAdapter(getSupportFragmentManager());
        ventePager.setAdapter(ventePagerAdapter);

        // initMenuHeader needs mainLayout and startingIndex already set, and it sets
        // currentMenuSelected, which the later refreshes and onResume read.
        initMenuHeader();
        initFavorisListHolder();
        // Lite and the demo open no seller session, which is what sets the current till otherwise.
        if (RoverCashLicense.getCurrentLicense().isRoverCashLite() || RoverCashConfig.isDemoModeActivated())
            RoverCashConfig.Login.initCaisseListHolder();

        ventePager.setCurrentItem(startingIndex);
        // The listener is added after setCurrentItem, so the initial jump does not go through
        // onPageSelected. The footer and header are therefore refreshed by hand just below.
        ventePager.addOnPageChangeListener(onVentePageChangeListener);

        refreshFooterAndHeader(startingIndex);

        return mainLayout;
    }

    public ViewPager getVentePager() {
        return ventePager;
    }

    /**
     * A fragment's request goes to that fragment alone (the payment page's card terminal). For the
     * activity's own, only resultCode drives the navigation. 101 and 103 refresh the
     * client list and return to the sale, 102 only refreshes it, and 2 only returns to the sale.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode >> 16 != 0) {
            // the fragment's index in the high bits: super handed the result on to it
            return;
        }
        if (resultCode == 2) {
            goAtPage(INDEX_VENTE);
        } else if (resultCode == 101 || resultCode == 103) {
            refreshFragmentAnnuaire();
            goAtPage(INDEX_VENTE);
        } else if (resultCode == 102) {
            refreshFragmentAnnuaire();
        }
    }

    @Override
    public void onBackPressed() {
        // A cancel answer does nothing and leaves the user on this screen.
        PhoneYesNoPopup popup = new PhoneYesNoPopup(this, CommonsCore.getResourceString(R.string.question_deconnexion));
        popup.setCancelable(false);
        popup.setOnValidateListener(new PhoneYesNoPopup.OnPopupValidatedListener() {
            @Override
            public void onPopupValidated(boolean valide) {
                if (valide == true) {
                    // In the full version, logging out ends the seller session and goes back to
                    // the login screen. Lite and demo builds have no session, so they open
                    // CloseActivity in a new task that replaces the current one.
                    if (!RoverCashConfig.isDemoModeActivated() && !RoverCashLicense.getCurrentLicense().isRoverCashLite()) {
                        RoverCashConfig.Login.invalidSessionVendeur();
                        Intent i = new Intent(MainPhoneFragmentActivity.this, PLogin.class);
                        startActivity(i);
                    } else {
                        Intent i = new Intent(MainPhoneFragmentActivity.this, CloseActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(i);
                    }
                    // Finishes this screen in both branches, with a fade instead of the default
                    // transition.
                    finish();
                    overridePendingTransition(R.anim.fade_enter, R.anim.fade_exit);
                }
            }
        });
        popup.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (new MappingManager().getVariableValue(RoverCashConfig.Variables.CANAL_HAS_BEEN_RESETED)) {
            PhoneMessagePopup popup = new PhoneMessagePopup(this, CommonsCore.getResourceString(R.string.canal_has_been_reseted));
            popup.show();
        }

        // Rebuilds the footer and header from the selected tab, because another screen may have
        // changed the current document meanwhile.
        refreshFooterAndHeader(currentMenuSelected.second);
        closeMainDrawer();

        // The payment fragment exists only once the pager or a refresh has created it, so a null
        // field means there is nothing to refresh yet.
        if (fragmentPaiement != null) {
            fragmentPaiement.refreshPaiement();
        }
    }

    /**
     * Loads the favourite articles sorted by their stored order and puts them in
     * ListFavorisHolder.
     */
    private void initFavorisListHolder() {
        MetaFront.getListOf(new LMBRequestListCallback<LMBFavoris>() {
            @Override
            public void onNothingFound() {
                // When nothing is found, the holder gets an empty list instead of keeping whatever
                // list it held before.
                callback(new ArrayList<LMBFavoris>(0));
            }

            @Override
            public void callback(List<LMBFavoris> results) {
                ListFavorisHolder.getInstance().setList(results);
            }
        }, "articles_favoris.ordre", LMBFavoris.class);
    }

    private void initMenuHeader() {
        menuVente = new ArrayList<>();

        TextViewSelectable clients = (TextViewSelectable) mainLayout.findViewById(R.id.p_header_clients);
        TextViewSelectable catalogue = (TextViewSelectable) mainLayout.findViewById(R.id.p_header_catalogue);
        TextViewSelectable vente = (TextViewSelectable) mainLayout.findViewById(R.id.p_header_vente);
        TextViewSelectable paiement = (TextViewSelectable) mainLayout.findViewById(R.id.p_header_paiement);
        TextViewSelectable recu = (TextViewSelectable) mainLayout.findViewById(R.id.p_header_recu);

        menuVente.add(new Pair<>(clients, INDEX_CLIENTS));
        menuVente.add(new Pair<>(catalogue, INDEX_CATALOGUE));
        menuVente.add(new Pair<>(vente, INDEX_VENTE));
        menuVente.add(new Pair<>(paiement, INDEX_PAIEMENT));
        menuVente.add(new Pair<>(recu, INDEX_RECU));

        // The starting page decides which tab is selected first. For example, with no extra,
        // startingIndex is 2 and the sale tab is selected.
        currentMenuSelected = menuVente.get(startingIndex);

        initCurrentMenuSelected();
    }

    /**
     * Applies the settings common to every page, then the ones for the given page. Positions
     * outside 0 to 4 get only the common part.
     */
    protected void refreshFooterAndHeader(int index) {
        refreshFooterContent();
        refreshTitle();
        switch (index) {
            case INDEX_CLIENTS:
                initForClients();
                break;
            case INDEX_CATALOGUE:
                initForCatalogue();
                break;
            case INDEX_VENTE:
                initFooterVente();
                break;
            case INDEX_PAIEMENT:
                initFooterPaiement();
                break;
            case INDEX_RECU:
                initForRecu();
                break;
        }
    }

    /**
     * Chooses the title from the pager's current item, not from the index given to
     * refreshFooterAndHeader.
     */
    public void refreshTitle() {
        switch (ventePager.getCurrentItem()) {
            case INDEX_CLIENTS:
                setActivityTitle(CommonsCore.getResourceString(R.string.annuaire));
                break;
            case INDEX_CATALOGUE:
                setActivityTitle(CommonsCore.getResourceString(R.string.cata));
                break;
            case INDEX_VENTE:
                setActivityTitle(CurrentDocumentHolder.getInstance().getCurrentDocument().getNiceId());
                break;
            case INDEX_PAIEMENT:
                // On the payment page a refund gets the refund title. Otherwise, a positive amount
                // still to pay shows "amount to pay", and any other case shows the overpayment
                // title.
                LMDocument doc = CurrentDocumentHolder.getInstance().getCurrentDocument();
                if (doc.isRefund()) {
                    setActivityTitle(CommonsCore.getResourceString(R.string.refund));
                } else {
                    if (doc.getPayments().toPayValueIsPositive()) {
                        setActivityTitle(CommonsCore.getResourceString(R.string.p_amt_to_pay));
                    } else {
                        setActivityTitle(CommonsCore.getResourceString(R.string.too_much_received));
                    }
                }
                break;
            case INDEX_RECU:
                setActivityTitle(CommonsCore.getResourceString(R.string.p_header_vente_recu));
                break;
        }
    }

    private void initFooterPaiement() {

        //on vérifie si le paiement est suffisant
        LMDocument doc = CurrentDocumentHolder.getInstance().getCurrentDocument();
        // The footer starts hidden and appears only once the document has items and its payments
        // cover it; its button then moves on to the receipt page.
        hideFooter();
        if (!doc.isEmpty() && doc.getPayments().isPaid()) {
            showFooter();
            setFooterText(CommonsCore.getResourceString(R.string.p_valide_reglement));
            setFooterTextListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    MainPhoneFragmentActivity.this.goAtPage(MainPhoneFragmentActivity.INDEX_RECU);
                }
            });

            refreshFragmentPaiement();
        }
        hideHeaderImgRight();
        hideFooterLeftImg();
    }

    private void initForClients() {
        hideFooter();
        // The header's right button opens a dialog with two choices. Each choice starts client
        // creation with isUpdate false, as either a private or a professional client. The result
        // returns through onActivityResult.
        final LayoutInflater inflater = (LayoutInflater) this.getSystemService(this.LAYOUT_INFLATER_SERVICE);
        initHeaderRightImg(R.drawable.p_create_client, new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // inflate the popup for clients
                final LinearLayout popup = (LinearLayout) inflater.inflate(R.layout.p_popup_creation_client, null, false);

                final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainPhoneFragmentActivity.this);
                final AlertDialog alertDialog = alertDialogBuilder.create();

                alertDialog.setView(popup, 0, 0, 0, 0);

                popup.findViewById(R.id.choose_client_particular).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(MainPhoneFragmentActivity.this, PCreateClient.class);
                        intent.putExtra("isUpdate", false);
                        intent.putExtra("type", "particulier");
                        startActivityForResult(intent, REQUEST_CREATE_CLIENT);
                        alertDialog.dismiss();
                    }
                });

                popup.findViewById(R.id.choose_client_professional).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(MainPhoneFragmentActivity.this, PCreateClient.class);
                        intent.putExtra("isUpdate", false);
                        intent.putExtra("type", "pro");
                        startActivityForResult(intent, REQUEST_CREATE_CLIENT);
                        alertDialog.dismiss();
                    }
                });
                alertDialog.show();
            }
        });
    }

    /**
     * The link to the payment page and the total are shown only when the current document has
     * content; otherwise the footer's right listener is cleared.
     */
    public void initFooterVente() {
        showFooterLeftImg();
        if (!CurrentDocumentHolder.getInstance().isEmpty()) {
            setFooterRightTextListener(new goToPage(INDEX_PAIEMENT));
            showTotalAmt(true);
        } else {
            setFooterRightTextListener(null);
            showTotalAmt(false);
        }

        // The left footer button takes its action from FragmentVente, and the header's right
        // button opens the waiting tickets screen.
        setFooterLeftImgListener(FragmentVente.getLeftAction());
        setFooterLeftImgDrawable(R.drawable.p_cross_round_grey);

        setHeaderRightImageDrawable(R.drawable.set_waiting_grey);
        setHeaderRightImgListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MainPhoneFragmentActivity.this, PhoneWaitingTickets.class));
            }
        });
        showFooter();
    }

    /**
     * Sets up the catalogue page: the footer leads back to the basket, and the header button opens
     * article creation.
     */
    private void initForCatalogue() {

        // MIS A JOUR DU FOOTER
        hideFooterLeftImg();
        hideFooterRightImg();
        setFooterText(CommonsCore.getResourceString(R.string.retour_panier));
        setFooterTextListener(new goToPage(INDEX_VENTE));
        showFooter();

        //MISE A JOUR DU HEADER
        initHeaderRightImg(R.drawable.create_article_grey,new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainPhoneFragmentActivity.this, PCreateArticleActivity.class);
                startLMBPhoneActivity(intent);
            }
        });
    }

    private void initForRecu() {
        setFooterText(CommonsCore.getResourceString(R.string.p_end_vente));
        showFooter();
        hideHeaderImgRight();
        // fragmentRecu stays null until the pager or refreshFragmentRecu has created it, and in
        // that case the refresh is skipped.
        try {
            fragmentRecu.refreshRecu();
        } catch (NullPointerException e) {
            //fragmentRecu pas encore instancié
        }
    }

    /**
     * Gives every tab the same selected and unselected looks. Only the current tab is marked
     * selected, and the pager is moved to its page.
     */
    private void initCurrentMenuSelected() {
        for (final Pair<TextViewSelectable, Integer> item : menuVente) {

            item.first.setTextColorSelected(R.color.green);
            item.first.setTextColorUnselect(R.color.blanc);

            item.first.setBackgroundDrawableSelected(R.drawable.p_object_menu_selecter_bottom_green);
            item.first.setBackgroundDrawableUnselect(R.color.transparent);

            if (item != currentMenuSelected) {
                item.first.unselect();
            } else {
                item.first.setSelected();
                ventePager.setCurrentItem(item.second);
            }
            item.first.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap on a tab that is already selected does nothing.
                    if (!item.first.isSelected()) {
                        refreshFooterContent();
                        currentMenuSelected.first.switchState();
                        currentMenuSelected = item;
                        currentMenuSelected.first.switchState();
                        ventePager.setCurrentItem(item.second);
                        switchMenuSelected(item.second);
                    }
                }
            });
        }
    }

    /**
     * Unmarks the old tab and marks the tab at index, so the highlight follows the pager. Because
     * the index is read from menuVente, it has to be a valid position from 0 to 4.
     */
    private void switchMenuSelected(int index) {
        currentMenuSelected.first.switchState();
        currentMenuSelected = menuVente.get(index);
        currentMenuSelected.first.switchState();
        ventePager.setCurrentItem(index);
    }

    /**
     * Moves the pager and also rebuilds the footer and header, so callers do not depend on the
     * page-change listener to do it.
     */
    public void goAtPage(int index) {
        ventePager.setCurrentItem(index);
        refreshFooterAndHeader(index);
    }

    /**
     * Removes every payment whose mode name matches the loyalty payment name. The old client is
     * set on the document while the removals run, and the new client is put back afterwards.
     * Example: with payments [cash, loyalty, card, loyalty], i = 3 and i = 1 are removed, leaving
     * [cash, card].
     */
    public void refreshPaimentsFidelity(LMClient oldClient) {
        LMDocument doc = CurrentDocumentHolder.getInstance().getCurrentDocument();

        List<LMBPayMethAbs> currentPayments = doc.getPayments().getPaymentsList();
        LMClient newClient = doc.getClient();

        doc.setClient(oldClient);
        // backwards, so that a removal skips no payment
        for (int i = currentPayments.size() - 1; i >= 0; i--) {
            LMBPayMethAbs payMeth = currentPayments.get(i);
            if (CommonsCore.getResourceString(R.string.pay_meth_fidelity).equals(LMBPayMethAbs.idModeToPayMethName(getApplicationContext(), payMeth.getIdReglementMode()))) {
                doc.getPayments().removePayMethAtIntex(i);
            }
        }

        doc.setClient(newClient);
    }

    /**
     * Click listener that does the same as goAtPage for a fixed position, used by the footer
     * buttons.
     */
    public class goToPage implements View.OnClickListener {
        int index;

        public goToPage(int index) {
            this.index = index;
        }

        @Override
        public void onClick(View v) {
            ventePager.setCurrentItem(index);
            refreshFooterAndHeader(index);
        }
    }

    @Override
    protected String getActivityTitle() {
        return CurrentDocumentHolder.getInstance().getCurrentDocument().getNiceId();
    }

    /**
     * Creates the clients fragment if none exists yet. Otherwise it runs a client search with an
     * empty string.
     */
    public void refreshFragmentAnnuaire() {
        if (fragmentAnnuaire == null) {
            fragmentAnnuaire = new FragmentAnnuaire();
        } else {
            fragmentAnnuaire.executeClientSearch("");
        }
    }

    /**
     * Like refreshFragmentAnnuaire, each refreshFragment method creates its fragment on first use
     * and refreshes the existing one after that. The adapter's getItem returns that same instance.
     */
    public void refreshFragmentCatalogue() {
        if (fragmentCatalogue == null) {
            fragmentCatalogue = new FragmentCatalogue();
        } else {
            fragmentCatalogue.refreshCatalogue();
        }
    }

    public void refreshFragmentVente() {
        if (fragmentVente == null) {
            fragmentVente = new FragmentVente();
        } else {
            fragmentVente.refreshFullPage();
        }
    }

    public void refreshFragmentPaiement() {
        refreshFragmentPaiement(false);
    }

    /**
     * isRemboursementAuto is passed to the payment fragment only when it already exists. On first
     * creation the flag is not used.
     */
    public void refreshFragmentPaiement(boolean isRemboursementAuto) {
        if (fragmentPaiement == null) {
            fragmentPaiement = new FragmentPaiement();
        } else {
            fragmentPaiement.refreshPaiement(isRemboursementAuto);
        }
    }

    public void refreshFragmentRecu() {
        if (fragmentRecu == null) {
            fragmentRecu = new FragmentRecu();
        } else {
            fragmentRecu.refreshRecu();
        }
    }


    /**
     * Gestionnaire des pages
     */
    private class VenteFragmentSliderPagerAdapter extends FragmentStatePagerAdapter {

        public VenteFragmentSliderPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Returns the cached fragment for the position and creates it on first need, so the
         * refresh methods and the pager share one instance per page. Positions outside 0 to 4
         * return null.
         */
        @Override
        public Fragment getItem(int position) {
            Fragment res = null;
            switch (position) {
                case INDEX_CLIENTS:
                    if (fragmentAnnuaire == null) {
                        fragmentAnnuaire = new FragmentAnnuaire();
                    }
                    res = fragmentAnnuaire;
                    break;
                case INDEX_CATALOGUE:
                    if (fragmentCatalogue == null) {
                        fragmentCatalogue = new FragmentCatalogue();
                    }
                    res = fragmentCatalogue;
                    break;
                case INDEX_VENTE:
                    if (fragmentVente == null) {
                        fragmentVente = new FragmentVente();
                    }
                    res = fragmentVente;
                    break;
                case INDEX_PAIEMENT:
                    if (fragmentPaiement == null) {
                        fragmentPaiement = new FragmentPaiement();
                    }
                    res = fragmentPaiement;
                    break;
                case INDEX_RECU:
                    if (fragmentRecu == null) {
                        fragmentRecu = new FragmentRecu();
                    }
                    res = fragmentRecu;
                    break;
            }

            return res;
        }

        @Override
        public int getCount() {
            return NB_VENTE_FRAGMENT;
        }
    }

    /**
     * listener de page
     */
    private ViewPager.OnPageChangeListener onVentePageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {
            // Keeps the tab highlight and the footer in step when the user swipes between pages.
            switchMenuSelected(position);
            refreshFooterAndHeader(position);
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
            //nothing
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            //nothing
        }
    };


    /**
     * Popup du mode démo
     */
    private void showDemoPopup() {
        LayoutInflater inflater = ( LayoutInflater ) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.p_demo_popup_message, null, false);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        final AlertDialog alertDialog = alertDialogBuilder.create();

        alertDialog.setView(view, 0, 0, 0, 0);

        View leave = view.findViewById(R.id.p_leave_demo);
        View continueDemo = view.findViewById(R.id.p_continue);

        leave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
                Intent i;
                // Leaving the demo goes to the login screen when at least one stored profile
                // exists, otherwise to PLauncher, and this screen is finished.
                if(!RoverCashConfig.Profiles.getAllProfiles(false).isEmpty()) {
                    i = new Intent(MainPhoneFragmentActivity.this, PLogin.class);
                }else{
                    i = new Intent(MainPhoneFragmentActivity.this, PLauncher.class);
                }
                startActivity(i);
                finish();
            }
        });
        continueDemo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });

        // The dialog can be closed only through its two buttons, not with back or a tap outside
        // it.
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);

        alertDialog.show();
    }
}
