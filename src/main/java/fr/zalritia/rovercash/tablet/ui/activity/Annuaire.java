/*
 * Shows the client directory as a paging list, filtered by the search text and by four checkboxes
 * and ordered by the spinner choice. Every change to the text, the checkboxes or the spinner calls
 * executeClientSearch, which builds a new where clause and a new list adapter instead of updating
 * the old one. Tapping a row fills the client panel and stores the client in currentClient. From
 * there the user can open the full client record or select the client for the current sale, which
 * closes the screen. A static field holds the live instance from onCreate until finish.
 */
package fr.zalritia.rovercash.tablet.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.RoverCashLicense;
import fr.zalritia.core.animation.ExpandAnimationBottom;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.database.LMBQueryExecutor;
import fr.zalritia.core.database.MetaFront;
import fr.zalritia.core.database.callback.LMBRequestOneCallback;
import fr.zalritia.core.model.LMBCivilite;
import fr.zalritia.core.model.LMBClient;
import fr.zalritia.core.ui.LMBSpinnerAdapterNicer;
import fr.zalritia.core.ui.utils.KeyboardUtils;
import fr.zalritia.datas.holder.ListVendeursHolder;
import fr.zalritia.datas.query.AbstractFilter;
import fr.zalritia.datas.query.AlikeValuable;
import fr.zalritia.datas.query.ColumnFilter;
import fr.zalritia.datas.query.MultiAbstractFilter;
import fr.zalritia.datas.query.SearchEngine;
import fr.zalritia.datas.query.UniqueValuable;
import fr.zalritia.datas.query.UnlikeValuable;
import fr.zalritia.datas.query.clients.NewestClientFilter;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.tablet.ui.activity.fragment.fichesClient.FragmentInfoClient;
import fr.zalritia.rovercash.tablet.ui.adapter.AnnuairePagingListAdapter;
import fr.zalritia.rovercash.tablet.ui.graphicDisplay.ClientPhotoDisplayer;
import fr.zalritia.rovercash.tablet.ui.popup.MessagePopup;
import fr.zalritia.rovercash.tablet.ui.popup.ToastPopup;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Affichage de tous les clients.
 * Intéragit via un SearchEngine génériques.
 * Peut aussi ne pas s'afficher comme une page complète et servir pour la sélection d'un client pour une vente.
 *
 */
public class Annuaire extends LMBTabletActivity
{

	private ListView clientList;
	private EditText searchBar;
	private View clearSearch, filterHeadBand, filterZone, selectClient, nothingFound;
	private Button addNewClient;
	private CheckBox particularBox, proBox, lastClientBox, archiveBox;
	private View ficheClient;
	private LinearLayout photoContainer;
	private ImageView clientPhoto;
	private TextView clientCivility, clientNom;
	private LinearLayout mainLayout;
	private Spinner spinnerFiltre;
	/**
	 * Pairs each checkbox with the filter it turns on, so that one loop in initBoxListeners can
	 * wire all four boxes.
	 */
	private List<Pair<CheckBox, AbstractFilter>> boxesFilters;

	/**
	 * Holds the filters of the ticked checkboxes. Checkbox clicks add and remove entries, and
	 * executeClientSearch reads the list. It is created in getContentLayout before any listener
	 * can use it.
	 */
	private List<AbstractFilter> metaFilters;

	MappingManager mappingManager = new MappingManager();
	/**
	 * Read once when the activity is constructed. Field initializers run in the order they are
	 * written, so this line must stay before filterNewClient, which is built from it.
	 */
	int delay = mappingManager.getVariableValue(RoverCashConfig.Variables.CLIENT_NEWEST_DELAY).intValue();
	private AbstractFilter filterNewClient = new NewestClientFilter(delay);

	/**
	 * Particular clients are the rows whose id_forme_juridique is -1; filterPro selects every
	 * other value.
	 */
	private AbstractFilter filterParticular = new ColumnFilter("id_forme_juridique", new UniqueValuable(-1L));
	private AbstractFilter filterPro = new ColumnFilter("id_forme_juridique", new UnlikeValuable(-1L));
	private AbstractFilter filterArchive = new ColumnFilter("actif", new UniqueValuable("false"));

