/*
 * Runs the refund of a sales document at the till. A radio popup offers cash, card or credit note,
 * and the chosen branch either asks for an amount or hands off to an Ingenico or Sylavex
 * card-terminal activity. Cash, credit-note and card-credit refunds each add a negative payment to
 * the document, save it to the active database and, under an LMBProfile, queue a CREATE reglement
 * event before notifying the listener and posting an info message. A confirmed terminal
 * cancellation instead lowers the matching card payment and its till movement and queues an UPDATE
 * event. Terminal outcomes come back through dispatchOnActivityResult, which works on the document
 * stored by suggestRefundPayMeths, so that call must come first.
 */
package fr.zalritia.rovercash.compta;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.database.LMBQueryExecutor;
import fr.zalritia.core.database.MetaFront;
import fr.zalritia.core.database.callback.LMBRequestOneCallback;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.holder.ListCaissesHolder;
import fr.zalritia.core.internal.RoverCashMessageService;
import fr.zalritia.core.model.LMBCaisse;
import fr.zalritia.core.model.LMBCaisseMouvement;
import fr.zalritia.core.model.LMBClientAvoir;
import fr.zalritia.core.model.LMBEvent;
import fr.zalritia.core.model.LMBNewReglement;
import fr.zalritia.core.model.payment.LMBAvoir;
import fr.zalritia.core.model.payment.LMBCard;
import fr.zalritia.core.model.payment.LMBRefund;
import fr.zalritia.core.printer.AbstractPrinter;
import fr.zalritia.core.printer.LMBPrinterQueue;
import fr.zalritia.core.printer.PrinterService;
import fr.zalritia.core.printer.TicketWrapper;
import fr.zalritia.core.printer.callback.PrinterCallback;
import fr.zalritia.core.printer.callback.SimplePrinterCallback;
import fr.zalritia.core.tp.PaymentDevice;
import fr.zalritia.core.tp.ingenico.IngenicoDevice;
import fr.zalritia.core.tp.ingenico.IngenicoUtils;
import fr.zalritia.core.tp.sylavex.SylavexDevice;
import fr.zalritia.core.tp.sylavex.SylavexUtils;
import fr.zalritia.core.ui.Selectable;
import fr.zalritia.datas.LMBLog;
import fr.zalritia.datas.holder.ListVendeursHolder;
import fr.zalritia.datas.json.parcelable.JSONObjectParcelable;
import fr.zalritia.datas.model.LMBMetaModel;
import fr.zalritia.datas.model.LMClient;
import fr.zalritia.datas.model.LMVendeur;
import fr.zalritia.datas.model.document.LMDocument;
import fr.zalritia.datas.model.payment.LMBPayMeth;
import fr.zalritia.datas.model.payment.LMBPayMethAbs;
import fr.zalritia.datas.model.payment.LMCard;
import fr.zalritia.datas.profile.LMBProfile;
import fr.zalritia.datas.profile.RoverCashProfile;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.tablet.ui.popup.MessagePopup;
import fr.zalritia.rovercash.tablet.ui.popup.PopUpIngenicoCard;
import fr.zalritia.rovercash.tablet.ui.popup.PopUpSylavexCard;
import fr.zalritia.rovercash.tablet.ui.popup.PopUpSylavexCardPortrait;
import fr.zalritia.rovercash.tablet.ui.popup.PopUpPayCardPortrait;
import fr.zalritia.rovercash.tablet.ui.popup.RadioPopup;
import fr.zalritia.rovercash.tablet.ui.popup.ReglementAmountPopup;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds a listener for context and refresh callbacks, the orientation flag that picks landscape or
 * portrait terminal activities, and the document being refunded. Each suggestRefundPayMeths call
 * replaces that document, so a terminal result dispatched after a second call is applied to the
 * second document.
 */
public class RefundProcessor {

    /**
     * Callbacks to the host. onContextRequested must return an Activity, because popups and
     * startActivityForResult cast it to one. Both display methods are called here with no
     * arguments once a refund has been recorded.
     */
    public interface RefundProcessorListener {
        Context onContextRequested();

        void onNewItemsToDisplay(LMBMetaModel... models);
        void onUpdatedItems(LMBMetaModel... models);
    }

    /**
     * Ids of the refund choices. The popup listeners compare Selectable.getId() with these values,
     * so each one must stay distinct.
     */
    private static final long ESP_PAY_METH_ID = 1;
    private static final long CB_PAY_METH_ID = 2;
    private static final long AVC_PAY_METH_ID = 3;
    private static final long CB_CANCEL_PAY_METH_ID = 5;
    private static final long CB_CREDIT_PAY_METH_ID = 6;

    /**
     * Cash choice. Like the other choices below, it reads its label from string resources on each
     * getLabel call.
     */
    private static final Selectable ESP_PAY_METH = new Selectable() {
        @Override
        public long getId() {
            return ESP_PAY_METH_ID;
        }

        @Override
        public String getLabel() {
            return CommonsCore.getResourceString(R.string.pay_especes);
        }
    };

    private static final Selectable CB_PAY_METH = new Selectable() {
        @Override
        public long getId() {
            return CB_PAY_METH_ID;
        }

        @Override
        public String getLabel() {
            return CommonsCore.getResourceString(R.string.pay_meth_card);
        }
    };

    private static final Selectable AVC_PAY_METH = new Selectable() {
        @Override
        public long getId() {
            return AVC_PAY_METH_ID;
        }

        @Override
        public String getLabel() {
            return CommonsCore.getResourceString(R.string.pay_avoir);
        }
    };

    private static final Selectable CB_CANCEL_PAY_METH = new Selectable() {
        @Override
        public long getId() {
            return CB_CANCEL_PAY_METH_ID;
        }

        @Override
        public String getLabel() {
            return CommonsCore.getResourceString(R.string.cb_cancellation);
        }
    };

    private static final Selectable CB_CREDIT_PAY_METH = new Selectable() {
        @Override
        public long getId() {
            return CB_CREDIT_PAY_METH_ID;
        }

        @Override
        public String getLabel() {
            return CommonsCore.getResourceString(R.string.cb_credit);
        }
    };

    /**
     * Gives the Context for every popup and activity launch, and receives the refresh calls after
     * a refund is recorded.
     */
    private RefundProcessorListener mInstrumentator;
    /**
     * True selects PopUpIngenicoCard and PopUpSylavexCard. False selects the portrait activities,
     * except in launchSylavexCredit.
     */
    private boolean mLandscapeMode;

    /**
     * Document being refunded. It is set by suggestRefundPayMeths and read by the activity-result
     * handlers, which get no document of their own.
     */
    private LMDocument document;

