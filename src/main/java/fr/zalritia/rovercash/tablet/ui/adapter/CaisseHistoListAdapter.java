/*
 * Renders a cash-register history list that mixes cash movements and open/close controls, and
 * gives each row a touch popup of actions. getView picks a row builder from the runtime type of
 * each item. Both builders inflate the same row layout. Vendor and client names are filled in
 * later, from MetaFront.getById callbacks, into rows that have already been returned. A touched
 * movement row offers actions that fetch its linked document by class and id: refund, reprint,
 * show tickets, resend, or create a return sale. A touched control row offers only a reprint of
 * the control on the active printer.
 */
package fr.zalritia.rovercash.tablet.ui.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.database.MetaFront;
import fr.zalritia.core.database.callback.LMBRequestOneCallback;
import fr.zalritia.core.display.LMBDateDisplay;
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
import fr.zalritia.core.ui.view.TicketGieView;
import fr.zalritia.datas.LMBLog;
import fr.zalritia.datas.display.DisplayUtils;
import fr.zalritia.datas.holder.ListVendeursHolder;
import fr.zalritia.datas.json.parcelable.JSONArrayParcelable;
import fr.zalritia.datas.model.LMBMetaModel;
import fr.zalritia.datas.model.LMVendeur;
import fr.zalritia.datas.model.document.LMDocument;
import fr.zalritia.datas.model.payment.LMBPayMethAbs;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.compta.RefundProcessor;
import fr.zalritia.rovercash.roverCashUtils.RCTicketPreview;
import fr.zalritia.rovercash.tablet.ui.activity.TicketActivity;
import fr.zalritia.rovercash.tablet.ui.popup.MessagePopup;
import fr.zalritia.rovercash.tablet.ui.popup.TrackingPopup;
import fr.zalritia.rovercash.tablet.ui.popup.TrackingPopupLine;
import fr.zalritia.rovercash.tablet.ui.popup.TrackingPopupLink;
import fr.zalritia.rovercash.tablet.ui.popup.YesNoPopup;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static fr.zalritia.core.CommonsCore.getResourceString;

public class CaisseHistoListAdapter extends BaseAdapter {

	private static final String TAG = "CaisseHistoListAdapter";
	/**
	 * Each item is either an LMBCaisseMouvement or an LMBCaisseControle; getView renders any other
	 * type as an empty View.
	 */
	private List<LMBMetaModel> joinedCtrlMouvs;
	/**
	 * Receives the document and movement when the refund action is chosen, so that it can propose
	 * refund payment methods.
	 */
	private RefundProcessor refundProcessor;
	/**
	 * Both labels are resolved once, when the adapter is built, rather than for every row.
	 */
	private final String caisseOpenLabel = CommonsCore.getResourceString(R.string.caisse_open_histo_label);
	private final String caisseCloseLabel = CommonsCore.getResourceString(R.string.caisse_close_histo_label);

	private LayoutInflater inflater;
	private Activity activity;
	
	public CaisseHistoListAdapter(List<LMBMetaModel> joinedCtrlMouvs, RefundProcessor refundProcessor, Activity activity, LayoutInflater inflater) {
		this.joinedCtrlMouvs = joinedCtrlMouvs;
		this.refundProcessor = refundProcessor;
		this.activity = activity;
		this.inflater = inflater;
	}
	
	@Override
	public long getItemId(int pos) {
		// The row id is the model's key value, not its position in the list.
		return joinedCtrlMouvs.get(pos).getKeyValue();
	}
	
	@Override
	public Object getItem(int pos) {
		return joinedCtrlMouvs.get(pos);
	}

	@Override
	public int getCount() {
		return joinedCtrlMouvs.size();
	}
	
	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		// convertView is ignored, so a new row is inflated on every call.
		LMBMetaModel metaModel = joinedCtrlMouvs.get(pos);

