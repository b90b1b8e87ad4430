/*
 * Base screen for the tablet activities: it wraps each subclass's view in a shared drawer layout
 * with a header, a side menu and a banner for short messages. onCreate inflates the drawer, binds
 * the header views, asks the subclass for its content through getContentLayout, then registers two
 * message handlers that stay registered until onDestroy. While the activity is resumed it listens
 * for application state changes, refreshes the header state button and calls onFavorisReceived
 * once syncing stops blocking. Menu entries open other screens through startLMBTabletActivity,
 * which tags each launch with the caller's class. Barcode scans return through onActivityResult to
 * the onBarcodeScanned hook.
 */
package fr.zalritia.rovercash.tablet.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.RoverCashLicense;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.edi.state.LMBState;
import fr.zalritia.core.edi.state.LMBStateChangeListener;
import fr.zalritia.core.holder.CurrentDocumentHolder;
import fr.zalritia.core.internal.MSHandler;
import fr.zalritia.core.internal.MSInfoHandler;
import fr.zalritia.core.internal.RoverCashMessageService;
import fr.zalritia.core.internet.BrowserOpener;
import fr.zalritia.core.model.document.LMBCommande;
import fr.zalritia.core.model.document.LMBDevis;
import fr.zalritia.core.printer.AbstractPrinter;
import fr.zalritia.core.printer.callback.PrinterConnectionCallback;
import fr.zalritia.datas.LMBLog;
import fr.zalritia.datas.holder.ListVendeursHolder;
import fr.zalritia.datas.model.LMVendeur;
import fr.zalritia.datas.profile.LMBProfile;
import fr.zalritia.datas.profile.RoverCashProfile;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.RoverCashApplication;
import fr.zalritia.rovercash.phone.ui.activity.Statistiques;
import fr.zalritia.rovercash.roverCashUtils.CataloguePurgeWindow;
import fr.zalritia.rovercash.tablet.ui.popup.YesNoPopup;

import org.apache.commons.lang3.StringUtils;

public abstract class LMBTabletActivity extends FragmentActivity implements LMBStateChangeListener {

    /**
     * Evaluated per instance, so it holds the concrete subclass's simple name and log lines show
     * the real screen rather than this base class.
     */
    protected final String TAG = getClass().getSimpleName();
    private TextView messageInfo;
    private DrawerLayout drawerLayout;

    /**
     * Extras key under which startLMBTabletActivity stores the launching activity's Class, so the
     * started screen can tell where it came from.
     */
    public static final String CALLER_ACTIVITY_CLASS = "caller_activity_class";

    /**
     * Request code that ties the scanner launched by requestBarcodeScan to the branch in
     * onActivityResult that reads its result.
     */
    private static final int SCAN_REQUEST_CODE = 49374;

    private RelativeLayout menuButton;
    protected TextView menuGoBack;
    private ImageView menuButtonExtra;
    private LinearLayout contentContainerLayout;
    private ImageView appIcon;
    protected View goBack;

    /**
     * Extras key that carries a document class (LMBDevis or LMBCommande) to
     * DocumentSearchActivity, which selects the kind of document the search covers.
     */
    public static final String SEARCH_DOCUMENT = "search_document";

    /**
     * Built with the message code 8 and reacts only to messages whose what is that same value; it
     * opens CataloguePurgeWindow, passing arg1 as the "delete" extra, and then closes this screen.
     */
    private final MSHandler mRCHandler = new MSHandler(8) {
        @Override
        public void handle(Message msg) {
            int delete = msg.arg1;
            if (msg.what == 8) {
                LMBLog.d("LMBTabletActivity", "Catalogue purge order received by Tablet Activity");
                Intent i = new Intent(LMBTabletActivity.this, CataloguePurgeWindow.class);
                i.putExtra("delete", delete);
                startLMBTabletActivity(i);
                finish();
            }

        }
    };

