/*
 * Runs the checkout screen for one document: it shows the amount left to pay, lets the user add
 * card, cash, cheque, client-account, fidelity and avoir payments, and decides when the document
 * can be printed or validated. The document comes either from the launching intent (action
 * "RoverCashEncaissement") or from CurrentDocumentHolder, and every handler appends to the same
 * document.getPayments() list. After each change, refreshToPayValue and refreshListOfPayments
 * redraw the totals, and letsTryToPay picks which payment buttons and give-back options are shown
 * and recomputes okToPay. letsPay then records any change owed as a negative cash entry or a newly
 * saved client avoir. It hands the document back to the caller or on to TicketActivity. Card
 * terminal popups report back through onActivityResult, where each accepted result becomes a
 * signed LMBCard entry carrying the terminal's ticket data.
 */
package fr.zalritia.rovercash.tablet.ui.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.RoverCashLicense;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.database.LMBQueryExecutor;
import fr.zalritia.core.database.MetaFront;
import fr.zalritia.core.database.callback.LMBRequestListCallback;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.holder.CurrentDocumentHolder;
import fr.zalritia.core.holder.ListCaissesHolder;
import fr.zalritia.core.model.LMBCaisse;
import fr.zalritia.core.model.LMBClientAvoir;
import fr.zalritia.core.model.document.LMBBlc;
import fr.zalritia.core.model.payment.LMBAvoir;
import fr.zalritia.core.model.payment.LMBCard;
import fr.zalritia.core.model.payment.LMBCheq;
import fr.zalritia.core.model.payment.LMBClientAcc;
import fr.zalritia.core.model.payment.LMBEspeces;
import fr.zalritia.core.model.payment.LMBFidelity;
import fr.zalritia.core.printer.AbstractPrinter;
import fr.zalritia.core.tp.PaymentDevice;
import fr.zalritia.core.tp.ingenico.IngenicoDevice;
import fr.zalritia.core.tp.sylavex.SylavexDevice;
import fr.zalritia.core.ui.utils.KeyboardUtils;
import fr.zalritia.datas.LMBLog;
import fr.zalritia.datas.holder.ListClientsHolder;
import fr.zalritia.datas.json.parcelable.JSONArrayParcelable;
import fr.zalritia.datas.model.LMClient;
import fr.zalritia.datas.model.LMPayments;
import fr.zalritia.datas.model.document.LMDevis;
import fr.zalritia.datas.model.document.LMDocument;
import fr.zalritia.datas.model.payment.LMBPayMeth;
import fr.zalritia.datas.model.payment.LMBPayMethAbs;
import fr.zalritia.datas.model.payment.LMCheq;
import fr.zalritia.datas.model.payment.LMEspeces;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.tablet.ui.activity.popup.PopUpPayAvoirs;
import fr.zalritia.rovercash.tablet.ui.activity.popup.PopUpPayFidelity;
import fr.zalritia.rovercash.tablet.ui.adapter.PaymentListAdapter;
import fr.zalritia.rovercash.tablet.ui.popup.MessagePopup;
import fr.zalritia.rovercash.tablet.ui.popup.PopUpIngenicoCard;
import fr.zalritia.rovercash.tablet.ui.popup.PopUpSylavexCard;
import fr.zalritia.rovercash.tablet.ui.popup.PopupPaymentEspece;
import fr.zalritia.rovercash.tablet.ui.popup.ReglementAmountPopup;
import fr.zalritia.rovercash.tablet.ui.popup.ToastPopup;
import fr.zalritia.rovercash.tablet.ui.popup.YesNoPopup;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;

/**
 * Activity whose getContentLayout builds the whole screen. Its state lives in the document field
 * and a few flags that the listeners, the popups' callbacks and onActivityResult all read and
 * change.
 */
public class Encaissement extends LMBTabletActivity {

	/**
	 * Request codes for child activities. They must stay distinct from the plain numbers (7, 9,
	 * 10, 42, 75, 95, 105) also tested in onActivityResult, or a result would be routed to the
	 * wrong branch.
	 */
	private static final int REQUEST_PAY_AVC = 441;
	private static final int REQUEST_PAY_FIDELITY = 517;
	/**
	 * Only matched in onActivityResult: result code 5 with an "email_list" extra stores the
	 * addresses on the document and then calls letsPay(false).
	 */
	private static final int REQUEST_CODE_MULTI_MAIL = 25;
	private static final int REQUEST_DOC_VALIDATION = 114;

	/**
	 * Built once when the class loads and shown through Html.fromHtml, so the HTML entities
	 * appended here render as characters. rembursment is the only one of the four set as plain
	 * text.
	 */
	private static final String completed = CommonsCore.getResourceString(R.string.string_completed) + "&eacute;";
	private static final String toPay = CommonsCore.getResourceString(R.string.string_to_pay) + " &agrave; " + CommonsCore.getResourceString(R.string.string_to_pay_end);
	private static final String toGiveBack = CommonsCore.getResourceString(R.string.string_to_give_back) + "&ccedil;u";
	private static final String rembursment = CommonsCore.getResourceString(R.string.string_rembursment);

	/**
	 * The document being paid. Every payment handler adds to its payments, and the same object is
	 * returned to the caller or passed to TicketActivity.
	 */
	private LMDocument document;
	/**
	 * Set only in initContent, from the to-pay sign when the screen opens. It keeps avoirs hidden
	 * in reloadAvoirsClient and forces the give-back row visible in refreshListOfPayments.
	 */
	private boolean isRefund = false;

	private TextView toPayTitle;
	private TextView toPayView;

	private View payMethCard;
	private View payMethCash;
	private View payMethCheq;
	private View payMethClientAcc;
	private View payMethGiftCheq;
	private View payMethFidelity;

	private TextView totalPaid;
	private TextView toPayBackView;
	private TextView toPayBackValue;
	private View print;
	private View validate;
	private TextView payText;

	private ListView paymentList;

	/**
	 * Recomputed on every letsTryToPay. letsPay refuses to proceed while it is false, and it also
	 * sets the enabled state and dimming of the print and validate buttons.
	 */
	private boolean okToPay;

	private View renduMonnaie;
	private ImageView renduMonnaieImg;
	private TextView renduMonnaieTxt;
	private View renduAvoir;
	private TextView renduAvoirAmt;
	private ImageView renduAvoirImg;

	private LinearLayout avoirContainer;
	private TextView avoirClientNb;

	/**
	 * True only when the document arrived through the intent. Then onBackPressed and letsPay
	 * return it to the caller with result 614 or 983 instead of going through TicketActivity.
	 */
	private boolean fromExternalDocument = false;

	/**
	 * Which form of change the user picked. giveBackListener sets exactly one of the pair. letsPay
	 * clears the one it consumes after adding the matching negative payment, so the change is
	 * recorded once.
	 */
	private boolean bRenduMonnaie;
	private boolean bRenduAvoir;




	/**
	 * Tells the base activity not to set up a missing printer. openChasier handles a null printer
	 * by showing a message instead.
	 */
	@Override
	protected boolean shouldInitPrinterIfNotConnected() {
		return false;
	}

	@Override
	protected View getContentLayout(LayoutInflater inflater, ViewGroup parent) {
		LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.activity_encaissement, parent, false);

		//Todo refactor => passer par un holder des documents comme pour les clients, à la place du elseif ci dessous
		String action = getIntent().getAction();
		// The external path reads the document from the "param_document" extra. The class loader
		// is set first so the bundle can rebuild the LMDocument subclass when unparcelling.
		if(StringUtils.equals(action, "RoverCashEncaissement")){
			Bundle bundle = getIntent().getExtras();
			bundle.setClassLoader(LMDocument.class.getClassLoader());
			document = bundle.getParcelable("param_document");
			fromExternalDocument = true;
		} else {
			document = CurrentDocumentHolder.getInstance().getCurrentDocument();
			fromExternalDocument = false;
		}

		initContent(layout);
		initListeners();
		initAvoirContainer();

		refreshToPayValue();
		refreshListOfPayments();

		// Tells each payment already on the document that this screen now handles it.
		// onBackPressed sends the matching onDocumentCancelled to the same list.
		for (LMBPayMeth payMeth : document.getPayments().getPaymentsList()) {
			payMeth.onDocumentHandled(document);
		}

