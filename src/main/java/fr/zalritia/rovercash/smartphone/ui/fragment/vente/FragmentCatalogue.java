/*
 * Builds the catalogue screen and turns each of its buttons into a launch of the article research
 * activity, article creation or a barcode scan. Filter buttons build a SearchEngine and store a
 * page title in nextPageTitle, then pass both to startArticleResearchWithSearchEngine. That method
 * appends the configured variant filter and sends the generated where clause as an intent extra. A
 * scan goes out under request code 49374 and comes back through onActivityResult, which forwards a
 * non-blank result to the research activity in barcode mode. Each research launch carries a
 * search_mode number that tells the research activity which kind of list to show.
 */
package fr.zalritia.rovercash.smartphone.ui.fragment.vente;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.holder.ListFavorisHolder;
import fr.zalritia.core.model.LMBFavoris;
import fr.zalritia.datas.query.ColumnFilter;
import fr.zalritia.datas.query.MultipleValuable;
import fr.zalritia.datas.query.SearchEngine;
import fr.zalritia.datas.query.UnlikeValuable;
import fr.zalritia.datas.query.articles.InStockFilter;
import fr.zalritia.datas.query.articles.NewestArticleFilter;
import fr.zalritia.datas.query.articles.PromotionFilter;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.smartphone.ui.activity.LMBPhoneActivity;
import fr.zalritia.rovercash.smartphone.ui.activity.PArticleResearch;
import fr.zalritia.rovercash.smartphone.ui.activity.PCreateArticleActivity;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class FragmentCatalogue extends Fragment {

	/**
	 * Host activity, cast once in onCreateView; the cast throws ClassCastException unless the
	 * fragment is attached to an LMBPhoneActivity.
	 */
	private LMBPhoneActivity activity;

	private LinearLayout mainLayout;

	private View addArticle;
	private View favorite;
	private View brands;
	private View categs;
	private View inStock;
	private View inPromo;
	private View isNew;
	private View scan;
	private EditText searchBar;

	/**
	 * Shared between the listeners and startArticleResearchWithSearchEngine: each listener sets it
	 * before that call, because the launch sends whatever value it holds at that moment.
	 */
	private String nextPageTitle;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// When the view is recreated, the tree inflated earlier is returned, so views and
		// listeners are bound only once per fragment instance.
		if (mainLayout != null) {
			return mainLayout;
		}

		mainLayout = (LinearLayout) inflater.inflate(R.layout.p_fragment_catalogue, null);
		activity = (LMBPhoneActivity) getActivity();
		initContent();
		return mainLayout;
	}

	public void refreshCatalogue() {
	}

	/**
	 * Finds each control in the inflated layout and attaches its listener; if an id were missing
	 * from the layout, findViewById would return null and setOnClickListener would throw.
	 */
	private void initContent() {
		searchBar = (EditText)mainLayout.findViewById(R.id.p_catalogue_search);
		favorite = mainLayout.findViewById(R.id.p_catalogue_favorite);
		categs = mainLayout.findViewById(R.id.p_catalogue_catalogue);
		brands = mainLayout.findViewById(R.id.p_catalogue_brands);
		inStock = mainLayout.findViewById(R.id.p_catalogue_stock);
		inPromo = mainLayout.findViewById(R.id.p_catalogue_promo);
		isNew = mainLayout.findViewById(R.id.p_catalogue_new);
		addArticle = mainLayout.findViewById(R.id.p_catalogue_add_article);
		scan = mainLayout.findViewById(R.id.p_catalogue_camera);

		// A click on the search field opens the research screen with an empty SearchEngine, so
		// only the variant filter applies, in mode 0.
		searchBar.setOnClickListener(goCatalogue);
		favorite.setOnClickListener(goFavorite);
		categs.setOnClickListener(goCateg);
		brands.setOnClickListener(goBrands);
		inStock.setOnClickListener(goStock);
		inPromo.setOnClickListener(goPromo);
		isNew.setOnClickListener(goNew);
		addArticle.setOnClickListener(goAddArticle);
		scan.setOnClickListener(onScan);
	}

	private View.OnClickListener goCatalogue = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			nextPageTitle = CommonsCore.getResourceString(R.string.p_title_research);
			startArticleResearchWithSearchEngine(new SearchEngine(), 0);
		}
	};

	private View.OnClickListener goFavorite = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			SearchEngine searchEngine = new SearchEngine();
			// Collects the article id of each favourite into an array; with favourites 12 and 40,
			// the filter on articles.id_article carries both values.
			List<LMBFavoris> favoris = ListFavorisHolder.getInstance().getList();
			final int favorisSize = favoris.size();
			Long[] favIds = new Long[favorisSize];
			for (int i = 0 ; i < favorisSize ; i++){
				favIds[i] = favoris.get(i).getDataAsLong("id_article");
			}
			// With no favourites the id filter is skipped, so the engine reaches the research
			// screen carrying only the variant filter.
			if (favorisSize != 0) {
				searchEngine.addFilter(new ColumnFilter("articles.id_article", new MultipleValuable(favIds)));
			}
			nextPageTitle = CommonsCore.getResourceString(R.string.p_title_favorite);
			startArticleResearchWithSearchEngine(searchEngine, 6);
		}
	};

	private View.OnClickListener goCateg = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getActivity(), PArticleResearch.class);
			// Category and brand browsing send no search engine, only a title and mode 1 or 2 for
			// the research activity to choose its list.
			intent.putExtra("page_title", CommonsCore.getResourceString(R.string.config_block_categ));
			intent.putExtra("search_mode", 1);
			startActivityForResult(intent, 658);
		}
	};

	private View.OnClickListener goBrands = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getActivity(), PArticleResearch.class);
			intent.putExtra("page_title", CommonsCore.getResourceString(R.string.p_brands));
			intent.putExtra("search_mode", 2);
			startActivityForResult(intent, 658);
		}
	};

	private View.OnClickListener goStock = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			SearchEngine searchEngine = new SearchEngine();
			searchEngine.addFilter(new InStockFilter());
			nextPageTitle = CommonsCore.getResourceString(R.string.p_title_stock);
			startArticleResearchWithSearchEngine(searchEngine, 7);
		}
	};

	private View.OnClickListener goPromo = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			SearchEngine searchEngine = new SearchEngine();
			searchEngine.addFilter(new PromotionFilter());
			nextPageTitle = CommonsCore.getResourceString(R.string.p_title_promo);
			startArticleResearchWithSearchEngine(searchEngine, 8);
		}
	};

	private View.OnClickListener goNew = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			SearchEngine searchEngine = new SearchEngine();
			MappingManager mappingManager = new MappingManager();
			// The window for new articles is read from the CLIENT_NEWEST_DELAY configuration
			// variable on every click, so a changed setting applies on the next tap.
			int delay = mappingManager.getVariableValue(RoverCashConfig.Variables.CLIENT_NEWEST_DELAY).intValue();
			searchEngine.addFilter(new NewestArticleFilter(delay));
			nextPageTitle = CommonsCore.getResourceString(R.string.p_title_new);
			startArticleResearchWithSearchEngine(searchEngine, 9);
		}
	};

	private View.OnClickListener goAddArticle = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getActivity(), PCreateArticleActivity.class);
			// Article creation goes through the host activity's own launcher and expects no result
			// back here.
			activity.startLMBPhoneActivity(intent);
		}
	};

	private View.OnClickListener onScan = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			requestBarcodeScan();
		}
	};

	private View.OnClickListener onClear = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			searchBar.setText("");
		}
	};

	public final void requestBarcodeScan() {
		// Setting the package to this application's own package means the SCAN action can only
		// resolve to a scanner activity inside the app; request code 49374 must equal the one
		// checked in onActivityResult.
		Intent scanner = new Intent("com.google.zxing.client.android.SCAN");
		scanner.setPackage(CommonsCore.getApplicationPackageName());
		scanner.addCategory(Intent.CATEGORY_DEFAULT);
		scanner.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityForResult(scanner, 49374);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only scan results are handled here; research screens started through the host activity
		// report to that activity, not to this method.
		if(requestCode == 49374 && resultCode == Activity.RESULT_OK && data != null){
			// Si un scan a été lancé et que quelque chose a été scanné
			String contents = data.getStringExtra("SCAN_RESULT");
			// An empty or whitespace-only SCAN_RESULT is dropped without opening any screen.
			if (StringUtils.isNotBlank(contents)) {
				onBarcodeScanned(contents);
			}
		}
	}

	/**
	 * Being protected, this can be overridden by a subclass; by default it opens the research
	 * screen in mode 0 with the raw barcode.
	 */
	protected void onBarcodeScanned(String barcode) {
		Intent intent = new Intent(getActivity(), PArticleResearch.class);
		intent.putExtra("barcode", barcode);
		intent.putExtra("search_mode", 0);
		startActivityForResult(intent, 658);
	}

	/**
	 * Démarrage de la liste de résultat
	 */
	private void startArticleResearchWithSearchEngine(SearchEngine searchEngine, int typeSearch) {
		// The variant filter is appended here, so it applies to every filtered list; the engine
		// reaches the next screen only as its generated where clause string.
		String whereClause = addPersonnalUserFilter(searchEngine).generateWhereClause();
		Intent intent = new Intent(getActivity(), PArticleResearch.class);
		intent.putExtra("search_engine", whereClause);
		intent.putExtra("page_title", nextPageTitle);
		intent.putExtra("search_mode", typeSearch);
		// Started from the host activity, so the result is delivered to LMBPhoneActivity rather
		// than to this fragment.
		activity.startActivityForResult(intent, 658);
	}

	/**
	 * Reads the variant display mode and adds the filter to the engine it was given, returning
	 * that same instance. The parent mode excludes rows whose statut_declinaison is "1", the child
	 * mode excludes "2", and any other value adds nothing. matches() needs the whole string to fit
	 * the pattern, and these patterns hold no regex metacharacters, so both tests behave as exact
	 * comparisons.
	 */
	private SearchEngine addPersonnalUserFilter(SearchEngine searchEngine) {
		MappingManager mManager = new MappingManager();
		String mode_declinaison = mManager.getVariableValue(RoverCashConfig.Variables.ROVERCASH_AFFICHAGE_DECLINAISON_ARTICLE_MODE);
		if(mode_declinaison.matches("rovercash_affichage_article_parent")){
			searchEngine.addFilter(new ColumnFilter("statut_declinaison", new UnlikeValuable("1")));
		}
		else if(mode_declinaison.matches("rovercash_affichage_articles_enfants")){
			searchEngine.addFilter(new ColumnFilter("statut_declinaison", new UnlikeValuable("2")));
		}
		return searchEngine;
	}
}
