/*
 * A base screen for the phone UI that every subclass shares: it inflates one common layout holding
 * a side drawer, a header and a footer, then asks the subclass for the body through
 * getContentLayout. The subclass customises the header and footer with the public setters, and the
 * drawer items either switch pages in MainPhoneFragmentActivity or start other screens through
 * startLMBPhoneActivity, which tags each launch with the caller's class. While the activity is
 * alive it is registered with RoverCashMessageService. Incoming info messages briefly replace the
 * header title with an animated banner, and the title set by the subclass comes back afterwards.
 */
package fr.zalritia.rovercash.smartphone.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.holder.CurrentDocumentHolder;
import fr.zalritia.core.images.LMBImageDisplayer;
import fr.zalritia.core.internal.MSHandler;
import fr.zalritia.core.internal.MSInfoHandler;
import fr.zalritia.core.internal.RoverCashMessageService;
import fr.zalritia.datas.model.document.LMDocument;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.smartphone.ui.activity.configuration.PhoneConfigurationMenu;

import java.math.BigDecimal;

public abstract class LMBPhoneActivity extends FragmentActivity {

	/**
	 * Extra key under which startLMBPhoneActivity stores the Class object of the activity that did
	 * the launch.
	 */
	public static final String CALLER_ACTIVITY_CLASS = "caller_activity_class";
    /**
     * Request code for the scan launched by requestBarcodeScan, so its result can be recognised in
     * onActivityResult (0xC0DE is 49374).
     */
    public static final int SCAN_REQUEST_CODE = 0xC0DE;

	private LinearLayout container, header, footer;
	private DrawerLayout drawer;
	private ImageView menu, cross, leftImg, rightImg;
	private TextView leftText, rightText, footerText, title;
	private View goToCurrentVente, goToAnnuaire, goToCatalogue, goToStats, goToHisto, goToConfig, goToDeco;

	/**
	 * Always this activity, set in onCreate, so that the anonymous listeners can test its runtime
	 * type.
	 */
	private Activity activity;

