/*
 * Shows one client's record on a tablet: a header with name, civility and photo, an info panel, a
 * tab bar and a swipeable pager whose pages depend on the license tier, plus an action button that
 * changes with the selected tab. The client arrives as a parcelable in the launching intent and is
 * shared by every page, handler and popup through the client field. Tab bar and pager are kept in
 * step both ways: tapping a tab moves the pager, and a page change reselects the tab and swaps the
 * action button. The action button either selects the client for the current sale or starts a new
 * devis or commande for that client, after which this screen and the Annuaire screen are closed.
 * Editing goes through a child activity whose result redraws the header, and the back key hands
 * the client back to the caller.
 */
package fr.zalritia.rovercash.tablet.ui.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.RoverCashLicense;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.database.MetaFront;
import fr.zalritia.core.database.callback.LMBRequestOneCallback;
import fr.zalritia.core.holder.CurrentDocumentHolder;
import fr.zalritia.core.model.LMBCivilite;
import fr.zalritia.core.model.LMBClient;
import fr.zalritia.core.model.document.LMBBlc;
import fr.zalritia.core.model.document.LMBCommande;
import fr.zalritia.core.model.document.LMBDevis;
import fr.zalritia.core.ui.typeface.TextViewSelectable;
import fr.zalritia.core.ui.utils.KeyboardUtils;
import fr.zalritia.datas.holder.ListVendeursHolder;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.tablet.ui.activity.fragment.fichesClient.FragmentFichesClientAvoirs;
import fr.zalritia.rovercash.tablet.ui.activity.fragment.fichesClient.FragmentFichesClientCRM;
import fr.zalritia.rovercash.tablet.ui.activity.fragment.fichesClient.FragmentFichesClientDocuments;
import fr.zalritia.rovercash.tablet.ui.activity.fragment.fichesClient.FragmentFichesClientHisto;
import fr.zalritia.rovercash.tablet.ui.activity.fragment.fichesClient.FragmentFichesClientNotes;
import fr.zalritia.rovercash.tablet.ui.activity.fragment.fichesClient.FragmentInfoClient;
import fr.zalritia.rovercash.tablet.ui.graphicDisplay.ClientPhotoDisplayer;
import fr.zalritia.rovercash.tablet.ui.popup.MessagePopup;
import fr.zalritia.rovercash.tablet.ui.popup.YesNoPopup;

import java.util.ArrayList;
import java.util.List;

public class FicheClientFragmentActivity extends LMBTabletActivity {

    /**
     * Intent extra key under which the caller must put the LMBClient parcelable; the same key
     * carries the client into every pager fragment's arguments.
     */
    public static final String SELECTED_CLIENT = "selected_client";
    /**
     * Argument key that tells a FragmentFichesClientDocuments page which document class (LMBDevis,
     * LMBCommande or LMBBlc) to list.
     */
    public static final String DOCUMENT = "document";
    /**
     * Page counts for the two license tiers; they must match the number of pairs added in
     * initMenuHeader and the cases handled in getItem (0-3 and 0-6).
     */
    private static final int NB_PGAES_STD = 4;
    private static final int NB_PGAES_PRO = 7;
    /**
     * Used as the request code when starting the edit screen and, in onBackPressed, as this
     * activity's own result code.
     */
    public static final int REQUEST_UPDATE_CLIENT = 745;
    public final static String RESULT_CLIENT_UPDATED_OK = "result_client_updated";
    /**
     * Set once an edited client comes back from the edit screen; onBackPressed reads it to push
     * the new data into the Annuaire instance.
     */
    private boolean clientUpdated = false;

    private LMBClient client;

    private LinearLayout mainLayout;
    private LinearLayout infoContainer;

    private LinearLayout buttonContainer;
    private View buttonSelectedClient;
    private View buttonCreateDevis;
    private View buttonCreateCmd;
    /**
     * Each pair is a tab view and the pager position it opens; the position equals the pair's
     * index in the list, which switchMenuSelected relies on when it looks a pair up by position.
     */
    private List<Pair<TextViewSelectable, Integer>> menuItems;
    /**
     * Holds one of the menuItems pair objects once initMenuHeader has run, so identity comparisons
     * against it work.
     */
    private Pair<TextViewSelectable, Integer> currentMenuSelected;

    private ViewPager mPager;
    private PagerAdapter mPagerAdapter;

