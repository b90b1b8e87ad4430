/*
 * Shows the sale options menu opened from the basket screen's left action; each entry dismisses
 * the dialog first and then acts on the document held by CurrentDocumentHolder. Entries park the
 * sale and start a new LMBVente, add the ENCAISSEMENT_LIBRE article and open PhoneModifLine, open
 * the client page, add a text info line through PhoneInputPopup, or convert the document into an
 * LMBDevis, an LMBCommande or back to a sale. show wires every entry and, under a Pro license,
 * initMenuPro leaves visible only the conversions that fit the current document type.
 */
package fr.zalritia.rovercash.smartphone.ui.popup;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.RoverCashLicense;
import fr.zalritia.core.holder.CurrentDocumentHolder;
import fr.zalritia.core.internal.RoverCashMessageService;
import fr.zalritia.core.model.LMBArticle;
import fr.zalritia.core.model.document.LMBCommande;
import fr.zalritia.core.model.document.LMBDevis;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.datas.holder.ListClientsHolder;
import fr.zalritia.datas.model.document.LMBDocLineInfo;
import fr.zalritia.datas.model.document.LMDocument;
import fr.zalritia.datas.model.document.LMVente;
import fr.zalritia.datas.model.payment.LMBPayMethAbs;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.smartphone.ui.activity.MainPhoneFragmentActivity;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class PhoneEditVentePopup {


    private MainPhoneFragmentActivity activity;
    private AlertDialog alertDialog;

    /**
     * Kept as fields because initMenuPro changes their visibility after show has looked them up.
     */
    private View intoVente;
    private View intoDevis;
    private View intoCmd;

    public PhoneEditVentePopup(MainPhoneFragmentActivity activity) {
        this.activity = activity;
    }

    /**
     * Parks the current sale: for a named client its fidelity payments are removed, then a fresh
     * LMBVente becomes the current document and both phone fragments are refreshed.
     */
    private View.OnClickListener setWaiting = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            alertDialog.dismiss();

            LMDocument doc = CurrentDocumentHolder.getInstance().getCurrentDocument();
            if (!doc.getClient().equals(ListClientsHolder.CLIENT_COMPTOIR)) {
                List<LMBPayMethAbs> currentPayments = doc.getPayments().getPaymentsList();
                // backwards, so that a removal skips no payment
                for (int i = currentPayments.size() - 1; i >= 0; i--) {
                    LMBPayMethAbs payMeth = currentPayments.get(i);
                    // A payment matches when the name derived from its mode equals the localized
                    // fidelity label.
                    if (CommonsCore.getResourceString(R.string.pay_meth_fidelity).equals(LMBPayMethAbs.idModeToPayMethName(activity.getApplicationContext(), payMeth.getIdReglementMode()))) {
                        doc.getPayments().removePayMethAtIntex(i);
                    }
                }
            }

            CurrentDocumentHolder.getInstance().setCurrentDocument(new LMBVente(), false);
            RoverCashMessageService.getInstance().postInfo(CommonsCore.getResourceString(R.string.in_attente));
            activity.refreshFragmentPaiement();
            activity.refreshFragmentVente();

        }
    };

    private View.OnClickListener addEncaissementLibre = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            alertDialog.dismiss();
            // The article is added to the current document before PhoneModifLine opens on the same
            // activity.
            LMBArticle.ENCAISSEMENT_LIBRE.addToCurrentDocument();
            PhoneModifLine popup = new PhoneModifLine(PhoneEditVentePopup.this.activity);
            popup.show();
        }
    };

    private View.OnClickListener goToAnnuaire = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            alertDialog.dismiss();
            PhoneEditVentePopup.this.activity.getVentePager().setCurrentItem(0);
        }
    };

    private View.OnClickListener addInfoLine = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            alertDialog.dismiss();
            PhoneInputPopup popup = new PhoneInputPopup(activity, CommonsCore.getResourceString(R.string.msg));
            popup.setOnValidateListener(new PhoneInputPopup.OnInputPopupValidatedListener() {
                @Override
                public void onValidated(String input) {
                    // Blank text adds nothing; other text becomes an info line whose second value
                    // is empty.
                    if (StringUtils.isNotBlank(input)) {
                        CurrentDocumentHolder.getInstance().getCurrentDocument().addDocLineInfo(new LMBDocLineInfo(input, ""));
                    }
                }
            });
            popup.show();
        }
    };

    private View.OnClickListener toDevis = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            alertDialog.dismiss();
            // The devis is built from the current document and then handed to the holder as the
            // new document; the commande entry below follows the same pattern.
            LMBDevis devis = LMBDevis.createDevisFrom(CurrentDocumentHolder.getInstance().getCurrentDocument());
            CurrentDocumentHolder.getInstance().requestNewDocument(devis, true);

        }
    };

    private View.OnClickListener toCmd = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            alertDialog.dismiss();
            LMBCommande commande = LMBCommande.createCommandeFrom(CurrentDocumentHolder.getInstance().getCurrentDocument());
            CurrentDocumentHolder.getInstance().requestNewDocument(commande, true);

        }
    };

    private View.OnClickListener toVente = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            alertDialog.dismiss();
            // Deletes the current document through the holder; under a Pro license this entry only
            // appears when the document is not an LMVente.
            CurrentDocumentHolder.getInstance().deleteCurrentDocument();
        }
    };

    public void show() {
        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout view = (LinearLayout) layoutInflater.inflate(R.layout.p_vente_user_option, null, false);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this.activity);
        alertDialog = alertDialogBuilder.create();

        View waiting = view.findViewById(R.id.set_waiting);
        waiting.setOnClickListener(setWaiting);

        view.findViewById(R.id.add_encaissement_libre).setOnClickListener(addEncaissementLibre);

        View annuaire = view.findViewById(R.id.go_to_annuaire);
        annuaire.setOnClickListener(goToAnnuaire);

        view.findViewById(R.id.add_info_line).setOnClickListener(addInfoLine);

        // These lookups must precede initMenuPro, which reads the three fields.
        intoCmd = view.findViewById(R.id.into_cmd);
        intoVente = view.findViewById(R.id.into_vente);
        intoDevis = view.findViewById(R.id.into_devis);

        intoVente.setOnClickListener(toVente);
        intoDevis.setOnClickListener(toDevis);
        intoCmd.setOnClickListener(toCmd);

        // Without a Pro license the three conversion entries keep the visibility given by the
        // layout.
        if (RoverCashLicense.getCurrentLicense().isRoverCashPro()) {
            initMenuPro();
        }

        alertDialog.setView(view, 0, 0, 0, 0);
        // Unlike PhoneInputPopup, this menu closes on back or on a touch outside.
        alertDialog.setCancelable(true);
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
    }

    private void initMenuPro() {
        // All three are hidden first, then reshown by type: an LMVente offers commande and devis,
        // any other document type offers only the return to a sale.
        intoVente.setVisibility(View.GONE);
        intoDevis.setVisibility(View.GONE);
        intoCmd.setVisibility(View.GONE);

        LMDocument doc = CurrentDocumentHolder.getInstance().getCurrentDocument();
        if (doc instanceof LMVente) {
            intoCmd.setVisibility(View.VISIBLE);
            intoDevis.setVisibility(View.VISIBLE);
        } else {
            intoVente.setVisibility(View.VISIBLE);
        }
    }

}
