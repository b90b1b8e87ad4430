/*
 * Builds the common phone screen frame: a header with text and an optional action, a collapsible
 * menu, a footer of actions, and a content area filled by the subclass. onCreate inflates the
 * frame and binds its views. It then passes the intent extras to manageBundle and builds the
 * header, footer, menu and content from overridable hooks, in that order. It also registers an
 * info handler with the message service that briefly replaces the header text, and removes it
 * again in onDestroy. Static helpers animate a view open or shut by changing its height, or rotate
 * it; expandMenu and collapseMenu apply the height helpers to the menu container.
 */
package fr.zalritia.rovercash.phone.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.holder.ListVentesHolder;
import fr.zalritia.core.internal.MSHandler;
import fr.zalritia.core.internal.MSInfoHandler;
import fr.zalritia.core.internal.RoverCashMessageService;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.core.ui.utils.UiUtils;
import fr.zalritia.datas.display.DisplayUtils;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.RoverCashFirstStartActivity;
import fr.zalritia.rovercash.phone.ui.action.UserAction;
import fr.zalritia.rovercash.phone.ui.action.UserActionViewGenerator;
import fr.zalritia.rovercash.tablet.ui.popup.TrackingPopup;
import fr.zalritia.rovercash.tablet.ui.popup.TrackingPopupLine;
import fr.zalritia.rovercash.tablet.ui.popup.TrackingPopupLink;
import fr.zalritia.rovercash.tablet.ui.popup.YesNoPopup;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public abstract class LMBPhoneActivity extends FragmentActivity {

    private RelativeLayout header;
    private RelativeLayout headerExtraContainer;
    private RelativeLayout content;
    /**
     * Holds the view the subclass returned from getContentView, or null if it returned none.
     */
    private ViewGroup customContent;
    private LinearLayout menu;
    private LinearLayout footer;
    private LinearLayout menuExpander;
    private ScrollView menuContainer;
    private TextView menuLib;
    /**
     * The menu state flips as soon as an expand or collapse animation starts, not when it ends.
     */
    private boolean isMenuExpanded;
    private View accueilLink;
    private TextView headerText;

    /**
     * Slides the info text in from one view height above. After durationMillisec, it slides the
     * text down out of view, then puts back the subclass's getHeaderText().
     */
    private final MSHandler mRCInfoHandler = new MSInfoHandler() {
        @Override
        public void handle(final String info, final int durationMillisec) {
            Animation anim1 = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
            anim1.setDuration(500);
            headerText.startAnimation(anim1);


            headerText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            // String.valueOf turns a null info into the text "null".
            headerText.setText(String.valueOf(info));

            // Because the handler is bound to the main looper, the delayed slide-out runs on the
            // UI thread.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Animation anim2 = new TranslateAnimation(
                            Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                            Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f);
                    anim2.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {}

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // The normal header text comes back only after the message has slid
                            // out of view.
                            headerText.setText(getHeaderText());
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {}
                    });
                    anim2.setDuration(500);
                    headerText.startAnimation(anim2);
                }
            }, durationMillisec);
        }
    };

    /**
     * The home link does nothing on Accueil itself. Elsewhere, it asks for confirmation when the
     * current sale is non-empty and otherwise goes home at once.
     */
    private final View.OnClickListener accueilLinkListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(!(LMBPhoneActivity.this instanceof Accueil)) {
                LMBVente vente = ListVentesHolder.getInstance().getCurrentVente();
                if (vente != null && !vente.isEmpty()) {
                    YesNoPopup popup = new YesNoPopup(LMBPhoneActivity.this, CommonsCore.getResourceString(R.string.phone_back_accueil));
                    popup.setOnValidateListener(new YesNoPopup.OnPopupValidatedListener() {
                        @Override
                        public void onPopupValidated(boolean value) {
                            if (value) {
                                reloadAccueil();
                            }
                        }
                    });
                    popup.show();
                } else {
                    reloadAccueil();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.p_activity_phone);

        header = (RelativeLayout) findViewById(R.id.lmb_phone_header);
        headerExtraContainer = (RelativeLayout) findViewById(R.id.lmb_phone_header_extra_container);
        content = (RelativeLayout) findViewById(R.id.lmb_phone_content);
        menuContainer = (ScrollView) findViewById(R.id.lmb_phone_menu_container);
        menu = (LinearLayout) findViewById(R.id.lmb_phone_menu);
        menuExpander = (LinearLayout) findViewById(R.id.lmb_phone_menu_expander);
        footer = (LinearLayout) findViewById(R.id.lmb_phone_footer);
        accueilLink = findViewById(R.id.accueil_link);
        headerText = (TextView) findViewById(R.id.header_text);
        menuLib = (TextView) findViewById(R.id.lmb_phone_menu_lib);

        // The extras are null when the intent carries none, so manageBundle overrides must accept
        // null.
        Bundle bundle = getIntent().getExtras();
        // manageBundle runs before init, so a subclass has its extras in place before its hooks
        // build the views.
        manageBundle(bundle);
        init();
        // The handler stays registered until onDestroy or disableMessageServiceInfoReceiver
        // removes it.
        RoverCashMessageService.getInstance().register(mRCInfoHandler);
    }

    protected void disableMessageServiceInfoReceiver(){
        RoverCashMessageService.getInstance().unregister(mRCInfoHandler);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        RoverCashMessageService.getInstance().unregister(mRCInfoHandler);
    }

    protected void manageBundle(Bundle bundle) {
    }

    protected String getHeaderText(){
        return null;
    }

    private void init() {
        // The header is built before the menu because initMenu sets the expander margin from the
        // number of children in the header's extra container.
        initHeader();
        initFooter();
        initMenu();
        ViewGroup contentView = getContentView(getLayoutInflater(), content);
        if (contentView != null) {
            // Index 0 puts the subclass view before any children the content layout already holds,
            // so those children draw above it.
            content.addView(contentView, 0);
            customContent = contentView;
        }
        accueilLink.setOnClickListener(accueilLinkListener);
    }

    private void reloadAccueil() {
        Intent intent = new Intent(LMBPhoneActivity.this, Accueil.class);
        // NEW_TASK combined with CLEAR_TASK removes every activity in the task, leaving a new
        // Accueil as the only one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        overridePendingTransition(R.anim.fade_enter, R.anim.fade_exit);
    }

    protected String getMenuLibelle() {
        return CommonsCore.getResourceString(R.string.phone_menu);
    }

    private void initHeader() {
        UserAction headerUserAction = getHeaderUserAction();
        if (headerUserAction != null) {
            View headerUserActionView = UserActionViewGenerator.getInstance().generateUserActionView(headerUserAction, this, false);
            headerExtraContainer.addView(headerUserActionView);
        }

        String headerText = getHeaderText();
        // A null or blank text leaves whatever the layout already shows.
        if(StringUtils.isNotBlank(headerText)){
            this.headerText.setText(headerText);
        }

    }

    protected UserAction getHeaderUserAction() {
        return null;
    }

    /**
     * Builds the menu from getMenuUserActions. With three actions it adds a separator, then each
     * action followed by its own separator: seven children in all, the last separator in the
     * darker grey. A null or empty list hides the expander, the container and the menu.
     */
    protected void initMenu() {
        List<UserAction> menuUserActions = getMenuUserActions();

        menuLib.setText(getMenuLibelle());

        if (menuUserActions != null && !menuUserActions.isEmpty()) {
            View separator;

            separator = new View(this);
            separator.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) DisplayUtils.convertDpToPixel(2, this)));
            separator.setBackgroundResource(R.color.gris_clair_clair);
            menu.addView(separator);

            for (UserAction menuUserAction : menuUserActions) {
                View menuUserActionView = UserActionViewGenerator.getInstance().generateMenuUserActionView(menuUserAction, this);
                menu.addView(menuUserActionView);
                // indexOf locates the action in the list so the last entry can get the darker
                // closing separator.
                if (menuUserActions.indexOf(menuUserAction) < menuUserActions.size() - 1) {
                    separator = new View(this);
                    separator.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) DisplayUtils.convertDpToPixel(2, this)));
                    separator.setBackgroundResource(R.color.gris_clair_clair);
                    menu.addView(separator);
                } else {
                    separator = new View(this);
                    separator.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) DisplayUtils.convertDpToPixel(2, this)));
                    separator.setBackgroundResource(R.color.gris_clair);
                    menu.addView(separator);
                }
            }


            menuContainer.setVisibility(View.VISIBLE);
            menu.setVisibility(View.VISIBLE);
            menuExpander.setVisibility(View.VISIBLE);

            menuExpander.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isMenuExpanded) {
                        collapseMenu();
                    } else {
                        expandMenu();
                    }
                }
            });


            // When a header action is present, the expander's right margin is set to that
            // container's layout width plus 10 dp, so the expander sits beside the action.
            if (headerExtraContainer.getChildCount() > 0) {
                RelativeLayout.LayoutParams lm = (RelativeLayout.LayoutParams) menuExpander.getLayoutParams();
                lm.setMargins(0, 0, (int) (headerExtraContainer.getLayoutParams().width + DisplayUtils.convertDpToPixel(10, this)), 0);
            }
        } else {
            menuExpander.setVisibility(View.GONE);
            menuContainer.setVisibility(View.GONE);
            menu.setVisibility(View.GONE);
        }
    }

    /**
     * The guard makes a repeated call do nothing instead of restarting the animation.
     */
    protected final void collapseMenu() {
        if (isMenuExpanded()) {
            collapse(menuContainer);
            isMenuExpanded = false;
        }
    }

    protected final void expandMenu() {
        if (!isMenuExpanded()) {
            LMBPhoneActivity.expand(menuContainer);
            isMenuExpanded = true;
        }
    }

    protected final boolean isMenuExpanded() {
        return isMenuExpanded;
    }

    @Override
    public void onBackPressed() {
        // The first back press only closes an open menu; the next one finishes the activity with a
        // fade.
        if (isMenuExpanded) {
            collapseMenu();
        } else {
            finish();
            overridePendingTransition(R.anim.fade_enter, R.anim.fade_exit);
        }
    }

    protected List<UserAction> getMenuUserActions() {
        return null;
    }

    /**
     * The default footer offers three actions: Annuaire (which clears the task), CreateClient
     * (stacked on this activity) and a settings popup. A subclass can return null or an empty list
     * to hide the footer.
     */
    protected List<UserAction> getFooterUserActions() {
        List<UserAction> footerUserActions = new ArrayList<>(3);
        footerUserActions.add(new UserAction(R.drawable.annuaire, CommonsCore.getResourceString(R.string.annuaire), new UserAction.OnUserActionClickListener() {
            @Override
            public void onUserActionClick(UserAction action, Context context, ViewGroup layout) {
                Intent intent = new Intent(LMBPhoneActivity.this, Annuaire.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                overridePendingTransition(R.anim.fade_enter, R.anim.fade_exit);
            }
        }));
        footerUserActions.add(new UserAction(R.drawable.new_contact, CommonsCore.getResourceString(R.string.new_contact), new UserAction.OnUserActionClickListener() {
            @Override
            public void onUserActionClick(UserAction action, Context context, ViewGroup layout) {
                Intent intent = new Intent(LMBPhoneActivity.this, CreateClient.class);
                startActivity(intent);
                overridePendingTransition(R.anim.fade_enter, R.anim.fade_exit);
            }
        }));
        footerUserActions.add(new UserAction(R.drawable.settings, CommonsCore.getResourceString(R.string.params), new UserAction.OnUserActionClickListener() {
            @Override
            public void onUserActionClick(final UserAction action, Context context, ViewGroup layout) {

                TrackingPopupLine leaveDemo = new TrackingPopupLine(CommonsCore.getResourceString(R.string.leave_demo_mode), getResources().getDrawable(R.drawable.back_arrow), new TrackingPopupLink() {
                    @Override
                    public void onClick() {
                        Intent intent = new Intent(LMBPhoneActivity.this, RoverCashFirstStartActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        overridePendingTransition(R.anim.fade_enter, R.anim.fade_exit);
                        finish();
                    }
                });

                // The popup list holds the leave-demo line only when demo mode is on; otherwise
                // the list is empty.
                TrackingPopup popup = new TrackingPopup(new ArrayList<TrackingPopupLine>() {
                    {
                        if (RoverCashConfig.isDemoModeActivated()) {
                            add(leaveDemo);
                        }
                    }
                });
                // The popup is anchored at the footer's top-right corner in screen coordinates.
                popup.alertDialogAt(LMBPhoneActivity.this, UiUtils.getAbsoluteRight(getFooterLayout()), UiUtils.getAbsoluteTop(getFooterLayout()));
            }
        }));

        return footerUserActions;
    }

    /**
     * Clears the menu and rebuilds it from getMenuUserActions; call it after the actions a
     * subclass returns have changed.
     */
    public final void requestMenuUpdate() {
        menu.removeAllViews();
        initMenu();
    }

    public final void requestHeaderUpdate() {
        headerExtraContainer.removeAllViews();
        initHeader();
    }

    public final void requestFooterUpdate() {
        // All footer views, separators included, are removed first so the rebuild does not add
        // anything twice.
        footer.removeAllViews();
        initFooter();
    }

    public abstract ViewGroup getContentView(LayoutInflater inflater, ViewGroup parent);

    /**
     * Separators are vertical 2 dp strips placed only between items, so n actions give n - 1
     * separators. A null or empty list sets the footer to GONE.
     */
    private void initFooter() {
        List<UserAction> footerUserActions = getFooterUserActions();
        if (footerUserActions != null && !footerUserActions.isEmpty()) {
            for (UserAction footerUserAction : footerUserActions) {
                View footerUserActionView = UserActionViewGenerator.getInstance().generateUserActionView(footerUserAction, this, true);
                footer.addView(footerUserActionView);

                if (footerUserActions.indexOf(footerUserAction) < footerUserActions.size() - 1) {
                    View separator = new View(this);
                    separator.setLayoutParams(new LinearLayout.LayoutParams((int) (DisplayUtils.convertDpToPixel(2, this)), ViewGroup.LayoutParams.MATCH_PARENT));
                    separator.setBackgroundResource(R.drawable.gradient_grey_greylight);
                    footer.addView(separator);
                }
            }
        } else {
            footer.setVisibility(View.GONE);
        }
    }

    /******************//** GETTERS/SETTERS **//*****************/

    protected RelativeLayout getHeaderLayout() {
        return header;
    }

    protected RelativeLayout getContentLayout() {
        return content;
    }

    protected ViewGroup getCustomContentLayout() {
        return customContent;
    }

    public LinearLayout getMenuLayout() {
        return menu;
    }

    protected LinearLayout getFooterLayout() {
        return footer;
    }

    /******************//** ANIMATION MAGIC **//*****************/

    public static void expand(final View view, final int requestedHeight) {
        // Measures the natural height as the target, then starts from 0 and grows linearly; for
        // example, a 400 px target is 200 px at half time. The last frame sets requestedHeight
        // (WRAP_CONTENT in the one-argument form), so the view can resize with its content
        // afterwards.
        view.measure(ViewGroup.LayoutParams.MATCH_PARENT, requestedHeight);
        final int targetHeight = view.getMeasuredHeight();

        view.getLayoutParams().height = 0;

        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                view.getLayoutParams().height = interpolatedTime == 1f
                        ? requestedHeight
                        : (int) (targetHeight * interpolatedTime);
                // Calling requestLayout on every frame makes the new height take effect during the
                // animation.
                view.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        a.setDuration(getDropdownAnimationDuration(view));

        view.startAnimation(a);
        view.requestLayout();
    }

    public static void expand(final View view) {
        LMBPhoneActivity.expand(view, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * The duration in ms is twice the content height in dp, truncated before doubling. For
     * example, 301 px at density 2 gives 150 dp, so the duration is 300 ms.
     */
    private static long getDropdownAnimationDuration(View menu) {
        menu.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int targetHeight = menu.getMeasuredHeight();

        return (int) (targetHeight / menu.getContext().getResources().getDisplayMetrics().density) * 2;
    }

    public static void collapse(final View view) {
        // Starts from the current measured height and shrinks linearly to 0 on the last frame,
        // where the height stays; visibility is not changed.
        final int initialHeight = view.getMeasuredHeight();
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                view.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                view.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        a.setDuration(getDropdownAnimationDuration(view));
        view.startAnimation(a);
    }

    public static void rotate(final View view, float from, final float to) {
        // The start and end angles are offsets from the view's current rotation, and when the
        // animation ends the rotation property is set to the target. The duration is the angle
        // span divided by density; for example, 180 degrees at density 2 gives 90 ms.
        float relativeFrom = view.getRotation() - from;
        float relativeTo = view.getRotation() - to;

        RotateAnimation rotateAnimation = new RotateAnimation(relativeFrom, relativeTo, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setRotation(to);
            }
        });
        rotateAnimation.setDuration((int) (Math.abs(from - to) / view.getContext().getResources().getDisplayMetrics().density));

        view.startAnimation(rotateAnimation);
    }

}