		return layout;
	}


	/**
	 * Caches every view used later and sets isRefund. It must run before initListeners and
	 * initAvoirContainer, which dereference these fields.
	 */
	private void initContent(LinearLayout layout) {
		toPayTitle = (TextView) layout.findViewById(R.id.ResteAPayer);
		toPayView = (TextView) layout.findViewById(R.id.ResteAPayerValue);

		payMethCard = layout.findViewById(R.id.payMeth_card);
		payMethCash = layout.findViewById(R.id.payMeth_cash);
		payMethCheq = layout.findViewById(R.id.payMeth_cheq);
		payMethClientAcc = layout.findViewById(R.id.payMeth_clientacc);
		payMethGiftCheq = layout.findViewById(R.id.payMeth_giftcheq);
		payMethFidelity = layout.findViewById(R.id.payMeth_fidelity);

		// letsTryToPay sets these three back to VISIBLE in several branches, so it repeats this
		// license check at its end.
		if(RoverCashLicense.getCurrentLicense().isRoverCashLite()){
			payMethClientAcc.setVisibility(View.GONE);
			payMethGiftCheq.setVisibility(View.GONE);
			payMethFidelity.setVisibility(View.GONE);
		}

		// A document that opens with nothing positive left to pay, for example a negative total,
		// is treated as a refund for the rest of this screen.
		if (!document.getPayments().toPayValueIsPositive()) {
			isRefund = true;
		}

		renduMonnaie = layout.findViewById(R.id.renduMonnaie);
		renduAvoir = layout.findViewById(R.id.renduAvoir);
		renduMonnaieImg = (ImageView) layout.findViewById(R.id.rendu_monnaie_img);
		renduAvoirImg = (ImageView) layout.findViewById(R.id.rendu_avoir_img);
		renduMonnaieTxt = (TextView) layout.findViewById(R.id.rendu_monnaie_txt);
		renduAvoirAmt = (TextView) layout.findViewById(R.id.rendu_avoir_amt);

		avoirContainer = (LinearLayout) layout.findViewById(R.id.container_avoirs);
		avoirClientNb = (TextView) layout.findViewById(R.id.avoirClientNb);

		totalPaid = (TextView) layout.findViewById(R.id.varRecu);
		toPayBackView = (TextView) layout.findViewById(R.id.toGiveBack);
		toPayBackValue = (TextView) layout.findViewById(R.id.toGiveBackVar);
		print = layout.findViewById(R.id.button_print);
		validate = layout.findViewById(R.id.button_encaisser);
		payText = (TextView) layout.findViewById(R.id.ReglementsRecus);

		paymentList = (ListView) layout.findViewById(R.id.list_payments);

		((TextView) layout.findViewById(R.id.toPayFixed)).setText(Html.fromHtml(document.getTTCSumAmt(true).toPlainString() + " " + CommonsCore.getResourceString(R.string.devise)));
		((TextView) layout.findViewById(R.id.MonstantTotalT)).setText(CommonsCore.getResourceString(R.string.total_amt_received) + " : ");
		((TextView) layout.findViewById(R.id.toGiveBack)).setText(CommonsCore.getResourceString(R.string.too_much_received));
		((TextView) layout.findViewById(R.id.typefaceTextView2)).setText(CommonsCore.getResourceString(R.string.total_amt_to_pay));
		((TextView) renduAvoirAmt).setText(CommonsCore.getResourceString(R.string.pay_avoir));

	}

	private void initListeners() {
		renduMonnaie.setOnClickListener(giveBackListener);
		renduAvoir.setOnClickListener(giveBackListener);
		print.setOnClickListener(printListener);
		validate.setOnClickListener(validateListener);
		assignPayMethListeners();
	}





	/**
	 * Opens the cash drawer through the active printer device. With no device it only shows a
	 * "printer not connected" message.
	 */
	private void openChasier(){
		AbstractPrinter printer = RoverCashConfig.Printer.getActivePrinterDevice();
		if(printer != null){
			printer.openChasier();
		} else {
			MessagePopup popup = new MessagePopup(this, CommonsCore.getResourceString(R.string.printer_not_connected));
			popup.show();
		}
	}

	/**
	 * Reads the document from CurrentDocumentHolder, not the document field, and does nothing for
	 * an LMDevis or an empty payment list. It walks the payments in order and opens the drawer at
	 * most once per call. For example, with [card, cheque, cash], OPEN_CHASIER_ON_ESP true and
	 * OPEN_CHASIER_ON_CHEQ false, the card and cheque are skipped and the cash entry opens the
	 * drawer. Because letsTryToPay calls this on every refresh, the check runs again after each
	 * payment change.
	 */
	private void openChasierIfNeeded(){
		LMDocument doc = CurrentDocumentHolder.getInstance().getCurrentDocument();
		if (!(doc instanceof LMDevis)) {
			List<LMBPayMethAbs> payments = doc.getPayments().getPaymentsList();
			if(!payments.isEmpty()){
				MappingManager mappingManager = new MappingManager();
				boolean esp = mappingManager.getVariableValue(RoverCashConfig.Variables.OPEN_CHASIER_ON_ESP);
				boolean cheq = mappingManager.getVariableValue(RoverCashConfig.Variables.OPEN_CHASIER_ON_CHEQ);

				for (LMBPayMethAbs payment : payments) {
					if(payment instanceof LMEspeces){
						if(esp){
							openChasier();
							return;
						}
					} else if(payment instanceof LMCheq){
						if(cheq){
							openChasier();
							return;
						}
					}
				}
			}
		}

	}

	/**
	 * For a client whose key is -1, the avoir give-back option is hidden, and the fidelity and
	 * client-account buttons are shrunk to zero size rather than hidden. The
	 * setVisibility(View.VISIBLE) calls in letsTryToPay therefore still leave them with no area.
	 */
	private void initAvoirContainer() {
		reloadAvoirsClient();
		avoirContainer.setOnClickListener(avoirsListener);

		if (document.getClient().getKeyValue() == -1) {
			renduAvoir.setVisibility(View.GONE);
			renduAvoirImg.setVisibility(View.GONE);
			renduAvoirAmt.setVisibility(View.GONE);
			payMethFidelity.getLayoutParams().height = 0;
			payMethFidelity.getLayoutParams().width = 0;
			payMethClientAcc.getLayoutParams().height = 0;
			payMethClientAcc.getLayoutParams().width = 0;
		} else if(isRefund){
			hideAvoirsClient();
		}
	}

	public LMDocument getDocument() {
		return document;
	}

	/**
	 * Open avoirs of the current client, as loaded by reloadAvoirsClient and sent to
	 * PopUpPayAvoirs. hideAvoirsClient replaces it with an empty list.
	 */
	private ArrayList<LMBClientAvoir> avoirs = new ArrayList<LMBClientAvoir>(0);

	/**
	 * Print and validate share letsPay. Only validate passes true, which makes TicketActivity
	 * auto-validate whatever the paid-document setting is.
	 */
	private final View.OnClickListener printListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			letsPay(false);
		}
	};

	private final View.OnClickListener validateListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			letsPay(true);
		}
	};

	/**
	 * Highlights the chosen change mode and resets the other button's colours, icon and typeface.
	 * It then calls letsTryToPay(true) because okToPay depends on bRenduAvoir when the document
	 * total is negative.
	 */
	private final View.OnClickListener giveBackListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.renduMonnaie) {
				bRenduMonnaie = true;
				bRenduAvoir = false;

				renduMonnaie.setBackgroundResource(R.color.blue);
				renduMonnaieImg.setImageResource(R.drawable.icon_hand_white);
				renduMonnaieTxt.setTextColor(getResources().getColor(R.color.blanc));
				renduMonnaieTxt.setTypeface(renduMonnaieTxt.getTypeface(), Typeface.BOLD);


				renduAvoir.setBackgroundResource(R.drawable.dr_contour_grey_real);
				renduAvoirImg.setImageResource(R.drawable.icon_avoir_ok);
				renduAvoirAmt.setTextColor(getResources().getColor(R.color.noir));
				renduAvoirAmt.setTypeface(renduAvoirAmt.getTypeface(), Typeface.NORMAL);

				toPayBackView.setText(CommonsCore.getResourceString(R.string.pay_rendu_monnaie_ddot));
				letsTryToPay(true);
			} else if (v.getId() == R.id.renduAvoir) {
				bRenduMonnaie = false;
				bRenduAvoir = true;

				renduAvoir.setBackgroundResource(R.color.blue);
				renduAvoirImg.setImageResource(R.drawable.icon_avoir_ok_white);
				renduAvoirAmt.setTextColor(getResources().getColor(R.color.blanc));
				renduAvoirAmt.setTypeface(renduAvoirAmt.getTypeface(), Typeface.BOLD);


				renduMonnaie.setBackgroundResource(R.drawable.dr_contour_grey_real);
				renduMonnaieImg.setImageResource(R.drawable.icon_hand_black);
				renduMonnaieTxt.setTextColor(getResources().getColor(R.color.noir));
				renduMonnaieTxt.setTypeface(renduMonnaieTxt.getTypeface(), Typeface.NORMAL);

				toPayBackView.setText(CommonsCore.getResourceString(R.string.pay_rendu_avc_ddot));
				letsTryToPay(true);
			}

		}
	};

	/**
	 * Sends the loaded avoirs under "client_avc_list". A result code of 333 under REQUEST_PAY_AVC
	 * makes onActivityResult refresh the screen.
	 */
	private final View.OnClickListener avoirsListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(Encaissement.this, PopUpPayAvoirs.class);
			Bundle bundle = new Bundle();

			bundle.putParcelableArrayList("client_avc_list", avoirs);
			intent.putExtras(bundle);
			startActivityForResult(intent, REQUEST_PAY_AVC);
		}
	};

	/**
	 * Collects the "id_avoir" extra of every LMBAvoir payment already on the document. Each such
	 * entry must carry that extra with a value whose toString() is a plain long, or Long.parseLong
	 * throws.
	 */
	private List<Long> getAlreadyUsedAvoirIds() {
		List<Long> ids = new ArrayList<>(0);
		LMPayments payments = document.getPayments();
		for (int i = 0, size = payments.getPaymentsList().size(); i < size; i++) {
			LMBPayMeth payMeth = payments.getPaymentsList().get(i);
			if (payMeth instanceof LMBAvoir) {
				ids.add(Long.parseLong(payMeth.getExtras().get("id_avoir").toString()));
			}
		}
		return ids;
	}

	private void reloadAvoirsClient() {
		// The client is compared by reference with CLIENT_COMPTOIR. That client and refunds get no
		// avoir list.
		if (document.getClient() == ListClientsHolder.CLIENT_COMPTOIR || isRefund) {
			hideAvoirsClient();
		} else {
			List<Long> ids = getAlreadyUsedAvoirIds();
			// For client 7 with avoirs 12 and 15 already used, the clause becomes
			// "clients_avoirs.id_client=7 AND clients_avoirs.statut='0' AND
			// clients_avoirs.id_client_avoir not in (12,15)". The "not in" part is only added when
			// the id list is non-empty.
			String whereClause = "clients_avoirs.id_client=" + document.getClient().getKeyValue() + " AND clients_avoirs.statut='0'";
			if (!ids.isEmpty()) {
				whereClause += " AND clients_avoirs.id_client_avoir not in (";
				whereClause += StringUtils.join(ids, ',');
				whereClause += ")";
			}
			// Results come back through this callback. An empty result hides the container, and
			// any rows replace avoirs and show their count.
			MetaFront.getListOf(new LMBRequestListCallback<LMBClientAvoir>() {
				@Override
				public void onNothingFound() {
					hideAvoirsClient();
				}

				@Override
				public void callback(List<LMBClientAvoir> result) {
					avoirs = new ArrayList<>(result);
					avoirContainer.setVisibility(View.VISIBLE);
					avoirClientNb.setText(avoirs.size() + "");
				}
			}, LMBClientAvoir.class, whereClause);
		}
	}

	/**
	 * Resets the avoir state to empty and hides its container. letsTryToPay calls this whenever
	 * payment buttons are hidden.
	 */
	private void hideAvoirsClient() {
		avoirs = new ArrayList<LMBClientAvoir>(0);
		avoirContainer.setVisibility(View.GONE);
		avoirClientNb.setText("0");
	}

	/**
	 * Rebuilds the adapter on every call so the list reflects the current payments, then updates
	 * the received total and the "no payment" or "some payments" label.
	 */
	public void refreshListOfPayments() {
		paymentList.setAdapter(new PaymentListAdapter(Encaissement.this));
		totalPaid.setText(Html.fromHtml(document.getPayments().getPaidValue(true) + " " + CommonsCore.getResourceString(R.string.devise)));
		if (document.getPayments().getPaymentsList().isEmpty()) {
			payText.setText(CommonsCore.getResourceString(R.string.no_one_payment));
		} else {
			payText.setText(CommonsCore.getResourceString(R.string.some_payments_done));
		}


		// The change row is hidden only while money is still owed on a non-refund document.
		// Otherwise it shows the absolute to-pay value. If neither change flag is set, the label
		// keeps whatever text it had.
		if (document.getPayments().toPayValueIsPositive() && !isRefund) {
			toPayBackView.setVisibility(View.INVISIBLE);
			toPayBackValue.setVisibility(View.INVISIBLE);
		} else {
			toPayBackView.setVisibility(View.VISIBLE);
			toPayBackValue.setVisibility(View.VISIBLE);
			toPayBackValue.setText(Html.fromHtml(document.getPayments().getAbsoluteToPayValue() + " " + CommonsCore.getResourceString(R.string.devise)));

			if(bRenduMonnaie) {
				toPayBackView.setText(CommonsCore.getResourceString(R.string.pay_rendu_monnaie_ddot));
			} else if(bRenduAvoir) {
				toPayBackView.setText(CommonsCore.getResourceString(R.string.pay_rendu_avc_ddot));
			}

		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {


		if (requestCode == REQUEST_CODE_MULTI_MAIL) {
			if (resultCode == 5 && data != null) {
				String[] mails = data.getStringArrayExtra("email_list");
				// A JSONArrayParcelable is used so the address list can travel inside the
				// parcelled document.
				JSONArray array = new JSONArrayParcelable();
				for (String mail : mails) {
					array.put(mail);
				}
				document.setData("mails", array);
				letsPay(false);
			}
		} else if (requestCode == REQUEST_PAY_AVC) {
			// A 333 result means PopUpPayAvoirs changed the payments, so the list, totals and
			// button state are all redrawn.
			if (resultCode == 333) {
				refreshListOfPayments();
				refreshToPayValue();
				letsTryToPay(true);
			}
		} else if (requestCode == REQUEST_PAY_FIDELITY) {
			if (resultCode == 303 && data != null) {
				// The fidelity payment built by PopUpPayFidelity comes back ready to add. A
				// missing extra adds nothing.
				LMBFidelity fidelity = (LMBFidelity) data.getParcelableExtra("result_extra_fid");
				if (fidelity != null) {
					document.getPayments().addPayMeth(fidelity);
					refreshListOfPayments();
					refreshToPayValue();
					letsTryToPay(true);
				}
			}
		} else if (requestCode == REQUEST_DOC_VALIDATION) {
			// TicketActivity answers 999 after handling the document, and this screen then closes
			// as well.
			if (resultCode == 999) {
				finish();
				overridePendingTransition(R.anim.fade_enter, R.anim.fade_exit);
			}
		/*
		 * Activity celle-ci reçois le résultat de l'appel de la popup CB, et réveille ladite popup si besoin
		 */
		} else if (requestCode == 10) {
			// Debit accepted by the PopUpIngenicoCard terminal, started with request code 10. The
			// amount string must be a decimal number, or new BigDecimal throws.
			if (resultCode == 101) {
				if (data != null) {
					Bundle bundle = data.getExtras();
					String amount = bundle.getString("jc3_operation_amount");
					String currency = bundle.getString("jc3_operation_currency");
					String ticketNbr = bundle.getString("jc3_operation_ticketnbr");
					String udata1 = bundle.getString("jc3_operation_udata1");
					String udata2 = bundle.getString("jc3_operation_udata2");
					String ticket_client = bundle.getString("jc3_ticket_customer");
					byte[] signatureBin = bundle.getByteArray("jc3_signature_bin");
					BigDecimal amt = new BigDecimal(amount);
					LMBCard card = new LMBCard(amt);
					String signature;
					if (signatureBin != null) {
						// The signature bytes are stored as single-line Base64 (NO_WRAP). The
						// extra is null when the terminal sent none.
						signature = new String(Base64.encode(signatureBin, Base64.NO_WRAP));
					} else {
						signature = null;
					}
					HashMap<String, Object> extras = new HashMap<String, Object>();
					// tpe_type 1 marks results from the jc3_ keyed popup and 2 those from the
					// sylavex_ keyed popup. ticket_operation_ok_type records which result code
					// produced the entry.
					extras.put("tpe_type", 1);
					extras.put("ticket_client", ticket_client);
					extras.put("signature", signature);
					extras.put("ticket_operation_amt", amount);
					extras.put("ticket_operation_ok_type", 101);
					extras.put("ticket_currency", currency);
					extras.put("ticket_ticketnbr", ticketNbr);
					extras.put("ticket_udata1", udata1);
					extras.put("ticket_udata2", udata2);
					card.setExtras(extras);
					document.getPayments().addPayMeth(card);
					refreshListOfPayments();
					refreshToPayValue();
				}
			}
			/*
			 * Activity celle-ci reçois le résultat de l'appel de la popup du TPE sylavex
			 */
		} else if (requestCode == 105) {
			// Debit accepted by PopUpSylavexCard, started with request code 105. The transaction
			// id is stored under "ticket_ticketnbr", which the request-95 cancellation uses later
			// to find this entry.
			if (resultCode == 1015) {
				if (data != null) {
					Bundle bundle = data.getExtras();
					String amount = bundle.getString("sylavex_operation_amount");
					String currency = bundle.getString("sylavex_operation_currency");
					String ticket_client = bundle.getString("sylavex_ticket_customer");
					String transacId = bundle.getString("sylavex_transac_id");
					byte[] signatureBin = bundle.getByteArray("sylavex_signature_bin");
					BigDecimal amt = new BigDecimal(amount);
					LMBCard card = new LMBCard(amt);
					String signature;
					if (signatureBin != null) {
						signature = new String(Base64.encode(signatureBin, Base64.NO_WRAP));
					} else {
						signature = null;
					}

					HashMap<String, Object> extras = new HashMap<String, Object>();
					extras.put("tpe_type", 2);
					extras.put("ticket_client", ticket_client);
					extras.put("ticket_operation_amt", amount);
					extras.put("ticket_operation_ok_type", 1015);
					extras.put("ticket_currency", currency);
					extras.put("ticket_ticketnbr", transacId);
					extras.put("signature", signature);
					card.setExtras(extras);
					document.getPayments().addPayMeth(card);
					refreshListOfPayments();
					refreshToPayValue();
				}
			}
		} else if (requestCode == 7) {
			// Refund through PopUpIngenicoCard, started with request code 7. The amount is negated
			// so the entry lowers the paid total. For example, "12.50" becomes -12.50, while
			// "ticket_operation_amt" keeps the unsigned string.
			if (resultCode == 71) {
				if (data != null) {
					Bundle bundle = data.getExtras();
					String amount = bundle.getString("jc3_operation_amount");
					String currency = bundle.getString("jc3_operation_currency");
					String ticketNbr = bundle.getString("jc3_operation_ticketnbr");
					String udata1 = bundle.getString("jc3_operation_udata1");
					String udata2 = bundle.getString("jc3_operation_udata2");
					String ticket_client = bundle.getString("jc3_ticket_customer");
					byte[] signatureBin = bundle.getByteArray("jc3_signature_bin");
					BigDecimal amt = new BigDecimal(amount).negate();
					LMBCard card = new LMBCard(amt);
					String signature;
					if (signatureBin != null) {
						signature = new String(Base64.encode(signatureBin, Base64.NO_WRAP));
					} else {
						signature = null;
					}
					HashMap<String, Object> extras = new HashMap<String, Object>();
					extras.put("tpe_type", 1);
					extras.put("ticket_client", ticket_client);
					extras.put("signature", signature);
					extras.put("ticket_operation_amt", amount);
					extras.put("ticket_operation_ok_type", 7);
					extras.put("ticket_currency", currency);
					extras.put("ticket_ticketnbr", ticketNbr);
					extras.put("ticket_udata1", udata1);
					extras.put("ticket_udata2", udata2);
					card.setExtras(extras);
					document.getPayments().addPayMeth(card);
					refreshListOfPayments();
					refreshToPayValue();
				}
			}
		} else if (requestCode == 75) {
			if (resultCode == 715) {
				if (data != null) {
					Bundle bundle = data.getExtras();
					String amount = bundle.getString("sylavex_operation_amount");
					String currency = bundle.getString("sylavex_operation_currency");
					String ticket_client = bundle.getString("sylavex_ticket_customer");
					String transacId = bundle.getString("sylavex_transac_id");
					byte[] signatureBin = bundle.getByteArray("sylavex_signature_bin");

					BigDecimal amt = new BigDecimal(amount);
					String signature;
					if (signatureBin != null) {
						signature = new String(Base64.encode(signatureBin, Base64.NO_WRAP));
					} else {
						signature = null;
					}
					// Same sign rule as the request-7 refund. Negating after the signature is
					// built does not change the result.
					amt = amt.negate();
					LMBCard card = new LMBCard(amt);
					HashMap<String, Object> extras = new HashMap<String, Object>();
					extras.put("tpe_type", 2);
					extras.put("ticket_client", ticket_client);
					extras.put("ticket_operation_amt", amount);
					extras.put("ticket_operation_ok_type", 715);
					extras.put("ticket_currency", currency);
					extras.put("ticket_ticketnbr", transacId);
					extras.put("signature", signature);
					card.setExtras(extras);
					document.getPayments().addPayMeth(card);
					refreshListOfPayments();
					refreshToPayValue();
				}
			}
		} else if (requestCode == 9) {
			// Successful card cancellation. Before the negative entry is added, each earlier
			// LMBCard is checked by its "ticket_udata1". String.matches treats that stored value
			// as a regex that must match the whole incoming udata1, and a match gets tagged with
			// "ticket_cancellation_id" = udata2.
			if (resultCode == 91) {
				Bundle bundle = data.getExtras();
				String amount = bundle.getString("jc3_operation_amount");
				String currency = bundle.getString("jc3_operation_currency");
				String ticketNbr = bundle.getString("jc3_operation_ticketnbr");
				String udata1 = bundle.getString("jc3_operation_udata1");
				String udata2 = bundle.getString("jc3_operation_udata2");
				String ticket_client = bundle.getString("jc3_ticket_customer");
				byte[] signatureBin = bundle.getByteArray("jc3_signature_bin");
				for (LMBPayMeth payMeth : document.getPayments().getPaymentsList()) {
					if (payMeth instanceof LMBCard) {
						LMBCard debitToBeFlagged = (LMBCard) payMeth;
						String udataToFind = debitToBeFlagged.getExtras().get("ticket_udata1").toString();
						if (udata1.matches(udataToFind)) {
							LMBLog.d("Encaissement", "cancellation ok happened, found related debit, flagging it with udata2 of cancellation");
							debitToBeFlagged.getExtras().put("ticket_cancellation_id", udata2);
						}
					}
				}
				BigDecimal amt = new BigDecimal(amount).negate();
				LMBCard card = new LMBCard(amt);
				String signature;
				if (signatureBin != null) {
					signature = new String(Base64.encode(signatureBin, Base64.NO_WRAP));
				} else {
					signature = null;
				}
				HashMap<String, Object> extras = new HashMap<String, Object>();
				extras.put("tpe_type", 1);
				extras.put("ticket_client", ticket_client);
				extras.put("signature", signature);
				extras.put("ticket_operation_amt", amount);
				extras.put("ticket_operation_ok_type", 91);
				extras.put("ticket_currency", currency);
				extras.put("ticket_ticketnbr", ticketNbr);
				extras.put("ticket_udata1", udata1);
				extras.put("ticket_udata2", udata2);
				card.setExtras(extras);
				document.getPayments().addPayMeth(card);
				refreshListOfPayments();
				refreshToPayValue();
			} else if (resultCode == 90) {
				Bundle bundle = data.getExtras();
				final String amount = bundle.getString("jc3_operation_amount");
				final String currency = bundle.getString("jc3_operation_currency");
				final String ticketNbr = bundle.getString("jc3_operation_ticketnbr");
				MessagePopup popup = new MessagePopup(this, CommonsCore.getResourceString(R.string.cancellation_not_ok), CommonsCore.getResourceString(R.string.go_on));
				popup.setOnValidateListener(
						new MessagePopup.OnMessagePopupValidatedListener() {
							@Override
							public void onValidated() {
								Intent intent = new Intent(Encaissement.this, PopUpIngenicoCard.class);
								Bundle bundle = new Bundle();

								HashMap<String, Object> params = new HashMap<String, Object>(6);
								params.put("requestCode", 7);
								params.put("jc3_amount", amount);
								params.put("jc3_currency", currency);
								params.put("jc3_ticketnbr", ticketNbr);
								params.put("jc3_udata1", System.currentTimeMillis());
								params.put("jc3_udata2", null);
								bundle.putSerializable("jc3_params", params);
								intent.putExtras(bundle);
								startActivityForResult(intent, 7);
							}
						});
				popup.show();
			}
		} else if (requestCode == 95) {
			LMBLog.e("ANNUL", "sylavex");
			// Same as the request-9 case for the sylavex_ terminal. The earlier debit is found by
			// its ticket_ticketnbr matching sylavex_cancellation_src and is flagged with the
			// cancellation's transaction id.
			if (resultCode == 915) {
				Bundle bundle = data.getExtras();
				String amount = bundle.getString("sylavex_operation_amount");
				String currency = bundle.getString("sylavex_operation_currency");
				String ticket_client = bundle.getString("sylavex_ticket_customer");
				String transacId = bundle.getString("sylavex_transac_id");
				String cancellationSrc = bundle.getString("sylavex_cancellation_src");
				byte[] signatureBin = bundle.getByteArray("sylavex_signature_bin");
				for (LMBPayMeth payMeth : document.getPayments().getPaymentsList()) {
					if (payMeth instanceof LMBCard) {
						LMBCard debitToBeFlagged = (LMBCard) payMeth;
						String udataToFind = debitToBeFlagged.getExtras().get("ticket_ticketnbr").toString();
						if (cancellationSrc.matches(udataToFind)) {
							LMBLog.d("Encaissement", "cancellation ok happened, found related debit, flagging it with udata2 of cancellation");
							debitToBeFlagged.getExtras().put("ticket_cancellation_id", transacId);
						}
					}
				}
				BigDecimal amt = new BigDecimal(amount).negate();
				LMBCard card = new LMBCard(amt);
				String signature;
				if (signatureBin != null) {
					signature = new String(Base64.encode(signatureBin, Base64.NO_WRAP));
				} else {
					signature = null;
				}
				HashMap<String, Object> extras = new HashMap<String, Object>();
				extras.put("tpe_type", 2);
				extras.put("ticket_client", ticket_client);
				extras.put("ticket_operation_amt", amount);
				extras.put("ticket_operation_ok_type", 915);
				extras.put("ticket_currency", currency);
				extras.put("ticket_ticketnbr", transacId);
				extras.put("signature", signature);
				card.setExtras(extras);
				document.getPayments().addPayMeth(card);
				refreshListOfPayments();
				refreshToPayValue();
			} else if (resultCode == 905) {
				Bundle bundle = data.getExtras();
				final String amount = bundle.getString("sylavex_operation_amount");
				final String currency = bundle.getString("sylavex_operation_currency");
				MessagePopup popup = new MessagePopup(this, CommonsCore.getResourceString(R.string.cancellation_not_ok), CommonsCore.getResourceString(R.string.go_on));
				popup.setOnValidateListener(
						new MessagePopup.OnMessagePopupValidatedListener() {
							@Override
							public void onValidated() {
								Intent intent = new Intent(Encaissement.this, PopUpSylavexCard.class);
								Bundle bundle = new Bundle();

								HashMap<String, Object> params = new HashMap<String, Object>(6);
								params.put("sylavex_amount", amount);
								params.put("sylavex_currency", null);
								params.put("sylavex_ticketnbr", null);
								params.put("sylavex_cancellation_src", "");
								bundle.putSerializable("sylavex_request_params", params);
								intent.putExtras(bundle);
								startActivityForResult(intent, 75);
							}
						});
				popup.show();
			}
		} else if (requestCode == 42) {
			// Request 42 with result 421 records a positive card entry built exactly like the
			// request-10 debit, tagged with ok type 421.
			if (resultCode == 421) {
				Bundle bundle = data.getExtras();
				String amount = bundle.getString("jc3_operation_amount");
				String currency = bundle.getString("jc3_operation_currency");
				String ticketNbr = bundle.getString("jc3_operation_ticketnbr");
				String udata1 = bundle.getString("jc3_operation_udata1");
				String udata2 = bundle.getString("jc3_operation_udata2");
				String ticket_client = bundle.getString("jc3_ticket_customer");
				byte[] signatureBin = bundle.getByteArray("jc3_signature_bin");
				BigDecimal amt = new BigDecimal(amount);
				LMBCard card = new LMBCard(amt);
				String signature;
				if (signatureBin != null) {
					signature = new String(Base64.encode(signatureBin, Base64.NO_WRAP));
				} else {
					signature = null;
				}
				HashMap<String, Object> extras = new HashMap<String, Object>();
				extras.put("tpe_type", 1);
				extras.put("ticket_client", ticket_client);
				extras.put("signature", signature);
				extras.put("ticket_operation_amt", amount);
				extras.put("ticket_operation_ok_type", 421);
				extras.put("ticket_currency", currency);
				extras.put("ticket_ticketnbr", ticketNbr);
				extras.put("ticket_udata1", udata1);
				extras.put("ticket_udata2", udata2);
				card.setExtras(extras);
				document.getPayments().addPayMeth(card);
				refreshListOfPayments();
				refreshToPayValue();
			}
		}
	}

	@Override
	protected Class getPreviousClassActivity() {
		return Accueil.class;
	}

	@Override
	protected void onResume() {
		super.onResume();
		refreshListOfPayments();
		refreshToPayValue(false);
	}

	public void refreshToPayValue() {
		// Default entry point used after a payment is added. It lets a fully paid document go
		// straight to letsPay.
		refreshToPayValue(true);
	}

	public void refreshToPayValue(boolean autoValidate) {
		// Chooses the title from the remaining sign. letsTryToPay, called next, may overwrite it
		// with the completed, give-back or refund text.
		if (document.getPayments().toPayValueIsPositive() && !isRefund) {
			toPayTitle.setText(Html.fromHtml(toPay));
		} else {
			toPayTitle.setText(Html.fromHtml(toGiveBack));
		}

		toPayView.setText(Html.fromHtml(document.getPayments().getAbsoluteToPayValue() + " " + CommonsCore.getResourceString(R.string.devise)));
		letsTryToPay(autoValidate);
	}

	@Override
	public void onBackPressed() {
		// Each payment is told the document was cancelled. An external caller receives the
		// document back with result 614 under "encaissement_result_extra_document", including any
		// payments added here.
		super.onBackPressed();
		for (LMBPayMeth payMeth : document.getPayments().getPaymentsList()) {
			payMeth.onDocumentCancelled(document);
		}
		if (fromExternalDocument) {
			Bundle bundle = new Bundle();
			bundle.setClassLoader(LMDocument.class.getClassLoader());
			bundle.putParcelable("encaissement_result_extra_document", document);
			setResult(614, getIntent().putExtras(bundle));
			finish();
			overridePendingTransition(R.anim.fade_enter, R.anim.fade_exit);
		} else {
			finish();
			overridePendingTransition(R.anim.fade_enter, R.anim.fade_exit);
		}
	}

	public void letsTryToPay(boolean autoValidate) {

		openChasierIfNeeded();

		final int avoirOkIcon = R.drawable.icon_avoir_ok;
		final int greyContourBackground = R.drawable.dr_contour_grey_real;

		toPayView.setText(Html.fromHtml(document.getPayments().getAbsoluteToPayValue() + " " + CommonsCore.getResourceString(R.string.devise)));

		// True in any of four cases: the payments report paid and partial payment is not allowed;
		// nothing positive is left on a positive total (overpaid); the document allows partial
		// payment; or the total is negative and avoir change was chosen. For example, a total of
		// -30 with no avoir chosen and nothing paid stays false, so both buttons are dimmed until
		// refund entries bring the remainder to zero.
		okToPay = (document.getPayments().isPaid() && !document.canBePartiallyPaid())
				|| (!document.getPayments().toPayValueIsPositive() && document.getTTCSumAmt(true).compareTo(BigDecimal.ZERO) > 0) || document.canBePartiallyPaid()
				|| (document.getTTCSumAmt(true).compareTo(BigDecimal.ZERO) < 0 && bRenduAvoir);

		// A total of zero or above is a sale, and three states follow from the remaining value:
		// exactly zero is completed, not positive is change owed, and otherwise money is still
		// due.
		if ((document.getTTCSumAmt(true).compareTo(BigDecimal.ZERO) >= 0)) {
			if (document.getPayments().getToPayValue().compareTo(BigDecimal.ZERO) == 0) {
				toPayTitle.setText(Html.fromHtml(completed));
				payMethCard.setVisibility(View.GONE);
				payMethCash.setVisibility(View.GONE);
				payMethCheq.setVisibility(View.GONE);
				payMethClientAcc.setVisibility(View.GONE);
				payMethGiftCheq.setVisibility(View.GONE);
				payMethFidelity.setVisibility(View.GONE);
				renduMonnaie.setVisibility(View.GONE);
				renduAvoir.setVisibility(View.GONE);
				hideAvoirsClient();
				MappingManager mappingManager = new MappingManager();
				String paidDocAction = mappingManager.getVariableValue(RoverCashConfig.Variables.ROVERCASH_PAID_DOC_ACTION);
				// When paid, letsPay(false) runs automatically unless the paid-document setting
				// equals "rovercash_paid_doc_should_none". This is what sends a fully paid sale on
				// without a button press.
				if (autoValidate && !StringUtils.equals(paidDocAction, "rovercash_paid_doc_should_none")) {
					letsPay(false);
				}
			} else if (!document.getPayments().toPayValueIsPositive()) {
				toPayTitle.setText(Html.fromHtml(toGiveBack));
				payMethCard.setVisibility(View.GONE);
				payMethCash.setVisibility(View.GONE);
				payMethCheq.setVisibility(View.GONE);
				payMethClientAcc.setVisibility(View.GONE);
				payMethGiftCheq.setVisibility(View.GONE);
				payMethFidelity.setVisibility(View.GONE);
				renduMonnaie.setVisibility(View.VISIBLE);
				if (document.getClient() == ListClientsHolder.CLIENT_COMPTOIR) {
					renduAvoir.setVisibility(View.GONE);
				} else {
					renduAvoir.setVisibility(View.VISIBLE);
				}

				hideAvoirsClient();

				// Cash change is selected by default. For example, with a total of 20 and 25
				// received, an absolute remainder of 5 leads letsPay to add an LMBEspeces of -5
				// unless the user picks the avoir.
				if(!bRenduMonnaie && !bRenduAvoir) { bRenduMonnaie = true; }

				renduMonnaie.setBackgroundResource(bRenduMonnaie ? R.color.blue : R.drawable.dr_contour_grey_real);
				renduMonnaieImg.setImageResource(bRenduMonnaie ? R.drawable.icon_avoir_ok_white : R.drawable.icon_avoir_ok);
				renduMonnaieTxt.setTextColor(bRenduMonnaie ? getResources().getColor(R.color.blanc) : getResources().getColor(R.color.noir));
				renduMonnaieTxt.setTypeface(renduAvoirAmt.getTypeface(), bRenduMonnaie ? Typeface.BOLD : Typeface.NORMAL);
				renduAvoir.setBackgroundResource(bRenduAvoir ? R.color.blue : greyContourBackground);
				renduAvoirImg.setImageResource(bRenduAvoir ? R.drawable.icon_avoir_ok_white : avoirOkIcon);
				renduAvoirAmt.setTextColor(bRenduAvoir ? getResources().getColor(R.color.blanc) : getResources().getColor(R.color.noir));
				renduAvoirAmt.setTypeface(renduAvoirAmt.getTypeface(), bRenduAvoir ? Typeface.BOLD : Typeface.NORMAL);
				renduAvoirAmt.setText(CommonsCore.getResourceString(R.string.pay_avoir));

			} else {
				toPayTitle.setText(Html.fromHtml(toPay));
				payMethCard.setVisibility(View.VISIBLE);
				payMethCash.setVisibility(View.VISIBLE);
				payMethCheq.setVisibility(View.VISIBLE);
				payMethClientAcc.setVisibility(View.VISIBLE);
				payMethGiftCheq.setVisibility(View.VISIBLE);
				payMethFidelity.setVisibility(View.VISIBLE);
				renduMonnaie.setVisibility(View.GONE);
				renduAvoir.setVisibility(View.GONE);
				reloadAvoirsClient();
			}
		} else {
			// A negative total, such as a return, uses the same zero test for completion,
			// including the automatic letsPay.
			if (document.getPayments().getToPayValue().compareTo(BigDecimal.ZERO) == 0) {
				toPayTitle.setText(Html.fromHtml(completed));
				payMethCard.setVisibility(View.GONE);
				payMethCash.setVisibility(View.GONE);
				payMethCheq.setVisibility(View.GONE);
				payMethClientAcc.setVisibility(View.GONE);
				payMethGiftCheq.setVisibility(View.GONE);
				payMethFidelity.setVisibility(View.GONE);
				renduMonnaie.setVisibility(View.GONE);
				renduAvoir.setVisibility(View.GONE);
				hideAvoirsClient();
				MappingManager mappingManager = new MappingManager();
				String paidDocAction = mappingManager.getVariableValue(RoverCashConfig.Variables.ROVERCASH_PAID_DOC_ACTION);
				if (autoValidate && !StringUtils.equals(paidDocAction, "rovercash_paid_doc_should_none")) {
					letsPay(false);
				}
			} else if (!document.getPayments().toPayValueIsPositive()) {
				toPayTitle.setText(rembursment);
				payMethCard.setVisibility(View.VISIBLE);
				payMethCash.setVisibility(View.VISIBLE);
				payMethCheq.setVisibility(View.GONE);
				payMethClientAcc.setVisibility(View.GONE);
				payMethGiftCheq.setVisibility(View.GONE);
				payMethFidelity.setVisibility(View.GONE);
				renduMonnaie.setVisibility(View.GONE);
				if (document.getClient() == ListClientsHolder.CLIENT_COMPTOIR) {
					renduAvoir.setVisibility(View.GONE);
				} else {
					renduAvoir.setVisibility(View.VISIBLE);
				}

				renduAvoir.setBackgroundResource(bRenduAvoir ? R.color.blue : greyContourBackground);
				renduAvoirImg.setImageResource(bRenduAvoir ? R.drawable.icon_avoir_ok_white : avoirOkIcon);
				renduAvoirAmt.setTextColor(bRenduAvoir ? getResources().getColor(R.color.blanc) : getResources().getColor(R.color.noir));
				renduAvoirAmt.setTypeface(renduAvoirAmt.getTypeface(), bRenduAvoir ? Typeface.BOLD : Typeface.NORMAL);
				hideAvoirsClient();
			} else {
				toPayTitle.setText(Html.fromHtml(toPay));
				payMethCard.setVisibility(View.VISIBLE);
				payMethCash.setVisibility(View.VISIBLE);
				payMethCheq.setVisibility(View.VISIBLE);
				payMethClientAcc.setVisibility(View.VISIBLE);
				payMethGiftCheq.setVisibility(View.VISIBLE);
				payMethFidelity.setVisibility(View.VISIBLE);
				renduMonnaie.setVisibility(View.GONE);
				renduAvoir.setVisibility(View.GONE);
				reloadAvoirsClient();
			}
		}

		// Applied last because the branches above set these buttons to VISIBLE.
		if(RoverCashLicense.getCurrentLicense().isRoverCashLite()){
			payMethClientAcc.setVisibility(View.GONE);
			payMethGiftCheq.setVisibility(View.GONE);
			payMethFidelity.setVisibility(View.GONE);
		}

		if (document instanceof LMBBlc) {
			LMBBlc blc = (LMBBlc) document;
			// le bouton encaisser n'est pas visible si le BL est lié à une
			// commande dont il ne complète pas la livraison.
			if (blc.hasRelatedCDC() && !blc.completesDeliverOfRelatedCommand()) {
				validate.setVisibility(View.GONE);
			} else {
				validate.setVisibility(View.VISIBLE);
			}
		} else {
			validate.setVisibility(View.VISIBLE);
		}

		// Disabled buttons are also dimmed to half opacity. letsPay checks okToPay again in case
		// it is reached another way.
		if (!okToPay) {
			print.setAlpha(0.5f);
			print.setEnabled(false);
			validate.setAlpha(0.5f);
			validate.setEnabled(false);
		} else {
			print.setAlpha(1.0f);
			print.setEnabled(true);
			validate.setAlpha(1.0f);
			validate.setEnabled(true);
		}

	}

	public void letsPay(boolean forceAutoValidation) {
		// Reached with okToPay false when a child result calls letsPay directly, or when automatic
		// completion runs while okToPay is false. Only a message is shown, and nothing is added.
		if (!okToPay) {
			MessagePopup popup = new MessagePopup(this, CommonsCore.getResourceString(R.string.paid_less_than_to_pay), CommonsCore.getResourceString(R.string.ok));
			popup.show();
		} else {

			// Cash change is recorded as a negative LMBEspeces equal to the absolute remainder. A
			// remainder of zero adds nothing.
			if(bRenduMonnaie && document.getPayments().getAbsoluteToPayValue().compareTo(BigDecimal.ZERO) != 0) {
				LMBEspeces esp = new LMBEspeces(document.getPayments().getAbsoluteToPayValue().negate());
				document.getPayments().addPayMeth(esp);
				bRenduMonnaie = false;
			} else if(bRenduAvoir && document.getPayments().getAbsoluteToPayValue().compareTo(BigDecimal.ZERO) != 0) {
				LMClient client = document.getClient();
				Date currentDate = Calendar.getInstance().getTime();
				LMBClientAvoir avoir = new LMBClientAvoir();
				avoir.setData("id_client", client.getKeyValue());
				avoir.setData("id_doc", document.getKeyValue());
				avoir.setData("type_doc", document.getDocTypeString());
				avoir.setData("lib_piece", "");
				avoir.setData("montant", document.getPayments().getAbsoluteToPayValue().toPlainString());
				avoir.setData("statut", "0");
				avoir.setData("date", LMBDateFormatters.getFormatterForRequest().format(currentDate));

				long id_avoir = LMBQueryExecutor.saveInActiveDatabase(avoir);

				HashMap<String, Object> extras = new HashMap<String, Object>(1);
				extras.put("id_avoir", id_avoir);

				LMBAvoir avc = new LMBAvoir(document.getPayments().getAbsoluteToPayValue().negate(), extras);
				document.getPayments().addPayMeth(avc);
				bRenduAvoir = false;
			}



			// External callers receive the document with result 983 and this screen closes. No
			// ticket screen is opened.
			if (fromExternalDocument) {
				Bundle bundle = new Bundle();
				bundle.setClassLoader(LMDocument.class.getClassLoader());
				bundle.putParcelable("encaissement_result_extra_document", document);
				setResult(983, getIntent().putExtras(bundle));
				finish();
				overridePendingTransition(R.anim.fade_enter, R.anim.fade_exit);

			} else {
				// Local documents go to TicketActivity with action "RoverCashDocValidation".
				// Auto-validation is requested when the paid-document setting is
				// "rovercash_paid_doc_should_validate" or the validate button forced it. Its 999
				// result closes this screen.
				MappingManager mappingManager = new MappingManager();
				String paidDocAction = mappingManager.getVariableValue(RoverCashConfig.Variables.ROVERCASH_PAID_DOC_ACTION);
				Intent intent = new Intent(Encaissement.this, TicketActivity.class);
				intent.setAction("RoverCashDocValidation");
				if (StringUtils.equals(paidDocAction, "rovercash_paid_doc_should_validate") ||
						forceAutoValidation) {
					intent.putExtra("param_auto_validation", true);
				} else {
					intent.putExtra("param_auto_validation", false);
				}
				Bundle bundle = new Bundle();
				bundle.putParcelable("param_document", document);
				intent.putExtras(bundle);
				startActivityForResult(intent, REQUEST_DOC_VALIDATION);
				overridePendingTransition(R.anim.fade_enter, R.anim.fade_exit);
			}
		}
	}

	/**
	 * Binds every payment button. For a till whose "tpe" value is 1, the card button opens manual
	 * entry in demo mode or with no active device. With an IngenicoDevice or a SylavexDevice it
	 * opens that terminal's popup, and any other device type leaves the card button without a
	 * listener. Tills without that value show a "not allowed" message instead.
	 */
	public void assignPayMethListeners() {
		payMethCash.setOnClickListener(payMethCashListener);
		LMBCaisse currentCaisse = ListCaissesHolder.getInstance().getCurrent();
		
		PaymentDevice paymentDevice = RoverCashConfig.TPV.getActivePaymentDevice();

		if (currentCaisse != null && currentCaisse.getDataAsInt("tpe") == 1) {

			// saisie manuelle en mode demo ou sans TPE actif
			if (RoverCashConfig.isDemoModeActivated() || paymentDevice == null) {
				payMethCard.setOnClickListener(payMethCardListener);
			}
			else{

				if(paymentDevice instanceof IngenicoDevice){
					payMethCard.setOnClickListener(payMethCardIngenicoListener);
				} else if(paymentDevice instanceof SylavexDevice){
					payMethCard.setOnClickListener(payMethCardSylavexListener);
				}
			}
		} else {
			payMethCard.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MessagePopup popup = new MessagePopup(Encaissement.this, CommonsCore.getResourceString(R.string.cb_not_allowed_no_tpe));
					popup.show();
				}
			});
		}

		payMethCheq.setOnClickListener(payMethCheqListener);

		payMethClientAcc.setOnClickListener(payMethAccListener);

		// The gift cheque button only shows a message popup and adds no payment.
		payMethGiftCheq.setOnClickListener(new View.OnClickListener() {
			@Override
			@SuppressLint("InflateParams")
			public void onClick(View v) {
				MessagePopup popup = new MessagePopup(Encaissement.this,
						CommonsCore.getResourceString(R.string.prochainement_dispo));
				popup.show();

			}
		});

		payMethFidelity.setOnClickListener(payMethFidelityListener);
	}

	//LISTENERS DE PAY METHOD


	/*
	 * Cheq
	 */

	private final View.OnClickListener payMethCheqListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final FrameLayout view = (FrameLayout) getLayoutInflater().inflate(R.layout.popup_encaissement_cheque,
					(ViewGroup) getContentContainerLayout(), false);
			final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Encaissement.this);
			final AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.setView(view, 0, 0, 0, 0);
			final EditText amtInput = (EditText) view.findViewById(R.id.popup_amt);
			amtInput.setText(document.getPayments().getToPayValue().toPlainString());
			final EditText dateInput = (EditText) view.findViewById(R.id.editDateE);

			DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {
					// The picked date is written as zero-padded day-month-year with dashes.
					// selectedMonth is zero-based, so day 5 and month index 2 give "05-03-"
					// followed by the year.
					getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
					String day = "";
					if (selectedDay < 10) {
						day += "0";
					}
					day += "" + selectedDay;
					String month = "";
					if ((selectedMonth + 1) < 10) {
						month = "0";
					}
					month += "" + (selectedMonth + 1);

					dateInput.setText(day + "-" + month + "-" + selectedYear);
				}
			};

			dateInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						KeyboardUtils.hideKeyboard(Encaissement.this, amtInput);
						Calendar calendar = Calendar.getInstance();
						int day = calendar.get(Calendar.DAY_OF_MONTH);
						int month = calendar.get(Calendar.MONTH);
						int year = calendar.get(Calendar.YEAR);
						DatePickerDialog dialog = new DatePickerDialog(Encaissement.this, datePickerListener, year, month, day);
						dialog.show();
					}
				}
			});

			view.findViewById(R.id.buttonEncaisser).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					BigDecimal amt;
					String amtTxt = ((EditText) view.findViewById(R.id.popup_amt)).getText().toString();
					try {
						// An amount that is not a decimal number shows a toast and returns,
						// leaving the dialog open with nothing added.
						amt = new BigDecimal(amtTxt);
					} catch (NumberFormatException e) {
						ToastPopup popup = new ToastPopup(Encaissement.this, CommonsCore.getResourceString(R.string.invalid_amt));
						popup.show();
						return;
					}
					String cheqNb = ((EditText) view.findViewById(R.id.editNbCheq)).getText().toString();
					String cheqBank = ((EditText) view.findViewById(R.id.editBanq)).getText().toString();
					String cheqPorter = ((EditText) view.findViewById(R.id.editPorter)).getText().toString();
					String cheqDateE = ((EditText) view.findViewById(R.id.editDateE)).getText().toString();
					String cheqDatetime = "";
					// The typed date is parsed with the French date-and-time formatter and
					// reformatted for storage. If parsing fails, cheqDatetime stays empty and the
					// due date is left out.
					try {
						Date tmp = LMBDateFormatters.getFrenchDateAndTimeFormatter().parse(cheqDateE);
						cheqDatetime = LMBDateFormatters.getDateAndTimeFormatter().format(tmp);
					} catch (ParseException e) {

					}
					cheqDateE = cheqDatetime;

					HashMap<String, Object> extras = new HashMap<String, Object>();
					// Only non-blank fields become extras, so a cheque may carry any subset of
					// number, bank, holder and due date.
					if (StringUtils.isNotBlank(cheqNb)) {
						extras.put("num_cheque", cheqNb);
					}
					if (StringUtils.isNotBlank(cheqBank)) {
						extras.put("banque", cheqBank);
					}
					if (StringUtils.isNotBlank(cheqPorter)) {
						extras.put("porteur", cheqPorter);
					}
					if (StringUtils.isNotBlank(cheqDateE)) {
						extras.put("date_echeance", cheqDateE);
					}

					document.getPayments().addPayMeth(new LMBCheq(amt, extras));

					// The dialog is closed before the refresh because refreshToPayValue can call
					// letsPay when this cheque completes the payment.
					alertDialog.cancel();
					refreshToPayValue();
					refreshListOfPayments();
				}
			});

			view.findViewById(R.id.cross).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					KeyboardUtils.hideKeyboard(Encaissement.this, amtInput);
					alertDialog.cancel();
				}
			});

			alertDialog.setCanceledOnTouchOutside(true);
			alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					KeyboardUtils.hideKeyboard(Encaissement.this, amtInput);
				}
			});
			KeyboardUtils.hideKeyboard(Encaissement.this, amtInput);
			alertDialog.show();

		}
	};

	/*
	 * CASH
	 */

	private final View.OnClickListener payMethCashListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The cash popup is pre-filled with the remaining amount. The validated amount is
			// added as it is entered, so a larger amount leaves a negative remainder, which
			// letsTryToPay shows as change owed.
			PopupPaymentEspece popup = new PopupPaymentEspece(Encaissement.this, document.getPayments().getToPayValue());
			popup.setOnValidateListener(new ReglementAmountPopup.OnPopupValidatedListener() {
				@Override
				public void onPopupValidated(BigDecimal amount) {
					LMBEspeces esp = new LMBEspeces(amount);
					document.getPayments().addPayMeth(esp);
					refreshToPayValue();
					refreshListOfPayments();

				}
			});
			popup.show(getContentContainerLayout());
		}
	};

	/*
	 * CARD
	 */

	private final View.OnClickListener payMethCardListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Manual card entry, used in demo mode or with no terminal. The amount comes from the
			// popup, and no ticket extras are attached.
			ReglementAmountPopup popup = new ReglementAmountPopup(Encaissement.this, CommonsCore.getResourceString(R.string.header_popup_reglement_cb),
					document.getPayments().getToPayValue());
			popup.setOnValidateListener(new ReglementAmountPopup.OnPopupValidatedListener() {
				@Override
				public void onPopupValidated(BigDecimal amount) {
					LMBCard card = new LMBCard(amount);
					document.getPayments().addPayMeth(card);
					refreshToPayValue();
					refreshListOfPayments();
				}
			});
			popup.show(getContentContainerLayout());
		}
	};

	/*
	 * FIDELITY
	 */

	private final View.OnClickListener payMethFidelityListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Fidelity needs a client with a key other than -1 and a positive
			// "solde_points_fidelite". Each failing case shows its own message. The chosen points
			// come back through REQUEST_PAY_FIDELITY with result 303.
			LMClient client = (LMClient) document.getClient();
			if (client.getKeyValue() != -1 && client.getDataAsFloat("solde_points_fidelite") > 0) {
				float pts = client.getDataAsFloat("solde_points_fidelite");
				long id = client.getKeyValue();
				Intent intent = new Intent(Encaissement.this, PopUpPayFidelity.class);
				Bundle bundle = new Bundle();

				bundle.putLong("client_id", id);
				bundle.putFloat("client_pts_fidelity", pts);
				intent.putExtras(bundle);
				startActivityForResult(intent, REQUEST_PAY_FIDELITY);
			} else if (client.getKeyValue() == -1) {
				MessagePopup popup = new MessagePopup(Encaissement.this, CommonsCore.getResourceString(R.string.fidelity_not_allowed_comptoir));
				popup.show();
			} else if (client.getDataAsFloat("solde_points_fidelite") <= 0) {
				MessagePopup popup = new MessagePopup(Encaissement.this, CommonsCore.getResourceString(R.string.fidelity_not_allowed_not_enought));
				popup.show();
			}
		}
	};

	/*
	 * ACC
	 */

	private final View.OnClickListener payMethAccListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// After a yes, the whole current to-pay value is put on the client's account as one
			// LMBClientAcc entry. A no adds nothing.
			YesNoPopup popup = new YesNoPopup(Encaissement.this, CommonsCore.getResourceString(R.string.msg_mise_en_compte));
			popup.setOnValidateListener(new YesNoPopup.OnPopupValidatedListener() {
				@Override
				public void onPopupValidated(boolean yes) {
					if (yes) {
						BigDecimal leftToBePaid = document.getPayments().getToPayValue();
						LMBClientAcc acc = new LMBClientAcc(leftToBePaid);
						document.getPayments().addPayMeth(acc);
						refreshToPayValue();
						refreshListOfPayments();
					}
				}
			});
			popup.show();
		}
	};

	/*
	 * INGENICO
	 */

	private final View.OnClickListener payMethCardIngenicoListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(Encaissement.this, PopUpIngenicoCard.class);
			Bundle bundle = new Bundle();

			HashMap<String, Object> params = new HashMap<String, Object>();
			/*
			 * if a debit, show it, else call cancellation
			 */
			if (document.getPayments().toPayValueIsPositive()) {
				params.put("requestCode", 10);

			} else {
				params.put("requestCode", 7);
			}
			params.put("jc3_amount", document.getPayments().getAbsoluteToPayValue().toPlainString());
			params.put("jc3_currency", null);
			params.put("jc3_ticketnbr", document.getKeyValue());
			params.put("jc3_udata1", System.currentTimeMillis());
			params.put("jc3_udata2", null);
			bundle.putSerializable("jc3_params", params);
			intent.putExtras(bundle);
			if (document.getPayments().toPayValueIsPositive()) {
				startActivityForResult(intent, 10);
			} else {
				startActivityForResult(intent, 7);
			}
		}
	};

	/*
	 * USECASE SYLAVEX
	 */

	private final View.OnClickListener payMethCardSylavexListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(Encaissement.this, PopUpSylavexCard.class);
			Bundle bundle = new Bundle();

			HashMap<String, Object> params = new HashMap<String, Object>();
			/*
			 * if a debit, show it, else call cancellation
			 */
			if (document.getPayments().toPayValueIsPositive()) {
				params.put("requestCode", 105);

			} else {
				params.put("requestCode", 75);
			}
			params.put("sylavex_amount", document.getPayments().getAbsoluteToPayValue().toPlainString());
			params.put("sylavex_currency", null);
			params.put("sylavex_ticketnbr", null);
			params.put("sylavex_cancellation_src", "");
			bundle.putSerializable("sylavex_request_params", params);
			intent.putExtras(bundle);
			if (document.getPayments().toPayValueIsPositive()) {
				startActivityForResult(intent, 105);
			} else {
				startActivityForResult(intent, 75);
			}

		}
	};

}
