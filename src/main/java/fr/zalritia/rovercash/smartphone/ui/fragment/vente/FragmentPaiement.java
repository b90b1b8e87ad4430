/*
 * Shows the payment screen for the sale document held by CurrentDocumentHolder. It displays the
 * document total, the amount still due or to refund, the payments already added, and the payment
 * or refund methods that fit the document's sign and client. Each method block opens a popup or a
 * yes/no dialog, and on confirmation a payment object is added to the document's payments and
 * refreshPaiement redraws the screen. Card payments go to a terminal popup activity through
 * startActivityForResult and come back in onActivityResult, which records them. When the document
 * is settled, the method blocks are hidden and the activity moves to page 4 once, guarded by the
 * done flag.
 */
package fr.zalritia.rovercash.smartphone.ui.fragment.vente;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.database.LMBQueryExecutor;
import fr.zalritia.core.database.MetaFront;
import fr.zalritia.core.database.callback.LMBRequestListCallback;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.holder.CurrentDocumentHolder;
import fr.zalritia.core.holder.ListCaissesHolder;
import fr.zalritia.core.model.LMBCaisse;
import fr.zalritia.core.model.LMBClientAvoir;
import fr.zalritia.core.model.payment.LMBAvoir;
import fr.zalritia.core.model.payment.LMBCard;
import fr.zalritia.core.model.payment.LMBClientAcc;
import fr.zalritia.core.model.payment.LMBEspeces;
import fr.zalritia.core.model.payment.LMBFidelity;
import fr.zalritia.core.model.saving.ModelSaver;
import fr.zalritia.core.tp.PaymentDevice;
import fr.zalritia.core.tp.ingenico.IngenicoDevice;
import fr.zalritia.core.tp.sylavex.SylavexDevice;
import fr.zalritia.datas.holder.ListClientsHolder;
import fr.zalritia.datas.model.LMClient;
import fr.zalritia.datas.model.LMPayments;
import fr.zalritia.datas.model.document.LMDocument;
import fr.zalritia.datas.model.payment.LMBPayMeth;
import fr.zalritia.datas.model.saving.LMBSavingException;
import fr.zalritia.datas.query.ColumnFilter;
import fr.zalritia.datas.query.SearchEngine;
import fr.zalritia.datas.query.UniqueValuable;
import fr.zalritia.datas.query.UnlikeValuable;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.smartphone.ui.activity.MainPhoneFragmentActivity;
import fr.zalritia.rovercash.smartphone.ui.adapter.PPayMethAdapter;
import fr.zalritia.rovercash.smartphone.ui.popup.PhonePopupAvoirPayment;
import fr.zalritia.rovercash.smartphone.ui.popup.PhonePopupCardPayment;
import fr.zalritia.rovercash.smartphone.ui.popup.PhonePopupCheqPayment;
import fr.zalritia.rovercash.smartphone.ui.popup.PhonePopupEspecePayment;
import fr.zalritia.rovercash.smartphone.ui.popup.PhonePopupFidelitePayment;
import fr.zalritia.rovercash.smartphone.ui.popup.PhoneYesNoPopup;
import fr.zalritia.rovercash.tablet.ui.popup.MessagePopup;
import fr.zalritia.rovercash.tablet.ui.popup.PopUpPayCardPortrait;
import fr.zalritia.rovercash.tablet.ui.popup.PopUpSylavexCardPortrait;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

public class FragmentPaiement extends Fragment {
    private LinearLayout mainLayout;
    /**
     * Copy of the held current document, re-read in onCreateView and refreshPaiement; the
     * listeners read this field, so they see the document as of the last refresh.
     */
    private LMDocument doc;
    private ListView paiementList;
    private TextView docAmt, toPayAmt, toPayAmtText;
    private View payMethContainer, panierEmpy, blockEsp, blockAvoir, blockCheq, blockCard, blockFidelity, blockGenerateAvoir, blockCompte;
    /**
     * Set once the screen has moved to page 4 for a settled document, so later refreshes don't
     * move it again; reset whenever the document again has something to pay.
     */
    private boolean done = false;
    private MainPhoneFragmentActivity activity;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Re-read on each view creation because the fragment instance, and its kept layout, can
        // outlive the document it last showed.
        doc = CurrentDocumentHolder.getInstance().getCurrentDocument();
        activity = (MainPhoneFragmentActivity) getActivity();

