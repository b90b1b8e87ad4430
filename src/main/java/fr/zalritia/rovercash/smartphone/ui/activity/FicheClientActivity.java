/*
 * Shows one customer's record on a phone: the client arrives as a Parcelable extra in the
 * launching intent and drives the header photo, name, contact buttons and a footer that picks the
 * client for the current sale. Below the header, a ViewPager of six fragments, each given the same
 * client in its arguments, is kept in step with a horizontal row of selectable tab labels. Swiping
 * reaches switchMenuSelected through the page listener and tapping a label calls it directly; it
 * toggles the old and new labels and moves the pager. The call and SMS buttons share one routine
 * that picks between the client's two phone numbers.
 */
package fr.zalritia.rovercash.smartphone.ui.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.RoverCashLicense;
import fr.zalritia.core.images.ImageClientUtils;
import fr.zalritia.core.model.LMBClient;
import fr.zalritia.core.ui.typeface.TextViewSelectable;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.smartphone.ui.fragment.ficheClient.PFragmentAvoir;
import fr.zalritia.rovercash.smartphone.ui.fragment.ficheClient.PFragmentCoord;
import fr.zalritia.rovercash.smartphone.ui.fragment.ficheClient.PFragmentCrm;
import fr.zalritia.rovercash.smartphone.ui.fragment.ficheClient.PFragmentFidelity;
import fr.zalritia.rovercash.smartphone.ui.fragment.ficheClient.PFragmentHisto;
import fr.zalritia.rovercash.smartphone.ui.fragment.ficheClient.PFragmentNotes;
import fr.zalritia.rovercash.smartphone.ui.popup.PhoneMessagePopup;
import fr.zalritia.rovercash.tablet.ui.graphicDisplay.ClientPhotoDisplayer;
import fr.zalritia.rovercash.tablet.ui.popup.MessagePopup;

import java.util.ArrayList;
import java.util.List;

public class FicheClientActivity extends LMBPhoneActivity {

    /**
     * Key used both for the intent extra read in getContentLayout and for each fragment's
     * arguments bundle, so the fragments read the client under the same name.
     */
    public static final String SELECTED_CLIENT = "selected_client";
    private static final String FRAG_COORD = "frag_coord";
    private static final String FRAG_FIDELITY = "frag_fidelity";
    private static final String FRAG_CRM = "frag_crm";
    private static final String FRAG_AVOIR = "frag_avoir";
    private static final String FRAG_HISTO = "frag_histo";
    private static final String FRAG_NOTE = "frag_note";


    /**
     * Filled from the intent in getContentLayout; every listener and the pager adapter read it
     * afterwards, so none of them can run before the layout is built.
     */
    private LMBClient client;

    private ViewPager mPager;

    private LinearLayout mainLayout;
    private TextView name;
    private HorizontalScrollView menuScroller;
    private ImageView appelClient;
    private ImageView smsClient;
    private ImageView mailClient;
    /**
     * Kept from getContentLayout so onClickCallOrSms can inflate the number-choice dialog later.
     */
    private LayoutInflater inflater;
    private LinearLayout photoContainer;

    @Override
    protected String getActivityTitle() {
        // Returns null until getContentLayout has read the client from the intent.
        return client!=null?client.getDisplayableName():null;
    }

    //region [ Vues ]
    @Override
    protected View getContentLayout(LayoutInflater inflater, ViewGroup container) {

        mainLayout = (LinearLayout)inflater.inflate(R.layout.p_fiche_client_activity, container, false);
        this.inflater = inflater;
        menuScroller =  (HorizontalScrollView)mainLayout.findViewById(R.id.p_client_menu_scroller);
        photoContainer = (LinearLayout)mainLayout.findViewById(R.id.photo_container);

        //Récupération du parcelable.
        client = getIntent().getExtras().getParcelable(SELECTED_CLIENT);

        setHeaderOnBackArrow();

        hideHeaderImgRight();

        setFooterOnGreenTheme();
        initFooterTextAndListener(CommonsCore.getResourceString(R.string.selected_him_for_vente), onSelectClient );
        // An inactive client only dims the footer; it stays clickable, and onSelectClient shows
        // the refusal message when selection fails.
        if(!this.client.isActif()){
            getFooter().setAlpha(.45f);
        }

        // Needs mainLayout and client, both set above, because it looks up views and builds the
        // photo from the client.
        initContent();

        mPager = (ViewPager)mainLayout.findViewById(R.id.p_client_pager);
        mPager.setAdapter(new ClientFragmentSliderPagerAdapter(getSupportFragmentManager()));
        // The listener calls switchMenuSelected, which reads currentMenuSelected and menuItems;
        // these are only filled by the menu initialisation just below.
        mPager.addOnPageChangeListener(onPageSliding);

        // Neither a Pro nor a Genius licence selects the standard menu; both initialisers build
        // the same six label-index pairs, so either branch gives the same tabs.
        if(!RoverCashLicense.getCurrentLicense().isRoverCashPro() && !RoverCashLicense.getCurrentLicense().isGenius()) {
            intiMenuRCStd();
        }else{
            initMenuRCPro();
        }

        setActivityTitle(client.getDisplayableName());

        return mainLayout;
    }

