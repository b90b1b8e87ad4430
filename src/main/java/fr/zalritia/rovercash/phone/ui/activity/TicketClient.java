/*
 * Shows the sale held as current in ListVentesHolder as a ticket list, and lets the user add
 * articles by barcode scan, attach or remove a client, open the catalogue, put the sale on hold,
 * or go to payment. Results from the scanner, the client directory and the variant picker come
 * back through onActivityResult, which edits the current sale and rebuilds or refreshes the list
 * adapter. The header and footer actions are rebuilt from the current sale whenever
 * requestHeaderUpdate or requestFooterUpdate runs. Because the sale lives in the shared holder,
 * any other screen that reads the holder sees the same sale.
 */
package fr.zalritia.rovercash.phone.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.database.MetaFront;
import fr.zalritia.core.database.callback.LMBRequestOneCallback;
import fr.zalritia.core.holder.ListVentesHolder;
import fr.zalritia.core.internal.RoverCashMessageService;
import fr.zalritia.core.model.LMBArticle;
import fr.zalritia.core.model.LMBClient;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.core.ui.utils.UiUtils;
import fr.zalritia.datas.holder.ListClientsHolder;
import fr.zalritia.datas.model.document.LMBDocLine;
import fr.zalritia.datas.model.document.LMDocument;
import fr.zalritia.datas.query.QueryUtils;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.phone.ui.action.UserAction;
import fr.zalritia.rovercash.phone.ui.adapter.TicketListAdapter;
import fr.zalritia.rovercash.tablet.ui.adapter.TicketDragSortListAdapter;
import fr.zalritia.rovercash.tablet.ui.popup.ArticleDeclinaisonPopup;
import fr.zalritia.rovercash.tablet.ui.popup.MessagePopup;
import fr.zalritia.rovercash.tablet.ui.popup.ToastPopup;
import fr.zalritia.rovercash.tablet.ui.popup.YesNoPopup;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Implementing the drag-sort listener lets a list adapter report reordered or removed lines back
 * here, so the footer total can be recomputed.
 */
public class TicketClient extends LMBPhoneActivity implements TicketDragSortListAdapter.OnListSortedListener {

    /**
     * These request codes let onActivityResult tell the client-directory result apart from the
     * scanner result. The variant picker uses the literal 345 instead.
     */
    private final static int CLIENT_REQUEST_CODE = 36;
    private final static int SCAN_REQUEST_CODE = 0xC0DE;

    private View containerScan;
    private View containerClient;
    private View containerCatalog;
    private ListView ticketList;
    private TextView currentClient;
    private ImageView removeClient;

    @Override
    public ViewGroup getContentView(LayoutInflater inflater, ViewGroup parent) {
        // The views fetched below are kept in fields because the click listeners and
        // onActivityResult use them later, so this method must run before any result arrives.
        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.p_lmb_activity_ticket_client, parent, false);

        containerScan = view.findViewById(R.id.container_scan);
        containerClient = view.findViewById(R.id.container_client);
        containerCatalog = view.findViewById(R.id.container_catalog);
        ticketList = view.findViewById(R.id.ticket_list);
        currentClient = view.findViewById(R.id.vente_current_client);
        removeClient = view.findViewById(R.id.vente_remove_client);

        containerScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The scanned text comes back to onActivityResult under the "SCAN_RESULT" extra,
                // together with SCAN_REQUEST_CODE.
                Intent scanner = new Intent("com.google.zxing.client.android.SCAN");
                scanner.setPackage(CommonsCore.getApplicationPackageName());// Force le SCAN avec ZXING
                scanner.addCategory(Intent.CATEGORY_DEFAULT);

                // With CLEAR_TOP, if a scanner activity already exists in the task, the activities
                // above it are cleared instead of a second scanner being stacked.
                scanner.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                scanner.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