        // The inflated layout is kept in a field and reused when the view is recreated; its views
        // and listeners are already bound, so only a refresh is needed.
        if (mainLayout != null) {
            refreshPaiement();
            return mainLayout;
        }

        mainLayout = (LinearLayout) inflater.inflate(R.layout.p_fragment_paiement, null);

        initContent();
        return mainLayout;
    }

    private void initContent() {
        docAmt = (TextView) mainLayout.findViewById(R.id.p_paiement_amt);
        paiementList = (ListView) mainLayout.findViewById(R.id.p_paiment_list);
        payMethContainer = mainLayout.findViewById(R.id.p_pay_meth_container);
        panierEmpy = mainLayout.findViewById(R.id.p_vente_empty);
        blockEsp = mainLayout.findViewById(R.id.p_pay_esp_block);
        blockAvoir = mainLayout.findViewById(R.id.p_pay_avoir_block);
        blockCheq = mainLayout.findViewById(R.id.p_pay_cheq_block);
        blockCard = mainLayout.findViewById(R.id.p_pay_card_block);
        blockFidelity = mainLayout.findViewById(R.id.p_pay_fidelity_block);
        blockGenerateAvoir = mainLayout.findViewById(R.id.p_pay_generate_avoir_block);
        blockCompte = mainLayout.findViewById(R.id.p_pay_compte_block);
        toPayAmtText = (TextView) mainLayout.findViewById(R.id.p_to_pay_text);
        toPayAmt = (TextView) mainLayout.findViewById(R.id.p_to_pay_amt);
        // Order matters: the views must be found before the refresh methods use them.
        // initListeners runs after refreshPayMeth and resets blockEsp to onAddPaymentEsp even in
        // refund mode. The final refreshPaiement runs refreshPayMeth again and restores the
        // listeners for the document's sign.
        refreshDocToPayAmt();
        refreshPayMeth();
        initListeners();
        refreshPaiement();
    }

    private void refreshPayMeth() {
        // For an empty document, the empty-cart view replaces the total and the payment list; the
        // method blocks are left as they were.
        if (doc.isEmpty()) {
            docAmt.setVisibility(View.GONE);
            paiementList.setVisibility(View.GONE);
            panierEmpy.setVisibility(View.VISIBLE);
        } else {
            // Refund mode is chosen for a refund document or when the amount left is not positive.
            // For example, 20 paid on a total of 15 leaves -5, so cash refund and credit-note
            // generation are offered instead of payment methods.
            if (doc.isRefund() || !doc.getPayments().toPayValueIsPositive()) {
                showPayMeth();
                initPayMethForNegativeSellin(doc);
                toPayAmtText.setText(CommonsCore.getResourceString(R.string.p_to_refund_amt));
            } else {
                showPayMeth();
                initPayMethForPositiveSellin(doc);
                toPayAmtText.setText(CommonsCore.getResourceString(R.string.p_to_pay_amt));
            }
        }

    }

    private void showPayMeth() {
        docAmt.setVisibility(View.VISIBLE);
        paiementList.setVisibility(View.VISIBLE);
        panierEmpy.setVisibility(View.GONE);
    }

    /**
     * The custom conversion table takes precedence; the default table is read only when the custom
     * one is empty. The loyalty block shows only if sortFidelityJsonArray, given the client's
     * loyalty balance, returns a non-null, non-empty array.
     */
    private void displayBlockFidelite() {
        MappingManager mappingManager = new MappingManager();
        JSONArray convertFidelityArray = mappingManager.getVariableValue(RoverCashConfig.Variables.FIDELITY_CUSTOM_CONVERSION_ARRAY);
        if (convertFidelityArray.length() == 0) {
            convertFidelityArray = mappingManager.getVariableValue(RoverCashConfig.Variables.FIDELITY_CONVERSION_ARRAY);
        }
        JSONArray fidelityArray = LMBFidelity.sortFidelityJsonArray(convertFidelityArray, doc.getClient().getSoldeFidelite());
        if (fidelityArray != null && fidelityArray.length() > 0) {
            blockFidelity.setVisibility(View.VISIBLE);
        } else {
            blockFidelity.setVisibility(View.GONE);
        }
    }

    /**
     * In payment mode, card, cash and cheque are always offered and credit-note generation is
     * hidden; the client-specific blocks depend on whether the client is the counter client.
     */
    private void initPayMethForPositiveSellin(LMDocument doc) {
        blockCard.setVisibility(View.VISIBLE);
        initCardPaimentListeners();
        blockEsp.setVisibility(View.VISIBLE);
        blockEsp.setOnClickListener(onAddPaymentEsp);
        blockCheq.setVisibility(View.VISIBLE);
        blockGenerateAvoir.setVisibility(View.GONE);

        LMClient client = doc.getClient();
        // Identity comparison with the CLIENT_COMPTOIR constant: that client gets no loyalty,
        // credit-note or account payment.
        if (doc.getClient() == ListClientsHolder.CLIENT_COMPTOIR) {
            blockFidelity.setVisibility(View.GONE);
            blockAvoir.setVisibility(View.GONE);
            blockCompte.setVisibility(View.GONE);
        } else {
            initClientAvoirBlock(client);
            displayBlockFidelite();
            blockCompte.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Searches the client's credit notes with statut 0 and excludes each note already used as an
     * E_AVC payment on this document, so the same note is not offered twice. The block's
     * visibility and listener are set only inside the query callback.
     */
    private void initClientAvoirBlock(LMClient client) {
        SearchEngine searchEngine = new SearchEngine();
        searchEngine.addFilter(new ColumnFilter("id_client", new UniqueValuable(client.getKeyValue())));
        searchEngine.addFilter(new ColumnFilter("statut", new UniqueValuable(0L)));
        List<Long> avoirsIds = getAlreadyUsedAvoirIds();
        if (!avoirsIds.isEmpty()) {
            for (int i = 0; i < avoirsIds.size(); i++) {
                // One exclusion filter is added per used id; with no used ids, only the client and
                // status filters apply.
                searchEngine.addFilter(new ColumnFilter("id_client_avoir", new UnlikeValuable(avoirsIds.get(i))));
            }
        }

        MetaFront.getListOf(new LMBRequestListCallback<LMBClientAvoir>() {
            @Override
            public void onNothingFound() {
                super.onNothingFound();
                blockAvoir.setVisibility(View.GONE);
            }

            @Override
            public void callback(List<LMBClientAvoir> result) {
                blockAvoir.setVisibility(View.VISIBLE);
                // The listener holds the list found at this refresh, and a new one is built on
                // each refresh, so notes used in the meantime drop out.
                blockAvoir.setOnClickListener(new OnAddAvoirListener(result));
            }
        }, LMBClientAvoir.class, searchEngine.generateWhereClause());
    }

    /**
     * In refund mode, cheque, loyalty, credit-note use and account are hidden, and cash refunds go
     * through a confirmation. Card shows only for a refund document, not for an overpaid sale, and
     * credit-note generation only for a client other than CLIENT_COMPTOIR.
     */
    private void initPayMethForNegativeSellin(LMDocument doc) {
         blockCheq.setVisibility(View.GONE);
        blockEsp.setVisibility(View.VISIBLE);
        blockEsp.setOnClickListener(onRefundByEsp);
        blockFidelity.setVisibility(View.GONE);
        blockAvoir.setVisibility(View.GONE);
        blockCompte.setVisibility(View.GONE);

        if (doc.isRefund()) {
            blockCard.setVisibility(View.VISIBLE);
        } else {
            blockCard.setVisibility(View.GONE);
        }
        if (doc.getClient() == ListClientsHolder.CLIENT_COMPTOIR) {
            blockGenerateAvoir.setVisibility(View.GONE);
        } else {
            blockGenerateAvoir.setVisibility(View.VISIBLE);
            blockGenerateAvoir.setOnClickListener(onRefundByAvoir);
        }
    }

    private void refreshDocToPayAmt() {
        // Shows the absolute remaining amount; the label set in refreshPayMeth tells whether it is
        // due or to refund. The total comes from getTTCSumAmt(true).
        toPayAmt.setText(LMBPriceDisplay.getDisplayablePriceWithDevise(doc.getPayments().getAbsoluteToPayValue()));
        docAmt.setText(LMBPriceDisplay.getDisplayablePriceWithDevise(doc.getTTCSumAmt(true)));
    }

    public void refreshPaiement() {
        // A plain refresh never opens the refund-choice popup.
        this.refreshPaiement(Boolean.FALSE);
    }

    public void refreshPaiement(boolean isRemboursementAuto) {
        doc = CurrentDocumentHolder.getInstance().getCurrentDocument();

        activity.refreshTitle();
        // The method blocks stay available while the document is empty, not fully paid, or allowed
        // to be partially paid; otherwise the sale is treated as settled.
        if (doc.isEmpty() || !doc.getPayments().isPaid() || doc.canBePartiallyPaid()) {
            // The refund-choice popup opens only when the caller asks for it and the remaining
            // amount is not positive, for example after a cash payment larger than the total.
            if (!doc.getPayments().toPayValueIsPositive() && isRemboursementAuto) {
                initPopUpChoixRemboursement();
            }
            payMethContainer.setVisibility(View.VISIBLE);
            done = false;
        } else {
            payMethContainer.setVisibility(View.GONE);
            // done stops every later refresh of a settled document from moving to page 4 again.
            if (!done) {
                done = true;
                activity.goAtPage(4);
            }
        }
        refreshDocToPayAmt();
        refreshPayMeth();
        try {
            // A new adapter is built on each refresh over the current document to list its
            // payments.
            paiementList.setAdapter(new PPayMethAdapter(activity, getActivity().getLayoutInflater(), doc));
        } catch (NullPointerException e) {
            // Exception ignorée
        }
    }

    /**
     * Offers two ways to hand back an overpayment: cash, or a credit note for a client other than
     * CLIENT_COMPTOIR.
     */
    private void initPopUpChoixRemboursement() {
        final LinearLayout popup = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.p_popup_choix_remboursement, null, false);

        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
        final AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.setView(popup, 0, 0, 0, 0);

        // Captured when the popup is built; the cash choice uses this value even if the document
        // changes while the popup is open.
        final BigDecimal amt = doc.getPayments().getAbsoluteToPayValue();
        TextView tropPercuAmt = (TextView) popup.findViewById(R.id.trop_percu_amt);
        tropPercuAmt.setText(CommonsCore.getResourceString(R.string.pay_trop_percu) + LMBPriceDisplay.getDisplayablePriceWithDevise(amt));

        popup.findViewById(R.id.choose_espece).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Negated so the cash entry is a refund; for example, an overpayment of 5 is
                // recorded as cash of -5.
                LMBEspeces esp = new LMBEspeces(amt.negate());
                CurrentDocumentHolder.getInstance().getCurrentDocument().getPayments().addPayMeth(esp);
                // done is set before moving to page 4, so a later refresh of the settled document
                // does not move again; the screen itself is not refreshed here.
                done = true;
                activity.goAtPage(4);
                alertDialog.dismiss();
            }
        });

        View avoir = popup.findViewById(R.id.choose_avoir);
        // The counter client cannot receive a credit note, so that choice is hidden for it.
        if (doc.getClient() != ListClientsHolder.CLIENT_COMPTOIR) {
            avoir.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    generateAvoir();
                    alertDialog.dismiss();
                }
            });
        } else {
            avoir.setVisibility(View.GONE);
        }

        alertDialog.show();
    }

    /**
     * Creates a credit note for the absolute remaining amount and saves it. It then records a
     * negative credit-note payment that points to the saved row through the id_avoir extra, the
     * same extra that getAlreadyUsedAvoirIds reads back.
     */
    private void generateAvoir() {
        LMClient client = doc.getClient();
        Date currentDate = Calendar.getInstance().getTime();

        LMBClientAvoir avoir = new LMBClientAvoir();

        avoir.setData("id_client", client.getKeyValue());
        avoir.setData("id_doc", doc.getKeyValue());
        avoir.setData("type_doc", doc.getDocTypeString());
        avoir.setData("lib_piece", "");
        avoir.setData("montant", doc.getPayments().getAbsoluteToPayValue().toPlainString());
        // Status 0 is the value initClientAvoirBlock filters on, so the saved note is eligible in
        // later credit-note searches for this client.
        avoir.setData("statut", "0");
        avoir.setData("date", LMBDateFormatters.getFormatterForRequest().format(currentDate));

        // The id returned by the save is the link stored in the payment extras, so the payment is
        // created only after the save.
        long id_avoir = LMBQueryExecutor.saveInActiveDatabase(avoir);

        HashMap<String, Object> extras = new HashMap<>(1);
        extras.put("id_avoir", id_avoir);

        // For example, an overpayment of 12.50 gives a saved note of 12.50 and a credit-note
        // payment of -12.50.
        LMBAvoir avc = new LMBAvoir(doc.getPayments().getAbsoluteToPayValue().negate(), extras);
        doc.getPayments().addPayMeth(avc);
        refreshPaiement();
    }

    /**
     * Sets the default payment-mode listeners, which refreshPayMeth may replace for blockEsp in
     * refund mode. blockAvoir and blockGenerateAvoir get their listeners only in refreshPayMeth.
     */
    private void initListeners() {
        blockEsp.setOnClickListener(onAddPaymentEsp);
        blockCheq.setOnClickListener(onAddPaymentCheq);
        blockFidelity.setOnClickListener(onAddPaymentFidelity);
        blockCompte.setOnClickListener(onAddPaymentCompte);

        initCardPaimentListeners();
    }

    /**
     * Only LMBAvoir payments whose reference equals E_AVC, ignoring case, count. Each such payment
     * must carry an id_avoir extra whose text parses as a long.
     */
    private List<Long> getAlreadyUsedAvoirIds() {
        List<Long> ids = new ArrayList<>(0);
        LMPayments payments = doc.getPayments();
        int size = payments.getPaymentsList().size();

        for (int i = 0; i < size; i++) {
            LMBPayMeth payMeth = payments.getPaymentsList().get(i);
            if (payMeth instanceof LMBAvoir && payMeth.getRefPayMeth().equalsIgnoreCase("E_AVC")) {
                String idAvoir = payMeth.getExtras().get("id_avoir").toString();
                ids.add(Long.parseLong(idAvoir));
            }
        }
        return ids;
    }

    /**
     * Card is allowed only when the current till has tpe set to 1. In demo mode, or without an
     * active device, the generic card popup is used. Ingenico and Sylavex devices get their own
     * listeners.
     */
    private void initCardPaimentListeners() {
        // Soit on affiche le popup de "CB refusée. Aucun TPE relié", soit on suit la démarche classique.
        LMBCaisse currentCaisse = ListCaissesHolder.getInstance().getCurrent();
        final PaymentDevice paymentDevice = RoverCashConfig.TPV.getActivePaymentDevice();
        if (currentCaisse != null && currentCaisse.getDataAsInt("tpe") == 1) {
            if (RoverCashConfig.isDemoModeActivated() || paymentDevice == null) {
                blockCard.setOnClickListener(onAddPaymentCard);
            } else {
                // A device of any other type adds no new listener here, so the block keeps the one
                // it had before.
                if (paymentDevice instanceof IngenicoDevice) {
                    blockCard.setOnClickListener(payMethCardIngenicoListener);
                } else if (paymentDevice instanceof SylavexDevice) {
                    blockCard.setOnClickListener(payMethCardSylavexListener);
                }
            }
        } else {
            // Without a current till, or with tpe other than 1, the card block only shows a
            // message and adds no payment.
            blockCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MessagePopup popup = new MessagePopup(getActivity(), CommonsCore.getResourceString(R.string.cb_not_allowed_no_tpe));
                    popup.show();
                }
            });
        }
    }

    /*
    LISTENERS DE PAIEMENT
     */
    private View.OnClickListener
            onAddPaymentFidelity = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The loyalty popup gets the document's client and the activity; this screen is not
            // refreshed here.
            PhonePopupFidelitePayment popup = new PhonePopupFidelitePayment(doc.getClient(), activity);
            popup.show();
        }
    },
            onAddPaymentCheq = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The cheque popup receives the signed remaining amount as read at click time.
                    PhonePopupCheqPayment popup = new PhonePopupCheqPayment((MainPhoneFragmentActivity) getActivity(), doc.getPayments().getToPayValue());
                    popup.show(mainLayout);

                }
            },
            onRefundByAvoir = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog shows the absolute amount; generateAvoir reads the amount again
                    // when the user confirms.
                    final BigDecimal positiveAmt = doc.getPayments().getAbsoluteToPayValue();
                    String msg = CommonsCore.getResourceString(R.string.p_popup_generate_avoir) + " " + LMBPriceDisplay.getDisplayablePriceWithDevise(positiveAmt) + CommonsCore.getResourceString(R.string.question_mark);
                    PhoneYesNoPopup popup = new PhoneYesNoPopup(getActivity(), msg);
                    // Not cancelable, so the dialog closes only through yes or no, and no adds
                    // nothing.
                    popup.setCancelable(false);
                    popup.setOnValidateListener(new PhoneYesNoPopup.OnPopupValidatedListener() {
                        @Override
                        public void onPopupValidated(boolean yes) {
                            if (yes) {
                                generateAvoir();
                            }
                        }
                    });
                    popup.show();
                }
            },
            onAddPaymentEsp = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The cash popup receives the signed remaining amount as read at click time.
                    PhonePopupEspecePayment popup = new PhonePopupEspecePayment((MainPhoneFragmentActivity) getActivity(), doc.getPayments().getToPayValue());
                    popup.show();
                }
            },
            onRefundByEsp = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final BigDecimal positiveAmt = doc.getPayments().getAbsoluteToPayValue();
                    // The signed value is kept for the cash entry. In refund mode it is not
                    // positive, so for a remaining -8 the cash payment of -8 is added while the
                    // message shows 8.
                    final BigDecimal amt = doc.getPayments().getToPayValue();
                    String msg = CommonsCore.getResourceString(R.string.p_popup_refund_esp) + " " + LMBPriceDisplay.getDisplayablePriceWithDevise(positiveAmt) + " " + CommonsCore.getResourceString(R.string.question_mark);
                    PhoneYesNoPopup popup = new PhoneYesNoPopup(getActivity(), msg);
                    popup.setCancelable(false);
                    popup.setOnValidateListener(new PhoneYesNoPopup.OnPopupValidatedListener() {
                        @Override
                        public void onPopupValidated(boolean yes) {
                            if (yes) {
                                LMBEspeces esp = new LMBEspeces(amt);
                                // Added to the held document; refreshPaiement then re-reads it.
                                CurrentDocumentHolder.getInstance().getCurrentDocument().getPayments().addPayMeth(esp);
                                refreshPaiement();
                            }
                        }
                    });
                    popup.show();
                }
            },
            onAddPaymentCard = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The generic card popup, used in demo mode or without an active device,
                    // receives the signed remaining amount.
                    PhonePopupCardPayment popup = new PhonePopupCardPayment(activity, doc.getPayments().getToPayValue());
                    popup.show();
                }
            },
            onRefundByCB = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            },
            onAddPaymentCompte = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Asks for confirmation before putting the whole remaining amount on the
                    // client's account.
                    PhoneYesNoPopup popup = new PhoneYesNoPopup(getContext(), CommonsCore.getResourceString(R.string.msg_mise_en_compte));
                    popup.setCancelable(false);
                    popup.setOnValidateListener(new PhoneYesNoPopup.OnPopupValidatedListener() {
                        @Override
                        public void onPopupValidated(boolean yes) {
                            if (yes) {
                                try {
                                    // The account payment is added, the client's accounting
                                    // balance is lowered by the same amount as a float, and the
                                    // client is saved.
                                    BigDecimal leftToBePaid = doc.getPayments().getToPayValue();
                                    LMBClientAcc acc = new LMBClientAcc(leftToBePaid);
                                    doc.getPayments().addPayMeth(acc);
                                    LMClient client = doc.getClient();
                                    client.setSoldeComtptable(client.getSoldeComptable() - leftToBePaid.floatValue());
                                    ModelSaver.save(client);

                                    refreshPaiement();
                                } catch (LMBSavingException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                    popup.show();
                }
            };

    /*
    LISTENERS CB
     */
    /**
     * Listener du bouton CB lorsque le TPE actif est de type SYLAVEX
     *
     * @see SylavexDevice
     */
    private final View.OnClickListener payMethCardSylavexListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // As the tablet checkout starts it: 105 debits, 75 refunds.
            int requestCode = doc.getPayments().toPayValueIsPositive() ? 105 : 75;
            HashMap<String, Object> params = new HashMap<>();
            params.put("requestCode", requestCode);
            // The terminal always receives the absolute amount; the direction travels in
            // requestCode.
            params.put("sylavex_amount", doc.getPayments().getAbsoluteToPayValue().toPlainString());
            params.put("sylavex_currency", null);
            params.put("sylavex_ticketnbr", null);
            params.put("sylavex_cancellation_src", "");
            // The request code given to startActivityForResult returns in onActivityResult, where
            // it sets the sign of the card amount.
            startActivityForResult(new Intent(activity, PopUpSylavexCardPortrait.class).putExtra("sylavex_request_params", params), requestCode);
        }
    };

    /**
     * Listener du bouton CB lorsque le TPE actif est de type INGENICO
     *
     * @see IngenicoDevice
     */
    private final View.OnClickListener payMethCardIngenicoListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // As the older phone screens start it (Encaissement.launchCardTransaction): 10 debits, 7 refunds.
            int requestCode = doc.getPayments().toPayValueIsPositive() ? 10 : 7;
            HashMap<String, Object> values = new HashMap<>(6);
            values.put("requestCode", requestCode);
            values.put("jc3_amount", doc.getPayments().getAbsoluteToPayValue().toPlainString());
            values.put("jc3_currency", null);
            // The ticket number sent is the document key, and udata1 is the current time in
            // milliseconds.
            values.put("jc3_ticketnbr", doc.getKeyValue());
            values.put("jc3_udata1", System.currentTimeMillis());
            values.put("jc3_udata2", null);
            startActivityForResult(new Intent(activity, PopUpPayCardPortrait.class).putExtra("jc3_params", values), requestCode);
        }
    };

    /**
     * The card terminal's debit (10, 105) or refund (7, 75) becomes a card payment of the sale, as
     * the older phone Encaissement and the tablet checkout record it; a refusal records nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only these request/result pairs record a payment: 101 or 71 for the jc3 codes, and 1015
        // or 715 for the sylavex codes. Any other result, or a null intent, is ignored.
        boolean jc3 = requestCode == 10 && resultCode == 101 || requestCode == 7 && resultCode == 71;
        boolean sylavex = requestCode == 105 && resultCode == 1015 || requestCode == 75 && resultCode == 715;
        if ((jc3 || sylavex) && data != null) {
            // Both popups return the same keys under their own prefix, except the ticket number
            // and the udata values.
            String prefix = jc3 ? "jc3_" : "sylavex_";
            Bundle bundle = data.getExtras();
            String amount = bundle.getString(prefix + "operation_amount");
            byte[] signatureBin = bundle.getByteArray(prefix + "signature_bin");
            // Refund codes 7 and 75 negate the returned amount, so "12.00" becomes -12.00. The
            // amount must be a numeric string, or the BigDecimal constructor throws.
            LMBCard card = new LMBCard(requestCode == 7 || requestCode == 75 ? new BigDecimal(amount).negate() : new BigDecimal(amount));
            HashMap<String, Object> extras = new HashMap<>();
            // tpe_type records which terminal popup produced the payment: 1 for jc3, 2 for
            // sylavex.
            extras.put("tpe_type", jc3 ? 1 : 2);
            extras.put("ticket_client", bundle.getString(prefix + "ticket_customer"));
            // The signature bytes are stored as Base64 text without line breaks, or null when none
            // came back.
            extras.put("signature", signatureBin == null ? null : new String(Base64.encode(signatureBin, Base64.NO_WRAP)));
            extras.put("ticket_operation_amt", amount);
            // Result 71 is stored as 7; the other accepted results are stored as received.
            extras.put("ticket_operation_ok_type", resultCode == 71 ? 7 : resultCode);
            extras.put("ticket_currency", bundle.getString(prefix + "operation_currency"));
            extras.put("ticket_ticketnbr", bundle.getString(jc3 ? "jc3_operation_ticketnbr" : "sylavex_transac_id"));
            if (jc3) {
                extras.put("ticket_udata1", bundle.getString("jc3_operation_udata1"));
                extras.put("ticket_udata2", bundle.getString("jc3_operation_udata2"));
            }
            card.setExtras(extras);
            // Added to the document's payments, then refreshPaiement re-reads the document and may
            // move to page 4 if it is now settled.
            doc.getPayments().addPayMeth(card);
            refreshPaiement();
        }
    }

    /*
    LISTENERS AVOIR
     */

    /**
     * L'objet listener permettant d'ouvrir le PopUp d'ajout d'un paiement via avoir
     */
    private class OnAddAvoirListener implements View.OnClickListener {

        /**
         * Credit notes found by the query at the last refresh, passed as they are to the
         * credit-note popup.
         */
        private List<LMBClientAvoir> avoirs;

        public OnAddAvoirListener(List<LMBClientAvoir> avoirs) {
            this.avoirs = avoirs;
        }

        @Override
        public void onClick(View v) {
            PhonePopupAvoirPayment popup = new PhonePopupAvoirPayment(avoirs, activity);
            popup.show();
        }
    }

}
