/*
 * Lets the user spend a client's loyalty points as a discount on the current sale. manageBundle
 * stores the client from the launching bundle, and getContentView reads it without a null check,
 * so it expects a client to have been passed. The screen shows the client's name, point balance
 * and the sale's remaining amount, then fills a grid with conversion tiers. Tapping a tier checks
 * the balance and asks for confirmation. On validation the activity returns FIDELITY_SELECTED with
 * the discount amount and point cost, while the back header action returns FIDELITY_ABORTED.
 */
package fr.zalritia.rovercash.phone.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.holder.ListVentesHolder;
import fr.zalritia.core.model.LMBClient;
import fr.zalritia.core.model.LMBPayments;
import fr.zalritia.core.model.payment.LMBFidelity;
import fr.zalritia.datas.LMBLog;
import fr.zalritia.datas.display.DisplayUtils;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.phone.ui.action.UserAction;
import fr.zalritia.rovercash.tablet.ui.popup.MessagePopup;

import java.math.BigDecimal;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PayFidelity extends LMBPhoneActivity {

	private GridView grid;
	private LMBClient client;
	public static final String EXTRAS_CLIENT = "client";

	/**
	 * Result codes handed to setResult instead of the standard codes, so the caller must compare
	 * against these exact values.
	 */
	public static final int FIDELITY_SELECTED = 178;
	public static final int FIDELITY_ABORTED = 963;

	/**
	 * The extra keys match the JSON field names of each tier object.
	 */
	public static final String FIDELITY_RESULT_AMT = "montant_remise";
	public static final String FIDELITY_RESULT_PTS = "nb_points";

	@Override
	protected void manageBundle(Bundle bundle) {
		if(bundle != null) {
			client = bundle.getParcelable(EXTRAS_CLIENT);
		}
	}

	@Override
	public ViewGroup getContentView(LayoutInflater inflater, ViewGroup parent) {
		LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.p_lmb_activity_pay_fidelity, parent, false);

		grid = (GridView)layout.findViewById(R.id.gridview);

		LMBPayments payments = (LMBPayments) ListVentesHolder.getInstance().getCurrentVente().getPayments();
		BigDecimal val = payments.getAbsoluteToPayValue();

		TextView nomClient = (TextView) layout.findViewById(R.id.client_name);
		nomClient.setText(CommonsCore.getResourceString(R.string.client) + " : " + client.getDataAsString("nom_complet"));

		float pts = client.getDataAsFloat("solde_points_fidelite");

		TextView pointsClient = (TextView) layout.findViewById(R.id.client_pts);
		pointsClient.setText(CommonsCore.getResourceString(R.string.config_block_fidelity_hint_nb) + " : " + DisplayUtils.formatFloat(pts));

		TextView resteAPayer = (TextView) layout.findViewById(R.id.client_rap);
		resteAPayer.setText(CommonsCore.getResourceString(R.string.pay_reste) + " : " + val.toPlainString() + "€");

		// The custom conversion table takes precedence, and the default table is used only when
		// the custom array has no entries.
		JSONArray convertFidelityArray = (new MappingManager()).getVariableValue(RoverCashConfig.Variables.FIDELITY_CUSTOM_CONVERSION_ARRAY);
		if (convertFidelityArray.length() == 0) {
			convertFidelityArray = (new MappingManager()).getVariableValue(RoverCashConfig.Variables.FIDELITY_CONVERSION_ARRAY);
		}
		// The client's balance is passed along with the tiers, so the grid's content and order are
		// decided by LMBFidelity.
		JSONArray fidelityArray = LMBFidelity.sortFidelityJsonArray(convertFidelityArray, pts);

		grid.setAdapter(new FidelityPointAdapter(fidelityArray));

		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// getItem returns null for an entry that is not a JSON object, and the resulting
				// exception is caught and logged in manageFidelityItemClicked.
				JSONObject item = (JSONObject) grid.getAdapter().getItem(position);
				manageFidelityItemClicked(item);
			}
		});

		return layout;
	}

	private void manageFidelityItemClicked(JSONObject item){
		try {
			// Tier values are stored as strings and parsed here. A missing or non-numeric value
			// throws, is logged by the catch below, and no popup appears.
			final double pts = Double.parseDouble(item.getString("nb_points"));
			final double amt = Double.parseDouble(item.getString("montant_remise"));

			// The balance is checked again at click time rather than trusted from the grid. With a
			// balance of 150, a 200-point tier shows the not-enough popup, while a tier of exactly
			// 150 reaches confirmation.
			double ptsClient = client.getDataAsFloat("solde_points_fidelite");

			if(ptsClient < pts){
				MessagePopup popup = new MessagePopup(this, CommonsCore.getResourceString(R.string.pay_fideity_not_enought_pts));
				popup.show();
			} else {
				MessagePopup popup = new MessagePopup(this, CommonsCore.getResourceString(R.string.pay_fideity_sure) + " " + amt + "€ " + CommonsCore.getResourceString(R.string.pay_fideity_sure_end));
				popup.setOnValidateListener(new MessagePopup.OnMessagePopupValidatedListener(){
					@Override
					public void onValidated() {
						// The amount and points are added to the activity's own launching intent,
						// which is then returned as the result data.
						setResult(FIDELITY_SELECTED, getIntent().putExtra(FIDELITY_RESULT_AMT, amt).putExtra(FIDELITY_RESULT_PTS, pts));
						finish();
						overridePendingTransition(R.anim.fade_enter, R.anim.fade_exit);
					}
				});
				popup.show();
			}

		} catch (Exception e) {
			LMBLog.exception("Exception", e.getMessage(), e);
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
			public void onUserActionClick(UserAction action, Context context, ViewGroup layout) {
				// The launching intent is returned with no amount or points extras added here.
				setResult(FIDELITY_ABORTED, getIntent());
				finish();
				overridePendingTransition(R.anim.fade_enter, R.anim.fade_exit);
			}
		}).setTextSize(UserAction.TEXTSIZE.SMALL).setImageSize(UserAction.IMAGESIZE.SMALL);
	}

	private class FidelityPointAdapter extends BaseAdapter{

		private JSONArray fidelityArray;
		private LayoutInflater inflater;

		public FidelityPointAdapter(JSONArray fidelityArray){
			this.fidelityArray = fidelityArray;
			this.inflater = getLayoutInflater();
		}

		@Override
		public int getCount() {
			return fidelityArray.length();
		}

		@Override
		public Object getItem(int position) {
			// Stays null if the entry at this position cannot be read as an object.
			JSONObject object = null;
			try {
				object = fidelityArray.getJSONObject(position);
			} catch (JSONException e) {

			}
			return object;
		}

		@Override
		public long getItemId(int position) {
			// Ids are not meaningful; the click listener relies on the position instead.
			return -1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// convertView is ignored, so a new tile is inflated for every call.
			RelativeLayout view = (RelativeLayout) inflater.inflate(R.layout.object_fidelite_vignette, parent, false);
			try {
				JSONObject fidelity = fidelityArray.getJSONObject(position);
				TextView nb_points = (TextView) view.findViewById(R.id.nb_points);
				nb_points.setText(fidelity.getString("nb_points") + " " + CommonsCore.getResourceString(R.string.pts));

				TextView amt = (TextView) view.findViewById(R.id.amt);
				// Html.fromHtml renders any markup or entity in the amount and currency text
				// instead of showing it literally.
				amt.setText(Html.fromHtml(fidelity.getString("montant_remise") + " " + CommonsCore.getResourceString(R.string.devise)));

			} catch (JSONException e) {
				// A failed read still returns the tile, with whatever text was set before the
				// error.
				LMBLog.exception("JSONException", e.getMessage(), e);
			}

			return view;
		}
	}
}
