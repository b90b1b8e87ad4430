/*
 * Shows a popup activity with a swipeable pager of article detail pages and a touch-opened action
 * menu for the article on screen. The article list comes from the Catalogue's master list when a
 * Catalogue instance exists, otherwise from the intent extras. The pager repeats that list
 * LOOPS_COUNT times, so every lookup maps the pager position back to the list with a modulo. Menu
 * actions start camera, gallery, email-input or edit activities, and onActivityResult matches each
 * result by request code. It then posts messages to RoverCashMessageService, queues save events or
 * updates the current document. Tapping the cross or outside the inner panel closes the popup.
 */
package fr.zalritia.rovercash.tablet.ui.activity.popup;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.InputType;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.database.MetaFront;
import fr.zalritia.core.holder.CurrentDocumentHolder;
import fr.zalritia.core.internal.MSDataMessageWrapper;
import fr.zalritia.core.internal.RoverCashMessageService;
import fr.zalritia.core.model.LMBArticle;
import fr.zalritia.core.model.LMBEmailFicheArticle;
import fr.zalritia.core.model.LMBEvent;
import fr.zalritia.core.ui.utils.KeyboardUtils;
import fr.zalritia.datas.LMBLog;
import fr.zalritia.datas.holder.ListVendeursHolder;
import fr.zalritia.datas.json.parcelable.JSONArrayParcelable;
import fr.zalritia.datas.model.document.LMDocument;
import fr.zalritia.datas.profile.LMBProfile;
import fr.zalritia.datas.profile.RoverCashProfile;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.tablet.ui.activity.Catalogue;
import fr.zalritia.rovercash.tablet.ui.activity.fragment.FragmentFicheArticle;
import fr.zalritia.rovercash.tablet.ui.popup.InputPopup;
import fr.zalritia.rovercash.tablet.ui.popup.MessagePopup;
import fr.zalritia.rovercash.tablet.ui.popup.PopUpMultiMail;
import fr.zalritia.rovercash.tablet.ui.popup.TrackingPopup;
import fr.zalritia.rovercash.tablet.ui.popup.TrackingPopupLine;
import fr.zalritia.rovercash.tablet.ui.popup.TrackingPopupLink;
import fr.zalritia.rovercash.tablet.ui.popup.YesNoPopup;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class FichesArticle extends FragmentActivity {


    /**
     * Request code for the camera intent started by takePicture; onActivityResult matches it to
     * post the captured photo path.
     */
    private static final int REQUEST_IMAGE_CAPTURE = 1;
    /**
     * Extra keys read in onCreate: the start page index and the parcelable article list.
     */
    public static final String INDEX_TO_DISPLAY = "index";
    public static final String LIST_TO_DISPLAY = "list_to_display";
    /**
     * Request code for the gallery pick intent; it is checked together with RESULT_OK before the
     * selected image is loaded.
     */
    public static final int RESULT_LOAD_IMAGE = 546;
    /**
     * Subdirectory of the app's external pictures directory where the camera is told to write
     * photoFileName.
     */
    public final String APP_TAG = "RoverCash_tmp";
    public final String photoFileName = "photo.png";
    /**
     * Request code for EditArticle; onActivityResult handles result codes 100 and 144 for it.
     */
    private static final int REQUEST_EDIT_ARTICLE = 182;

    /**
     * Shared by the pager adapter, the action menu and the result handlers, which all index it
     * with the current pager item modulo its size.
     */
    protected List<LMBArticle> articles;
    private ViewPager mViewPager;
    private FicheArticlePagerAdapter fichesArticlesPagerAdapter;
    /**
     * Request code for PopUpMultiMail, whose result carries the addresses for emailing the article
     * sheet.
     */
    private static final int REQUEST_EMAIL_INPUT = 183;
    /**
     * Read once in onCreate from Catalogue's static field; when it is non-null, its master list
     * replaces the list passed in the extras.
     */
    private Catalogue catalogue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.popup_produit_fiche);

        mViewPager = (ViewPager) findViewById(R.id.pager);
        catalogue = Catalogue.instanceOfCatalogue;

        // The index chooses the first page shown; the list read here is kept only when no
        // Catalogue instance exists.
        Bundle bundle = this.getIntent().getExtras();
        int index = bundle.getInt(INDEX_TO_DISPLAY);
        articles = bundle.getParcelableArrayList(LIST_TO_DISPLAY);
        initFragmentArticles(articles, index);
        initInternalPopupSize();
        initCloseOnTouchOutside();

    }

    /**
     * Picks the list source, then builds the adapter, selects the start page and wires the close
     * cross and the menu. articles must be assigned before the adapter is set, because getCount
     * and getItem read it.
     */
    private void initFragmentArticles(List<LMBArticle> articles, int index) {
        if (catalogue != null) {
            this.articles = catalogue.mAdapter.getInvariantMasterList();
        } else {
            this.articles = articles;
        }
        fichesArticlesPagerAdapter = new FicheArticlePagerAdapter(getSupportFragmentManager());

        mViewPager.setAdapter(fichesArticlesPagerAdapter);
        // The start index falls in the first copy of the looped list, e.g. index 2 with 5 articles
        // shows position 2 out of 50.
        mViewPager.setCurrentItem(index);
        KeyboardUtils.hideKeyboard(this, mViewPager);

        findViewById(R.id.cross).setOnClickListener(OnCloseFicheArticle);
        // Opens the action menu for the current article when the touch is released (see
        // OnArticleToModify).
        findViewById(R.id.menuProduit).setOnTouchListener(new OnArticleToModify());
    }

    public ViewPager getViewPager() {
        return mViewPager;
    }

    /**
     * Asks the camera to write its picture to the URI from getPhotoFileUri, and starts it only
     * when some activity can resolve the intent.
     */
    public void takePicture() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, getPhotoFileUri(photoFileName));
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
        }
    }

    /**
     * Builds the file URI of fileName inside the APP_TAG directory, deleting the directory first
     * if it exists and then recreating it. onActivityResult calls it again to rebuild the same
     * path after capture.
     */
    public Uri getPhotoFileUri(String fileName)
    {
        File mediaStorageDir = new File(getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES), APP_TAG);
        if (mediaStorageDir.exists())
            mediaStorageDir.delete();

        mediaStorageDir.mkdirs();

        return Uri.fromFile(new File(mediaStorageDir.getPath() + File.separator + fileName));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // On camera success, posts message what 128 on the main looper, with the current article's
        // key cast to int as arg1, -1 as arg2 and the photo path as obj.
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK)
        {
            // The modulo maps a looped position back to the list, e.g. 3 articles at position 7
            // gives index 1.
            LMBArticle article = articles.get(mViewPager.getCurrentItem() % articles.size());
            Uri takenPhotoUri = getPhotoFileUri(photoFileName);
            Message msg = Message.obtain(new Handler(Looper.getMainLooper()), 128, (int) article.getKeyValue(), -1, takenPhotoUri.getPath());

            RoverCashMessageService.getInstance().post(msg);
        }
        else if(requestCode == REQUEST_EMAIL_INPUT){
            // Result 5 carries the "email_list" array. The addresses become a JSON array stored
            // with the article id in an LMBEmailFicheArticle. A CUSTOM event is queued only when
            // the active profile is an LMBProfile; otherwise nothing is sent.
            if(resultCode == 5) {
                LMBArticle article = articles.get(mViewPager.getCurrentItem() % articles.size());
                String[] mails =  data.getStringArrayExtra("email_list");
                JSONArray array = new JSONArrayParcelable();
                for(String mail : mails){
                    array.put(mail);
                }
                LMBEmailFicheArticle emailFicheArticle = new LMBEmailFicheArticle();
                emailFicheArticle.setData("id_article", article.getKeyValue());
                emailFicheArticle.setData("mails", array);
                RoverCashProfile profile = RoverCashConfig.Profiles.getActiveProfile();
                if(profile instanceof LMBProfile){
                    LMBEvent event = new LMBEvent(LMBEvent.Type.CUSTOM, (LMBProfile)profile, emailFicheArticle);
                    MetaFront.queueSaveOperation(event);
                }
            }

        } else if(requestCode == REQUEST_EDIT_ARTICLE){
            // Both codes wrap the returned article in an MSDataMessageWrapper (code 2 for 100,
            // code 3 for 144), post it and close the popup. Any other result code leaves the popup
            // open.
            if(resultCode == 100){
                LMBArticle article = data.getParcelableExtra("result_extra_article");
                Message msg = new MSDataMessageWrapper(2, article).getMessage();
                RoverCashMessageService.getInstance().post(msg);
                finish();
            } else if(resultCode == 144){
                LMBArticle article = data.getParcelableExtra("result_extra_article");
                Message msg = new MSDataMessageWrapper(3, article).getMessage();
                RoverCashMessageService.getInstance().post(msg);
                finish();
            }
        }
        else if (requestCode == 345 && resultCode == 648 && data != null)
        {
            if (data.getExtras() != null)
            {
                final LMBArticle declinaisonChosen = data.getExtras().getParcelable("result_extra_article_declinaison");
                final float qty =  data.getExtras().getFloat("result_extra_qty", 1);
                //On ajoute le produit dans le ticket en cours !
                LMDocument.DOC_LINE_OPERATION_RESULT result = CurrentDocumentHolder.getInstance().getCurrentDocument().addDocLineStdImpl(declinaisonChosen, qty);
                if(result == LMDocument.DOC_LINE_OPERATION_RESULT.ADDED || result == LMDocument.DOC_LINE_OPERATION_RESULT.UPDATED){
                    RoverCashMessageService.getInstance().postInfo(CommonsCore.getResourceString(R.string.product_added_in_ticket));
                }
            }
        } else if(requestCode == RESULT_LOAD_IMAGE && resultCode == RESULT_OK){
                if (data != null) {
                // Get the Image from data
                Uri selectedImage = data.getData();
                loadImageFromGallery(selectedImage);
            }
        } else {
            // Unmatched request codes go to FragmentActivity, which delivers results of requests
            // started by its fragments.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Resolves the picked URI to a file path through the MediaStore DATA column of the cursor's
     * first row. It then posts the same message 128 as the camera path, for the current article.
     */
    private void loadImageFromGallery(Uri selectedImage) {
        LMBArticle article = articles.get(mViewPager.getCurrentItem() % articles.size());
        String[] filePathColumn = { MediaStore.Images.Media.DATA };
        // Get the cursor
        Cursor cursor = getContentResolver().query(selectedImage,
                filePathColumn, null, null, null);
        cursor.moveToFirst();
        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
        String imgDecodableString = cursor.getString(columnIndex);
        cursor.close();

        Message msg = Message.obtain(new Handler(Looper.getMainLooper()), 128, (int) article.getKeyValue(), -1, imgDecodableString);

        RoverCashMessageService.getInstance().post(msg);
    }


    /**
     * On ACTION_UP it builds the menu lines for the article on screen and shows them at the touch
     * point. It returns true for every event so that this view receives the whole gesture.
     */
    private class OnArticleToModify implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            final View v2 = v;
            // Captured when the touch happens, so the edit, stock and delete lines act on this
            // article even if the pager moves later.
            final LMBArticle article = articles.get(mViewPager.getCurrentItem() % articles.size());
            if(MotionEvent.ACTION_UP == event.getAction()){
                TrackingPopupLine leaveArticle = new  TrackingPopupLine(CommonsCore.getResourceString(R.string.retour_catalogue), getResources().getDrawable(R.drawable.cross), new TrackingPopupLink() {
                    @Override
                    public void onClick() {
                        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v2.getRootView().getWindowToken(), 0);
                        finish();
                    }
                });

                TrackingPopupLine emailFicheArticle = new TrackingPopupLine(
                        CommonsCore.getResourceString(R.string.email_fiche_article),
                        getResources().getDrawable(R.drawable.resend_ticket),
                        new TrackingPopupLink() {
                            @Override
                            public void onClick() {
                                // Offers email input only when the active profile's server version
                                // supports "email_fiche_article"; otherwise it only shows an error
                                // message.
                                if(RoverCashConfig.Versionning.isLMBVersionSufficient(RoverCashConfig.Profiles.getActiveProfile(), "email_fiche_article")) {
                                    Intent mEmailInput = new Intent(FichesArticle.this, PopUpMultiMail.class);
                                    startActivityForResult(mEmailInput, REQUEST_EMAIL_INPUT);
                                } else {
                                    MessagePopup popup = new MessagePopup(FichesArticle.this, CommonsCore.getResourceString(R.string.email_fiche_article_versionning_error));
                                    popup.show();
                                }
                            }
                        });

                TrackingPopupLine editArticle = new TrackingPopupLine(CommonsCore.getResourceString(R.string.acfh_edit), getResources().getDrawable(R.drawable.pen), new TrackingPopupLink() {
                    @Override
                    public void onClick() {
                        // EditArticle receives the article under "article", and its result returns
                        // through REQUEST_EDIT_ARTICLE.
                        Intent mEditArticle = new Intent(FichesArticle.this, EditArticle.class);
                        Bundle bundle = new Bundle();
                        bundle.putParcelable("article", article);
                        mEditArticle.putExtras(bundle);
                        FichesArticle.this.startActivityForResult(mEditArticle, REQUEST_EDIT_ARTICLE);
                    }
                });

                TrackingPopupLine updateStock = new TrackingPopupLine(CommonsCore.getResourceString(R.string.update_stock), getResources().getDrawable(R.drawable.delivery_white), new TrackingPopupLink() {
                    @Override
                    public void onClick() {
                        InputPopup popup = new InputPopup(FichesArticle.this, CommonsCore.getResourceString(R.string.modify_stock), CommonsCore.getResourceString(R.string.save));

                        // Accepts decimal numbers, and the hint shows the article's current
                        // "stock1" value.
                        popup.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                        popup.setForceInput(true);
                        popup.setHint(article.getDataAsString("stock1"));
                        popup.setOnValidateListener(new InputPopup.OnInputPopupValidatedListener() {
                            @Override
                            public void onValidated(String input) {
                                try{
                                    // Valid input updates stock with 1L and posts message 256 with
                                    // the key as arg1, 1 as arg2 and the float as obj. Unparsable
                                    // input is logged and nothing is updated.
                                    float stockValue = Float.parseFloat(input);
                                    LMBArticle.updateStockOf(article, 1L, stockValue);
                                    Message msg = Message.obtain(new Handler(Looper.getMainLooper()), 256, (int) article.getKeyValue(), 1, stockValue);

                                    RoverCashMessageService.getInstance().post(msg);
                                } catch(NumberFormatException e){
                                    LMBLog.exception("NumberFormatException", e.getMessage(), e);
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

                TrackingPopupLine addPictureFromGallery = new TrackingPopupLine(CommonsCore.getResourceString(R.string.add_from_gallery),
                        getResources().getDrawable(R.drawable.add_from_gallery), new TrackingPopupLink() {
                    public void onClick(){
                        Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        startActivityForResult(galleryIntent, RESULT_LOAD_IMAGE);
                    }
                });

                TrackingPopupLine deleteArticle = new TrackingPopupLine(CommonsCore.getResourceString(R.string.delecte_article), getResources().getDrawable(R.drawable.box_white), new TrackingPopupLink() {
                    @Override
                    public void onClick() {
                        YesNoPopup popup = new YesNoPopup(FichesArticle.this, CommonsCore.getResourceString(R.string.confirm_delete_article));
                        popup.setOnValidateListener(new YesNoPopup.OnPopupValidatedListener() {
                            @Override
                            public void onPopupValidated(boolean yes) {
                                // After confirmation it deletes the article, posts an
                                // MSDataMessageWrapper code 3 notification and closes the popup;
                                // "no" does nothing.
                                if (yes) {
                                    article.deleteArticle();
                                    KeyboardUtils.hideKeyboard(FichesArticle.this, v2.getRootView());

                                    //Message de notification de la mise à jour
                                    LMBArticle article = articles.get(mViewPager.getCurrentItem() % articles.size());
                                    Message msg = new MSDataMessageWrapper(3, article).getMessage();

                                    RoverCashMessageService.getInstance().post(msg);

                                    finish();
                                }
                            }
                        });
                        popup.show();
                    }
                });

                // Menu order: leave is always first and delete always last. Edit needs a
                // non-parent article and a current seller with catalogue admin rights. Stock
                // update needs "gestion_stock". Both photo lines need a non-parent article.
                ArrayList<TrackingPopupLine> actionLine = new ArrayList<>(0);
                actionLine.add(leaveArticle);
                if(!article.isParent() && ListVendeursHolder.getInstance().getCurrent().canAdminCatalogueGererArticle()) {
                    actionLine.add(editArticle);
                }
                if(article.getDataAsBoolean("gestion_stock"))
                    actionLine.add(updateStock);
                if(!article.isParent()) {
                    actionLine.add(addPicture);
                    actionLine.add(addPictureFromGallery);
                }
                actionLine.add(deleteArticle);

                TrackingPopup popup = new TrackingPopup(actionLine);
                // The horizontal position is scaled by 0.8, e.g. a touch at raw x 1000 places the
                // popup at 800.
                popup.alertDialogAt(FichesArticle.this, (int)(event.getRawX() * 0.8F), (int)event.getRawY());
            }
            return true;
        }
    }

    /**
     * Simulates endless swiping by reporting several copies of the article list and mapping each
     * position back with a modulo.
     */
    public class FicheArticlePagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Number of copies of the list exposed to the pager when there is more than one article.
         */
        public static final int LOOPS_COUNT = 10;

        public FicheArticlePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // E.g. 4 articles at position 9 gives index 1, so page 9 shows the second article.
            int articleIndex = position % articles.size();
            Bundle args = new Bundle();
            args.putParcelable("article", articles.get(articleIndex));
            FragmentFicheArticle f = new FragmentFicheArticle();
            f.setArguments(args);
            // With a single article the fragment is flagged unique, matching getCount's single
            // page.
            if(articles.size() == 1){
                f.setListIsUnique(true);
            }
            return f;
        }

        @Override
        public int getCount() {
            // E.g. 4 articles give 40 pages and 1 article gives 1 page; an empty list gives 0
            // pages.
            return articles.size() == 1 ? articles.size() :  articles.size()*LOOPS_COUNT;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return CommonsCore.getResourceString(R.string.fiche_article);
        }
    }


    /**
     * Sizes the inner panel to the display width divided by 1.2 and the height divided by 1.1,
     * e.g. 1920x1200 gives 1600x1090.
     */
    private void initInternalPopupSize() {
        LinearLayout popupIns = (LinearLayout) findViewById(R.id.popup_ins);
        Display display = getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();
        popupIns.getLayoutParams().width = (int) (width / 1.2);
        popupIns.getLayoutParams().height = (int) (height / 1.1);
    }

    /**
     * Hides the soft keyboard before closing so it does not stay open over the caller.
     */
    private View.OnClickListener OnCloseFicheArticle = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getRootView().getWindowToken(), 0);
            finish();
        }
    };

    /**
     * Closes the popup on a release or cancel whose coordinates fall outside popup_ins's bounds,
     * after hiding the keyboard. Touches inside the panel are consumed without effect, since the
     * listener returns true for every event.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void initCloseOnTouchOutside() {
        findViewById(R.id.popup_ext).setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_CANCEL||event.getAction() == MotionEvent.ACTION_UP) {
                    View ins = findViewById(R.id.popup_ins);
                    if (event.getX() < ins.getX() || event.getX() > (ins.getX() + ins.getWidth()) || event.getY() < ins.getY() || event.getY() > (ins.getY() + ins.getHeight())) {
                        KeyboardUtils.hideKeyboard(FichesArticle.this, ins);
                        finish();
                    }
                }
                return true;
            }
        });

    }
}
