/*
 * Lists the selected client's LMBClientAvoir records, or a no-result label when there are none.
 * onCreateView reads the client from the fragment arguments and binds the views. It then calls
 * initClientAvoirList, which filters on id_client and asks MetaFront for the matching records.
 * Each callback decides whether the list or the label is visible. AvoirsListAdapter turns each
 * record into a row showing its date, nice id, status label and currency amount.
 */
package fr.zalritia.rovercash.tablet.ui.activity.fragment.fichesClient;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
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
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.model.LMBClient;
import fr.zalritia.core.model.LMBClientAvoir;
import fr.zalritia.datas.query.ColumnFilter;
import fr.zalritia.datas.query.SearchEngine;
import fr.zalritia.datas.query.UniqueValuable;
import fr.zalritia.rovercash.R;

import java.text.SimpleDateFormat;
import java.util.List;

public class FragmentFichesClientAvoirs extends Fragment {

    /**
     * A single static date-and-time formatter, shared by every instance and used by the adapter
     * for each row's date.
     */
    private static final SimpleDateFormat formatter = LMBDateFormatters.getDateAndTimeFormatter();

    private LayoutInflater inflater;

    private LMBClient client;

    private ListView avoirList;

    private TextView noResult;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View avoirsView = inflater.inflate(R.layout.fragment_fiches_client_avoirs, null);

        this.inflater = inflater;
        // Needs a "selected_client" parcelable argument; the client must be set before
        // initClientAvoirList reads its key value.
        client = getArguments().getParcelable("selected_client");

        avoirList = (ListView) avoirsView.findViewById(R.id.avoir_list);
        noResult = (TextView) avoirsView.findViewById(R.id.fiche_client_avoirs_no_result);

        // Runs after both views are bound, because either callback may toggle noResult and
        // avoirList.
        initClientAvoirList();
        return avoirsView;
    }


    private void initClientAvoirList(){
        SearchEngine searchEngine = new SearchEngine();

        // A single-value filter on id_client restricts the request to this client's records.
        searchEngine.addFilter(	new ColumnFilter("id_client",
                new UniqueValuable(client.getKeyValue())));

        MetaFront.getListOf(new LMBRequestListCallback<LMBClientAvoir>() {
            @Override
            public void onNothingFound() {
                noResult.setVisibility(View.VISIBLE);
                avoirList.setVisibility(View.GONE);
            }
            @Override
            public void callback(List<LMBClientAvoir> result) {
                // A fresh adapter over the result replaces any earlier one, so the list shows only
                // the latest request's rows.
                noResult.setVisibility(View.GONE);

                avoirList.setAdapter(new AvoirsListAdapter(inflater, result));
                avoirList.setVisibility(View.VISIBLE);
            }
        }, LMBClientAvoir.class, searchEngine.generateWhereClause());
    }


    /**
     * Read-only adapter over the list it is given; getView inflates a new row each time instead of
     * reusing convertView.
     */
    private static class AvoirsListAdapter<L> extends BaseAdapter {

        private LayoutInflater inflater;

        private List<LMBClientAvoir> avoirs;

        public AvoirsListAdapter(LayoutInflater inflater, List<LMBClientAvoir> avoirs){
            this.inflater = inflater;
            this.avoirs = avoirs;
        }

        @Override
        public int getCount() {
            return avoirs.size();
        }

        @Override
        public Object getItem(int position) {
            return avoirs.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so no row identity is exposed through item ids.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            LMBClientAvoir avoir = avoirs.get(position);

            LinearLayout view = (LinearLayout) inflater.inflate(R.layout.object_fiches_client_document_line,
                    parent, false);

            TextView date = (TextView) view.findViewById(R.id.doc_date);
            TextView designation = (TextView) view.findViewById(R.id.doc_lib);
            TextView state = (TextView) view.findViewById(R.id.doc_state);
            TextView amt = (TextView) view.findViewById(R.id.doc_amt);

            String stateTxt = avoir.getDataAsString("statut");

            date.setText(LMBDateDisplay.getDisplayableDate(formatter, avoir.getDataAsString("date")));
            designation.setText(avoir.getNiceId());
            // stateTxt acts as the regex and "0" as the input, so a status of "0" shows the
            // available label and a status such as "1" shows the used label.
            state.setText("0".matches(stateTxt) ? CommonsCore.getResourceString(R.string.avoir_dispo)
                    : CommonsCore.getResourceString(R.string.avoir_used));
            // The "montant" column is read as a BigDecimal and shown with its currency.
            amt.setText(LMBPriceDisplay.getDisplayablePriceWithDevise(avoir.getDataAsBigDecimal("montant")));

            return view;
        }

    }

}