    public RefundProcessor(RefundProcessorListener instrumentator, boolean landscapeMode) {
        this.mInstrumentator = instrumentator;
        this.mLandscapeMode = landscapeMode;
    }


    /**
     * Entry point. Stores the document and offers cash every time. Card is offered when the
     * current seller may refund or cancel, and credit note when the client has a key. The movement
     * is passed on only to the card branch.
     */
    public void suggestRefundPayMeths(final LMDocument document, final LMBCaisseMouvement mouv) {
        this.document = document;
        RadioPopup popup = new RadioPopup(mInstrumentator.onContextRequested(), CommonsCore.getResourceString(R.string.histo_refund_suggestion));
        popup.addSelectableItem(ESP_PAY_METH);
        LMVendeur vendeur = ListVendeursHolder.getInstance().getCurrent();
        if (vendeur.canAdminDoRefund() || vendeur.canAdminDoAnnulation()) {
            popup.addSelectableItem(CB_PAY_METH);
        }
        // A credit note is saved against client.getKeyValue(), so this choice appears only for a
        // key of 0 or more.
        if(document.getClient().getKeyValue() > -1){
            popup.addSelectableItem(AVC_PAY_METH);
        }
        // Branches on the chosen id. An id outside these three does nothing.
        popup.setOnValidateListener(new RadioPopup.OnPopupValidatedListener() {
            @Override
            public void onChoiceDone(Selectable item) {
                if(item.getId() == ESP_PAY_METH_ID){
                    processEspRefund(document);
                } else if(item.getId() == CB_PAY_METH_ID) {
                    suggestRefundCb(document, mouv);
                } else if(item.getId() == AVC_PAY_METH_ID) {
                    processAvcRefund(document);
                }
            }
        });
        popup.show();
    }

    /* Remboursement */

    /* - Especes */

    private void processEspRefund(final LMDocument document) {
        // Prefilled with the document's TTC total from getTTCSumAmt(true). Unlike the card-credit
        // popup, this one is not locked with setEditable(false).
        ReglementAmountPopup popup = new ReglementAmountPopup(mInstrumentator.onContextRequested(), CommonsCore.getResourceString(R.string.header_popup_reglement_especes), document.getTTCSumAmt(true));
        popup.setOnValidateListener(new ReglementAmountPopup.OnPopupValidatedListener() {
            @Override
            public void onPopupValidated(BigDecimal amt) {
                validateRefundEsp(document, amt);
            }
        });
        // Attaches the popup to the Activity's android.R.id.content view. A context that is not an
        // Activity throws ClassCastException here.
        popup.show((ViewGroup) ((Activity) mInstrumentator.onContextRequested()).getWindow().getDecorView().findViewById(android.R.id.content));
    }

    /**
     * Records a cash refund. The amount is forced negative: 12.50 becomes -12.50, -3.00 stays as
     * it is, and 0 stays 0 because negating zero gives zero.
     */
    private void validateRefundEsp(LMDocument document, BigDecimal amt) {
        BigDecimal amt_neg;
        // abs().equals(amt) is true for zero and positive values. BigDecimal.equals also compares
        // scale, but abs returns the same scale, so both 5.0 and 5.00 pass.
        if(amt.abs().equals(amt)){
            amt_neg = amt.negate();
        } else {
            amt_neg = amt;
        }

        LMBPayMethAbs espPayMeth = new LMBRefund(amt_neg);
        // The order is: add the payment, save the document, run onDocumentValidated, queue the
        // event, notify. The payment must be in the list before the save so that the save includes
        // it.
        document.getPayments().addPayMeth(espPayMeth);
        LMBQueryExecutor.updateInActiveDatabase(document, false);
        espPayMeth.onDocumentValidated(document);

        // The reglement event is queued only when the active profile is an LMBProfile; other
        // profiles get the local save alone.
        RoverCashProfile profile = RoverCashConfig.Profiles.getActiveProfile();
        if(profile instanceof LMBProfile) {
            LMBNewReglement newReglement = new LMBNewReglement(document, espPayMeth);
            // The event carries the document together with its new payment, and MetaFront queues
            // it rather than saving it at once.
            LMBEvent newReglementEvent = new LMBEvent(LMBEvent.Type.CREATE, (LMBProfile) profile, newReglement);
            MetaFront.queueSaveOperation(newReglementEvent);
        }
        // Called with no models, so the listener learns only that new items exist.
        mInstrumentator.onNewItemsToDisplay();

        // The confirmation is posted even when no event was queued.
        RoverCashMessageService.getInstance().postInfo(CommonsCore.getResourceString(R.string.client_has_been_refund));
    }

    /* - Avoirs */
    private void processAvcRefund(final LMDocument document) {
        // Same TTC prefill as the cash popup.
        ReglementAmountPopup popup = new ReglementAmountPopup(mInstrumentator.onContextRequested(), CommonsCore.getResourceString(R.string.header_popup_reglement_avoir), document.getTTCSumAmt(true));

        popup.setOnValidateListener(new ReglementAmountPopup.OnPopupValidatedListener() {
            @Override
            public void onPopupValidated(BigDecimal amt) {
                validateRefundAvc(document, amt);
            }
        });
        popup.show((ViewGroup) ((Activity) mInstrumentator.onContextRequested()).getWindow().getDecorView().findViewById(android.R.id.content));
    }

    /**
     * Records a credit-note refund. An LMBClientAvoir row is saved first so that its generated id
     * can be attached to the LMBAvoir payment.
     */
    private void validateRefundAvc(LMDocument document, BigDecimal amt) {
        BigDecimal amt_neg;
        // Same sign rule as the cash refund: a positive amount is negated and a negative one is
        // kept.
        if(amt.abs().equals(amt)){
            amt_neg = amt.negate();
        } else {
            amt_neg = amt;
        }
        LMClient client = document.getClient();
        SimpleDateFormat formatter = LMBDateFormatters.getFormatterForRequest();
        Date currentDate = Calendar.getInstance().getTime();

        LMBClientAvoir avoir = new LMBClientAvoir();
        // The credit note is bound to the client and to the document being refunded.
        avoir.setData("id_client", client.getKeyValue());
        avoir.setData("id_doc", document.getKeyValue());
        avoir.setData("lib_piece", "");
        // Stored as a positive string with two decimals. An entered 12.345 gives amt_neg -12.345,
        // then abs 12.345, then HALF_UP 12.35, written by toPlainString as "12.35".
        avoir.setData("montant", amt_neg.abs().setScale(2, RoundingMode.HALF_UP).toPlainString());
        // A new credit note starts with statut "0" and an empty lib_piece.
        avoir.setData("statut", "0");
        // Stamped with the device's current time, in the request format from LMBDateFormatters.
        avoir.setData("date", formatter.format(currentDate));

        // The returned key becomes id_avoir, so the save has to complete before the payment is
        // built.
        long id_avoir = LMBQueryExecutor.saveInActiveDatabase(avoir);

        // The payment's extras hold only the credit-note id.
        HashMap<String, Object> extras = new HashMap<>(1);
        extras.put("id_avoir", id_avoir);

        LMBPayMethAbs avcPayMeth = new LMBAvoir(amt_neg, extras);

        // Same add, save, validate, queue and notify sequence as the cash refund.
        document.getPayments().addPayMeth(avcPayMeth);
        LMBQueryExecutor.updateInActiveDatabase(document, false);
        avcPayMeth.onDocumentValidated(document);

        RoverCashProfile profile = RoverCashConfig.Profiles.getActiveProfile();
        if(profile instanceof LMBProfile) {
            LMBNewReglement newReglement = new LMBNewReglement(document, avcPayMeth);
            LMBEvent newReglementEvent = new LMBEvent(LMBEvent.Type.CREATE, (LMBProfile) profile, newReglement);
            MetaFront.queueSaveOperation(newReglementEvent);
        }
        mInstrumentator.onNewItemsToDisplay();

        RoverCashMessageService.getInstance().postInfo(CommonsCore.getResourceString(R.string.client_has_been_refund));
    }

