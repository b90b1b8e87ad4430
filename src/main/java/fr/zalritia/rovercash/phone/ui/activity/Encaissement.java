/*
 * Drives the checkout of the current sale on the phone: it shows the payment buttons that fit the
 * sale's payment state, gathers payments through dialogs or child activities, and then closes the
 * sale. Every payment change adds to or removes from `vente.getPayments()` and is followed by the
 * same three calls: `requestMenuUpdate`, `requestFooterUpdate` and `refreshGridOfPayMeths`.
 * Closing the sale is a chain in which each step calls the next: `askTicketForVente`, then
 * `preVenteValidation`, which may detour through the mail popup or the related-client suggestion,
 * then `printVenteItems`, `registerClientAchats`, `validateVente` and `restartWorkflow`. All of
 * these share the `vente` field, the `ticketPrinter` queue and the `documentWrapper` of the last
 * queued ticket.
 */
package fr.zalritia.rovercash.phone.ui.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.database.LMBQueryExecutor;
import fr.zalritia.core.database.MetaFront;
import fr.zalritia.core.database.callback.LMBRequestListCallback;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.holder.ListCaissesHolder;
import fr.zalritia.core.holder.ListVentesHolder;
import fr.zalritia.core.internal.RoverCashMessageService;
import fr.zalritia.core.model.LMBArticle;
import fr.zalritia.core.model.LMBCaisse;
import fr.zalritia.core.model.LMBClient;
import fr.zalritia.core.model.LMBClientAchat;
import fr.zalritia.core.model.LMBClientAvoir;
import fr.zalritia.core.model.LMBEvent;
import fr.zalritia.core.model.LMBPayments;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.core.model.payment.LMBAvoir;
import fr.zalritia.core.model.payment.LMBFidelity;
import fr.zalritia.core.model.payment.LMBCard;
import fr.zalritia.core.model.payment.LMBCheq;
import fr.zalritia.core.model.payment.LMBClientAcc;
import fr.zalritia.core.model.payment.LMBEspeces;
import fr.zalritia.core.printer.AbstractPrinter;
import fr.zalritia.core.printer.DocumentWrapper;
import fr.zalritia.core.printer.LMBPrinterQueue;
import fr.zalritia.core.printer.callback.SimplePrinterCallback;
import fr.zalritia.core.ui.Checkable;
import fr.zalritia.core.ui.Selectable;
import fr.zalritia.core.ui.utils.KeyboardUtils;
import fr.zalritia.core.ui.utils.UiUtils;
import fr.zalritia.datas.LMBLog;
import fr.zalritia.datas.compta.Maths;
import fr.zalritia.datas.display.DisplayUtils;
import fr.zalritia.datas.holder.ListClientsHolder;
import fr.zalritia.datas.holder.ListVendeursHolder;
import fr.zalritia.datas.json.parcelable.JSONArrayParcelable;
import fr.zalritia.datas.model.LMArticle;
import fr.zalritia.datas.model.LMClient;
import fr.zalritia.datas.model.LMPayments;
import fr.zalritia.datas.model.LMTaxe;
import fr.zalritia.datas.model.document.LMBDocLine;
import fr.zalritia.datas.model.document.LMBDocLineStandard;
import fr.zalritia.datas.model.payment.LMBPayMeth;
import fr.zalritia.datas.model.payment.LMBPayMethAbs;
import fr.zalritia.datas.profile.LMBProfile;
import fr.zalritia.datas.profile.RoverCashProfile;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.phone.ui.action.UserAction;
import fr.zalritia.rovercash.tablet.ui.popup.CheckPopup;
import fr.zalritia.rovercash.tablet.ui.popup.MessagePopup;
import fr.zalritia.rovercash.tablet.ui.popup.PopUpMultiMail;
import fr.zalritia.rovercash.tablet.ui.popup.PopUpPayCardPortrait;
import fr.zalritia.rovercash.tablet.ui.popup.RadioPopup;
import fr.zalritia.rovercash.tablet.ui.popup.ToastPopup;
import fr.zalritia.rovercash.tablet.ui.popup.TrackingPopup;
import fr.zalritia.rovercash.tablet.ui.popup.TrackingPopupLine;
import fr.zalritia.rovercash.tablet.ui.popup.TrackingPopupLink;
import fr.zalritia.rovercash.tablet.ui.popup.YesNoPopup;

import java.lang.reflect.Constructor;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Nearly every method dereferences the `vente` field, so `manageBundle` must have set it before
 * `getContentView` builds the screen.
 */
public class Encaissement extends LMBPhoneActivity {

    /**
     * Request code for `PopUpMultiMail`; `onActivityResult` takes its answer only when the result
     * code is 5 and data is present.
     */
    private static final int REQUEST_CODE_MULTI_MAIL = 25;
    /**
     * Ids of the three receipt choices offered by `askTicketForVente`; its `CheckPopup` callback
     * dispatches on them.
     */
    private static final long ETICKET_ID = 1, TICKET_ID = 2, FACTURE_ID = 3;
    /**
     * Request codes for the credit-note and loyalty pickers. The card terminal uses the literal
     * codes 10 and 7, which do not clash with these.
     */
    private static final int REQUEST_PAY_AVOIR = 149;
    private static final int REQUEST_PAY_FIDELITY = 693 ;

    /**
     * The sale being cashed. `validateVente` puts a fresh sale in `ListVentesHolder`, but this
     * field still points at the closed sale until the activity is cleared by `restartWorkflow`.
     */
    private LMBVente vente;
    /**
     * The ticket last queued on `ticketPrinter`. It is kept so that validating again first
     * unqueues it, and only one ticket per sale stays in the queue.
     */
    private DocumentWrapper documentWrapper;
    /**
     * Created in `getContentView` and filled by `askTicketForVente`; `printVenteItems` hands it to
     * the active printer.
     */
    private LMBPrinterQueue ticketPrinter;

    /**
     * Open credit notes found for the sale's client. `reloadAvoirsClient` replaces the list and
     * `hideAvoirsClient` empties it; here only its size reaches the screen.
     */
    private List<LMBClientAvoir> avoirs = new ArrayList<>(0);

    /**
     * Rows of the payment grid, shown or hidden as a whole by `refreshGridOfPayMeths`.
     */
    private View containerRendu;
    private View containerEspcb;
    private View containerChgi;
    private View containerAccfid;

    /**
     * Payment buttons. Their visibility depends on the payment state, and `initListeners` binds
     * each one to its dialog or activity.
     */
    private View renduMonnaie;
    private View renduAvoir;
    private View especes;
    private View card;
    private View cheq;
    private View gift;
    private View account;
    private View fidelity;
    private View avoir;
    /**
     * Shows how many open credit notes the client has; it is kept in step with `avoirs`.
     */
    private TextView avoirNb;

    @Override
    protected void manageBundle(Bundle bundle) {
        // The sale comes from the shared holder, not from the bundle, which is not read here.
        vente = ListVentesHolder.getInstance().getCurrentVente();
    }

    /**
     * The e-ticket choice. Its default tick is read from a configuration variable through a new
     * `MappingManager` on each call.
     */
    private static final Checkable ETICKET = new Checkable() {
        @Override
        public boolean isCheckedByDefault() {
            MappingManager mappingManager = new MappingManager();
            return mappingManager.getVariableValue(RoverCashConfig.Variables.CAISSE_ETICKET_ACTIVE);
        }

        @Override
        public String getLabel() {
            return CommonsCore.getResourceString(R.string.justi_eticket);
        }

        @Override
        public long getId() {
            return ETICKET_ID;
        }
    };

