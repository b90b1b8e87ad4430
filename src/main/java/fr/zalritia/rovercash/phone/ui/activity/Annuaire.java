/*
 * Shows a searchable list of clients inside a phone activity and hands the client the user picks
 * back to whatever started it. getContentView inflates the layout, binds the search field, clear
 * button and list, and makes a tap on a row open FicheClient for that client, while the footer's
 * second action opens CreateClient. When either child activity comes back with result code 98,
 * clientSelected passes its Intent to the caller with CLIENT_SELECTED and closes; the back key
 * closes with CLIENT_NOT_SELECTED instead. A search swaps the list adapter for one filtered by a
 * WHERE fragment built from the typed words, and onResume rebuilds the adapter so the list shows
 * current data.
 */
package fr.zalritia.rovercash.phone.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.model.LMBClient;
import fr.zalritia.core.ui.utils.KeyboardUtils;
import fr.zalritia.datas.model.LMClient;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.phone.ui.action.UserAction;
import fr.zalritia.rovercash.phone.ui.adapter.ClientListAdapter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class Annuaire extends LMBPhoneActivity {
    /**
     * Extra key under which the tapped client is passed to FicheClient as a Parcelable.
     */
    public static final String CLIENT = "client";
    public static final int CLIENT_REQUEST_CODE = 999;
    public static final int CLIENT_CREATE_REQUEST_CODE = 689;
    /**
     * Result codes this activity gives its caller; CLIENT_SELECTED comes with the child's Intent,
     * CLIENT_NOT_SELECTED with this activity's own launching Intent.
     */
    public static final int CLIENT_NOT_SELECTED = 0x89;
    public static final int CLIENT_SELECTED = 0x52;

    private EditText searchBar;
    private View clearSearchBar;
    private LayoutInflater inflater;
    private ListView clientList;

    /**
     * Pairs of a sort header view and a flag. initOrderingButtons adds them in the order name,
     * organisation, date, and each click listener reads its flag back by that fixed index (0, 1,
     * 2), so the order of the adds must not change.
     */
    private List<Pair<TextView, Boolean>> searchBarList;
    private TextView orderByNom;
    private TextView orderByOrganisation;
    private TextView orderByDate;

    @Override
    public LinearLayout getContentView(LayoutInflater inflater, ViewGroup parent){
        this.inflater = inflater;

        LinearLayout layout = (LinearLayout)this.inflater.inflate(R.layout.p_lmb_activity_annuaire, parent, false);
        initAnnuaireContent(layout);
        // Any editor action, such as Enter or the keyboard's search key, runs the search;
        // returning true tells the framework the action was consumed.
        searchBar.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                searchClient();
                return true;
            }
        });
        clearSearchBar.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                clearSearch();
            }
        });
        // Built with no where clause and no comparator, the same construction that clearSearch and
        // onResume use for the unfiltered list.
        clientList.setAdapter(new ClientListAdapter(clientList, LMBClient.class));
        clientList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int index, long id)
            {
                // The item comes back from the adapter and is cast to LMBClient, the class the
                // adapter was given.
                LMBClient client = (LMBClient)clientList.getAdapter().getItem(index);
                Intent intent = new Intent(Annuaire.this, FicheClient.class);
                Bundle bundle = new Bundle();
                bundle.putParcelable(CLIENT, client);
                intent.putExtras(bundle);
                // The result of FicheClient arrives in onActivityResult under CLIENT_REQUEST_CODE.
                startActivityForResult(intent, CLIENT_REQUEST_CODE);
                overridePendingTransition(R.anim.fade_enter, R.anim.fade_exit);
            }
        });
        return layout;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both request codes are handled the same way. Only result code 98 ends this activity with
        // a selection; any other result leaves the list open so the user can keep browsing. Other
        // request codes are not passed to super.
        if(requestCode == CLIENT_REQUEST_CODE){
            if(resultCode == 98){
                clientSelected(data);
            }
        }
        else{
            if(requestCode == CLIENT_CREATE_REQUEST_CODE){
                if(resultCode == 98){
                    clientSelected(data);
                }
            }
        }
    }

    /**
     * Each header click turns that header green and swaps in an adapter sorted by its comparator,
     * with the header's flag from searchBarList as the last argument. uncolorSearchBar runs first,
     * so any headers already registered are reset to white before the new ones are added.
     */
    private void initOrderingButtons(LinearLayout view) {
        view.findViewById(R.id.search_container).setVisibility(View.VISIBLE);
        uncolorSearchBar();

        orderByNom = (TextView) view.findViewById(R.id.classement_nom);
        orderByOrganisation = (TextView) view.findViewById(R.id.classement_prenom);
        orderByDate = (TextView) view.findViewById(R.id.classement_date_creation);

        searchBarList.add(new Pair<>(orderByNom, false));
        orderByNom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                orderByNom.setBackgroundColor(getResources().getColor(R.color.green));
                clientList.setAdapter(new ClientListAdapter(clientList,
                        new Comparator<LMClient>() {
                            @Override
                            public int compare(LMClient lhs, LMClient rhs) {
                                // String.compareTo orders by character code and is case-sensitive,
                                // so for example "Zoe" sorts before "adam" because uppercase
                                // letters have lower codes.
                                return lhs.getDataAsString("nom").compareTo(rhs.getDataAsString("nom"));
                            }
                        }, LMBClient.class, searchBarList.get(0).second)
                );
            }
        });
        searchBarList.add(new Pair<TextView, Boolean>(orderByOrganisation, false));
        orderByOrganisation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                orderByOrganisation.setBackgroundColor(getResources().getColor(R.color.green));
                clientList.setAdapter(new ClientListAdapter(clientList,
                        new Comparator<LMClient>() {

                            @Override
                            public int compare(LMClient lhs, LMClient rhs) {
                                if(StringUtils.isNotBlank(lhs.getDataAsString("organisation_complet"))){
                                    return Integer.MAX_VALUE;
                                }
                                else if(StringUtils.isNotBlank(rhs.getDataAsString("organisation_complet"))){
                                    return Integer.MIN_VALUE;
                                }
                                else{
                                    return lhs.getDataAsString("organisation_complet").compareTo(rhs.getDataAsString("organisation_complet"));
                                }
                            }
                        }, LMBClient.class, searchBarList.get(1).second)
                );
            }
        });
        searchBarList.add(new Pair<TextView, Boolean>(orderByDate, false));
        orderByDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                orderByDate.setBackgroundColor(getResources().getColor(R.color.green));
                clientList.setAdapter(new ClientListAdapter(clientList,
                        new Comparator<LMClient>() {
                            @Override
                            public int compare(LMClient lhs, LMClient rhs) {
                                // Dates are compared as strings, so the order is chronological
                                // only if the stored format sorts that way as text, such as a
                                // year-first format.
                                return lhs.getDataAsString("date_creation").compareTo(rhs.getDataAsString("date_creation"));
                            }
                        }, LMBClient.class, searchBarList.get(2).second)
                );
            }
        });
    }

    /**
     * Resets every registered sort header to the white background.
     */
    private void uncolorSearchBar(){
        for(int i=0; i<searchBarList.size(); i++){
            searchBarList.get(i).first.setBackgroundColor(getResources().getColor(R.color.blanc));
        }
    }

    /**
     * The child's Intent is passed on as it is, so the caller receives whatever extras FicheClient
     * or CreateClient set. overridePendingTransition comes after finish so the fade applies to
     * this activity closing.
     */
    private void clientSelected(Intent data){
        setResult(CLIENT_SELECTED, data);
        this.finish();
        this.overridePendingTransition(R.anim.fade_enter, R.anim.fade_exit);
    }

    @Override
    public void onBackPressed() {
        // An open menu is collapsed first; the activity returns to its caller only when the menu
        // is already closed.
        if (isMenuExpanded()) {
            collapseMenu();
        } else {
            // Sends back this activity's own launching Intent as the result data.
            setResult(CLIENT_NOT_SELECTED, getIntent());
            this.finish();
            this.overridePendingTransition(R.anim.fade_enter, R.anim.fade_exit);
        }
    }

    @Override                   
    protected List<UserAction> getFooterUserActions() {
        // Two footer actions: back, which goes through onBackPressed, and new contact, whose
        // result comes back under CLIENT_CREATE_REQUEST_CODE.
        List<UserAction> list = new ArrayList<>(2);
        list.add(new UserAction(R.drawable.back_arrow, CommonsCore.getResourceString(R.string.go_back_panier), new UserAction.OnUserActionClickListener() {
            @Override
            public void onUserActionClick(UserAction action, Context context, ViewGroup layout) {
                onBackPressed();
            }
        }).setTextSize(UserAction.TEXTSIZE.SMALL).setImageSize(UserAction.IMAGESIZE.SMALL));

        list.add(new UserAction(R.drawable.new_contact, CommonsCore.getResourceString(R.string.new_contact), new UserAction.OnUserActionClickListener() {
            @Override
            public void onUserActionClick(UserAction action, Context context, ViewGroup layout) {
                Intent intent = new Intent(Annuaire.this, CreateClient.class);
                startActivityForResult(intent, CLIENT_CREATE_REQUEST_CODE);
                overridePendingTransition(R.anim.fade_enter, R.anim.fade_exit);
            }
        }).setTextSize(UserAction.TEXTSIZE.SMALL).setImageSize(UserAction.IMAGESIZE.NORMAL));
        return list;
    }

    /**
     * Returns to the unfiltered state: it empties the field, restores the plain adapter, hides the
     * clear button and closes the keyboard.
     */
    private void clearSearch(){
        searchBar.setText("");
        clientList.setAdapter(new ClientListAdapter(clientList, LMBClient.class));
        clearSearchBar.setVisibility(View.GONE);
        KeyboardUtils.hideKeyboard(this, searchBar);
    }

    /**
     * For example, "dupont 75" becomes two groups, each an OR of LIKE '%term%' over six client
     * columns, joined with AND, so a client must match every word in at least one column. Text
     * that is empty or only whitespace falls back to clearSearch.
     */
    private void searchClient(){
        String searchText = searchBar.getText().toString();
        if(StringUtils.isNotBlank(searchText)) {
            StringBuilder whereClause = new StringBuilder();
            // The text is split on runs of whitespace. Leading spaces give an empty first term,
            // whose '%%' patterns match any non-null value and so do not narrow the result.
            String[] termSplited = searchText.split("\\s+");
            for(int i=0; i<termSplited.length; i++){
                // Quotes are doubled so the term stays inside the SQL string literal
                String term = termSplited[i].replace("'", "''");
                whereClause.append("(" + "clients.nom LIKE '%" + term + "%'"
                        + " OR clients.prenom LIKE '%" + term + "%'"
                        + " OR clients.nom_complet LIKE '%" + term + "%'"
                        + " OR clients.organisation_complet LIKE '%" + term + "%'"
                        + " OR clients.nom_organisation LIKE '%" + term + "%'"
                        + " OR clients.siret LIKE '%" + term + "%'"
                        + ")");
                // AND goes only between groups, never after the last one.
                if(i<termSplited.length - 1) {
                    whereClause.append(" AND ");
                }
            }
            // The WHERE fragment goes to the adapter as its third argument, and the clear button
            // appears so the filter can be removed.
            clientList.setAdapter(new ClientListAdapter(clientList, LMBClient.class, whereClause.toString()));
            clearSearchBar.setVisibility(View.VISIBLE);
            KeyboardUtils.hideKeyboard(this, searchBar);
        }
        else{
            clearSearch();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The current search runs again, so the results are rebuilt after returning from
        // FicheClient or CreateClient; with no search text, a fresh unfiltered adapter is set.
        String searchText = searchBar.getText().toString();
        if (StringUtils.isNotBlank(searchText)) {
            searchClient();
        } else {
            clientList.setAdapter(new ClientListAdapter(clientList, LMBClient.class));
        }
    }

    /**
     * These lookups must run before getContentView attaches its listeners, since it uses these
     * fields straight away.
     */
    private void initAnnuaireContent(LinearLayout layout){
        searchBar = (EditText)layout.findViewById(R.id.annuaire_search);
        clearSearchBar = layout.findViewById(R.id.clearSearch);
        clientList = (ListView)layout.findViewById(R.id.client_list);
    }
}
