/*
 * Hosts a three-page ViewPager of cash-register fragments (history, theoretical amounts, control),
 * and its menu jumps between those pages. getContentView creates the pager and a RefundProcessor
 * that reports back to this activity. onActivityResult handles request 25 itself to resend sale
 * tickets by mail, and offers every other result to the refund processor before super. The
 * processor's update callbacks replace the pager adapter, and START_PAGER_INDEX in the launching
 * extras picks the page shown after each resume.
 */
package fr.zalritia.rovercash.phone.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.database.MetaFront;
import fr.zalritia.core.model.LMBEvent;
import fr.zalritia.core.model.LMBResendMail;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.core.ui.Checkable;
import fr.zalritia.datas.LMBLog;
import fr.zalritia.datas.json.parcelable.JSONArrayParcelable;
import fr.zalritia.datas.model.LMBMetaModel;
import fr.zalritia.datas.profile.LMBProfile;
import fr.zalritia.datas.profile.RoverCashProfile;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.compta.RefundProcessor;
import fr.zalritia.rovercash.phone.ui.action.UserAction;
import fr.zalritia.rovercash.phone.ui.activity.fragment.FragmentControlCaisse;
import fr.zalritia.rovercash.phone.ui.activity.fragment.FragmentHistoCaisse;
import fr.zalritia.rovercash.phone.ui.activity.fragment.FragmentTheoricCaisse;
import fr.zalritia.rovercash.tablet.ui.popup.CheckPopup;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;

public class Caisse extends LMBPhoneActivity implements RefundProcessor.RefundProcessorListener {
    /**
     * Extra key for the page index to show; it is read in onPostResume and defaults to 0.
     */
    public static final String START_PAGER_INDEX = "start_pager_index";
    private ViewPager caissePager;
    private RefundProcessor refundProcessor;


    /**
     * The list order sets the page indices the menu relies on: 0 history, 1 theoretical amounts, 2
     * control. Pages are created with Class.newInstance, so each class needs an accessible
     * no-argument constructor.
     */
    private static final List<Class<? extends Fragment>> FRAGMENTS = new ArrayList<Class<? extends Fragment>>(3) {
        {
            add(FragmentHistoCaisse.class);
            add(FragmentTheoricCaisse.class);
            add(FragmentControlCaisse.class);
        }
    };

    @Override
    public ViewGroup getContentView(LayoutInflater inflater, ViewGroup parent) {
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.p_lmb_activity_caisse, parent, false);
        // This activity acts as both listener and context provider for the processor.
        refundProcessor = new RefundProcessor(this, false);
        caissePager = (ViewPager) layout.findViewById(R.id.caisse_pager);
        caissePager.setAdapter(new CaissePagerAdapter(getSupportFragmentManager()));

