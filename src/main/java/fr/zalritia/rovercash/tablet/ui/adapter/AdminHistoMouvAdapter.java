/*
 * Feeds an Android list of cash-register history rows, where each entry is a cash movement, an
 * opening or closing cash check, or a sale, and each row is a DrawerLayout whose right-hand drawer
 * holds action icons. getView recycles or inflates a row, then dispatches on the entry's runtime
 * type to one of three builders that fill a shared ViewHolder and fetch seller, client and
 * document records through MetaFront callbacks. Tapping a row opens its drawer and wires the icons
 * through an onLineClick instance that keeps that row's entry. The icons reprint, preview or
 * resend a ticket through TicketActivity or a dialog, start a return for a sale, or hand a
 * movement to the RefundProcessor.
 */
package fr.zalritia.rovercash.tablet.ui.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.database.MetaFront;
import fr.zalritia.core.database.callback.LMBRequestOneCallback;
import fr.zalritia.core.display.LMBDateDisplay;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.holder.CurrentDocumentHolder;
import fr.zalritia.core.internal.RoverCashMessageService;
import fr.zalritia.core.model.LMBCaisseControle;
import fr.zalritia.core.model.LMBCaisseMouvement;
import fr.zalritia.core.model.LMBClient;
import fr.zalritia.core.model.LMBVendeur;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.core.model.utils.DocumentUtils;
import fr.zalritia.core.printer.AbstractPrinter;
import fr.zalritia.core.printer.LMBPrinterQueue;
import fr.zalritia.core.printer.callback.SimplePrinterCallback;
import fr.zalritia.core.ui.view.CaisseControleView;
import fr.zalritia.core.ui.view.TicketGieView;
import fr.zalritia.datas.LMBLog;
import fr.zalritia.datas.display.DisplayUtils;
import fr.zalritia.datas.holder.ListVendeursHolder;
import fr.zalritia.datas.json.parcelable.JSONArrayParcelable;
import fr.zalritia.datas.model.LMBMetaModel;
import fr.zalritia.datas.model.document.LMDocument;
import fr.zalritia.datas.model.document.LMVente;
import fr.zalritia.datas.model.payment.LMBPayMethAbs;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.compta.RefundProcessor;
import fr.zalritia.rovercash.roverCashUtils.RCTicketPreview;
import fr.zalritia.rovercash.tablet.ui.activity.TicketActivity;
import fr.zalritia.rovercash.tablet.ui.popup.MessagePopup;
import fr.zalritia.rovercash.tablet.ui.popup.ToastPopup;
import fr.zalritia.rovercash.tablet.ui.popup.YesNoPopup;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdminHistoMouvAdapter extends BaseAdapter {
    private static final String TAG = "AdminHistoMouvAdapter";
    /**
     * Both labels are resolved once per adapter instance and shown in the reference column of
     * check rows, the choice depending on the check's type_controle.
     */
    private final String caisseOpenLabel = CommonsCore.getResourceString(R.string.caisse_open_histo_label);
    private final String caisseCloseLabel = CommonsCore.getResourceString(R.string.caisse_close_histo_label);
    private Activity activity;
    /**
     * Mixed list of entries; getView tests each one with instanceof, so the list's contents alone
     * decide which kind of row appears at each position.
     */
    private List<? extends LMBMetaModel> mouvs;
    private LayoutInflater inflater;
    /**
     * Receives the document and the movement when the refund icon of a movement row is tapped.
     */
    private RefundProcessor refundProcessor;
    /**
     * One date-and-time formatter shared by every row for its date column.
     */
    private SimpleDateFormat formatter;


    /**
     * The list is kept as passed, not copied, so changes the caller makes to it show up the next
     * time the list view asks for rows.
     */
    public AdminHistoMouvAdapter(Activity activity, LayoutInflater inflater, List<? extends LMBMetaModel> mouvs, RefundProcessor refundProcessor){
        this.activity = activity;
        this.mouvs = mouvs;
        this.inflater = inflater;
        this.refundProcessor = refundProcessor;
        this.formatter = LMBDateFormatters.getDateAndTimeFormatter();
    }

    @Override
    public int getCount() {
        return mouvs.size();
    }

    @Override
    public Object getItem(int position) {
        return mouvs.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DrawerLayout view;
        ViewHolder holder;
        // A recycled view is reused only while its drawer is closed; a row whose action panel is
        // open is replaced by a fresh inflation, so the open panel is not carried over to another
        // entry.
        if (convertView == null || (convertView != null && ((DrawerLayout) convertView).isDrawerOpen(Gravity.RIGHT))){
            view = (DrawerLayout) inflater.inflate(R.layout.object_line_admin_histo, parent, false);
            holder = new ViewHolder();
            holder.date = (TextView) view.findViewById(R.id.histo_tab_date_heure);
            holder.vendeur = (TextView) view.findViewById(R.id.histo_tab_vendeur);
            holder.ref = (TextView) view.findViewById(R.id.histo_tab_ref);
            holder.client = (TextView) view.findViewById(R.id.histo_tab_client);
            holder.amt = (TextView) view.findViewById(R.id.histo_tab_montant);
            holder.separator = view.findViewById(R.id.separator);
            view.setTag(holder);
        } else {
            view = (DrawerLayout) convertView;
            holder = (ViewHolder)view.getTag();
            // A line previously used for a caisse controle has hidden parts, so it is rebuilt for a mouvement
            if (mouvs.get(position) instanceof LMBCaisseMouvement && holder.separator.getVisibility() == View.GONE) {
                view = (DrawerLayout) inflater.inflate(R.layout.object_line_admin_histo, parent, false);
                holder = new ViewHolder();
                holder.date = (TextView) view.findViewById(R.id.histo_tab_date_heure);
                holder.vendeur = (TextView) view.findViewById(R.id.histo_tab_vendeur);
                holder.ref = (TextView) view.findViewById(R.id.histo_tab_ref);
                holder.client = (TextView) view.findViewById(R.id.histo_tab_client);
                holder.amt = (TextView) view.findViewById(R.id.histo_tab_montant);
                holder.separator = view.findViewById(R.id.separator);
                view.setTag(holder);
            }
        }

        View result = null;
        // Each branch fills the same row and holder chosen above and returns that row to the list
        // view.
        if (mouvs.get(position) instanceof LMBCaisseMouvement) {
            result = generateMouvLine((LMBCaisseMouvement) mouvs.get(position), view, holder);
        } else if (mouvs.get(position) instanceof LMBCaisseControle) {
            result = generateControleLine((LMBCaisseControle) mouvs.get(position), view, holder);
        } else if (mouvs.get(position) instanceof LMVente) {
            result = generateVenteLine((LMBVente) mouvs.get(position), view, holder);
        }

        return result;
    }

    /**
     * Fills a movement row: the date from date_move, the seller's pseudo, the document reference
     * and client when a document is linked, and the signed amount prefixed by the payment mode.
     */
    private View generateMouvLine(LMBCaisseMouvement mouv, final DrawerLayout view, final ViewHolder holder){
        // Closes the drawer so the row is displayed with its action panel hidden.
        view.closeDrawer(Gravity.RIGHT);
        // A blank document of the kind named by type_doc is built only to give getById the class
        // to query and to let generateNiceId format the reference for that kind.
        LMDocument document = DocumentUtils.docTypeToBlankDocument(mouv.getDataAsString("type_doc"));
        // The row gets its click listener only inside this callback, so taps do nothing until the
        // linked document has been delivered; the listener then holds both that document and the
        // movement.
        MetaFront.getById(new LMBRequestOneCallback<LMDocument>() {
            @Override
            public void callback(LMDocument result) {
                view.findViewById(R.id.main_line).setOnClickListener(new onLineClick(view, result, mouv, false));
            }
        }, document.getClass(), mouv.getDataAsInt("id_doc"));

        String date = mouv.getDataAsString("date_move");
        holder.date.setText(LMBDateDisplay.getDisplayableDate(formatter, date));

        // The seller's pseudo is written into the holder when the callback delivers the LMBVendeur
        // record.
        final long id_vendeur = mouv.getDataAsLong("id_vendeur");
        MetaFront.getById(new LMBRequestOneCallback<LMBVendeur>() {
            @Override
            public void callback(LMBVendeur result) {
                holder.vendeur.setText(""+result.getDataAsString("pseudo"));
            }
        }, LMBVendeur.class, id_vendeur);


        long id_doc = mouv.getDataAsLong("id_doc");
        // An id_doc of -1 means no linked document, in which case the reference and client columns
        // are not filled by this method.
        if (id_doc > -1) {
            String docId = LMDocument.generateNiceId(document, id_doc);
            holder.ref.setText(docId);


            final long id_client = mouv.getDataAsLong("id_client");

            // A client id of -1 stands for the counter customer, shown from a string resource
            // instead of a lookup; both branches keep the leading space before the name.
            if (id_client == -1) {
                holder.client.setText(" "+CommonsCore.getResourceString(R.string.client_comptoir));
            } else {
                MetaFront.getById(new LMBRequestOneCallback<LMBClient>() {
                    @Override
                    public void callback(LMBClient result) {
                        holder.client.setText(" "+result.getDataAsString("nom_complet"));
                    }
                }, LMBClient.class, id_client);
            }
        }

        // A resolved mode name is wrapped in parentheses: a mode named X gives "(X) " before the
        // price, while a blank name leaves only the space before the price.
        String mode = LMBPayMethAbs.idModeToPayMethName(activity, mouv.getDataAsInt("id_reglement_mode"));
        if (StringUtils.isNotBlank(mode)) {
            mode = "(" + mode + ")";
        } else {
            mode = "";
        }

        BigDecimal value = mouv.getDataAsBigDecimal("montant");
        holder.amt.setText(mode + " " + LMBPriceDisplay.getDisplayablePriceWithDevise(value));
        // compareTo gives -1 only when the amount is below zero, so -12.50 is shown in red while 0
        // and 12.50 are shown in black; the colour is set in both branches because the view may be
        // a recycled one.
        if (value.compareTo(new BigDecimal(0))==-1){
            holder.amt.setTextColor(activity.getResources().getColor(R.color.red));
        } else {
            holder.amt.setTextColor(activity.getResources().getColor(R.color.noir));
        }

        return view;
    }

    /**
     * Fills a sale row; the listener is attached at once because the sale itself is the document,
     * and isFromVente set to true keeps the return icon on the sale-return flow instead of the
     * refund flow.
     */
    private View generateVenteLine(LMBVente vente, final DrawerLayout view, final ViewHolder holder){
        view.closeDrawer(Gravity.RIGHT);
        view.findViewById(R.id.main_line).setOnClickListener(new onLineClick(view, vente, null, true));

        String date = vente.getDataAsString("date_saisie");
        holder.date.setText(LMBDateDisplay.getDisplayableDate(formatter, date));

        // The sale's key value serves as document id; a value of -1 leaves the reference and
        // client columns unfilled.
        long id_doc = vente.getKeyValue();
        if (id_doc > -1) {
            holder.ref.setText(LMDocument.generateNiceId(vente, id_doc));


            final long id_client = vente.getDataAsLong("id_client");

            if (id_client == -1) {
                holder.client.setText(" "+CommonsCore.getResourceString(R.string.client_comptoir));
            } else {
                MetaFront.getById(new LMBRequestOneCallback<LMBClient>() {
                    @Override
                    public void callback(LMBClient result) {
                        holder.client.setText(" "+result.getDataAsString("nom_complet"));
                    }
                }, LMBClient.class, id_client);
            }
        }

        long id_vendeur = vente.getDataAsLong("id_vendeur");
        MetaFront.getById(new LMBRequestOneCallback<LMBVendeur>() {
            @Override
            public void callback(LMBVendeur result) {
                holder.vendeur.setText(""+result.getDataAsString("pseudo"));
            }
        }, LMBVendeur.class, id_vendeur);

        // The amount comes from montant_ttc and, unlike movement rows, carries no payment-mode
        // prefix.
        holder.amt.setText(LMBPriceDisplay.getDisplayablePriceWithDevise(vente.getDataAsBigDecimal("montant_ttc")));
        return view;
    }

    /**
     * Fills an opening or closing check row and restyles the layout: bold text, client column and
     * separator hidden, reference widened. These changes stay on the view, which is why getView
     * rebuilds such a view before reusing it for a movement.
     */
    private View generateControleLine(LMBCaisseControle controle, DrawerLayout view, final ViewHolder holder){
        view.closeDrawer(Gravity.RIGHT);
        // The two-argument constructor puts the listener in check mode, which initActionListeners
        // recognises by a non-null controle.
        view.findViewById(R.id.main_line).setOnClickListener(new onLineClick(view, controle));

        String date = controle.getDataAsString("date");
        holder.date.setText(LMBDateDisplay.getDisplayableDate(formatter, date));
        // The amount is the check's counted sum from getControledSum rather than a single stored
        // field.
        holder.amt.setText(LMBPriceDisplay.getDisplayablePriceWithDevise(controle.getControledSum()));


        long id_vendeur = controle.getDataAsLong("id_vendeur");
        MetaFront.getById(new LMBRequestOneCallback<LMBVendeur>() {
            @Override
            public void callback(LMBVendeur result) {
                holder.vendeur.setText(result.getDataAsString("pseudo"));
                holder.vendeur.setTypeface(holder.vendeur.getTypeface(), Typeface.BOLD);
            }
        }, LMBVendeur.class, id_vendeur);
        // String.matches treats type_controle as the regular expression tested against the literal
        // "ouverture"; the stored value "ouverture" selects the open label and any other plain
        // value selects the close label.
        if (("ouverture").matches(controle.getDataAsString("type_controle"))){
            holder.ref.setText(caisseOpenLabel);
        } else {
            holder.ref.setText(caisseCloseLabel);
        }
        holder.date.setTypeface(holder.date.getTypeface(), Typeface.BOLD);
        holder.amt.setTypeface(holder.amt.getTypeface(), Typeface.BOLD);
        holder.ref.setTypeface(holder.ref.getTypeface(), Typeface.BOLD);
        holder.vendeur.setTypeface(holder.ref.getTypeface(), Typeface.BOLD);
        holder.client.setVisibility(View.GONE);
        holder.separator.setVisibility(View.GONE);
        // Width 0 with layout weight 5 makes the reference's width come from its weight in the
        // parent LinearLayout, letting it spread into the space the hidden client column leaves.
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 5);
        holder.ref.setLayoutParams(param);
        return view;
    }

    /**
     * After the confirmation popup, queues the check's ticket on a new print queue and sends it to
     * the active printer with a default callback; when no printer is active, only an info message
     * is posted.
     */
    private void reprintControle(final LMBCaisseControle controle){
        YesNoPopup popup = new YesNoPopup(activity, CommonsCore.getResourceString(R.string.reprint_ticket));
        popup.setOnValidateListener(new YesNoPopup.OnPopupValidatedListener() {
            @Override
            public void onPopupValidated(boolean yes) {
                LMBPrinterQueue ticketPrinter = new LMBPrinterQueue();
                ticketPrinter.queueTicket(controle);
                AbstractPrinter printer = RoverCashConfig.Printer.getActivePrinterDevice();
                if(printer!=null) {
                    printer.print(activity, ticketPrinter, new SimplePrinterCallback());
                } else {
                    RoverCashMessageService.getInstance().postInfo(CommonsCore.getResourceString(R.string.no_printer_added));
                }
            }
        });
        popup.show();
    }

    /**
     * One instance is made per row fill, either for a check or for a document with an optional
     * movement, and holds what the drawer icons act on; isFromVente tells sale rows, which offer a
     * return, from movement rows, which offer a refund.
     */
    private class onLineClick implements View.OnClickListener{

        /**
         * docClass and idDoc let onRetour reload the sale from storage instead of relying on the
         * document held in memory.
         */
        private Class docClass;
        public Long idDoc;
        private LMDocument doc;
        private LMBCaisseMouvement mouv;
        private DrawerLayout view;
        /**
         * Stays null for document rows; initActionListeners tests it to choose which icons to show
         * and what they act on.
         */
        private LMBCaisseControle controle = null;
        private boolean isFromVente;

        public onLineClick(View view, LMBCaisseControle controle){
            this.view = (DrawerLayout) view;
            this.controle = controle;
            isFromVente = false;
        }

        public onLineClick(View view, LMDocument doc, LMBCaisseMouvement mouv, boolean isFromVente){
            this.view = (DrawerLayout) view;
            this.docClass = doc.getClass();
            this.idDoc = doc.getKeyValue();
            this.doc = doc;
            this.mouv = mouv;
            this.isFromVente = isFromVente;
        }

        @Override
        public void onClick(View v) {
            // The transparent scrim keeps the list visible behind the opened panel; an open drawer
            // also makes getView inflate a new view instead of recycling this one.
            view.setScrimColor(activity.getResources().getColor(R.color.transparent));
            view.openDrawer(Gravity.RIGHT);
            // The icons are wired on every tap, so they always act on this listener's entry.
            initActionListeners();
        }
        /**
         * These listener fields are created with the instance but read doc and mouv only when
         * clicked.
         */
        private View.OnClickListener onPrint = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                YesNoPopup popup = new YesNoPopup(activity, CommonsCore.getResourceString(R.string.wanna_print_again));
                popup.setOnValidateListener(new YesNoPopup.OnPopupValidatedListener() {
                    @Override
                    public void onPopupValidated(boolean yes) {
                        if (yes) {
                            // Reprinting goes through TicketActivity with the document, as done in
                            // reprintTickets below.
                            reprintTickets(doc);
                        }
                    }
                });
                popup.show();
            }
        };
        private View.OnClickListener onShow = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displayTickets(doc);
            }
        };
        private View.OnClickListener onSend = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prepareResentEticket(doc);
            }

        };
        private View.OnClickListener onRetour = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current seller's right to record returns is checked before any confirmation;
                // without it only a toast appears.
                if (ListVendeursHolder.getInstance().getCurrent().canAdminEnregistrerRetour()) {
                    YesNoPopup popup = new YesNoPopup(activity, CommonsCore.getResourceString(R.string.confirm_sell_back));
                    popup.setOnValidateListener(new YesNoPopup.OnPopupValidatedListener() {
                        @Override
                        public void onPopupValidated(boolean yes) {
                            if (yes) {
                                // The sale is reloaded by class and id; when nothing is found a
                                // message popup is shown and no return is built.
                                MetaFront.getById(new LMBRequestOneCallback<LMBVente>() {
                                    @Override
                                    public void onNothingFound() {
                                        MessagePopup popup = new MessagePopup(activity, CommonsCore.getResourceString(R.string.no_doc_found), CommonsCore.getResourceString(R.string.go_on));
                                        popup.show();
                                    }

                                    @Override
                                    public void callback(LMBVente vente) {
                                        // A sale that is itself a return, or that already has one,
                                        // is refused with its own message; only a plain sale gets
                                        // a return document built from it.
                                        if (vente.isRetour()) {
                                            MessagePopup popup = new MessagePopup(activity, CommonsCore.getResourceString(R.string.vente_new_retour_error_is_retour));
                                            popup.show();
                                        } else if (vente.hasRetour()) {
                                            MessagePopup popup = new MessagePopup(activity, CommonsCore.getResourceString(R.string.vente_new_retour_error_is_returned));
                                            popup.show();
                                        } else {
                                            LMBVente venteRetour = LMBVente.createVenteRetourFrom(vente);
                                            suggestVenteRetour(venteRetour);
                                        }
                                    }
                                }, docClass, idDoc);
                            }
                        }
                    });
                    popup.show();
                } else {
                    ToastPopup toast = new ToastPopup(activity, CommonsCore.getResourceString(R.string.droits_insuffisants));
                    toast.show();
                }
            }
        };
        private View.OnClickListener onRefund = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The refund choice is delegated with the loaded document and the movement this
                // row shows.
                refundProcessor.suggestRefundPayMeths(doc, mouv);
            }
        };
        /**
         * Binds the drawer's four icons for this row's entry; the bindings below are applied in
         * order, so later ones override earlier ones for the return icon.
         */
        private void initActionListeners(){
            ImageView print = (ImageView) view.findViewById(R.id.print);
            ImageView show = (ImageView) view.findViewById(R.id.show);
            ImageView send = (ImageView) view.findViewById(R.id.send);
            ImageView retour = (ImageView) view.findViewById(R.id.retour);
            // Check rows hide return and send and bind print and show to the check; document rows
            // bind them to the shared document listeners.
            if (controle != null) {
                retour.setVisibility(View.GONE);
                send.setVisibility(View.GONE);
                print.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        reprintControle(controle);
                    }
                });
                show.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        displayControlTicket(controle);
                    }
                });
            } else {
                show.setOnClickListener(onShow);
                print.setOnClickListener(onPrint);
            }
            // Return and send get the document listeners on every row; on check rows both icons
            // are already hidden.
            retour.setOnClickListener(onRetour);
            send.setOnClickListener(onSend);
            // On a check row isFromVente is false and mouv is null, so the return icon is hidden
            // again here.
            if (!isFromVente) {
                // On a movement row the same icon refunds the payment that the movement records.
                if (mouv != null) {
                    retour.setOnClickListener(onRefund);
                } else {
                    retour.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Makes the new return sale the current document, then goes back from this screen with
         * onBackPressed.
         */
        private void suggestVenteRetour(LMBVente newVente){
            CurrentDocumentHolder.getInstance().setCurrentDocument(newVente, false);
            activity.onBackPressed();
        }

        /**
         * reprintTickets and prepareResentEticket build the same intent with the document under
         * param_document and differ only in the action string.
         */
        private void reprintTickets(LMDocument document){
            Intent intent = new Intent(activity, TicketActivity.class);
            intent.setAction("RoverCashDocReprint");
            Bundle bundle = new Bundle();
            bundle.putParcelable("param_document", document);
            intent.putExtras(bundle);
            activity.startActivity(intent);
        }

        private void prepareResentEticket(LMDocument document){
            Intent intent = new Intent(activity, TicketActivity.class);
            intent.setAction("RoverCashDocResend");
            Bundle bundle = new Bundle();
            bundle.putParcelable("param_document", document);
            intent.putExtras(bundle);
            activity.startActivity(intent);
        }

        /**
         * Shows a dialog with the document's ticket preview followed by any extra payment receipts
         * stored in its detail_reglements.
         */
        private void displayTickets(LMDocument document){
            LinearLayout view = (LinearLayout) inflater.inflate(R.layout.popup_display_tickets, null, false);
            LinearLayout container = (LinearLayout) view.findViewById(R.id.ticket_container);
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            final AlertDialog alertDialog = builder.create();
            // Zero spacing lets the inflated popup layout fill the dialog; the cross and the
            // button both simply cancel it.
            alertDialog.setView(view, 0, 0, 0, 0);
            view.findViewById(R.id.cross).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.cancel();
                }
            });
            view.findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.cancel();
                }
            });

            // The preview is rendered into the container first, so the receipts added below appear
            // after it.
            RCTicketPreview preview = new RCTicketPreview(activity, document, container);
            preview.generateTicketPreview();


            String reglementsStr = document.getDataAsString("detail_reglements");
            JSONArray json;
            try {
                json = new JSONArrayParcelable(reglementsStr);
                for (int i = 0; i < json.length(); i++) {
                    JSONObject reglement = json.getJSONObject(i);
                    String refMode = reglement.getString("ref_reglement_mode");
                    // refMode is used as the pattern for String.matches against the literals E_CB
                    // and S_CB; only entries that match are searched for a ticket_gie block.
                    if (("E_CB").matches(refMode) || ("S_CB").matches(refMode)) {
                        String gieClient = null;
                        // The client ticket and the signature are read in separate try blocks, so
                        // a missing signature still leaves the client ticket; either stays null
                        // when infos_supp or ticket_gie is absent.
                        try {
                            gieClient = reglement.getJSONObject("infos_supp").getJSONObject("ticket_gie").getString("ticket_client");
                        } catch (JSONException e) {
                            LMBLog.w(TAG, "JSONException when parsing reglements : " + e.getMessage());
                        }
                        String base64signature = null;
                        try {
                            base64signature = reglement.getJSONObject("infos_supp").getJSONObject("ticket_gie").getString("signature");
                        } catch (JSONException e) {
                            LMBLog.w(TAG, "JSONException when parsing reglements : " + e.getMessage());
                        }
                        // A receipt is added only when ticket_client is not blank, preceded by a
                        // gray separator 250 dp wide and 2 dp high, with dp converted to pixels
                        // for the screen density.
                        if (StringUtils.isNotBlank(gieClient)) {
                            View SEPARATOR = new View(activity);
                            SEPARATOR.setLayoutParams(new LinearLayout.LayoutParams((int) DisplayUtils.convertDpToPixel(250, activity), (int) DisplayUtils.convertDpToPixel(2, activity)));
                            SEPARATOR.setBackgroundColor(Color.GRAY);
                            container.addView(SEPARATOR);
                            container.addView(TicketGieView.generateTicketGieView(activity, container, gieClient, base64signature));
                        }
                    }
                }
            } catch(Exception e){
                // Any other failure, such as detail_reglements not parsing as a JSON array or an
                // entry without ref_reglement_mode, is logged here; the dialog still opens with
                // whatever was added before the failure.
                LMBLog.exception("Exception", e.getMessage(), e);
            }

            alertDialog.show();
        }

        /**
         * Same popup layout and closing behaviour as displayTickets, but filled with the check's
         * view from CaisseControleView.
         */
        private void displayControlTicket(LMBCaisseControle controle){
            LinearLayout view = (LinearLayout) inflater.inflate(R.layout.popup_display_tickets, null, false);
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            final AlertDialog alertDialog = builder.create();
            alertDialog.setView(view, 0, 0, 0, 0);
            LinearLayout container = (LinearLayout) view.findViewById(R.id.ticket_container);
            view.findViewById(R.id.cross).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.cancel();
                }
            });
            view.findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.cancel();
                }
            });
            container.addView(CaisseControleView.generateCaisseControleView(activity, container, controle));

            alertDialog.show();
        }
    }

    /**
     * Caches a row's views so recycled rows skip the lookups; the separator's visibility also
     * marks whether the row was set up as a check line.
     */
    private static class ViewHolder {
        TextView date;
        TextView vendeur;
        TextView ref;
        TextView client;
        TextView amt;
        View separator;
    }
}
