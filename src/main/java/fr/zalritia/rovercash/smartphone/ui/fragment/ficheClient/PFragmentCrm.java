/*
 * Lists the client's characteristics as label/value pairs. onCreateView builds a raw SQL select
 * that joins caracs and clients_caracs on id_carac for the client's id_client, and runs it through
 * LMBQueryExecutor.rawSelect. sqlResultConvertor turns each returned row into a two-element {lib,
 * valeur} array, and CRMArrayAdapter displays the arrays. When no pairs come back, the no-result
 * view is made visible.
 */
package fr.zalritia.rovercash.smartphone.ui.fragment.ficheClient;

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

public class PFragmentCrm extends Fragment {

    private LMBClient client;
    private LayoutInflater inflater;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Requires an LMBClient Parcelable under "selected_client"; its id_client goes into the
        // query.
        client = getArguments().getParcelable("selected_client");

        View crmView = inflater.inflate(R.layout.p_fiche_client_crm, null);
        ArrayList<String[]> clientCaracs = new ArrayList<>();
        // Kept for CRMArrayAdapter, which inflates its rows with this inflater.
        this.inflater = inflater;
        ListView crmList = crmView.findViewById(R.id.crm_list);
        // Rows whose valeur is the literal text 'null' are excluded in SQL.
        String sql = "SELECT lib, valeur " +
                "FROM caracs caractable " +
                "INNER JOIN clients_caracs clientcaractable ON caractable.id_carac=clientcaractable.id_carac" +
                " WHERE  (id_client = "+ client.getDataAsString("id_client") +")" +
                "  AND  (valeur != 'null' )";

        List<HashMap<String, Object>> result = LMBQueryExecutor.rawSelect(sql);
        clientCaracs.addAll(sqlResultConvertor(result));
        CRMArrayAdapter adapter = new CRMArrayAdapter(getActivity(), clientCaracs);
        crmList.setAdapter(adapter);

        if(clientCaracs.isEmpty()){
            crmView.findViewById(R.id.fiche_client_crm_no_result).setVisibility(View.VISIBLE);
        }

        return crmView;
    }

    //Convertit chaque ligne (lib, valeur) de la DB en un tableau {lib, valeur}
    private ArrayList<String[]> sqlResultConvertor(List<HashMap<String, Object>> sqlresult){
        ArrayList<String[]> conversion = new ArrayList<>();

        // indexCarac counts column entries across all rows, not per row. With two columns per row,
        // each array is added after its second entry: row one uses indexes 0 and 1 and is added at
        // 1, row two uses 2 and 3 and is added at 3. Both columns are written before the add, so
        // the map's iteration order does not change the result.
        Integer indexCarac = 0;

        for(HashMap<String, Object> item : sqlresult){
            String[] clientCaracElement = new String[2];

            for(Map.Entry<String, Object> entry : item.entrySet()){
                String key   = entry.getKey();
                String value = entry.getValue().toString();

                if( key.equals("lib")){
                    clientCaracElement[0] = value;
                }
                if( key.equals("valeur") ){
                    clientCaracElement[1] = value;
                }

                if (indexCarac % 2 == 1){
                    conversion.add(clientCaracElement);
                }

                indexCarac++;
            }

        }
        return conversion;
    }

    private class CRMArrayAdapter extends ArrayAdapter<String[]> {
        /**
         * The adapter's own copy of the list, read by getView; the same items also go to the
         * ArrayAdapter superclass, which supplies the count.
         */
        ArrayList<String[]> items = new ArrayList<>();

        public CRMArrayAdapter(Context context, ArrayList<String[]> items){
            // getView is overridden, so the resource id 0 is not used to build these rows.
            super(context, 0, items);
            this.items.addAll(items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent){
            ViewHolder viewHolder;
            // Rows are recycled. A row is inflated and its two TextViews stored in a ViewHolder
            // tag only when convertView is null; a recycled row returns its holder through getTag.
            if(convertView == null){
                convertView = inflater.inflate(R.layout.object_fiches_client_crm, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.caracTextView = (TextView) convertView.findViewById(R.id.crm_carac);
                viewHolder.valueTextView = (TextView) convertView.findViewById(R.id.crm_value);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            String[] carac = items.get(position);

            // Index 0 holds lib and index 1 holds valeur, as filled by sqlResultConvertor.
            viewHolder.caracTextView.setText(carac[0]);
            viewHolder.valueTextView.setText(carac[1]);

            return convertView;
        }

        private class ViewHolder {
            private TextView caracTextView;
            private TextView valueTextView;
        }

    }
}