                startActivityForResult(scanner, SCAN_REQUEST_CODE);
            }
        });
        containerClient.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The directory is started for a result; a chosen client comes back with result
                // code 82 and a "client" parcelable extra.
                Intent intent = new Intent(TicketClient.this, Annuaire.class);
                startActivityForResult(intent, CLIENT_REQUEST_CODE);
                overridePendingTransition(R.anim.fade_enter, R.anim.fade_exit);
            }
        });
        containerCatalog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No result is awaited from the catalogue; onPostResume redraws the list when this
                // screen comes back to the front.
                Intent intent = new Intent(TicketClient.this, Catalogue.class);
                startActivity(intent);
                overridePendingTransition(R.anim.fade_enter, R.anim.fade_exit);
            }
        });

        // The list and the client label are built from whichever sale is current in the shared
        // holder at the moment the view is inflated.
        final LMBVente vente = ListVentesHolder.getInstance().getCurrentVente();
        ticketList.setAdapter(new TicketListAdapter(this, vente));

        // The label reads the "nom_complet" field of the sale's client, so getClient() must not
        // return null here.
        currentClient.setText(CommonsCore.getResourceString(R.string.client) + " : " + vente.getClient().getDataAsString("nom_complet"));
        removeClient.setOnClickListener(removeClientListener);

        disableMessageServiceInfoReceiver();

        return view;
    }

    /**
     * The header shows the display id of the current sale, read again on each header refresh.
     */
    protected String getHeaderText() {
        return ListVentesHolder.getInstance().getCurrentVente().getNiceId();
    }

    /**
     * An empty sale is simply left: back first collapses an open menu, then closes the screen. A
     * sale with lines is only left after the user agrees to put it on hold.
     */
    public void onBackPressed() {
        final LMBVente currentVente = ListVentesHolder.getInstance().getCurrentVente();
        if (currentVente.isEmpty()) {
            if (isMenuExpanded()) {
                collapseMenu();
            } else {
                finish();
                overridePendingTransition(R.anim.fade_enter, R.anim.fade_exit);
            }
        } else {
            YesNoPopup popup = new YesNoPopup(this, CommonsCore.getResourceString(R.string.confirm_mise_en_attente));
            popup.setOnValidateListener(new YesNoPopup.OnPopupValidatedListener() {
                @Override
                public void onPopupValidated(boolean confirmed) {
                    if (confirmed) {
                        // On hold means the sale is appended to the holder's list and a fresh
                        // LMBVente replaces it as current. The order matters: the old sale must be
                        // saved before it is replaced.
                        ListVentesHolder.getInstance().addVente(currentVente);
                        ListVentesHolder.getInstance().setCurrentVente(new LMBVente());
                        if (isMenuExpanded()) {
                            collapseMenu();
                        } else {
                            finish();
                            overridePendingTransition(R.anim.fade_enter, R.anim.fade_exit);
                        }
                    }
                }
            });
            popup.show();
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // Returning from the catalogue, the editor or payment may leave the shared sale changed,
        // so the list, header and footer are redrawn on every resume.
        BaseAdapter adapter = (BaseAdapter) ticketList.getAdapter();
        adapter.notifyDataSetChanged();

        requestHeaderUpdate();
        requestFooterUpdate();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // This handles the variant picker started by addScannedArticle with request code 345. It
        // needs result code 648 and non-null extras; the quantity falls back to 1 when the
        // "result_extra_qty" extra is absent.
        if (requestCode == 345 && resultCode == 648 && data != null) {
            if (data.getExtras() != null) {
                LMBArticle article = data.getExtras().getParcelable("result_extra_article_declinaison");
                float qty = data.getExtras().getFloat("result_extra_qty", 1);
                LMBVente vente = ListVentesHolder.getInstance().getCurrentVente();
                LMDocument.DOC_LINE_OPERATION_RESULT addResult = vente.addDocLineStdImpl(article, qty);
                // Only a line that was added or updated rebuilds the list and posts the info
                // message; any other outcome leaves the ticket as it was.
                if (addResult == LMDocument.DOC_LINE_OPERATION_RESULT.ADDED || addResult == LMDocument.DOC_LINE_OPERATION_RESULT.UPDATED) {
                    RoverCashMessageService.getInstance().postInfo(CommonsCore.getResourceString(R.string.product_added_in_ticket));
                    ticketList.setAdapter(new TicketListAdapter(this, vente));
                }

            }
        } else if (requestCode == CLIENT_REQUEST_CODE) {
            // The directory signals a chosen client with 82. The client is stored on the current
            // sale and the remove button is shown, which removeClientListener hides again.
            if (resultCode == 82) {
                LMBClient client = data.getExtras().getParcelable("client");
                ListVentesHolder.getInstance().getCurrentVente().setClient(client);
                currentClient.setText(CommonsCore.getResourceString(R.string.client) + " : " + client.getDataAsString("nom_complet"));
                removeClient.setVisibility(View.VISIBLE);
            }
        } else if (requestCode == SCAN_REQUEST_CODE && resultCode == RESULT_OK && data != null) {
            String contents = data.getStringExtra("SCAN_RESULT");

            // StringUtils.upperCase("tic") gives "TIC", and the prefix check is case-sensitive. So
            // "TIC0042" goes to the ticket lookup, while "3760123" or "tic0042" is searched among
            // articles by label, both references and both barcodes.
            if (StringUtils.isNotBlank(contents) && !contents.startsWith(StringUtils.upperCase("tic"))) {
                String whereClause = QueryUtils.buildAlikeWhereClause("articles", contents,
                        "lib", "reference1", "reference2",
                        "code_barre1", "code_barre2");
                // The last argument limits the lookup to one row. The match goes to
                // addScannedArticle, and a miss shows a popup that quotes the scanned text.
                MetaFront.getListOf(new LMBRequestOneCallback<LMBArticle>() {
                    @Override
                    public void callback(LMBArticle obj) {
                        addScannedArticle(obj);
                    }

                    public void onNothingFound() {
                        MessagePopup popup = new MessagePopup(TicketClient.this, CommonsCore.getResourceString(R.string.no_article_found_scan) + " " + contents + " " + CommonsCore.getResourceString(R.string.no_article_found_scan_end));
                        popup.show();
                    }
                }, LMBArticle.class, whereClause, 1);
            } else if (StringUtils.isNotBlank(contents)) {
                //On considère que c'est un code d'un ticket.
                // Échappe les apostrophes pour ne pas casser la requête
                String escapedContents = contents.replace("'", "''");
                // A ticket is matched by substring on either ticket reference. Only a sale that is
                // not fully paid is offered for completing its payments; a paid match is ignored.
                MetaFront.getListOf(new LMBRequestOneCallback<LMBVente>() {
                    @Override
                    public void callback(LMBVente vente) {
                        if (!vente.getPayments().isPaid()) {
                            suggestVenteCompletePayments(vente);
                        }
                    }
                }, LMBVente.class, "ventes.ref_ticket LIKE '%" + escapedContents + "%' OR ventes.ref_lmb LIKE '%" + escapedContents + "%'");

            }
        }
    }

    /**
     * If the current sale has lines or any recorded payment, the user must confirm putting it on
     * hold before the found sale replaces it. Otherwise the switch happens at once.
     */
    private void suggestVenteCompletePayments(final LMBVente vente) {
        final LMBVente currentVente = ListVentesHolder.getInstance().getCurrentVente();
        if (!currentVente.isEmpty() || !currentVente.getPayments().getPaymentsList().isEmpty()) {
            YesNoPopup popup = new YesNoPopup(TicketClient.this, CommonsCore.getResourceString(R.string.confirm_mise_en_attente));
            popup.setOnValidateListener(new YesNoPopup.OnPopupValidatedListener() {
                @Override
                public void onPopupValidated(boolean confirmed) {
                    if (confirmed) {
                        switchVentes(currentVente, vente);
                    }
                }
            });
            popup.show();
        } else {
            switchVentes(currentVente, vente);
        }
    }

    /**
     * The current sale is added to the on-hold list and the found sale becomes current. The
     * existing adapter, header and footer are then told to redraw.
     */
    private void switchVentes(LMBVente currentVente, LMBVente vente) {
        ListVentesHolder.getInstance().addVente(currentVente);
        ListVentesHolder.getInstance().setCurrentVente(vente);
        BaseAdapter adapter = (BaseAdapter) ticketList.getAdapter();
        adapter.notifyDataSetChanged();
        requestHeaderUpdate();
        requestFooterUpdate();
    }

    /**
     * The result of adding one unit decides the next screen. A line that must be edited opens
     * EditableArticle, and a parent article opens the variant picker with request 345, which
     * onActivityResult completes. An added or updated line rebuilds the list and shows a "+ 1"
     * toast. Any other result does nothing.
     */
    private void addScannedArticle(final LMBArticle article) {
        final LMBVente vente = ListVentesHolder.getInstance().getCurrentVente();
        LMDocument.DOC_LINE_OPERATION_RESULT addResult = vente.addDocLineStdImpl(article);
        if (addResult == LMDocument.DOC_LINE_OPERATION_RESULT.NOT_ADDED_MUST_BE_EDITED) {
            Intent intent = new Intent(TicketClient.this, EditableArticle.class);
            Bundle extras = new Bundle();
            extras.putParcelable("article", article);
            intent.putExtras(extras);
            startActivity(intent);
        } else if (addResult == LMDocument.DOC_LINE_OPERATION_RESULT.NOT_ADDED_PARENT_ARTICLE) {
            Intent intent = new Intent(TicketClient.this, ArticleDeclinaisonPopup.class);

            Bundle extras = new Bundle();
            extras.putParcelable("article_parent", article);
            intent.putExtras(extras);
            startActivityForResult(intent, 345);
        } else if (addResult == LMDocument.DOC_LINE_OPERATION_RESULT.ADDED || addResult == LMDocument.DOC_LINE_OPERATION_RESULT.UPDATED) {
            ticketList.setAdapter(new TicketListAdapter(TicketClient.this, vente));
            RoverCashMessageService.getInstance().postInfo(CommonsCore.getResourceString(R.string.product_added_in_ticket_lt));
            ToastPopup toast = new ToastPopup(TicketClient.this, "+ 1");
            // The toast is placed at the list's absolute top-left screen position, so it appears
            // over the ticket.
            toast.setToastPosition(UiUtils.getAbsoluteLeft(ticketList), UiUtils.getAbsoluteTop(ticketList));
            toast.setDuration(ToastPopup.DURATION.SHORT);
            toast.setTextSize(ToastPopup.TEXT_SIZE.BIG);
            toast.show();
        }
    }

    @Override
    protected UserAction getHeaderUserAction() {
        LMBVente vente = ListVentesHolder.getInstance().getCurrentVente();
        return vente.isEmpty() ? new UserAction(R.drawable.back_arrow, CommonsCore.getResourceString(R.string.back), new UserAction.OnUserActionClickListener() {
            @Override
            public void onUserActionClick(UserAction userAction, Context context, ViewGroup parentView) {
                onBackPressed();
            }
        }).setImageSize(UserAction.IMAGESIZE.SMALL).setTextSize(UserAction.TEXTSIZE.SMALL) : new UserAction(R.drawable.wait_white, CommonsCore.getResourceString(R.string.attente_ticket_lt), new UserAction.OnUserActionClickListener() {
            @Override
            public void onUserActionClick(UserAction userAction, Context context, ViewGroup parentView) {
                onBackPressed();
            }
        }).setImageSize(UserAction.IMAGESIZE.SMALL).setTextSize(UserAction.TEXTSIZE.SMALL);
    }

    @Override
    protected List<UserAction> getFooterUserActions() {
        // The footer holds two actions: the sale total, then the payment button.
        List<UserAction> actions = new ArrayList<>(2);

        final LMBVente vente = ListVentesHolder.getInstance().getCurrentVente();
        String encaissementLib;
        // The sign of getTTCSumAmt(false) picks the label: zero or more gives the cash-in text,
        // and below zero gives the refund text. For example, -12.50 shows refund.
        boolean positiveEnc = vente.getTTCSumAmt(false).compareTo(BigDecimal.ZERO) >= 0;

        if (positiveEnc) {
            encaissementLib = CommonsCore.getResourceString(R.string.bouton_encaisser);
        } else {
            encaissementLib = CommonsCore.getResourceString(R.string.bouton_refund);
        }

        // The total is shown with getTTCSumAmt(true) in plain notation, so 12.5 displays as "12.5
        // €" with no scientific format.
        UserAction totalAction = new UserAction(vente.getTTCSumAmt(true).toPlainString() + " €", null);
        totalAction.setTextSize(UserAction.TEXTSIZE.BIG);

        actions.add(totalAction);


        UserAction encAction = new UserAction(encaissementLib, new UserAction.OnUserActionClickListener() {
            @Override
            public void onUserActionClick(UserAction userAction, Context context, ViewGroup parentView) {
                MappingManager manager = new MappingManager();
                // matches("1") needs the whole value to equal "1". Any other register state offers
                // to open the register in Caisse at pager index 2 instead of starting payment.
                String caisse_state = manager.getVariableValue(RoverCashConfig.Variables.CAISSE_STATE);

                if(!caisse_state.matches("1")){
                    YesNoPopup popup = new YesNoPopup(TicketClient.this, CommonsCore.getResourceString(R.string.caisse_not_opened));
                    popup.setYesButtonText(CommonsCore.getResourceString(R.string.caisse_to_open));
                    popup.setOnValidateListener(new YesNoPopup.OnPopupValidatedListener() {
                        @Override
                        public void onPopupValidated(boolean confirmed) {
                            if(confirmed){
                                Intent intent = new Intent(TicketClient.this, Caisse.class);
                                Bundle extras = new Bundle();
                                extras.putInt("start_pager_index", 2);
                                intent.putExtras(extras);
                                startActivity(intent);
                                overridePendingTransition(R.anim.fade_enter, R.anim.fade_exit);
                            }
                        }
                    });
                    popup.show();
                } else {
                    // The sale is read again from the holder at click time rather than using the
                    // captured vente, and payment only opens when it has lines.
                    if (!ListVentesHolder.getInstance().getCurrentVente().isEmpty()) {
                        Intent intent = new Intent(TicketClient.this, Encaissement.class);
                        startActivity(intent);
                        overridePendingTransition(R.anim.fade_enter, R.anim.fade_exit);
                    } else {
                        MessagePopup popup = new MessagePopup(TicketClient.this, CommonsCore.getResourceString(R.string.panier_is_empty));
                        popup.show();
                    }
                }
            }
        });
        encAction.setTextSize(UserAction.TEXTSIZE.NORMAL);
        actions.add(encAction);
        return actions;
    }

    @Override
    public void onItemSorted() {
        // Reordering or removing lines can change the totals, so only the footer needs to be
        // rebuilt.
        requestFooterUpdate();
    }

    @Override
    public void onItemRemoved(LMBDocLine docLine, int position) {
        requestFooterUpdate();
    }

    @Override
    public Context onContextRequested() {
        // Adapters that call back into this listener get this activity as their Context.
        return this;
    }

    /**
     * The removal only applies when the client key is not -1. Once confirmed, the walk-in client
     * replaces it, the sale is queued for a database update, the label shows the walk-in text and
     * the remove button is hidden.
     */
    private final View.OnClickListener removeClientListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final LMBVente vente = ListVentesHolder.getInstance().getCurrentVente();
            if (vente.getClient().getKeyValue() != -1L) {
                YesNoPopup popup = new YesNoPopup(TicketClient.this, CommonsCore.getResourceString(R.string.remove_client_from_vente));
                popup.setOnValidateListener(new YesNoPopup.OnPopupValidatedListener() {
                    @Override
                    public void onPopupValidated(boolean confirmed) {
                        if (confirmed) {
                            vente.setClient(ListClientsHolder.CLIENT_COMPTOIR);
                            MetaFront.queueUpdateOperation(vente, false);
                            currentClient.setText(CommonsCore.getResourceString(R.string.client) + " : " + CommonsCore.getResourceString(R.string.client_comptoir));
                            removeClient.setVisibility(View.GONE);
                        }
                    }
                });
                popup.setYesButtonText(CommonsCore.getResourceString(R.string.remove_client_lt));
                popup.show();
            }
        }
    };
}
