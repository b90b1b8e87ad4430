/*
 * Backs a list of cash-register history rows that mixes cash movements with register opening and
 * closing controls. getView checks each element's runtime type and hands it to one of two
 * builders. Both inflate the same row layout, fill in the date, vendor, document, client, payment
 * mode and amount, and wire an expand toggle and a tap menu. Vendor, client and sale lookups go
 * through MetaFront.getById callbacks, so those views are filled in whenever the callback runs.
 * Menu actions print through the active printer, show a ticket preview dialog, start a mail screen
 * for a result, start a refund, or build a return sale that replaces the current one.
 */
package fr.zalritia.rovercash.phone.ui.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.database.MetaFront;
import fr.zalritia.core.database.callback.LMBRequestOneCallback;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.holder.ListVentesHolder;
import fr.zalritia.core.internal.RoverCashMessageService;
import fr.zalritia.core.model.LMBCaisseControle;
import fr.zalritia.core.model.LMBCaisseMouvement;
import fr.zalritia.core.model.LMBClient;
import fr.zalritia.core.model.LMBPayments;
import fr.zalritia.core.model.LMBVendeur;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.core.printer.AbstractPrinter;
import fr.zalritia.core.printer.DocumentWrapper;
import fr.zalritia.core.printer.LMBPrinterQueue;
import fr.zalritia.core.printer.TicketWrapper;
import fr.zalritia.core.printer.callback.SimplePrinterCallback;
import fr.zalritia.core.ui.view.TicketGieView;
import fr.zalritia.datas.LMBLog;
import fr.zalritia.datas.display.DisplayUtils;
import fr.zalritia.datas.holder.ListVendeursHolder;
import fr.zalritia.datas.json.parcelable.JSONArrayParcelable;
import fr.zalritia.datas.model.LMBMetaModel;
import fr.zalritia.datas.model.LMVendeur;
import fr.zalritia.datas.model.payment.LMBPayMethAbs;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.phone.ui.activity.Caisse;
import fr.zalritia.rovercash.phone.ui.activity.LMBPhoneActivity;
import fr.zalritia.rovercash.phone.ui.activity.TicketClient;
import fr.zalritia.rovercash.roverCashUtils.RCTicketPreview;
import fr.zalritia.rovercash.tablet.ui.popup.MessagePopup;
import fr.zalritia.rovercash.tablet.ui.popup.PopUpMultiMail;
import fr.zalritia.rovercash.tablet.ui.popup.TrackingPopup;
import fr.zalritia.rovercash.tablet.ui.popup.TrackingPopupLine;
import fr.zalritia.rovercash.tablet.ui.popup.TrackingPopupLink;
import fr.zalritia.rovercash.tablet.ui.popup.YesNoPopup;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoListAdapter extends BaseAdapter {

    /**
     * Host activity, used to inflate rows and read resources. Popups are anchored on it and the
     * next screens are started from it.
     */
    private Activity activity;
    /**
     * Request code passed to startActivityForResult when the e-ticket mail screen is opened, so
     * the host activity can recognise that result.
     */
    public static final int REQUEST_CODE_MULTI_MAIL = 25;
    /**
     * Rows come from this list, kept as given; elements are expected to be LMBCaisseMouvement or
     * LMBCaisseControle, and any other type renders as an empty View.
     */
    private List<LMBMetaModel> joinedCtrlMouvs;

    /**
     * Parses the stored date strings of both row kinds into Date objects before they are
     * reformatted for display.
     */
    private SimpleDateFormat dateTimeFormatter = LMBDateFormatters.getDateAndTimeFormatter();
    /**
     * Display format for row dates; pattern letter kk counts hours 1 to 24, so a time of 00:15 is
     * shown as 24:15:00.
     */
    private SimpleDateFormat frenchDateFormatter = new SimpleDateFormat("dd/MM/yyyy kk:mm:ss", Locale.FRANCE);

    public HistoListAdapter(Activity activity, List<LMBMetaModel> joinedCtrlMouvs) {
        this.activity = activity;
        this.joinedCtrlMouvs = joinedCtrlMouvs;
    }


    /**
     * Picks the row builder by instanceof; convertView is passed along but never reused, so each
     * call inflates a fresh row. The fallback keeps the row count equal to getCount even for
     * unknown elements.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LMBMetaModel model = joinedCtrlMouvs.get(position);

        if (model instanceof LMBCaisseMouvement) {
            return generateMouvLine((LMBCaisseMouvement) model, convertView, parent);
        } else if (model instanceof LMBCaisseControle) {
            return generateCtrlLine((LMBCaisseControle) model, convertView, parent);
        }

        return new View(activity);
    }

    /**
     * Builds a control row: bold date, vendor, opening or closing label and controlled sum.
     * Payment-mode and client fields are hidden. Tapping opens a menu with a single reprint entry.
     */
    private View generateCtrlLine(final LMBCaisseControle ctrl, View convertView, ViewGroup parent) {

        LinearLayout view = (LinearLayout) (activity.getLayoutInflater()).inflate(R.layout.p_lines_histo_caisse, parent, false);

        final TextView date = view.findViewById(R.id.histo_line_date);
        try {
            // If the stored date does not parse, the exception is logged and the date view keeps
            // whatever text the layout gives it.
            Date dateCtrl = dateTimeFormatter.parse(ctrl.getDataAsString("date"));
            date.setText(frenchDateFormatter.format(dateCtrl));
            date.setTypeface(date.getTypeface(), Typeface.BOLD);
        } catch (ParseException e) {
            LMBLog.exception("HistoListAdapter", e.getMessage(), e);
        }

        TextView payMeth = view.findViewById(R.id.histo_reglement_type);
        payMeth.setVisibility(View.GONE);

        TextView client = view.findViewById(R.id.histo_line_client);
        client.setVisibility(View.GONE);

        final TextView vendeur = view.findViewById(R.id.histo_line_vendor);
        long id_vendeur = ctrl.getDataAsLong("id_vendeur");
        // Asynchronous vendor lookup; the final TextView is captured so the callback can fill in
        // the pseudo once the vendor is found.
        MetaFront.getById( new LMBRequestOneCallback<LMBVendeur>(){
            @Override
            public void callback(LMBVendeur result) {
                vendeur.setText(CommonsCore.getResourceString(R.string.tea_vendeur) + " : " + result.getDataAsString("pseudo"));
                vendeur.setTypeface(vendeur.getTypeface(), Typeface.BOLD);
            }

        }, LMBVendeur.class, id_vendeur);


        TextView ticket = view.findViewById(R.id.histo_line_ticket);
        // String.matches treats the stored type as a regular expression tested against the literal
        // "ouverture"; the value "ouverture" shows Ouverture, and any value that does not match
        // shows Fermeture.
        if ("ouverture".matches(ctrl.getDataAsString("type_controle"))) {
            ticket.setText("Ouverture");
        } else {
            ticket.setText("Fermeture");
        }
        ticket.setTypeface(ticket.getTypeface(), Typeface.BOLD);


        TextView montant = view.findViewById(R.id.histo_line_amount);
        String montantTxt = "";
        try {
            // The controlled sum is rounded half-up to two decimals, for example 12.345 becomes
            // "12.35". On any failure the text stays empty, so only the suffix is shown.
            BigDecimal amt = ctrl.getControledSum();
            montantTxt = amt.setScale(2, RoundingMode.HALF_UP).toPlainString();
        } catch (Exception e) {
            LMBLog.e("Historique", "Caisse controle montant format error : " + ctrl.getDataAsString("detail_controle"));

            LMBLog.exception("Exception", e.getMessage(), e);
        }
        // Html.fromHtml lets the suffix resource carry markup next to the amount.
        montant.setText(Html.fromHtml(montantTxt + " " + CommonsCore.getResourceString(R.string.no_tva_prompt)));
        montant.setTypeface(montant.getTypeface(), Typeface.BOLD);

        final View extraLine = view.findViewById(R.id.histo_line_extras);
        final View arrow = view.findViewById(R.id.histo_line_arrow);
        View expandable = view.findViewById(R.id.expandable);
        // A zero height means the extra line is collapsed. It is then expanded to 35dp and the
        // arrow turned to 90 degrees; otherwise the line collapses and the arrow turns back to 0.
        expandable.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (extraLine.getHeight() == 0) {
                    LMBPhoneActivity.expand(extraLine, (int) DisplayUtils.convertDpToPixel(35, activity));
                    LMBPhoneActivity.rotate(arrow, 0, 90);
                } else {

                    LMBPhoneActivity.collapse(extraLine);
                    LMBPhoneActivity.rotate(arrow, 90, 0);
                }
            }
        });

        // Returns true for every event so the row keeps receiving the gesture up to ACTION_UP. The
        // menu then opens at the finger's raw screen coordinates.
        view.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (MotionEvent.ACTION_UP == event.getAction()) {
                    // Reprinting asks for confirmation in a YesNoPopup first; only a yes answer
                    // reaches reprintControle.
                    TrackingPopupLine reprint = new TrackingPopupLine("Imprimer ticket", activity.getResources().getDrawable(R.drawable.printing_white), new TrackingPopupLink() {
                        @Override
                        public void onClick() {
                            final YesNoPopup popup = new YesNoPopup(activity, CommonsCore.getResourceString(R.string.wanna_print_again_ctrl));
                            popup.setOnValidateListener(new YesNoPopup.OnPopupValidatedListener() {
                                @Override
                                public void onPopupValidated(boolean yes) {
                                    if (yes) {
                                        reprintControle(ctrl, activity);
                                    }
                                }
                            });
                            popup.show();
                        }
                    });

                    final List<TrackingPopupLine> popupLines = new ArrayList<>(1);
                    popupLines.add(reprint);


                    TrackingPopup popup = new TrackingPopup(popupLines);
                    popup.alertDialogAt(activity, (int) event.getRawX(), (int) event.getRawY());
                }

                return true;
            }
        });

        return view;
    }

    /**
     * Builds a movement row: date, vendor, linked sale number, client, payment mode and amount.
     * The tap menu acts on the linked sale, which each action fetches again by id when it is
     * chosen.
     */
    private View generateMouvLine(final LMBCaisseMouvement mouv, View convertView, ViewGroup parent) {

        LinearLayout view = (LinearLayout) (activity.getLayoutInflater()).inflate(R.layout.p_lines_histo_caisse, parent, false);
        final TextView date = view.findViewById(R.id.histo_line_date);
        try {
            // Movements use the date_move field and, unlike control rows, the date is not made
            // bold.
            Date dateCtrl = dateTimeFormatter.parse(mouv.getDataAsString("date_move"));
            date.setText(frenchDateFormatter.format(dateCtrl));
        } catch (ParseException e) {
            LMBLog.exception("HistoListAdapter", e.getMessage(), e);
        }

        final TextView vendeur = view.findViewById(R.id.histo_line_vendor);
        long id_vendeur = mouv.getDataAsLong("id_vendeur");
        MetaFront.getById( new LMBRequestOneCallback<LMBVendeur>(){
            @Override
            public void callback(LMBVendeur result) {
                vendeur.setText(CommonsCore.getResourceString(R.string.tea_vendeur) + " : " + result.getDataAsString("pseudo"));
            }

        }, LMBVendeur.class, id_vendeur);

        final TextView ticket = view.findViewById(R.id.histo_line_ticket);
        // id_doc links the movement to a sale; a value of -1 or lower leaves the ticket field
        // blank. The menu actions below still query with this same id.
        final long id_vente = mouv.getDataAsLong("id_doc");
        if (id_vente > -1) {
            // generateNiceId turns the raw sale id into its display reference, using a fresh
            // LMBVente instance.
            ticket.setText(LMBVente.generateNiceId(new LMBVente(), id_vente));
        }

        final TextView object = view.findViewById(R.id.histo_line_client);

        long id_client = mouv.getDataAsLong("id_client");
        // A client id of -1 marks a counter sale: a fixed label is shown and no lookup is made.
        if (id_client == -1) {
            object.setText(CommonsCore.getResourceString(R.string.client_comptoir));
        } else {
            MetaFront.getById( new LMBRequestOneCallback<LMBClient>(){
                @Override
                public void callback(LMBClient result) {
                    object.setText(result.getDataAsString("nom_complet"));
                }

            }, LMBClient.class, id_client);
        }

        TextView reglementType = view.findViewById(R.id.histo_reglement_type);
        // Converts the numeric payment mode id into its display name.
        reglementType.setText(LMBPayMethAbs.idModeToPayMethName(activity, mouv.getDataAsInt("id_reglement_mode")));


        TextView montant = view.findViewById(R.id.histo_line_amount);
        String montantTxt = "";
        try {
            // The amount string is parsed into a BigDecimal and rounded to two decimals, for
            // example "7.5" becomes "7.50". A missing or non-numeric value throws, is logged, and
            // leaves only the suffix.
            BigDecimal amt = new BigDecimal(mouv.getDataAsString("montant"));
            montantTxt = amt.setScale(2, RoundingMode.HALF_UP).toPlainString();
        } catch (Exception e) {
            LMBLog.e("Historique", "Caisse mouvement montant format error : " + mouv.getDataAsString("montant"));
            LMBLog.exception("Exception", e.getMessage(), e);
        }
        montant.setText(Html.fromHtml(montantTxt + " " + CommonsCore.getResourceString(R.string.no_tva_prompt)));

        //Gestion de la ligne de détails suplémentaire
        final View extraLine = view.findViewById(R.id.histo_line_extras);
        final View arrow = view.findViewById(R.id.histo_line_arrow);
        View expandable = view.findViewById(R.id.expandable);
        expandable.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (extraLine.getHeight() == 0) {
                    // Movement rows expand their extra line to 60dp, taller than the 35dp used for
                    // control rows.
                    LMBPhoneActivity.expand(extraLine, (int) DisplayUtils.convertDpToPixel(60, activity));
                    LMBPhoneActivity.rotate(arrow, 0, 90);
                } else {

                    LMBPhoneActivity.collapse(extraLine);
                    LMBPhoneActivity.rotate(arrow, 90, 0);
                }
            }
        });

        view.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (MotionEvent.ACTION_UP == event.getAction()) {
                    // The refund entry casts the host activity to Caisse to reach its refund
                    // processor. It is only added to the menu for vendors allowed to cancel.
                    TrackingPopupLine refund = new TrackingPopupLine(CommonsCore.getResourceString(R.string.refund), activity.getResources().getDrawable(R.drawable.icon_hand_white), new TrackingPopupLink() {
                        @Override
                        public void onClick() {
                            // The sale is fetched at tap time rather than when the row is built.
                            // If none is found, a message popup replaces the action.
                            MetaFront.getById( new LMBRequestOneCallback<LMBVente>(){
                                @Override
                                public void onNothingFound() {
                                        MessagePopup popup = new MessagePopup(activity, CommonsCore.getResourceString(R.string.no_vente_found), CommonsCore.getResourceString(R.string.go_on));
                                        popup.show();
                                }

                                @Override
                                public void callback(LMBVente result) {
                                    ( (Caisse) activity).getRefundProcessor().suggestRefundPayMeths(result, mouv);
                                }

                            }, LMBVente.class, id_vente);
                        }
                    });

                    // Reprint fetches the sale, asks for confirmation in a MessagePopup, and calls
                    // reprintTickets only when that popup is validated.
                    TrackingPopupLine reprint = new TrackingPopupLine(CommonsCore.getResourceString(R.string.to_print_tickets), activity.getResources().getDrawable(R.drawable.printing_white), new TrackingPopupLink() {
                        @Override
                        public void onClick() {
                            MetaFront.getById( new LMBRequestOneCallback<LMBVente>(){
                                @Override
                                public void onNothingFound() {
                                    MessagePopup popup = new MessagePopup(activity, CommonsCore.getResourceString(R.string.no_vente_found), CommonsCore.getResourceString(R.string.go_on));
                                    popup.show();
                                }

                                @Override
                                public void callback(final LMBVente vente) {
                                    final MessagePopup popup = new MessagePopup(activity, CommonsCore.getResourceString(R.string.wanna_print_again), CommonsCore.getResourceString(R.string.go_on));
                                    popup.setOnValidateListener(new MessagePopup.OnMessagePopupValidatedListener() {
                                        @Override
                                        public void onValidated() {
                                                reprintTickets(vente);
                                        }
                                    });
                                    popup.show();
                                }

                            }, LMBVente.class, id_vente);
                        }
                    });

                    // Shows the sale's ticket preview, plus any card-payment tickets, in a dialog
                    // built by displayTickets.
                    TrackingPopupLine displayTickets = new TrackingPopupLine(CommonsCore.getResourceString(R.string.show_tickets), activity.getResources().getDrawable(R.drawable.book), new TrackingPopupLink() {
                        @Override
                        public void onClick() {
                            MetaFront.getById( new LMBRequestOneCallback<LMBVente>(){
                                @Override
                                public void onNothingFound() {
                                    MessagePopup popup = new MessagePopup(activity, CommonsCore.getResourceString(R.string.no_vente_found), CommonsCore.getResourceString(R.string.go_on));
                                    popup.show();
                                }

                                @Override
                                public void callback(LMBVente vente) {
                                    displayTickets(vente);
                                }

                            }, LMBVente.class, id_vente);
                        }
                    });

                    // Opens the multi-mail screen for the fetched sale so its e-ticket can be sent
                    // again.
                    TrackingPopupLine resendEticket = new TrackingPopupLine(CommonsCore.getResourceString(R.string.resend_tickets), activity.getResources().getDrawable(R.drawable.resend_ticket), new TrackingPopupLink() {
                        @Override
                        public void onClick() {
                            MetaFront.getById( new LMBRequestOneCallback<LMBVente>(){
                                @Override
                                public void onNothingFound() {
                                    MessagePopup popup = new MessagePopup(activity, CommonsCore.getResourceString(R.string.no_vente_found), CommonsCore.getResourceString(R.string.go_on));
                                    popup.show();
                                }

                                @Override
                                public void callback(LMBVente vente) {
                                    prepareResentEticket(vente);
                                }

                            }, LMBVente.class, id_vente);
                        }
                    });

                    // Turns the sale into a return sale after a yes/no confirmation, then leaves
                    // this screen for the ticket screen.
                    TrackingPopupLine returnVente = new TrackingPopupLine(CommonsCore.getResourceString(R.string.back_selling), activity.getResources().getDrawable(R.drawable.delivery_white), new TrackingPopupLink() {
                        @Override
                        public void onClick() {
                            final YesNoPopup sure = new YesNoPopup(activity, CommonsCore.getResourceString(R.string.confirm_sell_back));
                            sure.setOnValidateListener(new YesNoPopup.OnPopupValidatedListener() {
                                @Override
                                public void onPopupValidated(boolean yes) {
                                    if (yes) {
                                        // The current sale is read when the user confirms, before
                                        // the lookup starts. That same instance is the one stashed
                                        // in the callback.
                                        final LMBVente currentVente = ListVentesHolder.getInstance().getCurrentVente();
                                        MetaFront.getById( new LMBRequestOneCallback<LMBVente>(){
                                            @Override
                                            public void onNothingFound() {
                                                    MessagePopup popup = new MessagePopup(activity, CommonsCore.getResourceString(R.string.no_vente_found), CommonsCore.getResourceString(R.string.go_on));
                                                    popup.show();
                                            }

                                            @Override
                                            public void callback(LMBVente vente) {
                                                    // A non-empty current sale is parked in the holder's
                                                    // list before being replaced, so the sale in
                                                    // progress is not dropped.
                                                    if (!currentVente.isEmpty()) {
                                                        ListVentesHolder.getInstance().addVente(currentVente);
                                                    }

                                                    // The return sale built from the fetched sale
                                                    // becomes the current sale that TicketClient will
                                                    // work on.
                                                    LMBVente venteRetour = LMBVente.createVenteRetourFrom(vente);
                                                    ListVentesHolder.getInstance().setCurrentVente(venteRetour);

                                                    Intent intent = new Intent(activity, TicketClient.class);
                                                    activity.overridePendingTransition(R.anim.fade_enter, R.anim.fade_exit);
                                                    // This activity finishes right after starting
                                                    // TicketClient, so going back does not return to the
                                                    // history list.
                                                    activity.startActivity(intent); activity.finish();
                                            }

                                        }, LMBVente.class, id_vente);

                                    }
                                }
                            });
                            sure.show();
                        }
                    });

                    // Menu order is return, refund, reprint, show tickets, resend. Refund appears
                    // only when a current vendor exists and canAdminDoAnnulation is true, so the
                    // menu has four or five entries. The initial capacity of 1 only sizes the list
                    // at first.
                    final List<TrackingPopupLine> popupLines = new ArrayList<>(1);
                    LMVendeur vendeur = ListVendeursHolder.getInstance().getCurrent();
                    popupLines.add(returnVente);
                    if(vendeur != null && vendeur.canAdminDoAnnulation()){
                        popupLines.add(refund);
                    }
                    popupLines.add(reprint);
                    popupLines.add(displayTickets);
                    popupLines.add(resendEticket);

                    TrackingPopup popup = new TrackingPopup(popupLines);

                    popup.alertDialogAt(activity, (int) event.getRawX(), (int) event.getRawY());
                }



                return true;
            }
        });

        return view;
    }

    @Override
    public long getItemId(int position) {
        // The row id is the model's key value, read the same way for controls and movements.
        return joinedCtrlMouvs.get(position).getKeyValue();
    }

    @Override
    public Object getItem(int position) {
        return joinedCtrlMouvs.get(position);
    }

    @Override
    public int getCount() {
        return joinedCtrlMouvs.size();
    }

    /**
     * Queues the control as a single ticket and prints it on the active printer. If no printer is
     * configured, an info message is posted and nothing is printed.
     */
    private void reprintControle(LMBCaisseControle controle, Context context) {
        LMBPrinterQueue ticketPrinter = new LMBPrinterQueue();
        ticketPrinter.queueTicket(controle);

        AbstractPrinter printer = RoverCashConfig.Printer.getActivePrinterDevice();
        if (printer != null) {
            printer.print(activity, ticketPrinter, new SimplePrinterCallback());
        } else {
            RoverCashMessageService.getInstance().postInfo(CommonsCore.getResourceString(R.string.no_printer_added));
        }
    }

    /**
     * Queues the extra card-payment tickets first and the sale document last, so they print in
     * that order. The sale's payments must be an LMBPayments instance for the cast to succeed.
     */
    private void reprintTickets(LMBVente vente) {
        LMBPrinterQueue ticketPrinter = new LMBPrinterQueue();

        LMBPayments payments = (LMBPayments) vente.getPayments();
        List<TicketWrapper> tickets = payments.getReglementsExtraGIETickets();
        for (TicketWrapper ticket : tickets) {
            ticketPrinter.queueTicket(ticket);
        }
        ticketPrinter.queueTicket(new DocumentWrapper(activity, vente, true));

        // Same printer check as reprintControle: with no active device, only an info message is
        // posted.
        AbstractPrinter printer = RoverCashConfig.Printer.getActivePrinterDevice();
        if (printer != null) {
            printer.print(activity, ticketPrinter, new SimplePrinterCallback());
        } else {
            RoverCashMessageService.getInstance().postInfo(CommonsCore.getResourceString(R.string.no_printer_added));
        }
    }

    /**
     * Shows the sale in a dialog with a ticket preview, then appends each card payment's ticket
     * below a gray separator. Both the cross and the button only cancel the dialog.
     */
    private void displayTickets(LMBVente vente) {
        LinearLayout view = (LinearLayout) (activity.getLayoutInflater()).inflate(R.layout.popup_display_tickets, null, false);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        final AlertDialog alertDialog = builder.create();
        // Zero spacing makes the inflated layout fill the dialog without extra padding.
        alertDialog.setView(view, 0, 0, 0, 0);

        final LinearLayout container = view.findViewById(R.id.scroll_container);

        View cross = view.findViewById(R.id.cross);
        cross.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.cancel();
            }
        });

        View okButton = view.findViewById(R.id.button);
        okButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.cancel();
            }
        });

        // The preview fills the scroll container first, so card tickets added later appear after
        // it.
        RCTicketPreview preview = new RCTicketPreview(activity, vente, container);
        preview.generateTicketPreview();

        // detail_reglements is read as a JSON array of payments. Any failure here stops the
        // remaining entries, but the dialog is still shown with what was added so far.
        String reglementsStr = vente.getDataAsString("detail_reglements");
        try {
            JSONArray json = new JSONArrayParcelable(reglementsStr);
            for (int i = 0; i < json.length(); i++) {
                String gieClient = null;
                String base64signature = null;
                JSONObject reglement = json.getJSONObject(i);
                String refMode = reglement.getString("ref_reglement_mode");
                // Card payments may carry a GIE ticket to append after the preview
                if ("E_CB".matches(refMode) || "S_CB".matches(refMode)) {
                    // Ticket text and signature are read in separate try blocks. A missing
                    // signature then does not discard the ticket text; a missing key leaves its
                    // value null and logs a warning.
                    try {
                        gieClient = reglement.getJSONObject("infos_supp").getJSONObject("ticket_gie").getString("ticket_client");
                    } catch (JSONException e) {
                        LMBLog.w("HistoListAdapter", e.getMessage());
                    }
                    try {
                        base64signature = reglement.getJSONObject("infos_supp").getJSONObject("ticket_gie").getString("signature");
                    } catch (JSONException e) {
                        LMBLog.w("HistoListAdapter", e.getMessage());
                    }
                    // Only a non-blank ticket text is shown, after a gray separator of 250dp by
                    // 2dp. The signature may be null when passed to TicketGieView.
                    if (StringUtils.isNotBlank(gieClient)) {
                        View SEPARATOR = new View(activity);
                        SEPARATOR.setLayoutParams(new LinearLayout.LayoutParams((int) DisplayUtils.convertDpToPixel(250, activity), (int) DisplayUtils.convertDpToPixel(2, activity)));
                        SEPARATOR.setBackgroundColor(Color.GRAY);
                        container.addView(SEPARATOR);
                        container.addView(TicketGieView.generateTicketGieView(activity, container, gieClient, base64signature));
                    }
                }
            }
        } catch (Exception e) {
            LMBLog.exception("Exception", e.getMessage(), e);
        }

        alertDialog.show();

    }

    /**
     * Starts the multi-mail screen with the sale's key under "extra_id". The client's mail is
     * pre-filled only when it is not blank, and the result comes back with
     * REQUEST_CODE_MULTI_MAIL.
     */
    private void prepareResentEticket(LMBVente vente) {
        Intent intent = new Intent(activity, PopUpMultiMail.class);
        String mail = vente.getClient().getDataAsString("mail");
        Bundle bundle = new Bundle();
        bundle.putLong("extra_id", vente.getKeyValue());
        if (StringUtils.isNotBlank(mail)) {
            bundle.putString("email_list_first_item", mail);
        }
        intent.putExtras(bundle);

        activity.startActivityForResult(intent, REQUEST_CODE_MULTI_MAIL);
    }


}