    /* - CB */
    private void suggestRefundCb(final LMDocument document, final LMBCaisseMouvement mouv) {
        // Card refunds need a current till whose tpe value is 1. With no till, or any other value,
        // only a message popup is shown.
        final LMBCaisse p_currentCaisse = ListCaissesHolder.getInstance().getCurrent();
        final RadioPopup popup;
        if(p_currentCaisse!=null && p_currentCaisse.getDataAsInt("tpe")==1){
            popup = new RadioPopup(mInstrumentator.onContextRequested(), CommonsCore.getResourceString(R.string.choose_refunc_cb_type));
            final SimpleDateFormat transacSdf = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss", Locale.FRANCE);

            LMVendeur vendeur = ListVendeursHolder.getInstance().getCurrent();
            // The card-credit choice is listed only for sellers allowed to refund.
            if (vendeur.canAdminDoRefund()) {
                popup.addSelectableItem(CB_CREDIT_PAY_METH);
            }

            popup.setOnValidateListener(new RadioPopup.OnPopupValidatedListener() {
                @Override
                public void onChoiceDone(Selectable item) {
                    // Only the card-credit id leads anywhere from this popup.
                    if (item.getId() == CB_CREDIT_PAY_METH_ID) {
                        processRefundCbCredit(document, mouv);
                    }
                }
            });
            popup.show();
        } else {
            MessagePopup popup1 = new MessagePopup(mInstrumentator.onContextRequested(), CommonsCore.getResourceString(R.string.cb_not_allowed_no_tpe));
            popup1.show();
        }
    }

    /**
     * Cancels an earlier card transaction. It checks which terminal type took the sale and sends
     * the request to that terminal, or lets the operator enter the amount by hand.
     */
    private void processRefundCbCancellation(LMDocument document, LMBCaisseMouvement mouv) {
        PaymentDevice paymentDevice = RoverCashConfig.TPV.getActivePaymentDevice();
        // The terminal type is read from infos_supp on the first entry of detail_reglements. On a
        // JSONException tpe_type stays 0, which matches neither device branch.
        JSONArray reglements = (JSONArray) document.getParams().get("detail_reglements");
        int tpe_type = 0;
        try{
            tpe_type = reglements.getJSONObject(0).getJSONObject("infos_supp").getInt("tpe_type");
        } catch(JSONException e){
            e.printStackTrace();
        }

        // With no active payment device, the amount popup is prefilled with the movement's
        // montant.
        if (paymentDevice == null) {
            ReglementAmountPopup popup = new ReglementAmountPopup(mInstrumentator.onContextRequested(), CommonsCore.getResourceString(R.string.header_popup_reglement_cb)+" : "+CommonsCore.getResourceString(R.string.cb_cancellation), mouv.getDataAsBigDecimal("montant"));
            popup.setOnValidateListener(new ReglementAmountPopup.OnPopupValidatedListener() {
                @Override
                public void onPopupValidated(BigDecimal amt) {
                    validateRefundCbCancellation(document, mouv, amt);
                }
            });
            popup.show((ViewGroup) ((Activity) mInstrumentator.onContextRequested()).getWindow().getDecorView().findViewById(android.R.id.content));
        } else if (paymentDevice instanceof SylavexDevice && tpe_type == 2) {
            prepareSylavexCancellation(mouv);
        } else if (paymentDevice instanceof IngenicoDevice && tpe_type == 1) {
            prepareIngenicoCancellation(mouv);
        } else {
            // Otherwise the message names the terminal the sale went through. tpeName stays empty
            // for a type other than 1 or 2.
            String tpeName="";
            switch (tpe_type){
                case 1:
                    tpeName = CommonsCore.getResourceString(R.string.ingenico);
                    break;
                case 2:
                    tpeName = CommonsCore.getResourceString(R.string.sylavex);
                    break;
            }
            MessagePopup mess = new MessagePopup(mInstrumentator.onContextRequested(), CommonsCore.getResourceString(R.string.transaction_avec_tpe_different1)+" "+tpeName+CommonsCore.getResourceString(R.string.transaction_avec_tpe_different2), CommonsCore.getResourceString(R.string.val));
            mess.show();
        }
    }

    private void processRefundCbCredit(LMDocument document, LMBCaisseMouvement mouv) {
        PaymentDevice paymentDevice = RoverCashConfig.TPV.getActivePaymentDevice();
        // With no device the amount is entered by hand. If the device is neither Sylavex nor
        // Ingenico, nothing happens.
        if (paymentDevice == null) {
            // Prefilled with the movement's montant, which becomes the credit amount.
            ReglementAmountPopup popup = new ReglementAmountPopup(mInstrumentator.onContextRequested(), CommonsCore.getResourceString(R.string.header_popup_reglement_cb)+" : "+CommonsCore.getResourceString(R.string.cb_credit), mouv.getDataAsBigDecimal("montant"));
            popup.setOnValidateListener(new ReglementAmountPopup.OnPopupValidatedListener() {
                @Override
                public void onPopupValidated(BigDecimal amt) {
                    validateRefundCbCredit(document, amt);
                }
            });
            popup.show((ViewGroup) ((Activity) mInstrumentator.onContextRequested()).getWindow().getDecorView().findViewById(android.R.id.content));
            // Locks the amount after showing, so the credit always equals the movement's montant.
            popup.setEditable(false);
        } else if (paymentDevice instanceof SylavexDevice) {
            prepareSylavexRefund(mouv);
        } else if (paymentDevice instanceof IngenicoDevice) {
            prepareIngenicoRefund(mouv);
        }
    }

