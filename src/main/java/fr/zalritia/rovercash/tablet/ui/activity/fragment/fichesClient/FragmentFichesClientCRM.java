/*
 * Shows the selected client's characteristics as label/value rows. onCreateView runs a raw SQL
 * join of caracs and clients_caracs on id_carac for this client's id_client, synchronously, while
 * the view is being created. sqlResultConvertor turns each row map into a two-element [lib,
 * valeur] array. CRMArrayAdapter then renders those arrays. The no-result label is changed only
 * when the converted list is empty.
 */
package fr.zalritia.rovercash.tablet.ui.activity.fragment.fichesClient;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import fr.zalritia.core.database.LMBQueryExecutor;
import fr.zalritia.core.model.LMBClient;
import fr.zalritia.rovercash.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FragmentFichesClientCRM extends Fragment {

    private LayoutInflater inflater;

    private LMBClient client;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Needs a "selected_client" parcelable argument; its id_client column goes straight into
        // the SQL text.
        this.client = getArguments().getParcelable("selected_client");

        ArrayList<String[]> clientCaracs = new ArrayList<>();
        View CRMView = inflater.inflate(R.layout.fragment_fiches_client_crm, null);

        this.inflater = inflater;

        ListView crmList = (ListView) CRMView.findViewById(R.id.crm_list);

        // The condition valeur != 'null' compares against the text 'null', not SQL NULL.
        String sql = "SELECT lib, valeur FROM caracs caractable INNER JOIN clients_caracs clientcaractable ON caractable.id_carac=clientcaractable.id_carac WHERE " +
                " (id_client = " + client.getDataAsString("id_client") + ") " +
                " AND " +
                " (valeur != 'null' )";

        // Each row comes back as a map keyed by column name, here lib and valeur.
        List<HashMap<String, Object>> result = LMBQueryExecutor.rawSelect(sql);

        clientCaracs.addAll(sqlResultConvertor(result));

        CRMArrayAdapter adapter = new CRMArrayAdapter(getActivity(), clientCaracs);

        crmList.setAdapter(adapter);

        // Only the empty case touches the label; otherwise it keeps the visibility given by the
        // layout.
        if(clientCaracs.isEmpty()) { CRMView.findViewById(R.id.fiche_client_crm_no_result).setVisibility(View.VISIBLE); }

        return CRMView;
    }

    /**
     * Columns other than lib and valeur are not copied but still advance the shared counter.
     */
    private ArrayList<String[]> sqlResultConvertor(List<HashMap<String, Object>> sqlresult) {
        ArrayList<String[]> conversion = new ArrayList<>();

        // Each row holds two columns; the element is added once its second column has been read
        Integer indexCarac = 0;
        for (HashMap<String, Object> item : sqlresult) {
            String[] clientCaracElement = new String[2];
            for (Map.Entry<String, Object> entry : item.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue().toString();

                if (key.equals("lib")) { clientCaracElement[0] = value; }
                if (key.equals("valeur")) { clientCaracElement[1] = value; }

                // indexCarac counts entries across all rows, not per row. With two entries per
                // row, row one reaches 0 and 1 and is added at 1; row two reaches 2 and 3 and is
                // added at 3.
                if (indexCarac % 2 == 1) { conversion.add(clientCaracElement); }
                indexCarac++;
            }
        }
        return conversion;
    }

    /**
     * Reuses recycled row views through a ViewHolder stored in the view tag, so findViewById runs
     * once per inflated row.
     */
    private class CRMArrayAdapter extends ArrayAdapter<String[]> {

        private class ViewHolder {
            private TextView caracTextView;
            private TextView valueTextView;
        }

        ArrayList<String[]> items = new ArrayList<>();

        public CRMArrayAdapter(Context context, ArrayList<String[]> items) {
            super(context, 0, items);
            // getView reads this separate copy, so changes made later through ArrayAdapter's own
            // list methods do not show here.
            this.items.addAll(items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;

            if(convertView == null){
                convertView = inflater.inflate(R.layout.object_fiches_client_crm, parent, false);
                viewHolder = new ViewHolder();

                viewHolder.caracTextView = (TextView) convertView.findViewById(R.id.crm_carac);
                viewHolder.valueTextView = (TextView) convertView.findViewById(R.id.crm_value);

                convertView.setTag(viewHolder);
            }
            else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            String[] carac = items.get(position);

            // Index 0 holds the lib label and index 1 holds the value.
            viewHolder.caracTextView.setText(carac[0]);
            viewHolder.valueTextView.setText(carac[1]);

            return convertView;
        }

    }

}