        return layout;
    }

    @Override
    protected UserAction getHeaderUserAction() {
        return new UserAction(R.drawable.back_arrow, CommonsCore.getResourceString(R.string.back), new UserAction.OnUserActionClickListener() {
            @Override
            public void onUserActionClick(UserAction action, Context context, ViewGroup layout) {
                onBackPressed();
            }
        }).setTextSize(UserAction.TEXTSIZE.SMALL).setImageSize(UserAction.IMAGESIZE.SMALL);
    }

    /**
     * Returns the processor created in getContentView; it is null before that method runs.
     */
    public RefundProcessor getRefundProcessor() {
        return refundProcessor;
    }

    @Override
    protected List<UserAction> getMenuUserActions() {
        List<UserAction> l = new ArrayList<>(3);
        String caisse_action;
        // The label of the third entry depends on CAISSE_STATE: "1" shows the closing label, and
        // any other value, null included, shows the opening label. Both labels lead to page 2.
        String caisse_state = new MappingManager().getVariableValue(RoverCashConfig.Variables.CAISSE_STATE);
        if (StringUtils.equals("1", caisse_state)) {
            caisse_action = CommonsCore.getResourceString(R.string.header_menu_cloturer_caisse);
        } else {
            caisse_action = CommonsCore.getResourceString(R.string.caisse_to_open);
        }
        l.add(new UserAction(CommonsCore.getResourceString(R.string.histo), new UserAction.OnUserActionClickListener() {
            @Override
            public void onUserActionClick(UserAction action, Context context, ViewGroup layout) {
                // The one-argument goToPage also calls onBackPressed after switching pages.
                goToPage(0);
            }
        }).setTextSize(UserAction.TEXTSIZE.NORMAL));

        l.add(new UserAction(CommonsCore.getResourceString(R.string.theoric_amounts), new UserAction.OnUserActionClickListener() {
            @Override
            public void onUserActionClick(UserAction action, Context context, ViewGroup layout) {
                goToPage(1);
            }
        }).setTextSize(UserAction.TEXTSIZE.NORMAL));

        l.add(new UserAction(caisse_action, new UserAction.OnUserActionClickListener() {
            @Override
            public void onUserActionClick(UserAction action, Context context, ViewGroup layout) {
                goToPage(2);
            }
        }).setTextSize(UserAction.TEXTSIZE.NORMAL));
        return l;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For request 25, only result 5 with non-null data triggers a resend; other result codes
        // for this request are ignored.
        if (requestCode == 25) {
            if (resultCode == 5) {
                if(data != null) {
                    String[] mails = data.getStringArrayExtra("email_list");
                    JSONArray array = new JSONArrayParcelable();
                    // Each address from "email_list" becomes one element of the array, in the same
                    // order.
                    for (String mail : mails) {
                        array.put(mail);
                    }

                    // If "extra_id" is absent, -1 is passed on unchanged.
                    long id_vente = data.getLongExtra("extra_id", -1);

                    resendTickets(id_vente, array);
                }
            }

        } else {
            // The refund processor sees the result first; super runs only when the processor
            // returns false.
            if (!refundProcessor.dispatchOnActivityResult(requestCode, resultCode, data))
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Asks which documents to resend, e-ticket with id 1 and invoice with id 2, each pre-checked
     * from its config variable. On validation it builds an LMBResendMail for the sale and queues
     * it as a custom event for the active profile.
     */
    private void resendTickets(long id_vente, JSONArray mails){
        CheckPopup popup = new CheckPopup(this, CommonsCore.getResourceString(R.string.resend_ticket_confirm));
        popup.addCheckableItem(new Checkable() {
            @Override
            public boolean isCheckedByDefault() {
                return new MappingManager().getVariableValue(RoverCashConfig.Variables.CAISSE_ETICKET_ACTIVE);
            }

            @Override
            public String getLabel() {
                return CommonsCore.getResourceString(R.string.justi_eticket);
            }

            @Override
            public long getId() {
                // Ids 1 and 2 are the values matched in onChoiceDone.
                return 1;
            }
        });
        popup.addCheckableItem(new Checkable() {
            @Override
            public boolean isCheckedByDefault() {
                return new MappingManager().getVariableValue(RoverCashConfig.Variables.CAISSE_FACTURE_ACTIVE);
            }

            @Override
            public String getLabel() {
                return  CommonsCore.getResourceString(R.string.justi_facture);
            }

            @Override
            public long getId() {
                return 2;
            }
        });
        popup.setOnValidateListener(new CheckPopup.OnPopupValidatedListener() {
            @Override
            public void onChoiceDone(List<Checkable> checkedItems) {
                LMBResendMail resendMail = new LMBResendMail();
                resendMail.setData("type_doc", new LMBVente().getDocTypeString());
                resendMail.setData("id_doc", id_vente);
                // Both flags start at 0 and the loop sets 1 only for checked items; for example,
                // checking just the invoice gives eticket 0 and facture 1.
                resendMail.setData("eticket", 0);
                resendMail.setData("facture", 0);
                resendMail.setData("mails", mails);

                for (Checkable checkable : checkedItems) {
                    if (checkable.getId() == 1) {
                        resendMail.setData("eticket", 1);
                    } else {
                        if (checkable.getId() == 2) {
                            resendMail.setData("facture", 1);
                        }
                    }
                }

                RoverCashProfile profile = RoverCashConfig.Profiles.getActiveProfile();
                // instanceof is false for null or for a profile of another type, and in that case
                // no event is queued.
                if (profile instanceof LMBProfile) {
                    LMBEvent event = new LMBEvent(LMBEvent.Type.CUSTOM, (LMBProfile) profile, resendMail);
                    // The save is queued rather than run here.
                    MetaFront.queueSaveOperation(event);
                }
            }
        });

        popup.show();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // This runs after every resume, so while the extras are present the pager goes back to
            // the start page each time, without the back handling; a missing key gives page 0.
            int tab = bundle.getInt(START_PAGER_INDEX, 0);
            goToPage(tab, false);
        }
    }

    private void goToPage(int position) {
        goToPage(position, true);
    }

    /**
     * Moves by the offset between the current page and the target. For example, current item 2 and
     * target 0 give currentIndex 2 and difference -2, so setCurrentItem(0). The modulo keeps the
     * lookup within the list.
     */
    private void goToPage(int position, boolean onBackProcess) {
        Class currentFragment = FRAGMENTS.get(caissePager.getCurrentItem() % FRAGMENTS.size());
        int currentIndex = FRAGMENTS.indexOf(currentFragment);
        int difference = position - currentIndex;
        caissePager.setCurrentItem(caissePager.getCurrentItem() + difference);
        if (onBackProcess) {
            onBackPressed();
        }
    }

    @Override
    protected List<UserAction> getFooterUserActions() {
        // No footer actions are supplied.
        return null;
    }

    @Override
    public void onNewItemsToDisplay(LMBMetaModel... items) {
        // A new adapter makes the pager build its fragments again, so the pages show the items the
        // refund processor reports.
        caissePager.setAdapter(new CaissePagerAdapter(getSupportFragmentManager()));
    }

    @Override
    public void onUpdatedItems(LMBMetaModel... items) {
        caissePager.setAdapter(new CaissePagerAdapter(getSupportFragmentManager()));
    }

    /**
     * This activity is the context the refund processor works with.
     */
    @Override
    public Context onContextRequested() {
        return this;
    }


    /**
     * registeredFragments holds the live fragment for each position: it is filled in
     * instantiateItem and cleared in destroyItem, so getRegisteredFragment returns null for pages
     * not currently created. The class is static and holds no reference to the activity.
     */
    private static class CaissePagerAdapter extends FragmentStatePagerAdapter {
        SparseArray<Fragment> registeredFragments = new SparseArray<>();

        public CaissePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return FRAGMENTS.size();
        }

        @Override
        public Fragment getItem(int position) {
            try {
                // If reflection fails, the error is logged and null is returned.
                return FRAGMENTS.get(position).newInstance();
            } catch (InstantiationException e) {
                LMBLog.exception("InstantiationException", e.getMessage(), e);
            } catch (IllegalAccessException e) {
                LMBLog.exception("IllegalAccessException", e.getMessage(), e);
            }
            return null;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // super returns either a restored fragment or a new one from getItem, and that is the
            // instance recorded here.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            registeredFragments.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            registeredFragments.remove(position);
            super.destroyItem(container, position, object);
        }

        public Fragment getRegisteredFragment(int position) {
            return registeredFragments.get(position);
        }
    }

}
