/*
 * Shows the client directory as a paged list and lets the user pick a client for the current sale.
 * The constructor stores the sort order and loads the first page at once. getNextPage sends the
 * where clause, current page and order to MetaFront. Its callback appends each page, advances the
 * page counter and stops paging once a page comes back short, after an error or when nothing is
 * found. generateLine fills each recycled row with an avatar, a label and an active/inactive look.
 * It also wires the select button to pick the client and leave the screen, or to show a popup when
 * selection fails.
 */
package fr.zalritia.rovercash.tablet.ui.adapter;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.database.MetaFront;
import fr.zalritia.core.database.callback.LMBRequestListCallback;
import fr.zalritia.core.images.ImageClientUtils;
import fr.zalritia.core.model.LMBClient;
import fr.zalritia.core.ui.LMBPagingListAdapter;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.tablet.ui.activity.Annuaire;
import fr.zalritia.rovercash.tablet.ui.popup.MessagePopup;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class AnnuairePagingListAdapter extends LMBPagingListAdapter<LMBClient> {

	private String orderClause;

	private Annuaire annuaire;

	private LayoutInflater inflater;

	public AnnuairePagingListAdapter(Annuaire annuaire, LayoutInflater inflater, AbsListView absListView, Class<? extends LMBClient> meta, String where, View defaultNoResultsView, String orderClause) {
		super(absListView, meta, where, defaultNoResultsView);
		this.orderClause = orderClause;
		this.annuaire = annuaire;
		this.inflater = inflater;
		// A null, empty or whitespace-only order falls back to the highest client id first.
		if(StringUtils.isBlank(this.orderClause)) {
			this.orderClause = "clients.id_client DESC";
		}
		// The first page is requested right away, so orderClause must be assigned above this call
		// because getNextPage reads it.
		getNextPage();
	}

	@Override
	public View generateLine(final LMBClient client, int position, View convertView, ViewGroup parent) {
		final ViewHolder mViewHolder;
		// Rows are recycled: child views are looked up once and kept in the tag, so later binds
		// only fetch the holder.
		if(convertView == null){
			convertView = inflater.inflate(R.layout.client_search_line, parent, false);
			mViewHolder = new ViewHolder();
			mViewHolder.nom = (TextView) convertView.findViewById(R.id.line_nom_client);
			mViewHolder.initials = (TextView) convertView.findViewById(R.id.client_initials);
			mViewHolder.photoView = (ImageView) convertView.findViewById(R.id.client_photo);
			mViewHolder.photoContainer = (LinearLayout) convertView.findViewById(R.id.photo_container);
			mViewHolder.logoPro = (ImageView) convertView.findViewById(R.id.logo_pro_client);
			convertView.setTag(mViewHolder);
		} else {
			mViewHolder = (ViewHolder) convertView.getTag();
		}

		//Affichage de l'image
		Bitmap bitmapClient = ImageClientUtils.getImageFromDevice(client);
		// Each of the three avatar cases sets the visibility of the initials, the photo container
		// and the pro logo, because a recycled row may still show the previous client's state.
		if(bitmapClient != null){
			mViewHolder.initials.setVisibility(View.GONE);
			mViewHolder.photoContainer.setVisibility(View.VISIBLE);
			mViewHolder.photoView.setImageBitmap(bitmapClient);
			mViewHolder.logoPro.setVisibility(View.GONE);
		} else {
			if(client.isParticular()) {
				mViewHolder.initials.setVisibility(View.VISIBLE);
				mViewHolder.photoContainer.setVisibility(View.GONE);
				mViewHolder.initials.setText(client.getParticularClientInitialsToDisplay());
				mViewHolder.logoPro.setVisibility(View.GONE);
			} else {
				mViewHolder.initials.setVisibility(View.GONE);
				mViewHolder.logoPro.setVisibility(View.VISIBLE);
				mViewHolder.photoContainer.setVisibility(View.GONE);
			}
		}

		//Gestion des listeners
		initListeners(convertView, client);

		//Gestion du libelle (.../ nom / mail)
		String libelleToDisplay;

		final String societeName = client.getDataAsString("organisation_complet");
		final String clientName = client.getDataAsString("nom_complet");
		final String mailClient = client.getDataAsString("mail");

		// The label prefers the full organisation name, then the full person name, and otherwise
		// uses the mail as is, even if it is blank.
		if (!StringUtils.isBlank(societeName)) {
			libelleToDisplay = societeName;
		} else if (StringUtils.isNotBlank(clientName)) {
			libelleToDisplay = clientName;
		} else {
			libelleToDisplay = mailClient;
		}

		mViewHolder.nom.setText(libelleToDisplay);

		// Inactive clients are drawn at 45% opacity; the explicit reset to 1 keeps a recycled row
		// from staying faded.
		if(!client.getDataAsBoolean("actif")){
			convertView.setAlpha(0.45f);
		} else {
			convertView.setAlpha(1f);
		}

		return convertView;
	}

	private void initListeners(View line, final LMBClient client){
		View clientSelect = line.findViewById(R.id.select_client_img);

		// Inactive clients get no select button; the listener is still attached but cannot be
		// reached while the view is gone.
		if(!client.getDataAsBoolean("actif")) clientSelect.setVisibility(View.GONE);
		else clientSelect.setVisibility(View.VISIBLE);

		clientSelect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A successful selection closes the directory through onBackPressed; a refused one
				// shows the "cannot select an inactive client" message.
				if(client.selectForCurrentVente()){
					annuaire.onBackPressed();
				}
				else{
					final MessagePopup messagePopup = new MessagePopup(annuaire, CommonsCore.getResourceString(R.string.cant_select_non_actif_client));
					messagePopup.show();
				}
			}
		});
	}

	@Override
	public void getNextPage() {
		LMBRequestListCallback<LMBClient> callback = new LMBRequestListCallback<LMBClient>() {

			@Override
			public void callback(List<LMBClient> result) {
				// The page counter is only advanced here, after a result arrives. If pageSize were
				// 20 and 12 clients came back, thereIsMore would turn false and no further page
				// would be asked for.
				getMasterList().add(result);
				page++;
				if (result.size() < pageSize) {
					thereIsMore = false;
				}
				notifyDataSetChanged();
			}

			@Override
			public void onError() {
				// Both an error and an empty result end paging so the list stops requesting more.
				super.onError();
				thereIsMore = false;
			}

			@Override
			public void onNothingFound() {
				super.onNothingFound();
				thereIsMore = false;
			}
		};
		// The current page is sent before the callback increments it, so the first call uses the
		// page value set up by the base adapter.
		MetaFront.getListOf(callback, LMBClient.class, getWhereClause(), page, orderClause);
	}

	/*-----------------------------ViewHolder-----------------------------*/

	private static class ViewHolder {

		TextView nom, initials;

		ImageView photoView;

		LinearLayout photoContainer;

		ImageView logoPro;
	}
}
