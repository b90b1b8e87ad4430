/*
 * Serves read-only catalogue queries to bound clients: article categories, manufacturers, articles
 * (paged or searched), photo paths and favourite articles. Each call opens the database of the
 * given profile through LMBDatabase, builds an LMBSelect or its by-id or by-ids variant, runs it
 * through QueryExecutor and turns the row maps into model objects with
 * LMBQueryPoolExecutor.setToList or the model's map constructor. Paging uses PAGE_SIZE, equal to
 * LMBSelect.LIMIT_BY_REQUEST, which getPageSize exposes so clients can combine it with
 * getCountOfArticles. getMainPhotoPathForArticle builds on getAllPhotoPathsForArticle, and
 * getArticlesFavoris chains two queries.
 */
package fr.zalritia.core.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.IBinder;
import android.os.RemoteException;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.database.LMBDatabase;
import fr.zalritia.core.database.LMBQueryPoolExecutor;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.database.query.LMBSelect;
import fr.zalritia.core.database.query.LMBSelectById;
import fr.zalritia.core.database.query.LMBSelectByIds;
import fr.zalritia.core.model.LMBArticlePhoto;
import fr.zalritia.core.model.LMBFavoris;
import fr.zalritia.datas.LMBLog;
import fr.zalritia.datas.model.LMArticle;
import fr.zalritia.datas.model.LMCategArticle;
import fr.zalritia.datas.model.LMConstructeur;
import fr.zalritia.datas.profile.LMBProfile;
import fr.zalritia.datas.query.SearchEngine;
import fr.zalritia.datas.service.IRoverCashCatalogue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Service déployant les méthodes du catalogue en consultation et lecture seule.
 */
public class RoverCashServiceCatalogue extends Service {
	private static final String TAG = "RoverCashServiceCatalogue";