    /**
     * Shows a service message in the banner: it slides in from one banner height above (-1 to 0 of
     * its own height) over 500 ms, stays for duration milliseconds and then slides down and clears
     * itself.
     */
    private final MSHandler mRCInfoHandler = new MSInfoHandler() {
        @Override
        public void handle(String message, int duration) {
            TranslateAnimation animation = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0.0f,Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, -1.0f,Animation.RELATIVE_TO_SELF,  0.0f);
            animation.setDuration(500);
            messageInfo.startAnimation( animation );

            // String.valueOf turns a null message into the text "null" rather than failing in
            // setText.
            messageInfo.setText(String.valueOf(message));

            // The hide step is posted on the main looper because it starts a view animation, which
            // must run on the UI thread.
            Handler h = new Handler(Looper.getMainLooper());
            h.postDelayed(new Runnable() {
                public void run() {
                    TranslateAnimation animation = new TranslateAnimation(
                            Animation.RELATIVE_TO_SELF, 0.0f,Animation.RELATIVE_TO_SELF, 0.0f,
                            Animation.RELATIVE_TO_SELF, 0.0f,Animation.RELATIVE_TO_SELF,  1.0f);
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // The text is cleared only once the slide-out ends, so the message
                            // stays readable while it moves away.
                            messageInfo.setText("");
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    animation.setDuration(500);
                    messageInfo.startAnimation( animation );
                }
            }, duration);
        }
    };

    /**
     * The order matters: the drawer must be the content view before initContent looks views up,
     * the header fields must be bound before initListeners uses them, and ButterKnife injects only
     * after requestContent has put the subclass view in place, so its bindings can find those
     * views. getContentLayout runs inside this super call, before any fields the subclass sets
     * after super.onCreate.
     */
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        drawerLayout = (DrawerLayout) getLayoutInflater().inflate(R.layout.t_activity_tablet, null, false);
        setContentView(drawerLayout);
        // Uses the same fade pair that onBackPressed and onButtonHomeClicked use, so screens fade
        // both in and out.
        overridePendingTransition(R.anim.fade_enter, R.anim.fade_exit);
        initContent();
        initListeners();
        requestContent();
        RoverCashMessageService.getInstance().register(mRCInfoHandler);
        RoverCashMessageService.getInstance().register(mRCHandler);
        ButterKnife.inject(this);
        // Subclasses can return false from shouldInitPrinterIfNotConnected to skip connecting the
        // printer on creation.
        if (shouldInitPrinterIfNotConnected()) {
            initPrinterIfNotConnected();
        }

    }

    private void initContent() {
        messageInfo = (TextView) findViewById(R.id.message_info);
        menuButton = (RelativeLayout) findViewById(R.id.button_menu);
        menuGoBack = (TextView) findViewById(R.id.go_back);
        menuButtonExtra = (ImageView) findViewById(R.id.button_menu_extras);
        contentContainerLayout = (LinearLayout) findViewById(R.id.t_activity_tablet_content);
        goBack = findViewById(R.id.go_back_show);
        appIcon = (ImageView) findViewById(R.id.app_icon);
    }

    /**
     * The Genius license swaps in its own white icon; every other license keeps the layout's
     * default image. The icon is made visible in all cases.
     */
    public void showAppIcon() {

        if(RoverCashLicense.getCurrentLicense().isGenius()){
            appIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_genius_white));
        }

        appIcon.setVisibility(View.VISIBLE);

    }

    public void hideMenuButton() {
        menuButton.setVisibility(View.GONE);
    }

    public void hideBackButton() {
        goBack.setVisibility(View.GONE);
    }

    private void initListeners() {
        menuGoBack.setOnClickListener(buttonHomeListener);
        menuButton.setOnClickListener(menuButtonListener);
        goBack.setOnClickListener(buttonHomeListener);
    }


    /**
     * Replaces only the goBack handler, making it act like the system back key; menuGoBack keeps
     * the home behaviour set in initListeners.
     */
    public void setBackActionIsBack() {
        goBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * The subclass view is built with the container as parent for layout parameters, then the
     * container is emptied so it holds only that view.
     */
    private void requestContent() {
        View content = getContentLayout(getLayoutInflater(), contentContainerLayout);
        contentContainerLayout.removeAllViews();
        contentContainerLayout.addView(content);
    }

    public LinearLayout getContentContainerLayout() {
        return contentContainerLayout;
    }

    /**
     * The scan intent is limited to this app's own package, so only a scanner activity in this app
     * can answer; its result comes back through onActivityResult under SCAN_REQUEST_CODE.
     */
    protected final void requestBarcodeScan() {
        Intent intent = new Intent("com.google.zxing.client.android.SCAN");
        intent.setPackage(CommonsCore.getApplicationPackageName());
        intent.addCategory("android.intent.category.DEFAULT");
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(intent, SCAN_REQUEST_CODE);
    }

    /**
     * State changes are heard only between onResume and onPause, so the state button is refreshed
     * here from the current state to cover any change missed while paused.
     */
    @Override
    protected void onResume() {
        super.onResume();
        RoverCashApplication.registerStateChangeListener(this);
        checkConfigRebootIsNeeded();
        RoverCashApplication.utilsNineButtonStateSetter(menuButtonExtra, RoverCashApplication.getLMBState());
    }

    @Override
    protected void onPause() {
        super.onPause();
        RoverCashApplication.unregisterStateChangeListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both handlers were registered in onCreate; unregistering them here stops the service
        // from calling into a destroyed activity.
        RoverCashMessageService.getInstance().unregister(mRCInfoHandler);
        RoverCashMessageService.getInstance().unregister(mRCHandler);

    }

    @Override
    public void onLMBStateChanged(LMBState oldState, LMBState newState) {
        RoverCashApplication.utilsNineButtonStateSetter(menuButtonExtra, newState);
        if (oldState == LMBState.SYNCHRONISING_BLOCKING && newState == LMBState.SYNCHRONISING_NOT_BLOCKING) {
            onFavorisReceived();
        }
    }

    /**
     * Runs on every resume, so the reboot popup shows again each time the screen returns while the
     * stored flag is still set.
     */
    private void checkConfigRebootIsNeeded() {
        boolean needReboot = new MappingManager().getVariableValue(RoverCashConfig.Variables.APP_NEED_CONFIG_REBOOT);
        if (needReboot) {
            LMBLog.d(TAG, "Detected needed reboot");
            suggestRebootApp();
        }
    }

    private void suggestRebootApp() {
        YesNoPopup popup = new YesNoPopup(this, CommonsCore.getResourceString(R.string.reboot_text));
        popup.setNoButtonText(CommonsCore.getResourceString(R.string.reboot_not));
        popup.setYesButtonText(CommonsCore.getResourceString(R.string.reboot));
        popup.setOnValidateListener(new YesNoPopup.OnPopupValidatedListener() {
            @Override
            public void onPopupValidated(boolean yes) {
                // Only yes restarts the app; no just closes the popup, and the flag is left
                // unchanged by this code.
                if (yes) {
                    CommonsCore.restartApp(LMBTabletActivity.this);
                }
            }
        });
        popup.show();
    }

    protected abstract View getContentLayout(LayoutInflater inflater, ViewGroup container);

    /**
     * Connects only when a printer is configured, uses a persistent connection and is not already
     * connected; a null active printer is skipped.
     */
    protected final void initPrinterIfNotConnected() {
        AbstractPrinter printer = RoverCashConfig.Printer.getActivePrinterDevice();
        if (printer != null && printer.isConnectionPersistent(this) && !printer.isConnected(this)) {
            LMBLog.i(TAG, "Active printer device found : " + printer.getDisplayableName());
            printer.connect(this, new PrinterConnectionCallback());
        }
    }

    /**
     * onFavorisReceived est appelé lorsque la synchro des favoris s'est terminée.
     */
    protected void onFavorisReceived() {

    }

    /**
     * Closes the screen only when its own class differs from getPreviousClassActivity; a subclass
     * that returns its own class makes the home button do nothing.
     */
    protected void onButtonHomeClicked() {

        Class<?> previousActivityClass = getPreviousClassActivity();
        if (getClass() != previousActivityClass) {
            finish();
            overridePendingTransition(R.anim.fade_enter, R.anim.fade_exit);
        }
    }

    protected abstract Class<?> getPreviousClassActivity();

    public void startLMBTabletActivity(Intent i) {
        startLMBTabletActivity(i, null);
    }

    /**
     * The given bundle is copied first, then the caller class is added, then the intent's own
     * extras are copied over it. A key present in both therefore keeps the intent's value; for
     * example a bundle with "delete"=0 and an intent with "delete"=1 leaves 1.
     */
    public void startLMBTabletActivity(Intent i, Bundle bundle) {
        if (bundle == null) {
            bundle = new Bundle();
        }
        {//Add caller class to Extras
            Bundle b = new Bundle(bundle);
            b.putSerializable(CALLER_ACTIVITY_CLASS, getClass());
            Bundle intentExtras = i.getExtras();
            if (intentExtras != null) {
                b.putAll(intentExtras);
            }
            i.putExtras(b);
        }
        startActivity(i);
        // The enter and exit animations come from overridable getters, so subclasses can change
        // the transition for the screens they start.
        overridePendingTransition(getOnActivityCreatedAnimations(), getOnActivityTerminatedAnimations());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // All three conditions must hold; a cancelled scan or another request code falls through
        // to the super call. A blank scan result is ignored without calling the hook.
        if (requestCode == SCAN_REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null) {
            String btContent = data.getStringExtra("SCAN_RESULT");
            if (StringUtils.isNotBlank(btContent)) {
                onBarcodeScanned(btContent);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Finishes instead of relying on the default back handling, so the fade pair is always applied
     * when leaving.
     */
    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.fade_enter, R.anim.fade_exit);
    }

    protected boolean shouldInitPrinterIfNotConnected() {
        return true;
    }

    /**
     * Empty by default; subclasses override it to receive the non-blank text read from the scan
     * result.
     */
    protected void onBarcodeScanned(String content) {

    }

    protected int getOnActivityCreatedAnimations() {
        return R.anim.fade_enter;
    }

    protected int getOnActivityTerminatedAnimations() {
        return R.anim.fade_exit;
    }

    private View.OnClickListener menuButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            displayMenuPopup();
        }
    };

    /*
    GESTION DU MENU
     */


    private void displayMenuPopup() {
        // The listeners and visibility rules are set up each time the drawer opens, so license,
        // seller rights and demo mode are read afresh on every open.
        drawerLayout.openDrawer(Gravity.RIGHT);
        initMenuListener();
    }

    /**
     * Items are only ever hidden here, never shown again, so an entry hidden once stays hidden for
     * the life of this activity.
     */
    private void initMenuListener() {

        LinearLayout annuaireLayout = (LinearLayout) findViewById(R.id.menu_annuaire);
        LinearLayout catalogueLayout = (LinearLayout) findViewById(R.id.menu_catalogue);
        LinearLayout devisLayout = (LinearLayout) findViewById(R.id.menu_devis);
        LinearLayout commandeLayout = (LinearLayout) findViewById(R.id.menu_commande);
        LinearLayout caisseStateLayout = (LinearLayout) findViewById(R.id.menu_caisse_state);
        LinearLayout StatsLayout = (LinearLayout) findViewById(R.id.menu_stat);
        LinearLayout histoLayout = (LinearLayout) findViewById(R.id.menu_histo);
        LinearLayout configurationLayout = (LinearLayout) findViewById(R.id.menu_configuration);
        LinearLayout backOfficeLayout = (LinearLayout) findViewById(R.id.menu_back_office);
        LinearLayout demoLayout = (LinearLayout) findViewById(R.id.menu_demo);
        LinearLayout decoLayout = (LinearLayout) findViewById(R.id.menu_deco);

        findViewById(R.id.about_rc).setOnClickListener(aboutRC);

        TextView caisseStateText = (TextView) findViewById(R.id.menu_caisse_state_text);
        TextView decoText = (TextView) findViewById(R.id.menu_deco_text);

        ImageView headerImg = (ImageView) findViewById(R.id.menu_header_img);
        ImageView backOfficeImg = (ImageView) findViewById(R.id.back_office_img);

        annuaireLayout.setOnClickListener(AnnuaireClick);
        catalogueLayout.setOnClickListener(CatalogueClick);
        devisLayout.setOnClickListener(DevisClick);
        commandeLayout.setOnClickListener(CommandeClick);
        caisseStateLayout.setOnClickListener(CaisseStateClick);
        StatsLayout.setOnClickListener(StatsClick);
        histoLayout.setOnClickListener(HistoClick);
        configurationLayout.setOnClickListener(ConfigurationClick);
        demoLayout.setOnClickListener(ActivateDemo);
        decoLayout.setOnClickListener(DecoClick);

        // The pro block is shown only for the Pro and Genius licenses.
        if (!RoverCashLicense.getCurrentLicense().isRoverCashPro() && !RoverCashLicense.getCurrentLicense().isGenius()) {
            findViewById(R.id.menu_bloc_pro).setVisibility(View.GONE);
        }

        // With no current seller the rights checks are skipped and configuration, history and
        // stats stay visible.
        LMVendeur vendeur = ListVendeursHolder.getInstance().getCurrent();

        if (vendeur != null) {
            if (!vendeur.canAdminConfig()) {
                configurationLayout.setVisibility(View.GONE);
            }

            if (!vendeur.canAdminCheckClientHisto()) {
                histoLayout.setVisibility(View.GONE);
            }

            // Stats is hidden only when the seller lacks all three stats rights; any one of them
            // keeps it.
            if (!vendeur.canAdminStatsCA() && !vendeur.canAdminStatsMarges() && !vendeur.canAdminStatsVentes()) {
                StatsLayout.setVisibility(View.GONE);
            }

        }

        if (RoverCashLicense.getCurrentLicense().isGenius()) {
            headerImg.setImageResource(R.drawable.genius_white);
            backOfficeImg.setImageResource(R.drawable.icon_genius_white);
        }

        // The Lite license hides both disconnection and the cash register state entry.
        if (RoverCashLicense.getCurrentLicense().isRoverCashLite()) {
            decoLayout.setVisibility(View.GONE);
        }

        if (RoverCashLicense.getCurrentLicense().isRoverCashLite()) {
            caisseStateLayout.setVisibility(View.GONE);
        } else {
            String caisseStateMapping = new MappingManager().getVariableValue(RoverCashConfig.Variables.CAISSE_STATE);
            // The stored value is used as the regular expression and "-1" as the text, so a stored
            // "-1" gives the open label and a value such as "3" gives the close label.
            String caisseHeaderTitle = "-1".matches(caisseStateMapping) ? CommonsCore.getResourceString(R.string.header_menu_ouvrir_caisse) : CommonsCore.getResourceString(R.string.header_menu_cloturer_caisse);
            caisseStateText.setText(caisseHeaderTitle);
        }

        // The back office entry needs an LMBProfile, since its click handler reads the app URL
        // from that profile.
        if (RoverCashConfig.Profiles.getActiveProfile() instanceof LMBProfile) {
            backOfficeLayout.setOnClickListener(BackOfficeClick);
        } else {
            backOfficeLayout.setVisibility(View.GONE);
        }

        // In demo mode the disconnect entry turns into leave demo, and the entry that enters demo
        // mode is hidden.
        if (RoverCashConfig.isDemoModeActivated()) {
            decoText.setText(CommonsCore.getResourceString(R.string.leave_demo_mode));
            decoLayout.setOnClickListener(LeaveDemo);
            demoLayout.setVisibility(View.GONE);
        }

    }

    private View.OnClickListener aboutRC = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            drawerLayout.closeDrawer(Gravity.RIGHT);
            Intent i = new Intent(LMBTabletActivity.this, AboutRCActivity.class);
            startLMBTabletActivity(i);
            // The home screen Accueil stays under the new screen in the back stack; any other
            // screen is closed so the menu replaces it.
            if (!(LMBTabletActivity.this instanceof Accueil)) {
                finish();
            }
        }
    };


    private View.OnClickListener AnnuaireClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            drawerLayout.closeDrawer(Gravity.RIGHT);
            Intent i = new Intent(LMBTabletActivity.this, Annuaire.class);
            startLMBTabletActivity(i);
            if (!(LMBTabletActivity.this instanceof Accueil)) {
                finish();
            }

        }
    };


    private View.OnClickListener CatalogueClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            drawerLayout.closeDrawer(Gravity.RIGHT);
            Intent i = new Intent(LMBTabletActivity.this, Catalogue.class);
            // Started with plain startActivity, so unlike the other entries no caller class extra
            // is added and the default transition applies.
            startActivity(i);
            if (!(LMBTabletActivity.this instanceof Accueil)) {
                finish();
            }
        }
    };


    private View.OnClickListener DevisClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            drawerLayout.closeDrawer(Gravity.RIGHT);
            Intent i = new Intent(LMBTabletActivity.this, DocumentSearchActivity.class);
            Bundle b = new Bundle();
            // The document class is put into the intent before startLMBTabletActivity, whose copy
            // keeps it since intent extras are applied last.
            b.putSerializable(SEARCH_DOCUMENT, LMBDevis.class);
            i.putExtras(b);
            startLMBTabletActivity(i);
            if (!(LMBTabletActivity.this instanceof Accueil)) {
                finish();
            }
        }
    };


    private View.OnClickListener CommandeClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            drawerLayout.closeDrawer(Gravity.RIGHT);
            Intent i = new Intent(LMBTabletActivity.this, DocumentSearchActivity.class);
            Bundle b = new Bundle();
            b.putSerializable(SEARCH_DOCUMENT, LMBCommande.class);
            i.putExtras(b);
            startLMBTabletActivity(i);
            if (!(LMBTabletActivity.this instanceof Accueil)) {
                finish();
            }
        }
    };


    private View.OnClickListener CaisseStateClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            drawerLayout.closeDrawer(Gravity.RIGHT);
            Intent i = new Intent(LMBTabletActivity.this, Caisse.class);
            startLMBTabletActivity(i);
            if (!(LMBTabletActivity.this instanceof Accueil)) {
                finish();
            }
        }
    };


    private View.OnClickListener StatsClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            drawerLayout.closeDrawer(Gravity.RIGHT);
            Intent i = new Intent(LMBTabletActivity.this, Statistiques.class);
            startLMBTabletActivity(i);
            if (!(LMBTabletActivity.this instanceof Accueil)) {
                finish();
            }
        }
    };


    private View.OnClickListener HistoClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            drawerLayout.closeDrawer(Gravity.RIGHT);
            Intent i = new Intent(LMBTabletActivity.this, Historique.class);
            startLMBTabletActivity(i);
            if (!(LMBTabletActivity.this instanceof Accueil)) {
                finish();
            }
        }
    };


    private View.OnClickListener ConfigurationClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            drawerLayout.closeDrawer(Gravity.RIGHT);
            Intent i = new Intent(LMBTabletActivity.this, ConfigurationMenu.class);
            startLMBTabletActivity(i);
            if (!(LMBTabletActivity.this instanceof Accueil)) {
                finish();
            }
        }
    };

    private View.OnClickListener buttonHomeListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            onButtonHomeClicked();
        }
    };

    private View.OnClickListener BackOfficeClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            drawerLayout.closeDrawer(Gravity.RIGHT);
            // The cast holds because initMenuListener attaches this listener only when the active
            // profile is an LMBProfile.
            BrowserOpener.openToUri(LMBTabletActivity.this, ((LMBProfile) RoverCashConfig.Profiles.getActiveProfile()).getAppUrl());
        }
    };

    private View.OnClickListener ActivateDemo = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            drawerLayout.closeDrawer(Gravity.RIGHT);
            // Switches to the demo profile and drops the open document before a fresh home screen
            // starts; this screen is closed even when it is Accueil.
            RoverCashConfig.Profiles.setProfileActive(RoverCashProfile.DEMO_PROFILE);
            CurrentDocumentHolder.getInstance().dropCurrentDocument();
            Intent i = new Intent(LMBTabletActivity.this, Accueil.class);
            LMBTabletActivity.this.startLMBTabletActivity(i);
            finish();
        }
    };

    private View.OnClickListener DecoClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            drawerLayout.closeDrawer(Gravity.RIGHT);
            // Ends the seller session, then CLEAR_TASK with NEW_TASK removes the whole task, so
            // Login starts alone and back cannot return to these screens.
            RoverCashConfig.Login.invalidSessionVendeur();
            Intent i = new Intent(LMBTabletActivity.this, Login.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
        }
    };

    private View.OnClickListener LeaveDemo = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            drawerLayout.closeDrawer(Gravity.RIGHT);
            // Clears the active profile and restarts the whole app instead of only starting a new
            // screen.
            RoverCashConfig.Profiles.unselectActiveProfile();
            CommonsCore.restartApp(LMBTabletActivity.this);
        }
    };

}