    /**
     * Manual path: there is no terminal data, so the card payment gets no extras.
     */
    private void validateRefundCbCredit(LMDocument document, BigDecimal amt) {
        validateRefundCbCredit(document, amt, null);
    }

    /**
     * Shared by the manual path and both terminal success handlers, which pass their whole result
     * map as the payment's extras.
     */
    private void validateRefundCbCredit(LMDocument document, BigDecimal amt, HashMap<String, Object> cardExtras) {
        BigDecimal amt_neg;
        if(amt.abs().equals(amt)){
            amt_neg = amt.negate();
        } else {
            amt_neg = amt;
        }

        // Follows the same add, save, validate, queue and notify order as the cash refund; only
        // the payment type and the optional extras differ.
        LMBPayMethAbs cbPayMeth = new LMBCard(amt_neg);
        if(cardExtras != null) {
            cbPayMeth.setExtras(cardExtras);
        }
        document.getPayments().addPayMeth(cbPayMeth);
        LMBQueryExecutor.updateInActiveDatabase(document, false);
        cbPayMeth.onDocumentValidated(document);

        RoverCashProfile profile = RoverCashConfig.Profiles.getActiveProfile();
        if(profile instanceof LMBProfile) {
            LMBNewReglement newReglement = new LMBNewReglement(document, cbPayMeth);
            LMBEvent newReglementEvent = new LMBEvent(LMBEvent.Type.CREATE, (LMBProfile) profile, newReglement);
            MetaFront.queueSaveOperation(newReglementEvent);
        }
        mInstrumentator.onNewItemsToDisplay();

        RoverCashMessageService.getInstance().postInfo(CommonsCore.getResourceString(R.string.client_has_been_refund));
    }


    /**
     * Finds the document payment tied to this movement through getIdCaisseMove. The loop has no
     * break, so when several payments match, the last one is used.
     */
    private void validateRefundCbCancellation(LMDocument document, LMBCaisseMouvement mouv, BigDecimal amt) {
        BigDecimal amt_neg;

        if(amt.abs().equals(amt)){
            amt_neg = amt.negate();
        } else {
            amt_neg = amt;
        }

        List<LMBPayMethAbs> ventePayments = document.getPayments().getPaymentsList();
        int payMethIndexToUpdate = -1;
        for(int i = 0, count = ventePayments.size(); i < count; i++) {
            LMBPayMethAbs payMeth = ventePayments.get(i);
            if(payMeth.getIdCaisseMove() == mouv.getKeyValue()) {
                payMethIndexToUpdate = i;
            }
        }

        if(payMethIndexToUpdate != -1) {
            postValidateRefundCbCancellation(document, mouv, amt_neg, payMethIndexToUpdate, null);
        } else {
            // When no payment matches, an error is logged and nothing is changed.
            LMBLog.e("WTF", "Refund cancellation done but matching reglement for caisse mouv not found");
        }
    }

    /**
     * Applies a cancellation by lowering an existing payment instead of adding one, so amt_neg
     * must be negative. A 50.00 payment with -20.00 becomes 30.00, and the movement's montant
     * drops by the same 20.00.
     */
    private void postValidateRefundCbCancellation(LMDocument document, LMBCaisseMouvement mouv, BigDecimal amt_neg, int payMethIndexToUpdate, String extrasGie) {
        List<LMBPayMethAbs> ventePayments = document.getPayments().getPaymentsList();
        LMBPayMethAbs payMethToUpdate = ventePayments.get(payMethIndexToUpdate);
        BigDecimal oldPayMethAmount = payMethToUpdate.getAmount();
        BigDecimal newPayMethAmout = oldPayMethAmount.add(amt_neg).setScale(2, RoundingMode.HALF_UP);
        payMethToUpdate.setAmount(newPayMethAmout);
        // A non-blank extrasGie, which is the terminal's client ticket, is appended after a blank
        // line to any ticket already stored. If there is none, it is stored alone. A blank
        // extrasGie leaves the ticket untouched.
        Object ticketClient = payMethToUpdate.getExtras().get("ticket_client");
        if(ticketClient != null && StringUtils.isNotBlank(extrasGie)) {
            payMethToUpdate.getExtras().put("ticket_client", ticketClient.toString()+"\n\n"+extrasGie);
        } else if(StringUtils.isNotBlank(extrasGie)) {
            payMethToUpdate.getExtras().put("ticket_client", extrasGie);
        }
        // Writes the changed payment back into the list, and the list into the document's
        // payments, before the document is saved.
        ventePayments.set(payMethIndexToUpdate, payMethToUpdate);
        document.getPayments().setPaymentsList(ventePayments);
        LMBQueryExecutor.updateInActiveDatabase(document, false);

        BigDecimal oldMouvAmount = mouv.getDataAsBigDecimal("montant");
        // The movement is reduced with the same HALF_UP two-decimal rounding and saved on its own,
        // apart from the document.
        mouv.setData("montant", oldMouvAmount.add(amt_neg).setScale(2, RoundingMode.HALF_UP).toPlainString());
        LMBQueryExecutor.updateInActiveDatabase(mouv, false);

        RoverCashProfile profile = RoverCashConfig.Profiles.getActiveProfile();
        if(profile instanceof LMBProfile) {
            LMBNewReglement updatedReglement = new LMBNewReglement(document, payMethToUpdate);
            // Queued as an UPDATE of the changed payment, not as a new reglement.
            LMBEvent newReglementEvent = new LMBEvent(LMBEvent.Type.UPDATE, (LMBProfile) profile, updatedReglement);
            MetaFront.queueSaveOperation(newReglementEvent);
        }

        // onUpdatedItems rather than onNewItemsToDisplay, because no payment was added.
        mInstrumentator.onUpdatedItems();

        RoverCashMessageService.getInstance().postInfo(CommonsCore.getResourceString(R.string.client_has_been_refund));
    }

    /* - TPE */
    private void prepareSylavexCancellation(LMBCaisseMouvement mouv) {
        // Builds a Sylavex cancellation from the movement's infos_supp JSON: the amount comes from
        // ticket_operation_amt and the source from ticket_ticketnbr. If parsing throws, the amount
        // stays "0", the source stays empty and the request is still launched.
        String info_supp_str = mouv.getDataAsString("infos_supp");
        String cAmount = "0";
        String cCurrency = null;
        String cancellationSrc = "";
        try {
            JSONObject json = new JSONObjectParcelable(info_supp_str);
            cAmount = json.getString("ticket_operation_amt");
            cCurrency = null;
            cancellationSrc = json.getString("ticket_ticketnbr");
        } catch (JSONException e) {
            LMBLog.exception("Exception", e.getMessage(), e);
        }

        launchSylavexCancellation(cAmount, cCurrency, String.valueOf(System.currentTimeMillis()), cancellationSrc);
    }