	/**
	 * Toggles the left drawer: a click while it is open closes it, any other click opens it.
	 */
	private View.OnClickListener onOpenDrawer = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(drawer.isDrawerOpen(Gravity.LEFT)){
				drawer.closeDrawer(Gravity.LEFT);
			}else{
				drawer.openDrawer(Gravity.LEFT);
			}
		}
	};

    /**
     * The init order matters: the drawer, header and footer views are found before the subclass
     * content is inflated, so getContentLayout can already call the header and footer setters. The
     * message handler is registered last because it writes into the title view.
     */
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(getLayoutInflater().inflate(R.layout.p_lmb_activity, null, false));

		activity = this;
		container = (LinearLayout) findViewById(R.id.p_activity_container);

		initDrawerMenu();
		initHeader();
		initFooter();

		requestContent();
        RoverCashMessageService.getInstance().register(mRCInfoHandler);
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the handler so the service stops delivering messages to an activity that has
        // been destroyed.
        RoverCashMessageService.getInstance().unregister(mRCInfoHandler);
    }

    public void setActivityTitle(String title){
        this.title.setText(title);
    }

	/**
	 * Clears the container first so that only the one view the subclass returns is ever shown. The
	 * container is passed as the parent for layout parameters, and the view is then added by hand.
	 */
	private void requestContent(){
		container.removeAllViews();
		View contentLayout = getContentLayout(getLayoutInflater(), container);
		container.addView(contentLayout);
	}

	/**
	 * Starts the screen with no extra options, then closes this screen's drawer so it is shut if
	 * the user comes back.
	 */
	public void startLMBPhoneActivity(Intent intent){
		startLMBPhoneActivity(intent, null);
        drawer.closeDrawer(Gravity.LEFT);
	}

    /**
     * Merges extras in this order: a copy of the options, then the caller's class, then the
     * intent's own extras. Later puts win on equal keys, so with options {a:1} and intent extras
     * {a:2} the launched activity sees a=2. A null options bundle is treated as empty.
     */
    public void startLMBPhoneActivity(Intent intent, Bundle options){
        if(options == null){
            options = new Bundle();
        }
        Bundle tempOptions = new Bundle(options);

        tempOptions.putSerializable(CALLER_ACTIVITY_CLASS, getClass());
        Bundle extras = intent.getExtras();
        if(extras != null){
            tempOptions.putAll(extras);
        }
        intent.putExtras(tempOptions);

        startActivity(intent);
    }

	@Override
	public void finish() {
        super.finish();
	}

	/**
	 * Subclasses can override this to supply a different enter animation resource.
	 */
	protected int getOnActivityCreatedAnimations(){
		return R.anim.right_to_left_enter;
	}

	/**
	 * Subclasses can override this to supply a different exit animation resource.
	 */
	protected int getOnActivityTerminatedAnimations(){
		return R.anim.right_to_left_exit;
	}

	private void initHeader() {
		header = (LinearLayout) findViewById(R.id.p_header);
		menu = (ImageView) findViewById(R.id.p_menu);
		cross = (ImageView) findViewById(R.id.p_cross);
		title = (TextView) findViewById(R.id.p_title);
		menu.setOnClickListener(onOpenDrawer);
		// The initial title comes from the subclass. The info-message animation restores it from
		// the same source.
		title.setText(getActivityTitle());
	}

	public void closeMainDrawer() {
		drawer.closeDrawer(Gravity.LEFT);
	}

	/**
	 * Defaults to also finishing the activity after the back action.
	 */
	public void setHeaderOnBackArrow(){
		setHeaderOnBackArrow(Boolean.TRUE);
	}
	/**
	 * Turns the left header icon into a back arrow that replaces the drawer toggle. A click runs
	 * onBackPressed and, when isFinishing is true, also calls finish. The padding is given in
	 * pixels.
	 */
	public void setHeaderOnBackArrow(final Boolean isFinishing){
		initHeaderLeftImg(R.drawable.arrow_left_thin_grey, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
				if(isFinishing) {
					finish();
				}
			}
		});
		menu.setPadding(16, 16, 16, 16);
	}

	/**
	 * Shows the left header image and sets its listener in one call.
	 */
	public void initHeaderLeftImg(int drawable, View.OnClickListener listener){
		setHeaderLeftImageDrawable(drawable);
		setHeaderLeftImgListener(listener);
	}

	public void setHeaderLeftImgListener(View.OnClickListener listener){
		menu.setOnClickListener(listener);
	}
	public void setHeaderLeftImageDrawable(int drawable){
		menu.setVisibility(View.VISIBLE);
		menu.setImageDrawable(LMBImageDisplayer.getDrawable(this, drawable));
	}

	/**
	 * Same as initHeaderLeftImg but for the right header image.
	 */
	public void initHeaderRightImg(int drawable, View.OnClickListener listener){
		setHeaderRightImageDrawable(drawable);
		setHeaderRightImgListener(listener);
	}

	public void setHeaderRightImgListener(View.OnClickListener listener){
		cross.setOnClickListener(listener);
	}

	public void setHeaderRightImageDrawable(int drawable){
		cross.setVisibility(View.VISIBLE);
		cross.setImageDrawable(LMBImageDisplayer.getDrawable(this, drawable));
	}

	public void hideHeader() {
		header.setVisibility(View.GONE);
	}
	public void showHeader() {
		header.setVisibility(View.VISIBLE);
	}

	/**
	 * Uses INVISIBLE rather than GONE, so the image keeps its space and the title stays in place.
	 */
	public void hideHeaderImgRight() {
		cross.setVisibility(View.INVISIBLE);
	}

	/**
	 * Also INVISIBLE, so the header layout does not shift.
	 */
	public void hideHeaderMenu() {
		menu.setVisibility(View.INVISIBLE);
	}

	private void initFooter() {
		footer = (LinearLayout)findViewById(R.id.p_main_footer);
		leftImg = (ImageView)findViewById(R.id.p_footer_left_img);
		leftText = (TextView)findViewById(R.id.p_footer_left_text);
		footerText = (TextView)findViewById(R.id.p_footer_main_text);
		rightImg = (ImageView)findViewById(R.id.p_footer_right_img);
		rightText = (TextView)findViewById(R.id.p_footer_right_text);
	}

	public void setFooterOnGreenTheme(){
		footer.setBackgroundColor(getResources().getColor(R.color.green));
		footerText.setTextColor(getResources().getColor(R.color.blanc));
	}

	public View getFooter() {
		return footer;
	}
	public void hideFooter() {
		footer.setVisibility(View.GONE);
	}
	public void showFooter() {
		footer.setVisibility(View.VISIBLE);
	}
	public void hideFooterLeftImg() {
		leftImg.setVisibility(View.GONE);
	}
	public void showFooterLeftImg() {
		leftImg.setVisibility(View.VISIBLE);
	}
	public void hideFooterLeftText() {
		leftText.setVisibility(View.GONE);
	}
	public void hideFooterRightImg() {
		rightImg.setVisibility(View.GONE);
	}
	public void hideFooterRightText() {
		rightText.setVisibility(View.GONE);
	}

	public void setFooterText(String text){
		footerText.setText(text);
	}
	public void setFooterTextListener(View.OnClickListener listener){
		footerText.setOnClickListener(listener);
	}
	/**
	 * Each footer text or image setter also makes its view visible. A caller only hides a piece
	 * explicitly, through the hide methods or refreshFooterContent.
	 */
	public void setFooterRightText(String text){
		rightText.setVisibility(View.VISIBLE);
		rightText.setText(text);
	}

	public void setFooterLeftText(String text){
		leftText.setVisibility(View.VISIBLE);
		leftText.setText(text);
	}

	public void setFooterLeftImgDrawable(int drawable){
		leftImg.setVisibility(View.VISIBLE);
		leftImg.setImageDrawable(LMBImageDisplayer.getDrawable(this, drawable));
	}

	public void setFooterRightImgDrawable(int drawable){
		rightImg.setVisibility(View.VISIBLE);
		rightImg.setImageDrawable(LMBImageDisplayer.getDrawable(this, drawable));
	}

	public void setFooterLeftImgListener(View.OnClickListener listener){
		leftImg.setOnClickListener(listener);
	}
	public void setFooterRightTextListener(View.OnClickListener listener){
		rightText.setOnClickListener(listener);
	}
	public void setFooterRightImgListener(View.OnClickListener listener){
		rightImg.setOnClickListener(listener);
	}

	public void initFooterLeftImg(int drawable, View.OnClickListener listener){
		setFooterLeftImgDrawable(drawable);
		setFooterLeftImgListener(listener);
	}

	public void initFooterRightImg(int drawable, View.OnClickListener listener){
		setFooterRightImgDrawable(drawable);
		setFooterRightImgListener(listener);
	}

	public void initFooterTextAndListener(String text, View.OnClickListener listener){
		setFooterText(text);
		setFooterTextListener(listener);
	}

	/**
	 * Reads the total of the current document from CurrentDocumentHolder, calling getTTCSumAmt
	 * with true. When isActif is true the formatted price is prefixed with the p_encaisser string
	 * and a space.
	 */
	public void showTotalAmt(Boolean isActif) {
		BigDecimal amt = CurrentDocumentHolder.getInstance().getCurrentDocument().getTTCSumAmt(true);
		if(isActif){
			setFooterRightText(CommonsCore.getResourceString(R.string.p_encaisser) + " " + LMBPriceDisplay.getDisplayablePriceWithDevise(amt));
		}else{
			setFooterRightText(LMBPriceDisplay.getDisplayablePriceWithDevise(amt));
		}
	}

	/**
	 * The count is a float, so Java's string concatenation prints 3 articles as "3.0". A tap on
	 * the footer's main text is wired to the same listener as the current-sale drawer entry.
	 */
	public void showNbTickets() {
		LMDocument doc = CurrentDocumentHolder.getInstance().getCurrentDocument();
		float nbTic = doc.getNbArticles();
		setFooterLeftText(CommonsCore.getResourceString(R.string.p_nb_tic) + " " + nbTic);
		setFooterTextListener(goToCurrentVenteListener);
	}

	/**
	 * Resets the footer to blank: empty main text, all four side pieces GONE, and the listeners of
	 * the left image, the main text and the right image cleared.
	 */
	public void refreshFooterContent(){
		setFooterText("");
		hideFooterLeftImg();
		hideFooterLeftText();
		hideFooterRightImg();
		hideFooterRightText();
		setFooterLeftImgListener(null);
		setFooterTextListener(null);
		setFooterRightImgListener(null);
	}

	private void initDrawerMenu() {
		drawer = (DrawerLayout) findViewById(R.id.p_drawer);
		goToCurrentVente = findViewById(R.id.drawer_go_current_vente);
		goToAnnuaire = findViewById(R.id.drawer_menu_go_annuaire);
		goToCatalogue = findViewById(R.id.drawer_menu_go_catalogue);
		goToStats = findViewById(R.id.drawer_menu_go_stats);
		goToHisto = findViewById(R.id.drawer_menu_go_histo);
		goToConfig = findViewById(R.id.drawer_menu_go_config);
		goToDeco = findViewById(R.id.drawer_menu_go_deco);

		TextView decoText = (TextView)findViewById(R.id.menu_deco_text);
		// In demo mode the disconnect entry is relabelled with the leave-demo-mode string, and it
		// keeps the same listener.
		if(RoverCashConfig.isDemoModeActivated()){
			decoText.setText(CommonsCore.getResourceString(R.string.leave_demo_mode));
		}

		initDrawerMenuListeners();
	}

	private void initDrawerMenuListeners(){
		goToCurrentVente.setOnClickListener(goToCurrentVenteListener);
		goToAnnuaire.setOnClickListener(goToAnnuaireListener);
		goToCatalogue.setOnClickListener(goToCatalogueListener);
		goToStats.setOnClickListener(goToStatListener);
		goToHisto.setOnClickListener(goToHistoListener);
		goToConfig.setOnClickListener(goToConfigListener);
		goToDeco.setOnClickListener(goToDecoListener);
	}

	/**
	 * Page index 2 of MainPhoneFragmentActivity. If this screen already is that activity, it
	 * switches page and closes the drawer in place. Otherwise it starts the activity with
	 * index_to_start, and the one-argument startLMBPhoneActivity closes this drawer.
	 */
	private View.OnClickListener goToCurrentVenteListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(LMBPhoneActivity.this, MainPhoneFragmentActivity.class);
			intent.putExtra("index_to_start", 2);
			if(activity instanceof MainPhoneFragmentActivity){
				((MainPhoneFragmentActivity) activity).goAtPage(2);
				((MainPhoneFragmentActivity) activity).closeMainDrawer();
			}else{
				startLMBPhoneActivity(intent);
			}
		}
	};

	/**
	 * Same pattern as the current-sale entry, with page index 0.
	 */
	private View.OnClickListener goToAnnuaireListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(LMBPhoneActivity.this, MainPhoneFragmentActivity.class);
			intent.putExtra("index_to_start", 0);
			if(activity instanceof MainPhoneFragmentActivity){
				((MainPhoneFragmentActivity) activity).goAtPage(0);
				((MainPhoneFragmentActivity) activity).closeMainDrawer();
			}else{
				startLMBPhoneActivity(intent);
			}
		}
	};

	/**
	 * Same pattern as the current-sale entry, with page index 1.
	 */
	private View.OnClickListener goToCatalogueListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(LMBPhoneActivity.this, MainPhoneFragmentActivity.class);
			intent.putExtra("index_to_start", 1);
			if(activity instanceof MainPhoneFragmentActivity){
				((MainPhoneFragmentActivity) activity).goAtPage(1);
				((MainPhoneFragmentActivity) activity).closeMainDrawer();
			}else{
				startLMBPhoneActivity(intent);
			}
		}
	};

	private View.OnClickListener goToStatListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		}
	};

	private View.OnClickListener goToHistoListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Launched through startLMBPhoneActivity, so the history screen receives
			// CALLER_ACTIVITY_CLASS and this drawer closes.
			Intent intent = new Intent(LMBPhoneActivity.this, PHistorique.class);
			startLMBPhoneActivity(intent);
		}
	};

	private View.OnClickListener goToConfigListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Same launch path as the history entry.
			Intent intent = new Intent(LMBPhoneActivity.this, PhoneConfigurationMenu.class);
			startLMBPhoneActivity(intent);
		}
	};

	private View.OnClickListener goToDecoListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
            Intent intent;
			// The seller session is invalidated before the next screen is chosen. The login screen
			// is used when at least one profile exists, and the launcher when none do.
			RoverCashConfig.Login.invalidSessionVendeur();
            if(!RoverCashConfig.Profiles.getAllProfiles(false).isEmpty()){
                intent = new Intent(LMBPhoneActivity.this, PLogin.class);
            } else {
                intent = new Intent(LMBPhoneActivity.this, PLauncher.class);
            }
			// A plain startActivity is used here, so no caller class is attached. finish removes
			// this screen from the back stack.
			startActivity(intent);
			finish();
		}
	};

    /**
     * Shows an info message in place of the title. The title slides down from one view height
     * above over 600 ms, its text size becomes 15 dip, and the message is shown; a null message
     * appears as "null" through String.valueOf.
     */
    private final MSHandler mRCInfoHandler = new MSInfoHandler() {
        @Override
        public void handle(String info, int durationMillisec) {

            Animation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, -1f, Animation.RELATIVE_TO_SELF, 0);
            anim.setDuration(600);
            title.startAnimation(anim);
            title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            title.setText(String.valueOf(info));

            // The handler is bound to the main looper, so the slide-out runnable runs on the UI
            // thread after durationMillisec.
            Handler handler = new Handler(Looper.getMainLooper());
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // Slides the title down by its own height over 700 ms. The subclass title is
                    // restored only when this animation ends, so the text never changes while it
                    // is visible mid-slide.
                    Animation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 1);
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            title.setText(getActivityTitle());
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                    anim.setDuration(700);
                    title.startAnimation(anim);
                }
            };
            handler.postDelayed(runnable, durationMillisec);
        }
    };

    /**
     * Fires the scan intent action limited to this application's own package, so only an activity
     * inside this app can handle it. The result comes back through onActivityResult with
     * SCAN_REQUEST_CODE.
     */
    public final void requestBarcodeScan(){
        String ScanBarcodeString = "com.google.zxing.client.android.SCAN";
        Intent intent = new Intent(ScanBarcodeString);
        intent.setPackage(CommonsCore.getApplicationPackageName());
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(intent, SCAN_REQUEST_CODE);
    }

    /**
     * Called once from onCreate through requestContent. The returned view becomes the only child
     * of the content container.
     */
    protected abstract View getContentLayout(LayoutInflater mInflater, ViewGroup contentView);

	/**
	 * Read in initHeader and again at the end of every info-message animation, so it is used both
	 * for the first title and each time the title is restored.
	 */
	protected abstract String getActivityTitle();
}
