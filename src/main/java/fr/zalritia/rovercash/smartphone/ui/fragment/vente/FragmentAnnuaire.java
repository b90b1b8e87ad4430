/*
 * Shows the client directory as a searchable list grouped by first letter, with a side bar of
 * initials that jumps to each group. Every search, whether typed, cleared or switched between
 * active and archived clients, goes through executeClientSearch, which builds filters and asks
 * MetaFront for matching LMBClient rows. On results, initSectionsForClientList sorts them,
 * interleaves initial markers into fullList and records each group start in sections; the scroll
 * listener and the initials bar both read these two lists. Tapping a row expands an inline menu to
 * use the client in the current sale, open its record or edit it.
 */
package fr.zalritia.rovercash.smartphone.ui.fragment.vente;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.animation.ExpandAnimationBottom;
import fr.zalritia.core.database.MetaFront;
import fr.zalritia.core.database.callback.LMBRequestListCallback;
import fr.zalritia.core.holder.CurrentDocumentHolder;
import fr.zalritia.core.model.LMBClient;
import fr.zalritia.core.ui.comparator.ClientAlphaComparator;
import fr.zalritia.core.ui.utils.KeyboardUtils;
import fr.zalritia.datas.model.LMClient;
import fr.zalritia.datas.query.AlikeValuable;
import fr.zalritia.datas.query.ColumnFilter;
import fr.zalritia.datas.query.MultiAbstractFilter;
import fr.zalritia.datas.query.RightAlikeValuable;
import fr.zalritia.datas.query.SearchEngine;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.smartphone.ui.activity.FicheClientActivity;
import fr.zalritia.rovercash.smartphone.ui.activity.LMBPhoneActivity;
import fr.zalritia.rovercash.smartphone.ui.activity.MainPhoneFragmentActivity;
import fr.zalritia.rovercash.smartphone.ui.activity.PCreateClient;
import fr.zalritia.rovercash.smartphone.ui.adapter.PAnnuaireAdapter;
import fr.zalritia.rovercash.smartphone.ui.popup.PhoneMessagePopup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class FragmentAnnuaire extends Fragment {

    private LinearLayout mainLayout;
    private LMBPhoneActivity activity;
    private EditText searchBar;
    private LayoutInflater inflater;
    private View cross;
    private TextView addClient;
    private ImageView btnArchive;
    /**
     * When true the list shows clients whose "actif" column matches "false" instead of "true"; it
     * is toggled only by the archive button.
     */
    private boolean isArchive;
    private LinearLayout initialsContainer;
    private ListView clientList;
    /**
     * Mixed adapter content: LMBClient rows with a Character marker inserted before each new
     * initial group except the first.
     */
    private List<Object> fullList;
    /**
     * One pair per initial group: the letter and the index in fullList where that group starts
     * (the marker, or 0 for the first group).
     */
    private List<Pair<Character, Integer>> sections;
    private TextView initialHeader;
    private LinearLayout layoutAddClient;
    private LinearLayout listEmpty;

    @Override
    public @Nullable
    View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The inflated layout is kept and returned as is when the view is created again, so
        // listeners and list state are not rebuilt.
        if (mainLayout != null) {
            return mainLayout;
        }
        mainLayout = (LinearLayout) inflater.inflate(R.layout.p_fragment_annuaire, null);
        this.inflater = inflater;
        clientList = (ListView) mainLayout.findViewById(R.id.p_client_list);
        activity = (LMBPhoneActivity) getActivity();
        initialsContainer = (LinearLayout) mainLayout.findViewById(R.id.p_initials_container);
        initialHeader = (TextView) mainLayout.findViewById(R.id.initial_header);
        listEmpty = (LinearLayout) mainLayout.findViewById(R.id.p_client_list_empty);
        layoutAddClient = (LinearLayout) mainLayout.findViewById(R.id.layout_add_client);
        layoutAddClient.setOnClickListener(OnClickAddClient);

        initBarSearchContent();
        // Loads the full list at start, with no text filter and the active/archive filter from
        // isArchive.
        executeClientSearch("");
        return mainLayout;
    }

    private void initBarSearchContent() {
        cross = mainLayout.findViewById(R.id.p_client_clear);
        searchBar = (EditText) mainLayout.findViewById(R.id.p_client_search);
        btnArchive = (ImageView) mainLayout.findViewById(R.id.p_client_archive);
        addClient = (TextView) mainLayout.findViewById(R.id.p_client_add);
        // Every screen creation starts in active-client mode, matching the default archive icon.
        isArchive = Boolean.FALSE;
        searchBar.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every keystroke reruns the query; a blank or whitespace-only entry is treated
                // like an empty one and also hides the clear cross.
                String search = searchBar.getText().toString();
                if (StringUtils.isNotBlank(search)) {
                    executeClientSearch(search);
                    cross.setVisibility(View.VISIBLE);
                } else {
                    executeClientSearch("");
                    cross.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        cross.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchBar.setText("");
                cross.setVisibility(View.GONE);
                // The keyboard is hidden for whichever view currently has focus in the host
                // activity.
                KeyboardUtils.hideKeyboard(getActivity(), getActivity().getCurrentFocus());
                executeClientSearch("");
            }
        });
        btnArchive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flipping the mode swaps the icon and reruns the current search, so the text
                // filter is kept while switching between active and archived clients.
                if (isArchive) {
                    isArchive = Boolean.FALSE;
                    btnArchive.setImageResource(R.drawable.archive);
                } else {
                    isArchive = Boolean.TRUE;
                    btnArchive.setImageResource(R.drawable.archive_green);
                }

                String search = searchBar.getText().toString();
                if (StringUtils.isNotBlank(search)) {
                    executeClientSearch(search);
                    cross.setVisibility(View.VISIBLE);

                } else {
                    executeClientSearch("");
                    cross.setVisibility(View.GONE);
                }
            }
        });
        addClient.setOnClickListener(OnClickAddClient);

    }

    private void initPopup() {
        final LinearLayout popup = (LinearLayout) inflater.inflate(R.layout.p_popup_creation_client, null, false);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
        final AlertDialog alertDialog = alertDialogBuilder.create();
        // The custom view is set with zero padding on all sides so it fills the dialog.
        alertDialog.setView(popup, 0, 0, 0, 0);

        popup.findViewById(R.id.choose_client_particular).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), PCreateClient.class);
                // Both choices open the same creation screen in create mode; only the "type" extra
                // differs, and both use request code 10 from the fragment, not from the activity.
                intent.putExtra("isUpdate", Boolean.FALSE);
                intent.putExtra("type", "particulier");
                startActivityForResult(intent, 10);
                alertDialog.dismiss();
            }
        });
        popup.findViewById(R.id.choose_client_professional).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(FragmentAnnuaire.this.getActivity(), PCreateClient.class);
                intent.putExtra("isUpdate", Boolean.FALSE);
                intent.putExtra("type", "pro");
                startActivityForResult(intent, 10);
                alertDialog.dismiss();
            }
        });

        alertDialog.show();
    }

    /**
     * Shared by the header add button and the add-client row so both open the same type-choice
     * dialog.
     */
    private View.OnClickListener OnClickAddClient = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            initPopup();
        }
    };

    public void executeClientSearch(String searchText) {
        SearchEngine searchEngine = new SearchEngine();


        // With text, three column filters are grouped into one: full name as typed, full name
        // without accents, and organisation name as typed.
        if (StringUtils.isNotBlank(searchText)) {
            MultiAbstractFilter barFilter = new MultiAbstractFilter();
            barFilter.addFilter(new ColumnFilter("nom_complet", new AlikeValuable(searchText)));
            barFilter.addFilter(new ColumnFilter("nom_complet", new AlikeValuable(StringUtils.stripAccents(searchText))));
            barFilter.addFilter(new ColumnFilter("organisation_complet", new AlikeValuable(searchText)));
            searchEngine.addFilter(barFilter);
        } else
            searchBar.clearComposingText();
        // The flag is inverted into the string "true" or "false": normal mode asks for actif
        // "true", archive mode for "false".
        searchEngine.addFilter(new ColumnFilter("actif", new RightAlikeValuable(Boolean.valueOf(!isArchive).toString())));
        MetaFront.getListOf(new LMBRequestListCallback<LMBClient>() {
            @Override
            public void onNothingFound() {
                super.onNothingFound();
                clientList.setVisibility(View.GONE);
                initialHeader.setVisibility(View.GONE);
                listEmpty.setVisibility(View.VISIBLE);
                initialsContainer.removeAllViews();
            }

            @Override
            public void callback(List<LMBClient> result) {
                clientList.setVisibility(View.VISIBLE);
                initialHeader.setVisibility(View.VISIBLE);
                listEmpty.setVisibility(View.GONE);
                initSectionsForClientList(result);
            }
        }, LMBClient.class, searchEngine.generateWhereClause());
    }

    private AbsListView.OnScrollListener onClientScrollin = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // The floating header follows the top visible row: a marker gives its own letter, a
            // client gives its computed initial, and position 0 always shows the first group's
            // letter.
            Object topElem = clientList.getAdapter().getItem(firstVisibleItem);
            if (firstVisibleItem == 0) {
                initialHeader.setText(sections.get(0).first.toString());
            } else if(topElem instanceof Character) {
                initialHeader.setText(topElem.toString());
            } else if(topElem instanceof LMBClient) {
                Character c = getInitialForSection((LMBClient) topElem);
                initialHeader.setText(c.toString());
            }
        }
    };

    /**
     * Rebuilds fullList and sections from scratch on each result and replaces the adapter, scroll
     * listener, initials bar and click listener.
     */
    private void initSectionsForClientList(List<LMBClient> clients) {
        Collections.sort(clients, new ClientAlphaComparator());
        fullList = new ArrayList<>();
        sections = new ArrayList<>();
        // The first group gets no marker in fullList; its letter is shown in the header and
        // recorded at index 0.
        Character c = getInitialForSection(clients.get(0));
        initialHeader.setText(c.toString());
        sections.add(new Pair<>(c, 0));
        // Insert a section initial before each client whose initial differs from the previous one
        for (int i = 0; i < clients.size(); i++) {
            fullList.add(clients.get(i));
            // Example: sorted Alice, Anna, Bob gives fullList [Alice, Anna, 'B', Bob] and sections
            // [(A,0), (B,2)], since the marker's index is taken right after it is added.
            if (i < clients.size() - 1 && nextClientHasNotSameInitial(clients.get(i), clients.get(i + 1))) {
                fullList.add(getInitialForSection(clients.get(i + 1)));
                sections.add(new Pair<>(getInitialForSection(clients.get(i + 1)), fullList.size() - 1));
            }
        }
        try {
            clientList.setAdapter(new PAnnuaireAdapter(getActivity(), getActivity().getLayoutInflater(), fullList));
            clientList.setOnScrollListener(onClientScrollin);
            initInitialContainer();
            clientList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // findViewById returns null when the clicked row has no expandable part, and
                    // the resulting null pointer is caught so the click does nothing.
                    try {
                        View tool = view.findViewById(R.id.line_to_expand);

                        // Expands the row's hidden menu over 150 in the animation's own unit
                        // before wiring the buttons of that same view.
                        ExpandAnimationBottom animation = new ExpandAnimationBottom(tool, 150);

                        tool.startAnimation(animation);
                        initExpandMenuListener((LMBClient) clientList.getAdapter().getItem(position), tool);
                    } catch (NullPointerException e) {
                    }
                }
            });
        } catch (NullPointerException e) {
        }
    }

    /**
     * Each expansion wires fresh listeners bound to this client, replacing any set on the same
     * recycled row view earlier.
     */
    private void initExpandMenuListener(final LMBClient client, View v) {
        v.findViewById(R.id.p_line_selected_for_current_vente).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainPhoneFragmentActivity activity = (MainPhoneFragmentActivity) getActivity();
                // The previous client is read before the selection changes it, so the activity can
                // refresh fidelity payment data against the old client.
                LMClient oldClient= CurrentDocumentHolder.getInstance().getCurrentDocument().getClient();
                // When selection is accepted the activity moves to page 2 and refreshes payments;
                // a refusal shows the message about clients that are not active.
                if (client.selectForCurrentVente()) {
                    activity.goAtPage(2);
                    activity.refreshPaimentsFidelity(oldClient);
                    activity.refreshFragmentPaiement();
                }else{
                    PhoneMessagePopup popup = new PhoneMessagePopup(activity, CommonsCore.getResourceString(R.string.cant_select_non_actif_client), Boolean.FALSE);
                    popup.show();
                }
            }
        });
        v.findViewById(R.id.p_line_show).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), FicheClientActivity.class);
                Bundle bundle = new Bundle();
                bundle.putParcelable("selected_client", client);
                intent.putExtras(bundle);
                // Started from the activity rather than the fragment, so request code 658 is
                // delivered to the activity's result handler.
                activity.startActivityForResult(intent, 658);
            }
        });
        v.findViewById(R.id.p_line_edit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), PCreateClient.class);
                Bundle bundle = new Bundle();
                bundle.putParcelable("selected_client", client);
                intent.putExtras(bundle);
                // Same creation screen as new clients but given the selected client; request code
                // 10 is sent through the activity here, unlike the creation dialog.
                activity.startActivityForResult(intent, 10);
            }
        });

    }

    /**
     * Rebuilds the side bar with one TextView per entry in sections, in the same order, each wired
     * to scroll to its group.
     */
    private void initInitialContainer() {

        initialsContainer.removeAllViews();
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Seven units above and below each letter space the initials vertically.
        layoutParams.setMargins(0, 7, 0, 7);
        TextView tv;
        for (int i = 0; i < sections.size(); i++) {
            tv = new TextView(getActivity());
            tv.setTextColor(getResources().getColor(R.color.noir));
            tv.setTextSize(13);
            tv.setLayoutParams(new ActionBar.LayoutParams(layoutParams));
            tv.setText(sections.get(i).first.toString());

            tv.setOnClickListener(new goToIndex(sections.get(i).second));

            initialsContainer.addView(tv, i);
        }

    }

    /**
     * Compares primitive chars, so groups split only when the computed initials differ after
     * accent stripping and upper-casing.
     */
    private boolean nextClientHasNotSameInitial(LMBClient client1, LMBClient client2) {
        return getInitialForSection(client1) != getInitialForSection(client2);
    }

    /**
     * Picks the name column by client kind, strips accents and upper-cases it, then returns its
     * first non-space character.
     */
    private char getInitialForSection(LMBClient client) {
        String name;
        if (client.isParticular()) {
            name = StringUtils.upperCase(StringUtils.stripAccents(client.getDataAsString("nom_complet")));
        } else {
            name = StringUtils.upperCase(StringUtils.stripAccents(client.getDataAsString("organisation_complet")));
        }
        int i = 0;
        char letter;
        if (!name.isEmpty()) {
            letter = name.charAt(i);
        } else {
            // An empty name is filed under 'A'; since 'A' is not a space the skip loop below does
            // not run.
            letter = 'A';
        }

        // Skip leading spaces
        for (; Character.isSpaceChar(letter); letter = name.charAt(i)) {
            i++;
        }
        return letter;
    }

    /**
     * Click handler for one side-bar letter, holding that group's start index in fullList.
     */
    private class goToIndex implements View.OnClickListener {
        int index;

        public goToIndex(int index) {
            this.index = index;
        }

        @Override
        public void onClick(View v) {
            // Scrolls so the row after the stored index is at the top: for a later group that is
            // its first client just past the marker, for the first group it is position 1.
            clientList.smoothScrollToPositionFromTop(index + 1, 0);
        }
    }
}
