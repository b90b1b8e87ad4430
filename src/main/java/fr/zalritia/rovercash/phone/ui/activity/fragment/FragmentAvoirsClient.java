/*
 * Lists the LMBClientAvoir records of the client passed as the parcelable "client" argument,
 * querying MetaFront with a filter on its key and handing the rows to AvoirsListAdapter with the
 * activity's inflater.
 */
package fr.zalritia.rovercash.phone.ui.activity.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import fr.zalritia.core.database.MetaFront;
import fr.zalritia.core.database.callback.LMBRequestListCallback;
import fr.zalritia.core.model.LMBClient;
import fr.zalritia.core.model.LMBClientAvoir;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.phone.ui.adapter.AvoirsListAdapter;

import java.util.ArrayList;
import java.util.List;

public class FragmentAvoirsClient extends Fragment
{

	private LMBClient client;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.p_lmb_fragment_avoirs_client, container, false);
		//UI
		final ListView avoirsList = (ListView) layout.findViewById(R.id.client_avoirs);

		Bundle bundle = getArguments();
		// Without a client argument no query runs and the list keeps no adapter.
		if (bundle != null && bundle.getParcelable("client") != null)
		{
			client = (LMBClient) bundle.getParcelable("client");
			// The filter is built by concatenation: key 7 gives "clients_avoirs.id_client=7".
			MetaFront.getListOf(new LMBRequestListCallback<LMBClientAvoir>()
			{
				@Override
				public void callback(List<LMBClientAvoir> result)
				{
					avoirsList.setAdapter(new AvoirsListAdapter(result, getActivity().getLayoutInflater()));
				}

				@Override
				public void onNothingFound()
				{
					// An empty list is still wrapped, so the list gets an adapter whether or not
					// rows are found.
					avoirsList.setAdapter(new AvoirsListAdapter(new ArrayList<LMBClientAvoir>(0), getActivity().getLayoutInflater()));
				}
			}, LMBClientAvoir.class, "clients_avoirs.id_client=" + client.getKeyValue());
		}
		return layout;
	}
}