    private void prepareIngenicoCancellation(LMBCaisseMouvement mouv) {
        // Reads the Ingenico fields in order. A missing key throws JSONException, so the fields
        // read before it keep their values and later ones keep their defaults. Without
        // ticket_udata1, for example, amount, currency and ticket number are set while udata1 and
        // udata2 stay empty.
        String info_supp_str = mouv.getDataAsString("infos_supp");
        String cAmount = "0";
        String cCurrency = null;
        String cTicketNbr = "";
        String cUdata1 = "";
        String cUdata2 = "";
        try {
            JSONObject json = new JSONObjectParcelable(info_supp_str);
            cAmount = json.getString("ticket_operation_amt");
            cCurrency = json.getString("ticket_currency");
            cTicketNbr = json.getString("ticket_ticketnbr");
            cUdata1 = json.getString("ticket_udata1");
            // udata2 is the current time in milliseconds, as text.
            cUdata2 = System.currentTimeMillis() + "";
        } catch (JSONException e) {
            LMBLog.exception("Exception", e.getMessage(), e);
        }

        launchIngenicoCancellation(cAmount, cCurrency, cTicketNbr, cUdata1, cUdata2);
    }

    private void launchSylavexCancellation(final String cAmount, final String cCurrency, final String cTicketNbr, final String cancellationSrc) {
        // Asks for confirmation first; the terminal activity starts only from the validate
        // listener.
        MessagePopup popup = new MessagePopup(mInstrumentator.onContextRequested(), CommonsCore.getResourceString(R.string.suggest_cancellation), CommonsCore.getResourceString(R.string.suggest_cancellation_ok));
        popup.setOnValidateListener(new MessagePopup.OnMessagePopupValidatedListener() {
            @Override
            public void onValidated() {
                Class activity;
                if (mLandscapeMode) {
                    activity = PopUpSylavexCard.class;
                } else {
                    activity = PopUpSylavexCardPortrait.class;
                }
                Intent intent = new Intent(mInstrumentator.onContextRequested(), activity);
                Bundle bundle = new Bundle();
                HashMap<String, Object> params = new HashMap<>(6);
                // The request code is also placed inside the Serializable map sent under
                // sylavex_request_params, along with the code passed to startActivityForResult.
                params.put("requestCode", 95);
                params.put("sylavex_amount", cAmount);
                params.put("sylavex_currency", cCurrency);
                params.put("sylavex_ticketnbr", null);
                params.put("sylavex_cancellation_src", cancellationSrc);
                bundle.putSerializable("sylavex_request_params", params);
                intent.putExtras(bundle);
                ((Activity) mInstrumentator.onContextRequested()).startActivityForResult(intent, 95);
            }
        });
        popup.show();
    }

    private void launchIngenicoCancellation(final String cAmount, final String cCurrency, final String cTicketNbr, final String cUdata1, final String cUdata2) {
        // Ingenico counterpart using request code 9. Its map travels under jc3_params and includes
        // both udata fields.
        MessagePopup popup = new MessagePopup(mInstrumentator.onContextRequested(), CommonsCore.getResourceString(R.string.suggest_cancellation), CommonsCore.getResourceString(R.string.suggest_cancellation_ok));
        popup.setOnValidateListener(new MessagePopup.OnMessagePopupValidatedListener() {
            @Override
            public void onValidated() {
                Class activity;
                if (mLandscapeMode) {
                    activity = PopUpIngenicoCard.class;
                } else {
                    activity = PopUpPayCardPortrait.class;
                }
                Intent intent = new Intent(mInstrumentator.onContextRequested(), activity);
                Bundle bundle = new Bundle();
                HashMap<String, Object> params = new HashMap<>(6);
                params.put("requestCode", 9);
                params.put("jc3_amount", cAmount);
                params.put("jc3_currency", cCurrency);
                params.put("jc3_ticketnbr", cTicketNbr);
                params.put("jc3_udata1", cUdata1);
                params.put("jc3_udata2", cUdata2);
                bundle.putSerializable("jc3_params", params);
                intent.putExtras(bundle);
                ((Activity) mInstrumentator.onContextRequested()).startActivityForResult(intent, 9);
            }
        });
        popup.show();
    }

    private void prepareIngenicoRefund(LMBCaisseMouvement mouv) {
        // The movement's montant is sent to the terminal unchanged, as a string.
        String cAmount = mouv.getDataAsString("montant");
        // For Ingenico the ticket number is the movement's id_doc. For Sylavex it is the current
        // time in milliseconds.
        String cTicketNbr = mouv.getDataAsString("id_doc");
        launchIngenicoRefund(cAmount, cTicketNbr);
    }

    private void prepareSylavexRefund(LMBCaisseMouvement mouv) {
        String cAmount = mouv.getDataAsString("montant");
        String cTicketNbr = String.valueOf(System.currentTimeMillis());
        launchSylavexRefund(cAmount, cTicketNbr);
    }

    private void launchSylavexRefund(final String cAmount, final String cTicketNbr) {
        // Confirmation before a Sylavex credit; launchSylavexCredit runs only from the validate
        // listener.
        MessagePopup popup = new MessagePopup(mInstrumentator.onContextRequested(), CommonsCore.getResourceString(R.string.suggest_refund), CommonsCore.getResourceString(R.string.suggest_cancellation_ok));
        popup.setOnValidateListener(new MessagePopup.OnMessagePopupValidatedListener() {
            @Override
            public void onValidated() {
                launchSylavexCredit(cAmount, cTicketNbr);
            }
        });
        popup.show();
    }

    private void launchIngenicoRefund(final String cAmount, final String cTicketNbr) {
        // Confirmation before an Ingenico credit; launchIngenicoCredit runs only from the validate
        // listener.
        MessagePopup popup = new MessagePopup(mInstrumentator.onContextRequested(), CommonsCore.getResourceString(R.string.suggest_refund), CommonsCore.getResourceString(R.string.suggest_cancellation_ok));
        popup.setOnValidateListener(new MessagePopup.OnMessagePopupValidatedListener() {
            @Override
            public void onValidated() {
                launchIngenicoCredit(cAmount, cTicketNbr);
            }
        });
        popup.show();
    }

