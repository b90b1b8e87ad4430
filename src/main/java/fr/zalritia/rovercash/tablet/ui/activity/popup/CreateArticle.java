/*
 * Runs a popup-sized screen where the user builds a new catalogue article: name, TTC price with a
 * derived HT price, VAT rate, category, brand, barcode, internal reference, description, two flags
 * and photos. onCreate binds the views, resets a scratch picture folder, starts asynchronous
 * category and brand loads and wires the listeners. Photos from the camera or the gallery are kept
 * as file paths in photoPaths, which displayImages redraws with entry 0 in the big frame. Saving
 * goes through validateArticle (barcode uniqueness, then required fields) and then
 * registerArticle, which saves on a background executor and hands the article back to the caller
 * as an Intent extra; leaving without saving deletes the scratch photos and returns
 * RESULT_ABORTED.
 */
package fr.zalritia.rovercash.tablet.ui.activity.popup;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Display;
import android.view.LayoutInflater;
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
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.database.LMBQueryExecutor;
import fr.zalritia.core.database.MetaFront;
import fr.zalritia.core.database.callback.LMBRequestListCallback;
import fr.zalritia.core.database.callback.LMBRequestOneCallback;
import fr.zalritia.core.images.LMBImageLoader;
import fr.zalritia.core.model.LMBArticle;
import fr.zalritia.core.model.LMBArticlePhoto;
import fr.zalritia.core.model.LMBTaxe;
import fr.zalritia.core.model.MetaFilter.LMBCategArticle;
import fr.zalritia.core.model.MetaFilter.LMBConstructeur;
import fr.zalritia.core.model.saving.ModelSaver;
import fr.zalritia.core.ui.LMBSpinnerAdapterNicer;
import fr.zalritia.core.ui.spinners.LMBAdvancedSpinnerAdapter;
import fr.zalritia.core.ui.utils.KeyboardUtils;
import fr.zalritia.core.ui.view.ZoomInZoomOut;
import fr.zalritia.datas.LMBLog;
import fr.zalritia.datas.compta.Maths;
import fr.zalritia.datas.display.DisplayUtils;
import fr.zalritia.datas.model.LMTaxe;
import fr.zalritia.datas.model.saving.LMBSavingException;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.tablet.ui.adapter.CategFilterAdapter;
import fr.zalritia.rovercash.tablet.ui.adapter.CategSpinnerAdapter;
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
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Activity meant to be started for a result; callers read RESULT_ARTICLE_CREATED with the article
 * under RESULT_ARTICLE, or RESULT_ABORTED.
 */
public class CreateArticle extends Activity
{
    /**
     * Result code set in onPostExecute after a save.
     */
    public static final int RESULT_ARTICLE_CREATED = 47;
    public static final String RESULT_ARTICLE = "result_article";
    /**
     * Result code set by leaveCreateArticle when the user quits without saving.
     */
    public static final int RESULT_ABORTED = 122;
    /**
     * Request code for the gallery pick intent, matched again in onActivityResult.
     */
    public static final int RESULT_LOAD_IMAGE = 546;

    /**
     * Request code for the camera capture started by takePicture.
     */
    private final static int REQUEST_IMAGE_CAPTURE = 1;
    /**
     * Request code for the barcode scan started by cameraListener.
     */
    private final static int SCAN_REQUEST_CODE = 49374;

    /**
     * Counter that numbers photo files; generatePath increments it on every call, so names are
     * unique for the life of this activity.
     */
    private int cpt = 0;

    /**
     * Name of the scratch subfolder, under the app's external Pictures directory, that holds this
     * screen's photos.
     */
    public final String APP_TAG = "RoverCash_tmp";
    public final String photoFileName = "photo_";
    public final String photoEndName = ".png";

    private Spinner categorieSpinner;
    private Spinner brandSpinner;
    private EditText nomArticle;
    private EditText prixHT;
    private EditText prixTTC;
    private Spinner tva;
    private EditText refInterne;
    private EditText codeBarreTV;
    private ImageView menu;
    private LinearLayout imagesContainer;
    private Button save;
    private LinearLayout bigPicture;
    private View photosEmpty;
    private EditText description;
    private CheckBox mustBeEdited;
    private CheckBox gestionStock;

