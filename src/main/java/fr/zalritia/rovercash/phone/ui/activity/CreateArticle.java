/*
 * Builds a phone screen for entering a new article (name, internal reference, barcode, category,
 * brand, VAT rate, prices, photos), writes it to the active database and returns it to the caller.
 * getContentView binds the views, fills the category, brand and VAT spinners, and attaches
 * listeners that recompute the pre-tax price from the tax-inclusive price and the selected rate.
 * Barcode scans and camera shots come back through onActivityResult, which fills the barcode field
 * or adds squared thumbnails to the shared photos list and redraws the image row. The header
 * action and the back-button popup both go through validateArticle, which ends in registerArticle
 * saving the article, then its photos, and finishing with RESULT_ARTICLE_CREATED.
 */
package fr.zalritia.rovercash.phone.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.images.LMBImageSaver;
import fr.zalritia.core.images.LMBImageSender;
import fr.zalritia.core.model.LMBArticle;
import fr.zalritia.core.model.LMBArticlePhoto;
import fr.zalritia.core.model.LMBTaxe;
import fr.zalritia.core.model.MetaFilter.LMBCategArticle;
import fr.zalritia.core.model.MetaFilter.LMBConstructeur;
import fr.zalritia.core.ui.LMBSpinnerAdapterNicer;
import fr.zalritia.core.ui.spinners.LMBAdvancedSpinnerAdapter;
import fr.zalritia.core.ui.view.ZoomInZoomOut;
import fr.zalritia.datas.compta.Maths;
import fr.zalritia.datas.display.DisplayUtils;
import fr.zalritia.datas.json.parcelable.JSONArrayParcelable;
import fr.zalritia.datas.model.LMTaxe;
import fr.zalritia.datas.profile.RoverCashProfile;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.phone.ui.action.UserAction;
import fr.zalritia.rovercash.tablet.ui.popup.InputPopup;
import fr.zalritia.rovercash.tablet.ui.popup.MessagePopup;
import fr.zalritia.rovercash.tablet.ui.popup.YesNoPopup;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Activity whose result is RESULT_CANCELED when the user leaves without saving, or
 * RESULT_ARTICLE_CREATED with the saved article under RESULT_EXTRA_ARTICLE_CREATED.
 */
public class CreateArticle extends LMBPhoneActivity{

	/**
	 * Intent extra key under which registerArticle puts the saved LMBArticle in the result intent.
	 */
	public static final String RESULT_EXTRA_ARTICLE_CREATED = "result_extra_article_created";
	public static final int RESULT_ARTICLE_CREATED = 199;
	public static final int RESULT_ABORTED = 247;
	/**
	 * Request code matched in onActivityResult to route a barcode scan result into codeBarreTV.
	 */
	private static final int SCAN_REQUEST_CODE = 49374;
    /**
     * Request code matched in onActivityResult to route a camera thumbnail into photos.
     */
    private static final int REQUEST_IMAGE_CAPTURE = 1;

	/**
	 * Category spinner; position 0 counts as no category in allFieldsHaveBeenKeyed, so an article
	 * cannot be saved while it is selected.
	 */
	private Spinner categorie;
	/**
	 * Brand spinner; unlike the category it is optional, and registerArticle stores -1 as
	 * id_marque when no LMBConstructeur is selected.
	 */
	private Spinner brand;
	private EditText refInterne;
	private EditText nomArticle;
	private EditText prixHT;
	private Spinner tva;
	private EditText prixTTC;
	private EditText codeBarreTV;
	private LinearLayout imagesContainer;
	private CheckBox mustBeEdited;

	private TextView addBrand;
	private TextView addCateg;

	/**
	 * Squared camera thumbnails in capture order, shared by the image row, the long-click removal
	 * and savePictures; recreated empty each time getContentView runs.
	 */
	private ArrayList<Bitmap> photos;


	// ------------------------------------------- LMBPhoneActivity's inherited methods ----------------------------------------------------

