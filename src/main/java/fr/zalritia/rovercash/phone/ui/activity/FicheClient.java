/*
 * Shows a client as a looping ViewPager whose pages cycle through the four fragment classes in
 * FRAGMENTS, each page built with the client as its argument. The client arrives through
 * manageBundle, which the base class calls before getContentView, so it is set before the first
 * adapter is created. Menu actions jump to a page, open EditClient for a result, or hand the
 * client back to the caller with CLIENT_SELECTED, while back and the header arrow return
 * CLIENT_NOT_SELECTED. A successful edit replaces the client and rebuilds the adapter at the same
 * position, so every page receives the new client.
 */
package fr.zalritia.rovercash.phone.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.model.LMBClient;
import fr.zalritia.datas.LMBLog;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.phone.ui.action.UserAction;
import fr.zalritia.rovercash.phone.ui.activity.fragment.FragmentAchatsClient;
import fr.zalritia.rovercash.phone.ui.activity.fragment.FragmentAvoirsClient;
import fr.zalritia.rovercash.phone.ui.activity.fragment.FragmentDataClient;
import fr.zalritia.rovercash.phone.ui.activity.fragment.FragmentNoteClient;

import java.util.ArrayList;
import java.util.List;

public class FicheClient extends LMBPhoneActivity{

    /**
     * Extra key used for the incoming client, for the client returned to the caller, and for the
     * client passed to EditClient.
     */
    @SuppressWarnings("WeakerAccess")
    public static final String CLIENT = "client";
    /**
     * Result code set when the client is picked from the menu; back sets CLIENT_NOT_SELECTED
     * instead.
     */
    @SuppressWarnings("WeakerAccess")
    public static final int CLIENT_SELECTED = 98;
    public static final int CLIENT_NOT_SELECTED = 547;

    /**
     * Request code that onActivityResult matches to recognise the return from EditClient.
     */
    private static final int REQUEST_EDIT_CLIENT = 57;

    /**
     * Page order of the pager: position p shows FRAGMENTS.get(p % size), and the page numbers 1 to
     * 3 given to goToPage are indices in this list.
     */
    private static final List<Class<? extends Fragment>> FRAGMENTS = new ArrayList<Class<? extends Fragment>>(5){{
        add(FragmentDataClient.class);
        add(FragmentAchatsClient.class);
        add(FragmentAvoirsClient.class);
        add(FragmentNoteClient.class);
    }};

    private LMBClient mClient;
    private ViewPager viewPager;


    @Override
    protected void manageBundle(Bundle bundle) {
        if(bundle != null){
            // With no extras, mClient stays null and every page gets a null client argument.
            mClient = bundle.getParcelable(CLIENT);
        }
    }