    /**
     * Absolute file paths of the article's photos in display order; entry 0 is the one shown in
     * the big frame.
     */
    private List<String> photoPaths;
    /**
     * Scratch folder where camera and gallery photos are written before they are attached to the
     * article.
     */
    private File mediaStorageDir;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_article);

        // Sizes the inner panel relative to the screen, e.g. a 1920x1200 display gives a 1600x1090
        // panel.
        LinearLayout popupIns = (LinearLayout) findViewById(R.id.popup_ins);
        Display display = getWindowManager().getDefaultDisplay();
        int width = display.getWidth();  // deprecated
        int height = display.getHeight();
        popupIns.getLayoutParams().width = (int) (width / 1.2);
        popupIns.getLayoutParams().height = (int) (height / 1.1);

        categorieSpinner = (Spinner) findViewById(R.id.categorie);
        brandSpinner = (Spinner) findViewById(R.id.brands);
        refInterne = (EditText) findViewById(R.id.ref_interne);
        nomArticle = (EditText) findViewById(R.id.nom_article);
        prixHT = (EditText) findViewById(R.id.pu_ht);
        tva = (Spinner) findViewById(R.id.tva);
        prixTTC = (EditText) findViewById(R.id.pu_ttc);
        codeBarreTV = (EditText) findViewById(R.id.code_barre);
        menu = (ImageView) findViewById(R.id.menu);
        imagesContainer = (LinearLayout) findViewById(R.id.article_image_container);
        save = (Button) findViewById(R.id.save);
        bigPicture = (LinearLayout) findViewById(R.id.bigPicture);
        photosEmpty = findViewById(R.id.photos_empty);
        description = (EditText) findViewById(R.id.description);
        mustBeEdited = (CheckBox) findViewById(R.id.must_be_edited);
        gestionStock = (CheckBox) findViewById(R.id.gestion_stock);

        // Must exist before displayImages and onBackPressed, which both read it.
        photoPaths = new ArrayList<>();

        // Photos are stored in app-specific external storage, so they live under the app's own
        // files directory.
        mediaStorageDir = new File(getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES), APP_TAG);
        if (mediaStorageDir.exists())
        {
            mediaStorageDir.delete();
        }
        mediaStorageDir.mkdirs();

        // Both loads are asynchronous; the spinners get their adapters only when MetaFront calls
        // back.
        initCategSpinner();
        initBrandSpinner();

        addBrand = (TextView)findViewById(R.id.add_brand);
        addCateg = (TextView)findViewById(R.id.add_categ);
        // Only the Lite licence lets the user create categories and brands from here; otherwise
        // the two links are hidden.
        if(RoverCashLicense.getCurrentLicense().isRoverCashLite()) {
            addCateg.setOnClickListener(addCategListener);
            addBrand.setOnClickListener(addBrandListener);
        }
        else{
            addCateg.setVisibility(View.GONE);
            addBrand.setVisibility(View.GONE);
        }

        // Configured default VAT, compared below against each tax's JSON form.
        String defaultVAT = new MappingManager().getVariableValue(RoverCashConfig.Variables.DEFAUT_TVA);

        // Copies the tax list into an array for the spinner adapter and finds which tax matches
        // the configured default.
        Object[] tvas = new Object[LMBTaxe.getTVAS().size()];
        int taille = LMBTaxe.getTVAS().size();
        int defaultIndex = 0;
        for (int i = 0; i < taille; i++)
        {
            tvas[i] = LMBTaxe.getTVAS().get(i);
            if (StringUtils.isNotBlank(defaultVAT) && StringUtils.equalsIgnoreCase(defaultVAT, LMTaxe.toJSONObject((LMTaxe) tvas[i]).toString())) {
                // Offset by one because position 0 is the no-VAT entry (calculatePrixHT treats
                // position 0 as no tax); a match at i = 2 selects position 3. If several taxes
                // match, the last one wins; with no match the selection stays 0.
                defaultIndex = i + 1;
            }
        }

        tva.setAdapter(new LMBSpinnerAdapterNicer(CommonsCore.getResourceString(R.string.no_tva_prompt), tvas));
        tva.setSelection(defaultIndex);

        // Opens the barcode scanner; its result arrives in onActivityResult under
        // SCAN_REQUEST_CODE.
        findViewById(R.id.cameraBarreCode).setOnClickListener(cameraListener);

        // First draw with no photos, so only empty placeholders and the empty-photos hint are
        // shown.
        displayImages();

        // Tapping the empty-photos hint goes straight to the camera.
        photosEmpty.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                takePicture();
            }
        });

        menu.setOnTouchListener(new OpenMenu());

        findViewById(R.id.cross).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onBackPressed();
            }
        });
        save.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                validateArticle();
            }
        });

        // The HT field is recomputed from TTC on every edit of the TTC field.
        prixTTC.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {
                calculatePrixHT();
            }
        });

        // Changing the VAT rate also recomputes HT from the current TTC.
        tva.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                calculatePrixHT();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {

            }
        });
    }

    /**
     * Loads categories with nothing preselected.
     */
    private void initCategSpinner(){
        initCategSpinner(null);
    }
    /**
     * Loads every category and installs the spinner adapter; when defaultCateg is given, the entry
     * with the same key value is selected. Also sets categExists, which the required-field checks
     * read.
     */
    private void initCategSpinner(LMBCategArticle defaultCateg)
    {
        LMBRequestListCallback<LMBCategArticle> categBack = new LMBRequestListCallback<LMBCategArticle>()
        {
            // With no categories at all the spinner gets an empty adapter and categExists blocks
            // saving until one exists.
            @Override
            public void onNothingFound()
            {
                String categLabel = CommonsCore.getResourceString(R.string.config_block_categ);
                categorieSpinner.setAdapter(new LMBAdvancedSpinnerAdapter(categLabel, categLabel, new ArrayList(0)));
                categorieSpinner.setPrompt(categLabel);
                categExists = false;
            }

            @Override
            public void callback(List<LMBCategArticle> categs)
            {
                // Collections.sort is stable, so reversing first reverses the final order of
                // entries that compare equal.
                Collections.reverse(categs);
                categExists = true;
                // Lite sorts alphabetically by label; other licences use the category adapter's
                // own comparator.
                if(RoverCashLicense.getCurrentLicense().isRoverCashLite()) {
                    Collections.sort(categs, new Comparator<LMBCategArticle>()
                    {
                        @Override
                        public int compare(LMBCategArticle rfc1, LMBCategArticle rfc2)
                        {
                            return rfc1.getLibelle().compareTo(rfc2.getLibelle());
                        }
                    });
                } else {
                    Collections.sort(categs, new CategFilterAdapter.CategComparator());
                }
                String categLabel = CommonsCore.getResourceString(R.string.config_block_categ);
                categorieSpinner.setAdapter(new CategSpinnerAdapter(categLabel, categLabel, categs));
                categorieSpinner.setPrompt(categLabel);
                // Looks up the newly created category by key value; if none matches, index 0 is
                // used.
                if(defaultCateg != null) {
                    int index = 0;
                    for (int i = 0; i < categs.size(); i++) {
                        if (categs.get(i).getKeyValue() == defaultCateg.getKeyValue()) {
                            index = i;
                            break;
                        }
                    }
                    categorieSpinner.setSelection(index);
                }

                categorieSpinner.setSelection(-1);
                categorieSpinner.setPrompt(categLabel);
            }
        };

        // Fires the asynchronous query; categBack runs once results or a not-found arrive.
        MetaFront.getListOf(categBack, LMBCategArticle.class);
    }

    /**
     * Loads brands with nothing preselected.
     */
    private void initBrandSpinner(){
        initBrandSpinner(null);
    }
    /**
     * Loads every brand, sorts them by their string form and installs an adapter whose first entry
     * is the unselect label; defaultConstructor, when given, is matched by key value and selected.
     */
    private void initBrandSpinner(LMBConstructeur defaultConstructor)
    {
        LMBRequestListCallback<LMBConstructeur> constBack = new LMBRequestListCallback<LMBConstructeur>()
        {
            @Override
            public void onNothingFound()
            {
                // Reuses the normal path with an empty list so the spinner still gets an adapter
                // holding only the unselect entry.
                callback(new ArrayList(0));
            }

            @Override
            public void callback(List<LMBConstructeur> brands)
            {
                Collections.sort(brands, new Comparator<LMBConstructeur>()
                {
                    @Override
                    public int compare(LMBConstructeur lhs, LMBConstructeur rhs)
                    {
                        return lhs.toString().compareTo(rhs.toString());
                    }
                });

                String brandLabel = CommonsCore.getResourceString(R.string.cata_marques);
                brandSpinner.setPrompt(brandLabel);
                brandSpinner.setAdapter(new LMBAdvancedSpinnerAdapter(brandLabel, CommonsCore.getResourceString(R.string.unselect), brands));
                // If no brand matches the key value, index stays 0, which is the unselect entry.
                if(defaultConstructor != null) {
                    int index = 0;
                    for (int i = 0; i < brands.size(); i++) {
                        if (brands.get(i).getKeyValue() == defaultConstructor.getKeyValue()) {
                            index = i + 1; // position 0 is the unselect entry
                            break;
                        }
                    }
                    brandSpinner.setSelection(index);
                }
            }
        };

        MetaFront.getListOf(constBack, LMBConstructeur.class);
    }

    /**
     * If anything worth keeping was entered (all required fields, or at least one photo), asks
     * whether to save first; otherwise leaves at once.
     */
    @Override
    public void onBackPressed()
    {
        if (necessaryFieldsHaveBeenKeyed() || !photoPaths.isEmpty())
        {
            YesNoPopup popup = new YesNoPopup(this, CommonsCore.getResourceString(R.string.leave_creation_article));
            popup.setYesButtonText(CommonsCore.getResourceString(R.string.yes));
            popup.setNoButtonText(CommonsCore.getResourceString(R.string.no));
            popup.setOnValidateListener(new YesNoPopup.OnPopupValidatedListener()
            {
                @Override
                public void onPopupValidated(boolean yes)
                {
                    // Yes runs the full validation and save path, so the screen closes only if
                    // saving succeeds; No discards the photos and leaves.
                    if (yes)
                    {
                        validateArticle();
                    } else
                    {
                        leaveCreateArticle();
                    }
                }
            });
            popup.show();
        }
        else
        {
            leaveCreateArticle();
        }
    }

    /**
     * Discards the scratch photos, returns the starting intent with RESULT_ABORTED and closes with
     * a fade.
     */
    private void leaveCreateArticle()
    {
        deleteAllPictures();
        setResult(RESULT_ABORTED, getIntent());
        finish();
        overridePendingTransition(R.anim.fade_enter, R.anim.fade_exit);
    }

    /**
     * Deletes each photo file listed in photoPaths; the list itself is left as is.
     */
    private void deleteAllPictures()
    {
        int size = photoPaths.size();
        for (int i = 0; i < size; i++)
        {
            File file = new File(photoPaths.get(i));
            if (file.exists())
            {
                file.delete();
            }
        }
    }

    /**
     * Starts the camera with an output URI in the scratch folder; generatePath records that name
     * in lastPath, which onActivityResult uses because the capture result does not carry the path.
     * If no camera app can handle the intent, nothing is launched but the counter has still
     * advanced.
     */
    private void takePicture()
    {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, getPhotoFileUri(generatePath()));
        if (takePictureIntent.resolveActivity(getPackageManager()) != null)
        {
            startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
        }
    }

    /**
     * Builds one empty photo placeholder with 10 dp margins; tapping it opens a small menu
     * offering the camera or the gallery at the touch point.
     */
    private LinearLayout requestNoImageLayout(ViewGroup root)
    {
        LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(R.layout.component_add_picture, root, false);
        int pixelMargin = (int) DisplayUtils.convertDpToPixel(10, this);
        ((LinearLayout.LayoutParams) layout.getLayoutParams()).setMargins(pixelMargin, pixelMargin, pixelMargin, pixelMargin);
        ImageView img = (ImageView) layout.findViewById(R.id.image);
        img.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // Reacts when the masked action matches the up bit, so the menu opens as the
                // finger lifts.
                if ((event.getAction() & MotionEvent.ACTION_MASK & MotionEvent.ACTION_UP) == MotionEvent.ACTION_UP)
                {
                    TrackingPopupLine addPicture = new TrackingPopupLine(CommonsCore.getResourceString(R.string.take_picture), getResources().getDrawable(R.drawable.icone_take_photo_white), new TrackingPopupLink()
                    {
                        @Override
                        public void onClick()
                        {
                            takePicture();
                        }
                    });
                    TrackingPopupLine addPictureFromGallery = new TrackingPopupLine(CommonsCore.getResourceString(R.string.add_from_gallery), getResources().getDrawable(R.drawable.add_from_gallery), new TrackingPopupLink()
                    {
                        @Override
                        public void onClick()
                        {
                            Intent galleryIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            startActivityForResult(galleryIntent, RESULT_LOAD_IMAGE);
                        }
                    });

                    ArrayList<TrackingPopupLine> actionLine = new ArrayList<>();
                    actionLine.add(addPicture);
                    actionLine.add(addPictureFromGallery);

                    TrackingPopup popup = new TrackingPopup(actionLine);
                    popup.alertDialogAt(CreateArticle.this, (int) event.getRawX(), (int) event.getRawY());
                }

                // Returning true consumes every touch event on the placeholder.
                return true;
            }
        });
        return layout;
    }

    /**
     * Entry point for the Save button, the menu and the back-press dialog; always starts with the
     * barcode check.
     */
    private void validateArticle()
    {
        validateArticle(true);
    }

    /**
     * Three stages: a non-blank barcode is first looked up asynchronously, then the required
     * fields are checked, then the article is saved. The lookup re-enters with checkBarcode false
     * when nothing is found, so the second pass skips straight to the field checks.
     */
    private void validateArticle(boolean checkBarcode)
    {
        final String barcode = codeBarreTV.getText().toString();
        if(StringUtils.isNotBlank(barcode) && checkBarcode)
        {
            LMBRequestOneCallback<LMBArticle> articleCallback = new LMBRequestOneCallback<LMBArticle>()
            {
                @Override
                public void onNothingFound()
                {
                    validateArticle(false);
                }

                // A match on either barcode column stops the save and names the article that
                // already uses it.
                @Override
                public void callback(LMBArticle result)
                {
                    MessagePopup popup = new MessagePopup(CreateArticle.this, CommonsCore.getResourceString(R.string.barcode_already_used) + " " + result.getDataAsString("lib") + ".");
                    popup.show();
                }
            };
            // escape quotes so the barcode stays a SQL literal
            String escapedBarcode = barcode.replace("'", "''");
            MetaFront.getListOf(articleCallback, LMBArticle.class, "articles.code_barre1='"+escapedBarcode+"' OR articles.code_barre2='"+escapedBarcode+"'");
        }
        else if (!necessaryFieldsHaveBeenKeyed())
        {
            displayMissingField();
        }
        else
        {
            registerArticle();
        }
    }

    /**
     * File name of the most recent generatePath call; the camera branch of onActivityResult
     * rebuilds the photo path from it.
     */
    private String lastPath = "";

    /**
     * Produces names such as photo_0.png, then photo_1.png on the next call, and records each in
     * lastPath.
     */
    private String generatePath()
    {
        String path = photoFileName + cpt + photoEndName;
        lastPath = path;
        cpt++;
        return path;
    }

    /**
     * Saves the article off the UI thread on the shared executor, then returns it to the caller
     * and closes the screen.
     */
    private void registerArticle()
    {
        new AsyncTask<Void, Void, LMBArticle>()
        {
            @Override
            protected void onPreExecute()
            {
                // Removes the click listener while saving so repeated taps cannot start a second
                // save.
                save.setText(CommonsCore.getResourceString(R.string.saving));
                save.setOnClickListener(null);
            }

            @Override
            protected LMBArticle doInBackground(Void... params)
            {
                // Builds the article from the form; the barcode is set only when non-blank.
                LMBArticle article = new LMBArticle();
                String refIn = refInterne.getText().toString();
                article.setData("reference1", refIn);
                if(!isEmpty(codeBarreTV))
                    article.setData("code_barre1", codeBarreTV.getText().toString());

                // Relies on the TTC text being a valid decimal; necessaryFieldsHaveBeenKeyed has
                // already required it to be non-blank.
                BigDecimal puTTC = new BigDecimal(prixTTC.getText().toString());
                article.setData("pu_ttc", puTTC);
                String nomAr = nomArticle.getText().toString();
                article.setData("lib", nomAr);
                String descr = description.getText().toString();
                article.setData("description", descr);
                // The spinner's selected item is a category only when one was chosen; otherwise -1
                // is stored as the category id.
                Object selectedCateg = categorieSpinner.getSelectedItem();
                if(selectedCateg instanceof LMBCategArticle){
                    article.setData("id_catalogue_categorie", ((LMBCategArticle) selectedCateg).getKeyValue());
                }
                else{
                    article.setData("id_catalogue_categorie", -1);
                }

                Object selectedConstructeur = brandSpinner.getSelectedItem();
                if(selectedConstructeur instanceof LMBConstructeur){
                    article.setData("id_marque", ((LMBConstructeur) selectedConstructeur).getKeyValue());
                }
                else{
                    article.setData("id_marque", -1);
                }

                // With a tax selected, HT is derived from TTC through Maths.getHTOf; with the
                // no-VAT entry HT equals TTC. This value is not rounded, unlike the one shown on
                // screen.
                if(tva.getSelectedItem() instanceof LMTaxe)
                {
                    LMTaxe taxe = (LMTaxe)tva.getSelectedItem();
                    article.upsertTVA(taxe);
                    BigDecimal puHT = Maths.getHTOf(puTTC, taxe);
                    article.setData("pu_ht", puHT);
                }
                else{
                    article.setData("pu_ht", puTTC);
                }

                // must_be_edited is stored as 1 or 0, gestion_stock as a boolean.
                article.setData("must_be_edited", mustBeEdited.isChecked() ? 1 : 0);
                article.setData("gestion_stock", gestionStock.isChecked());

                // A LMBSavingException is only printed; the article is still returned and photos
                // are still attached.
                try
                {
                    ModelSaver.save(article);
                }
                catch (LMBSavingException e)
                {
                    e.printStackTrace();
                }

                // Photos are attached after ModelSaver.save has run.
                if (!photoPaths.isEmpty())
                {
                    savePictures(article);
                }
                return article;
            }

            // Restores the Save button label and listener removed in onPreExecute.
            @Override
            protected void onCancelled()
            {
                save.setText(CommonsCore.getResourceString(R.string.save));
                save.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        validateArticle();
                    }
                });
            }

            // Restores the Save button, then hands the article back to the caller and closes the
            // screen.
            @Override
            protected void onPostExecute(LMBArticle article)
            {
                save.setText(CommonsCore.getResourceString(R.string.save));
                save.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        validateArticle();
                    }
                });

                // Clears each photo's image data before the article is put into the result intent,
                // so the extra carries the photo records without that field.
                for(LMBArticlePhoto photo : article.getArticlePhotos()){
                    photo.setData("image", null);
                }

                // The original launching intent is reused as the result, with the article added
                // under RESULT_ARTICLE.
                setResult(RESULT_ARTICLE_CREATED, getIntent().putExtra(RESULT_ARTICLE, article));

                finish();
                KeyboardUtils.hideKeyboard(CreateArticle.this, getCurrentFocus());
            }
        }.executeOnExecutor(CommonsCore.ROVERCASH_EXECUTOR);
    }

    private void savePictures(LMBArticle article)
    {
        int size = photoPaths.size();
        for (int i = 0; i < size; i++)
        {
            article.addPhoto("file://"+photoPaths.get(i));
        }
    }

    /**
     * Builds one view per photo path: entry 0 uses the large layout meant for bigPicture, the rest
     * use the thumbnail layout with 10 dp margins. Each view's click and long-click handlers
     * capture its index at build time, which stays valid because every change to photoPaths is
     * followed by a full rebuild in displayImages.
     */
    private List<LinearLayout> generateAllImageLayouts()
    {
        List<LinearLayout> imgView = new ArrayList<>(0);
        LinearLayout layout;
        ImageView img;
        int size = photoPaths.size();
        for (int i = 0; i < size; i++)
        {
            if (i == 0)
            {
                layout = (LinearLayout) getLayoutInflater().inflate(R.layout.component_empty_image, (ViewGroup) findViewById(R.id.bigPicture), false);
            }
            else
            {
                layout = (LinearLayout) LayoutInflater.from(CommonsCore.getContext()).inflate(R.layout.object_image, imagesContainer, false);
                ((LinearLayout.LayoutParams) layout.getLayoutParams()).setMargins(0, 0, (int) DisplayUtils.convertDpToPixel(10, CommonsCore.getContext()), 0);
            }
            img = (ImageView) layout.findViewById(R.id.image);
            int pixelMargin = (int) DisplayUtils.convertDpToPixel(10, this);
            if (i != 0)
            {
                ((LinearLayout.LayoutParams) layout.getLayoutParams()).setMargins(pixelMargin, pixelMargin, pixelMargin, pixelMargin);
            }
            // Images are loaded from the local file through the shared image loader.
            LMBImageLoader.getInstance().displayImage("file://" + photoPaths.get(i), img);
            final int finalI = i;
            img.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    // Tapping the big picture opens it full screen in ZoomInZoomOut; tapping a
                    // thumbnail moves it into the big frame instead.
                    if (finalI == 0)
                    {
                        Intent intent = new Intent(CreateArticle.this, ZoomInZoomOut.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("path_to_image", photoPaths.get(finalI));
                        intent.putExtras(bundle);
                        startActivity(intent);
                        overridePendingTransition(R.anim.fade_enter, R.anim.fade_exit);
                    }
                    else
                    {
                        switchImgWithBigContainer(finalI);
                    }
                }
            });
            // A long press asks for confirmation, then deletes the file, removes its path and
            // redraws.
            img.setOnLongClickListener(new View.OnLongClickListener()
            {
                @Override
                public boolean onLongClick(View v)
                {
                    YesNoPopup popup = new YesNoPopup(CreateArticle.this, CommonsCore.getResourceString(R.string.delete_picture));
                    popup.setOnValidateListener(new YesNoPopup.OnPopupValidatedListener()
                    {
                        @Override
                        public void onPopupValidated(boolean yes)
                        {
                            if (yes)
                            {
                                File file = new File(photoPaths.get(finalI));
                                if (file.exists())
                                {
                                    file.delete();
                                }
                                photoPaths.remove(finalI);
                                displayImages();
                            }
                        }
                    });
                    popup.show();
                    return true;
                }
            });
            imgView.add(layout);
        }
        return imgView;
    }

    /**
     * Swaps the path at i with entry 0 and redraws, e.g. [a, b, c] with i = 2 becomes [c, b, a].
     */
    private void switchImgWithBigContainer(int i)
    {
        String path = photoPaths.get(i);
        photoPaths.set(i, photoPaths.get(0));
        photoPaths.set(0, path);
        displayImages();
    }

    /**
     * Builds placeholder views: i = 0 yields a single placeholder parented for bigPicture, while i
     * > 0 yields i placeholders for the thumbnail strip; a negative i yields none.
     */
    private List<LinearLayout> generateAllEmptyImageContainers(int i)
    {
        List<LinearLayout> layouts = new ArrayList<>(0);
        if (i == 0)
        {
            layouts.add(requestNoImageLayout((ViewGroup) findViewById(R.id.bigPicture)));
        }
        else
        {
            for (int j = 0; j < i; j++)
            {
                layouts.add(requestNoImageLayout((ViewGroup) findViewById(R.id.article_image_container)));
            }
        }
        return layouts;
    }

    /**
     * Rebuilds the whole photo area from photoPaths: the hint shows only when the list is empty,
     * and photo views are followed by placeholders. With 0 photos that is 4 placeholders, the
     * first going to the big frame; with 1 photo, 1 photo view plus 3 placeholders; with 4 photos,
     * 4 photo views plus the single placeholder from the i = 0 case; with 5 or more, photos only.
     */
    private void displayImages()
    {
        if(photoPaths.isEmpty())
        {
            photosEmpty.setVisibility(View.VISIBLE);
        }
        else
        {
            photosEmpty.setVisibility(View.GONE);
        }

        List<LinearLayout> imageContainers = generateAllImageLayouts();
        int n = 4 - photoPaths.size();
        List<LinearLayout> noPhotoImageContainers = generateAllEmptyImageContainers(n);
        int size = noPhotoImageContainers.size();
        for (int k = 0; k < size; k++)
        {
            imageContainers.add(noPhotoImageContainers.get(k));
        }

        // Clears the strip so views from the previous draw are dropped before the new ones are
        // added.
        imagesContainer.removeAllViews();
        int imageContainerCount = imageContainers.size();

        for (int i = 0; i < imageContainerCount; i++)
        {
            LinearLayout layout = imageContainers.get(i);
            LinearLayout finalLayout = layout;
            // Once the view has been laid out, makes it square by setting its width to its
            // measured height, then removes the listener so this runs just once per view.
            layout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
            {
                @Override
                public void onGlobalLayout()
                {
                    finalLayout.invalidate();
                    finalLayout.getLayoutParams().width = finalLayout.getHeight();
                    // removeOnGlobalLayoutListener exists only from Jelly Bean on; older versions
                    // need the deprecated name.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    {
                        finalLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                    else
                    {
                        //noinspection deprecation
                        finalLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                    finalLayout.invalidate();
                    finalLayout.requestLayout();
                }
            });
            // The first view goes into the big frame, replacing whatever it held; the rest fill
            // the thumbnail strip.
            if (i == 0)
            {
                bigPicture.removeAllViews();
                bigPicture.addView(layout);
                bigPicture.invalidate();
                bigPicture.requestLayout();
            }
            else
            {
                imagesContainer.addView(layout);
                imagesContainer.invalidate();
                imagesContainer.requestLayout();
            }
        }
    }

    /**
     * Copies a gallery image into the scratch folder as a PNG so it is handled like a camera
     * photo. The content URI is resolved to a file path through the MediaStore DATA column, the
     * file is decoded and re-encoded under a new generated name, and the new photo is swapped into
     * the big frame.
     */
    private void loadImageFromGallery(Uri uri)
    {
        String[] filePathColumn = {MediaStore.Images.Media.DATA};

        // Get the cursor
        Cursor cursor = getContentResolver().query(uri,
                filePathColumn, null, null, null);
        // Move to first row
        cursor.moveToFirst();

        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);

        //Get the image Path
        String imgDecodableString = cursor.getString(columnIndex);
        cursor.close();

        // Decodes the full image into memory before re-encoding it.
        Bitmap bitmap = BitmapFactory.decodeFile(imgDecodableString);
        String imgName = generatePath();
        File file = new File(imgName);
        String fullPath = mediaStorageDir.getPath() + File.separator + imgName;
        if (file.exists())
        {
            file.delete();
        }
        try
        {
            // Only when the output file opens is the path added; a FileNotFoundException is logged
            // and the photo is skipped.
            FileOutputStream fOut = new FileOutputStream(fullPath);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
            photoPaths.add(fullPath);
            // Moves the new photo from the last position to position 0, so it becomes the big
            // picture.
            switchImgWithBigContainer(photoPaths.size() - 1);
        }
        catch (FileNotFoundException e)
        {
            LMBLog.exception("FileNotFoundException", e.getMessage(), e);
        }

        displayImages();

    }

    /**
     * Dispatches results by request code: a scan fills the barcode field, a gallery pick is copied
     * in, and a camera capture adds the file written to lastPath. Cancelled or failed results fall
     * through to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == SCAN_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                // SCAN_RESULT is the extra the scanner returns; a null value leaves the field as
                // it was.
                String contents = data.getStringExtra("SCAN_RESULT");
                if (contents != null) {
                    codeBarreTV.setText(contents);
                }
            }
        }
        else if (requestCode == RESULT_LOAD_IMAGE && resultCode == RESULT_OK)
        {
            if (data != null)
            {
                Uri selectedImage = data.getData();
                loadImageFromGallery(selectedImage);
            }
        }
        else if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK)
        {
            // The camera wrote to the URI given in takePicture, so the path is rebuilt from
            // lastPath rather than read from data.
            Uri takenPhotoUri = getPhotoFileUri(lastPath);
            String path = takenPhotoUri.getPath();
            photoPaths.add(path);
            displayImages();
        }
        else
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public Uri getPhotoFileUri(String fileName)
    {
        return Uri.fromFile(new File(mediaStorageDir.getPath() + File.separator + fileName));
    }

    /**
     * Set by the category load callbacks; false when there are no categories, which blocks saving.
     */
    private boolean categExists;
    private TextView addCateg;

    /**
     * Shows the HT price for the current TTC text and VAT choice. Empty TTC clears HT; position 0
     * (no VAT) copies TTC as a plain decimal, e.g. 1e2 shows as 100; otherwise HT comes from
     * Maths.getHTOf rounded half-up to 2 places, e.g. 10.005 shows as 10.01. Text BigDecimal
     * cannot parse, such as 1,5, clears HT.
     */
    private void calculatePrixHT() {
        String ttc = prixTTC.getText().toString();
        if(isEmpty(prixTTC)){
            prixHT.setText("");
        }
        else if(tva.getSelectedItemPosition() == 0){
            try {
                BigDecimal pu_ttc = new BigDecimal(ttc);
                prixHT.setText(pu_ttc.toPlainString());
            }
            catch (NumberFormatException e){
                prixHT.setText("");
            }
        }
        else {
            try {
                BigDecimal pu_ttc = new BigDecimal(ttc);
                LMTaxe taxe = (LMTaxe)tva.getSelectedItem();
                prixHT.setText(Maths.getHTOf(pu_ttc, taxe).setScale(2, RoundingMode.HALF_UP).toPlainString());
            }
            catch (NumberFormatException e){
                prixHT.setText("");
            }
        }
    }

    /**
     * Lite-only handler: asks for a name, saves a new category locally, then reloads the spinner
     * with it preselected. A saving error is only printed and the reload still runs.
     */
    private View.OnClickListener addCategListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            InputPopup popup = new InputPopup(CreateArticle.this, CommonsCore.getResourceString(R.string.add_categ));
            // Force-input and a text keyboard without suggestions for the category name.
            popup.setForceInput(true);
            popup.setLargeInput(true);
            popup.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_CLASS_TEXT);
            popup.setOnValidateListener(new InputPopup.OnInputPopupValidatedListener() {
                @Override
                public void onValidated(String input) {
                    LMBCategArticle categArticle = new LMBCategArticle();
                    categArticle.setData("lib", input);
                    try {
                        ModelSaver.localSaving(categArticle);
                    } catch (LMBSavingException e) {
                        e.printStackTrace();
                    }
                    // The reload is asynchronous; the new category is matched by key value once
                    // the list returns.
                    initCategSpinner(categArticle);
                }
            });
            popup.show();
        }
    };

    private TextView addBrand;
    /**
     * Lite-only handler: asks for a name, saves an active brand in the active database, then
     * reloads the brand spinner with it preselected.
     */
    private View.OnClickListener addBrandListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            InputPopup popup = new InputPopup(CreateArticle.this, CommonsCore.getResourceString(R.string.add_brand));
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
                    initBrandSpinner(brand);
                }
            });
            popup.show();
        }
    };

    /**
     * Touch handler for the menu icon: on finger-up it shows Save, Take picture and Add from
     * gallery in a popup placed at 80% of the touch x so it stays near the icon.
     */
    private class OpenMenu implements View.OnTouchListener
    {
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            int i = event.getAction();

            if (i == MotionEvent.ACTION_UP)
            {
                TrackingPopupLine addPicture = new TrackingPopupLine(CommonsCore.getResourceString(R.string.take_picture), getResources().getDrawable(R.drawable.icone_take_photo_white), new TrackingPopupLink()
                {
                    @Override
                    public void onClick()
                    {
                        takePicture();
                    }
                });
                TrackingPopupLine addPictureFromGallery = new TrackingPopupLine(CommonsCore.getResourceString(R.string.add_from_gallery), getResources().getDrawable(R.drawable.add_from_gallery), new TrackingPopupLink()
                {
                    @Override
                    public void onClick()
                    {
                        Intent galleryIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        startActivityForResult(galleryIntent, RESULT_LOAD_IMAGE);
                    }
                });
                TrackingPopupLine saveArticle = new TrackingPopupLine(CommonsCore.getResourceString(R.string.save), getResources().getDrawable(R.drawable.save_white), new TrackingPopupLink()
                {
                    @Override
                    public void onClick()
                    {
                        validateArticle();
                    }
                });

                ArrayList<TrackingPopupLine> actionLine = new ArrayList<>(0);
                actionLine.add(saveArticle);
                actionLine.add(addPicture);
                actionLine.add(addPictureFromGallery);

                TrackingPopup popup = new TrackingPopup(actionLine);
                popup.alertDialogAt(CreateArticle.this, (int) (event.getRawX() * 0.8f), (int) event.getRawY());
            }

            // Returns true so every touch on the icon is consumed.
            return true;
        }
    }

    /**
     * Tells the user the first thing blocking the save: a blank name or TTC price, otherwise a
     * missing category; if neither applies, nothing is shown.
     */
    private void displayMissingField()
    {
        if (isEmpty(nomArticle, prixTTC))
        {
            MessagePopup popup = new MessagePopup(this, CommonsCore.getResourceString(R.string.champs_empty));
            popup.show();
        }
        else if(categorieSpinner.getSelectedItemPosition() == -1 || !categExists)
        {
            MessagePopup popup = new MessagePopup(this, CommonsCore.getResourceString(R.string.no_categ));
            popup.show();
        }
    }

    /**
     * True only when the name, HT and TTC fields are non-blank, a category position is selected
     * and categories exist. Used both before saving and to decide whether leaving needs a
     * confirmation.
     */
    private boolean necessaryFieldsHaveBeenKeyed()
    {
        return !(isEmpty(nomArticle, prixHT, prixTTC)) && categorieSpinner.getSelectedItemPosition() != -1 && categExists;
    }

    /**
     * A null field or whitespace-only text counts as empty.
     */
    private static boolean isEmpty(EditText t){
        return t == null ? true : StringUtils.isBlank(t.getText().toString());
    }

    /**
     * True if any given field is empty; with no arguments it returns false.
     */
    private static boolean isEmpty(EditText... t){
        for (int i = 0; i < t.length; i++) {
            if(isEmpty(t[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Launches the scanner intent, limited to this app's own package; the result comes back to
     * onActivityResult with SCAN_REQUEST_CODE.
     */
    private View.OnClickListener cameraListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent("com.google.zxing.client.android.SCAN");
            intent.setPackage(CommonsCore.getApplicationPackageName());
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // Clear-top and clear-when-task-reset keep the scanner from stacking extra activity
            // copies or staying in the task after a reset.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

            startActivityForResult(intent, SCAN_REQUEST_CODE);
        }
    };
}