    private void initContent() {
        // The bitmap loaded from the device is handed to the displayer, which builds the photo
        // view inside photoContainer.
        Bitmap photoClient = ImageClientUtils.getImageFromDevice(client);
        ClientPhotoDisplayer photoDisplayer = new ClientPhotoDisplayer(client, photoContainer, this, photoClient);
        photoDisplayer.createView();
        name = (TextView) mainLayout.findViewById(R.id.p_client_name);
        // A civility id of -1 skips the prefix, so getCivilite is only consulted when an id is
        // set; otherwise the text is the abbreviation, a space, then the displayable name.
        if(client.getIdCivilite()!= -1){
            name.setText(client.getCivilite().getAbrev()+" "+client.getDisplayableName());
        }else{
            name.setText(client.getDisplayableName());
        }

        appelClient = (ImageView) mainLayout.findViewById(R.id.p_client_call);
        appelClient.setOnClickListener(OnClickAppelClient);
        smsClient = (ImageView)mainLayout.findViewById(R.id.p_client_sms);
        smsClient.setOnClickListener(OnClickSmsClient);
        mailClient = (ImageView)mainLayout.findViewById(R.id.p_client_mail);
        mailClient.setOnClickListener(OnClickMailClient);
    }
    //endregion

    //region [ Initialisations des menu d'onglets ]
    private static class StdClientMenuIndex {
        /**
         * Six pages; getCount returns this value, so it must match the six cases in getItem and
         * the six entries in menuItems.
         */
        static final int NB_FRAG = 6;

        static final int INDEX_COORD = 0;
        static final int INDEX_FIDELITY = 1;
        static final int INDEX_CRM = 2;
        static final int INDEX_AVOIRS = 3;
        static final int INDEX_HISTO = 4;
        static final int INDEX_NOTES = 5;
    }

    private static class ProClientMenuIndex {
        /**
         * Holds the same count and indexes as StdClientMenuIndex.
         */
        static final int NB_FRAG = 6;

        static final int INDEX_COORD = 0;
        static final int INDEX_FIDELITY = 1;
        static final int INDEX_CRM = 2;
        static final int INDEX_AVOIRS = 3;
        static final int INDEX_HISTO = 4;
        static final int INDEX_NOTES = 5;
    }

    /**
     * Each pair links a tab label to its pager position; the integer must equal the position whose
     * fragment getItem builds for that tab.
     */
    private List<Pair<TextViewSelectable, Integer>> menuItems;
    /**
     * Refers to one of the exact Pair objects in menuItems, because initMenuHeaderItems compares
     * by reference.
     */
    private Pair<TextViewSelectable, Integer> currentMenuSelected;

    private void intiMenuRCStd() {
        menuItems = new ArrayList<>();

        TextViewSelectable coord = (TextViewSelectable)mainLayout.findViewById(R.id.p_client_menu_coord);
        TextViewSelectable fidelity = (TextViewSelectable)mainLayout.findViewById(R.id.p_client_menu_fidelity);
        TextViewSelectable crm = (TextViewSelectable)mainLayout.findViewById(R.id.p_client_menu_crm);
        TextViewSelectable avoir = (TextViewSelectable)mainLayout.findViewById(R.id.p_client_menu_avoir);
        TextViewSelectable histo = (TextViewSelectable)mainLayout.findViewById(R.id.p_client_menu_histo);
        TextViewSelectable notes = (TextViewSelectable)mainLayout.findViewById(R.id.p_client_menu_note);

        menuItems.add(new Pair<TextViewSelectable, Integer>(coord, 0));
        menuItems.add(new Pair<TextViewSelectable, Integer>(fidelity, 1));
        menuItems.add(new Pair<TextViewSelectable, Integer>(crm, 2));
        menuItems.add(new Pair<TextViewSelectable, Integer>(avoir, 3));
        menuItems.add(new Pair<TextViewSelectable, Integer>(histo, 4));
        menuItems.add(new Pair<TextViewSelectable, Integer>(notes, 5));

        // The first tab starts selected, matching the pager's initial page 0.
        currentMenuSelected = menuItems.get(0);
        initMenuHeaderItems();
    }

