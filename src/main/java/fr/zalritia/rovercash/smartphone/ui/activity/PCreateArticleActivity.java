/*
 * Runs a phone screen that creates a catalogue article from a form: VAT, category and brand lists,
 * a TTC price from which the HT price is derived live, a barcode typed or scanned, and up to three
 * photos taken with the camera into a private pictures folder. photoPaths is the shared list of
 * photo files. It drives the thumbnail row, deletion and the final upload, while lastPath and
 * counterPhoto link each camera request to its result. Saving goes through validateArticle. When a
 * barcode is entered, existing articles are queried first and validation re-runs without that
 * check if none match. Required fields are checked next, and registerArticle then builds and
 * stores the article off the UI thread, queues a create event, saves the photos and returns the
 * article to the caller in the result intent.
 */
package fr.zalritia.rovercash.smartphone.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;

import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.RoverCashLicense;
import fr.zalritia.core.animation.ToggleButtonAnimation;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.database.LMBQueryExecutor;
import fr.zalritia.core.database.MetaFront;
import fr.zalritia.core.database.callback.LMBRequestListCallback;
import fr.zalritia.core.database.callback.LMBRequestOneCallback;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.images.LMBImageLoader;
import fr.zalritia.core.images.LMBImageSaver;
import fr.zalritia.core.images.LMBImageSender;
import fr.zalritia.core.model.LMBArticle;
import fr.zalritia.core.model.LMBArticlePhoto;
import fr.zalritia.core.model.LMBEvent;
import fr.zalritia.core.model.LMBTaxe;
import fr.zalritia.core.model.MetaFilter.LMBCategArticle;
import fr.zalritia.core.model.MetaFilter.LMBConstructeur;
import fr.zalritia.core.ui.spinners.LMBPhoneSpinnerAdapter;
import fr.zalritia.core.ui.view.ZoomInZoomOut;
import fr.zalritia.datas.compta.Maths;
import fr.zalritia.datas.display.DisplayUtils;
import fr.zalritia.datas.json.parcelable.JSONArrayParcelable;
import fr.zalritia.datas.model.LMTaxe;
import fr.zalritia.datas.profile.LMBProfile;
import fr.zalritia.datas.profile.RoverCashProfile;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.smartphone.ui.popup.PhoneInputPopup;
import fr.zalritia.rovercash.smartphone.ui.popup.PhoneMessagePopup;
import fr.zalritia.rovercash.smartphone.ui.popup.PhoneYesNoPopup;
import fr.zalritia.rovercash.tablet.ui.adapter.CategFilterAdapter;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class PCreateArticleActivity extends LMBPhoneActivity {


    /**
     * CONSTANTES
     */
    public static final int RESULT_ARTICLE_CREATED = 47;
    public static final int RESULT_ABORTED = 122;
    /**
     * Extra key under which registerArticle puts the created LMBArticle into the result intent,
     * together with RESULT_ARTICLE_CREATED.
     */
    public static final String RESULT_ARTICLE = "result_article";
    /**
     * Request codes that onActivityResult uses to tell a camera capture from a barcode scan;
     * results for any other code go to the parent class.
     */
    private static final int REQUEST_IMAGE_CAPTURE = 1;
    private static final int SCAN_REQUEST_CODE = 49374;
    /**
     * Variables
     */
    private final String TAG = getClass().getSimpleName();
    /**
     * Holds only the file name of the most recent capture request, not a full path;
     * onActivityResult rebuilds the path from it, so only the latest request's file is recorded.
     */
    private String lastPath = "";
    private ScrollView mainLayout;
    private LinearLayout infosLayout;
    private LinearLayout stockLayout;
    private Spinner spinnerCategorie;
    private Spinner spinnerBrand;
    private Spinner spinnerTva;
    private ImageView addCategorie;
    private ImageView addBrand;
    private ToggleButtonAnimation toggleButtonArticleDivers;
    private ToggleButtonAnimation toggleButtonGestionStock;
    private EditText refInterne;
    private EditText nameArticle;
    private EditText priceTTC;
    private EditText priceHT;
    private ImageView barCodeView;
    private EditText barCodeDigits;
    private EditText description;
    private LinearLayout imagesContainer;
    private File mediaStorageDirectory;
    /**
     * Absolute paths of the photos taken so far, in capture order; the thumbnail index of each
     * photo is its position in this list.
     */
    private List<String> photoPaths;


    /**
     * Photos are named photo_ + counter + .png inside the RoverCash_tmp subfolder, for example
     * photo_0.png, then photo_1.png.
     */
    public final String APP_TAG = "RoverCash_tmp";
    public final String photoFileName = "photo_";
    public final String photoEndName = ".png";
    /**
     * Incremented on every capture request, even a cancelled one, so a file name is not handed out
     * twice during one activity instance.
     */
    private int counterPhoto = 0;

    /**
     * Save button in the footer; the first validation pass always includes the barcode uniqueness
     * check.
     */
    private View.OnClickListener OnClickCreerArticle = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            validateArticle(true);
        }
    };

    /**
     * Lets the user type a new category name, stores it as a root category, then reloads the
     * category spinner with the new entry preselected.
     */
    private View.OnClickListener OnClickAddCateg = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String messageCateg = CommonsCore.getResourceString(R.string.p_saisir_categorie);
            PhoneInputPopup addCategPopup = new PhoneInputPopup(PCreateArticleActivity.this, messageCateg);
            addCategPopup.setOnValidateListener(new PhoneInputPopup.OnInputPopupValidatedListener() {
                @Override
                public void onValidated(String input) {

                    // Parent, tree bounds and order are -1 and depth is 0, which places the new
                    // category at the root level of the category tree.
                    LMBCategArticle categArticle = new LMBCategArticle();
                    categArticle.setData("lib", input);
                    categArticle.setData("parent_id_catalogue_categorie", -1);
                    categArticle.setData("arbre_droit", -1);
                    categArticle.setData("arbre_gauche", -1);
                    categArticle.setData("ordre_general", -1);
                    categArticle.setData("profondeur", 0);
                    categArticle.setData("actif", true);
                    LMBQueryExecutor.saveInActiveDatabase(categArticle);

                    // Reloads the whole list so the new row is included, and passes the new
                    // category so the spinner selects it by key value.
                    initCategSpinner(categArticle);
                }
            });
            addCategPopup.show();
        }
    };

    /**
     * Same flow as for categories: the typed name becomes an active brand, is stored, and the
     * brand spinner is reloaded with it selected.
     */
    private View.OnClickListener OnClickAddBrand = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String messageBrand = CommonsCore.getResourceString(R.string.p_saisir_marque);
            PhoneInputPopup addBrandPopup = new PhoneInputPopup(PCreateArticleActivity.this, messageBrand);

            addBrandPopup.setOnValidateListener(new PhoneInputPopup.OnInputPopupValidatedListener() {
                @Override
                public void onValidated(String input) {

                    LMBConstructeur brand = new LMBConstructeur();
                    brand.setData("lib_marque",input);
                    brand.setData("actif", true);
                    LMBQueryExecutor.saveInActiveDatabase(brand);

                    initBrandSpinner(brand);

                }
            });

            addBrandPopup.show();
        }
    };

    /**
     * Starts the scan activity, limited to this application's own package; the scanned text comes
     * back in onActivityResult under SCAN_REQUEST_CODE.
     */
    private View.OnClickListener cameraListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent scanner = new Intent("com.google.zxing.client.android.SCAN");
            scanner.setPackage(CommonsCore.getApplicationPackageName());
            scanner.addCategory(Intent.CATEGORY_DEFAULT);
            scanner.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            scanner.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            startActivityForResult(scanner, SCAN_REQUEST_CODE);
        }
    };

    @Override
    protected View getContentLayout(LayoutInflater inflater, ViewGroup parent) {
        // Inflated without attaching to parent; the finished view is returned to the parent class
        // at the end of this method.
        mainLayout = (ScrollView) inflater.inflate(R.layout.p_create_fiche_article, parent, false);

        infosLayout = (LinearLayout) mainLayout.findViewById(R.id.p_create_infos_article_layout);
        // La partie du layout qui comporte la gestion du stock
        stockLayout = (LinearLayout) mainLayout.findViewById(R.id.layout_gestion_stock);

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

        // Tapping the barcode icon starts a scan; the digits field can still be typed by hand.
        barCodeView.setOnClickListener(cameraListener);

        setHeaderOnBackArrow();
        hideHeaderImgRight();

        // Selon l'abonnement RC on affiche le layout adapté
        if (RoverCashLicense.getCurrentLicense().isRoverCashStd()) {
            // The stock toggle is read by createArticle whatever this layout's visibility, so
            // under a standard licence it keeps its initial state.
            stockLayout.setVisibility(View.GONE);
        }
        // Selon l'abonnement RC on affiche le layout adapté
        if (!(RoverCashLicense.getCurrentLicense().isRoverCashLite())) {
            // Only the Lite licence keeps the add buttons; with any other licence, category and
            // brand can only be picked from existing entries.
            addBrand.setVisibility(View.GONE);
            addCategorie.setVisibility(View.GONE);
        }

        // Must exist before displayImages below, which reads its size.
        photoPaths = new ArrayList<>();

        // Create a directory where we'll store our photos.
        mediaStorageDirectory = new File(getApplicationContext().getExternalFilesDir(
                Environment.DIRECTORY_PICTURES), APP_TAG);

        // Delete the storage directory if it already exists, then recreate it
        if (mediaStorageDirectory.exists()) {
            mediaStorageDirectory.delete();
        }
        // mkdirs also creates the parent pictures folder when it is absent.
        mediaStorageDirectory.mkdirs();

        // With no photos yet, this shows three empty slots that start the camera.
        displayImages();

        initFooterTextAndListener(CommonsCore.getResourceString(R.string.save), OnClickCreerArticle);
        showFooter();

        // Applique la TVA par défaut
        String defaultVAT = (new MappingManager().getVariableValue(RoverCashConfig.Variables.DEFAUT_TVA));
        // The code treats spinner position 0 as the prompt entry meaning no VAT, so tax i sits at
        // position i+1. For example, a default matching the second tax (i = 1) selects position 2.
        Object[] tvas = new Object[LMBTaxe.getTVAS().size()];
        int taille = LMBTaxe.getTVAS().size();
        int defaultIndex = taille;
        for (int i = 0; i < taille; i++) {
            tvas[i] = LMBTaxe.getTVAS().get(i);
            // The configured default is compared, ignoring case, with each tax's JSON text; if
            // several taxes match, the last one wins.
            if(StringUtils.isNotBlank(defaultVAT) && StringUtils.equalsIgnoreCase(defaultVAT, LMTaxe.toJSONObject( (LMTaxe) tvas[i] ).toString())) {
                defaultIndex = i + 1;
            }
        }
        if (StringUtils.isBlank(defaultVAT)) {
            // A blank default selects the prompt, so no VAT is applied.
            defaultIndex = 0;
        }
        spinnerTva.setAdapter(new LMBPhoneSpinnerAdapter(CommonsCore.getResourceString(R.string.no_tva_prompt), tvas));
        spinnerTva.setSelection(defaultIndex);

        // Both spinners start without a preselected entry, so the user must pick a category before
        // saving.
        initBrandSpinner();
        initCategSpinner();

        // Listeners are attached after the VAT selection has been set.
        initListeners();

        return mainLayout;
    }

    private void initListeners() {
        addCategorie.setOnClickListener(OnClickAddCateg);
        addBrand.setOnClickListener(OnClickAddBrand);

        // Every edit of the TTC price, including clearing it, recomputes the HT field.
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

        // Changing the VAT recomputes HT as well; position 0 means HT equals TTC.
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
     * Rebuilds the whole photo row from photoPaths: it clears the container, adds one thumbnail
     * per photo, then adds empty slots up to three. For example, one photo gives one thumbnail
     * followed by two empty slots.
     */
    private void displayImages() {

        int nbPhotosRegistered = photoPaths.size();
        List<LinearLayout> imageContainers = generateAllImageLayouts();

        imagesContainer.removeAllViews();

        for (LinearLayout layout : imageContainers) {

            imagesContainer.addView(layout);
            imagesContainer.invalidate();
            imagesContainer.requestLayout();
        }

        // With three or more photos the count is zero or below, so no empty slot is added; the
        // camera can only be started from an empty slot, which keeps the total at three.
        int nbEmptyImages = 3 - nbPhotosRegistered;

        if(nbEmptyImages != 0){
            EmptyImageDisplayer emptyImageDisplayer = new EmptyImageDisplayer(this, imagesContainer, nbEmptyImages);
            emptyImageDisplayer.createView();
        }
    }

    /**
     * Appends a given number of placeholder views to a container, each of which starts the camera
     * when tapped.
     */
    private class EmptyImageDisplayer{

        private Activity activity;
        private LinearLayout container;
        private int nbImagesToDisplay;

        public EmptyImageDisplayer(Activity activity , LinearLayout container, int nbImagesToDisplay){
            this.activity = activity;
            this.container = container;
            this.nbImagesToDisplay = nbImagesToDisplay;
        }

        public void createView() {

            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            for (int i=0 ; i<nbImagesToDisplay ; i++) {

                // Inflated without a parent, so the container gives the view default layout params
                // when it is added.
                View emptyImagesView = inflater.inflate(R.layout.p_component_add_picture, null);
                emptyImagesView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        takePicture();
                    }
                });
                container.addView(emptyImagesView);
            }
        }
    }

    /**
     * Builds one thumbnail layout per entry of photoPaths, each loaded from its file URI and wired
     * for viewing and deletion; displayImages adds them to the row.
     */
    private List<LinearLayout> generateAllImageLayouts() {

        List<LinearLayout> imgView = new ArrayList<>(0);

        int size = photoPaths.size();

        for (int i = 0; i < size; i++) {
            // The container is passed as the parent only so that layout params are created, which
            // the margin below needs; attaching is left to displayImages.
            LinearLayout layout = (LinearLayout) LayoutInflater.from(CommonsCore.getContext()).inflate(R.layout.p_object_image, imagesContainer, false);

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layout.getLayoutParams();
            // Adds a 10 dp right margin between thumbnails, converted to pixels for the device
            // density.
            params.setMargins(0, 0, (int) DisplayUtils.convertDpToPixel(10f, CommonsCore.getContext()), 0);

            ImageView img = (ImageView) layout.findViewById(R.id.p_image);

            LMBImageLoader.getInstance().displayImage("file://" + photoPaths.get(i), img);

            // The position in photoPaths at build time; it stays valid because every deletion
            // rebuilds the row and its listeners.
            final int finalI = i;
            img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Only the first thumbnail opens the full-screen viewer; taps on the others
                    // have no effect.
                    if (finalI == 0) {

                        Intent intent = new Intent(PCreateArticleActivity.this, ZoomInZoomOut.class);
                        Bundle bundle = new Bundle();
                        // The viewer receives the file path under the key path_to_image.
                        bundle.putString("path_to_image", photoPaths.get(finalI));
                        intent.putExtras(bundle);
                        startActivity(intent);
                        overridePendingTransition(R.anim.fade_enter, R.anim.fade_exit);

                    }

                }
            });

            // A long press asks for confirmation, then deletes the file and its entry and redraws
            // the row, which brings back an empty slot.
            img.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {

                    PhoneYesNoPopup popup = new PhoneYesNoPopup(PCreateArticleActivity.this, CommonsCore.getResourceString(R.string.delete_picture));
                    popup.setOnValidateListener(new PhoneYesNoPopup.OnPopupValidatedListener() {
                        @Override
                        public void onPopupValidated(boolean yes) {

                            if (yes) {

                                File fi = new File(photoPaths.get(finalI));
                                if (fi.exists()) {
                                    fi.delete();
                                }
                                // Removes by position (int overload); the rebuild right after
                                // gives every remaining thumbnail its new index.
                                photoPaths.remove(finalI);

                                displayImages();

                            }
                        }
                    });
                    popup.show();

                    // Returning true consumes the long press, so the click listener does not also
                    // fire.
                    return true;
                }
            });

            imgView.add(layout);

        }

        return imgView;
    }

    /**
     * Asks a camera app to write a full-size image straight into the storage folder under the next
     * generated name; onActivityResult then records that file.
     */
    private void takePicture() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Create a photo file reference
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, getPhotoFileUri(generatePath()));

        // check to make sure it is valid before trying to call the startActivityForResult()
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // When no camera app resolves, nothing starts, but generatePath has already advanced
            // the counter and lastPath.
            startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
        }

    }

    /**
     * Turns a bare file name into a file URI inside the storage folder, for example photo_0.png
     * becomes a URI for RoverCash_tmp/photo_0.png.
     */
    public Uri getPhotoFileUri(String fileName) {
        return Uri.fromFile(new File(mediaStorageDirectory.getPath() + File.separator + fileName));
    }

    /**
     * With counterPhoto at 2, this returns photo_2.png, stores it in lastPath and leaves the
     * counter at 3.
     */
    private String generatePath() {
        String path = photoFileName + counterPhoto + photoEndName;
        lastPath = path;
        counterPhoto++;
        return path;
    }

    @Override
    protected String getActivityTitle() {
        return CommonsCore.getResourceString(R.string.p_creation_article);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * Loads categories with no preselection, leaving the prompt selected.
     */
    private void initCategSpinner() {
        initCategSpinner(null);
    }

    /**
     * Fetches every category and puts it into the spinner behind a prompt entry; an empty result
     * is passed on as an empty list, so the spinner still gets its adapter.
     */
    private void initCategSpinner(final LMBCategArticle defaultCateg) {

        MetaFront.getListOf(new LMBRequestListCallback<LMBCategArticle>() {
            @Override
            public void onNothingFound() {
                callback(new ArrayList<LMBCategArticle>(0));
            }

            @Override
            public void callback(List<LMBCategArticle> categs) {
                // Reversing before sorting matters because Collections.sort is stable: entries the
                // comparator treats as equal keep the reversed order.
                Collections.reverse(categs);
                Collections.sort(categs, new CategFilterAdapter.CategComparator());

                String categLabel = CommonsCore.getResourceString(R.string.config_block_categ);
                spinnerCategorie.setPrompt(categLabel);
                spinnerCategorie.setAdapter(new LMBPhoneSpinnerAdapter(categLabel, categs.toArray()));

                // The match index is i+1 because of the prompt at position 0; if no key matches,
                // the index stays 0 and the prompt is selected.
                if(defaultCateg != null){
                    int index = 0;
                    for (int i = 0; i < categs.size(); i++) {
                        if(categs.get(i).getKeyValue() == defaultCateg.getKeyValue()){
                            index = i+1;
                            break;
                        }
                    }
                    spinnerCategorie.setSelection(index);
                }
            }
        }, LMBCategArticle.class);


    }

    private void initBrandSpinner() {
        initBrandSpinner(null);
    }

    /**
     * Same loading pattern as categories: brands are fetched, sorted, put behind a prompt and
     * optionally preselected by key value.
     */
    private void initBrandSpinner(final LMBConstructeur defaultConstructor) {
        MetaFront.getListOf(new LMBRequestListCallback<LMBConstructeur>() {

            @Override
            public void onNothingFound() {
                callback(new ArrayList<LMBConstructeur>(0));
            }

            @Override
            public void callback(List<LMBConstructeur> brands) {

                Collections.sort(brands, new Comparator<LMBConstructeur>() {
                    @Override
                    public int compare(LMBConstructeur lhs, LMBConstructeur rhs) {
                        // Orders by display text with String.compareTo, which is case-sensitive,
                        // so "Zenith" comes before "acme".
                        return lhs.toString().compareTo(rhs.toString());
                    }
                });


                String brandLabel = CommonsCore.getResourceString(R.string.cata_marques);
                spinnerBrand.setPrompt(brandLabel);
                spinnerBrand.setAdapter(new LMBPhoneSpinnerAdapter(brandLabel, brands.toArray()));

                if(defaultConstructor != null){
                    int index = 0;
                    for (int i = 0; i < brands.size(); i++) {
                        if(brands.get(i).getKeyValue() == defaultConstructor.getKeyValue()){
                            index = i+1;
                            break;
                        }
                    }
                    spinnerBrand.setSelection(index);
                }
            }
        }, LMBConstructeur.class);
    }

    /**
     * Derives the HT field from the TTC text and the selected VAT. Blank or unparsable text such
     * as "12,50" (BigDecimal needs a dot) clears HT. Position 0 copies TTC unchanged. Otherwise
     * Maths.getHTOf is rounded HALF_UP to two decimals, so 8.335 shows as 8.34.
     */
    private void calculatePrixHT() {
        String ttc = priceTTC.getText().toString();
        if(isEmpty(priceTTC)){
            priceHT.setText("");
        } else if(spinnerTva.getSelectedItemPosition() == 0) {
            try {
                BigDecimal puTtc = new BigDecimal(ttc);
                priceHT.setText(puTtc.toPlainString());
            } catch(NumberFormatException e) {
                priceHT.setText("");
            }
        } else {
            try {
                BigDecimal puTtc = new BigDecimal(ttc);
                LMTaxe taxe = (LMTaxe) spinnerTva.getSelectedItem();
                priceHT.setText(Maths.getHTOf(puTtc, taxe).setScale(2, RoundingMode.HALF_UP).toPlainString());
            } catch(NumberFormatException e) {
                priceHT.setText("");
            }
        }
    }

    /**
     * A null field counts as empty, and so does text made only of whitespace.
     */
    private static boolean isEmpty(EditText t){
        return t == null ? true : StringUtils.isBlank(t.getText().toString());
    }

    /**
     * True as soon as any field is empty; an empty argument list gives false.
     */
    private static boolean isEmpty(EditText... t){
        for(int i = 0 ; i < t.length ; i++){
            if(isEmpty(t[i]))
                return true;
        }

        return false;
    }


    /**
     * Shows one message for the first failing rule: name or TTC missing, otherwise no category
     * chosen (position 0 is the prompt).
     */
    private void displayMissingField() {

        if (isEmpty(nameArticle, priceTTC)) {
            PhoneMessagePopup popup = new PhoneMessagePopup(
                    this,
                    CommonsCore.getResourceString(R.string.champs_empty),
                    false
            );
            popup.show();
        } else {

            if (spinnerCategorie.getSelectedItemPosition() == 0) {
                PhoneMessagePopup popup = new PhoneMessagePopup(
                        this,
                        CommonsCore.getResourceString(R.string.no_categ),
                        false
                );
                popup.show();
            }
        }
    }

    /**
     * Both branches expect RESULT_OK. A scan result, successful or not, is handled here, while
     * failed captures and other request codes fall through to the parent class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == SCAN_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                String contents = data.getStringExtra(("SCAN_RESULT"));
                if (contents != null) {
                    // A null scan text leaves the field as it was.
                    barCodeDigits.setText(contents);
                }

            }
        } else if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK) {
            // The path is rebuilt from lastPath rather than read from the returned intent, which
            // works because the camera was told to write to that file.
            Uri takenPhotoUri = getPhotoFileUri(lastPath);
            String path = takenPhotoUri.getPath();
            photoPaths.add(path);
            // Redraws the row so the new photo appears and one empty slot disappears.
            displayImages();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Cancels creation: deletes the photo files, returns RESULT_ABORTED on the launching intent
     * and closes with a fade.
     */
    private void leaveCreateArticle() {
        deleteAllPictures();
        setResult(RESULT_ABORTED, getIntent());
        finish();
        overridePendingTransition(R.anim.fade_enter, R.anim.fade_exit);
    }

    /**
     * Deletes each photo file that still exists; photoPaths itself is left unchanged.
     */
    private void deleteAllPictures() {
        for (int i = 0; i < photoPaths.size(); i++) {

            File fi = new File(photoPaths.get(i));
            if (fi.exists()) {
                fi.delete();
            }
        }
    }

    /**
     * Runs createArticle on the shared ROVERCASH_EXECUTOR. Back on the UI thread it returns the
     * article with RESULT_ARTICLE_CREATED and closes the screen.
     */
    private void registerArticle() {

        new AsyncTask<Void, Void, LMBArticle>() {

            @Override
            protected void onPreExecute() {
            }

            @Override
            protected LMBArticle doInBackground(Void... params) {

                return createArticle();
            }

            @Override
            protected void onCancelled() {
            }

            @Override
            protected void onPostExecute(LMBArticle article) {
                // Clears each photo's image data, so the article put into the result intent
                // carries no image content.
                for(LMBArticlePhoto photo : article.getArticlePhotos()){
                    photo.setData("image", null);
                }
                setResult(RESULT_ARTICLE_CREATED, getIntent().putExtra(RESULT_ARTICLE, article));
                finish();
            }
        }.executeOnExecutor(CommonsCore.ROVERCASH_EXECUTOR);
    }

    /**
     * Copies the form into a new LMBArticle, fills defaults for the remaining fields, saves it,
     * queues a create event and starts saving the photos. The stored article is returned.
     */
    @NonNull
    private LMBArticle createArticle() {
        LMBArticle article = new LMBArticle();
        //set de la REF interne
        String refIn = refInterne.getText().toString();

        article.setData("reference1", refIn);

        //set du code barre
        if (!isEmpty(barCodeDigits)) {
            article.setData("code_barre1", barCodeDigits.getText().toString());
        }

        //set du prix TTC
        BigDecimal puTTC = new BigDecimal(priceTTC.getText().toString());
        // Parsing succeeds for validated input: validation requires a non-empty HT field, and
        // calculatePrixHT clears that field whenever the TTC text fails to parse.
        article.setData("pu_ttc", puTTC);

        //set du nom de l'article
        String nomAr = nameArticle.getText().toString();
        article.setData("lib", nomAr);

        //set de la description
        String descr = description.getText().toString();
        article.setData("description", descr);

        //set de la catégories
        Object selectedCateg = spinnerCategorie.getSelectedItem();

        // A non-category item, meaning the prompt, gives id -1; validation already requires a real
        // category.
        if (selectedCateg instanceof LMBCategArticle) {
            article.setData("id_catalogue_categorie", ((LMBCategArticle) selectedCateg).getKeyValue());

        } else {
            article.setData("id_catalogue_categorie", -1);
        }

        //set de la marque
        Object selectedConstructeur = spinnerBrand.getSelectedItem();
        // A brand is optional; the prompt entry stores -1.
        if (selectedConstructeur instanceof LMBConstructeur) {
            article.setData("id_marque", ((LMBConstructeur) selectedConstructeur).getKeyValue());

        } else {
            article.setData("id_marque", -1);
        }

        //set de la tva
        if(spinnerTva.getSelectedItem() instanceof LMTaxe){
            // The stored HT price comes straight from getHTOf without the two-decimal rounding
            // used for the on-screen HT field.
            LMTaxe taxe = (LMTaxe) spinnerTva.getSelectedItem();
            article.upsertTVA(taxe);
            //set du prix HT
            BigDecimal puHT = Maths.getHTOf(puTTC, taxe);
            article.setData("pu_ht", puHT);
        }else{
            // Without VAT, HT equals TTC, matching what calculatePrixHT displays.
            article.setData("pu_ht", puTTC);
        }

        //set des articles divers
        article.setData("must_be_edited", toggleButtonArticleDivers.isToggled()?1:0);
        //Set la gestion du stock
        article.setData("gestion_stock", toggleButtonGestionStock.isToggled());
        //set des stock à 0 pour le début
        article.setData("stock1", 0);
        // All five stock counters start at zero whether or not stock management is enabled.
        article.setData("stock2", 0);
        article.setData("stock3", 0);
        article.setData("stock4", 0);
        article.setData("stock5", 0);
        //set du statut de déclinaison
        article.setData("statut_declinaison", "");
        //Date début de vente par défaut
        article.setData("date_debut_dispo", LMBDateFormatters.getFormatterForRequest().format(Calendar.getInstance().getTime()));
        // Purchase-side fields get neutral values: no loyalty points, an empty purchase tax list,
        // valuation id -1 and zero purchase prices written as strings.
        article.setData("gain_pts_fidelite", 0);
        article.setData("liste_taxes_achat", new JSONArrayParcelable());
        article.setData("id_valorisation", -1);
        article.setData("pa_ht", "0.00");
        article.setData("pa_ttc", "0.00");

        // Saving comes first, because the event and each photo record created below refer to this
        // article, the photos through its key value.
        LMBQueryExecutor.saveInActiveDatabase(article);

        RoverCashProfile profile = RoverCashConfig.Profiles.getActiveProfile();
        // A create event is queued only when the active profile is an LMBProfile; other profiles
        // skip it.
        if(profile instanceof LMBProfile) {
            LMBEvent event = new LMBEvent(LMBEvent.Type.CREATE, (LMBProfile) profile, article);
            MetaFront.queueSaveOperation(event);
        }

        //Si l'utilisateur a ajouté des photos, on les enregistre
        if(!photoPaths.isEmpty()){
            // Photo handling starts here and continues in image-loader callbacks after
            // createArticle has returned.
            savePictures(article);
        }

        return article;
    }


    /**
     * Requires a name, both prices and a real category. HT is non-empty only when the current TTC
     * text parsed, so this also rejects unparsable prices.
     */
    private boolean necessaryFieldsHaveBeenKeyed() {
        return !isEmpty(nameArticle, priceHT, priceTTC) && spinnerCategorie.getSelectedItemPosition() != 0;

    }


    /**
     * Works in two passes. With barcode "123" and checkBarcode true, it first queries articles
     * using that barcode. If none is found, it calls itself with false, checks the fields and
     * registers the article. If one is found, it shows that article's name and saves nothing. A
     * blank barcode goes straight to the field check.
     */
    private void validateArticle(boolean checkBarcode) {
        final String barcode = barCodeDigits.getText().toString();
        if (StringUtils.isNotBlank(barcode) && checkBarcode) {

            // Échappe les apostrophes du code-barres saisi avant de l'insérer dans la requête
            String escapedBarcode = barcode.replace("'", "''");

            // The condition matches the entered barcode against both barcode columns, so a code
            // stored as any article's second barcode also blocks creation.
            MetaFront.getListOf(new LMBRequestOneCallback<LMBArticle>() {
                @Override
                public void onNothingFound() {
                    validateArticle(false);
                }

                @Override
                public void callback(LMBArticle result) {
                    PhoneMessagePopup popup = new PhoneMessagePopup(
                            PCreateArticleActivity.this,
                            CommonsCore.getResourceString(R.string.barcode_already_used) + " " +
                            result.getDataAsString("lib") + ".",
                            false
                    );

                    popup.show();
                }
            }, LMBArticle.class, "articles.code_barre1='" + escapedBarcode + "' OR articles.code_barre2='" + escapedBarcode + "'");

        } else {

            // Shows why validation failed and stops before anything is saved.
            if(!necessaryFieldsHaveBeenKeyed()){
                displayMissingField();
                return;
            }
            registerArticle();
        }
    }

    /**
     * For each photo path, loads the bitmap through the image loader. When the load completes, it
     * creates a photo record linked to the article, saves it, then stores and sends the image.
     * Only the completion callback is overridden, so a photo that fails to load gets no record.
     */
    private void savePictures(final LMBArticle article) {

        for(int i = 0; i < photoPaths.size(); i++){
            LMBImageLoader.getInstance().loadImage("file://" + photoPaths.get(i), new SimpleImageLoadingListener() {

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                    LMBArticlePhoto articlePhoto = new LMBArticlePhoto();
                    // Empty URL and order -1, with the MIME type fixed to PNG to match the .png
                    // file names.
                    articlePhoto.setData("url", "");
                    articlePhoto.setData("id_article", article.getKeyValue());
                    articlePhoto.setData("type_mime", "image/png");
                    articlePhoto.setData("ordre", -1);

                    LMBQueryExecutor.saveInActiveDatabase(articlePhoto);

                    RoverCashProfile profile = RoverCashConfig.Profiles.getActiveProfile();
                    LMBImageSaver imageSaver = new LMBImageSaver(profile, articlePhoto, loadedImage);
                    // Both image steps run synchronously inside the load callback, and the saver
                    // finishes before the sender starts.
                    imageSaver.executeSync();

                    LMBImageSender imageSender = new LMBImageSender(profile, articlePhoto);
                    imageSender.executeSync();
                }
            });
        }


    }
}