    /**
     * Starts the Sylavex activity with request code 75, with null currency and ticket number and
     * an empty cancellation source.
     */
    private void launchSylavexCredit(String cAmount, String cTicketNbr) {
        Class activity;
        if (mLandscapeMode) {
            activity = PopUpSylavexCard.class;
        } else {
            activity = PopUpSylavexCard.class;
        }
        Intent intent = new Intent(mInstrumentator.onContextRequested(), activity);
        Bundle bundle = new Bundle();
        HashMap<String, Object> params = new HashMap<>(5);
        params.put("requestCode", 75);
        params.put("sylavex_amount", cAmount);
        params.put("sylavex_currency", null);
        params.put("sylavex_ticketnbr", null);
        params.put("sylavex_cancellation_src", "");
        bundle.putSerializable("sylavex_request_params", params);
        intent.putExtras(bundle);
        ((Activity) mInstrumentator.onContextRequested()).startActivityForResult(intent, 75);
    }

    /**
     * Starts the Ingenico activity with request code 7. The ticket number comes from
     * prepareIngenicoRefund, and udata1 holds the current time as a Long, not a String.
     */
    private void launchIngenicoCredit(String cAmount, String cTicketNbr) {
        Class activity;
        if (mLandscapeMode) {
            activity = PopUpIngenicoCard.class;
        } else {
            activity = PopUpPayCardPortrait.class;
        }
        Intent intent = new Intent(mInstrumentator.onContextRequested(), activity);
        Bundle bundle = new Bundle();
        HashMap<String, Object> params = new HashMap<>(6);
        params.put("requestCode", 7);
        params.put("jc3_amount", cAmount);
        params.put("jc3_currency", null);
        params.put("jc3_ticketnbr", cTicketNbr);
        params.put("jc3_udata1", System.currentTimeMillis());
        params.put("jc3_udata2", null);
        bundle.putSerializable("jc3_params", params);
        intent.putExtras(bundle);
        ((Activity) mInstrumentator.onContextRequested()).startActivityForResult(intent, 7);
    }

    /**
     * Must be called from the host activity's onActivityResult. Returns true when the result
     * belonged to a refund request and was handled. An unknown request code, an unknown result
     * code, or a null Intent with a non-OK code returns false, so the host can route the result
     * elsewhere. For example, request 95 with result 915 goes to handleSylavexCancellationOkay.
     */
    public boolean dispatchOnActivityResult(int requestCode, int resultCode, Intent data) {
        // 9 / 95 : annulation Ingenico / Sylavex, 7 / 75 : crédit Ingenico / Sylavex
        if(requestCode == 9 || requestCode == 95) {
            // Activity.RESULT_OK is reported as an aborted transaction. Outcomes arrive as custom
            // codes: 91 and 90 for Ingenico success and failure, 915 and 905 for Sylavex.
            if(resultCode == Activity.RESULT_OK) {
                showTransactionAborted();
                return true;
            } else if(resultCode == 91 && data != null){
                handleIngenicoCancellationOkay(data);
                return true;
            } else if(resultCode == 90 && data != null) {
                handleIngenicoCancellationFail(data);
                return true;
            } else if (resultCode == 915 && data != null) {
                handleSylavexCancellationOkay(data);
                return true;
            } else if (resultCode == 905 && data != null) {
                handleSylavexCancellationFail(data);
                return true;
            }
        } else if(requestCode == 7 || requestCode == 75) {
            // For credits the codes are 71 and 70 for Ingenico, 715 and 705 for Sylavex. As with
            // cancellations, the handler is picked by result code alone.
            if(resultCode == Activity.RESULT_OK) {
                showTransactionAborted();
                return true;
            } else if(resultCode == 71 && data != null){
                handleIngenicoCreditOkay(data);
                return true;
            } else if(resultCode == 70 && data != null) {
                handleIngenicoCreditFail(data);
                return true;
            } else if (resultCode == 715 && data != null) {
                handleSylavexCreditOkay(data);
                return true;
            } else if (resultCode == 705 && data != null) {
                handleSylavexCreditFail(data);
                return true;
            }
        }

        return false;
    }

    private void showTransactionAborted() {
        // The same aborted message serves both terminals.
        RoverCashMessageService.getInstance().postInfo(CommonsCore.getResourceString(R.string.ingenico_transac_aborted));
    }

    /**
     * Prints the terminal's client ticket, then tells the operator the refund did not go through.
     * The message comes right after printing, or after the no-printer popup is validated or
     * closed.
     */
    private void handleIngenicoCreditFail(Intent data) {
        HashMap<String, Object> ingenicoResult = IngenicoUtils.cbTransactionResultToMap(data, 70);
        final String amount = String.valueOf(ingenicoResult.get("ticket_operation_amt"));
        String ticket_client = String.valueOf(ingenicoResult.get("ticket_client"));
        // The failure message is shown only from these callbacks. When ticket_client is blank or
        // no printer is configured, tryPrintGIEs never calls them.
        tryPrintGIEs(ticket_client, amount, new SimplePrinterCallback() {

            @Override
            public void onPrinterNotConnected(Context context, PrinterService service, final AbstractPrinter printer) {
                final MessagePopup popup = new MessagePopup(mInstrumentator.onContextRequested(), CommonsCore.getResourceString(R.string.no_printer_found_lt));
                popup.setOnValidateListener(new MessagePopup.OnMessagePopupValidatedListener() {
                    @Override
                    public void onValidated() {
                        final MessagePopup popup = new MessagePopup(mInstrumentator.onContextRequested(), CommonsCore.getResourceString(R.string.refund_not_ok), CommonsCore.getResourceString(R.string.go_on));
                        popup.show();
                    }
                });
                popup.setOnCloseListener(new MessagePopup.OnMessagePopupCloseListener() {
                    @Override
                    public void onClose() {
                        final MessagePopup popup = new MessagePopup(mInstrumentator.onContextRequested(), CommonsCore.getResourceString(R.string.refund_not_ok), CommonsCore.getResourceString(R.string.go_on));
                        popup.show();
                    }
                });
                popup.show();
            }

            @Override
            public void onPrintingAllFinished(Context context, PrinterService service, AbstractPrinter printer) {
                final MessagePopup popup = new MessagePopup(mInstrumentator.onContextRequested(), CommonsCore.getResourceString(R.string.refund_not_ok), CommonsCore.getResourceString(R.string.go_on));
                popup.show();
            }
        });
    }

    /**
     * Prints the client ticket and records the credit on the stored document through
     * validateRefundCbCredit. The whole Ingenico result map becomes the card payment's extras.
     */
    private void handleIngenicoCreditOkay(Intent data) {
        HashMap<String, Object> ingenicoResult = IngenicoUtils.cbTransactionResultToMap(data, 71);
        String amount = String.valueOf(ingenicoResult.get("ticket_operation_amt"));
        String ticket_client = String.valueOf(ingenicoResult.get("ticket_client"));

        tryPrintGIEs(ticket_client, amount);
        // ticket_operation_amt must parse as a decimal. A missing value turns into "null" through
        // String.valueOf, and new BigDecimal rejects that with NumberFormatException.
        BigDecimal amt = new BigDecimal(amount);
        if (amt.abs().equals(amt)) {
            amt = amt.negate();
        }
        validateRefundCbCredit(document, amt, ingenicoResult);
    }