		if(metaModel instanceof LMBCaisseMouvement){
			return generateMouvLine((LMBCaisseMouvement) metaModel, parent);
		}else if(metaModel instanceof LMBCaisseControle){
			return generateCtrlLine((LMBCaisseControle) metaModel, parent);
		}else{
			return new View(activity);
		}

	}

	//==============================================================================================

	private View generateCtrlLine(final LMBCaisseControle controle, ViewGroup parent){
		// attachToRoot is false because the list view attaches the returned row itself.
		final LinearLayout view = (LinearLayout) inflater.inflate(R.layout.object_histo_line, parent, false);

		final TextView date = view.findViewById(R.id.histo_line_date);

		date.setText(LMBDateDisplay.getDisplayableDateFormatted(controle.getDataAsString("date")));
		date.setTypeface(date.getTypeface(), Typeface.BOLD);

		final TextView vendeur = view.findViewById(R.id.histo_line_vendor);

		long id_vendeur = controle.getDataAsLong("id_vendeur");
		// The pseudo is written only when the lookup answers; until then the vendor field keeps
		// whatever text the layout gives it.
		MetaFront.getById(new LMBRequestOneCallback<LMBVendeur>() {
			@Override
			public void callback(LMBVendeur result) {
				vendeur.setText(result.getDataAsString("pseudo"));
				vendeur.setTypeface(vendeur.getTypeface(), Typeface.BOLD);
			}
		}, LMBVendeur.class, id_vendeur);

		final TextView object = view.findViewById(R.id.histo_line_object);

		// matches() uses the stored type as a regex pattern against "ouverture"; any type that
		// does not match gets the closing label.
		if("ouverture".matches(controle.getDataAsString("type_controle"))) {
			object.setText(caisseOpenLabel);
		}else{
			object.setText(caisseCloseLabel);
		}
		object.setTypeface(object.getTypeface(), Typeface.BOLD);

		TextView montant = view.findViewById(R.id.histo_line_amt);
		BigDecimal amt = controle.getControledSum();
		montant.setText(LMBPriceDisplay.getDisplayablePriceWithDevise(amt));
		montant.setTypeface(montant.getTypeface(), Typeface.BOLD);

		// The listener keeps this control, so a later reprint prints the exact row that was
		// touched.
		view.setOnTouchListener(new OnControlTouchedListener(activity, controle));

		return view;
	}

	//----------------------------------------------------------------------------------------------

	private View generateMouvLine(final LMBCaisseMouvement mouvement, ViewGroup parent){

		final LinearLayout view = (LinearLayout) inflater.inflate(R.layout.object_histo_line, parent, false);

		final TextView date = view.findViewById(R.id.histo_line_date);
		// Unlike control rows, movement rows are not set in bold.
		date.setText(LMBDateDisplay.getDisplayableDateFormatted(mouvement.getDataAsString("date_move")));

		final TextView vendeur = view.findViewById(R.id.histo_line_vendor);

		long id_vendeur = mouvement.getDataAsLong("id_vendeur");
		MetaFront.getById(new LMBRequestOneCallback<LMBVendeur>() {
			@Override
			public void callback(LMBVendeur result) {
				vendeur.setText("" + result.getDataAsString("pseudo"));
			}
		}, LMBVendeur.class, id_vendeur);

		// This blank document of the movement's type does two jobs: it formats the readable
		// document id, and its class drives every later lookup from the popup.
		final LMDocument document = DocumentUtils.docTypeToBlankDocument(mouvement.getDataAsString("type_doc"));

		final TextView object = view.findViewById(R.id.histo_line_object);
		long id_doc = mouvement.getDataAsLong("id_doc");
		// An id of -1 means no linked document, and then the object field is left unset.
		if(id_doc > -1){
			final String docId = LMDocument.generateNiceId(document, id_doc);
			long id_client = mouvement.getDataAsLong("id_client");
			// A client id of -1 is shown as the counter client, without any lookup.
			if(id_client == -1){
				object.setText(docId + " " + getResourceString(R.string.client_comptoir));
			}else{
				MetaFront.getById(new LMBRequestOneCallback<LMBClient>() {
					@Override
					public void callback(LMBClient result) {
						String nomComplet = result.getDataAsString("nom_complet");
						// When nom_complet is empty, the text falls back to nom followed by
						// prenom.
						if(nomComplet.isEmpty()) {
							object.setText(docId + " " + result.getDataAsString("nom") + " " + result.getDataAsString("prenom"));
						}else{
							object.setText(docId + " " + result.getDataAsString("nom_complet"));
						}
					}
				}, LMBClient.class, id_client);
			}
		}

		TextView montant = view.findViewById(R.id.histo_line_amt);
		BigDecimal amt = mouvement.getDataAsBigDecimal("montant");
		// The payment mode name is wrapped in parentheses, so a mode named M gives "(M) " before
		// the price. A blank name gives just a leading space.
		String mode = LMBPayMethAbs.idModeToPayMethName(activity, mouvement.getDataAsInt("id_reglement_mode"));
		if(StringUtils.isNotBlank(mode)){
			mode = "("+mode+")";
		}else{
			mode = "";
		}
		montant.setText(Html.fromHtml(mode + " " +LMBPriceDisplay.getDisplayablePriceWithDevise(amt)));

		// The document class and id are passed to the listener, so each action can fetch the
		// document only when it is tapped.
		view.setOnTouchListener(new OnMouvementTouchedListener(activity, mouvement, document.getClass(), id_doc));

		return view;
	}

	//==============================================================================================

	private class OnMouvementTouchedListener implements View.OnTouchListener{

		private Activity activity;
		private LMBCaisseMouvement mouvement ;
		/**
		 * Class of the linked document, taken from the blank document built for the row; it
		 * selects the table that the lookups query.
		 */
		private Class<? extends LMDocument> docClass;
		private long docId;

		private OnMouvementTouchedListener(Activity activity, LMBCaisseMouvement mouvement, Class<? extends LMDocument> docClass, long docId) {
			this.activity = activity;
			this.mouvement = mouvement;
			this.docClass = docClass;
			this.docId = docId;
			
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {

			// The popup opens only on ACTION_UP; every other event of the gesture is consumed
			// without action.
			if(MotionEvent.ACTION_UP == event.getAction()) {
				// Each action fetches the document again when tapped; if none is found, a message
				// popup is shown instead.
				TrackingPopupLine refund = new TrackingPopupLine(getResourceString(R.string.refund), activity.getResources().getDrawable(R.drawable.icon_hand_white), new TrackingPopupLink() {
					@Override
					public void onClick() {
						MetaFront.getById(new LMBRequestOneCallback<LMDocument>() {
							@Override
							public void onNothingFound() {
								MessagePopup popup = new MessagePopup(activity, getResourceString(R.string.no_doc_found), getResourceString(R.string.go_on));
								popup.show();
							}

							@Override
							public void callback(LMDocument document) {
								refundProcessor.suggestRefundPayMeths(document, mouvement);
							}
						}, docClass, docId);
					}
				});

				TrackingPopupLine reprint = new TrackingPopupLine(getResourceString(R.string.to_print_tickets), activity.getResources().getDrawable(R.drawable.printing_white), new TrackingPopupLink() {
					@Override
					public void onClick() {
						MetaFront.getById(new LMBRequestOneCallback<LMDocument>() {
							@Override
							public void onNothingFound() {
								MessagePopup popup = new MessagePopup(activity, getResourceString(R.string.no_doc_found), getResourceString(R.string.go_on));
								popup.show();
							}

							@Override
							public void callback(final LMDocument document) {
								// Reprinting asks for confirmation first, and only a yes answer
								// starts TicketActivity.
								YesNoPopup popup = new YesNoPopup(activity, getResourceString(R.string.wanna_print_again));
								popup.setOnValidateListener(new YesNoPopup.OnPopupValidatedListener() {
									@Override
									public void onPopupValidated(boolean yes) {
										if(yes){
											reprintTickets(document);
										}
									}
								});
								popup.show();
							}
						}, docClass, docId);
					}
				});

				// Shows the ticket preview, together with any card-terminal receipts stored with
				// the payments, in a dialog.
				TrackingPopupLine displayTickets = new TrackingPopupLine(getResourceString(R.string.show_tickets), activity.getResources().getDrawable(R.drawable.book), new TrackingPopupLink() {
					@Override
					public void onClick() {
						MetaFront.getById(new LMBRequestOneCallback<LMDocument>() {
							@Override
							public void onNothingFound() {
								MessagePopup popup = new MessagePopup(activity, getResourceString(R.string.no_doc_found), getResourceString(R.string.go_on));
								popup.show();
							}

							@Override
							public void callback(LMDocument document) {
								displayTickets(document);
							}
						}, docClass, docId);
					}
				});

				// Opens TicketActivity in resend mode for the fetched document.
				TrackingPopupLine resendEticket = new TrackingPopupLine(getResourceString(R.string.resend_tickets), activity.getResources().getDrawable(R.drawable.resend_ticket), new TrackingPopupLink() {
					@Override
					public void onClick() {
						MetaFront.getById(new LMBRequestOneCallback<LMDocument>() {
							@Override
							public void onNothingFound() {
								MessagePopup popup = new MessagePopup(activity, getResourceString(R.string.no_doc_found), getResourceString(R.string.go_on));
								popup.show();
							}

							@Override
							public void callback(LMDocument document) {
								prepareResentEticket(document);
							}
						}, docClass, docId);
					}
				});


				// This action is built only for sales; it stays null for every other document
				// class.
				TrackingPopupLine returnVente = null;
				if(docClass == LMBVente.class){
					returnVente = new TrackingPopupLine(getResourceString(R.string.back_selling), activity.getResources().getDrawable(R.drawable.delivery_white), new TrackingPopupLink() {
						@Override
						public void onClick() {
							YesNoPopup popup = new YesNoPopup(activity, getResourceString(R.string.confirm_sell_back));
							popup.setOnValidateListener(new YesNoPopup.OnPopupValidatedListener() {
								@Override
								public void onPopupValidated(boolean yes) {
									if (yes) {
										MetaFront.getById(new LMBRequestOneCallback<LMBVente>() {
											@Override
											public void onNothingFound() {
												MessagePopup popup = new MessagePopup(activity, getResourceString(R.string.no_doc_found), getResourceString(R.string.go_on));
												popup.show();
											}

											@Override
											public void callback(final LMBVente vente) {
												// A sale that is itself a return, or that already
												// has a return, is refused with a message.
												if (vente.isRetour()) {
													MessagePopup popup = new MessagePopup(activity, getResourceString(R.string.vente_new_retour_error_is_retour));
													popup.show();
												} else if (vente.hasRetour()) {
													MessagePopup popup = new MessagePopup(activity, getResourceString(R.string.vente_new_retour_error_is_returned));
													popup.show();
												} else {
													// Builds a return sale from the original and hands
													// it to suggestVenteRetour, which makes it the
													// current document.
													LMBVente venteRetour = LMBVente.createVenteRetourFrom(vente);
													suggestVenteRetour(venteRetour);
												}
											}
										}, LMBVente.class, docId);
									}
								}
							});
							popup.show();
						}
					});
				}
				
				
				//Sélection des actions à mettre en place dans la popup en fonction de dove l'on vient de cliquer
				List<TrackingPopupLine> lines = new ArrayList<>();

				// The vendor currently logged in; the refund line depends on their rights.
				LMVendeur vendeur = ListVendeursHolder.getInstance().getCurrent();
				
				// Return is offered only for a non-negative amount. For example, 10.00 qualifies,
				// while -10.00 compares below zero and is left out.
				if(returnVente != null && mouvement.getDataAsBigDecimal("montant").compareTo(BigDecimal.ZERO) >= 0) {
					lines.add(returnVente);
				}

				// Refund needs a current vendor with annulation rights and a non-negative amount;
				// with no current vendor it is never offered.
				if(vendeur != null && vendeur.canAdminDoAnnulation() && mouvement.getDataAsBigDecimal("montant").compareTo(BigDecimal.ZERO) >= 0) {
					lines.add(refund);
				}
				// These three actions are always added, so the popup holds between three and five
				// lines.
				lines.add(reprint);
				lines.add(displayTickets);
				lines.add(resendEticket);

				TrackingPopup popup = new TrackingPopup(lines);
				// The popup is placed at the raw screen coordinates of the release point.
				popup.alertDialogAt(activity, (int) event.getRawX(), (int) event.getRawY());
			}

			// Returning true for every event keeps the row receiving the rest of the gesture, so
			// ACTION_UP reaches this listener.
			return true;
		}
	}

	//----------------------------------------------------------------------------------------------

	private class OnControlTouchedListener implements View.OnTouchListener{

		private Activity activity;
		private LMBCaisseControle controle ;

		private OnControlTouchedListener(Activity activity, LMBCaisseControle controle) {
			this.activity = activity;
			this.controle = controle;
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Control rows offer a single action, a reprint confirmed through a yes/no popup.
			if(MotionEvent.ACTION_UP == event.getAction()) {
				TrackingPopupLine reprint = new TrackingPopupLine(getResourceString(R.string.to_print_ticket), activity.getResources().getDrawable(R.drawable.printing_white), new TrackingPopupLink() {
					@Override
					public void onClick() {
						YesNoPopup popup = new YesNoPopup(activity, getResourceString(R.string.wanna_print_again_ctrl));
						popup.setOnValidateListener(new YesNoPopup.OnPopupValidatedListener() {
							@Override
							public void onPopupValidated(boolean yes) {
								if(yes){
									reprintControle(controle);
								}
							}
						});
						popup.show();
					}
				});

				//Sélection des actions à mettre en place dans la popup en fonction de dove l'on vient de cliquer
				List<TrackingPopupLine> lines = new ArrayList<>(1);
				lines.add(reprint);

				TrackingPopup popup = new TrackingPopup(lines);
				popup.alertDialogAt(activity, (int) event.getRawX(), (int) event.getRawY());
			}

			return true;
		}
	}
	
	/**
	 * The return sale becomes the current document with a false flag, and the back press then
	 * leaves this screen.
	 */
	private void suggestVenteRetour(LMBVente newVente){
		CurrentDocumentHolder.getInstance().setCurrentDocument(newVente, false);
		activity.onBackPressed();
	}
	
	/**
	 * TicketActivity receives the document as a parcelable under "param_document"; the action
	 * string selects reprint mode.
	 */
	private void reprintTickets(LMDocument document){
		Intent intent = new Intent(activity, TicketActivity.class);
		intent.setAction("RoverCashDocReprint");
		Bundle bundle = new Bundle();
		bundle.putParcelable("param_document", document);
		intent.putExtras(bundle);
		activity.startActivity(intent);
	}

	private void displayTickets(LMDocument document) {
		// The layout is inflated without a parent because it becomes the dialog's content view.
		LinearLayout view = (LinearLayout) inflater.inflate(R.layout.popup_display_tickets, null, false);

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		final AlertDialog alertDialog = builder.create();
		// Zero spacing on all sides lets the custom layout fill the dialog.
		alertDialog.setView(view, 0, 0, 0, 0);

		final LinearLayout container = view.findViewById(R.id.scroll_container);

		// The close cross and the bottom button both just cancel the dialog.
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

		// The ticket preview fills the container first, and card receipts are appended below it.
		RCTicketPreview preview = new RCTicketPreview(activity, document, container);
		preview.generateTicketPreview();

		// The payments are stored as a JSON array string; each entry may carry terminal receipt
		// data under infos_supp.ticket_gie.
		String reglementsStr = document.getDataAsString("detail_reglements");

		try{
			String gieClient;
			JSONArray json = new JSONArrayParcelable(reglementsStr);
			for (int i = 0; i < json.length(); i++) {
				gieClient = null;
				String base64signature = null;

				JSONObject reglement = json.getJSONObject(i);
				String refMode = reglement.getString("ref_reglement_mode");
				// Only the E_CB and S_CB payment modes are searched for a terminal receipt; the
				// stored mode is used as the regex pattern.
				if("E_CB".matches(refMode) || "S_CB".matches(refMode)) {

					// Client ticket and signature are read in separate try blocks, so a missing
					// signature leaves base64signature null without losing the ticket text.
					try{
						gieClient = reglement.getJSONObject("infos_supp").getJSONObject("ticket_gie").getString("ticket_client");
					}catch (JSONException ex){
						LMBLog.w(TAG, "JSONException when parsing reglements : " + ex.getMessage());
					}

					try{
						base64signature = reglement.getJSONObject("infos_supp").getJSONObject("ticket_gie").getString("signature");
					}catch (JSONException ex){
						LMBLog.w(TAG, "JSONException when parsing reglements : " + ex.getMessage());
					}

					// A receipt is appended only when its client ticket text is not blank, after a
					// gray separator 250 dp wide and 2 dp high.
					if(StringUtils.isNotBlank(gieClient)){
						View SEPARATOR = new View(activity);
						SEPARATOR.setLayoutParams(new LinearLayout.LayoutParams((int) DisplayUtils.convertDpToPixel(250, activity), (int) DisplayUtils.convertDpToPixel(2, activity)));
						SEPARATOR.setBackgroundColor(Color.GRAY);

						container.addView(SEPARATOR);
						container.addView(TicketGieView.generateTicketGieView(activity, container, gieClient, base64signature));
					}
				}
			}

		}catch (Exception ex){
			// A parse failure, such as an invalid array or a missing ref_reglement_mode, stops
			// appending receipts. The dialog is still shown with whatever was added.
			LMBLog.exception("Exception", ex.getMessage(), ex);
		}

		alertDialog.show();
	}
	
	private void prepareResentEticket(LMDocument document) {
		Intent intent = new Intent(activity, TicketActivity.class);
		// Same extras as a reprint; only the action string differs, selecting resend mode.
		intent.setAction("RoverCashDocResend");
		Bundle bundle = new Bundle();
		bundle.putParcelable("param_document", document);
		intent.putExtras(bundle);
		activity.startActivity(intent);
	}

	private void reprintControle(LMBCaisseControle controle){
		// A queue holding just this control's ticket.
		LMBPrinterQueue ticketPrinter = new LMBPrinterQueue();
		ticketPrinter.queueTicket(controle);
		AbstractPrinter printer = RoverCashConfig.Printer.getActivePrinterDevice();
		// With no active printer configured, an info message is posted and nothing is printed.
		if (printer != null) {
			printer.print(activity, ticketPrinter, new SimplePrinterCallback());
		} else {
			RoverCashMessageService.getInstance().postInfo(getResourceString(R.string.no_printer_added));
		}
	}
}