    /**
     * The printed ticket choice. When it is ticked, `askTicketForVente` queues a `DocumentWrapper`
     * for printing.
     */
    private static final Checkable TICKET = new Checkable() {
        @Override
        public boolean isCheckedByDefault() {
            MappingManager mappingManager = new MappingManager();
            return mappingManager.getVariableValue(RoverCashConfig.Variables.CAISSE_TICKET_ACTIVE);
        }

        @Override
        public String getLabel() {
            return CommonsCore.getResourceString(R.string.justi_ticket);
        }

        @Override
        public long getId() {
            return TICKET_ID;
        }
    };

    /**
     * The invoice choice. When it is ticked, the sale gets `facture`=1, which makes
     * `preVenteValidation` ask for mail addresses.
     */
    private static final Checkable FACTURE = new Checkable() {
        @Override
        public boolean isCheckedByDefault() {
            MappingManager mappingManager = new MappingManager();
            return mappingManager.getVariableValue(RoverCashConfig.Variables.CAISSE_FACTURE_ACTIVE);
        }

        @Override
        public String getLabel() {
            return CommonsCore.getResourceString(R.string.justi_facture);
        }

        @Override
        public long getId() {
            return FACTURE_ID;
        }
    };

    @Override
    public ViewGroup getContentView(LayoutInflater inflater, ViewGroup parent) {

        // Inflated against `parent` for layout parameters but not attached, because the caller
        // attaches the returned view.
        LinearLayout ll_ctn = (LinearLayout) inflater.inflate(R.layout.p_lmb_activity_encaissement, parent, false);

        // The order matters: views must be looked up before listeners are bound and before
        // `refreshGridOfPayMeths` changes their visibility, or those calls would hit null fields.
        initContentView(ll_ctn);

        initListeners();

        refreshGridOfPayMeths();

        // The print queue exists before any validation, because `askTicketForVente` queues tickets
        // on it.
        ticketPrinter = new LMBPrinterQueue();

        // Each payment already on the sale, for example one added before the screen was reopened,
        // is told that this document is now being handled.
        for (LMBPayMeth payMeth : vente.getPayments().getPaymentsList()) {
            payMeth.onDocumentHandled(vente);
        }
        return ll_ctn;
    }

    /**
     * Looks up the grid rows and buttons once; all later visibility changes go through these
     * fields.
     */
    private void initContentView(LinearLayout ll_ctn) {

        containerRendu = ll_ctn.findViewById(R.id.encaissement_container_rendu);
        containerEspcb = ll_ctn.findViewById(R.id.encaissement_container_espcb);
        containerChgi = ll_ctn.findViewById(R.id.encaissement_container_chgi);
        containerAccfid = ll_ctn.findViewById(R.id.encaissement_container_accfid);

        renduMonnaie = ll_ctn.findViewById(R.id.encaissement_rendu_monnaie) ;
        renduAvoir = ll_ctn.findViewById(R.id.encaissement_rendu_avoir) ;
        especes = ll_ctn.findViewById(R.id.encaissement_especes) ;
        card = ll_ctn.findViewById(R.id.encaissement_cb) ;
        cheq = ll_ctn.findViewById(R.id.encaissement_cheq) ;
        gift = ll_ctn.findViewById(R.id.encaissement_gift_cheq) ;
        account = ll_ctn.findViewById(R.id.encaissement_client_acc);
        fidelity = ll_ctn.findViewById(R.id.encaissement_fidelity) ;
        avoir = ll_ctn.findViewById(R.id.encaissement_avoir);
        avoirNb = (TextView) ll_ctn.findViewById(R.id.encaissement_avoir_nb);
    }

