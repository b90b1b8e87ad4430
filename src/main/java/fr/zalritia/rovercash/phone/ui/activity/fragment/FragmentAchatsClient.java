/*
 * Shows one client's purchase history in a list. The client arrives as a parcelable under the
 * "client" argument, and its key filters a MetaFront query for LMBClientAchat rows. The result
 * feeds an inner adapter that puts a bold header at position 0, so data row N is always at list
 * index N minus one. With no client argument, no query runs and the list gets no adapter.
 */
package fr.zalritia.rovercash.phone.ui.activity.fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.database.MetaFront;
import fr.zalritia.core.database.callback.LMBRequestListCallback;
import fr.zalritia.core.display.LMBDateDisplay;
import fr.zalritia.core.model.LMBClient;
import fr.zalritia.core.model.LMBClientAchat;
import fr.zalritia.rovercash.R;

import java.util.ArrayList;
import java.util.List;

public class FragmentAchatsClient extends Fragment
{

	private LMBClient client;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.p_lmb_fragment_achats_client, container, false);
		//UI
		final ListView achatsList = (ListView) layout.findViewById(R.id.client_achats);

		Bundle bundle = getArguments();
		// The query below reads the client's key, so it runs only when the argument holds a
		// client.
		if (bundle != null && bundle.getParcelable("client") != null)
		{
			client = (LMBClient) bundle.getParcelable("client");
			// The filter is built by concatenation: key 42 gives "clients_achats.id_client=42".
			MetaFront.getListOf(new LMBRequestListCallback<LMBClientAchat>()
			{
				@Override
				public void callback(List<LMBClientAchat> result)
				{
					achatsList.setAdapter(new HistoListAdapter(result));
				}

				@Override
				public void onNothingFound()
				{
					// An empty list still gives one row, so the header shows even for a client
					// with no purchases.
					achatsList.setAdapter(new HistoListAdapter(new ArrayList<LMBClientAchat>(0)));
				}
			}, LMBClientAchat.class, "clients_achats.id_client=" + client.getKeyValue());
		}
		return layout;
	}

	private class HistoListAdapter extends BaseAdapter
	{

		private List<LMBClientAchat> list;
		private LayoutInflater inflater;

		public HistoListAdapter(List<LMBClientAchat> list)
		{
			this.list = list;
			inflater = getActivity().getLayoutInflater();
		}

		// One extra row for the header at position 0
		@Override
		public int getCount()
		{
			return list.size() + 1;
		}

		@Override
		public Object getItem(int position)
		{
			LMBClientAchat achat;
			try
			{
				// Position 0 is the header, so index -1 throws and the catch returns a new empty
				// LMBClientAchat; positions past the end do the same.
				achat = list.get(position - 1);
			} catch (Exception e)
			{
				achat = new LMBClientAchat();
			}
			return achat;

		}

		@Override
		public long getItemId(int position)
		{
			long r = -1;
			try
			{
				// Header and out-of-range positions leave r at -1.
				r = list.get(position - 1).getKeyValue();
			} catch (Exception e)
			{
			}
			return r;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			LinearLayout view = (LinearLayout) inflater.inflate(R.layout.p_line_achats_client, parent, false);
			TextView date = (TextView) view.findViewById(R.id.histo_date);
			TextView qty = (TextView) view.findViewById(R.id.histo_qty);
			TextView lib = (TextView) view.findViewById(R.id.histo_lib);
			TextView amt = (TextView) view.findViewById(R.id.histo_amt);

			// The header keeps whatever text the row layout gives these views and only turns it
			// bold.
			if (position == 0)
			{
				date.setTypeface(date.getTypeface(), Typeface.BOLD);
				qty.setTypeface(qty.getTypeface(), Typeface.BOLD);
				lib.setTypeface(lib.getTypeface(), Typeface.BOLD);
				amt.setTypeface(amt.getTypeface(), Typeface.BOLD);
			} else
			{
				LMBClientAchat achat = list.get(position - 1);
				String dateAchat = LMBDateDisplay.getDisplayableDateFormatted(achat.getDataAsString("date"));
				date.setText(dateAchat);
				qty.setText(achat.getDataAsString("qte"));
				lib.setText(achat.getDataAsString("lib_article"));
				// Amount and currency string are joined with a space and parsed as HTML, so any
				// markup in them is rendered.
				amt.setText(Html.fromHtml(achat.getDataAsString("montant_ttc") + " " + CommonsCore.getResourceString(R.string.devise)));
			}
			return view;
		}

	}
}