	private String asc = CommonsCore.getResourceString(R.string.alpha_asc);
	private String dsc = CommonsCore.getResourceString(R.string.alpha_des);
	private String recent = CommonsCore.getResourceString(R.string.more_recent);
	private String older = CommonsCore.getResourceString(R.string.more_old);

	/**
	 * Holds the labels passed to the spinner adapter along with recent. getOrderClause compares
	 * the selected label against these same strings, so a label and its matching branch there must
	 * stay in step.
	 */
	private String[] options = {older, asc, dsc};
	private LMBClient currentClient = null;

	private final AdapterView.OnItemSelectedListener onFiltreOptionSelected = new AdapterView.OnItemSelectedListener()
	{
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
		{
			executeClientSearch();
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent)
		{

		}
	};

	/**
	 * Column names and the collation suffix used to build the ORDER BY text in getOrderClause.
	 */
	private String colName = "clients.nom_complet";
	private String colDate = "clients.date_creation";
	private String nocase = " COLLATE NOCASE";

	private final View.OnClickListener onClientSelected = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			Intent intent = new Intent(Annuaire.this, FicheClientFragmentActivity.class);
			Bundle intentBundle = new Bundle();
			intentBundle.putParcelable("selected_client", currentClient);
			intent.putExtras(intentBundle);
			// The fiche activity answers with REQUEST_CLIENT_UPDATED, and onActivityResult then
			// reloads the client panel and the list.
			startActivityForResult(intent, REQUEST_CLIENT_UPDATED);
		}
	};

	private final View.OnClickListener createClientListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			MappingManager mm = new MappingManager();
			// A limit of -1 skips the count entirely. Otherwise the existing clients are counted
			// first: with a limit of 50 and 50 clients stored, the popup is shown and no creation
			// screen opens.
			long maxClients = mm.getVariableValue(RoverCashLicense.MAX_CLIENTS).longValue();
			if(maxClients != -1) {
				long clientsCount = LMBQueryExecutor.getCountOf(new LMBClient());
				if(clientsCount >= maxClients) {
					MessagePopup popup = new MessagePopup(Annuaire.this, CommonsCore
						.getResourceString(R.string.license_max_clients_atteint));
					popup.show();
				}
				else {
					Intent intent = new Intent(Annuaire.this, CreateClient.class);
					startActivityForResult(intent, REQUEST_NEW_CLIENT);
					Annuaire.this.overridePendingTransition(R.anim.fade_enter, R.anim.fade_exit);
				}
			}
			else {
				Intent intent = new Intent(Annuaire.this, CreateClient.class);
				startActivityForResult(intent, REQUEST_NEW_CLIENT);
				Annuaire.this.overridePendingTransition(R.anim.fade_enter, R.anim.fade_exit);
			}

		}
	};

	private final TextView.OnEditorActionListener searchBarEditorListener = new TextView.OnEditorActionListener()
	{
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
		{
			// The keyboard is closed and a search runs on every editor action, whatever the
			// actionId is. Returning true marks the event as handled.
			KeyboardUtils.hideKeyboard(Annuaire.this, searchBar);
			executeClientSearch();
			return true;
		}
	};

	private View.OnClickListener clientCreationNotAllowed = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			ToastPopup popup = new ToastPopup(Annuaire.this, CommonsCore.getResourceString(R.string.droits_insuffisants));
			popup.show();
		}
	};

	private View.OnClickListener onClearSearch = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Setting empty text fires the watcher, but for blank text it only hides the button.
			// That is why the search is run here explicitly, so that the full list comes back.
			searchBar.setText("");
			clearSearch.setVisibility(View.GONE);
			executeClientSearch();
			KeyboardUtils.hideKeyboard(Annuaire.this, searchBar);

		}
	};

	/**
	 * Set in onCreate and cleared in finish, so it is non-null only while this screen is open.
	 */
	public static Annuaire instanceOfAnnuaire = null;
	public static final int REQUEST_NEW_CLIENT = 752;
	public static final int REQUEST_CLIENT_UPDATED = 569;
	public static final int REQUEST_DOC_ACTION = 636;
	public static final String CLIENT = "client";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		instanceOfAnnuaire = this;
	}

	@Override
	public void finish() {
		// The keyboard is hidden before super.finish, while the current focus can still be used to
		// close it.
		KeyboardUtils.hideKeyboard(Annuaire.this, getCurrentFocus());
		super.finish();
		instanceOfAnnuaire = null;
	}

	@Override
	protected View getContentLayout(LayoutInflater layoutInflater, ViewGroup container)
	{
		mainLayout = (LinearLayout) layoutInflater.inflate(R.layout.annuaire_activity, container, false);
		// Both lists must exist before initContent runs, because it fills boxesFilters and ends
		// with a search that reads metaFilters.
		boxesFilters = new ArrayList<Pair<CheckBox, AbstractFilter>>();
		metaFilters = new ArrayList<AbstractFilter>();
		initContent();
		return mainLayout;
	}

	private void initContent()
	{
		searchBar = (EditText) mainLayout.findViewById(R.id.bar_search);
		addNewClient = (Button) mainLayout.findViewById(R.id.button_new_client);
		clearSearch = mainLayout.findViewById(R.id.clear_search);
		filterHeadBand = mainLayout.findViewById(R.id.open_filters);
		filterZone = mainLayout.findViewById(R.id.filtres_zone);
		selectClient = mainLayout.findViewById(R.id.select_client);
		particularBox = (CheckBox) mainLayout.findViewById(R.id.box_particular);
		proBox = (CheckBox) mainLayout.findViewById(R.id.box_pro);
		lastClientBox = (CheckBox) mainLayout.findViewById(R.id.box_new_client);
		archiveBox = (CheckBox) mainLayout.findViewById(R.id.box_archives);
		spinnerFiltre = (Spinner) mainLayout.findViewById(R.id.spinner_recherche);
		ficheClient = mainLayout.findViewById(R.id.client_fiche);
		clientList = (ListView) mainLayout.findViewById(R.id.search_result_container);

		boxesFilters.add(new Pair<CheckBox, AbstractFilter>(particularBox, filterParticular));
		boxesFilters.add(new Pair<CheckBox, AbstractFilter>(proBox, filterPro));
		boxesFilters.add(new Pair<CheckBox, AbstractFilter>(lastClientBox, filterNewClient));
		boxesFilters.add(new Pair<CheckBox, AbstractFilter>(archiveBox, filterArchive));
		nothingFound = mainLayout.findViewById(R.id.nothing_found);
		mainLayout.findViewById(R.id.show_fiche_client).setOnClickListener(onClientSelected);
		initListeners();
		initFicheClientContent();
		initSpinnerFiltres();
		// The first search runs once all views and listeners are set up, so the list is filled as
		// soon as the layout is returned.
		executeClientSearch();
	}

	//initialisation du spinner de filtres

	private void initSpinnerFiltres()
	{
		// The adapter is given the recent label together with options. The listener is attached
		// last, after the adapter is in place.
		LMBSpinnerAdapterNicer adapter = new LMBSpinnerAdapterNicer(recent, options);
		spinnerFiltre.setSelection(2);
		spinnerFiltre.setAdapter(adapter);
		spinnerFiltre.setOnItemSelectedListener(onFiltreOptionSelected);
	}

	private void initFicheClientContent()
	{
		photoContainer = (LinearLayout) mainLayout.findViewById(R.id.photo_container);
		clientPhoto = (ImageView) mainLayout.findViewById(R.id.client_photo);
		clientCivility = (TextView) mainLayout.findViewById(R.id.client_civility);
		clientNom = (TextView) mainLayout.findViewById(R.id.client_nom);
	}


	private void executeClientSearch()
	{
		SearchEngine searchEngine = new SearchEngine();
		// When the text is blank, no text filter is added, and the where clause comes only from
		// the ticked checkboxes.
		String str = searchBar.getText().toString();
		if(StringUtils.isNotBlank(str))
		{
			MultiAbstractFilter barFilter = new MultiAbstractFilter();
			barFilter.addFilter(new ColumnFilter("nom_complet", new AlikeValuable(str)));
			// The text is matched a second time with its accents removed, so that "Hélène" is also
			// searched as "Helene". Organisation names are matched only with the text as typed.
			barFilter.addFilter(new ColumnFilter("nom_complet", new AlikeValuable(StringUtils.stripAccents(str))));
			barFilter.addFilter(new ColumnFilter("organisation_complet", new AlikeValuable(str)));
			searchEngine.addFilter(barFilter);
		}
		// All ticked checkbox filters are grouped into one MultiAbstractFilter, which is added
		// beside the text filter.
		if(!metaFilters.isEmpty())
		{
			MultiAbstractFilter filterFilter = new MultiAbstractFilter();
			for(int i = 0;i< metaFilters.size();i++)
			{
				filterFilter.addFilter(metaFilters.get(i));
			}
			searchEngine.addFilter(filterFilter);
		}

		String whereClause = searchEngine.generateWhereClause();
		// A fresh adapter is made on every search with the where clause, the order clause and the
		// nothingFound view. The adapter gets the list view itself and the class to page through.
		clientList.setAdapter(new AnnuairePagingListAdapter(this, getLayoutInflater(), clientList, LMBClient.class, whereClause, nothingFound, getOrderClause()));
		clientList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3)
			{
				// The item is taken from the current adapter, so a tap always refers to the result
				// of the latest search.
				LMBClient moModel = (LMBClient) clientList.getAdapter().getItem(position);
				initFicheClient(moModel);
				currentClient = moModel;
			}
		});
		clientList.deferNotifyDataSetChanged();
	}

	private String getOrderClause()
	{
		String orderClause = "";

		// Turns the selected label into SQL ordering. For the ascending label the result is
		// "clients.nom_complet COLLATE NOCASE ASC", which sorts names without regard to case. For
		// the newest label it is "clients.date_creation DESC". A label that matches no branch
		// gives an empty string.
		if(spinnerFiltre.getSelectedItem().toString().matches(asc))
			orderClause = colName + nocase + " ASC";
		else if(spinnerFiltre.getSelectedItem().toString().matches(dsc))
			orderClause = colName + nocase + " DESC";
		else if(spinnerFiltre.getSelectedItem().toString().matches(recent))
			orderClause = colDate + " DESC";
		else if(spinnerFiltre.getSelectedItem().toString().matches(older))
			orderClause = colDate + " ASC";

		return orderClause;

	}

	private void initFicheClient(final LMBClient client)
	{
		// The panel stays hidden while its content is rebuilt, and initSelectedClientInfo makes it
		// visible again at the end.
		ficheClient.setVisibility(View.GONE);
		initClientIdentity(client);
		initPhoto(client);

		// Inactive clients stay selectable in the list, but their select button is dimmed to 0.45
		// opacity.
		if(!client.getDataAsBoolean("actif"))
			selectClient.setAlpha(0.45f);
		else
			selectClient.setAlpha(1.0f);

		selectClient.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// selectForCurrentVente reports whether the client was taken for the sale. On
				// success the screen closes through onBackPressed. On failure a popup explains
				// that an inactive client cannot be selected.
				if(client.selectForCurrentVente())
					Annuaire.this.onBackPressed();
				else
				{
					MessagePopup popup = new MessagePopup(Annuaire.this, CommonsCore.getResourceString(R.string
					.cant_select_non_actif_client));
					popup.show();
				}
			}
		});

		initSelectedClientInfo(client);
	}

	public void initSelectedClientInfo(LMBClient client)
	{
		// Fills the info container through FragmentInfoClient and then shows the panel. It is
		// public and is also the last step of initFicheClient.
		FragmentInfoClient infos = new FragmentInfoClient(client, (LinearLayout) mainLayout.findViewById(R.id
		.info_container), this);
		infos.createView();
		ficheClient.setVisibility(View.VISIBLE);
	}

	private void initClientIdentity(LMBClient client)
	{
		// A particular client shows its full name with a civility label. That label is looked up
		// by id_civilite and written when the callback delivers it. An organisation shows its
		// company name instead, and the civility view is hidden.
		if(client.isParticular())
		{
			clientNom.setText(client.getDataAsString("nom_complet"));
			MetaFront.getById(new LMBRequestOneCallback<LMBCivilite>()
			{
				@Override
				public void callback(LMBCivilite result)
				{
					clientCivility.setText(result.getDataAsString("lib"));
				}
			}, LMBCivilite.class, client.getDataAsInt("id_civilite"));
			clientCivility.setVisibility(View.VISIBLE);
		}
		else
		{
			clientCivility.setVisibility(View.GONE);
			clientNom.setText(client.getDataAsString("organisation_complet"));
		}
	}

	private void initPhoto(LMBClient client)
	{
		ClientPhotoDisplayer photoDisplayer = new ClientPhotoDisplayer(client, photoContainer, this);
		photoDisplayer.createView();
	}

	private void initListeners()
	{
		clearSearch.setOnClickListener(onClearSearch);

		// In demo mode, or when the current seller cannot manage clients, the add button only
		// shows a toast about insufficient rights.
		if(RoverCashConfig.isDemoModeActivated() || !ListVendeursHolder.getInstance().getCurrent().canAdminClients())
		{
			addNewClient.setOnClickListener(clientCreationNotAllowed);
		}
		else
		{
			addNewClient.setOnClickListener(createClientListener);
		}

		searchBar.setOnEditorActionListener(searchBarEditorListener);
		searchBar.addTextChangedListener(watcher);
		searchBar.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				// The keyboard is closed whenever the search bar loses focus.
				if (!hasFocus) {
					KeyboardUtils.hideKeyboard(Annuaire.this, v);
				}
			}
		});

		filterHeadBand.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Each tap on the head band runs a 500 ms ExpandAnimationBottom on the filter
				// zone.
				ExpandAnimationBottom a = new ExpandAnimationBottom(filterZone, 500);
				filterZone.startAnimation(a);
			}
		});
		initBoxListeners();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The result codes 785, 745 and 384 must match what the launched activities set. After a
		// creation or an update, the returned client is read from that request's extra, then shown
		// in the panel, and the list is searched again. A document action with its code closes
		// this screen.
		if(requestCode == REQUEST_NEW_CLIENT && resultCode == 785)
		{
			currentClient = data.getExtras().getParcelable("result_ok_client");
			initFicheClient(currentClient);
			executeClientSearch();
		}
		else if(requestCode == REQUEST_CLIENT_UPDATED && resultCode == 745)
		{
			currentClient = data.getExtras().getParcelable("result_client_updated");
			initFicheClient(currentClient);
			executeClientSearch();
		}
		else if(requestCode == REQUEST_DOC_ACTION && resultCode == 384)
		{
			onBackPressed();
		}
	}

	private void initBoxListeners()
	{
		for(final Pair<CheckBox, AbstractFilter> boxFilter : boxesFilters)
		{
			boxFilter.first.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The checkbox state after the click decides whether the paired filter is
					// added to metaFilters or removed from it. The list is then searched again.
					if(boxFilter.first.isChecked())
						metaFilters.add(boxFilter.second);
					else
						metaFilters.remove(boxFilter.second);
					executeClientSearch();
				}
			});
		}
	}

	private TextWatcher watcher = new TextWatcher()
	{
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			// Each non-blank change runs a new search straight away. When the text becomes blank,
			// only the clear button is hidden, so the list keeps its last result until another
			// search runs.
			if(StringUtils.isNotBlank(searchBar.getText()))
			{
				clearSearch.setVisibility(View.VISIBLE);
				executeClientSearch();
			}
			else
			{
				clearSearch.setVisibility(View.GONE);
			}
		}

		@Override
		public void afterTextChanged(Editable s)
		{
		}
	};

	@Override
	public void onBackPressed()
	{
		// The back key only calls finish, which also hides the keyboard and clears the static
		// instance.
		finish();
	}

	@Override
	protected Class getPreviousClassActivity()
	{
		// Returns null as the previous activity for this screen.
		return null;
	}
}