    private void initMenuRCPro() {

        menuItems = new ArrayList<>();

        TextViewSelectable coord = (TextViewSelectable)mainLayout.findViewById(R.id.p_client_menu_coord);
        TextViewSelectable fidelity = (TextViewSelectable)mainLayout.findViewById(R.id.p_client_menu_fidelity);
        TextViewSelectable crm = (TextViewSelectable)mainLayout.findViewById(R.id.p_client_menu_crm);
        TextViewSelectable avoir = (TextViewSelectable)mainLayout.findViewById(R.id.p_client_menu_avoir);
        TextViewSelectable histo = (TextViewSelectable)mainLayout.findViewById(R.id.p_client_menu_histo);
        TextViewSelectable notes = (TextViewSelectable)mainLayout.findViewById(R.id.p_client_menu_note);

        menuItems.add(new Pair<TextViewSelectable, Integer>(coord, 0));
        menuItems.add(new Pair<TextViewSelectable, Integer>(fidelity, 1));
        menuItems.add(new Pair<TextViewSelectable, Integer>(crm, 2));
        menuItems.add(new Pair<TextViewSelectable, Integer>(avoir, 3));
        menuItems.add(new Pair<TextViewSelectable, Integer>(histo, 4));
        menuItems.add(new Pair<TextViewSelectable, Integer>(notes, 5));

        currentMenuSelected = menuItems.get(0);
        initMenuHeaderItems();

    }