    @Override
    protected View getContentLayout(LayoutInflater inflater, ViewGroup parent) {
        mainLayout = (LinearLayout) inflater.inflate(R.layout.fiche_client, parent, false);
        mPager = (ViewPager) mainLayout.findViewById(R.id.new_fiche_client_pager);
        hideMenuButton();
        setBackActionIsBack();
        // Throws if the intent has no extras; the client must be supplied under SELECTED_CLIENT.
        this.client = getIntent().getExtras().getParcelable(SELECTED_CLIENT);
        mPagerAdapter = new FicheClientSlidePagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);
        // Page 1 is the histo page in both tiers, matching the tab that initMenuHeader marks as
        // selected.
        mPager.setCurrentItem(1);
        // Registered only after the initial setCurrentItem: onPageSelected calls
        // switchMenuSelected, which needs menuItems and currentMenuSelected, and those are built
        // by initMenuHeader at the end of this method.
        mPager.addOnPageChangeListener(mPageChangeListener);
        // The three action buttons are inflated once without a parent and swapped in and out of
        // buttonContainer by switchActionButton.
        buttonSelectedClient = inflater.inflate(R.layout.object_button_select_client, null);
        buttonCreateDevis = inflater.inflate(R.layout.object_button_create_devis, null);
        buttonCreateCmd = inflater.inflate(R.layout.object_button_create_cmd, null);
        infoContainer = (LinearLayout) mainLayout.findViewById(R.id.info_container);
        buttonContainer = (LinearLayout) mainLayout.findViewById(R.id.button_container);
        // For an inactive client the whole action area is hidden; switchActionButton later swaps
        // children but never changes visibility, so the area stays hidden on every tab.
        if(!client.isActif()) {
            buttonContainer.setVisibility(View.INVISIBLE);
        }else{
            buttonContainer.addView(buttonSelectedClient);
            // The click listener sits on the container rather than on the button view, so the
            // whole area reacts to a tap.
            buttonContainer.setOnClickListener(onSelectClient);
        }
        mainLayout.findViewById(R.id.send_mail).setOnClickListener(onSendEmail);
        mainLayout.findViewById(R.id.edit_client).setOnClickListener(onEditClient);

        // Editing is offered only to a current seller allowed to administer clients; INVISIBLE
        // hides the button while keeping its space in the layout.
        if(!(ListVendeursHolder.getInstance().getCurrent()).canAdminClients()){
            mainLayout.findViewById(R.id.edit_client).setVisibility(View.INVISIBLE);
        }