	@Override
	public ViewGroup getContentView(LayoutInflater inflater, ViewGroup parent) {
		LinearLayout linearLayout = (LinearLayout) inflater.inflate(R.layout.p_lmb_activity_create_article, parent, false);

		photos = new ArrayList<>(0);

		categorie = linearLayout.findViewById(R.id.categorie);
		brand = linearLayout.findViewById(R.id.brands);
		refInterne = linearLayout.findViewById(R.id.ref_interne);
		nomArticle = linearLayout.findViewById(R.id.nom_article);
		prixHT = linearLayout.findViewById(R.id.pu_ht);
		tva = linearLayout.findViewById(R.id.tva);
		prixTTC = linearLayout.findViewById(R.id.pu_ttc);
		codeBarreTV = linearLayout.findViewById(R.id.code_barre);
		imagesContainer = linearLayout.findViewById(R.id.article_image_container);
		mustBeEdited = linearLayout.findViewById(R.id.must_be_edited);

		addBrand = linearLayout.findViewById(R.id.add_brand);
		addCateg = linearLayout.findViewById(R.id.add_categ);
		// The inline add-category and add-brand links are wired only under the lite license; with
		// any other license they are hidden, so only existing entries can be picked.
		if(RoverCashLicense.getCurrentLicense().isRoverCashLite()){
			addCateg.setOnClickListener(addCategListener);
			addBrand.setOnClickListener(addBrandListener);
		} else {
			addCateg.setVisibility(View.GONE);
			addBrand.setVisibility(View.GONE);
		}

		// Spinners are filled before the price listeners are attached, so the VAT spinner already
		// has its items when its selection listener is set in initPriceListenners.
		initCategSpinner();
		initBrandSpinner();
		initVATSpinner();

		prixHT.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!isEmpty(prixTTC)){
					calculatePrixHt();
				}
			}
		});
		// Recomputes the pre-tax price on every edit of the tax-inclusive price; clearing the
		// field sets the pre-tax price to 0.00.
		prixTTC.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				calculatePrixHt();
			}
		});

		initPriceListenners();

		// The barcode button launches a scan whose result is handled in onActivityResult under
		// SCAN_REQUEST_CODE.
		linearLayout.findViewById(R.id.cameraBarreCode).setOnClickListener(cameraListener);
		linearLayout.findViewById(R.id.cameraTakePicture).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				takePicture();
			}
		});

		// Draws the initial row, which with no photos yet shows three placeholders.
		displayImages(photos);

		return linearLayout;
	}

    @Override
	protected List<UserAction> getFooterUserActions() {
		// No footer actions for this screen; the only action is the validate button in the header.
		return null;
	}

	@Override
	protected UserAction getHeaderUserAction() {
		// Header validate button; it saves nothing directly but runs validateArticle, which checks
		// the fields first.
		return new UserAction(R.drawable.check_blanc, CommonsCore.getResourceString(R.string.val), new UserAction.OnUserActionClickListener() {
			@Override
			public void onUserActionClick(UserAction action, Context context, ViewGroup layout) {
				validateArticle();
			}
		})
				.setTextSize(UserAction.TEXTSIZE.SMALL)
				.setImageSize(UserAction.IMAGESIZE.SMALL);
	}


	// ------------------------------------------- Listeners ---------------------------------------------------------------------------------------

	private View.OnClickListener addCategListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Prompts for a category name and creates a top-level, active category from it, with
            // -1 for the parent and tree fields and depth 0, then reloads the spinner with that
            // new category selected.
            final InputPopup input = new InputPopup(CreateArticle.this, CommonsCore.getResourceString(R.string.add_categ));
            input.setForceInput(true);
            input.setLargeInput(true);
            input.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_CLASS_TEXT);
            input.setOnValidateListener(new InputPopup.OnInputPopupValidatedListener() {
                @Override
                public void onValidated(String input) {
                    LMBCategArticle categ = new LMBCategArticle();
                    categ.setData("lib", input);
                    categ.setData("parent_id_catalogue_categorie", -1);
                    categ.setData("arbre_droit", -1);
                    categ.setData("arbre_gauche", -1);
                    categ.setData("ordre_general", -1);
                    categ.setData("profondeur", 0);
                    categ.setData("actif", true);

                    // Saved before the spinner reload so that the reloaded list contains the new
                    // category and its key can be matched in initCategSpinner.
                    LMBQueryExecutor.saveInActiveDatabase(categ);

                    initCategSpinner(categ);
                }
            });
            input.show();
        }
    };

    private View.OnClickListener addBrandListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Same flow as the category popup, but for a brand: an active LMBConstructeur named
            // after the input, saved and then preselected in the reloaded brand spinner.
            final InputPopup input = new InputPopup(CreateArticle.this, CommonsCore.getResourceString(R.string.add_brand));
            input.setForceInput(true);
            input.setLargeInput(true);
            input.setInputType(InputType.TYPE_CLASS_TEXT);
            input.setOnValidateListener(new InputPopup.OnInputPopupValidatedListener() {
                @Override
                public void onValidated(String input) {
                    LMBConstructeur brand = new LMBConstructeur();
                    brand.setData("lib_marque", input);
                    brand.setData("actif", true);

                    LMBQueryExecutor.saveInActiveDatabase(brand);

                    initBrandSpinner(brand);
                }
            });
            input.show();
        }
    };

    private View.OnClickListener cameraListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The scan intent is pinned to this application's own package, so the scan must be
			// handled by an activity inside the app; the result comes back as the SCAN_RESULT
			// extra.
			Intent intentScan = new Intent("com.google.zxing.client.android.SCAN");
			intentScan.setPackage(CommonsCore.getApplicationPackageName());
			intentScan.addCategory(Intent.CATEGORY_DEFAULT);
			intentScan.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intentScan.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			startActivityForResult(intentScan, SCAN_REQUEST_CODE);
		}
	};

	@Override
	public void onBackPressed() {
		// Asking to leave offers to save: yes goes through validateArticle, so with incomplete
		// fields a message popup appears and the screen stays open; no cancels and closes.
		YesNoPopup popup = new YesNoPopup(this, CommonsCore.getResourceString(R.string.leave_creation_article));
		popup.setYesButtonText(CommonsCore.getResourceString(R.string.yes));
		popup.setNoButtonText(CommonsCore.getResourceString(R.string.no));
		popup.setOnValidateListener(new YesNoPopup.OnPopupValidatedListener() {
			@Override
			public void onPopupValidated(boolean yes) {
				if(yes){
					validateArticle();
				} else {
					setResult(RESULT_CANCELED, getIntent());
					finish();
					overridePendingTransition(R.anim.fade_enter, R.anim.fade_exit);
				}
			}
		});
		popup.show();
	}

	/**
	 * Builds the article from the form, saves it, saves its photos, then closes with the article
	 * as result; callers reach it only after allFieldsHaveBeenKeyed has passed.
	 */
	private void registerArticle() {
		LMBArticle article = new LMBArticle();

		String refIn = refInterne.getText().toString();
		article.setData("reference1", refIn);

		// The barcode is set only when the field has non-blank text; otherwise code_barre1 is left
		// unset rather than stored empty.
		if(!isEmpty(codeBarreTV)) {
			article.setData("code_barre1", codeBarreTV.getText().toString());
		}

		// Prices are stored as the raw field text; pu_ht normally holds the value calculatePrixHt
		// wrote from pu_ttc and the VAT rate.
		String puHT= prixHT.getText().toString();
		article.setData("pu_ht", puHT);

		String puTTC = prixTTC.getText().toString();
		article.setData("pu_ttc", puTTC);

		String nomAr = nomArticle.getText().toString();
		article.setData("lib", nomAr);

		// The leading spinner entry is not an LMBCategArticle, so it maps to -1; validation
		// already rejects position 0 before this point.
		Object selectedCateg = categorie.getSelectedItem();
		if(selectedCateg instanceof LMBCategArticle) {
			article.setData("id_catalogue_categorie", ((LMBCategArticle) selectedCateg).getKeyValue());
		} else {
			article.setData("id_catalogue_categorie", -1);
		}

		if(brand.getSelectedItem() instanceof LMBConstructeur){
			article.setData("id_marque", ((LMBConstructeur)brand.getSelectedItem()).getKeyValue());
		} else {
			article.setData("id_marque", -1);
		}

		// The VAT spinner is filled only with LMBTaxe.getTVAS() entries, and the cast relies on
		// those entries being LMTaxe instances.
		LMTaxe taxe = ((LMTaxe) tva.getSelectedItem());
		article.upsertTVA(taxe);

		article.setData("must_be_edited", mustBeEdited.isChecked() ? 1 : 0);

		// New articles start with stock management on, zero in all five stock slots, availability
		// from the current time, no loyalty points, no purchase taxes and purchase prices of 0.00.
		article.setData("gestion_stock", 1);
		article.setData("stock1", 0);
		article.setData("stock2", 0);
		article.setData("stock3", 0);
		article.setData("stock4", 0);
		article.setData("stock5", 0);
		String currentDate = LMBDateFormatters.getFormatterForRequest().format(Calendar.getInstance().getTime());
		article.setData("date_debut_dispo", currentDate);
		article.setData("gain_pts_fidelite", 0);
		article.setData("liste_taxes_achat", new JSONArrayParcelable());
		article.setData("id_valorisation", -1);
		article.setData("pa_ht", "0.00");
		article.setData("pa_ttc", "0.00");

		// The article is saved before its photos, and savePictures then reads
		// article.getKeyValue() for each photo's id_article.
		LMBQueryExecutor.saveInActiveDatabase(article);

		if(!photos.isEmpty()){
			savePictures(article);
		}

		// The saved article is attached to the launching intent, which is returned as the result.
		setResult(RESULT_ARTICLE_CREATED, getIntent().putExtra(RESULT_EXTRA_ARTICLE_CREATED, article));
		finish();
		overridePendingTransition(R.anim.fade_enter, R.anim.fade_exit);
	}

	/**
	 * For each bitmap in capture order, stores a photo row holding the PNG as Base64 with an empty
	 * URL and order -1, saves the image synchronously, then starts its upload asynchronously.
	 */
	private void savePictures(LMBArticle article) {
		RoverCashProfile profile = RoverCashConfig.Profiles.getActiveProfile();

		for (int i = 0; i < photos.size(); i++) {
			Bitmap bitmap = photos.get(i);

			String base64img = bitmapToBase64(bitmap);

			LMBArticlePhoto articlePhoto = new LMBArticlePhoto();

			articlePhoto.setData("image", base64img);
			articlePhoto.setData("url", "");
			articlePhoto.setData("id_article", article.getKeyValue());
			articlePhoto.setData("type_mime", "image/png");
			articlePhoto.setData("ordre", -1);

			LMBQueryExecutor.saveInActiveDatabase(articlePhoto);

			LMBImageSaver imageSaver = new LMBImageSaver(profile, articlePhoto, bitmap);
			imageSaver.executeSync();
			LMBImageSender imageSender = new LMBImageSender(profile, articlePhoto);
			imageSender.executeAsync();
		}
	}

	/**
	 * PNG is lossless, so the quality argument of 100 has no effect on the bytes; NO_WRAP keeps
	 * the Base64 text on one line with no line breaks.
	 */
	private String bitmapToBase64(Bitmap btp){
		ByteArrayOutputStream objectByteArrayOutputStream = new ByteArrayOutputStream();
		btp.compress(Bitmap.CompressFormat.PNG, 100, objectByteArrayOutputStream);
		return Base64.encodeToString(objectByteArrayOutputStream.toByteArray(), Base64.NO_WRAP);
	}


	// ------------------------------------------- Spinners ---------------------------------------------------------------------------------------

	private void initBrandSpinner() {
		initBrandSpinner(null);
	}

	/**
	 * Loads every brand asynchronously, sorts them by lowercase display name, installs them in the
	 * spinner and, when defaultConstructor is given, selects the entry with the same key.
	 */
	private void initBrandSpinner(final LMBConstructeur defaultConstructor){
		MetaFront.getListOf(new LMBRequestListCallback<LMBConstructeur>() {
			@Override
			public void onNothingFound() {
				// An empty result still goes through callback so the spinner gets an adapter
				// holding only its leading entry.
				callback(new ArrayList<LMBConstructeur>(0));
			}

			@Override
			public void callback(List<LMBConstructeur> constructeurs) {
				final String brand = CommonsCore.getResourceString(R.string.config_block_brand);
				Collections.sort(constructeurs, new Comparator<LMBConstructeur>() {
					@Override
					public int compare(LMBConstructeur brand1, LMBConstructeur brand2) {
						String brandNamed1 = StringUtils.lowerCase(brand1.toString());
						String brandNamed2 = StringUtils.lowerCase(brand2.toString());
						return brandNamed1.compareTo(brandNamed2);
					}
				});

				CreateArticle.this.brand.setPrompt(brand);
				LMBAdvancedSpinnerAdapter brandAdapter = new LMBAdvancedSpinnerAdapter(brand, CommonsCore.getResourceString(R.string.unselect), constructeurs);
				CreateArticle.this.brand.setAdapter(brandAdapter);

				// List index i maps to spinner position i + 1; when no key matches, index stays 0
				// and the leading entry is selected. Example: a new brand sorted third (i = 2) is
				// selected at position 3.
				if(defaultConstructor != null){
					int index = 0;
					for (int i = 0; i < constructeurs.size(); i++) {
						if (constructeurs.get(i).getKeyValue() == defaultConstructor.getKeyValue()) {
							index = i + 1;
							break;
						}
					}
					CreateArticle.this.brand.setSelection(index);
				}
			}
		}, LMBConstructeur.class);
	}

	private void initCategSpinner() {
		initCategSpinner(null);
	}

	/**
	 * Same loading, sorting and preselection as initBrandSpinner, applied to categories; after a
	 * match, position i + 1 is selected, and no match leaves position 0, which validation rejects.
	 */
	private void initCategSpinner(final LMBCategArticle defaultCateg){
        MetaFront.getListOf(new LMBRequestListCallback<LMBCategArticle>() {
            @Override
            public void onNothingFound() {
                callback(new ArrayList<LMBCategArticle>(0));
            }

            @Override
            public void callback(List<LMBCategArticle> categs) {
                final String categ = CommonsCore.getResourceString(R.string.config_block_categ);
                Collections.sort(categs, new Comparator<LMBCategArticle>() {
                    @Override
                    public int compare(LMBCategArticle categ1, LMBCategArticle categ2) {
                        String categNamed1 = StringUtils.lowerCase(categ1.toString());
                        String categNamed2 = StringUtils.lowerCase(categ2.toString());
                        return categNamed1.compareTo(categNamed2);
                    }
                });

                CreateArticle.this.categorie.setPrompt(categ);
                LMBAdvancedSpinnerAdapter categAdapter = new LMBAdvancedSpinnerAdapter(categ, CommonsCore.getResourceString(R.string.unselect), categs);
                CreateArticle.this.categorie.setAdapter(categAdapter);

                if(defaultCateg != null){
                    int index = 0;
                    for (int i = 0; i < categs.size(); i++) {
                        if (categs.get(i).getKeyValue() == defaultCateg.getKeyValue()) {
                            index = i + 1;
                            break;
                        }
                    }
                    CreateArticle.this.categorie.setSelection(index);
                }
            }
        }, LMBCategArticle.class);
    }

	private void initVATSpinner() {
		// Copies the VAT list into an Object array for the adapter; the list is fetched again for
		// each element.
		Object[] tvas = new Object[LMBTaxe.getTVAS().size()];
		for(int i = 0, size = LMBTaxe.getTVAS().size();i < size ; i++)
		{
			tvas[i] = LMBTaxe.getTVAS().get(i);
		}
		LMBSpinnerAdapterNicer tvaSpinnerAdapter = new LMBSpinnerAdapterNicer(CommonsCore.getResourceString(R.string.choose_tva), tvas );
		tva.setPrompt(CommonsCore.getResourceString(R.string.choose_tva));
		tva.setAdapter(tvaSpinnerAdapter);
		// Preselects position 4 of the VAT spinner; calculatePrixHt copies the price unchanged
		// only for positions 0 and 1.
		tva.setSelection(4);
	}

	/**
	 * Attaches the remaining triggers for recomputing the pre-tax price: a click on the pre-tax
	 * field, focus leaving the tax-inclusive field, and a new VAT selection, each only when the
	 * tax-inclusive field is not blank.
	 */
	private void initPriceListenners(){
		// setOnClickListener replaces any listener set earlier, so this is the click handler left
		// on the pre-tax field.
		prixHT.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!isEmpty(prixTTC)){
					calculatePrixHt();
				}
			}
		});
		prixTTC.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus && !isEmpty(prixTTC)){
					calculatePrixHt();
				}
			}
		});
		tva.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if(!isEmpty(prixTTC)){
					calculatePrixHt();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
	}


	// ------------------------------------------- Pictures ---------------------------------------------------------------------------------------

	private void takePicture() {
		// Without an output URI, the camera app returns only a small thumbnail in the data extra,
		// which onActivityResult reads; if no camera app can handle the intent, nothing happens.
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
			startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Scan and camera results are told apart by request code; any other request goes to the
		// superclass.
		if (requestCode == SCAN_REQUEST_CODE) {
			if (resultCode == RESULT_OK) {
				// A scan that is cancelled or returns no SCAN_RESULT leaves the barcode field
				// unchanged.
				String contents = data.getStringExtra("SCAN_RESULT");

				if (contents != null) {
					codeBarreTV.setText(contents);
				}
			}
		} else if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK && data != null) {
			Bundle extras = data.getExtras();
			if(extras!=null){
				// The thumbnail is cropped to a centred square before being added, so every stored
				// and displayed photo is square.
				Bitmap imageBitmap = (Bitmap) extras.get("data");
				Bitmap bitmap = SquareBitmap(imageBitmap);

				photos.add(bitmap);

				displayImages(photos);
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Rebuilds the whole image row from the list: one tile per photo, then placeholders up to
	 * three tiles. Example: 1 photo gives 1 photo tile and 2 placeholders; 4 photos give 4 tiles
	 * and none.
	 */
	private void displayImages(final List<Bitmap> photos) {
		List<LinearLayout> imgView = generateImageView(photos);

		// Fill the remaining slots up to three with placeholder images
		int n = Math.max(0, 3 - photos.size());
		List<LinearLayout> noImg = generateNoImageView(n);
		for(int i = 0; i < noImg.size(); i++){
			imgView.add(noImg.get(i));
		}

		imagesContainer.removeAllViews();
		for(int i = 0; i < imgView.size(); i++){
			imagesContainer.addView(imgView.get(i));
			imagesContainer.invalidate();
			imagesContainer.requestLayout();
		}
	}

	/**
	 * Each tile opens a zoom view on click, with the photo passed as PNG bytes under
	 * bytearray_image, and on long click asks to delete that photo.
	 */
	private List<LinearLayout> generateImageView(final List<Bitmap> photos) {
		List<LinearLayout> imgView = new ArrayList<>(0);

		for(int i = 0, size = photos.size(); i < size; i++){
			final LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(R.layout.component_empty_image, imagesContainer, false);
			ImageView img = layout.findViewById(R.id.image);
			int pixelMargin = (int)DisplayUtils.convertDpToPixel(5.0f, this);
			LinearLayout.LayoutParams lp= (LinearLayout.LayoutParams) layout.getLayoutParams();
			lp.setMargins(pixelMargin, pixelMargin, pixelMargin, pixelMargin);

			img.setImageBitmap(photos.get(i));

			// The captured index is valid only until the next redraw; after a removal,
			// displayImages rebuilds every tile so indices match the list again.
			final int finalI = i;
			img.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(CreateArticle.this, ZoomInZoomOut.class);
					Bundle bundle = new Bundle();
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					photos.get(finalI).compress(Bitmap.CompressFormat.PNG, 100, bos);
					bundle.putByteArray("bytearray_image", bos.toByteArray());
					intent.putExtras(bundle);
					startActivity(intent);
					overridePendingTransition(R.anim.fade_enter, R.anim.fade_exit);
				}
			});
			img.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					YesNoPopup popup = new YesNoPopup(CreateArticle.this, CommonsCore.getResourceString(R.string.delete_picture));
					popup.setOnValidateListener(new YesNoPopup.OnPopupValidatedListener() {
						@Override
						public void onPopupValidated(boolean yes) {
							if(yes){
								// Removes the bitmap object at that index, then redraws so
								// placeholders refill the row up to three.
								photos.remove(photos.get(finalI));
								displayImages(photos);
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

	private List<LinearLayout> generateNoImageView(int i) {
		List<LinearLayout> imgView = new ArrayList<>(i);

		for(int j = 0; j < i; j++){
			imgView.add(addNoImage());
		}

		return imgView;
	}

	/**
	 * Placeholder tile showing the squared no_image drawable, with the same 5 dp margins as photo
	 * tiles; tapping it opens the camera.
	 */
	private LinearLayout addNoImage() {
		LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(R.layout.component_empty_image, imagesContainer, false);
		ImageView img = layout.findViewById(R.id.image);
		Bitmap btp = BitmapFactory.decodeResource(getResources(), R.drawable.no_image);
		Bitmap bitmap = SquareBitmap(btp);
		int pixelMargin = (int)DisplayUtils.convertDpToPixel(5.0f, this);
		LinearLayout.LayoutParams lp= (LinearLayout.LayoutParams) layout.getLayoutParams();
		lp.setMargins(pixelMargin, pixelMargin, pixelMargin, pixelMargin);

		img.setImageBitmap(bitmap);
		img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				takePicture();
			}
		});

		return layout;
	}


	// ------------------------------------------- UTILS ---------------------------------------------------------------------------------------

	private void calculatePrixHt(){
		String ttc = prixTTC.getText().toString();

		if(isEmpty(prixTTC)){
			prixHT.setText("0.00");
		} else if(tva.getSelectedItemPosition() <= 1){
			prixHT.setText(ttc);
		} else {
			try {
				BigDecimal pu_ttc = new BigDecimal(ttc);
				LMTaxe taxe = (LMTaxe) tva.getSelectedItem();
				String ht = Maths.getHTOf(pu_ttc, taxe).setScale(2, RoundingMode.HALF_UP).toPlainString();
				prixHT.setText(ht);
			} catch (NumberFormatException e){
				prixHT.setText("0.00");
			}
		}
	}

	/**
	 * Shows a message and returns false when the name or either price is blank, or when no
	 * category is chosen; brand, reference, barcode and photos are not required.
	 */
	private boolean allFieldsHaveBeenKeyed() {
		boolean validate = false;

		if (isEmpty(nomArticle, prixHT, prixTTC)) {
			MessagePopup popup = new MessagePopup(this, CommonsCore.getResourceString(R.string.champs_empty));
			popup.show();

		} else if(categorie.getSelectedItemPosition() == 0) {
			MessagePopup popup = new MessagePopup(this, CommonsCore.getResourceString(R.string.no_categ));
			popup.show();

		} else {
			validate = true;
		}

		return validate;
	}

	/**
	 * A null field or text made only of whitespace counts as empty.
	 */
	private static boolean isEmpty(EditText t) {
		return t == null || StringUtils.isBlank(t.getText().toString());
	}

	/**
	 * True as soon as any field is empty; with no arguments it returns false.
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
	 * Crops the largest centred square from the source. Example: 640x480 gives size 480, x = 80, y
	 * = 0, keeping columns 80 to 559.
	 */
	private Bitmap SquareBitmap(Bitmap source){
		int size = Math.min(source.getWidth(), source.getHeight());

		int x = (source.getWidth() - size)/2;
		int y = (source.getHeight() - size)/2;

		return Bitmap.createBitmap(source, x, y, size, size);
	}

	/**
	 * After the field checks pass, saving without photos needs a confirmation; answering no keeps
	 * the form open, while any photo means saving at once.
	 */
	private void validateArticle() {
		if (allFieldsHaveBeenKeyed()) {
			if (photos.isEmpty()) {
				YesNoPopup popup = new YesNoPopup(this, CommonsCore.getResourceString(R.string.no_picture_add));
				popup.setYesButtonText(CommonsCore.getResourceString(R.string.go_on));
				popup.setOnValidateListener(new YesNoPopup.OnPopupValidatedListener() {
					@Override
					public void onPopupValidated(boolean yes) {
						if(yes) {
							registerArticle();
						}
					}
				});
				popup.show();
			} else {
				registerArticle();
			}
		}
	}

}