	@Override
	public void onCreate() {
		super.onCreate();
		LMBLog.i(TAG, RoverCashServiceCatalogue.class.getSimpleName() + " creation");
		// The context is stored only when CommonsCore has none, so a context set earlier in the
		// same process is kept.
		if(CommonsCore.getContext() == null){
			LMBLog.d(TAG, "Setting application context in core");
			CommonsCore.setContext(getApplicationContext());
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		LMBLog.i(TAG, RoverCashServiceCatalogue.class.getSimpleName() + " binded");
		// The stub keeps the application context rather than the service instance.
		return new IRoverCashServiceCatalogueImpl(getApplicationContext()).asBinder();
	}
	
	/**
	 * Implémentation de l'interface catalogue du service.
	 */
	private static class IRoverCashServiceCatalogueImpl extends IRoverCashCatalogue.Stub {
	
		/** Contexte de l'appli */
		private Context mContext;
		
		/** Nombre d'article par page */
		private static final int PAGE_SIZE = LMBSelect.LIMIT_BY_REQUEST;
		
		/**
		 * Constructeur.
		 * 
		 * @param pContext contexte de l'appli
		 */
		public IRoverCashServiceCatalogueImpl(Context pContext){
			mContext = pContext;
		}

		@Override
		public List<LMCategArticle> getAllArticlesCategories(final LMBProfile pProfile) throws RemoteException {
			LMBLog.traceIn(TAG, "getAllArticlesCategories", pProfile);
			List<LMCategArticle> ret;
			
			// No where clause and no page, so the whole category table of the profile is returned.
			LMBSelect articleCategoriesSelect = new LMBSelect(null, LMCategArticle.class);
			SQLiteDatabase db = LMBDatabase.getInstance().get(mContext, pProfile).getDatabase();
			List<HashMap<String, Object>> resultSet = QueryExecutor.rawSelect(db, articleCategoriesSelect.toSqliteRequest());
			
			ret = LMBQueryPoolExecutor.setToList(LMCategArticle.class, resultSet);
			
			LMBLog.traceOut(TAG, "getAllArticlesCategories", ret, pProfile);
			return ret;
		}

		@Override
		public LMCategArticle getArticleCategoryById(LMBProfile pProfile, long pId) throws RemoteException {
			LMBLog.traceIn(TAG, "getArticleCategoryById", pProfile, pId);
			
			LMCategArticle ret = null;
			// The by-id select restricts the query to the row whose key is pId.
			LMBSelect articleCategorySelect = new LMBSelectById(null, LMCategArticle.class, pId);
			SQLiteDatabase db = LMBDatabase.getInstance().get(mContext, pProfile).getDatabase();
			HashMap<String, Object> resultSet = QueryExecutor.rawSelectById(db, articleCategorySelect.toSqliteRequest());
			// When no row matches, null is returned to the caller rather than an empty category.
			if(resultSet == null) {
				LMBLog.traceOut(TAG, "getArticleCategoryById", ret, pProfile, pId);
				return null;
			}
			
			// The category is built straight from the single row map.
			ret = new LMCategArticle(resultSet);

			LMBLog.traceOut(TAG, "getArticleCategoryById", ret, pProfile, pId);
			return ret;
		}

		@Override
		public List<LMConstructeur> getAllConstructeurs(LMBProfile pProfile) throws RemoteException {
			LMBLog.traceIn(TAG, "getAllConstructeurs", pProfile);
			List<LMConstructeur> ret;
			
			LMBSelect constructeursSelect = new LMBSelect(null, LMConstructeur.class);
			SQLiteDatabase db = LMBDatabase.getInstance().get(mContext, pProfile).getDatabase();
			List<HashMap<String, Object>> resultSet = QueryExecutor.rawSelect(db, constructeursSelect.toSqliteRequest());
			
			ret = LMBQueryPoolExecutor.setToList(LMConstructeur.class, resultSet);
			
			LMBLog.traceOut(TAG, "getAllConstructeurs", ret, pProfile);
			return ret;
		}

		@Override
		public LMConstructeur getConstructeurById(LMBProfile pProfile, long pId) throws RemoteException {
			LMBLog.traceIn(TAG, "getConstructeurById", pProfile, pId);
			
			LMConstructeur ret = null;
			// The by-id select restricts the query to the row whose key is pId; a missing row
			// yields null below.
			LMBSelect constructeurSelect = new LMBSelectById(null, LMConstructeur.class, pId);
			SQLiteDatabase db = LMBDatabase.getInstance().get(mContext, pProfile).getDatabase();
			HashMap<String, Object> resultSet = QueryExecutor.rawSelectById(db, constructeurSelect.toSqliteRequest());
			if(resultSet == null) {
				LMBLog.traceOut(TAG, "getConstructeurById", ret, pProfile, pId);
				return null;
			}
			
			ret = new LMConstructeur(resultSet);

			LMBLog.traceOut(TAG, "getConstructeurById", ret, pProfile, pId);
			return ret;
		}

		@Override
		public List<LMArticle> getAllArticles(LMBProfile pProfile, int pPage) throws RemoteException {
			LMBLog.traceIn(TAG, "getAllArticles", pProfile, pPage);
			List<LMArticle> ret;
						
			// pPage selects which block of PAGE_SIZE rows is read, so a client pages by calling
			// again with the next page value.
			LMBSelect articlesSelect = new LMBSelect(null, LMArticle.class, pPage);
			SQLiteDatabase db = LMBDatabase.getInstance().get(mContext, pProfile).getDatabase();
			List<HashMap<String, Object>> resultSet = QueryExecutor.rawSelect(db, articlesSelect.toSqliteRequest());
			
			ret = LMBQueryPoolExecutor.setToList(LMArticle.class, resultSet);
			
			LMBLog.traceOut(TAG, "getAllArticles", ret, pProfile, pPage);
			return ret;
		}

		@Override
		public long getCountOfArticles(LMBProfile pProfile) throws RemoteException {
			LMBLog.traceIn(TAG, "getCountOfArticles", pProfile);
			long ret;
			
			SQLiteDatabase db = LMBDatabase.getInstance().get(mContext, pProfile).getDatabase();
			// The count has no where clause, so it matches the paging of getAllArticles but not
			// the filtered results of searchArticles.
			ret = QueryExecutor.getCountOf(db, new LMArticle());
			
			LMBLog.traceOut(TAG, "getCountOfArticles", ret, pProfile);
			return ret;
		}

		@Override
		public int getPageSize() throws RemoteException {
			LMBLog.traceIn(TAG, "getPageSize");
			LMBLog.traceOut(TAG, "getPageSize", PAGE_SIZE);
			return PAGE_SIZE;
		}

		@Override
		public List<LMArticle> searchArticles(LMBProfile pProfile, SearchEngine pSearchEngine, int pPage) {
			LMBLog.traceIn(TAG, "searchArticles", pProfile, pSearchEngine, pPage);
			List<LMArticle> ret;
			
			// The search engine's where clause is combined with the page; pSearchEngine must not
			// be null since its method is called directly.
			LMBSelect articlesSelect = new LMBSelect(null, LMArticle.class, pSearchEngine.generateWhereClause(), pPage);
			SQLiteDatabase db = LMBDatabase.getInstance().get(mContext, pProfile).getDatabase();
			List<HashMap<String, Object>> resultSet = QueryExecutor.rawSelect(db, articlesSelect.toSqliteRequest());
			
			ret = LMBQueryPoolExecutor.setToList(LMArticle.class, resultSet);
			
			LMBLog.traceOut(TAG, "searchArticles", ret, pProfile, pSearchEngine, pPage);
			return ret;
		}

		@Override
		public List<String> getAllPhotoPathsForArticle(LMBProfile pProfile, LMArticle pArticle) throws RemoteException {
			LMBLog.traceIn(TAG, "getAllPhotoPathsForArticle", pProfile, pArticle);

			// Photos are filtered on articles_photos.id_article equal to the article's key value,
			// so pArticle must not be null.
			LMBSelect articlePhotosSelect = new LMBSelect(null, LMBArticlePhoto.class, "articles_photos.id_article=" + pArticle.getKeyValue());
			SQLiteDatabase db = LMBDatabase.getInstance().get(mContext, pProfile).getDatabase();
			List<HashMap<String, Object>> resultSet = QueryExecutor.rawSelect(db, articlePhotosSelect.toSqliteRequest());
			
			List<LMBArticlePhoto> articlePhotos = LMBQueryPoolExecutor.setToList(LMBArticlePhoto.class, resultSet);
			int nArticlePhotos = articlePhotos.size();
			// Presized to the row count since exactly one path is added per photo row.
			List<String> paths = new ArrayList<String>(nArticlePhotos);
			for (int i = 0; i < nArticlePhotos; i++) {
				LMBArticlePhoto articlePhoto = articlePhotos.get(i);
				// Each path is derived per profile, and the list keeps the order in which the
				// query returned the rows.
				paths.add(articlePhoto.generateFullSizePhotoPath(pProfile));
			}

			LMBLog.traceOut(TAG, "getAllPhotoPathsForArticle", paths, pProfile, pArticle);
			return paths;
		}

		@Override
		public String getMainPhotoPathForArticle(LMBProfile pProfile, LMArticle pArticle) throws RemoteException {
			LMBLog.traceIn(TAG, "getMainPhotoPathForArticle", pProfile, pArticle);
			// The main photo is the first path of that list; no sort is requested, so it is the
			// first row the database returns.
			List<String> photoPaths = getAllPhotoPathsForArticle(pProfile, pArticle);
			String mainPath;
			// An article without photos yields null rather than an empty string.
			if(photoPaths == null || photoPaths.isEmpty()) {
				mainPath = null;
				LMBLog.traceOut(TAG, "getMainPhotoPathForArticle", mainPath, pProfile, pArticle);
				return null;
			}
			mainPath = photoPaths.get(0);

			LMBLog.traceOut(TAG, "getMainPhotoPathForArticle", mainPath, pProfile, pArticle);
			return mainPath;
		}

		@Override
		public List<LMArticle> getArticlesFavoris(LMBProfile pProfile) throws RemoteException {
			LMBLog.traceIn(TAG, "getArticlesFavoris", pProfile);
			List<LMArticle> ret;
			
			// The favourites table is read first; it only supplies article ids.
			LMBSelect articlesSelect = new LMBSelect(null, LMBFavoris.class);
			SQLiteDatabase db = LMBDatabase.getInstance().get(mContext, pProfile).getDatabase();
			List<HashMap<String, Object>> resultSet = QueryExecutor.rawSelect(db, articlesSelect.toSqliteRequest());
			
			List<LMBFavoris> favoris = LMBQueryPoolExecutor.setToList(LMBFavoris.class, resultSet);
			// With no favourites the second query is skipped, so no select is built from an empty
			// id list.
			if(favoris != null && !favoris.isEmpty()) {
				int nFavoris = favoris.size();
				List<Long> articleIds = new ArrayList<Long>(favoris.size());
				for (int i = 0; i < nFavoris; i++) {
					LMBFavoris favori = favoris.get(i);
					// Each favourite contributes its id_article column value.
					articleIds.add(favori.getDataAsLong("id_article"));
				}
				// The second query loads the full articles for the collected ids, reusing the same
				// database handle.
				LMBSelect articleSelect = new LMBSelectByIds(null, LMArticle.class, articleIds);
				resultSet = QueryExecutor.rawSelect(db, articleSelect.toSqliteRequest());
				ret = LMBQueryPoolExecutor.setToList(LMArticle.class, resultSet);

				LMBLog.traceOut(TAG, "getArticlesFavoris", ret, pProfile);
			} else {
				// An empty list, not null, is returned when there are no favourites.
				ret = new ArrayList<LMArticle>(0);
				LMBLog.traceOut(TAG, "getArticlesFavoris", ret, pProfile);
			}
			
			return ret;
		}
	};

}
