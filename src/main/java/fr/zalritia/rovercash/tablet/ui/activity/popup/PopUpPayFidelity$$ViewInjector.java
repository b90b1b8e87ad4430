/*
 * Binds the fidelity grid from the popup layout into the activity's fidelityGrid field;
 * findRequiredView fails when that view id is absent, and reset clears the field again.
 */
package fr.zalritia.rovercash.tablet.ui.activity.popup;

import android.view.View;
import android.widget.GridView;

import butterknife.ButterKnife;

import fr.zalritia.rovercash.R;

public class PopUpPayFidelity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, fr.zalritia.rovercash.tablet.ui.activity.popup.PopUpPayFidelity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.fidelity_gridview, "field 'fidelityGrid'");
    target.fidelityGrid = (GridView) view;
  }

  public static void reset(fr.zalritia.rovercash.tablet.ui.activity.popup.PopUpPayFidelity target) {
    target.fidelityGrid = null;
  }
}