    @Override
    public ViewGroup getContentView(LayoutInflater inflater, ViewGroup parent) {
        RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.p_lmb_activity_fiche_client,  parent, false);
        viewPager = (ViewPager) layout.findViewById(R.id.fiche_client_pager);
        // With four classes the adapter reports 80 pages, and the starting position of 40 gives 40
        // % 4 = 0, so the first page shown is FragmentDataClient.
        viewPager.setAdapter(new FicheClientAdapter(getSupportFragmentManager(), mClient));
        // start in the middle of the repeated pages so the pager can be swiped both ways
        viewPager.setCurrentItem(FRAGMENTS.size()*10);
        return layout;
    }

    @Override
    protected List<UserAction> getFooterUserActions(){
        // Returning null makes the base class hide the footer.
        return null;
    }

    @Override
    public void onBackPressed() {
        if(isMenuExpanded()){
            collapseMenu();
        }else{
            // The launching intent is handed back unchanged as the result data.
            setResult(CLIENT_NOT_SELECTED, getIntent());
            finish();
            overridePendingTransition(R.anim.fade_enter, R.anim.fade_exit);
        }
    }

    @Override
    protected List<UserAction> getMenuUserActions() {
        List<UserAction> actions = new ArrayList<>();

        actions.add(new UserAction(CommonsCore.getResourceString(R.string.client_select), new UserAction.OnUserActionClickListener() {
            @Override
            public void onUserActionClick(UserAction action, Context context, ViewGroup layout) {
                // The current client is added to the launching intent under CLIENT and returned as
                // the result.
                setResult(CLIENT_SELECTED, getIntent().putExtra(CLIENT, mClient));
                finish();
                overridePendingTransition(R.anim.fade_enter, R.anim.fade_exit);
            }
        }).setTextSize(UserAction.TEXTSIZE.NORMAL));

        actions.add(new UserAction(CommonsCore.getResourceString(R.string.acfh_historique_full), new UserAction.OnUserActionClickListener() {
            @Override
            public void onUserActionClick(UserAction action, Context context, ViewGroup layout) {
                goToPage(1);
            }
        }).setTextSize(UserAction.TEXTSIZE.NORMAL));

        actions.add(new UserAction(CommonsCore.getResourceString(R.string.acfh_avoirs_full), new UserAction.OnUserActionClickListener() {
            @Override
            public void onUserActionClick(UserAction action, Context context, ViewGroup layout) {
                goToPage(2);
            }
        }).setTextSize(UserAction.TEXTSIZE.NORMAL));

        actions.add(new UserAction(CommonsCore.getResourceString(R.string.acfh_note), new UserAction.OnUserActionClickListener() {
            @Override
            public void onUserActionClick(UserAction action, Context context, ViewGroup layout) {
                goToPage(3);
            }
        }).setTextSize(UserAction.TEXTSIZE.NORMAL));

        actions.add(new UserAction(CommonsCore.getResourceString(R.string.acfh_edit), new UserAction.OnUserActionClickListener() {
            @Override
            public void onUserActionClick(UserAction action, Context context, ViewGroup layout) {
                Intent intent = new Intent(FicheClient.this, EditClient.class);
                Bundle bundle = new Bundle();
                bundle.putParcelable(CLIENT, mClient);
                intent.putExtras(bundle);
                // The result comes back through onActivityResult with REQUEST_EDIT_CLIENT.
                startActivityForResult(intent, REQUEST_EDIT_CLIENT);
                overridePendingTransition(R.anim.fade_enter, R.anim.fade_exit);
                collapseMenu();
            }
        }).setTextSize(UserAction.TEXTSIZE.NORMAL));

        return actions;
    }

    @Override
    protected UserAction getHeaderUserAction() {
        UserAction action = new UserAction(R.drawable.back_arrow, CommonsCore.getResourceString(R.string.back), new UserAction.OnUserActionClickListener() {
            @Override
            public void onUserActionClick(UserAction action, Context context, ViewGroup layout) {
                onBackPressed();
            }
        });
        action.setImageSize(UserAction.IMAGESIZE.SMALL);
        action.setTextSize(UserAction.TEXTSIZE.SMALL);
        return action;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent ret) {
        if(requestCode == REQUEST_EDIT_CLIENT){
            // Only result code 786 reloads the client; any other result for this request is
            // dropped without calling super.
            if(resultCode == 786){
                mClient = ret.getExtras().getParcelable(CLIENT);
                int index = viewPager.getCurrentItem();
                // A new adapter is needed because the old one holds the previous client in
                // mmClient; the saved index keeps the user on the same page.
                viewPager.setAdapter(new FicheClientAdapter(getSupportFragmentManager(), mClient));
                viewPager.setCurrentItem(index);
                viewPager.invalidate();
            }
        }else{
            super.onActivityResult(requestCode, resultCode, ret);
        }

    }

    private void goToPage(int index){
        // Maps the pager position back to a list index. For example, position 41 gives 41 % 4 = 1,
        // so goToPage(3) moves forward by 2 to position 43, which shows FragmentNoteClient.
        Class<? extends Fragment> currentFragment = FRAGMENTS.get(viewPager.getCurrentItem() % FRAGMENTS.size() );
        int currentIndex = FRAGMENTS.indexOf(currentFragment);
        int difference = index - currentIndex;
        viewPager.setCurrentItem(viewPager.getCurrentItem() + difference);
        // This collapses the menu if it is expanded; otherwise it finishes the activity with
        // CLIENT_NOT_SELECTED.
        onBackPressed();
    }

    /**
     * Builds each page on demand from its class, so every class in FRAGMENTS needs a public
     * no-argument constructor.
     */
    private static class FicheClientAdapter extends FragmentPagerAdapter {
        private LMBClient mmClient;

        public FicheClientAdapter(FragmentManager fm, LMBClient client){
            super(fm);
            mmClient = client;
        }

        @Override
        public Fragment getItem(int index) {
            Fragment fragment = null;
            try {
                // If newInstance throws, the exception is logged and null is returned with no
                // arguments set.
                fragment = FRAGMENTS.get(index % FRAGMENTS.size()).newInstance();
            } catch (Exception e) {
                LMBLog.exception("Exception", e.getMessage(), e);
            }

            if(fragment != null){
                Bundle args = new Bundle();
                args.putParcelable(CLIENT, mmClient);
                fragment.setArguments(args);
            }

            return fragment;
        }

        @Override
        public int getCount() {
            // Twenty rounds of the list give a finite pager that can be swiped a long way in
            // either direction from the middle.
            return FRAGMENTS.size() * 20;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return FRAGMENTS.get(position % FRAGMENTS.size()).getSimpleName();
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE reports every existing page as changed whenever the pager checks, so
            // pages are recreated rather than kept.
            return FragmentPagerAdapter.POSITION_NONE;
        }
    }
}
