/*
 * Edits an existing article whose id arrives in the launching intent. getContentLayout inflates
 * the form, copies the article's stored fields into it, fills the VAT spinner, and loads the brand
 * and category spinners through asynchronous MetaFront callbacks that then select the article's
 * current values. Typing a tax-inclusive price or changing the VAT recomputes the pre-tax price.
 * Saving first checks that no other article uses the entered barcode, then requires a name, both
 * prices and a category, and then writes the form back into the article on a background executor
 * before finishing with RESULT_EDITED. Camera captures are written into a folder under the app's
 * pictures directory and tracked in photosPath, flagged as new until they are saved with the
 * article or deleted on back.
 */
package fr.zalritia.rovercash.smartphone.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.RoverCashLicense;
import fr.zalritia.core.animation.ToggleButtonAnimation;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.database.LMBQueryExecutor;
import fr.zalritia.core.database.MetaFront;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.database.callback.LMBRequestListCallback;
import fr.zalritia.core.database.callback.LMBRequestOneCallback;
import fr.zalritia.core.database.query.LMBSimpleSelectById;
import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.images.LMBImageLoader;
import fr.zalritia.core.internal.RoverCashMessageService;
import fr.zalritia.core.model.LMBArticle;
import fr.zalritia.core.model.LMBArticlePhoto;
import fr.zalritia.core.model.LMBEvent;
import fr.zalritia.core.model.LMBTaxe;
import fr.zalritia.core.model.MetaFilter.LMBCategArticle;
import fr.zalritia.core.model.MetaFilter.LMBConstructeur;
import fr.zalritia.core.ui.spinners.LMBPhoneSpinnerAdapter;
import fr.zalritia.datas.LMBLog;
import fr.zalritia.datas.compta.Maths;
import fr.zalritia.datas.model.LMTaxe;
import fr.zalritia.datas.profile.LMBProfile;
import fr.zalritia.datas.profile.RoverCashProfile;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.smartphone.ui.popup.PhoneInputPopup;
import fr.zalritia.rovercash.smartphone.ui.popup.PhoneMessagePopup;
import fr.zalritia.rovercash.smartphone.ui.popup.PhoneYesNoPopup;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class PEditarticleActivity extends LMBPhoneActivity {

    /**
     * Result codes for the caller. Only RESULT_EDITED is set in this class, by updateArticle after
     * a save.
     */
    public static final int RESULT_EDITED = 100;
    public static final int RESULT_DELETED = 144;
    public static final int RESULT_ABORTED = 122;
    public static final int RESULT_ARTICLE_CREATED = 47;
    /**
     * Intent extra key under which the caller passes the article id as a long. getContentLayout
     * reads it to load the article.
     */
    public static final String ARTICLE = "article";
    /**
     * Extra key under which the saved article is placed in the result intent.
     */
    public static final String RESULT_EXTRA_ARTICLE = "result_extra_article";
    private final String TAG = getClass().getSimpleName();

    /**
     * Request code of the camera capture intent, matched in onActivityResult.
     */
    private static final int REQUEST_IMAGE_CAPTURE = 1;

    /**
     * Sub-folder under the app's external pictures directory. The two constants below are the
     * prefix and suffix that generatePath joins around cpt, so cpt 2 gives photo_2.png.
     */
    public final String APP_TAG = "RoverCash_tmp";
    public final String photoFileName = "photo_";
    public final String photoEndName = ".png";
    /**
     * Folder where captured photos are written. It is built in getContentLayout, so
     * getPhotoFileUri depends on that having run first.
     */
    private File mediaStorageDirectory;
    private ScrollView mainLayout;

    private EditText priceTTC, priceHT, refInterne, nameArticle, description, barCodeDigits;
    private Spinner spinnerCategorie, spinnerBrand, spinnerTva;
    private ToggleButtonAnimation toggleButtonArticleDivers, toggleButtonGestionStock;
    private TextView gererStock;
    private ImageView addCategorie, addBrand, barCodeView;
    private View.OnClickListener OnClickEditArticle, OnClickAddCateg, OnClickAddBrand;

    private LinearLayout imagesContainer;
    private LayoutInflater inflater;
    private LinearLayout infosLayout;


    /**
     * One entry per thumbnail: the file path, and true for a new capture not yet attached to the
     * article or false for a stored photo's miniature. Entry i matches thumbnail i in
     * imagesContainer, which isNew, getPath and deletePhoto rely on.
     */
    private List<Pair<String, Boolean>> photosPath;
    /**
     * Items as loaded for the spinners. Each adapter puts a placeholder at position 0, so array
     * item i sits at spinner position i + 1, as initCategPrompt assumes.
     */
    private Object[] categList, brandList;
    /**
     * article is the record that is edited and saved. The two others each receive a string copy of
     * every model field in getContentLayout.
     */
    private LMBArticle article, articleAfterEdition, articleBeforeEdition;
    /**
     * Set to true when a photo is taken or deleted, and false after loading.
     */
    private Boolean articleEdited;
    private LMBCategArticle selectedCateg;
    /**
     * Photo records of the article, appended to each time initListPhotos runs. deletePhoto
     * searches it for the record behind a miniature path.
     */
    private List<LMBArticlePhoto> photosListe;
    /**
     * Path of the most recent capture. initListPhotos appends it as the new entry of photosPath
     * each time the list is rebuilt.
     */
    private String pathNewPhoto;

    /**
     * Counter that generatePath appends to file names. It starts at 0 for each activity instance.
     */
    private int cpt = 0;

    /**
     * Creates the three click listeners. The save listener is handed to the footer, and the two
     * add listeners are attached in initListeners.
     */
    public PEditarticleActivity() {
        OnClickEditArticle = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateArticle(true);
            }
        };
        // Asks for a label and saves it as an active category with depth 0 and -1 for the parent,
        // tree bounds and general order. It then reloads the category spinner.
        OnClickAddCateg = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String messageCateg = CommonsCore.getResourceString(R.string.p_saisir_categorie);
                PhoneInputPopup addCategPopup = new PhoneInputPopup(PEditarticleActivity.this, messageCateg);
                addCategPopup.setOnValidateListener(new PhoneInputPopup.OnInputPopupValidatedListener() {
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
                        // The reload is requested after the save call, so the refreshed list can
                        // contain the new category.
                        LMBQueryExecutor.saveInActiveDatabase(categArticle);
                        initCategSpinner();
                    }
                });
                addCategPopup.show();
            }
        };
        // Same flow for brands: the entered label becomes an active brand, and the brand spinner
        // is reloaded after the save call.
        OnClickAddBrand = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String messageBrand = CommonsCore.getResourceString(R.string.p_saisir_marque);
                PhoneInputPopup addBrandPopup = new PhoneInputPopup(PEditarticleActivity.this, messageBrand);
                addBrandPopup.setOnValidateListener(new PhoneInputPopup.OnInputPopupValidatedListener() {
                    @Override
                    public void onValidated(String input) {
                        LMBConstructeur brand = new LMBConstructeur();
                        brand.setData("lib_marque", input);
                        brand.setData("actif", true);
                        LMBQueryExecutor.saveInActiveDatabase(brand);
                        initBrandSpinner();
                    }
                });
                addBrandPopup.show();
            }
        };
    }


    /**
     * Builds the screen. It binds the views, loads the article, prepares the photo folder, then
     * fills fields and spinners and attaches listeners, returning mainLayout as the content.
     */
    @Override
    protected View getContentLayout(LayoutInflater inflater, ViewGroup container) {
        this.inflater = inflater;
        mainLayout = (ScrollView) inflater.inflate(R.layout.p_create_fiche_article, container, false);
        infosLayout = (LinearLayout) mainLayout.findViewById(R.id.p_create_infos_article_layout);
        spinnerCategorie = (Spinner) mainLayout.findViewById(R.id.spinner_categorie);
        spinnerBrand = (Spinner) mainLayout.findViewById(R.id.spinner_marque);
        spinnerTva = (Spinner) mainLayout.findViewById(R.id.spinner_tva);
        addCategorie = (ImageView) mainLayout.findViewById(R.id.p_add_categorie);
        addBrand = (ImageView) mainLayout.findViewById(R.id.p_add_brand);
        toggleButtonArticleDivers = (ToggleButtonAnimation) mainLayout.findViewById(R.id.toggle_article_divers);
        toggleButtonGestionStock = (ToggleButtonAnimation) mainLayout.findViewById(R.id.toggle_gestion_stock);
        barCodeView = (ImageView) mainLayout.findViewById(R.id.cameraBarreCode);

        refInterne = (EditText) mainLayout.findViewById(R.id.p_ref_interne);
        nameArticle = (EditText) mainLayout.findViewById(R.id.p_name_article);
        priceTTC = (EditText) mainLayout.findViewById(R.id.p_price_ttc);
        priceHT = (EditText) mainLayout.findViewById(R.id.p_price_ht);
        barCodeDigits = (EditText) mainLayout.findViewById(R.id.p_bar_code_digits);
        imagesContainer = (LinearLayout) mainLayout.findViewById(R.id.p_article_image_container);
        description = (EditText) mainLayout.findViewById(R.id.p_description_article);
        gererStock = (TextView) mainLayout.findViewById(R.id.p_gerer_stock);

        // Evaluated once, from the toggle's state before initArticleInfos sets it from the
        // article's gestion_stock flag.
        if (toggleButtonGestionStock.isToggled()) {
            gererStock.setVisibility(View.GONE);
        } else {
            gererStock.setVisibility(View.VISIBLE);
        }

        //on active le clic sur le scan de barcode
        barCodeView.setOnClickListener(cameraListener);

        TextView priceTTCLib = (TextView) mainLayout.findViewById(R.id.p_price_ttc_lib);
        // Each price label is its resource text followed by the currency text from LMBPriceDisplay
        // in parentheses.
        priceTTCLib.setText(CommonsCore.getResourceString(R.string.pu_ttc) + " (" + LMBPriceDisplay.getDisplayableTextDevise() + ")");
        TextView priceHTLib = (TextView) mainLayout.findViewById(R.id.p_price_ht_lib);
        priceHTLib.setText(CommonsCore.getResourceString(R.string.pu_ht) + " (" + LMBPriceDisplay.getDisplayableTextDevise() + ")");

        setHeaderOnBackArrow();
        hideHeaderImgRight();

        //récupération de l'article
        long idArticle = getIntent().getExtras().getLong(ARTICLE);
        // Loaded synchronously through UIFront. getExtras() must return non-null, so the caller
        // has to supply the ARTICLE extra.
        article = (LMBArticle) UIFront.getById(new LMBSimpleSelectById(LMBArticle.class, idArticle));
        photosListe = new ArrayList<>();
        photosPath = new ArrayList<>(0);
        articleBeforeEdition = new LMBArticle();
        articleAfterEdition = new LMBArticle();

        //on récupère les infos de l'article
        for (String key : article.getDBModel()) {
            // Each field name of the article's model is copied, as a string, into both snapshots.
            articleBeforeEdition.setData(key, article.getDataAsString(key));
            articleAfterEdition.setData(key, article.getDataAsString(key));
        }
        articleEdited = false;
        // The add-category and add-brand buttons stay visible only when the current license's lite
        // check returns true.
        if (!RoverCashLicense.getCurrentLicense().isRoverCashLite()) {
            addBrand.setVisibility(View.GONE);
            addCategorie.setVisibility(View.GONE);
        }
        setActivityTitle(CommonsCore.getResourceString(R.string.p_edit_article));
        // An existing entry at this path is passed to delete() before mkdirs() creates the folder.
        mediaStorageDirectory = new File(getApplicationContext().getExternalFilesDir(
                Environment.DIRECTORY_PICTURES)
                , APP_TAG);
        if (mediaStorageDirectory.exists()) {
            mediaStorageDirectory.delete();
        }
        mediaStorageDirectory.mkdirs();
        // displayImages(false) rebuilds photosPath from the article's stored photos, so it has to
        // run after article is loaded.
        displayImages(false);
        initFooterTextAndListener(CommonsCore.getResourceString(R.string.save), OnClickEditArticle);
        showFooter();
        // VAT is filled synchronously. The brand and category spinners fill later, when their
        // MetaFront callbacks run.
        initSpinnerTVA();
        initArticleInfos();
        initBrandSpinner();
        initCategSpinner();
        // Listeners come last, so the setText calls in initArticleInfos do not fire the price
        // watcher. The VAT spinner can still report its initial selection once laid out, which
        // recomputes HT from the loaded TTC.
        initListeners();
        return mainLayout;
    }

    /**
     * The toggles are only ever switched on here. A must_be_edited other than 1, or a false
     * gestion_stock, leaves them as they were.
     */
    private void initArticleInfos() {
        nameArticle.setText(article.getDataAsString("lib"));
        refInterne.setText(article.getDataAsString("reference1"));
        priceHT.setText(article.getDataAsString("pu_ht"));
        priceTTC.setText(article.getDataAsString("pu_ttc"));
        barCodeDigits.setText(article.getDataAsString("code_barre1"));
        description.setText(article.getDataAsString("description"));

        if (article.getDataAsInt("must_be_edited") == 1) {
            toggleButtonArticleDivers.setToggled(true);
        }
        if (article.getDataAsBoolean("gestion_stock")) {
            toggleButtonGestionStock.setToggled(true);
        }
    }

    /**
     * Méthode qui permet d'instancier le spinner de TVA, au moyen d'un tableau de LMBTaxe
     */
    public void initSpinnerTVA() {
        // locationTVA is the spinner position to select. Position 0 is the adapter's prompt and
        // tax i sits at i + 1. It is set only when a default VAT variable is configured and the
        // tax reference equals the article's. A match at i = 2 selects position 3, and with
        // several matches the last one wins.
        int locationTVA = 0;
        String defaultVAT = new MappingManager().getVariableValue(RoverCashConfig.Variables.DEFAUT_TVA);
        Object[] tvas = new Object[LMBTaxe.getTVAS().size()];
        int taille = LMBTaxe.getTVAS().size();
        LMTaxe taxeArticle = article.getTVA();
        for (int i = 0; i < taille; i++) {
            tvas[i] = LMBTaxe.getTVAS().get(i);
            LMTaxe taxe = (LMTaxe) tvas[i];
            if (StringUtils.isNotBlank(defaultVAT) && StringUtils.equals(taxeArticle.getRefTaxe(), taxe.getRefTaxe())) {
                locationTVA = (i + 1);
            }
        }
        // The adapter shows the choose-VAT prompt as its first entry, followed by the tax objects.
        SpinnerAdapter spinnerAdapter = new LMBPhoneSpinnerAdapter(CommonsCore.getResourceString(R.string.choose_tva), tvas);
        spinnerTva.setAdapter(spinnerAdapter);
        spinnerTva.setSelection(locationTVA);
    }

    private void initListeners() {

        // When stock management is toggled on, this asks for a new quantity and shows the current
        // stock1 in the label. Otherwise it shows a toast.
        gererStock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (toggleButtonGestionStock.isToggled()) {
                    String labelPopup = CommonsCore.getResourceString(R.string.p_renseigner_nouveau_stock)
                            + " (actuellement "
                            + article.getDataAsInt("stock1")
                            + ")";
                    PhoneInputPopup popup = new PhoneInputPopup(PEditarticleActivity.this, labelPopup);
                    popup.show();
                    popup.setOnValidateListener(new PhoneInputPopup.OnInputPopupValidatedListener() {
                        @Override
                        public void onValidated(String input) {
                            try {
                                // Input is parsed as a float. Non-numeric input is only logged, so
                                // stock is left unchanged. A valid value updates the stock with 1L
                                // as second argument and then posts message code 256, carrying the
                                // key cast to int as arg1, 1 as arg2 and the quantity as obj.
                                float stockValue = Float.parseFloat(input);
                                LMBArticle.updateStockOf(article, 1L, stockValue);
                                final Message msg = Message.obtain(new Handler(Looper.getMainLooper()),
                                        256,
                                        (int) article.getKeyValue(),
                                        1,
                                        stockValue);
                                RoverCashMessageService.getInstance().post(msg);
                            } catch (NumberFormatException e) {
                                LMBLog.exception("NumberFormatException", e.getMessage(), e);
                            }
                        }
                    });
                } else {
                    Toast.makeText(PEditarticleActivity.this, "Gestion des stocks non géré", Toast.LENGTH_SHORT).show();
                }
            }
        });

        addCategorie.setOnClickListener(OnClickAddCateg);
        addBrand.setOnClickListener(OnClickAddBrand);
        // Every edit of the TTC field recomputes HT. The HT field has no watcher, so typing in it
        // never changes TTC.
        priceTTC.addTextChangedListener(new TextWatcher() {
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

        // Choosing another VAT also recomputes HT from the current TTC text.
        spinnerTva.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                calculatePrixHT();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Crops the centred square. For a 400x300 source, size is 300, x is 50 and y is 0.
     */
    private Bitmap SquareBitmap(Bitmap source) {
        int size = Math.min(source.getWidth(), source.getHeight());

        int x = (source.getWidth() - size) / 2;
        int y = (source.getHeight() - size) / 2;

        return Bitmap.createBitmap(source, x, y, size, size);
    }

    /**
     * Méthode qui permet de remplir le layout contenant les photos de l'article
     */
    private void displayImages(boolean isAfterDelete) {
        // Clears the strip and adds thumbnails first, then the add-photo tiles, so thumbnail i
        // matches photosPath entry i. isAfterDelete true reuses photosPath as deletePhoto left it
        // instead of rebuilding it from the article.
        imagesContainer.removeAllViews();
        affichePhotosArticle(isAfterDelete);
        afficheListenerNewPhoto();
    }

    private void affichePhotosArticle(boolean isAfterDelete) {
        if (!isAfterDelete) {
            initListPhotos();
        }
        for (int i = 0; i < photosPath.size(); i++) {
            View layout = inflater.inflate(R.layout.p_object_image, imagesContainer, false);
            displayImageInContainer((LinearLayout) layout, i);
            addLayoutInContainer((LinearLayout) layout);
        }
    }

    /**
     * Rebuilds photosPath from each stored photo's miniature path for the active profile, flagged
     * false. Any pending capture is then added, flagged true.
     */
    private void initListPhotos() {
        photosPath = new ArrayList<>(0);
        for (LMBArticlePhoto photo : article.getArticlePhotos()) {
            String path = photo.generateMiniaturePhotoPath(RoverCashConfig.Profiles.getActiveProfile());
            photosPath.add(new Pair<>(path, false));
            photosListe.add(photo);
        }
        if (pathNewPhoto != null) {
            photosPath.add(new Pair<>(pathNewPhoto, true));
        }
    }

    /**
     * Both accessors read photosPath entry i, so i must be a valid index into the current list.
     */
    public boolean isNew(int i) {
        return photosPath.get(i).second;
    }

    public String getPath(int i) {
        return photosPath.get(i).first;
    }

    private void afficheListenerNewPhoto() {
        // Number of add-photo tiles. With fewer than 2 stored photos it is 3 minus the count, so 0
        // photos give 3 and 1 gives 2. Otherwise it is 1. A pending capture is not counted.
        int nbNewPhotos = 1;
        if (article.getArticlePhotos().size() < 2) {
            nbNewPhotos = 3 - article.getArticlePhotos().size();
        }
        for (int i = 0; i < nbNewPhotos; i++) {
            View layout = inflater.inflate(R.layout.p_component_add_picture, imagesContainer, false);
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    takePicture();
                }
            });
            addLayoutInContainer((LinearLayout) layout);
        }
    }

    private ImageView displayImageInContainer(LinearLayout layout, final int i) {
        ImageView img = (ImageView) layout.findViewById(R.id.p_image);
        LMBImageLoader.getInstance().displayImage("file://" + getPath(i), img);
        final int index = i;
        img.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                PhoneYesNoPopup popup = new PhoneYesNoPopup(PEditarticleActivity.this, CommonsCore.getResourceString(R.string.delete_picture));
                popup.setOnValidateListener(new PhoneYesNoPopup.OnPopupValidatedListener() {
                    @Override
                    public void onPopupValidated(boolean yes) {
                        if (yes) {
                            deletePhoto(index);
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
     * Permet de gérer le comportement de chaque layout disposé dans un Container.
     * Cette méthode est appelée lorsqu'un nouveau layout est ajouté au container.
     * Une fois le layout mesuré, sa largeur est alignée sur sa hauteur pour qu'il soit carré.
     */
    private void addLayoutInContainer(final LinearLayout layout) {
        // The listener fires after a layout pass, when getHeight is known. It copies the height
        // into the width and removes itself so it applies once. The removal method was renamed in
        // API 16, hence the version check.
        layout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                layout.invalidate();
                ViewGroup.LayoutParams layoutParam = layout.getLayoutParams();
                layoutParam.width = layout.getHeight();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    layout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                layout.invalidate();
                layout.requestLayout();
            }
        });
        // Adding the view and requesting layout triggers the pass that fires the listener above.
        imagesContainer.addView(layout);
        imagesContainer.invalidate();
        imagesContainer.requestLayout();
    }

    /**
     * File name of the latest capture. It is set by generatePath and read in onActivityResult to
     * locate the taken photo.
     */
    private String lastPath = "";

    /**
     * Génère un path pour enregistrer une nouvelle image prise
     */
    private String generatePath() {
        // With cpt 0 this returns photo_0.png, and the next call returns photo_1.png.
        String path = photoFileName + cpt + photoEndName;
        lastPath = path;
        cpt++;
        return path;
    }

    /**
     * Fonction qui est appelée lorsque l'on clique sur un bouton prendre une photo pour une fiche article
     */
    private void takePicture() {
        // create Intent to take a picture and return control to the calling application
        Intent takePictureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);

        // Create a File reference for future access
        Uri fileUri = getPhotoFileUri(generatePath());
        // The camera app writes the full image into this file Uri instead of returning a thumbnail
        // in the result intent.
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri); // set the image file name
        // Starts only when some activity handles ACTION_IMAGE_CAPTURE. Otherwise the click does
        // nothing, although cpt and lastPath have already advanced.
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
        }
    }

    /**
     * Méthode qui supprime une photo,
     *
     * @param i index de la photo à supprimer
     */
    private void deletePhoto(int i) {
        // Deletes the file at the entry's path, which for a stored photo is its miniature.
        File fi = new File(getPath(i));
        if (fi.exists()) {
            fi.delete();
        }
        articleEdited = true;
        RoverCashProfile profile = RoverCashConfig.Profiles.getActiveProfile();
        // Finds the first record whose miniature path matches, deletes it from the database, and
        // queues a DELETE event when the profile is an LMBProfile. A new capture has no record, so
        // only its file and entry go.
        for (LMBArticlePhoto photo : photosListe) {
            if (photo.generateMiniaturePhotoPath(profile).matches(photosPath.get(i).first)) {
                LMBQueryExecutor.deleteInActiveDatabase(photo) ;
                if( profile instanceof LMBProfile ){
                    LMBEvent event = new LMBEvent(LMBEvent.Type.DELETE, (LMBProfile) profile, photo);
                    MetaFront.queueSaveOperation(event);
                }
                break;
            }
        }
        // The entry is removed before rebuilding, so the new thumbnails' captured indices line up
        // with photosPath again.
        photosPath.remove(i);
        displayImages(true);
    }

    /**
     * Returns null. The visible title is set through setActivityTitle in getContentLayout.
     */
    @Override
    protected String getActivityTitle() {
        return null;
    }

    private void initCategSpinner() {
        // An empty result is routed into the same callback with an empty list, so the spinner
        // still gets an adapter holding only the unselect entry. getSelectedCateg runs after the
        // adapter is set, so its selection has items to match.
        MetaFront.getListOf(new LMBRequestListCallback<LMBCategArticle>() {
            @Override
            public void onNothingFound() {
                callback(new ArrayList<LMBCategArticle>(0));
            }

            @Override
            public void callback(List<LMBCategArticle> categ) {
                categList = new Object[categ.size()];
                categList = categ.toArray();
                String locationCateg = CommonsCore.getResourceString(R.string.config_block_categ);
                spinnerCategorie.setPrompt(locationCateg);
                spinnerCategorie.setAdapter(new LMBPhoneSpinnerAdapter(
                        CommonsCore.getResourceString(R.string.unselect),
                        categList));
                getSelectedCateg();
            }
        }, LMBCategArticle.class);
    }

    private void getSelectedCateg() {
        // Uses id_catalogue_categorie. When it is -1, this falls back to the comma-separated
        // id_catalogue_categories and principals, paired by position, and takes the id whose flag
        // is 1. For example, "4,9" with "0,1" gives 9. When several flags are 1 the last wins, and
        // unparsable ids are skipped.
        long id_categ = article.getDataAsLong("id_catalogue_categorie");
        if (id_categ == -1) {
            String[] categs = article.getDataAsString("id_catalogue_categories").split(",");
            String[] princs = article.getDataAsString("principals").split(",");
            for (int i = 0; i < categs.length && i < princs.length; i++) {
                if ("1".matches(princs[i])) {
                    try {
                        id_categ = Long.parseLong(categs[i]);
                    } catch (NumberFormatException e) {
                    }
                }
            }
        }

        // Nothing is selected when no id was found. Otherwise the category is fetched
        // asynchronously and selected only if it exists.
        if (id_categ != -1) {
            MetaFront.getById(new LMBRequestOneCallback<LMBCategArticle>() {
                @Override
                public void callback(LMBCategArticle result) {
                    if (result != null) {
                        selectedCateg = result;
                        initCategPrompt(selectedCateg);
                    }
                }
            }, LMBCategArticle.class, id_categ);
        }
    }

    private void initCategPrompt(LMBCategArticle categ) {
        // Compares with isSameAs and offsets by one to skip the placeholder at position 0.
        for (int i = 0; i < categList.length; i++) {
            if (categ.isSameAs((LMBCategArticle) categList[i]))
                spinnerCategorie.setSelection(i + 1);
        }
    }

    private void initBrandSpinner() {
        MetaFront.getListOf(new LMBRequestListCallback<LMBConstructeur>() {
            @Override
            public void onNothingFound() {
                callback(new ArrayList<LMBConstructeur>(0));
            }

            @Override
            public void callback(List<LMBConstructeur> brands) {
                // The reversed list is copied into brandList, which backs the adapter after the
                // no-one placeholder. retrieveArticleConstructeur then selects the article's
                // brand.
                Collections.reverse(brands);
                String brandLabel = CommonsCore.getResourceString(R.string.cata_marques);
                brandList = new Object[brands.size()];
                brandList = brands.toArray();
                spinnerBrand.setPrompt(brandLabel);

                //on trie par ordre alphabétique
                Collections.sort(brands, new Comparator<LMBConstructeur>() {
                    @Override
                    public int compare(LMBConstructeur lhs, LMBConstructeur rhs) {
                        return lhs.toString().compareTo(rhs.toString());
                    }
                });
                spinnerBrand.setPrompt(brandLabel);
                spinnerBrand.setAdapter(new LMBPhoneSpinnerAdapter(CommonsCore.getResourceString(R.string.no_one), brandList));
                retrieveArticleConstructeur();
            }
        }, LMBConstructeur.class);
    }

    private void retrieveArticleConstructeur() {

        // Fetches the brand by the article's id_marque and hands it to initMarquePrompt for
        // selection.
        MetaFront.getById(new LMBRequestOneCallback<LMBConstructeur>() {
            @Override
            public void callback(LMBConstructeur result) {
                initMarquePrompt(result);
            }
        }, LMBConstructeur.class, article.getDataAsLong("id_marque"));

    }

    private void initMarquePrompt(LMBConstructeur constructeur) {
        // Starts at position 1 to skip the placeholder and selects the item whose key equals the
        // brand's. The last match wins.
        for (int i = 1; i < spinnerBrand.getAdapter().getCount(); i++) {
            if (constructeur.getKeyValue() == ((LMBConstructeur) spinnerBrand.getItemAtPosition(i)).getKeyValue())
                spinnerBrand.setSelection(i);
        }
    }

    /**
     * Calcule le prix HT de l'article à partir du prix TTC et de la TVA sélectionné
     */
    private void calculatePrixHT() {
        // Blank TTC clears HT. When the prompt at position 0 is selected, HT is TTC unchanged.
        // Otherwise Maths.getHTOf derives HT from TTC and the tax, rounded half up to two
        // decimals, so a raw 8.335 becomes 8.34. Unparsable text such as 12,5 clears HT.
        String ttc = priceTTC.getText().toString();
        if (isEmpty(priceTTC)) {
            priceHT.setText("");
        } else {
            if (spinnerTva.getSelectedItemPosition() == 0) {
                try {
                    BigDecimal puTtc = new BigDecimal(ttc);
                    priceHT.setText(puTtc.toPlainString());
                } catch (NumberFormatException e) {
                    priceHT.setText("");
                }
            } else {
                try {
                    BigDecimal puTtc = new BigDecimal(ttc);
                    LMTaxe taxe = (LMTaxe) spinnerTva.getSelectedItem();
                    priceHT.setText(Maths.getHTOf(puTtc, taxe).setScale(2, RoundingMode.HALF_UP).toPlainString());
                } catch (NumberFormatException e) {
                    priceHT.setText("");
                }
            }
        }
    }

    /**
     * True for a null field, or for text that is empty or only whitespace.
     */
    private static boolean isEmpty(EditText t) {
        return (t == null) ? true : StringUtils.isBlank(t.getText().toString());
    }

    /**
     * True as soon as one field is empty, and false when called with no fields. Single-argument
     * calls resolve to the overload above, not to this one.
     */
    private static boolean isEmpty(EditText... t) {
        boolean anyEmpty = false;
        for (int i = 0; i < t.length; i++) {
            if (isEmpty(t[i])) {
                anyEmpty = true;
                break;
            }
        }
        return anyEmpty;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful result under this request code copies the SCAN_RESULT extra into the
        // barcode field, when present.
        if (requestCode == 49374) {
            if (resultCode == RESULT_OK) {
                String contents = data.getStringExtra("SCAN_RESULT");
                if (contents != null) {
                    barCodeDigits.setText(contents);
                }
            }
        } else if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK) {
            articleEdited = true;
            Uri takenPhotoUri = getPhotoFileUri(lastPath);
            pathNewPhoto = takenPhotoUri.getPath();
            displayImages(false);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Returns the file for a photo stored on disk given the fileName
     */
    public Uri getPhotoFileUri(String fileName) {
        // Get safe storage directory for photos
        File mediaStorageDir = new File(mediaStorageDirectory.getPath() + File.separator);

        // Return the file target for the photo based on filename
        File file = new File(mediaStorageDir.getPath() + File.separator + fileName);

        return Uri.fromFile(file);
    }

    /**
     * Copies the form into article on the UI thread in onPreExecute and writes it in the
     * background. Back on the UI thread it attaches new captures, queues an UPDATE event for an
     * LMBProfile, returns the article with RESULT_EDITED and closes with a fade.
     */
    private void updateArticle() {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {
                updateArticleParams(article);
            }

            @Override
            protected Void doInBackground(Void... params) {
                LMBQueryExecutor.updateInActiveDatabase(article, true);
                return null;
            }

            @Override
            protected void onCancelled() {
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                for (Pair<String, Boolean> pair : photosPath) {
                    if (pair.second) {
                        article.addPhoto("file://" + pair.first);
                    }
                }
                RoverCashProfile profile = RoverCashConfig.Profiles.getActiveProfile();
                if( profile instanceof LMBProfile ){
                    LMBEvent event = new LMBEvent(LMBEvent.Type.UPDATE, (LMBProfile) profile, article);
                    MetaFront.queueSaveOperation(event);
                }
                PEditarticleActivity.this.setResult(RESULT_EDITED, getIntent().putExtra(RESULT_EXTRA_ARTICLE, article));
                PEditarticleActivity.this.finish();
                overridePendingTransition(R.anim.fade_enter, R.anim.fade_exit);
            }
        };
        // Runs on CommonsCore.ROVERCASH_EXECUTOR, so the database write is kept off the UI thread.
        task.executeOnExecutor(CommonsCore.ROVERCASH_EXECUTOR);
    }

    @Override
    public void onBackPressed() {
        // Files of captures that were never saved are removed before leaving. The explicit
        // finish() follows the default back handling.
        deleteTakenPhotosFiles();
        super.onBackPressed();
        finish();
    }

    private void deleteTakenPhotosFiles() {
        // Only entries flagged new are deleted from disk. Miniatures of stored photos are left in
        // place.
        for (int i = 0; i < photosPath.size(); i++) {
            if (this.isNew(i)) {
                File fi = new File(getPath(i));
                if (fi.exists()) {
                    fi.delete();
                }
            }
        }
    }

    /**
     * The barcode is written only when not blank, so clearing the field keeps the stored value.
     * Category and brand become -1 when the placeholder is selected. VAT is upserted only when the
     * selected item id is not 0. must_be_edited is stored as 1 or 0.
     */
    private void updateArticleParams(LMBArticle article) {
        String refIn = refInterne.getText().toString();
        article.setData("reference1", refIn);

        if (!isEmpty(barCodeDigits)) {
            article.setData("code_barre1", barCodeDigits.getText().toString());
        }

        String puHT = priceHT.getText().toString();
        article.setData("pu_ht", puHT);

        String puTTC = priceTTC.getText().toString();
        article.setData("pu_ttc", puTTC);

        String nomAr = nameArticle.getText().toString();
        article.setData("lib", nomAr);

        String descr = description.getText().toString();
        article.setData("description", descr);

        Object selectedCateg = spinnerCategorie.getSelectedItem();
        if (selectedCateg instanceof LMBCategArticle) {
            article.setData("id_catalogue_categorie", ((LMBCategArticle) selectedCateg).getKeyValue());
        } else {
            article.setData("id_catalogue_categorie", -1);
        }
        if (spinnerBrand.getSelectedItem() instanceof LMBConstructeur) {
            article.setData("id_marque", ((LMBConstructeur) spinnerBrand.getSelectedItem()).getKeyValue());
        } else {
            article.setData("id_marque", -1);
        }

        if (spinnerTva.getSelectedItemId() != 0) {
            LMTaxe taxe = (LMTaxe) spinnerTva.getSelectedItem();
            article.upsertTVA(taxe);
        }
        article.setData("must_be_edited", toggleButtonArticleDivers.isToggled() ? 1 : 0);
        article.setData("gestion_stock", toggleButtonGestionStock.isToggled());
    }

    private void validateArticle(boolean checkBarcode) {
        String barcode = barCodeDigits.getText().toString();
        // With checkBarcode true and a non-blank barcode, this queries for another article whose
        // first or second barcode equals it, excluding this article's id. No match re-enters with
        // checkBarcode false to skip the query. A match shows a popup naming that article and
        // stops the save.
        if (StringUtils.isNotBlank(barcode) && checkBarcode) {
            // les apostrophes sont doublées pour ne pas casser la requête SQL
            String escapedBarcode = barcode.replace("'", "''");
            MetaFront.getListOf(new LMBRequestOneCallback<LMBArticle>() {
                @Override
                public void onNothingFound() {
                    validateArticle(false);
                }

                @Override
                public void callback(LMBArticle result) {
                    PhoneMessagePopup popup = new PhoneMessagePopup(PEditarticleActivity.this, CommonsCore.getResourceString(R.string.barcode_already_used) + " " + result.getDataAsString("lib") + ".", false);
                    popup.show();
                }
            }, LMBArticle.class, "(articles.code_barre1='" + escapedBarcode + "' OR articles.code_barre2='" + escapedBarcode + "') AND articles.id_article<>" + article.getKeyValue());
        } else {
            // Without a barcode to check, or after the check passes, the required fields are
            // tested and the update starts.
            if (allFieldsHaveBeenKeyed()) {
                updateArticle();
            }
        }
    }

    private boolean allFieldsHaveBeenKeyed() {
        boolean keyed = false;
        // Requires a name, HT and TTC, then a category other than the placeholder at position 0.
        // The first failing check shows its popup and returns false.
        if (isEmpty(nameArticle, priceHT, priceTTC)) {
            PhoneMessagePopup popup = new PhoneMessagePopup(this, CommonsCore.getResourceString(R.string.champs_empty));
            popup.show();
        } else if (spinnerCategorie.getSelectedItemPosition() == 0) {
            PhoneMessagePopup popup = new PhoneMessagePopup(this, CommonsCore.getResourceString(R.string.no_categ));
            popup.show();
        } else {
            keyed = true;
        }
        return keyed;
    }
    
    /**
     * Click handler for the barcode icon, attached in getContentLayout. It only calls
     * requestBarcodeScan.
     */
    private View.OnClickListener cameraListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            requestBarcodeScan();
        }
    };

}
