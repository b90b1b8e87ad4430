/*
 * Shows the general settings as a swipeable pager of fragments, with a row of dot indicators
 * below. A Lite license gets four pages (preferences, display, articles, clients) and four dots;
 * otherwise only the first two pages exist and the last two dots are hidden. When the pager
 * selects a page, switchCurrentIndex recolours the dots.
 */
package fr.zalritia.rovercash.tablet.ui.activity;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import fr.zalritia.core.RoverCashLicense;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.tablet.ui.activity.fragment.configuration.ConfigurationAffichage;
import fr.zalritia.rovercash.tablet.ui.activity.fragment.configuration.ConfigurationArticles;
import fr.zalritia.rovercash.tablet.ui.activity.fragment.configuration.ConfigurationClients;
import fr.zalritia.rovercash.tablet.ui.activity.fragment.configuration.ConfigurationPreferences;

import java.util.ArrayList;
import java.util.List;

public class ConfigurationGenerales extends LMBTabletActivity {
	private List<ImageView> menuNavigation;
	private LinearLayout mainLayout;
	private ViewPager mPager;
	private PagerAdapter mPagerAdapter;
	private ImageView nav1, nav2, nav3, nav4;

	/**
	 * These page counts are returned by getCount and must stay within the cases of getItem, which
	 * returns null for any other position.
	 */
	private static final int NB_PAGES_STD = 2;
	private static final int NB_PAGES_LITE = 4;

	@Override
	protected View getContentLayout(LayoutInflater inflater, ViewGroup container) {
		mainLayout = (LinearLayout) inflater.inflate(R.layout.configuration_generales_pager, container, false);

		mPager = (ViewPager) mainLayout.findViewById(R.id.config_generales_pager);
		mPagerAdapter = new ConfigurationSliderAdapter(getSupportFragmentManager());
		mPager.setAdapter(mPagerAdapter);
		mPager.setCurrentItem(0);
		// The listener is attached after setCurrentItem(0), so the look of the dots when the
		// screen opens comes from the layout, not from switchCurrentIndex.
		mPager.setOnPageChangeListener(mPageChangeListener);

		nav1 = (ImageView) mainLayout.findViewById(R.id.nav_page1);
		nav2 = (ImageView) mainLayout.findViewById(R.id.nav_page2);
		nav3 = (ImageView) mainLayout.findViewById(R.id.nav_page3);
		nav4 = (ImageView) mainLayout.findViewById(R.id.nav_page4);

		menuNavigation = new ArrayList<>();
		menuNavigation.add(nav1);
		menuNavigation.add(nav2);
		menuNavigation.add(nav3);
		menuNavigation.add(nav4);

		// Hiding the dots for pages 3 and 4 keeps the visible indicators in step with
		// NB_PAGES_STD.
		if(!RoverCashLicense.getCurrentLicense().isRoverCashLite()) {
			nav3.setVisibility(View.GONE);
			nav4.setVisibility(View.GONE);
		}

		return mainLayout;
	}

	/**
	 * FragmentStatePagerAdapter calls getItem when it needs a fragment for a position, so each
	 * case creates a new instance. getCount checks the license again on every call.
	 */
	private class ConfigurationSliderAdapter extends FragmentStatePagerAdapter {
		public ConfigurationSliderAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			Fragment f = null;
			switch(position){
				case 0:
					ConfigurationPreferences prefs = new ConfigurationPreferences();
					f = prefs;
					break;
                case 1:
                    ConfigurationAffichage affichage = new ConfigurationAffichage();
                    f = affichage;
					break;
				case 2:
					ConfigurationArticles categMarques = new ConfigurationArticles();
					f = categMarques;
					break;
				case 3:
					ConfigurationClients categClient = new ConfigurationClients();
					f = categClient;
					break;
			}
			return f;
		}

		@Override
		public int getCount() {
			return RoverCashLicense.getCurrentLicense().isRoverCashLite() ? NB_PAGES_LITE : NB_PAGES_STD;
		}
	}

	private ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			switchCurrentIndex(position);
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	};

	/**
	 * Colours the dot at position green and every other dot black, looping over all four, hidden
	 * ones included; for example, position 1 gives black, green, black, black.
	 */
	private void switchCurrentIndex(int position) {
		for(int i=0; i<menuNavigation.size(); i++) {
			if(i == position) {
				menuNavigation.get(i).setImageDrawable(getResources().getDrawable(R.drawable.nav_green));
			} else {
				menuNavigation.get(i).setImageDrawable(getResources().getDrawable(R.drawable.nav_black));

			}
		}
	}

	@Override
	protected Class getPreviousClassActivity() {
		return ConfigurationMenu.class;
	}
}
