/*
 * Shows the basket of the current sale, taken from CurrentDocumentHolder, either as a list built
 * by PTicketListAdapter or as an empty-state view that jumps to the catalogue page. onCreateView
 * inflates the layout, stores the host activity in a static field and calls refreshFullPage, which
 * onResume calls again so the page follows changes made on other screens. The scan button launches
 * a scanner intent; its result comes back through onActivityResult into onBarcodeScanned, which
 * looks the code up among articles and adds a single match to the document. Tapping the client
 * name opens a popup that either resets the document to the counter client or moves the pager to
 * its client page.
 */
package fr.zalritia.rovercash.smartphone.ui.fragment.vente;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.database.MetaFront;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.database.query.LMBSimpleSelect;
import fr.zalritia.core.holder.CurrentDocumentHolder;
import fr.zalritia.core.model.LMBArticle;
import fr.zalritia.datas.holder.ListClientsHolder;
import fr.zalritia.datas.model.LMClient;
import fr.zalritia.datas.model.document.LMDocument;
import fr.zalritia.datas.model.payment.LMBPayMethAbs;
import fr.zalritia.datas.query.AlikeValuable;
import fr.zalritia.datas.query.ColumnFilter;
import fr.zalritia.datas.query.MultiAbstractFilter;
import fr.zalritia.datas.query.SearchEngine;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.smartphone.ui.activity.MainPhoneFragmentActivity;
import fr.zalritia.rovercash.smartphone.ui.adapter.PTicketListAdapter;
import fr.zalritia.rovercash.smartphone.ui.popup.PhoneEditVentePopup;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class FragmentVente extends Fragment {

    /**
     * Static so that the static userOptionAction can reach it; each onCreateView overwrites it,
     * and it stays null until some instance has built its view.
     */
    private static MainPhoneFragmentActivity activity;
    private ListView panier;
    private LinearLayout mainLayout;
    private View venteEmpty;
    private TextView currentClientName;


    /**
     * Shared listener returned by getLeftAction; it opens PhoneEditVentePopup on the static
     * activity, so it only works once onCreateView has run.
     */
    private static View.OnClickListener showUserOptions = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            userOptionAction();
        }
    };

    private View scan;

    /**
     * Set as the empty view's click action; it moves the host's vente pager to page 1.
     */
    private View.OnClickListener goToCatalogue = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            MainPhoneFragmentActivity activity = (MainPhoneFragmentActivity) getActivity();
            activity.getVentePager().setCurrentItem(1);
        }
    };

    private View.OnClickListener onScan = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            requestBarcodeScan();
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainLayout = (LinearLayout) inflater.inflate(R.layout.p_fragment_vente, null);
        panier = (ListView) mainLayout.findViewById(R.id.p_panier);
        venteEmpty = (View) mainLayout.findViewById(R.id.panier_empty);
        activity = (MainPhoneFragmentActivity) getActivity();
        currentClientName = (TextView) mainLayout.findViewById(R.id.p_vente_current_client);
        scan = mainLayout.findViewById(R.id.p_scan_article);

        currentClientName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAddClientPopup();
            }
        });

        // refreshFullPage and initListeners both read the fields filled just above, so they must
        // stay after the findViewById calls.
        refreshFullPage();
        initListeners();
        return mainLayout;
    }

    public static View.OnClickListener getLeftAction() {
        return showUserOptions;
    }

    private static void userOptionAction() {
        PhoneEditVentePopup popup = new PhoneEditVentePopup(activity);
        popup.show();
    }

    /**
     * Redraws title, client name and basket: with an empty document the list is hidden and the
     * empty view becomes a shortcut to the catalogue, otherwise the list is shown with a fresh
     * adapter.
     */
    public void refreshFullPage() {
        activity.refreshTitle();
        refreshCurrentClient();
        if (CurrentDocumentHolder.getInstance().isEmpty()) {
            venteEmpty.setVisibility(View.VISIBLE);
            panier.setVisibility(View.GONE);
            venteEmpty.setOnClickListener(goToCatalogue);
        } else {
            venteEmpty.setVisibility(View.GONE);
            panier.setVisibility(View.VISIBLE);
            refreshPanier();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshFullPage();
    }

    private void refreshPanier() {
        // A new adapter is built on every call instead of notifying the old one, so the list
        // always shows whatever document the holder returns now.
        panier.setAdapter(new PTicketListAdapter(activity, getActivity().getLayoutInflater(), CurrentDocumentHolder.getInstance().getCurrentDocument()));
        panier.setVisibility(View.VISIBLE);
    }

    private void initListeners() {
        scan.setOnClickListener(onScan);
    }

    private void refreshCurrentClient() {
        // The displayed name comes from the document's client, which the delete handler in
        // showAddClientPopup resets to ListClientsHolder.CLIENT_COMPTOIR rather than clearing.
        LMClient client = CurrentDocumentHolder.getInstance().getCurrentDocument().getClient();
        currentClientName.setText(client.getDisplayableName());
    }

    public final void requestBarcodeScan() {
        Intent scanner = new Intent("com.google.zxing.client.android.SCAN");
        // Restricting the intent to this application's package means only an activity inside this
        // app can answer the scan request.
        scanner.setPackage(CommonsCore.getApplicationPackageName());
        scanner.addCategory("android.intent.category.DEFAULT");
        scanner.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // This request code must match the case in onActivityResult, which ignores every other
        // code.
        startActivityForResult(scanner, 49374);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only this request code with RESULT_OK is used; a cancelled scan, null data or a blank
        // SCAN_RESULT leaves the basket untouched.
        switch (requestCode) {
            case 49374:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        if (data != null) {
                            String contents = data.getStringExtra("SCAN_RESULT");
                            if (StringUtils.isNotBlank(contents)) {
                                onBarcodeScanned(contents);
                            }
                        }

                        break;
                }
                break;

        }
    }

    protected void onBarcodeScanned(String barcode) {
        SearchEngine searchEngine = new SearchEngine();
        MultiAbstractFilter multiAbstractFilter = new MultiAbstractFilter();
        // The scanned value is tested against both barcode columns inside one grouped filter
        // before the article select runs.
        multiAbstractFilter.addFilter(new ColumnFilter("code_barre1", new AlikeValuable(barcode)));
        multiAbstractFilter.addFilter(new ColumnFilter("code_barre2", new AlikeValuable(barcode)));
        searchEngine.addFilter(multiAbstractFilter);
        List<LMBArticle> listArticle = UIFront.getListOf(new LMBSimpleSelect(LMBArticle.class, searchEngine.generateWhereClause()));
        // Exactly one hit is added to the document and the list rebuilt; zero hits, or two
        // articles sharing the code, show the no-article toast, so an ambiguous code adds nothing.
        if (listArticle.size() == 1) {
            listArticle.get(0).addToCurrentDocument();
            refreshPanier();
        } else {
            Toast.makeText(activity, CommonsCore.getResourceString(R.string.p_aucun_article_associe), Toast.LENGTH_SHORT).show();
        }
    }

    private void showAddClientPopup() {
        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout popup = (LinearLayout) layoutInflater.inflate(R.layout.p_popup_choose_client, null, false);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        final AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.setView(popup, 0, 0, 0, 0);

        popup.findViewById(R.id.delete_current_client).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LMDocument doc = CurrentDocumentHolder.getInstance().getCurrentDocument();

                LMClient oldClient = doc.getClient();

                // Payments whose mode resolves to an empty name are dropped before the client is
                // replaced.
                List<LMBPayMethAbs> currentPayments = doc.getPayments().getPaymentsList();
                for (int i = 0; i < currentPayments.size(); i++) {
                    LMBPayMethAbs payMeth = currentPayments.get(i);
                    if ("".equals(LMBPayMethAbs.idModeToPayMethName(getContext(), payMeth.getIdReglementMode()))) {
                        doc.getPayments().removePayMethAtIntex(i);
                    }
                }
                // The document falls back to the counter client and is queued for update; the old
                // client is then handed to the activity so the payment screen can redo its
                // fidelity state.
                doc.setClient(ListClientsHolder.CLIENT_COMPTOIR);
                MetaFront.queueUpdateOperation(doc, false);
                activity.refreshPaimentsFidelity(oldClient);
                activity.refreshFragmentPaiement();
                refreshCurrentClient();

                alertDialog.dismiss();
            }
        });

        popup.findViewById(R.id.add_client_for_vente).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                MainPhoneFragmentActivity activity = (MainPhoneFragmentActivity) getActivity();
                // Page 0 of the vente pager is also where PhoneEditVentePopup's goToAnnuaire
                // option leads.
                activity.getVentePager().setCurrentItem(0);
                alertDialog.dismiss();
            }
        });

        alertDialog.show();

    }
}