    /**
     * Cancellation counterpart of handleIngenicoCreditFail. It prints the ticket, then shows the
     * cancellation-not-ok message after printing, or once the no-printer popup is closed or
     * validated.
     */
    private void handleIngenicoCancellationFail(Intent data) {
        HashMap<String, Object> ingenicoResult = IngenicoUtils.cbTransactionResultToMap(data, 90);
        String amount = String.valueOf(ingenicoResult.get("ticket_operation_amt"));
        String ticket_client = String.valueOf(ingenicoResult.get("ticket_client"));
        tryPrintGIEs(ticket_client, amount, new SimplePrinterCallback() {

            @Override
            public void onPrinterNotConnected(Context context, PrinterService service, final AbstractPrinter printer) {
                final MessagePopup popup = new MessagePopup(mInstrumentator.onContextRequested(), CommonsCore.getResourceString(R.string.no_printer_found_lt));
                popup.setOnCloseListener(new MessagePopup.OnMessagePopupCloseListener() {
                    @Override
                    public void onClose() {
                        final MessagePopup popup = new MessagePopup(mInstrumentator.onContextRequested(), CommonsCore.getResourceString(R.string.cancellation_not_ok_lt), CommonsCore.getResourceString(R.string.go_on));
                        popup.show();
                    }
                });
                popup.setOnValidateListener(new MessagePopup.OnMessagePopupValidatedListener() {
                    @Override
                    public void onValidated() {
                        final MessagePopup popup = new MessagePopup(mInstrumentator.onContextRequested(), CommonsCore.getResourceString(R.string.cancellation_not_ok_lt), CommonsCore.getResourceString(R.string.go_on));
                        popup.show();
                    }

                });
                popup.show();
            }

            @Override
            public void onPrintingAllFinished(Context context, PrinterService service, AbstractPrinter printer) {
                final MessagePopup popup = new MessagePopup(mInstrumentator.onContextRequested(), CommonsCore.getResourceString(R.string.cancellation_not_ok_lt), CommonsCore.getResourceString(R.string.go_on));
                popup.show();
            }
        });
    }

    /**
     * Confirms an Ingenico cancellation. The returned ticket_udata1 identifies the original debit.
     * The first LMCard payment with the same ticket_udata1 gets this cancellation's JSON detail
     * under ticket_udata2. Its till movement is then loaded so that both amounts can be lowered.
     */
    private void handleIngenicoCancellationOkay(Intent data) {
        HashMap<String, Object> ingenicoResult = IngenicoUtils.cbTransactionResultToMap(data, 91);
        String amount = String.valueOf(ingenicoResult.get("ticket_operation_amt"));
        String ticket_client = String.valueOf(ingenicoResult.get("ticket_client"));
        String udata1 = String.valueOf(ingenicoResult.get("ticket_udata1"));

        tryPrintGIEs(ticket_client, amount);
        BigDecimal amt = new BigDecimal(amount);
        if (amt.abs().equals(amt)) {
            amt = amt.negate();
        }
        // This card is built only to produce the JSON detail; it is never added to the document.
        LMBCard card = new LMBCard(amt);
        card.setExtras(ingenicoResult);

        List<LMBPayMethAbs> paymentList = document.getPayments().getPaymentsList();
        int size = paymentList.size();
        int debitToBeFlaggedIndex = -1;
        for(int i = 0; i < size; i++) {
            LMBPayMeth payMeth = paymentList.get(i);
            if(payMeth instanceof LMCard) {
                String udataToFind = String.valueOf(payMeth.getExtras().get("ticket_udata1"));
                if(StringUtils.equals(udata1, udataToFind)) {
                    // Writes into the matched payment's extras before the movement lookup. The
                    // document is saved later, in postValidateRefundCbCancellation.
                    payMeth.getExtras().put("ticket_udata2", card.toJSONDetail());
                    debitToBeFlaggedIndex = i;
                    break;
                }
            }
        }
        // When no card payment matches, nothing is recorded, although the ticket has already been
        // printed.
        if(debitToBeFlaggedIndex != -1) {
            final int finalDebitToBeFlaggedIndex = debitToBeFlaggedIndex;
            final BigDecimal finalAmt = amt;
            // The amounts change inside the callback, which receives the movement looked up by the
            // matched payment's idCaisseMove. ticket_client is passed along so it is appended to
            // that payment's ticket.
            MetaFront.getById(new LMBRequestOneCallback<LMBCaisseMouvement>() {
                @Override
                public void callback(LMBCaisseMouvement mouv) {
                    postValidateRefundCbCancellation(document, mouv, finalAmt, finalDebitToBeFlaggedIndex, ticket_client);
                }
            }, LMBCaisseMouvement.class, paymentList.get(debitToBeFlaggedIndex).getIdCaisseMove());
        }
    }

    /**
     * Sylavex counterpart of the Ingenico confirmation. The original debit is matched on the
     * cancellation source returned in ticket_udata1.
     */
    private void handleSylavexCancellationOkay(Intent data) {
        HashMap<String, Object> sylavexResult = SylavexUtils.cbTransactionResultToMap(data, 915);
        String amount = String.valueOf(sylavexResult.get("ticket_operation_amt"));
        String ticket_client = String.valueOf(sylavexResult.get("ticket_client"));
        String cancellationSrc = String.valueOf(sylavexResult.get("ticket_udata1"));

        tryPrintGIEs(ticket_client, amount);
        BigDecimal amt = new BigDecimal(amount);
        if (amt.abs().equals(amt)) {
            amt = amt.negate();
        }
        LMBCard card = new LMBCard(amt);
        card.setExtras(sylavexResult);

        List<LMBPayMethAbs> paymentList = document.getPayments().getPaymentsList();
        int size = paymentList.size();
        int debitToBeFlaggedIndex = -1;
        for(int i = 0; i < size; i++) {
            LMBPayMeth payMeth = paymentList.get(i);
            if(payMeth instanceof LMCard) {
                String udataToFind = String.valueOf(payMeth.getExtras().get("ticket_udata1"));
                // A payment without ticket_udata1 reads as "null" through String.valueOf and is
                // turned into "", so it matches when the returned source is empty.
                if(udataToFind.equals("null")) {
                    udataToFind = "";
                }
                if(StringUtils.equals(cancellationSrc, udataToFind)) {
                    payMeth.getExtras().put("ticket_udata2", card.toJSONDetail());
                    debitToBeFlaggedIndex = i;
                    break;
                }
            }
        }
        if(debitToBeFlaggedIndex != -1) {
            final int finalDebitToBeFlaggedIndex = debitToBeFlaggedIndex;
            final BigDecimal finalAmt = amt;
            // Same lookup as the Ingenico path: the movement is fetched by the matched payment's
            // idCaisseMove, then both amounts are lowered.
            MetaFront.getById(new LMBRequestOneCallback<LMBCaisseMouvement>() {
                @Override
                public void callback(LMBCaisseMouvement mouv) {
                    postValidateRefundCbCancellation(document, mouv, finalAmt, finalDebitToBeFlaggedIndex, ticket_client);
                }
            }, LMBCaisseMouvement.class, paymentList.get(debitToBeFlaggedIndex).getIdCaisseMove());
        }
    }