    /**
     * Sets the selected and unselected colours and backgrounds on every label before putting each
     * into its starting state, then attaches a tap handler per label.
     */
    private void initMenuHeaderItems() {
        for(final Pair<TextViewSelectable, Integer> item : menuItems){

            item.first.setTextColorSelected(R.color.green);
            item.first.setTextColorUnselect(R.color.noir);

            item.first.setBackgroundDrawableSelected(R.drawable.object_bottom_border_green_solid_transparent);
            item.first.setBackgroundDrawableUnselect(R.color.transparent);

            // Reference comparison: only the pair stored in currentMenuSelected is shown selected
            // and all others are unselected.
            if(item != currentMenuSelected){
                item.first.unselect();
            }else{
                item.first.setSelected();
            }

            item.first.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    // Taps on the tab that is already selected are ignored, so the current label
                    // is not toggled off.
                    if(!item.first.isSelected()){
                        switchMenuSelected(item.second);
                    }
                }});
        }
    }

    private ViewPager.OnPageChangeListener onPageSliding = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            switchMenuSelected(position);
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {}
        @Override
        public void onPageScrollStateChanged(int arg0) {}
    };

    /**
     * Scrolls the tab strip toward the new tab, toggles the old and new labels, then moves the
     * pager. For example, with tab 3 selected and tab 1 tapped, 3 > 1 scrolls left. When the pager
     * then reports page 1, the second call finds the same pair and toggles it twice, so it stays
     * selected.
     */
    private void switchMenuSelected(int position) {
        // Equal positions fall into the right-scroll branch.
        if(currentMenuSelected.second>position){
            menuScroller.pageScroll(HorizontalScrollView.FOCUS_LEFT);
        }else{
            menuScroller.pageScroll(HorizontalScrollView.FOCUS_RIGHT);
        }

        // switchState flips each label, so the old label must be flipped before
        // currentMenuSelected is replaced and the new one after.
        currentMenuSelected.first.switchState();
        currentMenuSelected = menuItems.get(position);
        currentMenuSelected.first.switchState();

        mPager.setCurrentItem(position);
    }

    private class ClientFragmentSliderPagerAdapter extends FragmentPagerAdapter {

        public ClientFragmentSliderPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            // A fresh bundle is built for each fragment, all carrying the same client under
            // SELECTED_CLIENT.
            Bundle bundle = new Bundle();
            bundle.putParcelable(SELECTED_CLIENT, client);

            Fragment frag = null;

            // Positions 0 to 5 follow the menu order: coordinates, fidelity, CRM, credit notes,
            // history, notes. Any other position leaves frag null.
            switch (position){
                case 0 :
                    frag = new PFragmentCoord();
                    frag.setArguments(bundle);
                    break;
                case 1 :
                    frag = new PFragmentFidelity();
                    frag.setArguments(bundle);
                    break;
                case 2 :
                    frag = new PFragmentCrm();
                    frag.setArguments(bundle);
                    break;
                case 3 :
                    frag = new PFragmentAvoir();
                    frag.setArguments(bundle);
                    break;
                case 4 :
                    frag = new PFragmentHisto();
                    frag.setArguments(bundle);
                    break;
                case 5 :
                    frag = new PFragmentNotes();
                    frag.setArguments(bundle);
                    break;

            }
            return frag;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            // Returns the fragment that FragmentPagerAdapter creates through getItem or reattaches
            // from the FragmentManager.
            Fragment createdFragment = (Fragment) super.instantiateItem(container, position);

            return createdFragment;
        }

        @Override
        public int getCount() {
            // Uses the standard count for both licence menus; both counts are 6.
            return StdClientMenuIndex.NB_FRAG;
        }
    }

    //endregion [ Initialisations des menu ]


    //region [ Liseners ]
    private View.OnClickListener onSelectClient = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // selectForCurrentVente reports whether the client could be attached to the current
            // sale; on success the activity returns result code 2 to its caller and closes.
            if(client.selectForCurrentVente()){
                setResult(2);
                finish();
            }else{
                MessagePopup popup = new MessagePopup(FicheClientActivity.this, CommonsCore.getResourceString(R.string.cant_select_non_actif_client));
                popup.show();
            }
        }
    };

    private View.OnClickListener OnClickAppelClient = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onClickCallOrSms(true);
        }
    };

    private View.OnClickListener OnClickSmsClient = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onClickCallOrSms(false);
        }
    };

    private View.OnClickListener OnClickMailClient = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // With an address, builds an ACTION_SEND intent of type text/plain with the address in
            // EXTRA_EMAIL and lets the user pick an app through a chooser; with an empty address a
            // message popup is shown.
            if(!client.getMail().isEmpty()){
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{client.getMail()});
                startActivity(Intent.createChooser(intent, "Envoi Email"));
            }else{
                PhoneMessagePopup messagePopup = new PhoneMessagePopup(FicheClientActivity.this, CommonsCore.getResourceString(R.string.client_no_mail), false);
                messagePopup.show();
            }

        }
    };

    /**
     * Chooses the number: both tel1 and tel2 filled opens a choice dialog; only tel1 goes straight
     * to tel1; only tel2 goes to tel2; neither shows a no-phone message. isCall is final so the
     * dialog's click handlers can pass it on.
     */
    private void onClickCallOrSms(final boolean isCall) {
        if(!client.getTel1().isEmpty()){
            if(!client.getTel2().isEmpty()){

                //2 numéros à appeler ;)


                final LinearLayout popup = (LinearLayout) inflater.inflate(R.layout.p_popup_choix_numero, null,false);
                final TextView premierChoix = (TextView)popup.findViewById(R.id.choose_premier_numero);
                final TextView secondChoix = (TextView)popup.findViewById(R.id.choose_second_numero);

                premierChoix.setText(client.getTel1());
                secondChoix.setText(client.getTel2());

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                // The dialog is created empty and gets the inflated layout with no padding, so the
                // layout's own cross button dismisses it.
                final AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.setView(popup, 0, 0, 0, 0);

                popup.findViewById(R.id.cross).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();
                    }
                });
                premierChoix.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The first line of the dialog shows tel1, so isTel1 is true here; the
                        // dialog closes after the intent is started.
                        launchCallOrSms(true, isCall);
                        alertDialog.dismiss();
                    }
                });
                secondChoix.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        launchCallOrSms(false, isCall);
                        alertDialog.dismiss();
                    }
                });

                alertDialog.show();
            }else{
                launchCallOrSms(true, isCall);
            }
        }else{
            if(!client.getTel2().isEmpty()){
                launchCallOrSms(false, isCall);
            }else{
                PhoneMessagePopup messagePopup = new PhoneMessagePopup(this, CommonsCore.getResourceString(R.string.client_no_tel), false);
                messagePopup.show();
            }
        }
    }

    /**
     * Builds a URI from a prefix string resource followed by the chosen number. A call uses
     * ACTION_CALL, which on Android dials at once and needs the CALL_PHONE permission. An SMS uses
     * ACTION_VIEW with the SMS prefix, leaving the sending to the app that opens it.
     */
    private void launchCallOrSms(boolean isTel1, boolean isCall){
        Intent intent;
        String prefixToParse;
        if(isCall){
            intent = new Intent(Intent.ACTION_CALL);
            prefixToParse = CommonsCore.getResourceString(R.string.tel);
        }else{
            intent = new Intent(Intent.ACTION_VIEW);
            prefixToParse = CommonsCore.getResourceString(R.string.sms);
        }
        String telChoosed;
        if(isTel1){
            telChoosed = client.getTel1();
        }else{
            telChoosed = client.getTel2();
        }
        intent.setData(Uri.parse(prefixToParse + telChoosed));
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // finish is also called after the default back handling.
        super.onBackPressed();
        finish();
    }
    //endregion [ Liseners ]
}
