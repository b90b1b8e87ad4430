/*
 * Builds the About tab by inflating a layout with three links and giving each one a listener that
 * opens a web address through BrowserOpener. Two of the addresses are built by putting a scheme in
 * front of a string resource, and the third is a fixed store page.
 */
package fr.zalritia.rovercash.tablet.ui.activity;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.internet.BrowserOpener;
import fr.zalritia.rovercash.R;

/**
 * Onglet 'A Propos' qui présente les liens web officiels de l'application
 */
public class AboutRCActivity extends LMBTabletActivity
{

	private View.OnClickListener goToLm = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// The resource text goes straight after the scheme, so it must hold only the host and
			// path; the second link uses http instead of https.
			String uri = "https://" + CommonsCore.getResourceString(R.string.site_zalritia);
			BrowserOpener.openToUri(AboutRCActivity.this, uri);
		}
	};

	private View.OnClickListener goToRc = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			String uri = "http://" + CommonsCore.getResourceString(R.string.site_rc);
			BrowserOpener.openToUri(AboutRCActivity.this, uri);
		}
	};

	private View.OnClickListener giveMark = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			String uri = "https://play.google.com/store/apps/details?id=fr.zalritia.rovercash&hl=fr";
			BrowserOpener.openToUri(AboutRCActivity.this, uri);
		}
	};

	@Override
	protected View getContentLayout(LayoutInflater layoutInflater, ViewGroup container)
	{
		LinearLayout inflate = (LinearLayout) layoutInflater.inflate(R.layout.tab_about_rc, container, false);
		// The menu button is hidden while the content is being built, before the view is handed
		// back to the base activity.
		hideMenuButton();
		inflate.findViewById(R.id.go_to_zalritia).setOnClickListener(goToLm);
		inflate.findViewById(R.id.go_to_rc).setOnClickListener(goToRc);
		inflate.findViewById(R.id.give_mark).setOnClickListener(giveMark);
		return inflate;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		finish();
	}

	@Override
	protected Class getPreviousClassActivity()
	{
		return null;
	}

}