    /**
     * Sylavex cancellation failure: it prints the ticket, then shows the cancellation-not-ok
     * message along the same popup paths as the Ingenico handler.
     */
    private void handleSylavexCancellationFail(Intent data) {
        HashMap<String, Object> sylavexResult = SylavexUtils.cbTransactionResultToMap(data, 905);
        String amount = String.valueOf(sylavexResult.get("ticket_operation_amt"));
        String ticket_client = String.valueOf(sylavexResult.get("ticket_client"));
        tryPrintGIEs(ticket_client, amount, new SimplePrinterCallback() {

            @Override
            public void onPrinterNotConnected(Context context, PrinterService service, final AbstractPrinter printer) {
                final MessagePopup popup = new MessagePopup(mInstrumentator.onContextRequested(), CommonsCore.getResourceString(R.string.no_printer_found_lt));
                popup.setOnCloseListener(new MessagePopup.OnMessagePopupCloseListener() {
                    @Override
                    public void onClose() {
                        final MessagePopup popup = new MessagePopup(mInstrumentator.onContextRequested(), CommonsCore.getResourceString(R.string.cancellation_not_ok_lt), CommonsCore.getResourceString(R.string.go_on));
                        popup.show();
                    }
                });
                popup.setOnValidateListener(new MessagePopup.OnMessagePopupValidatedListener() {
                    @Override
                    public void onValidated() {
                        final MessagePopup popup = new MessagePopup(mInstrumentator.onContextRequested(), CommonsCore.getResourceString(R.string.cancellation_not_ok_lt), CommonsCore.getResourceString(R.string.go_on));
                        popup.show();
                    }

                });
                popup.show();
            }

            @Override
            public void onPrintingAllFinished(Context context, PrinterService service, AbstractPrinter printer) {
                final MessagePopup popup = new MessagePopup(mInstrumentator.onContextRequested(), CommonsCore.getResourceString(R.string.cancellation_not_ok_lt), CommonsCore.getResourceString(R.string.go_on));
                popup.show();
            }
        });
    }

    /**
     * Sylavex counterpart of handleIngenicoCreditOkay. The Sylavex result map becomes the card
     * payment's extras.
     */
    private void handleSylavexCreditOkay(Intent data) {
        HashMap<String, Object> sylavexResult = SylavexUtils.cbTransactionResultToMap(data, 715);
        String amount = String.valueOf(sylavexResult.get("ticket_operation_amt"));
        String ticket_client = String.valueOf(sylavexResult.get("ticket_client"));

        tryPrintGIEs(ticket_client, amount);
        BigDecimal amt = new BigDecimal(amount);
        if (amt.abs().equals(amt)) {
            amt = amt.negate();
        }
        validateRefundCbCredit(document, amt, sylavexResult);
    }

    /**
     * Sylavex credit failure: it prints the ticket, then shows the refund-not-ok message after
     * printing, or once the no-printer popup is validated or closed.
     */
    private void handleSylavexCreditFail(Intent data) {
        HashMap<String, Object> sylavexResult = SylavexUtils.cbTransactionResultToMap(data, 705);
        final String amount = String.valueOf(sylavexResult.get("ticket_operation_amt"));
        String ticket_client = String.valueOf(sylavexResult.get("ticket_client"));
        tryPrintGIEs(ticket_client, amount, new SimplePrinterCallback() {

            @Override
            public void onPrinterNotConnected(Context context, PrinterService service, final AbstractPrinter printer) {
                final MessagePopup popup = new MessagePopup(mInstrumentator.onContextRequested(), CommonsCore.getResourceString(R.string.no_printer_found_lt));
                popup.setOnValidateListener(new MessagePopup.OnMessagePopupValidatedListener() {
                    @Override
                    public void onValidated() {
                        MessagePopup popup = new MessagePopup(mInstrumentator.onContextRequested(), CommonsCore.getResourceString(R.string.refund_not_ok), CommonsCore.getResourceString(R.string.go_on));
                        popup.show();
                    }
                });
                popup.setOnCloseListener(new MessagePopup.OnMessagePopupCloseListener() {
                    @Override
                    public void onClose() {
                        MessagePopup popup = new MessagePopup(mInstrumentator.onContextRequested(), CommonsCore.getResourceString(R.string.refund_not_ok), CommonsCore.getResourceString(R.string.go_on));
                        popup.show();
                    }
                });
                popup.show();
            }

            @Override
            public void onPrintingAllFinished(Context context, PrinterService service, AbstractPrinter printer) {
                MessagePopup popup = new MessagePopup(mInstrumentator.onContextRequested(), CommonsCore.getResourceString(R.string.refund_not_ok), CommonsCore.getResourceString(R.string.go_on));
                popup.show();
            }
        });
    }

    /* Print */
    private void tryPrintGIEs(String ticket_client, String amount) {
        tryPrintGIEs(ticket_client, amount, new SimplePrinterCallback());
    }

    /**
     * Queues one ticket titled with the amount, such as "client (montant 12.50)", and sends it to
     * the active printer. A blank ticket_client prints nothing and calls no callback. With no
     * printer configured, an info message is posted and the callback is skipped.
     */
    private void tryPrintGIEs(String ticket_client, String amount, PrinterCallback callback) {
        if (StringUtils.isNotBlank(ticket_client)) {
            LMBPrinterQueue ticketPrinter = new LMBPrinterQueue();
            ticketPrinter.queueTicket(new TicketWrapper("client (montant " + amount + ")", ticket_client));

            AbstractPrinter printer = RoverCashConfig.Printer.getActivePrinterDevice();
            if (printer != null) {
                printer.print(mInstrumentator.onContextRequested(), ticketPrinter, callback);
            } else {
                RoverCashMessageService.getInstance().postInfo(CommonsCore.getResourceString(R.string.no_printer_added));
            }
        }
    }

}
