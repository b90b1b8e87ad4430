/*
 * Binds PopUpConfig's url, code, cross and valider fields to their layout views by id and casts
 * each to the field's type. reset sets all four back to null.
 */
package fr.zalritia.rovercash.tablet.ui.activity.popup;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.ButterKnife;

import fr.zalritia.rovercash.R;

public class PopUpConfig$$ViewInjector {
  /**
   * findRequiredView is used for each view; the string passed names the field being bound.
   */
  public static void inject(ButterKnife.Finder finder, PopUpConfig target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.editUrl, "field 'url'");
    target.url = (EditText) view;
    view = finder.findRequiredView(source, R.id.editCode, "field 'code'");
    target.code = (EditText) view;
    view = finder.findRequiredView(source, R.id.cross, "field 'cross'");
    target.cross = view;
    view = finder.findRequiredView(source, R.id.valider, "field 'valider'");
    target.valider = (Button) view;
  }

  public static void reset(PopUpConfig target) {
    target.url = null;
    target.code = null;
    target.cross = null;
    target.valider = null;
  }
}
