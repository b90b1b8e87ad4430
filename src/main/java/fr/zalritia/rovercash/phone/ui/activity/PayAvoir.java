/*
 * Lets the cashier choose one of the client's open credit notes as payment for the current sale.
 * The client comes from the bundle. The query keeps notes with status '0' and leaves out those
 * already used as LMBAvoir payments in the sale. MetaFront loads the list through a callback that
 * fills the list view. A click asks for confirmation showing the amount, then returns
 * AVOIR_SELECTED with the note in the intent; going back returns AVOIR_NOT_SELECTED.
 */
package fr.zalritia.rovercash.phone.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.database.MetaFront;
import fr.zalritia.core.database.callback.LMBRequestListCallback;
import fr.zalritia.core.holder.ListVentesHolder;
import fr.zalritia.core.model.LMBClient;
import fr.zalritia.core.model.LMBClientAvoir;
import fr.zalritia.core.model.payment.LMBAvoir;
import fr.zalritia.datas.model.LMPayments;
import fr.zalritia.datas.model.payment.LMBPayMeth;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.phone.ui.action.UserAction;
import fr.zalritia.rovercash.phone.ui.adapter.AvoirsListAdapter;
import fr.zalritia.rovercash.tablet.ui.popup.MessagePopup;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class PayAvoir extends LMBPhoneActivity {
	public static final String CLIENT = "client_encaissement";
	public static final String AVOIR = "avoir_selected";
	/**
	 * The caller tells the outcome apart by these result codes, not by the standard RESULT_OK.
	 */
	public static final int AVOIR_SELECTED = 456;
	public static final int AVOIR_NOT_SELECTED = 852;

	private LMBClient client;
	private List<LMBClientAvoir> avoirs;

	@Override
	protected void manageBundle(Bundle bundle) {
		if (bundle !=null) {
			if (bundle.getParcelable(CLIENT) != null)
				client = bundle.getParcelable(CLIENT);
		}
	}

	@Override
	public ViewGroup getContentView(LayoutInflater inflater, final ViewGroup container) {
		LinearLayout content = (LinearLayout) inflater.inflate(R.layout.p_lmb_fragment_avoirs_client, container, false);
		final ListView avoirsListView = content.findViewById(R.id.client_avoirs);

		List<Long> alreadyUsedAvoirIds = getAlreadyUsedAvoirIds();
		// The filter is built by string concatenation from the client key and the open status '0'.
		String avoir_query = "clients_avoirs.id_client=" + client.getKeyValue() + " AND clients_avoirs.statut='0'";

		// The exclusion is added only when there are ids, so no empty list is written; for
		// example, ids 12 and 40 give " AND clients_avoirs.id_client_avoir not in (12,40)".
		if (!alreadyUsedAvoirIds.isEmpty()) {
			avoir_query += " AND clients_avoirs.id_client_avoir not in (";
			avoir_query += StringUtils.join(alreadyUsedAvoirIds, ',');
			avoir_query += ")";
		}

		// The adapter is set when the callback runs; when nothing is found, an empty adapter is
		// still attached.
		MetaFront.getListOf(new LMBRequestListCallback<LMBClientAvoir>() {
			@Override
			public void callback(List<LMBClientAvoir> list) {
				avoirs = list;
				AvoirsListAdapter adapter = new AvoirsListAdapter(list, getLayoutInflater());
				avoirsListView.setAdapter(adapter);
			}

			@Override
			public void onNothingFound() {
				avoirs = new ArrayList<>(0);
				AvoirsListAdapter adapter = new AvoirsListAdapter(new ArrayList<>(0), getLayoutInflater());
				avoirsListView.setAdapter(adapter);
			}
		}, LMBClientAvoir.class, avoir_query);

		avoirsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Clicks at position 0 are ignored; the other items are cast to LMBClientAvoir.
				if (position > 0) {
					manageClickOnAvoir((LMBClientAvoir) avoirsListView.getAdapter().getItem(position));
				}
			}
		});

		return content;
	}

	/**
	 * Reads the "id_avoir" extra of each credit-note payment already in the current sale and
	 * parses it through its string form.
	 */
	private List<Long> getAlreadyUsedAvoirIds(){
		List<Long> alreadyUsedIds = new ArrayList<>(0);
		LMPayments lmPayments = ListVentesHolder.getInstance().getCurrentVente().getPayments();
		for(LMBPayMeth payMeth : lmPayments.getPaymentsList()){
			if(payMeth instanceof LMBAvoir){
				alreadyUsedIds.add(Long.parseLong(payMeth.getExtras().get("id_avoir").toString()));
			}
		}
		return  alreadyUsedIds;
	}

	private void manageClickOnAvoir(final LMBClientAvoir avoir) {
		String stateTxt = avoir.getDataAsString("statut");
		// The status is checked again at click time: "0" leads to the confirmation popup, and any
		// other value shows the "already used" message.
		if ("0".matches(stateTxt)) {
			MessagePopup confirmation = new MessagePopup(this, CommonsCore.getResourceString(R.string.pay_avoir_sure) + " " + avoir.getDataAsBigDecimal("montant").toPlainString() + " " + CommonsCore.getResourceString(R.string.pay_avoir_sure_end));
			confirmation.setOnValidateListener(new MessagePopup.OnMessagePopupValidatedListener() {
				@Override
				public void onValidated() {
					manageAvoirSelected(avoir);
				}
			});
			confirmation.show();
		} else {
			MessagePopup avoirStateIssue = new MessagePopup(this, CommonsCore.getResourceString(R.string.avoir_already_used));
			avoirStateIssue.show();
		}
	}


	@Override
	protected List<UserAction> getFooterUserActions() {
		return null;
	}

	@Override
	protected UserAction getHeaderUserAction() {
		return new UserAction(R.drawable.back_arrow, CommonsCore.getResourceString(R.string.back), new UserAction.OnUserActionClickListener() {
			@Override
			public void onUserActionClick(UserAction userAction, Context context, ViewGroup vg) {
				onBackPressed();
			}
		}).setTextSize(UserAction.TEXTSIZE.SMALL).setImageSize(UserAction.IMAGESIZE.SMALL);
	}

	@Override
	public void onBackPressed() {
		// A back press first closes an expanded menu and leaves the screen open.
		if (isMenuExpanded()) {
			collapseMenu();
		} else {
			setResult(AVOIR_NOT_SELECTED, getIntent());
			finish();
			overridePendingTransition(R.anim.fade_enter, R.anim.fade_exit);
		}
	}


	private void manageAvoirSelected(LMBClientAvoir avoir) {
		// Puts the chosen note into the intent that started this activity and returns that intent
		// as the result data.
		setResult(AVOIR_SELECTED, getIntent().putExtra(AVOIR, avoir));
		finish();
		overridePendingTransition(R.anim.fade_enter, R.anim.fade_exit);
	}
}
