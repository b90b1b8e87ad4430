/*
 * Runs a popup-sized activity that edits one catalogue article passed in the launching intent and
 * returns the result through setResult. onCreate copies the article into a baseline and a working
 * copy, fills the form, loads the category, brand and tax lists asynchronously, and builds the
 * photo strip from `photosPath`, whose slot 0 is the main picture. Photos added with the camera or
 * gallery are written into an app-owned folder and flagged as new, so leaving without saving can
 * delete them again. Saving first checks that the barcode is unique, then the required fields, and
 * then persists the article in a background task and queues an update event. Closing compares the
 * form against the baseline and asks the user before throwing away changes.
 */
package fr.zalritia.rovercash.tablet.ui.activity.popup;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.RoverCashLicense;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.database.LMBQueryExecutor;
import fr.zalritia.core.database.MetaFront;
import fr.zalritia.core.database.callback.LMBRequestListCallback;
import fr.zalritia.core.database.callback.LMBRequestOneCallback;
import fr.zalritia.core.images.LMBImageLoader;
import fr.zalritia.core.model.LMBArticle;
import fr.zalritia.core.model.LMBArticlePhoto;
import fr.zalritia.core.model.LMBEvent;
import fr.zalritia.core.model.LMBTaxe;
import fr.zalritia.core.model.MetaFilter.LMBCategArticle;
import fr.zalritia.core.model.MetaFilter.LMBConstructeur;
import fr.zalritia.core.model.saving.ModelSaver;
import fr.zalritia.core.ui.Selectable;
import fr.zalritia.core.ui.spinners.LMBAdvancedSpinnerAdapter;
import fr.zalritia.core.ui.spinners.LMBPhoneSpinnerAdapter;
import fr.zalritia.core.ui.view.ZoomInZoomOut;
import fr.zalritia.datas.compta.Maths;
import fr.zalritia.datas.display.DisplayUtils;
import fr.zalritia.datas.model.LMTaxe;
import fr.zalritia.datas.model.saving.LMBSavingException;
import fr.zalritia.datas.profile.LMBProfile;
import fr.zalritia.datas.profile.RoverCashProfile;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.tablet.ui.adapter.CategFilterAdapter;
import fr.zalritia.rovercash.tablet.ui.popup.InputPopup;
import fr.zalritia.rovercash.tablet.ui.popup.MessagePopup;
import fr.zalritia.rovercash.tablet.ui.popup.TrackingPopup;
import fr.zalritia.rovercash.tablet.ui.popup.TrackingPopupLine;
import fr.zalritia.rovercash.tablet.ui.popup.TrackingPopupLink;
import fr.zalritia.rovercash.tablet.ui.popup.YesNoPopup;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Edit article. Param must be set. See param in static.
 */
public class EditArticle extends Activity {

	/**
	 * Intent extra key under which the caller must pass the parcelable LMBArticle; onCreate reads
	 * it without a null check, so launching without it fails immediately.
	 */
	public	final static String ARTICLE = "article";
	
	/**
	 * Result codes passed to setResult: edited after a successful save, deleted after the delete
	 * menu action, aborted when leaving without saving; the edited and deleted results also carry
	 * the article under RESULT_EXTRA_ARTICLE.
	 */
	public final static int RESULT_EDITED = 100;
	public final static int RESULT_DELETED = 144;
	public final static int RESULT_ABORTED = 122;
	public final static String RESULT_EXTRA_ARTICLE = "result_extra_article";
	/**
	 * Used as the request code for the gallery pick intent, not as a result code; onActivityResult
	 * matches on it.
	 */
	public final static int RESULT_LOAD_IMAGE = 546;

	/**
	 * Request codes that let onActivityResult tell the barcode scan, camera capture and crop
	 * callbacks apart.
	 */
	private static final int SCAN_REQUEST_CODE = 49374;
	private static final int REQUEST_IMAGE_CAPTURE = 1;
	private static final int REQUEST_IMAGE_CROP = 2;

	/**
	 * Running suffix for generated photo file names; generatePath uses it and then increments it,
	 * so each call in this activity instance yields a new name.
	 */
	private int cpt = 0;

	private Spinner categorie, brandSpinner, tva;
	private EditText refInterne, nomArticle, prixHT, prixTTC, codeBarreTV, description;
	private CheckBox mustBeEdited, gestionStock;
	private LinearLayout imgMain;

	/**
	 * Snapshots of the loaded lists in the same order as the spinner adapters; initCategPrompt
	 * walks categList to find the spinner position of a category.
	 */
	private Object[] categList, brandList;

	private Context context;

	private LinearLayout imagesContainer;

	private Button save;
	private LMBCategArticle selectedCateg;

	/**
	 * Folder under the app-specific external pictures directory, named by APP_TAG, where camera
	 * shots and gallery copies are written.
	 */
	private File mediaStorageDir;
	public final String APP_TAG = "RoverCash_tmp";
	public final String photoFileName = "photo_";
	public final String photoEndName = ".png";
	/**
	 * Path most recently returned by generatePath; the camera result handler reads it because the
	 * capture intent writes to that path rather than returning one.
	 */
	private String lastPath = "";

	private ImageView menu;

	/**
	 * Photo records the article had when loaded; deletePhoto searches them to find the database
	 * row behind a removed picture.
	 */
	private List<LMBArticlePhoto> photosListe;

	private List<File>filesToDelete;

	/**
	 * Ordered display list of (file path, isNew) pairs. Index 0 is shown large and the rest are
	 * thumbnails. isNew is true only for files this activity created, which are the ones removed
	 * on abort and attached on save.
	 */
	private List<Pair<String, Boolean>> photosPath;

	private LMBArticle article;
	/**
	 * Baseline copy holding the article's values as loaded; it is never written afterwards and
	 * serves as the reference in isDifferentArticle.
	 */
	private LMBArticle articleBeforeEdition;
	/**
	 * Scratch copy that isDifferentArticle fills from the form before comparing, so the real
	 * article is not changed by a mere back press.
	 */
	private LMBArticle articleAfterEdition;
	/**
	 * Set whenever photos change or an activity result arrives; these edits are not stored in the
	 * article fields, so this flag is how they count as unsaved changes.
	 */
	private Boolean articleEdited;
	
	private List<Selectable> angles;