        // These header views must be looked up before initClientInfo runs, because it writes into
        // them.
        photoContainer = (LinearLayout) mainLayout.findViewById(R.id.photo_container);
        clientPhoto = (ImageView) mainLayout.findViewById(R.id.client_photo);
        clientCivility = (TextView) mainLayout.findViewById(R.id.client_civility);
        clientNom = (TextView) mainLayout.findViewById(R.id.client_nom);
        initClientInfo();
        initMenuHeader();
        return mainLayout;
    }

    private View.OnClickListener onSelectClient = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // selectForCurrentVente reports whether the client could be attached to the current
            // sale; on success both the Annuaire screen and this one close, and an exception while
            // finishing the Annuaire instance is ignored so this screen still closes.
            if(client.selectForCurrentVente()) {
                if (Annuaire.instanceOfAnnuaire != null) {
                    try {
                        Annuaire.instanceOfAnnuaire.finish();
                    } catch (Exception e) {

                    }
                }
                finish();
            }else{
                MessagePopup popup = new MessagePopup(FicheClientFragmentActivity.this, CommonsCore.getResourceString(R.string.cant_select_non_actif_client));
                popup.show();
            }
        }

    };

    private View.OnClickListener onSendEmail = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            // The single recipient is the client's mail value; the chooser lets the user pick
            // which app sends it.
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{client.getDataAsString("mail")});
            emailIntent.setType("application/octet-stream");
            try {
                startActivity(Intent.createChooser(emailIntent, "Choix du compte: "));
                // This screen closes as soon as the chooser starts; if no app can handle the
                // intent, the exception skips finish, a toast is shown and the screen stays open.
                finish();
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(FicheClientFragmentActivity.this, CommonsCore.getResourceString(R.string.send_mail_alert), Toast.LENGTH_LONG).show();
            }
        }
    };

    private View.OnClickListener onEditClient = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            Intent intent = new Intent(FicheClientFragmentActivity.this, CreateClient.class);
            Bundle bundle = new Bundle();
            bundle.putParcelable("client_to_update", client);
            intent.putExtras(bundle);
            // CreateClient hands the edited client back to onActivityResult, which expects result
            // code 156 and the extra result_ok_client.
            startActivityForResult(intent, REQUEST_UPDATE_CLIENT);

        }
    };

    private View.OnClickListener onCreateDevis = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Nothing happens unless the DOCUMENT_ALL license variable is enabled.
            if (new MappingManager().getVariableValue(RoverCashLicense.DOCUMENT_ALL)) {
                // The first request is made without forcing; the two confirmation results below
                // lead to a yes/no popup, and only a yes makes the forced request.
                CurrentDocumentHolder.Result result = CurrentDocumentHolder.getInstance().requestNewDevis();
                if (result == CurrentDocumentHolder.Result.REQUEST_CONFIRMATION_HAS_PAY_METHS) {
                    YesNoPopup popup = new YesNoPopup(FicheClientFragmentActivity.this, CommonsCore.getResourceString(R.string.warning_current_doc_has_paymeths));
                    popup.setOnValidateListener(new YesNoPopup.OnPopupValidatedListener() {
                        @Override
                        public void onPopupValidated(boolean yes) {
                            if (yes) {
                                // On yes the request is forced, the new document gets this client
                                // and is queued as an update operation before both screens close.
                                CurrentDocumentHolder.Result result = CurrentDocumentHolder.getInstance().requestNewDevis(true);
                                result.getDocument().setClient(client);
                                MetaFront.queueUpdateOperation(result.getDocument(), false);
                                closeBackToAccueil(v);
                            }
                        }
                    });
                    popup.show();
                } else if (result == CurrentDocumentHolder.Result.REQUEST_CONFIRMATION_HAS_DOC_LINES) {
                    YesNoPopup popup = new YesNoPopup(FicheClientFragmentActivity.this, CommonsCore.getResourceString(R.string.warning_current_doc_has_doclines));
                    popup.setOnValidateListener(new YesNoPopup.OnPopupValidatedListener() {
                        @Override
                        public void onPopupValidated(boolean yes) {
                            if (yes) {
                                CurrentDocumentHolder.Result result = CurrentDocumentHolder.getInstance().requestNewDevis(true);
                                result.getDocument().setClient(client);
                                MetaFront.queueUpdateOperation(result.getDocument(), false);
                                closeBackToAccueil(v);
                            }
                        }
                    });
                    popup.show();
                } else {
                    // When no confirmation is needed, the forced request is made and the client is
                    // set on the holder's current document before closing.
                    CurrentDocumentHolder.getInstance().requestNewDevis(true);
                    CurrentDocumentHolder.getInstance().getCurrentDocument().setClient(client);
                    closeBackToAccueil(v);
                }
            }
        }
    };

    private View.OnClickListener onCreateCmd = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Same flow as onCreateDevis, with requestNewCommande starting a commande instead of a
            // devis.
            if (new MappingManager().getVariableValue(RoverCashLicense.DOCUMENT_ALL)) {
                CurrentDocumentHolder.Result result = CurrentDocumentHolder.getInstance().requestNewCommande();
                if (result == CurrentDocumentHolder.Result.REQUEST_CONFIRMATION_HAS_PAY_METHS) {
                    YesNoPopup popup = new YesNoPopup(FicheClientFragmentActivity.this, CommonsCore.getResourceString(R.string.warning_current_doc_has_paymeths));
                    popup.setOnValidateListener(new YesNoPopup.OnPopupValidatedListener() {
                        @Override
                        public void onPopupValidated(boolean yes) {
                            if (yes) {
                                CurrentDocumentHolder.Result result = CurrentDocumentHolder.getInstance().requestNewCommande(true);
                                result.getDocument().setClient(client);
                                MetaFront.queueUpdateOperation(result.getDocument(), false);
                                closeBackToAccueil(v);
                            }
                        }
                    });
                    popup.show();
                } else if (result == CurrentDocumentHolder.Result.REQUEST_CONFIRMATION_HAS_DOC_LINES) {
                    YesNoPopup popup = new YesNoPopup(FicheClientFragmentActivity.this, CommonsCore.getResourceString(R.string.warning_current_doc_has_doclines));
                    popup.setOnValidateListener(new YesNoPopup.OnPopupValidatedListener() {
                        @Override
                        public void onPopupValidated(boolean yes) {
                            if (yes) {
                                CurrentDocumentHolder.Result result = CurrentDocumentHolder.getInstance().requestNewCommande(true);
                                result.getDocument().setClient(client);
                                MetaFront.queueUpdateOperation(result.getDocument(), false);
                                closeBackToAccueil(v);
                            }
                        }
                    });
                    popup.show();
                } else {
                    CurrentDocumentHolder.getInstance().requestNewCommande(true);
                    CurrentDocumentHolder.getInstance().getCurrentDocument().setClient(client);
                    closeBackToAccueil(v);
                }
            }
        }
    };

    /**
     * Gestion du client
     */
    private LinearLayout photoContainer;
    private ImageView clientPhoto;
    private TextView clientCivility;
    private TextView clientNom;

    private void initClientInfo() {
        // The info panel object is created with the client and asked to build its view into
        // infoContainer.
        FragmentInfoClient info = new FragmentInfoClient(client, infoContainer, this);
        info.createView();

        // Particular clients show their full name and a civility label; other clients show the
        // organisation name and hide the civility line.
        if(client.isParticular()) {
            clientNom.setText(client.getDataAsString("nom_complet"));
            // The civility label is looked up by id_civilite, and its text is only set when the
            // callback delivers the LMBCivilite, while the line is made visible right away.
            MetaFront.getById(new LMBRequestOneCallback<LMBCivilite>() {
                @Override
                public void callback(LMBCivilite result) {
                    clientCivility.setText(result.getDataAsString("lib"));
                }
            }, LMBCivilite.class, client.getDataAsInt("id_civilite"));
            clientCivility.setVisibility(View.VISIBLE);
        } else {
            clientCivility.setVisibility(View.GONE);
            clientNom.setText(client.getDataAsString("organisation_complet"));
        }
        // initClientInfo reruns after each accepted edit, so the info panel and photo are rebuilt
        // from the updated client.
        initPhoto();
    }

    private void initPhoto() {
        ClientPhotoDisplayer photoDisplayer = new ClientPhotoDisplayer(client, photoContainer, this);
        photoDisplayer.createView();
    }

    private void initMenuHeader() {
        TextViewSelectable crm = (TextViewSelectable) mainLayout.findViewById(R.id.bar_crm);
        TextViewSelectable histo = (TextViewSelectable) mainLayout.findViewById(R.id.bar_histo);
        TextViewSelectable avoirs = (TextViewSelectable) mainLayout.findViewById(R.id.bar_avoirs);
        TextViewSelectable notes = (TextViewSelectable) mainLayout.findViewById(R.id.bar_notes);
        TextViewSelectable bdp = (TextViewSelectable) mainLayout.findViewById(R.id.bar_bp);
        TextViewSelectable devis = (TextViewSelectable) mainLayout.findViewById(R.id.bar_devis);
        TextViewSelectable cmd = (TextViewSelectable) mainLayout.findViewById(R.id.bar_cmd);

        menuItems = new ArrayList<>();
        // Standard tier, meaning neither Pro nor Genius: four tabs, with bdp, devis and cmd
        // hidden. This test is the exact negation of getCount's, so both sides agree on 4 versus 7
        // pages.
        if (!RoverCashLicense.getCurrentLicense().isRoverCashPro() && !RoverCashLicense.getCurrentLicense().isGenius()) {
            menuItems.add(new Pair<>(crm, 0));
            menuItems.add(new Pair<>(histo, 1));
            bdp.setVisibility(View.GONE);
            devis.setVisibility(View.GONE);
            cmd.setVisibility(View.GONE);
            menuItems.add(new Pair<>(avoirs, 2));
            menuItems.add(new Pair<>(notes, 3));
        } else {
            menuItems.add(new Pair<>(crm, 0));
            menuItems.add(new Pair<>(histo, 1));
            menuItems.add(new Pair<>(devis, 2));
            menuItems.add(new Pair<>(cmd, 3));
            menuItems.add(new Pair<>(bdp, 4));
            menuItems.add(new Pair<>(avoirs, 5));
            menuItems.add(new Pair<>(notes, 6));
        }
        // Index 1 is histo in both lists, matching the pager's initial page 1.
        currentMenuSelected = menuItems.get(1);
        initMenuHeaderItems();
    }

    private void initMenuHeaderItems() {
        for (final Pair<TextViewSelectable, Integer> item : menuItems) {
            item.first.setTextColorSelected(R.color.green);
            item.first.setTextColorUnselect(R.color.blanc);
            item.first.setBackgroundDrawableSelected(R.drawable.object_bottom_border_green);
            item.first.setBackgroundDrawableUnselect(R.color.transparent);
            // Identity comparison is enough because currentMenuSelected holds one of these same
            // pair objects.
            if (item != currentMenuSelected) {
                item.first.unselect();
            } else {
                item.first.setSelected();
            }
            item.first.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the already-selected tab does nothing. Otherwise the old and new
                    // tabs each get switchState, the pager moves, and switchMenuSelected is then
                    // called for the pair that is already current, so that pair receives two more
                    // switchState calls in a row while the old tab is left untouched.
                    if (!item.first.isSelected()) {
                        currentMenuSelected.first.switchState();
                        currentMenuSelected = item;
                        currentMenuSelected.first.switchState();
                        mPager.setCurrentItem(item.second);
                        switchMenuSelected(item.second);
                        switchActionButton();
                    }
                }
            });

        }
    }

    /**
     * Called from tab taps and from onPageSelected: gives switchState to the current pair, then to
     * the pair at position, and moves the pager. Example: on page 1, a swipe to 2 switches histo
     * and then menuItems.get(2), which is devis in the Pro tier or avoirs in the standard tier.
     * position must be a valid index, which holds because the pager count equals the list size.
     */
    private void switchMenuSelected(int position) {
        currentMenuSelected.first.switchState();
        currentMenuSelected = menuItems.get(position);
        currentMenuSelected.first.switchState();
        mPager.setCurrentItem(position);
    }

    /**
     * Picks the button from the selected tab's view id: devis gets the create-devis button, cmd
     * the create-commande button, any other tab the select-client button; in the standard tier
     * those two tabs are never in menuItems. Each branch empties the container first so it holds
     * one button, and a view that still has a parent cannot be added again.
     */
    private void switchActionButton() {
        if (currentMenuSelected.first.getId() == R.id.bar_devis) {
            buttonContainer.removeAllViews();
            buttonContainer.addView(buttonCreateDevis);
            buttonContainer.setOnClickListener(onCreateDevis);
        } else if (currentMenuSelected.first.getId() == R.id.bar_cmd) {
            buttonContainer.removeAllViews();
            buttonContainer.addView(buttonCreateCmd);
            buttonContainer.setOnClickListener(onCreateCmd);
        } else {
            buttonContainer.removeAllViews();
            buttonContainer.addView(buttonSelectedClient);
            buttonContainer.setOnClickListener(onSelectClient);
        }
    }


    /**
     * Builds a new page fragment on each getItem call; every page receives the client under
     * SELECTED_CLIENT, and the three document pages also receive the document class under
     * DOCUMENT. As a state pager adapter, it may destroy pages and recreate them as the user
     * swipes.
     */
    private class FicheClientSlidePagerAdapter extends FragmentStatePagerAdapter {
        public FicheClientSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Stays null for a position outside the cases, but getCount keeps positions within 0-3
            // or 0-6.
            Fragment fragment = null;
            Bundle bundle = new Bundle();
            bundle.putParcelable(SELECTED_CLIENT, client);
            // Same tier test as initMenuHeader, so each position opens the page of the tab with
            // that index.
            if (!RoverCashLicense.getCurrentLicense().isRoverCashPro() && !RoverCashLicense.getCurrentLicense().isGenius()) {
                switch (position) {
                    case 0:
                        FragmentFichesClientCRM crm = new FragmentFichesClientCRM();
                        fragment = crm;
                        crm.setArguments(bundle);
                        break;
                    case 1:
                        FragmentFichesClientHisto fragHisto = new FragmentFichesClientHisto();
                        fragHisto.setArguments(bundle);
                        fragment = fragHisto;
                        break;
                    case 2:
                        FragmentFichesClientAvoirs fragAvoirs = new FragmentFichesClientAvoirs();
                        fragAvoirs.setArguments(bundle);
                        fragment = fragAvoirs;
                        break;
                    case 3:
                        FragmentFichesClientNotes fragtNotes = new FragmentFichesClientNotes();
                        fragtNotes.setArguments(bundle);
                        fragment = fragtNotes;
                        break;
                }
            } else {
                switch (position) {
                    case 0:
                        FragmentFichesClientCRM crm = new FragmentFichesClientCRM();
                        fragment = crm;
                        crm.setArguments(bundle);
                        break;
                    case 1:
                        FragmentFichesClientHisto fragHisto = new FragmentFichesClientHisto();
                        fragHisto.setArguments(bundle);
                        fragment = fragHisto;
                        break;
                    case 2:
                        FragmentFichesClientDocuments fragDevis = new FragmentFichesClientDocuments();
                        bundle.putSerializable(DOCUMENT, LMBDevis.class);
                        fragDevis.setArguments(bundle);
                        fragment = fragDevis;
                        break;
                    case 3:
                        FragmentFichesClientDocuments fragCmd = new FragmentFichesClientDocuments();
                        bundle.putSerializable(DOCUMENT, LMBCommande.class);
                        fragCmd.setArguments(bundle);
                        fragment = fragCmd;
                        break;
                    case 4:
                        FragmentFichesClientDocuments fragBlc = new FragmentFichesClientDocuments();
                        bundle.putSerializable(DOCUMENT, LMBBlc.class);
                        fragBlc.setArguments(bundle);
                        fragment = fragBlc;
                        break;
                    case 5:
                        FragmentFichesClientAvoirs fragAvoirs = new FragmentFichesClientAvoirs();
                        fragAvoirs.setArguments(bundle);
                        fragment = fragAvoirs;
                        break;
                    case 6:
                        FragmentFichesClientNotes fragtNotes = new FragmentFichesClientNotes();
                        fragtNotes.setArguments(bundle);
                        fragment = fragtNotes;
                        break;
                }
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // Pro or Genius yields 7 pages, any other license 4.
            return (RoverCashLicense.getCurrentLicense().isRoverCashPro() || RoverCashLicense.getCurrentLicense().isGenius()) ? NB_PGAES_PRO : NB_PGAES_STD;
        }
    }

    /**
     * Only page selection is handled; it fires on swipes and when setCurrentItem changes the page,
     * resyncing the tab bar and action button.
     */
    private ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            switchMenuSelected(position);
            switchActionButton();
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // An accepted edit (result 156 with data) replaces the client, marks it as updated and
        // redraws the header and info panel.
        if (requestCode == REQUEST_UPDATE_CLIENT && resultCode == 156 && data != null) {
            client = data.getExtras().getParcelable("result_ok_client");
            clientUpdated = true;
            initClientInfo();
        } else if(resultCode == 817){
            Intent intent = new Intent(this, Annuaire.class);
            startLMBTabletActivity(intent);
            finish();
        } else if(requestCode == 636 && resultCode == 384) {
            if(Annuaire.instanceOfAnnuaire != null){
                Annuaire.instanceOfAnnuaire.finish();
            }
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // After an edit, the Annuaire instance, if it is alive, is refreshed with the new client.
        if (clientUpdated) {
            if (Annuaire.instanceOfAnnuaire != null) {
                Annuaire.instanceOfAnnuaire.initSelectedClientInfo(client);
            }
        }
        KeyboardUtils.hideKeyboard(this, getCurrentFocus());
        // A result is always set, whether or not the client was edited: the result code is
        // REQUEST_UPDATE_CLIENT, and the current client is added to the launching intent under
        // RESULT_CLIENT_UPDATED_OK.
        setResult(REQUEST_UPDATE_CLIENT, getIntent().putExtra(RESULT_CLIENT_UPDATED_OK, client));
        finish();
        // Called after finish so the custom animation applies to this screen's closing.
        overridePendingTransition(R.anim.right_to_left_enter, R.anim.left_to_right_exit);
    }

    @Override
    protected Class getPreviousClassActivity() {
        return Annuaire.class;
    }

    /**
     * Shared end of the devis and commande flows: finishes the Annuaire instance, ignoring any
     * exception, then this screen.
     */
    private void closeBackToAccueil(View v) {
        if(Annuaire.instanceOfAnnuaire != null){
            try{
                Annuaire.instanceOfAnnuaire.finish();
            } catch (Exception e){

            }
        }
        finish();
    }
}