    /**
     * Binds each button to its payment flow. The gift-cheque button only shows a notice and adds
     * no payment.
     */
    private void initListeners() {

        renduMonnaie.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                generatePopupRendueMonnaie();
            }
        });
        renduAvoir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                generatePopupRenduAvoir();
            }
        });
        especes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                generatePopupPayEspece();
            }
        });
        card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                managePayByCardMethod();
            }
        });
        cheq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                generatePopupCheq();
            }
        });
        gift.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MessagePopup popup = new MessagePopup(Encaissement.this, CommonsCore.getResourceString(R.string.prochainement_dispo));
                popup.show();
            }
        });
        account.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                generatePopupClientAcc();
            }
        });
        fidelity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The loyalty picker gets the current client under the key `client`; its result is
                // turned into an `LMBFidelity` payment in `onActivityResult`.
                Intent pay_fidelity = new Intent(Encaissement.this, PayFidelity.class);
                Bundle bundle1 = new Bundle();
                bundle1.putParcelable("client", ListVentesHolder.getInstance().getCurrentVente().getClient());
                pay_fidelity.putExtras(bundle1);
                startActivityForResult(pay_fidelity, REQUEST_PAY_FIDELITY);
                overridePendingTransition(R.anim.fade_enter, R.anim.fade_exit);
            }
        });
        avoir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The credit-note picker gets the client under the key `client_encaissement`; its
                // chosen note comes back under `PayAvoir.AVOIR`.
                Intent pay_fidelity = new Intent(Encaissement.this, PayAvoir.class);
                Bundle bundle1 = new Bundle();
                bundle1.putParcelable("client_encaissement", ListVentesHolder.getInstance().getCurrentVente().getClient());
                pay_fidelity.putExtras(bundle1);
                startActivityForResult(pay_fidelity, REQUEST_PAY_AVOIR);
                overridePendingTransition(R.anim.fade_enter, R.anim.fade_exit);
            }
        });
    }

    /**
     * Maps the payment state to the caption shown above the amount in the footer. Not enough paid
     * and too much refunded share the same caption; a state not listed here yields an empty
     * string.
     */
    private String getLabelToPayValue(){
        LMPayments.PAYMENT_STATE st = vente.getPayments().getVentePaymentState();
        String val ="";
        switch(st){
            case PAID:
                val= CommonsCore.getResourceString(R.string.pay_ok);
                break;
            case REFUNDED:
                val=CommonsCore.getResourceString(R.string.rmb_rmb);
                break;
            case TOO_MUCH_PAID:
                val=CommonsCore.getResourceString(R.string.pay_trop_percu);
                break;
            case TOO_MUCH_REFUNDED:
                val=CommonsCore.getResourceString(R.string.pay_reste);
                break;
            case NOT_ENOUGHT_PAID:
                val=CommonsCore.getResourceString(R.string.pay_reste);
                break;
            case TO_BE_REFUNDED:
                val=CommonsCore.getResourceString(R.string.rmb_a_rmb);
                break;
        }
        return val;
    }

    /**
     * Rebuilds button visibility from the payment state after every payment change. `GONE` removes
     * a button from the layout, while `INVISIBLE` keeps its cell so the remaining buttons stay in
     * place. A client key of -1 means no named client, and that hides the client-only options.
     */
    private void refreshGridOfPayMeths(){
        LMPayments.PAYMENT_STATE st = vente.getPayments().getVentePaymentState();
        long id_client = vente.getClient().getKeyValue();

        switch(st){
            // Settled either way: every payment button and credit note is hidden, and the menu
            // listing the payments is expanded.
            case PAID:
            case REFUNDED:
                containerRendu.setVisibility(View.GONE);
                containerEspcb.setVisibility(View.GONE);
                containerChgi.setVisibility(View.GONE);
                containerAccfid.setVisibility(View.GONE);

                renduMonnaie.setVisibility(View.GONE);
                renduAvoir.setVisibility(View.GONE);

                especes.setVisibility(View.GONE);
                card.setVisibility(View.GONE);
                cheq.setVisibility(View.GONE);
                gift.setVisibility(View.GONE);
                account.setVisibility(View.GONE);
                fidelity.setVisibility(View.GONE);

                hideAvoirsClient();

                if(!isMenuExpanded()){
                    expandMenu();
                }
                break;

            // Money is still owed in one direction: the four payment kinds are shown, and the open
            // credit notes are looked up.
            case NOT_ENOUGHT_PAID:
            case TOO_MUCH_REFUNDED:
                containerRendu.setVisibility(View.GONE);
                containerEspcb.setVisibility(View.VISIBLE);
                containerChgi.setVisibility(View.VISIBLE);
                containerAccfid.setVisibility(View.VISIBLE);

                renduMonnaie.setVisibility(View.GONE);
                renduAvoir.setVisibility(View.GONE);

                especes.setVisibility(View.VISIBLE);
                card.setVisibility(View.VISIBLE);
                cheq.setVisibility(View.VISIBLE);
                gift.setVisibility(View.VISIBLE);

                // Loyalty and account payments need a known client; without one they keep their
                // cell but stay invisible.
                if(id_client != -1){
                    fidelity.setVisibility(View.VISIBLE);
                    account.setVisibility(View.VISIBLE);
                }else{
                    fidelity.setVisibility(View.INVISIBLE);
                    account.setVisibility(View.INVISIBLE);
                }

                //Gestion avoir client :
                reloadAvoirsClient();

                if(isMenuExpanded()){
                    collapseMenu();
                }
                break;

            // Overpaid: only change can be given. Returning change as a credit note is offered
            // only with a client, because `generatePopupRenduAvoir` stores the note against
            // `id_client`.
            case TOO_MUCH_PAID:
                containerRendu.setVisibility(View.VISIBLE);
                containerEspcb.setVisibility(View.VISIBLE);
                containerChgi.setVisibility(View.VISIBLE);
                containerAccfid.setVisibility(View.GONE);

                renduMonnaie.setVisibility(View.VISIBLE);
                especes.setVisibility(View.INVISIBLE);
                card.setVisibility(View.INVISIBLE);
                cheq.setVisibility(View.INVISIBLE);
                gift.setVisibility(View.INVISIBLE);
                account.setVisibility(View.GONE);
                fidelity.setVisibility(View.GONE);

                if( id_client != -1){
                    renduAvoir.setVisibility(View.VISIBLE);
                }else{
                    renduAvoir.setVisibility(View.INVISIBLE);
                }

                hideAvoirsClient();

                if(isMenuExpanded()){
                    collapseMenu();
                }
                break;


            // To be refunded: cash, credit note or card stay usable. For a card,
            // `launchCardTransaction` then sends request code 7, because the to-pay value is not
            // positive.
            case TO_BE_REFUNDED:
                containerRendu.setVisibility(View.VISIBLE);
                containerEspcb.setVisibility(View.VISIBLE);
                containerChgi.setVisibility(View.VISIBLE);
                containerAccfid.setVisibility(View.GONE);
                renduMonnaie.setVisibility(View.VISIBLE);
                renduAvoir.setVisibility(View.VISIBLE);
                especes.setVisibility(View.INVISIBLE);
                card.setVisibility(View.VISIBLE);
                cheq.setVisibility(View.INVISIBLE);
                gift.setVisibility(View.INVISIBLE);
                account.setVisibility(View.GONE);
                fidelity.setVisibility(View.GONE);

                hideAvoirsClient();

                if(isMenuExpanded()){
                    collapseMenu();
                }
                break;
        }
    }

    @Override
    protected List<UserAction> getMenuUserActions() {
        List<UserAction> res = new ArrayList<>(0);
        UserAction act;
        for(final LMBPayMeth payMeth : vente.getPayments().getPaymentsList()){
            act = new UserAction(R.drawable.icon_corbeilel, payMeth.getPayMethName(this)+" : "+payMeth.getAmount().toPlainString()+"€", new UserAction.OnUserActionClickListener() {
                @Override
                public void onUserActionClick(UserAction action, Context context, ViewGroup layout) {
                    if(payMeth.isRemovableFromPayments()){
                        TrackingPopupLink onSuppr = new TrackingPopupLink() {
                            @Override
                            public void onClick() {
                                // The payment is removed at the index `indexOf` returns, that is
                                // the first list entry equal to it. The three refresh calls then
                                // redraw the menu, the footer and the grid for the new balance.
                                vente.getPayments().removePayMethAtIntex(vente.getPayments().getPaymentsList().indexOf(payMeth));
                                requestMenuUpdate();
                                requestFooterUpdate();
                                refreshGridOfPayMeths();
                            }
                        };
                        TrackingPopupLine lineSuppr = new TrackingPopupLine(CommonsCore.getResourceString(R.string.delete), getResources().getDrawable(R.drawable.icon_corbeille_white), onSuppr);
                        List<TrackingPopupLine> lines = new ArrayList<>(1);
                        lines.add(lineSuppr);

                        TrackingPopup popup = new TrackingPopup(lines);
                        // The delete popup is anchored at the top of the tapped menu row.
                        popup.alertDialogAt(Encaissement.this, 0, UiUtils.getAbsoluteTop(layout));
                    }
                }
            });
            res.add(act.setTextSize(UserAction.TEXTSIZE.NORMAL));
        }
        return res;
    }

    @Override
    protected UserAction getHeaderUserAction() {
        UserAction back = new UserAction(R.drawable.back_arrow, CommonsCore.getResourceString(R.string.back), new UserAction.OnUserActionClickListener() {
            @Override
            public void onUserActionClick(UserAction action, Context context, ViewGroup layout) {
                onBackPressed();
            }
        });
        return back.setImageSize(UserAction.IMAGESIZE.SMALL).setTextSize(UserAction.TEXTSIZE.SMALL);
    }

    @Override
    protected List<UserAction> getFooterUserActions() {
        List<UserAction> footerLeft = new ArrayList<>(2);
        // The left footer item shows the state caption on one line and the signed remaining amount
        // on the next.
        UserAction toPay = new UserAction(getLabelToPayValue()+"\n"+vente.getPayments().getToPayValue().toPlainString()+" €", null);
        toPay.setTextSize(UserAction.TEXTSIZE.NORMAL);
        footerLeft.add(toPay);

        UserAction valider = new UserAction(CommonsCore.getResourceString(R.string.val), new UserAction.OnUserActionClickListener() {
            @Override
            public void onUserActionClick(UserAction action, Context context, ViewGroup layout) {
                // `compareTo` ignores scale, so a remainder of 0.00 counts as zero. Any non-zero
                // remainder, positive or negative, blocks validation.
                if(vente.getPayments().getAbsoluteToPayValue().compareTo(BigDecimal.ZERO) != 0){
                    MessagePopup popup = new MessagePopup(Encaissement.this, CommonsCore.getResourceString(R.string.paid_less_than_to_pay));
                    popup.show();
                }else {
                    askTicketForVente();
                }
            }
        });
        valider.setTextSize(UserAction.TEXTSIZE.BIG);

        footerLeft.add(valider);
        return footerLeft;
    }

    /**
     * Asks for confirmation and then turns the whole remainder into a client credit note. The note
     * record is saved at once, with its amount rounded to two decimals HALF_UP and status "0",
     * which is the status `reloadAvoirsClient` treats as open. A negative `LMBAvoir` payment
     * holding the saved id is then added. For example, an absolute remainder of 5 gives a note of
     * "5.00" and a payment of -5.
     */
    private void generatePopupRenduAvoir() {
        YesNoPopup popup = new YesNoPopup(Encaissement.this, CommonsCore.getResourceString(R.string.encaissement_rendu_avoir)+" "+vente.getPayments().getAbsoluteToPayValue().toPlainString()+"€ ?");
        popup.setOnValidateListener(new YesNoPopup.OnPopupValidatedListener() {
            @Override
            public void onPopupValidated(boolean choice) {
                if(choice){
                    //creer client avoir

                    LMBVente vente = ListVentesHolder.getInstance().getCurrentVente();
                    LMClient client = vente.getClient();

                    SimpleDateFormat sdf = LMBDateFormatters.getFormatterForRequest();
                    Date dateAuj = Calendar.getInstance().getTime();

                    LMBClientAvoir avoir = new LMBClientAvoir();
                    avoir.setData("id_client", client.getKeyValue());
                    avoir.setData("id_doc",vente.getKeyValue() );
                    avoir.setData("type_doc",vente.getDocTypeString());
                    avoir.setData("lib_piece",vente.getNiceId());
                    avoir.setData("montant", vente.getPayments().getAbsoluteToPayValue().setScale(2, RoundingMode.HALF_UP).toPlainString());
                    avoir.setData("statut", "0");
                    avoir.setData("date",sdf.format(dateAuj));

                    // The id returned by the save goes into the payment's `id_avoir`, which
                    // `getAlreadyUsedAvoirIds` later parses to keep this note out of the open
                    // list.
                    long id_avoir = LMBQueryExecutor.saveInActiveDatabase(avoir);

                    HashMap<String, Object> params = new HashMap<>(1);
                    params.put("id_avoir", id_avoir); //l'id de l'avoir pour le mouvement du payMeth !
                    LMBAvoir avc = new LMBAvoir(vente.getPayments().getAbsoluteToPayValue().negate(), params);
                    vente.getPayments().addPayMeth(avc);

                    requestMenuUpdate();
                    requestFooterUpdate();
                    refreshGridOfPayMeths();
                }
            }
        });
        popup.show();
    }

    /**
     * Lets the cashier choose the receipts and then starts validation with the related-client
     * check enabled. Choosing the ticket replaces any earlier queued wrapper, so validating
     * several times still prints one ticket. E-ticket and invoice only set flags that
     * `preVenteValidation` reads.
     */
    private void askTicketForVente(){

        CheckPopup chooseJusti = new CheckPopup(Encaissement.this, CommonsCore.getResourceString(R.string.wanna_justi), CommonsCore.getResourceString(R.string.val));
        chooseJusti.addCheckableItem(ETICKET);
        chooseJusti.addCheckableItem(TICKET);
        chooseJusti.addCheckableItem(FACTURE);
        chooseJusti.setOnValidateListener(new CheckPopup.OnPopupValidatedListener() {
            @Override
            public void onChoiceDone(List<Checkable> checked) {
                for (Checkable item : checked) {
                    if(item.getId() == TICKET_ID){
                        if(documentWrapper != null){
                            ticketPrinter.unqueueTicket(documentWrapper);
                        }
                        documentWrapper = new DocumentWrapper(Encaissement.this, vente, true);
                        ticketPrinter.queueTicket(documentWrapper);
                    }else if (item.getId() == ETICKET_ID) {
                        vente.setData("eticket", 1);
                    }else if (item.getId() == FACTURE_ID) {
                        vente.setData("facture", 1);
                    }
                }
                preVenteValidation(true);
            }
        });
        chooseJusti.show();
    }

    /**
     * Reads the sale's `mails` string as a JSON array. If it cannot be parsed, an empty array is
     * used, so validation simply goes on.
     */
    private void checkForRelatedClients() {
        JSONArray jsonArray;
        try {
            jsonArray = new JSONArrayParcelable(vente.getDataAsString("mails"));
        } catch (JSONException e) {
            LMBLog.exception("Exception", e.getMessage(), e);
            jsonArray = new JSONArrayParcelable();
        }

        // Each way forward calls `preVenteValidation(false)`, so validation cannot loop back into
        // this search.
        if (jsonArray.length() == 0) {
            preVenteValidation(false);
        } else {
            getAndSuggestRelatedClients(jsonArray);
        }
    }

    /**
     * Searches for clients whose mail matches one of the given addresses. An error, no match, or
     * either outcome of the suggestion popup all lead back to `preVenteValidation(false)`.
     */
    private void getAndSuggestRelatedClients(JSONArray jsonArray) {
        String relatedClientsWhereClause = getRelatedClientsWhereClause(jsonArray);
        MetaFront.getListOf(new LMBRequestListCallback<LMBClient>() {
            @Override
            public void onError() {
                preVenteValidation(false);
            }

            @Override
            public void onNothingFound() {
                preVenteValidation(false);
            }

            @Override
            public void callback(final List<LMBClient> relatedClients) {
                suggestRelatedClients(relatedClients);
            }
        }, LMBClient.class, relatedClientsWhereClause);
    }

    /**
     * Offers the matching clients in a radio list. Closing the popup keeps the sale's client;
     * either way validation goes on.
     */
    private void suggestRelatedClients(final List<LMBClient> relatedClients) {
        RadioPopup relatedPopup = new RadioPopup(this, CommonsCore.getResourceString(R.string.suggest_attach_related_client));
        for (LMBClient relatedClient : relatedClients) {
            relatedPopup.addSelectableItem(clientToSelectableItem(relatedClient));
        }

        relatedPopup.setOnCloseListener(new RadioPopup.OnPopupCancelledListener() {
            @Override
            public void onPopupCancelled() {
                preVenteValidation(false);
            }
        });
        relatedPopup.setOnValidateListener(new RadioPopup.OnPopupValidatedListener() {
            @Override
            public void onChoiceDone(Selectable item) {
                // The chosen item is mapped back to its client by id. When nothing matches, the
                // result is null and the sale keeps its client.
                LMBClient PreselectedClient = selectableItemToLMBClient(relatedClients, item);
                if (PreselectedClient != null) {
                    vente.setClient(PreselectedClient);
                    // The sale with its new client is queued for update rather than written at
                    // once.
                    MetaFront.queueUpdateOperation(vente, false);
                }
                preVenteValidation(false);
            }
        });
        relatedPopup.show();
    }

    /**
     * Wraps a client as a list item, using its key as id and its `nom_complet` field as label.
     */
    private static Selectable clientToSelectableItem (final LMBClient client) {
        return new Selectable() {
            @Override
            public long getId() {
                return client.getKeyValue();
            }

            @Override
            public String getLabel() {
                return client.getDataAsString("nom_complet");
            }
        };
    }

    /**
     * Linear search that returns the first client whose key equals the item's id, or null.
     */
    private static LMBClient selectableItemToLMBClient (final List<LMBClient> clients, final Selectable selectable) {
        LMBClient client = null;
        for (LMBClient indexedClient : clients) {
            if (indexedClient.getKeyValue() ==selectable.getId()) {
                client = indexedClient;
                break;
            }
        }
        return client;
    }

    /**
     * Builds an OR of `LIKE` tests, one per address, and skips blank entries. For example, entries
     * "ab" and "c'd" give " clients.mail LIKE '%ab%'  OR  clients.mail LIKE '%c''d%' ".
     */
    private String getRelatedClientsWhereClause (JSONArray mails) {
        StringBuilder whereClause = new StringBuilder("");
        for (int i = 0; i < mails.length(); i++) {
            String mailString;

            try {
                mailString = mails.getString(i);
            } catch (JSONException e) {
                LMBLog.exception("Exception", e.getMessage(), e);
                mailString = "";
            }

            if (!StringUtils.isBlank(mailString)) {
                if (i > 0) {
                    whereClause.append(" OR ");
                }
                // Quotes are doubled so the mail stays inside the SQL literal
                whereClause.append(" clients.mail LIKE '%" + mailString.replace("'", "''") + "%' ");
            }
        }
        return whereClause.toString();
    }

    /**
     * Three gates run in order before printing. First, an e-ticket or invoice without mails opens
     * `PopUpMultiMail` and returns; `onActivityResult` resumes here with true. Second, if enabled,
     * a counter sale with mails looks for related clients and returns; that search resumes here
     * with false. Third, a known client without a mail gets the first address. Then the validation
     * date is stamped and printing starts.
     */
    private void preVenteValidation(boolean enableCheckRelatedClients) {
        if (vente.getDataAsInt("eticket") == 1 || vente.getDataAsInt("facture") == 1) {
            if (StringUtils.isBlank(vente.getDataAsString("mails"))) {
                String initialAddress = vente.getClient().getDataAsString("mail");

                // The popup is prefilled with the client's own mail only when one exists.
                Intent mailPopup = new Intent(this, PopUpMultiMail.class);
                if (StringUtils.isNotBlank(initialAddress)) {
                    Bundle b = new Bundle();
                    b.putString("email_list_first_item", initialAddress);
                    mailPopup.putExtras(b);
                }
                startActivityForResult(mailPopup, REQUEST_CODE_MULTI_MAIL);
                return ;
            }
        }

        if(enableCheckRelatedClients && (vente.getDataAsInt("eticket") == 1 || vente.getDataAsInt("facture") == 1) && StringUtils.isNotBlank(vente.getDataAsString("mails")) && vente.getClient().getKeyValue() == -1){
            checkForRelatedClients();
            return ;
        }

        // Only a `JSONArray`, as set by `onActivityResult`, is used here; mails held in another
        // form skip this step.
        if(vente.getData("mails") instanceof JSONArray){
            JSONArray mails = (JSONArray) vente.getData("mails");
            if((vente.getDataAsInt("eticket") == 1 || vente.getDataAsInt("facture") == 1) && mails.length() > 0 && vente.getClient().getKeyValue() != -1 && StringUtils.isBlank(vente.getClient().getDataAsString("mail"))){
                //Affecter le premier mail au client pour l'envoi
                LMClient client = vente.getClient();
                try {
                    client.setData("mail", mails.getString(0));
                } catch (JSONException e) {
                    LMBLog.exception("Exception", e.getMessage(), e);
                }
            }
        }

        SimpleDateFormat sdf = LMBDateFormatters.getFormatterForRequest();
        Date dateAuj = Calendar.getInstance().getTime();
        // The validation time is stamped just before printing, so the ticket and the saved sale
        // carry it.
        vente.setData("date_validation", sdf.format(dateAuj));

        printVenteItems();
    }

    /**
     * Prints the queued tickets when a printer is configured and otherwise posts a notice.
     * `registerClientAchats` is called right after `print` returns, whatever the callback reports,
     * so a print problem does not hold back the sale.
     */
    private void printVenteItems(){
        AbstractPrinter printer = RoverCashConfig.Printer.getActivePrinterDevice();
        if (printer != null) {
            printer.print(this, ticketPrinter, new SimplePrinterCallback());
        }else{
            RoverCashMessageService.getInstance().postInfo(CommonsCore.getResourceString(R.string.no_printer_added));
        }
        registerClientAchats();
    }

    /**
     * Records one purchase row per standard line, and only for a named client (key above -1). The
     * line total is rounded to two decimals HALF_UP. The unit price is the same sum with quantity
     * 1, left unrounded, and both are converted to tax-free amounts with the article's sale taxes.
     * Rows are queued, not written at once, and validation always continues.
     */
    private void registerClientAchats(){

        SimpleDateFormat sdf = LMBDateFormatters.getFormatterForRequest();
        Date dateAuj = Calendar.getInstance().getTime();


        if(vente.getClient().getKeyValue() >-1){

            List<LMBDocLine> lines =  vente.getDocLines();
            int nbLignes = lines.size();

            for (int i=0; i<nbLignes; i++){
                LMBDocLine aLine = lines.get(i);
                if (aLine instanceof LMBDocLineStandard){
                    LMBDocLineStandard line = (LMBDocLineStandard) aLine;
                    LMArticle art = line.getArticle();
                    List<LMTaxe> taxes = LMTaxe.fromString(art.getDataAsString("liste_taxes_vente"));

                    BigDecimal montant_ttc = Maths.getSumOf(line.getPuTtc(), line.getQuantity(), line.getRemise().getRemiseAmt(false)).setScale(2, RoundingMode.HALF_UP);
                    BigDecimal montant_ht = Maths.getHTOf(montant_ttc, taxes);

                    BigDecimal pu_ttc = Maths.getSumOf(line.getPuTtc(), 1.0F, line.getRemise().getRemiseAmt(false));
                    BigDecimal pu_ht = Maths.getHTOf(pu_ttc, taxes);

                    LMBClientAchat achat = new LMBClientAchat();
                    achat.setData("id_client", vente.getClient().getKeyValue());
                    achat.setData("date",sdf.format(dateAuj));
                    achat.setData("lib_article",art.getDataAsString("lib"));
                    achat.setData("qte", DisplayUtils.formatFloat(line.getQuantity()));
                    achat.setData("pu_ht",pu_ht.toPlainString());
                    achat.setData("pu_ttc",pu_ttc.toPlainString());
                    achat.setData("montant_ht", montant_ht.toPlainString());
                    achat.setData("montant_ttc", montant_ttc.toPlainString());
                    achat.setData("id_article",art.getKeyValue());
                    // `type_doc` holds the line's `toString()` and `id_doc` holds the line's id,
                    // not the sale's.
                    achat.setData("type_doc",line.toString());
                    achat.setData("id_doc",line.getId());

                    MetaFront.queueSaveOperation(achat);
                }
            }
        }

        validateVente();
    }

    /**
     * Closes the sale in order. It lowers each standard line's article stock, tells each payment
     * the document is validated, adds the sale's loyalty points to a named client, marks the sale
     * `validee`, writes it, queues an event, swaps in a new sale, and returns to the home screen.
     */
    private void validateVente (){

        List<LMBDocLine> lines =  vente.getDocLines();
        int nbLignes = lines.size();

        for (int i=0; i<nbLignes; i++){
            LMBDocLine aLine = lines.get(i);
            if (aLine instanceof LMBDocLineStandard){
                LMBDocLineStandard line = (LMBDocLineStandard) aLine;
                // Every standard line's article must be an `LMBArticle`, or the cast fails.
                LMBArticle art = (LMBArticle) line.getArticle();
                art.decrementStock1IfAllowedThenUpdate(line.getQuantity());
            }
        }

        for (LMBPayMeth payMeth : vente.getPayments().getPaymentsList()) {
            payMeth.onDocumentValidated(vente);
        }

        if(vente.getClient().getKeyValue() != -1){
            //Calcul nouveau solde de points de fidélité
            float newSoldeDePoints = vente.getClient().getDataAsFloat("solde_points_fidelite");
            LMClient.createDocFidelityMouv(vente.getClient(), vente);
            newSoldeDePoints += vente.getSumPtsFidelite();
            vente.getClient().setData("solde_points_fidelite", newSoldeDePoints);
            MetaFront.queueUpdateOperation(vente.getClient(), false);
        }

        // Checked before the status is overwritten, so a sale validated again sends an UPDATE
        // event instead of a second CREATE.
        boolean wasValidated = StringUtils.equalsIgnoreCase(vente.getDataAsString("vente_statut"), "validee");
        if(!wasValidated) {
            vente.setData("vente_statut", "validee");
        }

        // The sale is written to the database directly; the event that follows is only queued.
        LMBQueryExecutor.updateInActiveDatabase(vente, false);

        RoverCashProfile activeProfile = RoverCashConfig.Profiles.getActiveProfile();
        if(activeProfile instanceof LMBProfile) {
            LMBEvent event = new LMBEvent(wasValidated ? LMBEvent.Type.UPDATE : LMBEvent.Type.CREATE, (LMBProfile) activeProfile, vente);
            try {
                LMBLog.d("Vente", event.generateJSONMessage()+"");
            } catch (JSONException e) {
                LMBLog.exception("Exception", e.getMessage(), e);
            }
            MetaFront.queueSaveOperation(event);
        }

        // The holder gets a new counter-client sale for the current seller, dated now, ready for
        // the next customer.
        ListVentesHolder.getInstance().setCurrentVente(new LMBVente(ListClientsHolder.CLIENT_COMPTOIR, ListVendeursHolder.getInstance().getCurrent(), Calendar.getInstance().getTime()));

        String messageFeedBack = vente.getPayments().toPayValueIsPositive()
                ? CommonsCore.getResourceString(R.string.client_has_paid)
                : CommonsCore.getResourceString(R.string.client_has_been_refund);

        RoverCashMessageService.getInstance().postInfo(messageFeedBack);

        restartWorkflow();

        KeyboardUtils.hideKeyboard(Encaissement.this, getCustomContentLayout());
    }

    /**
     * Clears the task and starts `Accueil` in a new one, so this screen and any earlier ones are
     * gone and the back button cannot return to the closed sale.
     */
    private void restartWorkflow(){
        Intent lastActivity = new Intent(this, Accueil.class);
        lastActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(lastActivity);
        overridePendingTransition(R.anim.fade_enter, R.anim.fade_exit);
    }

    @Override
    protected String getMenuLibelle() {
        return CommonsCore.getResourceString(R.string.phone_menu_reglements);
    }

    /**
     * After confirmation, puts the whole signed remainder on the client's account as one payment.
     */
    private void generatePopupClientAcc() {
        YesNoPopup popup = new YesNoPopup(Encaissement.this, CommonsCore.getResourceString(R.string.msg_mise_en_compte));
        popup.setOnValidateListener(new YesNoPopup.OnPopupValidatedListener() {
            @Override
            public void onPopupValidated(boolean choice) {
                if(choice){
                    LMBPayMethAbs payMeth = new LMBClientAcc(vente.getPayments().getToPayValue());
                    vente.getPayments().addPayMeth(payMeth);
                    requestMenuUpdate();
                    requestFooterUpdate();
                    refreshGridOfPayMeths();
                }
            }
        });
        popup.show();
    }

    /**
     * Fills up to four shortcut buttons with amounts from `Maths.getUsefullPaymentAmountsFor`,
     * skipping entry 0. For example, a list of three amounts shows only b1 and b2, with entries 1
     * and 2. A button is made visible only when its amount exists; otherwise it keeps its layout
     * visibility. A tap builds the payment for that exact amount.
     */
    private void setOnCashListener(View rootView, final AlertDialog alertDialog, final Class<? extends LMBPayMethAbs> meta) {

        final TextView b1 = (TextView) rootView.findViewById(R.id.b1);
        final TextView b2 = (TextView) rootView.findViewById(R.id.b2);
        final TextView b3 = (TextView) rootView.findViewById(R.id.b3);
        final TextView b4 = (TextView) rootView.findViewById(R.id.b4);
        final ArrayList<Pair<TextView, BigDecimal>> billets = new ArrayList<>();
        List<BigDecimal> amts = Maths.getUsefullPaymentAmountsFor(vente.getPayments().getToPayValue());
        if(amts.size()>=2){
            billets.add(new Pair<>(b1, amts.get(1)));
            b1.setText(amts.get(1).toPlainString() + CommonsCore.getResourceString(R.string.devise));
            b1.setVisibility(View.VISIBLE);
        }
        if(amts.size()>=3){
            billets.add(new Pair<>(b2, amts.get(2)));
            b2.setText(amts.get(2).toPlainString() + CommonsCore.getResourceString(R.string.devise));
            b2.setVisibility(View.VISIBLE);
        }
        if(amts.size()>=4){
            billets.add(new Pair<>(b3, amts.get(3)));
            b3.setText(amts.get(3).toPlainString() + CommonsCore.getResourceString(R.string.devise));
            b3.setVisibility(View.VISIBLE);
        }
        if(amts.size()>=5){
            billets.add(new Pair<>(b4, amts.get(4)));
            b4.setText(amts.get(4).toPlainString() + CommonsCore.getResourceString(R.string.devise));
            b4.setVisibility(View.VISIBLE);
        }
        final EditText amt = (EditText) rootView.findViewById(R.id.popup_amt);
        for(int i=0; i<billets.size(); i++){
            final int finalI = i;
            billets.get(i).first.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The payment class must declare a constructor taking one `BigDecimal`.
                        // Any failure, including reflection errors, shows the invalid-amount toast
                        // at the amount field.
                        Constructor<?> ctor = meta.getDeclaredConstructor(BigDecimal.class);
                        LMBPayMethAbs payMeth = (LMBPayMethAbs) ctor.newInstance(billets.get(finalI).second);
                        addPayMeth(alertDialog, payMeth);
                    } catch (Exception e) {
                        ToastPopup popup = new ToastPopup(Encaissement.this, CommonsCore.getResourceString(R.string.invalid_amt));
                        popup.setToastPosition(UiUtils.getAbsoluteLeft(amt), UiUtils.getAbsoluteTop(amt));
                        popup.show();
                    }
                }
            });
        }
    }

    /**
     * Generic amount dialog for a payment class built from a single `BigDecimal`. The field is
     * prefilled with the signed remainder, and the first tap clears it once so a new amount can be
     * typed. The Done key and the cash-in button run the same construction, and the soft keyboard
     * is kept hidden while the dialog is open and after it closes.
     */
    private void generateLightPopupPayMeth(int resourceLayoutId, final Class<? extends LMBPayMethAbs> meta){
        LayoutInflater inflater = getLayoutInflater();
        View dialogLayout = inflater.inflate(resourceLayoutId, getContentLayout(), false);
        AlertDialog.Builder myDialog = new AlertDialog.Builder(Encaissement.this);
        final AlertDialog alertDialog = myDialog.create();
        alertDialog.setView(dialogLayout, 0, 0, 0, 0);
        alertDialog.setCancelable(true);
        alertDialog.setCanceledOnTouchOutside(true);

        final EditText amtInput = (EditText) dialogLayout.findViewById(R.id.popup_amt);
        amtInput.setText(vente.getPayments().getToPayValue().toPlainString());

        amtInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                amtInput.setText("");
                amtInput.setOnClickListener(null);
            }
        });

        // Only the cash layout gets the note shortcuts. They are hidden when the remainder is
        // negative, because then money goes back to the customer. The change dialog uses another
        // layout and gets no shortcuts.
        if(resourceLayoutId == R.layout.p_new_popup_pay_especes){
            setOnCashListener(dialogLayout, alertDialog, meta);
            if(vente.getPayments().getToPayValue().doubleValue()<0){
                dialogLayout.findViewById(R.id.billet_container).setVisibility(View.GONE);
            }
        }

        amtInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    try {
                        Constructor<?> ctor = meta.getDeclaredConstructor(BigDecimal.class);
                        // A blank or malformed entry makes the `BigDecimal` constructor throw; the
                        // toast is shown and the dialog stays open for a correction.
                        LMBPayMethAbs payMeth = (LMBPayMethAbs) ctor.newInstance(new BigDecimal(amtInput.getText().toString()));
                        addPayMeth(alertDialog, payMeth);
                    } catch (Exception e) {
                        ToastPopup popup = new ToastPopup(Encaissement.this, CommonsCore.getResourceString(R.string.invalid_amt));
                        popup.setToastPosition(UiUtils.getAbsoluteLeft(amtInput), UiUtils.getAbsoluteTop(amtInput));
                        popup.show();
                    }
                    // Returning true marks the Done action as handled; other actions return false
                    // and keep their default behaviour.
                    return true;
                }
                return false;
            }
        });

        dialogLayout.findViewById(R.id.buttonEncaisser).setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                try {
                    Constructor<?> ctor = meta.getDeclaredConstructor(BigDecimal.class);
                    LMBPayMethAbs payMeth = (LMBPayMethAbs) ctor.newInstance(new BigDecimal(amtInput.getText().toString()));
                    addPayMeth(alertDialog, payMeth);
                } catch (Exception e) {
                    ToastPopup popup = new ToastPopup(Encaissement.this, CommonsCore.getResourceString(R.string.invalid_amt));
                    popup.setToastPosition(UiUtils.getAbsoluteLeft(amtInput), UiUtils.getAbsoluteTop(amtInput));
                    popup.show();
                }
            }
        });

        dialogLayout.findViewById(R.id.cross).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                alertDialog.cancel();
            }
        });

        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                Encaissement.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            }
        });

        alertDialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        alertDialog.show();
    }

    /**
     * Manual card entry, used in demo mode or when no payment terminal is configured.
     */
    private void generatePopupPayCardLight() {
        generateLightPopupPayMeth(R.layout.p_popup_pay_card_basic, LMBCard.class);
    }

    private void generatePopupPayEspece() {
        generateLightPopupPayMeth(R.layout.p_new_popup_pay_especes, LMBEspeces.class);
    }

    private void generatePopupRendueMonnaie() {
        generateLightPopupPayMeth(R.layout.p_popup_pay_especes, LMBEspeces.class);
    }

    /**
     * Adds the payment, closes the dialog and redraws everything that depends on the balance.
     */
    private void addPayMeth(AlertDialog alertDialog, LMBPayMethAbs payMeth){
        LMBPayments payments = (LMBPayments) vente.getPayments();
        payments.addPayMeth(payMeth);
        alertDialog.cancel();
        requestMenuUpdate();
        requestFooterUpdate();
        refreshGridOfPayMeths();
    }

    /**
     * Card payment is refused unless the current register has `tpe` set to 1. Demo mode or a
     * missing payment device falls back to typing the amount by hand; otherwise the terminal
     * activity is launched.
     */
    private void managePayByCardMethod() {
        LMBCaisse currentCaisse = ListCaissesHolder.getInstance().getCurrent();
        if (currentCaisse != null && currentCaisse.getDataAsInt("tpe") == 1) {
            if (RoverCashConfig.isDemoModeActivated() || null == RoverCashConfig.TPV.getActivePaymentDevice()) {
                generatePopupPayCardLight();
            } else {
                launchCardTransaction();
            }
        } else {
            MessagePopup popup = new MessagePopup(Encaissement.this, CommonsCore.getResourceString(R.string.cb_not_allowed_no_tpe));
            popup.show();
        }
    }

    /**
     * Sends the terminal the absolute remainder with request code 10 for a debit or 7 for a
     * refund; the same code is used as the `requestCode` parameter and as the activity request
     * code. The sale key is sent as the ticket number and the current time as user data.
     * `onActivityResult` accepts only the pairs 10/101 and 7/71.
     */
    private void launchCardTransaction() {

        Intent i = new Intent(this, PopUpPayCardPortrait.class);

        Bundle b = new Bundle();
        HashMap<String, Object> values = new HashMap<>(6);
        if (vente.getPayments().toPayValueIsPositive()) {
            values.put("requestCode", 10);
        } else {
            values.put("requestCode", 7);
        }
        values.put("jc3_amount", vente.getPayments().getAbsoluteToPayValue().toPlainString());
        values.put("jc3_currency", null);
        values.put("jc3_ticketnbr", vente.getKeyValue());
        values.put("jc3_udata1", System.currentTimeMillis());
        values.put("jc3_udata2", null);

        b.putSerializable("jc3_params", values);
        i.putExtras(b);
        if (vente.getPayments().toPayValueIsPositive()) {
            startActivityForResult(i, 10);
        } else {
            startActivityForResult(i, 7);
        }
    }

    /**
     * Cheque dialog: an amount prefilled with the remainder and cleared on the first tap, plus an
     * optional number, bank, holder and due date. Only the amount is required to build the
     * payment.
     */
    private void generatePopupCheq() {

        LayoutInflater inflater = getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.p_popup_pay_cheq, getCustomContentLayout(), false);
        AlertDialog.Builder myDialog = new AlertDialog.Builder(Encaissement.this);

        final AlertDialog alertDialog = myDialog.create();
        alertDialog.setView(dialogLayout, 0, 0, 0, 0);
        alertDialog.setCancelable(true);
        alertDialog.setCanceledOnTouchOutside(true);

        final EditText amtInput = (EditText) dialogLayout.findViewById(R.id.popup_cheq_amt);
        final EditText numCheq = (EditText) dialogLayout.findViewById(R.id.popup_cheq_nb);
        final EditText bank = (EditText) dialogLayout.findViewById(R.id.popup_cheq_bank);
        final EditText porter = (EditText) dialogLayout.findViewById(R.id.popup_cheq_porteur);
        final TextView dateE = (TextView) dialogLayout.findViewById(R.id.popup_cheq_date);

        amtInput.setText(vente.getPayments().getToPayValue().toPlainString());

        amtInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                amtInput.setText("");
                amtInput.setOnClickListener(null);
            }
        });

        // Formats the picked date as dd-MM-yyyy with zero padding. The picker's month is
        // zero-based, so day 5 with month index 2 gives "05-03-" followed by the year.
        final DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {

                Encaissement.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

                String jour="";
                if (selectedDay<10){
                    jour="0";
                }
                jour+=selectedDay;

                selectedMonth = selectedMonth + 1;

                String mois="";
                if (selectedMonth<10){
                    mois="0";
                }
                mois+=selectedMonth;

                dateE.setText(""+jour+"-"+mois+"-"+selectedYear);
            }
        };

        // The date field opens a picker preset to today whenever it gains focus, with the keyboard
        // kept hidden.
        dateE.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus){
                    Encaissement.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

                    java.util.Calendar c = java.util.Calendar.getInstance();
                    int day = c.get(java.util.Calendar.DATE);
                    int month = c.get(java.util.Calendar.MONTH);
                    int year = c.get(java.util.Calendar.YEAR);

                    new DatePickerDialog(Encaissement.this, datePickerListener, year, month, day).show();
                }
            }
        });

        dialogLayout.findViewById(R.id.buttonEncaisser).setOnClickListener(new View.OnClickListener() {

            public void onClick(View arg0) {

                try {

                    final String amtTxt = amtInput.getText().toString();
                    BigDecimal amt = new BigDecimal(amtTxt);
                    final String cheqNb = numCheq.getText().toString();
                    final String cheqBank = bank.getText().toString();
                    final String cheqPorter = porter.getText().toString();
                    final String cheqDateE = dateE.getText().toString();

                    // The shown date is parsed and reformatted with the request formatter. On a
                    // `ParseException`, `cheqDatetime` stays empty and `date_echeance` is left out
                    // of the cheque's details.
                    String cheqDatetime = "";
                    try {
                        Date tmp = LMBDateFormatters.getFormatterForRequest().parse(cheqDateE);
                        cheqDatetime = LMBDateFormatters.getFormatterForRequest().format(tmp);
                    } catch (ParseException e) {
                    }
                    final String cheqDateTimeFinal = cheqDatetime;

                    // Only non-blank details are put in the map, so the payment carries just the
                    // fields that were filled in.
                    LMBPayMethAbs payMeth = new LMBCheq(amt, new HashMap<String, Object>() {
                        {
                            if (StringUtils.isNotBlank(cheqNb)) {
                                put("num_cheque", cheqNb);
                            }
                            if (StringUtils.isNotBlank(cheqBank)) {
                                put("banque", cheqBank);
                            }
                            if (StringUtils.isNotBlank(cheqPorter)) {
                                put("porteur", cheqPorter);
                            }
                            if (StringUtils.isNotBlank(cheqDateTimeFinal)) {
                                put("date_echeance", cheqDateTimeFinal);
                            }
                        }
                    });
                    addPayMeth(alertDialog, payMeth);
                    alertDialog.cancel();
                } catch (Exception e) {
                    ToastPopup popup = new ToastPopup(Encaissement.this, CommonsCore.getResourceString(R.string.invalid_amt));
                    popup.setToastPosition(UiUtils.getAbsoluteLeft(amtInput), UiUtils.getAbsoluteTop(amtInput));
                    popup.show();
                }
            }
        });
        dialogLayout.findViewById(R.id.cross).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                alertDialog.cancel();
            }
        });

        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                Encaissement.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            }
        });

        final Window window = alertDialog.getWindow();
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        alertDialog.show();
    }

    /**
     * Takes back the mails chosen for an e-ticket or invoice, then validation goes on; a credit
     * note from PayAvoir, a loyalty tier from PayFidelity or the card terminal's transaction
     * becomes a payment of the sale.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LMBPayMethAbs payMeth = null;
        // Result code 5 carries the chosen addresses. They replace the sale's `mails` as a JSON
        // array, and validation resumes with the related-client check enabled.
        if (requestCode == REQUEST_CODE_MULTI_MAIL && resultCode == 5 && data != null) {
            JSONArray array = new JSONArrayParcelable();
            for (String mail : data.getStringArrayExtra("email_list")) {
                array.put(mail);
            }
            vente.setData("mails", array);
            preVenteValidation(true);
        } else if (requestCode == REQUEST_PAY_AVOIR && resultCode == PayAvoir.AVOIR_SELECTED && data != null) {
            // The chosen credit note is used for its full `montant`. Its key is stored as
            // `id_avoir` so the next `reloadAvoirsClient` leaves it out.
            LMBClientAvoir avoir = data.getParcelableExtra(PayAvoir.AVOIR);
            payMeth = new LMBAvoir(avoir.getDataAsBigDecimal("montant"), avoir);
            HashMap<String, Object> extras = new HashMap<>(1);
            extras.put("id_avoir", avoir.getKeyValue());
            payMeth.setExtras(extras);
        } else if (requestCode == REQUEST_PAY_FIDELITY && resultCode == PayFidelity.FIDELITY_SELECTED && data != null) {
            // The loyalty payment records the client and the points used; both the points and the
            // amount default to 0 when missing from the result.
            HashMap<String, Object> extras = new HashMap<>(2);
            extras.put("id_client", vente.getClient().getKeyValue());
            extras.put("pts_used", data.getDoubleExtra(PayFidelity.FIDELITY_RESULT_PTS, 0));
            payMeth = new LMBFidelity(BigDecimal.valueOf(data.getDoubleExtra(PayFidelity.FIDELITY_RESULT_AMT, 0)), extras);
        } else if ((requestCode == 10 && resultCode == 101 || requestCode == 7 && resultCode == 71) && data != null) {
            // The card terminal's debit (10) or refund (7), as the tablet checkout records it.
            Bundle bundle = data.getExtras();
            String amount = bundle.getString("jc3_operation_amount");
            byte[] signatureBin = bundle.getByteArray("jc3_signature_bin");
            // A refund (code 7) is stored as a negative card amount and a debit as positive, so it
            // offsets the remainder in the right direction. The signature bytes, if present, are
            // kept as Base64 without line breaks.
            payMeth = new LMBCard(requestCode == 7 ? new BigDecimal(amount).negate() : new BigDecimal(amount));
            HashMap<String, Object> extras = new HashMap<>();
            extras.put("tpe_type", 1);
            extras.put("ticket_client", bundle.getString("jc3_ticket_customer"));
            extras.put("signature", signatureBin == null ? null : new String(Base64.encode(signatureBin, Base64.NO_WRAP)));
            extras.put("ticket_operation_amt", amount);
            extras.put("ticket_operation_ok_type", requestCode == 7 ? 7 : 101);
            extras.put("ticket_currency", bundle.getString("jc3_operation_currency"));
            extras.put("ticket_ticketnbr", bundle.getString("jc3_operation_ticketnbr"));
            extras.put("ticket_udata1", bundle.getString("jc3_operation_udata1"));
            extras.put("ticket_udata2", bundle.getString("jc3_operation_udata2"));
            payMeth.setExtras(extras);
        }
        // Only the credit-note, loyalty and card branches build a payment; the mail branch and
        // unknown results add nothing.
        if (payMeth != null) {
            vente.getPayments().addPayMeth(payMeth);
            requestMenuUpdate();
            requestFooterUpdate();
            refreshGridOfPayMeths();
        }
    }

    /**
     * Collects the `id_avoir` of every credit-note payment on the sale. Each `LMBAvoir` must carry
     * that extra, because its value is read through `toString` and parsed as a long whether it
     * came from a save or from a picked note.
     */
    private List<Long> getAlreadyUsedAvoirIds(){
        List<Long> res = new ArrayList<>(0);
        LMBPayments payments = (LMBPayments) ListVentesHolder.getInstance().getCurrentVente().getPayments();
        int nbPays = payments.getPaymentsList().size();
        for(int i=0; i<nbPays; i++){
            LMBPayMeth payMeth = (LMBPayMeth) payments.getPaymentsList().get(i);
            if(payMeth instanceof LMBAvoir){
                res.add(Long.parseLong(payMeth.getExtras().get("id_avoir").toString()));
            }
        }
        return res;
    }

    /**
     * Shows the open credit notes of a named client; the counter client, compared by identity,
     * gets none. Notes already used as payments are excluded; for example, used ids 4 and 9 add "
     * AND clients_avoirs.id_client_avoir not in (4,9)". The result arrives asynchronously and then
     * shows the button with the count.
     */
    private void reloadAvoirsClient(){
        if(vente.getClient() == ListClientsHolder.CLIENT_COMPTOIR){
            hideAvoirsClient();
        }else {
            List<Long> usedIds = getAlreadyUsedAvoirIds();
            String whereClause = "clients_avoirs.id_client=" + vente.getClient().getKeyValue() + " AND clients_avoirs.statut='0'";
            if(!usedIds.isEmpty()){
                whereClause += " AND clients_avoirs.id_client_avoir not in (";
                whereClause += StringUtils.join(usedIds, ',');
                whereClause +=  ")";
            }
            MetaFront.getListOf(new LMBRequestListCallback<LMBClientAvoir>() {
                @Override
                public void onNothingFound() {
                    hideAvoirsClient();
                }

                @Override
                public void callback(List<LMBClientAvoir> resultSet) {
                    avoirs = new ArrayList<>(resultSet);
                    avoir.setVisibility(View.VISIBLE);
                    avoirNb.setText(avoirs.size()+"");
                }
            }, LMBClientAvoir.class, whereClause);
        }
    }

    /**
     * Empties the list and hides the credit-note button, with its count reset to "0".
     */
    private void hideAvoirsClient(){
        avoirs = new ArrayList<>(0);
        avoir.setVisibility(View.GONE);
        avoirNb.setText("0");
    }
}