	private TextView addBrand, addCateg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_article);

		LinearLayout popupIns = (LinearLayout) findViewById(R.id.popup_ins);

		// Sizes the popup relative to the screen, for example 1920x1200 gives 1600 wide (1920/1.2)
		// and 1090 high (1200/1.10 = 1090.9, truncated by the int cast).
		Display display = getWindowManager().getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();
		popupIns.getLayoutParams().width = (int) (width / 1.2);
		popupIns.getLayoutParams().height = (int) (height / 1.10);

		Bundle bundle = getIntent().getExtras();

		context = this;

		////////////////////////
		//Start IHM management//
		////////////////////////
		categorie = (Spinner) findViewById(R.id.categorie);
		brandSpinner = (Spinner) findViewById(R.id.brands);
		refInterne = (EditText) findViewById(R.id.ref_interne);
		nomArticle = (EditText) findViewById(R.id.nom_article);
		prixHT = (EditText) findViewById(R.id.pu_ht);
		tva = (Spinner) findViewById(R.id.tva);
		prixTTC = (EditText) findViewById(R.id.pu_ttc);
		codeBarreTV = (EditText) findViewById(R.id.code_barre);
		imagesContainer = (LinearLayout) findViewById(R.id.article_image_container);
		save = (Button) findViewById(R.id.save);
		imgMain = (LinearLayout) findViewById(R.id.bigPicture);
		description = (EditText) findViewById(R.id.description);
		mustBeEdited = (CheckBox) findViewById(R.id.must_be_edited);
		gestionStock = (CheckBox) findViewById(R.id.gestion_stock);
		save = (Button) findViewById(R.id.save);
		menu = (ImageView) findViewById(R.id.menu);
		mediaStorageDir = new File(getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES), APP_TAG);

		findViewById(R.id.cameraBarreCode).setOnClickListener(cameraListener);


		///////////////////////
		//End IHM management///
		///////////////////////

		////////////////////////////////
		//Start data initialization/////
		////////////////////////////////

		article = bundle.getParcelable(ARTICLE);
		// Both copies are filled key by key from the string value of every DB model field, so they
		// start identical and independent of the parcelled article.
		articleBeforeEdition = new LMBArticle();
		articleAfterEdition = new LMBArticle();
		Map<String,Object> values = new HashMap<>();
		Map<String,Object> oldValues = new HashMap<>();
		for (String key:article.getDBModel()) {
			articleBeforeEdition.setData(key, article.getDataAsString(key));
			articleAfterEdition.setData(key, article.getDataAsString(key));
		}
		articleEdited = false;
		photosListe = new ArrayList<>();
		// Must exist before loadArticlePhotos runs at the end of onCreate, because loadImageResult
		// appends to it.
		photosPath = new ArrayList<>(0);

		findViewById(R.id.cross).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				validateArticle(true);
			}
		});

		addBrand = (TextView) findViewById(R.id.add_brand);
		addCateg = (TextView) findViewById(R.id.add_categ);

		// The add-category and add-brand links are active only under the Lite license; otherwise
		// they are hidden.
		if(RoverCashLicense.getCurrentLicense().isRoverCashLite()){
			addCateg.setOnClickListener(addCategListener);
			addBrand.setOnClickListener(addBrandListener);
		} else {
			addCateg.setVisibility(View.GONE);
			addBrand.setVisibility(View.GONE);
		}
		//////////////////////////////
		//End data initialization/////
		//////////////////////////////

		changeTitle();
		// initLeftPage fills the text fields before it attaches the watchers, so setting the
		// stored TTC price does not immediately recompute and overwrite the stored HT price.
		initLeftPage();
		loadArticlePhotos();
		initAngleList();

	}


	
	/**
	 * True when the photo at index i was created during this edit and not loaded from the article.
	 */
	public boolean isNew(int i){
		return photosPath.get(i).second;
	}
	
	public String getPath(int i){
		return photosPath.get(i).first;
	}
	
	public void addPair(String path, boolean isNew){
		photosPath.add(new Pair<>(path, isNew));
	}

	/**
	 * The layout is shared with article creation, so the creation title is hidden, the edit title
	 * shown, and the top-right menu made visible and wired up.
	 */
	public void changeTitle(){

		//Remove normal title
		View tv = findViewById(R.id.textView1);
		tv.setVisibility(View.INVISIBLE);

		//Set edit page title
		tv = findViewById(R.id.textViewEditArticle);
		tv.setVisibility(View.VISIBLE);

		// Set menu in top right of the screen
		menu.setVisibility(View.VISIBLE);
		menu.setOnTouchListener(new OnArticleToModify());

	}

	/**
	 * Opens the article action menu when the finger is released, placed at 80% of the touch X so
	 * it stays on screen near the right edge. The delete entry is offered only under the Lite
	 * license.
	 */
	private class OnArticleToModify implements View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (MotionEvent.ACTION_UP == event.getAction()) { // when the touch is released
				TrackingPopupLine deleteArticle = new TrackingPopupLine(CommonsCore.getResourceString(R.string.delecte_article), getResources().getDrawable(R.drawable.box_white), new TrackingPopupLink() {
					@Override
					public void onClick() {
						YesNoPopup popup= new YesNoPopup(context, CommonsCore.getResourceString(R.string.confirm_delete_article));
						popup.setOnValidateListener(new YesNoPopup.OnPopupValidatedListener() {
							@Override
							public void onPopupValidated(boolean yes) {
								if(yes){

									// Deletion removes the row from the active database right away
									// and reports RESULT_DELETED with the article so the caller
									// can drop it from its lists.
									LMBQueryExecutor.deleteInActiveDatabase(article);
									setResult(RESULT_DELETED, getIntent().putExtra(RESULT_EXTRA_ARTICLE, article));
									finish();
									overridePendingTransition(R.anim.fade_enter, R.anim.fade_exit);
								}
							}
						});
						popup.show();
					}
				});

				TrackingPopupLine addPicture = new TrackingPopupLine(CommonsCore.getResourceString(R.string.take_picture), getResources().getDrawable(R.drawable.icone_take_photo_white), new TrackingPopupLink() {
					@Override
					public void onClick() {
						takePicture();
					}
				});

				TrackingPopupLine addPictureFromGallery = new TrackingPopupLine(CommonsCore.getResourceString(R.string.add_from_gallery), getResources().getDrawable(R.drawable.add_from_gallery), new TrackingPopupLink() {
					@Override
					public void onClick() {
						Intent galleryIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
						startActivityForResult(galleryIntent, RESULT_LOAD_IMAGE);
					}
				});

				TrackingPopupLine registerArticle = new TrackingPopupLine(CommonsCore.getResourceString(R.string.save_modif), getResources().getDrawable(R.drawable.save_white), new TrackingPopupLink() {
					@Override
					public void onClick() {
							// Saving from the menu asks for confirmation first; a yes goes through
							// the same barcode and field checks as the save button.
							YesNoPopup popupMB = new YesNoPopup(EditArticle.this, CommonsCore.getResourceString(R.string.sure_save_modif));
							popupMB.setOnValidateListener(new YesNoPopup.OnPopupValidatedListener() {
								@TargetApi(Build.VERSION_CODES.ECLAIR)
								@Override
								public void onPopupValidated(boolean yes) {
									if(yes){
										validateArticle(true);
									}
								}
							});
							popupMB.show();
					}
				});

				ArrayList<TrackingPopupLine> actionLine = new ArrayList<TrackingPopupLine>();
				
				if(RoverCashLicense.getCurrentLicense().isRoverCashLite())
					actionLine.add(deleteArticle);
				
				actionLine.add(addPicture);
				actionLine.add(addPictureFromGallery);
				actionLine.add(registerArticle);

				TrackingPopup popup = new TrackingPopup(actionLine);

				// The anchor is shifted to 80% of the raw X so the popup opens left of the finger.
				popup.alertDialogAt(EditArticle.this, (int) (event.getRawX()*0.8f), (int) event.getRawY());

			}

			// Consumes every touch event so the ACTION_UP case is reached on this view.
			return true;
		}
	}

	/**
	 * Copies stored values into the widgets. Checkboxes are only ever set to checked here, which
	 * relies on their unchecked default. The three spinners are filled asynchronously and select
	 * the article's values once their lists arrive.
	 */
	public void initLeftPage() {
		nomArticle.setText(article.getDataAsString("lib"));

		refInterne.setText(article.getDataAsString("reference1"));

		if (article.getDataAsInt("must_be_edited") == 1) {
			mustBeEdited.setChecked(true);
		}

		if (article.getDataAsBoolean("gestion_stock")) {
			gestionStock.setChecked(true);
		}

		prixHT.setText(article.getDataAsString("pu_ht"));
		prixTTC.setText(article.getDataAsString("pu_ttc"));
		codeBarreTV.setText(article.getDataAsString("code_barre1"));
		description.setText(article.getDataAsString("description"));

		initSpinnerTVA();
		initSpinnerCategories();
		initSpinnerMarques();

		initWatchers();
	}

	/**
	 * Fills the tax spinner and preselects the article's tax. Spinner positions are the tax index
	 * plus one, matching calculatePrixHT and updateArticleParams, which treat position 0 as no
	 * tax. For example, with 3 taxes and the article on index 1, position 2 is selected. When
	 * nothing matches, locationTVA keeps the value taille, the position of the last tax.
	 */
	public void initSpinnerTVA(){
		LMTaxe articleTVA = article.getTVA();
		Object[] tvas = new Object[LMBTaxe.getTVAS().size()];
		int taille = LMBTaxe.getTVAS().size();
		int locationTVA = taille;
		for (int i = 0; i < taille; i++) {
			tvas[i] = LMBTaxe.getTVAS().get(i);

			LMTaxe taxe = (LMTaxe) tvas[i];
			if (articleTVA != null) {
				if (StringUtils.equals(articleTVA.getRefTaxe(), taxe.getRefTaxe())) {
					locationTVA = i+1;
				}
			}
		}

		tva.setAdapter(new LMBPhoneSpinnerAdapter(CommonsCore.getResourceString(R.string.choose_tva), tvas));
		tva.setSelection(locationTVA);
	}

	/**
	 * Keeps HT derived from TTC and tax. Any TTC edit recalculates; a tax change recalculates only
	 * when TTC is filled, so picking a tax on an empty form does not write 0.00 into HT. HT has no
	 * watcher, so writing it cannot loop back.
	 */
	private void initWatchers() {
		prixTTC.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				calculatePrixHT();
			}
		});

		tva.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if(!isEmpty(prixTTC))
					calculatePrixHT();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
	}

	/**
	 * Loads all brands, builds the spinner and then chains to retrieveArticleConstructeur, so the
	 * article's brand is selected only after the adapter exists. An empty result goes through the
	 * same path with an empty list.
	 */
	private void initSpinnerMarques() {

		MetaFront.<LMBConstructeur>getListOf(new LMBRequestListCallback<LMBConstructeur>() {
			@Override
			public void onNothingFound() {
				callback(new ArrayList<LMBConstructeur>(0));
			}

			@Override
			public void callback(List<LMBConstructeur> brands) {

				// brandList is snapshotted after the reverse but before the alphabetical sort, so
				// its order differs from the spinner's.
				Collections.reverse(brands);

				String brandLabel = CommonsCore.getResourceString(R.string.cata_marques);

				brandList = new Object[brands.size()];
				brandList = brands.toArray();

				brandSpinner.setPrompt(brandLabel);

				// The spinner lists brands sorted by their toString text.
				Collections.sort(brands, new Comparator<LMBConstructeur>() {
					@Override
					public int compare(LMBConstructeur lhs, LMBConstructeur rhs) {
						return lhs.toString().compareTo(rhs.toString());
					}
				});

				brandSpinner.setAdapter(new LMBAdvancedSpinnerAdapter(brandLabel, CommonsCore.getResourceString(R.string.unselect), brands));

				retrieveArticleConstructeur();
			}
		}, LMBConstructeur.class);
	}

	/**
	 * Fetches the article's brand by id_marque and hands it to initMarquePrompt to select the
	 * matching spinner row.
	 */
	private void retrieveArticleConstructeur(){
		MetaFront.<LMBConstructeur>getById(new LMBRequestOneCallback<LMBConstructeur>() {
			@Override
			public void callback(LMBConstructeur result) {
				initMarquePrompt(result);
			}
		}, LMBConstructeur.class, article.getDataAsLong("id_marque"));
	}

	/**
	 * Starts at position 1 because position 0 is not a brand row; if several rows share the key,
	 * the last one stays selected.
	 */
	private void initMarquePrompt(LMBConstructeur constructeur) {
		for (int i = 1; i < brandSpinner.getAdapter().getCount(); i++) {
			if (constructeur.getKeyValue() == ((LMBConstructeur) brandSpinner.getItemAtPosition(i)).getKeyValue()) {
				brandSpinner.setSelection(i);
			}
		}
	}

	/**
	 * Loads categories for the spinner. The Lite license sorts them by label and other licenses
	 * use CategComparator. categList is taken after sorting so its indices line up with spinner
	 * positions minus one. Selection of the article's category follows in getSelectedCateg.
	 */
	private void initSpinnerCategories() {
		MetaFront.<LMBCategArticle>getListOf(new LMBRequestListCallback<LMBCategArticle>() {

			@Override
			public void onNothingFound() {
				callback(new ArrayList<LMBCategArticle>(0));
			}

			@Override
			public void callback(List<LMBCategArticle> categ) {
				if(RoverCashLicense.getCurrentLicense().isRoverCashLite()){
					Collections.sort(categ, new Comparator<LMBCategArticle>() {
						@Override
						public int compare(LMBCategArticle categ1, LMBCategArticle categ2) {
							return categ1.getLibelle().compareTo(categ2.getLibelle());
						}
					});
				} else {
					Collections.sort(categ, new CategFilterAdapter.CategComparator());
				}

				categList = new Object[categ.size()];
				categList = categ.toArray();

				String locationCateg = CommonsCore.getResourceString(R.string.config_block_categ);
				categorie.setPrompt(locationCateg);
				categorie.setAdapter(new LMBAdvancedSpinnerAdapter(locationCateg, CommonsCore.getResourceString(R.string.unselect), categ));

				getSelectedCateg();
			}
		}, LMBCategArticle.class);
	}

	/**
	 * Finds the category to preselect. When id_catalogue_categorie is -1, the comma lists
	 * id_catalogue_categories and principals are read in parallel and the entry flagged "1" is
	 * used. For example "12,7,30" with "0,1,0" gives 7. If several are flagged, the last wins. An
	 * unparsable id is ignored, and if none is found no lookup is made and the spinner stays at
	 * its prompt.
	 */
	private void getSelectedCateg() {
		long id_categ = article.getDataAsLong("id_catalogue_categorie");
		if (id_categ == -1){
			String[] categs = article.getDataAsString("id_catalogue_categories").split(",");
			String[] princs = article.getDataAsString("principals").split(",");
			for (int i = 0; i < categs.length && i < princs.length; i++) {
				if ("1".matches(princs[i])) {
					try {
						id_categ = Long.parseLong(categs[i]);
					} catch (NumberFormatException ignore) {}
				}
			}
		}
		if(id_categ != -1) {
			MetaFront.<LMBCategArticle>getById(new LMBRequestOneCallback<LMBCategArticle>() {
				@Override
				public void callback(LMBCategArticle result) {
					if(result != null){
						selectedCateg = result;
						initCategPrompt(selectedCateg);
					}
				}
			}, LMBCategArticle.class, id_categ);
		}
	}

	/**
	 * Spinner position is the categList index plus one because the adapter puts its prompt row
	 * first; for example index 2 selects position 3.
	 */
	private void initCategPrompt(LMBCategArticle categ) {
		for (int i = 0; i < categList.length; i++) {
			if (categ.isSameAs((LMBCategArticle) categList[i])) {
				categorie.setSelection(i+1);
			}
		}
	}

	private void loadArticlePhotos(){
		loadImageResult(article.getArticlePhotos());
	}

	/**
	 * Appends one pair per stored photo, flagged not new, using the full-size path for the active
	 * profile, then draws the strip.
	 */
	public void loadImageResult(List<LMBArticlePhoto> listPhoto) {
		photosListe = listPhoto;
		for (int i = 0; i < photosListe.size(); i++) {
			String path = photosListe.get(i).generateFullSizePhotoPath(RoverCashConfig.Profiles.getActiveProfile());
			addPair(path, false);
		}
		displayImages();
	}


	/**
	 * Rebuilds the whole strip from photosPath. There are always at least 4 slots and always at
	 * least one add-picture slot after the photos. With 0 photos, slot 0 in the main area and
	 * slots 1-3 are add-picture tiles. With 2 photos, slots 0-1 show photos and 2-3 are tiles.
	 * With 5 photos, n becomes -1 and is raised to 1, so 6 slots end with one tile.
	 */
	private void displayImages() {
		imgMain.removeAllViews();
		imagesContainer.removeAllViews();

		//We add 4 images by default
		int fsize =  photosPath.size();
		int n = 4-fsize;
		if(n <= 0) n = 1;
		final int size = fsize+n;

		for(int i = 0; i<size; i++){

			if(i >= fsize){
				LinearLayout layout;
				// The main area receives an add-picture tile only when there are no photos at all;
				// every other empty slot goes into the thumbnail row.
				if(i == 0 && photosPath.size() == 0){
					View v = requestNoImageLayout((ViewGroup) findViewById(R.id.bigPicture));
					layout = (LinearLayout) v;
					addLayoutInMain(layout);
				} else {
					View v = requestNoImageLayout((ViewGroup) findViewById(R.id.article_image_container));
					layout = (LinearLayout) v;
					addLayoutInContainer(layout);
				}
			} else {
				if(i==0){
					View v = findViewById(R.id.bigPicture);
					LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(R.layout.component_empty_image, (ViewGroup) v, false);
                    setOnListener(layout, i);
                    addLayoutInMain(layout);
				} else {
					View v = findViewById(R.id.article_image_container);
					LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(R.layout.component_empty_image, (ViewGroup) v, false);
                    setOnListener(layout, i);
					addLayoutInContainer(layout);
				}
			}

		}
	}

	/**
	 * The main area holds a single child, so it is cleared before the new layout is added.
	 */
	private void addLayoutInMain(LinearLayout layout){
		imgMain.removeAllViews();
		imgMain.addView(layout);
		imgMain.invalidate();
		imgMain.requestLayout();
	}

	/**
	 * Adds a thumbnail and, after its first layout pass, sets its width to its measured height so
	 * each tile is square. The listener removes itself so the resize happens once and does not
	 * retrigger on every layout. The API check is needed because removeOnGlobalLayoutListener only
	 * exists from Jelly Bean; older versions only have removeGlobalOnLayoutListener.
	 */
	private void addLayoutInContainer(final LinearLayout layout){

		ViewTreeObserver.OnGlobalLayoutListener l = new ViewTreeObserver.OnGlobalLayoutListener(){
			@Override
			public void onGlobalLayout() {
				layout.invalidate();
				layout.getLayoutParams().width = layout.getHeight();

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				} else {
					layout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}

				layout.invalidate();
				layout.requestLayout();
			}
		};

		layout.getViewTreeObserver().addOnGlobalLayoutListener(l);

		imagesContainer.addView(layout);
		imagesContainer.invalidate();
		imagesContainer.requestLayout();
	}

	/**
	 * Binds photo i into its inflated tile. Thumbnails get 10dp margins, the main picture none.
	 * Slot 0 opens the zoom/delete menu on touch and other slots swap into the main area on click.
	 * A long press on any slot asks to delete that photo. The captured index stays valid because
	 * every change to photosPath redraws all tiles through displayImages.
	 */
	private ImageView setOnListener(LinearLayout layout, int i){

		ImageView img = (ImageView) layout.findViewById(R.id.image);

		int pixelMargin = (int) DisplayUtils.convertDpToPixel(10, this);
		if(i!= 0){
			((LinearLayout.LayoutParams)layout.getLayoutParams()).setMargins(pixelMargin, pixelMargin, pixelMargin, pixelMargin);
		}

		//SetImage
		LMBImageLoader.getInstance().displayImage("file://"+getPath(i), img);

		final int finalI = i;
		if(i == 0){
			img.setOnTouchListener(new OnPictureToModify());
		} else {
			img.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					switchImgWithBigContainer(finalI);
				}
			});
		}

		img.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				YesNoPopup popup = new YesNoPopup(EditArticle.this, CommonsCore.getResourceString(R.string.delete_picture));
				popup.setOnValidateListener(new YesNoPopup.OnPopupValidatedListener() {
					@Override
					public void onPopupValidated(boolean yes) {
						if(yes){
							deletePhoto(finalI);
							articleEdited = true;
						}
					}
				});
				popup.show();
				return true;
			}
		});

		return img;
	}

	/**
	 * Removes photo i. The file is deleted from disk and, if the path belongs to a stored photo,
	 * its database row is deleted and a DELETE event is queued for LMB profiles; only the first
	 * match is handled. The pair is then dropped and the strip redrawn, so later indices shift
	 * down by one.
	 */
	private void deletePhoto(int i){
		File fi = new File(getPath(i));
		if(fi.exists())
			fi.delete();
		//If it's an old picture, we have to delete it
		articleEdited = true;
		RoverCashProfile profile = RoverCashConfig.Profiles.getActiveProfile();
		for(LMBArticlePhoto photo : photosListe){
			if(
					photo.generateFullSizePhotoPath(profile).
							matches(photosPath.get(i).first)){
				LMBQueryExecutor.deleteInActiveDatabase(photo);
				if(profile instanceof LMBProfile) {
					LMBEvent event = new LMBEvent(LMBEvent.Type.DELETE, (LMBProfile) profile, photo);
					MetaFront.queueSaveOperation(event);
				}
				break;
			}
		}
		photosPath.remove(i);

		displayImages();
	}

	/**
	 * Inflates an add-picture tile with 10dp margins whose touch opens a two-entry menu: camera
	 * capture or gallery pick. Both paths end in onActivityResult, which adds the new photo as the
	 * main picture.
	 */
	private LinearLayout requestNoImageLayout(ViewGroup root){
		LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(R.layout.component_add_picture, root, false);
		int pixelMargin = (int) DisplayUtils.convertDpToPixel(10, this);
		((LinearLayout.LayoutParams)layout.getLayoutParams()).setMargins(pixelMargin, pixelMargin, pixelMargin, pixelMargin);
		ImageView img = (ImageView) layout.findViewById(R.id.image);
		img.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if ((event.getAction() & MotionEvent.ACTION_MASK & MotionEvent.ACTION_UP) == MotionEvent.ACTION_UP) {

					TrackingPopupLine addPicture = new TrackingPopupLine(CommonsCore.getResourceString(R.string.take_picture), getResources().getDrawable(R.drawable.icone_take_photo_white), new TrackingPopupLink() {
						@Override
						public void onClick() {
							takePicture();
						}
					});

					TrackingPopupLine addPictureFromGallery = new TrackingPopupLine(CommonsCore.getResourceString(R.string.add_from_gallery), getResources().getDrawable(R.drawable.add_from_gallery), new TrackingPopupLink() {
						@Override
						public void onClick() {
							Intent galleryIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
							startActivityForResult(galleryIntent, RESULT_LOAD_IMAGE);
						}
					});

					ArrayList<TrackingPopupLine> actionLine = new ArrayList<TrackingPopupLine>();
					actionLine.add(addPicture);
					actionLine.add(addPictureFromGallery);

					TrackingPopup popup = new TrackingPopup(actionLine);

					popup.alertDialogAt(EditArticle.this, (int) event.getRawX(), (int) event.getRawY());

				}
				return true;
			}

		});

		return layout;
	}

	/**
	 * The camera writes its image to a freshly generated path in mediaStorageDir, passed as
	 * EXTRA_OUTPUT. The capture is started only if some activity can handle it, but the path
	 * counter advances either way.
	 */
	private void takePicture(){
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, getPhotoFileUri(generatePath()));
		// Ensure that there's a camera activity to handle the intent
		if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
			startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
		}
	}

	private void pictureRotation(int angle){
		Bitmap btp = LMBImageLoader.getInstance().loadImageSync("file://"+getPath(0));
		Matrix mat = new Matrix();
		mat.setRotate(angle);
		btp = Bitmap.createBitmap(btp, 0, 0, btp.getWidth(), btp.getHeight(), mat, true);
		//Saving picture
		File file = new File(getPath(0));
		if (file.exists()) 
			file.delete();
		FileOutputStream fOut;
		try {
			fOut = new FileOutputStream(getPath(0));
			btp.compress(Bitmap.CompressFormat.PNG, 100, fOut);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			MessagePopup popup = new MessagePopup(this, CommonsCore.getResourceString(R.string.error_ocur));
			popup.show();
		}
		displayImages();
	}

	private void performCrop(){
		Uri picUri = getPhotoFileUri(getPath(0));
		try {
			Intent cropIntent = new Intent("com.android.camera.action.CROP");
			cropIntent.setDataAndType(picUri, "image/*");
			cropIntent.putExtra("aspectX", 1);
			cropIntent.putExtra("aspectY", 1);
			cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, getPhotoFileUri(generatePath()));

			startActivityForResult(cropIntent, REQUEST_IMAGE_CROP); //la photo son attribut path est etendu (photo_0.png=>photo_1.png)
		} catch(ActivityNotFoundException e){
			MessagePopup popup = new MessagePopup(this, CommonsCore.getResourceString(R.string.error_no_crop_avaiable));
			popup.show();
		}
	}

	/**
	 * Swaps entry i with entry 0 and redraws; for example [A,B,C] with i=2 becomes [C,B,A].
	 */
	private void switchImgWithBigContainer(int i) {
		Pair<String, Boolean> layout = photosPath.get(i);
		photosPath.set(i, photosPath.get(0));
		photosPath.set(0, layout);
		displayImages();
	}

	/**
	 * Leaving with changes asks whether to save. Yes goes through validateArticle, so a failed
	 * check keeps the activity open; No discards new photo files and returns RESULT_ABORTED.
	 * Without changes it exits the same way as No.
	 */
	@Override
	public void onBackPressed() {
		if(isDifferentArticle(articleBeforeEdition, articleAfterEdition, articleEdited)){
			YesNoPopup popup= new YesNoPopup(this, CommonsCore.getResourceString(R.string.leave_edition_article));
			popup.setYesButtonText(CommonsCore.getResourceString(R.string.yes));
			popup.setNoButtonText(CommonsCore.getResourceString(R.string.no));
			popup.setOnValidateListener(new YesNoPopup.OnPopupValidatedListener() {
				@TargetApi(Build.VERSION_CODES.ECLAIR)
				@Override
				public void onPopupValidated(boolean yes) {
					if(yes){
						validateArticle(true);
					} else {
						exitWithoutSaving();
					}
				}
			});
			popup.show();
		} else {
			//Delete all not saved images
			exitWithoutSaving();
		}
	}


	/**
	 * Saves in the background on the shared RoverCash executor. onPreExecute runs on the UI
	 * thread, so it can read the widgets into the article and remove the save listener to block a
	 * second submit. doInBackground saves the model and then attaches the new photos.
	 * onPostExecute restores the button, queues an UPDATE event for LMB profiles, and returns
	 * RESULT_EDITED with the article.
	 */
	private void updateArticle(){
		new AsyncTask<Void, Void, Void>(){

			@Override
			protected void onPreExecute() {
				save.setText(CommonsCore.getResourceString(R.string.saving));
				save.setOnClickListener(null);
				updateArticleParams(article);
			}

			@Override
			protected Void doInBackground(Void... params) {
				try {
					// A saving exception is only printed; onPostExecute still runs and still
					// reports the article as edited.
					ModelSaver.save(article);
				} catch (LMBSavingException e) {
					e.printStackTrace();
				}

				// Only photos flagged new are attached here; existing photos are already linked to
				// the article.
				for(Pair<String, Boolean> pair : photosPath)
					if(pair.second){
						article.addPhoto("file://" + pair.first);
					}
				return null;
			}

			@Override
			protected void onCancelled() {
				save.setText(CommonsCore.getResourceString(R.string.save));
				save.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						validateArticle(true);
					}
				});
			}

			@Override
			protected void onPostExecute(Void aVoid) {
				save.setText(CommonsCore.getResourceString(R.string.save));
				save.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						validateArticle(true);
					}
				});

				// Each photo's image data is cleared before the article is queued in the event and
				// parcelled into the result intent.
				for(LMBArticlePhoto photo : article.getArticlePhotos()){
					photo.setData("image", null);
				}

				RoverCashProfile profile = RoverCashConfig.Profiles.getActiveProfile();
				if(profile instanceof LMBProfile) {
					LMBEvent event = new LMBEvent(LMBEvent.Type.UPDATE, (LMBProfile) profile, article);
					MetaFront.queueSaveOperation(event);
				}

				setResult(RESULT_EDITED, getIntent().putExtra(RESULT_EXTRA_ARTICLE, article));
				finish();
				overridePendingTransition(R.anim.fade_enter, R.anim.fade_exit);


			}
		}.executeOnExecutor(CommonsCore.ROVERCASH_EXECUTOR);
	}

	/**
	 * Writes form values into the given article. A blank barcode leaves the stored one unchanged.
	 * Category and brand store -1 when the selected row is not a model object. The tax is upserted
	 * only when the spinner is off the no-tax row. must_be_edited is stored as 1/0 and
	 * gestion_stock as a boolean.
	 */
	private void updateArticleParams(LMBArticle article){
		String refIn = refInterne.getText().toString();
		article.setData("reference1", refIn);

		if (!isEmpty(codeBarreTV))
			article.setData("code_barre1", codeBarreTV.getText().toString());

		String puHT = prixHT.getText().toString();
		article.setData("pu_ht", puHT);

		String puTTC = prixTTC.getText().toString();
		article.setData("pu_ttc", puTTC);

		String nomAr = nomArticle.getText().toString();
		article.setData("lib", nomAr);

		String descr = description.getText().toString();
		article.setData("description", descr);

		Object selectedCateg = categorie.getSelectedItem();
		if (selectedCateg instanceof LMBCategArticle) {
			article.setData("id_catalogue_categorie", ((LMBCategArticle) selectedCateg).getKeyValue());

		} else {
			article.setData("id_catalogue_categorie", -1);
		}

		if (brandSpinner.getSelectedItem() instanceof LMBConstructeur) {
			article.setData("id_marque", ((LMBConstructeur) brandSpinner.getSelectedItem()).getKeyValue());
		} else {
			article.setData("id_marque", -1);
		}

		if (tva.getSelectedItemId() != 0) {
			LMTaxe taxe = (LMTaxe) tva.getSelectedItem();
			article.upsertTVA(taxe);
		}

		article.setData("must_be_edited", mustBeEdited.isChecked() ? 1 : 0);
		article.setData("gestion_stock", gestionStock.isChecked());
	}

	/**
	 * Fills article2 from the form and reports a change if the incoming flag is set or any non-tax
	 * field differs as a string from article1. The tax list keys are handled in their own branch
	 * and skip the generic comparison through continue. Example: renaming the article makes "lib"
	 * differ and returns true even when no photo changed.
	 */
	private boolean isDifferentArticle(LMBArticle article1, LMBArticle article2, Boolean articleEdited) {
		updateArticleParams(article2);
		for(String key : article1.getDBModel()){
			switch(key){
				case "liste_taxes_vente":
				case "liste_taxes_achat":
					List<LMTaxe> taxesArticleBeforeEdition = new ArrayList<>();
					taxesArticleBeforeEdition.addAll(LMTaxe.fromString(article1.getDataAsString(key)));
					List<LMTaxe> taxesArticleAfterEdition = new ArrayList<>();
					taxesArticleAfterEdition.addAll(LMTaxe.fromString(article1.getDataAsString(key)));

					for (int i = 0; i < taxesArticleAfterEdition.size(); i++) {
						articleEdited = articleEdited | !(taxesArticleBeforeEdition.get(i).isSameAs(taxesArticleAfterEdition.get(i)));
					}
					continue;
				default:
					break;
			}
			articleEdited = articleEdited | !article1.getDataAsString(key).equals(article2.getDataAsString(key));

		}
		return articleEdited;
	}

	/**
	 * Deletes only files flagged new, meaning camera shots and gallery copies from this session;
	 * photo files that belonged to the article stay on disk.
	 */
	private void exitWithoutSaving(){
		for(int i = 0; i<photosPath.size(); i++){
			if(isNew(i)){
				File fi = new File(getPath(i));
				if(fi.exists())
					fi.delete();
			}
		}

		setResult(RESULT_ABORTED, getIntent());
		finish();
		overridePendingTransition(R.anim.fade_enter, R.anim.fade_exit);
	}

	private void savePhotosPast(){
		List<LMBArticlePhoto> oldArticlePhotos = article.getArticlePhotos();
		RoverCashProfile profile = RoverCashConfig.Profiles.getActiveProfile();

		for(LMBArticlePhoto articlePhoto : oldArticlePhotos){
			LMBQueryExecutor.deleteInActiveDatabase(articlePhoto);
			if(profile instanceof LMBProfile) {
				LMBEvent event = new LMBEvent(LMBEvent.Type.DELETE, (LMBProfile) profile, articlePhoto);
				MetaFront.queueSaveOperation(event);
			}
		}

		for(File file : filesToDelete){
			if(file.exists())
				file.delete();
		}

		article.getArticlePhotos().clear();

		for(int i = 0; i<photosPath.size(); i++){
			article.addPhoto(getPath(i));
		}
	}

	/**
	 * Builds the next file path in mediaStorageDir; for example with cpt 0 it returns
	 * .../photo_0.png, remembers it in lastPath and leaves cpt at 1.
	 */
	private String generatePath(){
		String path = photoFileName+cpt+photoEndName;
		lastPath = mediaStorageDir.getPath() + File.separator + path;
		cpt++;
		return lastPath;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Any returned activity, even a cancelled one, marks the article as edited, so backing out
		// afterwards still prompts.
		articleEdited = true;
		if (requestCode == SCAN_REQUEST_CODE) {
			if (resultCode == RESULT_OK) {
				articleEdited = true;
				// The scanner returns its text under SCAN_RESULT; a null value leaves the barcode
				// field unchanged.
				String contents = data.getStringExtra("SCAN_RESULT");
				if (contents != null)
					codeBarreTV.setText(contents);
			}
		} else if (requestCode == RESULT_LOAD_IMAGE && resultCode == RESULT_OK) {
			if (data != null) {
				Uri selectedImage = data.getData();
				loadImageFromGallery(selectedImage);
			}
		} else if (requestCode == REQUEST_IMAGE_CROP) {
			// Crop results are not handled
		} else if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK) {
			articleEdited = true;
			// The capture intent returns no path because the image was written to EXTRA_OUTPUT, so
			// the path is rebuilt from lastPath, set by the generatePath call in takePicture.
			Uri takenPhotoUri = getPhotoFileUri(lastPath);
			// by this point we have the camera photo on disk
			String path = takenPhotoUri.getPath();
			addPair(path, true);
			// The new photo is appended last and swapped into slot 0 so it becomes the main
			// picture; the former main photo takes its place at the end.
			switchImgWithBigContainer(photosPath.size()-1); // Put the last image as main in the big container
			displayImages();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Resolves the picked gallery item to a file path through the MediaStore DATA column, decodes
	 * it and rewrites it as a full-quality PNG at a generated path. The photo therefore lives in a
	 * file this activity owns, flagged new, and exitWithoutSaving can delete it. On a write error
	 * it shows a message and the strip is redrawn unchanged.
	 */
	private void loadImageFromGallery(Uri uri){
		String[] filePathColumn = { MediaStore.Images.Media.DATA };

		Cursor cursor = this.getContentResolver().query(uri, filePathColumn, null, null, null);
		cursor.moveToFirst();

		int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
		String imgDecodableString = cursor.getString(columnIndex);
		cursor.close();

		Bitmap btp = BitmapFactory.decodeFile(imgDecodableString);
		String imgName = generatePath();

		File fi = new File(imgName);
		if(fi.exists())
			fi.delete();
		FileOutputStream fOut;

		try {
			fOut = new FileOutputStream(imgName);
			btp.compress(Bitmap.CompressFormat.PNG, 100, fOut);
			addPair(imgName, true);
			switchImgWithBigContainer(photosPath.size()-1);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			MessagePopup popup = new MessagePopup(this, CommonsCore.getResourceString(R.string.error_ocur));
			popup.show();
		}

		displayImages();
	}

	public Uri getPhotoFileUri(String fileName) {
		return Uri.fromFile(new File(fileName));
	}

	//--------------
	//--- UTILS ---|
	//--------------

	private static boolean isEmpty(EditText t) {
		// Null widgets and text made only of whitespace both count as empty.
		return t == null ? true : StringUtils.isBlank(t.getText().toString());
	}

	/**
	 * True as soon as any one of the given fields is empty; an empty argument list returns false.
	 */
	private static boolean isEmpty(EditText... t) {
		for (int i = 0; i < t.length; i++) {
			if (isEmpty(t[i])) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Derives HT from TTC. Empty TTC gives "0.00". Tax position 0 (no tax) copies TTC unchanged.
	 * Otherwise Maths.getHTOf applies the selected tax and the result is rounded half-up to 2
	 * decimals, so 10.004 shows 10.00 and 10.005 shows 10.01. Text that is not a valid decimal
	 * also gives "0.00".
	 */
	private void calculatePrixHT(){
		String ttc = prixTTC.getText().toString();
		if(isEmpty(prixTTC)){
			prixHT.setText("0.00");
		} else if(tva.getSelectedItemPosition() == 0) {
			prixHT.setText(ttc);
		} else {
			BigDecimal pu_ttc;
			try {
				pu_ttc = new BigDecimal(ttc);
				LMTaxe taxe = (LMTaxe) tva.getSelectedItem();
				prixHT.setText(Maths.getHTOf(pu_ttc, taxe).setScale(2, RoundingMode.HALF_UP).toPlainString());
			} catch (NumberFormatException ignore) {
				prixHT.setText("0.00");
			}

		}

	}

	/**
	 * Requires name, HT and TTC to be non-blank and a category other than the prompt row at
	 * position 0. On the first failure it shows the matching message and returns false.
	 */
	private boolean allFieldsHaveBeenKeyed(){
		if(isEmpty(nomArticle, prixHT, prixTTC)){
			MessagePopup popup=new MessagePopup(this, CommonsCore.getResourceString(R.string.champs_empty));
			popup.show();
			return false;
		}
		else if(categorie.getSelectedItemPosition() == 0){
			MessagePopup popup=new MessagePopup(this, CommonsCore.getResourceString(R.string.no_categ));
			popup.show();
			return false;
		}
		return true;
	}

	/**
	 * Two-phase validation. With checkBarcode true and a non-blank barcode, it looks up other
	 * articles (any id but this one) using the barcode in either barcode column. A hit shows the
	 * owner's name and stops; no hit re-enters with checkBarcode false. That pass, or a blank
	 * barcode, goes straight to the field checks and then to updateArticle.
	 */
	private void validateArticle(boolean checkBarcode) {

		String barcode = codeBarreTV.getText().toString();
		if (StringUtils.isNotBlank(barcode) && checkBarcode) {
			// Escape quotes so the barcode stays inside the SQL string literal
			String escapedBarcode = barcode.replace("'", "''");
			MetaFront.<LMBArticle>getListOf(new LMBRequestOneCallback<LMBArticle>() {
				@Override
				public void onNothingFound() {
					validateArticle(false);
				}

				@Override
				public void callback(LMBArticle result) {
					MessagePopup popup = new MessagePopup(EditArticle.this, CommonsCore.getResourceString(R.string.barcode_already_used) + " " + result.getDataAsString("lib") + ".");
					popup.show();
				}
			}, LMBArticle.class, "(articles.code_barre1='" + escapedBarcode + "' OR articles.code_barre2='" + escapedBarcode + "') AND articles.id_article<>" + article.getKeyValue());
		} else {
			if (allFieldsHaveBeenKeyed()) {
				updateArticle();
			}
		}
	}

	/**
	 * Starts the ZXing scan intent, restricted to this app's own package so the in-app scanner
	 * handles it; the text comes back in onActivityResult under SCAN_REQUEST_CODE.
	 */
	private View.OnClickListener cameraListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			Intent intentScan = new Intent("com.google.zxing.client.android.SCAN");
			intentScan.setPackage(CommonsCore.getApplicationPackageName());
			intentScan.addCategory(Intent.CATEGORY_DEFAULT);
			intentScan.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intentScan.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			startActivityForResult(intentScan, SCAN_REQUEST_CODE);
		}
	};

	/**
	 * Creates an active top-level category from the typed name, with no parent, depth 0 and -1
	 * tree and order values, saves it directly, makes it the selected category and reloads the
	 * category spinner.
	 */
	private View.OnClickListener addCategListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			InputPopup popup = new InputPopup(EditArticle.this, CommonsCore.getResourceString(R.string.add_categ));
			popup.setForceInput(true);
			popup.setLargeInput(true);
			popup.setInputType(InputType.TYPE_CLASS_TEXT);
			popup.setOnValidateListener(new InputPopup.OnInputPopupValidatedListener() {
				@Override
				public void onValidated(String input) {
					LMBCategArticle categArticle = new LMBCategArticle();
					categArticle.setData("lib", input);
					categArticle.setData("parent_id_catalogue_categorie", -1);
					categArticle.setData("arbre_droit", -1);
					categArticle.setData("arbre_gauche", -1);
					categArticle.setData("ordre_general", -1);
					categArticle.setData("profondeur", 0);
					categArticle.setData("actif", true);
					LMBQueryExecutor.saveInActiveDatabase(categArticle);
					selectedCateg = categArticle;
					initSpinnerCategories();
					initCategPrompt(categArticle);
				}
			});
			popup.show();
		}
	};

	/**
	 * Creates an active brand from the typed name, saves it directly and reloads the brand
	 * spinner, which reselects the article's stored brand, not the new one.
	 */
	private View.OnClickListener addBrandListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			InputPopup popup = new InputPopup(EditArticle.this, CommonsCore.getResourceString(R.string.add_brand));
			popup.setForceInput(true);
			popup.setLargeInput(true);
			popup.setInputType(InputType.TYPE_CLASS_TEXT);
			popup.setOnValidateListener(new InputPopup.OnInputPopupValidatedListener() {
				@Override
				public void onValidated(String input) {
					LMBConstructeur brand = new LMBConstructeur();
					brand.setData("lib_marque", input);
					brand.setData("actif", true);
					LMBQueryExecutor.saveInActiveDatabase(brand);
					initSpinnerMarques();
				}
			});
			popup.show();
		}
	};

	/**
	 * Menu for the main picture, opened when the finger lifts. Zoom opens ZoomInZoomOut with the
	 * slot 0 path under "path_to_image". Delete confirms and then removes slot 0, so the next
	 * photo becomes the main one.
	 */
	private class OnPictureToModify implements View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (MotionEvent.ACTION_UP == event.getAction()) { // when the touch is released

				TrackingPopupLine zoomIn = new TrackingPopupLine(CommonsCore.getResourceString(R.string.zoom_in), getResources().getDrawable(R.drawable.zoom_white), new TrackingPopupLink() {
					@Override
					public void onClick() {
						Intent intent = new Intent(EditArticle.this, ZoomInZoomOut.class);
						Bundle bundle = new Bundle();
						bundle.putString("path_to_image", getPath(0));
						intent.putExtras(bundle);
						startActivity(intent);
					}
				});

				TrackingPopupLine delete = new TrackingPopupLine(CommonsCore.getResourceString(R.string.delete_picture1), getResources().getDrawable(R.drawable.cross), new TrackingPopupLink() {
					@Override
					public void onClick() {
						YesNoPopup popup = new YesNoPopup(EditArticle.this, CommonsCore.getResourceString(R.string.delete_picture));
						popup.setOnValidateListener(new YesNoPopup.OnPopupValidatedListener() {
							@Override
							public void onPopupValidated(boolean yes) {
								if(yes){
									deletePhoto(0);
								}
							}
						});
						popup.show();
					}
				});

				ArrayList<TrackingPopupLine> actionLine = new ArrayList<>();
				actionLine.add(zoomIn);
				actionLine.add(delete);

				TrackingPopup popup = new TrackingPopup(actionLine);

				// Anchored at 80% of the raw touch X, like the article menu, so it opens left of
				// the finger.
				popup.alertDialogAt(EditArticle.this, (int) (event.getRawX()*0.8f), (int) event.getRawY());

			}

			return true;
		}
	}

	public void initAngleList(){
		angles = new ArrayList<>();
		angles.add(new Selectable() {
			@Override
			public long getId() {
				return 90;
			}

			@Override
			public String getLabel() {
				return "90";
			}
		});
		angles.add(new Selectable() {
			@Override
			public long getId() {
				return 180;
			}

			@Override
			public String getLabel() {
				return "180";
			}
		});
		angles.add(new Selectable() {
			@Override
			public long getId() {
				return 270;
			}

			@Override
			public String getLabel() {
				return "270";
			}
		});
	}

}
