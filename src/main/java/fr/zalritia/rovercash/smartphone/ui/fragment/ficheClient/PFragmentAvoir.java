/*
 * Lists the LMBClientAvoir records of the client passed in the fragment arguments. onCreateView
 * reads the client and binds the list and empty-state views. It then calls initClientAvoirList,
 * which asks MetaFront.getListOf for the rows whose id_client matches that client. The callback
 * either shows the empty-state image and text, or reverses the rows and hands them to
 * AvoirsListAdapter. That adapter builds one row per record with its date, identifier, status and
 * amount.
 */
package fr.zalritia.rovercash.smartphone.ui.fragment.ficheClient;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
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
import java.util.Collections;
import java.util.List;

public class PFragmentAvoir extends Fragment {
    /**
     * One formatter shared by every row of every adapter, used by LMBDateDisplay to render the
     * "date" field.
     */
    private static final SimpleDateFormat formatter = LMBDateFormatters.getDateFormatter();

    private ListView avoirList;
    private LMBClient client;
    private LayoutInflater inflater;
    private TextView noResult;
    private ImageView imgNoResult;

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Requires the arguments Bundle to hold an LMBClient under "selected_client"; its key
        // value drives the query below.
        client = getArguments().getParcelable("selected_client");

        View avoirView = inflater.inflate(R.layout.p_fragment_client_avoirs, null);
        // Kept so the adapter created later in the query callback can inflate its rows.
        this.inflater = inflater;
        avoirList = avoirView.findViewById(R.id.avoir_list);
        noResult = avoirView.findViewById(R.id.fiche_client_avoirs_no_result);
        imgNoResult = avoirView.findViewById(R.id.image_client_avoirs_no_result);
        // Must run after the views are found, since both callback branches change their
        // visibility.
        initClientAvoirList();

        return avoirView;
    }

    private void initClientAvoirList(){
        SearchEngine searchEngine = new SearchEngine();

        // Only rows whose id_client equals the client's key value are selected; the filter becomes
        // the WHERE clause passed to getListOf.
        searchEngine.addFilter(new ColumnFilter("id_client", new UniqueValuable(client.getKeyValue())));

        MetaFront.getListOf(new LMBRequestListCallback<LMBClientAvoir>(){

            @Override
            public void onNothingFound() {
                // No rows: the empty-state image and message take the place of the list.
                imgNoResult.setVisibility(View.VISIBLE);
                noResult.setVisibility(View.VISIBLE);
                avoirList.setVisibility(View.GONE);
            }

            @Override
            public void callback(List<LMBClientAvoir> result) {
                // Reverses the list in place, so the rows appear in the opposite order to the one
                // getListOf returned.
                Collections.reverse(result);
                imgNoResult.setVisibility(View.GONE);
                noResult.setVisibility(View.GONE);
                avoirList.setAdapter(new AvoirsListAdapter(inflater, result));
                avoirList.setVisibility(View.VISIBLE);
            }

        } ,LMBClientAvoir.class, searchEngine.generateWhereClause());
    }

    /**
     * Row adapter over the list handed to it; getCount and getItem read that list directly.
     */
    private static class AvoirsListAdapter<L> extends BaseAdapter {
        private LayoutInflater inflater;
        private List<LMBClientAvoir> avoirs;

        public AvoirsListAdapter(LayoutInflater inflater, List<LMBClientAvoir> avoirs) {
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
            // Every row reports the same id, 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LMBClientAvoir avoir = avoirs.get(position);
            // A new row is inflated on each call; convertView is not reused. Passing parent with
            // false gives the row the parent's layout params without attaching it.
            LinearLayout view = (LinearLayout) inflater.inflate(R.layout.p_line_avoir_client, parent, false);
            TextView date = view.findViewById(R.id.doc_date);
            TextView designation = view.findViewById(R.id.doc_lib);
            TextView state = view.findViewById(R.id.doc_state);
            TextView amt = view.findViewById(R.id.doc_amt);
            String stateTxt = avoir.getDataAsString("statut");

            date.setText(LMBDateDisplay.getDisplayableDate(formatter, avoir.getDataAsString("date")));
            designation.setText(avoir.getNiceId());
            // The status string is applied as a pattern against "0": a status of "0" gives the
            // avoir_dispo text, and any other value, such as "1", gives avoir_used.
            state.setText("0".matches(stateTxt) ? CommonsCore.getResourceString(R.string.avoir_dispo) : CommonsCore.getResourceString(R.string.avoir_used));
            // montant is read as a BigDecimal and shown with its currency.
            amt.setText(LMBPriceDisplay.getDisplayablePriceWithDevise(avoir.getDataAsBigDecimal("montant")));
            return view;
        }
    }}
