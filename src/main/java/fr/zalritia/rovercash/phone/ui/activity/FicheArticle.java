/*
 * Shows one article on a phone screen and lets the user put a quantity of it into the current
 * sale. It displays the label, description, price (the list price struck through when the article
 * is promoted), stock, references, category and photos. getContentView binds the views, fills
 * them, loads the photos and wires the listeners, in that order; every step reads the article that
 * manageBundle took from the launching bundle. Adding goes through the current sale's
 * addDocLineStdImpl. Articles that must be edited, or that are parent articles needing a variant,
 * open another activity, and a chosen variant comes back through onActivityResult. The menu's
 * photo action fills the camera file, records it as a new article photo, saves and sends it, then
 * rebuilds the photo strip.
 */
package fr.zalritia.rovercash.phone.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.RoverCashLicense;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.database.LMBQueryExecutor;
import fr.zalritia.core.database.MetaFront;
import fr.zalritia.core.database.callback.LMBRequestOneCallback;
import fr.zalritia.core.holder.ListVentesHolder;
import fr.zalritia.core.images.LMBImageLoader;
import fr.zalritia.core.images.LMBImageSaver;
import fr.zalritia.core.images.LMBImageSender;
import fr.zalritia.core.internal.RoverCashMessageService;
import fr.zalritia.core.model.LMBArticle;
import fr.zalritia.core.model.LMBArticlePhoto;
import fr.zalritia.core.model.MetaFilter.LMBCategArticle;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.core.ui.utils.KeyboardUtils;
import fr.zalritia.core.ui.view.ZoomInZoomOut;
import fr.zalritia.datas.LMBLog;
import fr.zalritia.datas.display.DisplayUtils;
import fr.zalritia.datas.model.document.LMDocument;
import fr.zalritia.datas.profile.RoverCashProfile;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.phone.ui.action.UserAction;
import fr.zalritia.rovercash.tablet.ui.popup.ArticleDeclinaisonPopup;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class FicheArticle extends LMBPhoneActivity {
    /**
     * Bundle key for the parcelable article, read in manageBundle and reused when forwarding the
     * article to EditableArticle.
     */
    public static final String ARTICLE = "article";
    /**
     * Camera request code; kept apart from the 345 used for the variant popup so onActivityResult
     * can tell the two flows apart.
     */
    private static final int REQUEST_IMAGE_CAPTURE = 1;
    /**
     * Filled only from the launching bundle; getContentView and getMenuUserActions both
     * dereference it, so it must be set before either runs.
     */
    private LMBArticle article;

    private TextView title, category, description, stocks;
    private TextView price, pricePromed;
    private LinearLayout imagesContainer;
    private TextView ref1, ref2;
    private View less, more;
    private EditText qty;
    private ImageView cart;

    @Override
    protected void manageBundle(Bundle bundle) {
        if(bundle != null) article = (LMBArticle) bundle.getParcelable(ARTICLE);
    }

    @Override
    public ViewGroup getContentView(LayoutInflater inflater, ViewGroup parent) {
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.p_lmb_activity_fiche_article, parent, false);
        // Binding must come first, because loadContent, loadImages and initListeners all use the
        // view fields it assigns.
        initContentView(layout);
        loadContent();
        loadImages();
        initListeners();
        return layout;
    }

    private void initListeners() {

        less.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateQtyText(false);
            }
        });
        more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateQtyText(true);
            }
        });

        qty.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done key adds to the sale. Returning false leaves the event unconsumed,
                // so the keyboard's default handling still runs.
                if(actionId == EditorInfo.IME_ACTION_DONE){
                    tryAddProductToVente();
                }
                return false;
            }
        });

        cart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tryAddProductToVente();
            }
        });

    }

    @Override
    protected UserAction getHeaderUserAction() {
        return new UserAction(
                R.drawable.back_arrow,
                CommonsCore.getResourceString(R.string.back),
                new UserAction.OnUserActionClickListener() {
                    @Override
                    public void onUserActionClick(UserAction action, Context context, ViewGroup layout) {
                        onBackPressed();
                    }
                })
                .setImageSize(UserAction.IMAGESIZE.SMALL)
                .setTextSize(UserAction.TEXTSIZE.SMALL);
    }

    @Override
    protected String getMenuLibelle() {
        return CommonsCore.getResourceString(R.string.phone_menu_fiche_article);
    }

    @Override
    protected List<UserAction> getMenuUserActions() {
        // Starts sized for the photo action but grows to three entries when both barcodes are
        // present.
        List<UserAction> actions = new ArrayList<>(1);
        actions.add(new UserAction(
                CommonsCore.getResourceString(R.string.photo),
                new UserAction.OnUserActionClickListener() {
                    @Override
                    public void onUserActionClick(UserAction action, Context context, ViewGroup layout) {
                        takePicture();
                        collapseMenu();
                    }
                }
        ).setTextSize(UserAction.TEXTSIZE.NORMAL));

        String cb1 = article.getDataAsString("code_barre1");
        String cb2 = article.getDataAsString("code_barre2");

        // Barcode entries have no click listener; they only show the codes in the menu.
        if (StringUtils.isNotBlank(cb1)) { actions.add(new UserAction("Code barre 1: " + cb1, null).setTextSize(UserAction.TEXTSIZE.SMALL))	; }
        if (StringUtils.isNotBlank(cb2)) { actions.add(new UserAction("Code barre 2: " + cb2, null).setTextSize(UserAction.TEXTSIZE.SMALL))	; }

        return actions;
    }

    @Override
    protected List<UserAction> getFooterUserActions() {
        return null;
    }

    private void tryAddProductToVente() {
        // The local name shadows the EditText field, hence the qualified FicheArticle.this.qty.
        String qty = FicheArticle.this.qty.getText().toString();
        try {
            float qte = Float.parseFloat(qty);
            // A zero quantity is ignored without any message, and negative values are passed on to
            // the sale. For example "2.5" adds 2.5, "0" does nothing, and "abc" posts the
            // invalid-quantity message.
            if(qte != 0){
                addProductToVente(qte);
                KeyboardUtils.hideKeyboard(this, this.qty);
            }
        } catch (NumberFormatException e) {
            RoverCashMessageService.getInstance().postInfo(CommonsCore.getResourceString(R.string.invalid_qty), RoverCashMessageService.ImportanceLevel.LOW);
        }
    }

    private void addProductToVente(float qty) {
        LMBVente vente = ListVentesHolder.getInstance().getCurrentVente();
        // The returned code picks the follow-up; other result codes get no feedback here.
        LMDocument.DOC_LINE_OPERATION_RESULT result = vente.addDocLineStdImpl(article, qty);

        // Nothing was added; the same article is handed to EditableArticle under the ARTICLE key
        // so it can be edited there.
        if (result == LMDocument.DOC_LINE_OPERATION_RESULT.NOT_ADDED_MUST_BE_EDITED) {
                Intent intent = new Intent(this, EditableArticle.class);
                Bundle bundle = new Bundle();
                bundle.putParcelable(ARTICLE, this.article);
                intent.putExtras(bundle);
                startActivity(intent);
        }
        else if (result == LMDocument.DOC_LINE_OPERATION_RESULT.NOT_ADDED_PARENT_ARTICLE) {
            // The variant popup returns its choice to onActivityResult, which accepts it only for
            // request 345 with result code 648.
            Intent intent = new Intent(this, ArticleDeclinaisonPopup.class);
            Bundle bundle = new Bundle();
            bundle.putParcelable("article_parent", this.article);
            intent.putExtras(bundle);
            startActivityForResult(intent, 345);
        } else if(result == LMDocument.DOC_LINE_OPERATION_RESULT.ADDED || result == LMDocument.DOC_LINE_OPERATION_RESULT.UPDATED) {
            RoverCashMessageService.getInstance().postInfo(CommonsCore.getResourceString(R.string.product_added_in_ticket_lt), RoverCashMessageService.ImportanceLevel.LOW);
            // After a successful add the field is reset to "0", so another cart tap adds nothing
            // until the quantity is raised.
            this.qty.setText("0");
        }
    }

    private void updateQtyText(boolean more) {//true = +, false = -
        // Steps by exactly one with no lower bound: "0" minus gives "-1", and "1.5" plus gives
        // 2.5, formatted by DisplayUtils.formatFloat.
        int add = more ? 1 : -1;
        String qty = this.qty.getText().toString();
        try {
            float qte  = Float.parseFloat(qty);
            qte += add;
            this.qty.setText("" + DisplayUtils.formatFloat(qte));
        } catch (NumberFormatException e) {
            RoverCashMessageService.getInstance().postInfo(CommonsCore.getResourceString(R.string.invalid_qty), RoverCashMessageService.ImportanceLevel.LOW);
        }
    }

    private void initContentView(LinearLayout layout) {
        imagesContainer = layout.findViewById(R.id.article_image_container);
        title = layout.findViewById(R.id.article_libelle);
        category = layout.findViewById(R.id.article_categorie);
        description = layout.findViewById(R.id.article_description);
        stocks = layout.findViewById(R.id.article_stocks);

        price = layout.findViewById(R.id.article_price);
        pricePromed = layout.findViewById(R.id.article_price_promed);

        less = layout.findViewById(R.id.less);
        qty = layout.findViewById(R.id.qty);
        more = layout.findViewById(R.id.more);
        cart = layout.findViewById(R.id.cart);

        ref1 = layout.findViewById(R.id.article_ref1);
        ref2 = layout.findViewById(R.id.article_ref2);
    }

    private void loadContent(){
        title.setText(article.getDataAsString("lib"));
        description.setText(article.getDataAsString("description"));

        // When promoted, the struck-through price field shows pu_ttc_barre and pricePromed shows
        // pu_ttc. Otherwise only price is set and pricePromed keeps its layout text.
        if(article.isPromo()){
            price.setText(article.getDataAsBigDecimal("pu_ttc_barre").toPlainString() + " €");
            price.setPaintFlags(price.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            pricePromed.setText(article.getDataAsBigDecimal("pu_ttc").toPlainString() + " €");
        }else{
            price.setText(article.getDataAsBigDecimal("pu_ttc").toPlainString() + " €");
        }

        // The stock label comes from the mapping variable for stock 1. A Lite license shows "NC"
        // instead of the value.
        MappingManager mappingManager = new MappingManager();
        String stock1txt = mappingManager.getVariableValue(RoverCashConfig.Variables.STOCK_1);
        int stock1 = article.getDataAsInt("stock1");
        if(RoverCashLicense.getCurrentLicense().isRoverCashLite()){
            stocks.setText(stock1txt + " : NC");
        }else {
            stocks.setText(stock1txt + " : " + DisplayUtils.formatFloat(stock1));
        }

        // The quantity starts at 1 each time the content is built.
        qty.setText("1");

        String strRef1 = article.getDataAsString("reference1");
        String strRef2 = article.getDataAsString("reference2");
        ref1.setText("Ref. " + strRef1);
        // The second reference is shown only when it is non-blank and differs from the first;
        // otherwise ref2 keeps its layout text.
        if(!strRef1.equals(strRef2) && StringUtils.isNotBlank(strRef2)) ref2.setText("Ref. " + strRef2);

        initCategory();
    }

    /**
     * Runs once when the content is built and again after a photo is taken.
     */
    private void loadImages() {
        List<LMBArticlePhoto> articlePhotos = article.getArticlePhotos();
        // The placeholder is added without clearing the container. displayImages is the path that
        // clears it.
        if(articlePhotos.isEmpty()){
            addNoImage();
        }else{
            displayImages(articlePhotos);
        }
    }

    private void addNoImage() {
        ImageView img = new ImageView(FicheArticle.this);
        img.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        ((LinearLayout.LayoutParams) img.getLayoutParams()).setMargins(10, 20, 10, 20);
        img.setAdjustViewBounds(true);
        img.setImageDrawable(getResources().getDrawable(R.drawable.no_image));
        imagesContainer.addView(img);
    }

    private void displayImages(List<LMBArticlePhoto> articlePhotos){
        // Removes the placeholder or previously shown photos so a reload does not duplicate them.
        imagesContainer.removeAllViews();
        RoverCashProfile profile = RoverCashConfig.Profiles.getActiveProfile();
        for (final LMBArticlePhoto articlePhoto : articlePhotos) {
            final ImageView img = new ImageView(FicheArticle.this);
            img.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
            ((LinearLayout.LayoutParams) img.getLayoutParams()).setMargins(10, 10, 10, 10);
            img.setAdjustViewBounds(true);
            // Each view joins the container only in onImageLoaded. Photos therefore appear in the
            // order their loads finish, and a photo whose load never reports success is not added.
            LMBImageLoader.getInstance().loadImage(profile, articlePhoto, img, new LMBImageLoader.ImageLoaderListener() {
                @Override
                public void onImageLoaded() {
                    imagesContainer.addView(img);
                    img.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // A tap opens the zoom screen on the photo's local file, whose path
                            // LMBImageSaver derives from the active profile and the photo.
                            Intent intent = new Intent(FicheArticle.this, ZoomInZoomOut.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("path_to_image", LMBImageSaver.getArticlePhotoFilePath(RoverCashConfig.Profiles.getActiveProfile(), articlePhoto));
                            intent.putExtras(bundle);
                            startActivity(intent);
                            overridePendingTransition(R.anim.fade_enter, R.anim.fade_exit);
                        }
                    });
                }
            }, true);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 345 and 648 are the request and result codes shared with the variant popup. A missing
        // quantity extra defaults to 1. Unlike the direct add, success here does not reset the
        // quantity field.
        if (requestCode == 345 && resultCode == 648 && data != null) {

            if (data.getExtras() != null) {
                LMBArticle article = data.getExtras().getParcelable("result_extra_article_declinaison");
                float qty = data.getExtras().getFloat("result_extra_qty", 1f);
                LMBVente vente = ListVentesHolder.getInstance().getCurrentVente();
                LMDocument.DOC_LINE_OPERATION_RESULT result = vente.addDocLineStdImpl(article, qty);

                if (result == LMDocument.DOC_LINE_OPERATION_RESULT.ADDED || result == LMDocument.DOC_LINE_OPERATION_RESULT.UPDATED) {
                    RoverCashMessageService.getInstance().postInfo(CommonsCore.getResourceString(R.string.product_added_in_ticket));
                }
            }
        } else if(requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK){
            // The camera wrote to the path takePicture passed as EXTRA_OUTPUT. Recomputing it from
            // the same article key finds that file.
            final Uri takenPhotoUri = getPhotoFileUri(article);
            LMBImageLoader.getInstance().loadImage("file://"+takenPhotoUri.getPath(), new SimpleImageLoadingListener(){
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    // Builds the new photo record: empty url, linked to this article's key, order
                    // -1 and PNG mime type. It is stored in the active database before the image
                    // is saved and sent.
                    LMBArticlePhoto articlePhoto = new LMBArticlePhoto();
                    articlePhoto.setData("url", "");
                    articlePhoto.setData("id_article", article.getKeyValue());
                    articlePhoto.setData("type_mime", "image/png");
                    articlePhoto.setData("ordre", -1);
                    LMBQueryExecutor.saveInActiveDatabase(articlePhoto);

                    RoverCashProfile profile = RoverCashConfig.Profiles.getActiveProfile();
                    LMBImageSaver imageSaver = new LMBImageSaver(profile, articlePhoto, loadedImage);
                    // Saved synchronously so the file exists before the asynchronous send and the
                    // reload below read it.
                    imageSaver.executeSync();
                    LMBImageSender imageSender = new LMBImageSender(profile, articlePhoto);
                    imageSender.executeAsync();
                    // Reloads the article's derived data, presumably so getArticlePhotos includes
                    // the new record before the strip is rebuilt.
                    article.onLoadedFromDatabase();

                    loadImages();
                }
            });


        }else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void takePicture() {
        // Requests a full-size capture into the per-article file. If no activity can handle the
        // capture intent, nothing is launched and the menu simply closes.
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, getPhotoFileUri(article));
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
        }
    }

    /**
     * Resolves to <external files>/Pictures/<app name>/RoverCashTmp_<article key>.jpg. Each
     * article has one file, which each new capture overwrites.
     */
    private static Uri getPhotoFileUri(LMBArticle article) {
        // Package-specific pictures directory, in a sub-folder named after the app
        File mediaStorageDir = new File(
                CommonsCore.getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                CommonsCore.getResourceString(R.string.app_name));
        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()){
            // A failure to create the directory is only logged; the Uri is still returned.
            LMBLog.e(fr.zalritia.rovercash.phone.ui.activity.FicheArticle.class.getSimpleName(), "Failed to create picture directory");
        }

        // Return the file target for the photo based on filename
        String fileName = "RoverCashTmp_"+article.getKeyValue()+".jpg";
        return Uri.fromFile(new File(mediaStorageDir.getPath() + File.separator + fileName));
    }

    /**
     * Wraps the bitmap as a PNG, Base64-encoded without line breaks, under the single key "image".
     */
    private HashMap<String, Object> getParams(Bitmap bitmap) {
        HashMap<String, Object> params = new HashMap<>(0);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 0/*ignored for PNG*/, baos);
        byte[] bytes = baos.toByteArray();
        String image_str = Base64.encodeToString(bytes, Base64.NO_WRAP);

        params.put("image", image_str);
        return params;
    }

    private void initCategory() {
        // A value of -1 means no single category id is set. The principal one is then picked from
        // two parallel comma-separated lists.
        long id_categ = article.getDataAsLong("id_catalogue_categorie");
        if(id_categ == -1){
            String[] categs = article.getDataAsString("id_catalogue_categories").split(",");
            String[] princs = article.getDataAsString("principals").split(",");
            // Walks both lists up to the shorter length. Each entry whose flag matches "1"
            // overwrites id_categ, so the last principal entry wins. For example, categories "4,7"
            // with flags "0,1" give 7.
            for (int i = 0; i < categs.length && i < princs.length; i++) {
                if("1".matches(princs[i])){
                    try{
                        id_categ = Long.parseLong(categs[i]);
                    }catch (NumberFormatException e){
                        // An unparsable id is logged and skipped, leaving id_categ as it was.
                        LMBLog.e(FicheArticle.class.getSimpleName(), "Unable to parse principal id_categ as long : "+categs[i]);
                    }
                }
            }
        }
        // With no id the category view keeps its layout text. Otherwise the asynchronous lookup
        // hides the view when nothing is found or shows the category's label.
        if(id_categ != -1) {
            MetaFront.getById(new LMBRequestOneCallback<LMBCategArticle>() {
                @Override
                public void onNothingFound() {
                    category.setVisibility(View.GONE);
                }

                @Override
                public void callback(LMBCategArticle object) {
                    // A null result leaves the text unchanged rather than hiding the view.
                    if(object != null) category.setText("" + object.getDataAsString("lib"));
                }
            }, LMBCategArticle.class, id_categ);
        }


    }
}
