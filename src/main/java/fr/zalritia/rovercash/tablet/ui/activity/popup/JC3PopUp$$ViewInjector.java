/*
 * Binds a JC3PopUp's views and click handlers from a view source. inject looks up each required
 * view by resource id in source, casts it into the matching field of target, and for buttons
 * attaches a debounced listener that calls back into the target's handler methods. reset clears
 * the same fields again. inject needs a source whose layout already contains every listed id, so
 * it runs after the content view is set; JC3PopUp calls it through ButterKnife.inject(this) right
 * after setContentView.
 */
package fr.zalritia.rovercash.tablet.ui.activity.popup;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

public class JC3PopUp$$ViewInjector {
  /**
   * Each findRequiredView call returns the view for the id or fails when the view is missing, and
   * the quoted text names the field and method for that failure. The casts assume the layout
   * declares each id with the matching widget type.
   */
  public static void inject(ButterKnife.Finder finder, final fr.zalritia.rovercash.tablet.ui.activity.popup.JC3PopUp target, Object source) {
    View view;
    view = finder.findRequiredView(source, fr.zalritia.rovercash.R.id.amt, "field 'payAmt'");
    target.payAmt = (EditText) view;
    view = finder.findRequiredView(source, fr.zalritia.rovercash.R.id.input, "field 'input'");
    target.input = (EditText) view;
    view = finder.findRequiredView(source, fr.zalritia.rovercash.R.id.display, "field 'display'");
    target.display = (TextView) view;
    view = finder.findRequiredView(source, fr.zalritia.rovercash.R.id.pad_validate, "field 'validate' and method 'validate'");
    target.validate = (Button) view;
    // DebouncingOnClickListener passes a click on to doClick, where it is routed to the target's
    // validate() handler; a fast second tap arriving on top of the first one is ignored.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.validate();
        }
      });
    view = finder.findRequiredView(source, fr.zalritia.rovercash.R.id.pad_correct, "field 'correct' and method 'correct'");
    target.correct = (Button) view;
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.correct();
        }
      });
    view = finder.findRequiredView(source, fr.zalritia.rovercash.R.id.pad_annuler, "field 'cancel' and method 'annuler'");
    target.cancel = (Button) view;
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.annuler();
        }
      });
    // All twelve keypad buttons (1 to 9, 0, 00 and dot) share target.pad, and each passes the
    // clicked view itself cast to Button. pad then reads the button's label to know which key was
    // pressed.
    view = finder.findRequiredView(source, fr.zalritia.rovercash.R.id.pad_1, "field 'pad_1' and method 'pad'");
    target.pad_1 = (Button) view;
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.pad((Button) p0);
        }
      });
    view = finder.findRequiredView(source, fr.zalritia.rovercash.R.id.pad_2, "field 'pad_2' and method 'pad'");
    target.pad_2 = (Button) view;
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.pad((Button) p0);
        }
      });
    view = finder.findRequiredView(source, fr.zalritia.rovercash.R.id.pad_3, "field 'pad_3' and method 'pad'");
    target.pad_3 = (Button) view;
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.pad((Button) p0);
        }
      });
    view = finder.findRequiredView(source, fr.zalritia.rovercash.R.id.pad_4, "field 'pad_4' and method 'pad'");
    target.pad_4 = (Button) view;
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.pad((Button) p0);
        }
      });
    view = finder.findRequiredView(source, fr.zalritia.rovercash.R.id.pad_5, "field 'pad_5' and method 'pad'");
    target.pad_5 = (Button) view;
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.pad((Button) p0);
        }
      });
    view = finder.findRequiredView(source, fr.zalritia.rovercash.R.id.pad_6, "field 'pad_6' and method 'pad'");
    target.pad_6 = (Button) view;
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.pad((Button) p0);
        }
      });
    view = finder.findRequiredView(source, fr.zalritia.rovercash.R.id.pad_7, "field 'pad_7' and method 'pad'");
    target.pad_7 = (Button) view;
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.pad((Button) p0);
        }
      });
    view = finder.findRequiredView(source, fr.zalritia.rovercash.R.id.pad_8, "field 'pad_8' and method 'pad'");
    target.pad_8 = (Button) view;
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.pad((Button) p0);
        }
      });
    view = finder.findRequiredView(source, fr.zalritia.rovercash.R.id.pad_9, "field 'pad_9' and method 'pad'");
    target.pad_9 = (Button) view;
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.pad((Button) p0);
        }
      });
    view = finder.findRequiredView(source, fr.zalritia.rovercash.R.id.pad_0, "field 'pad_0' and method 'pad'");
    target.pad_0 = (Button) view;
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.pad((Button) p0);
        }
      });
    view = finder.findRequiredView(source, fr.zalritia.rovercash.R.id.pad_00, "field 'pad_00' and method 'pad'");
    target.pad_00 = (Button) view;
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.pad((Button) p0);
        }
      });
    view = finder.findRequiredView(source, fr.zalritia.rovercash.R.id.pad_dot, "field 'pad_dot' and method 'pad'");
    target.pad_dot = (Button) view;
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.pad((Button) p0);
        }
      });
    // The title view is only bound as a field and gets no listener.
    view = finder.findRequiredView(source, fr.zalritia.rovercash.R.id.jc3_title, "field 'title'");
    target.title = (TextView) view;
    // The close cross gets a listener but no field, so reset has nothing to clear for it.
    view = finder.findRequiredView(source, fr.zalritia.rovercash.R.id.cross, "method 'close'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.close();
        }
      });
  }

  /**
   * Sets the 19 bound fields back to null so the target no longer points at its views. The
   * listeners set in inject stay attached to the views themselves.
   */
  public static void reset(fr.zalritia.rovercash.tablet.ui.activity.popup.JC3PopUp target) {
    target.payAmt = null;
    target.input = null;
    target.display = null;
    target.validate = null;
    target.correct = null;
    target.cancel = null;
    target.pad_1 = null;
    target.pad_2 = null;
    target.pad_3 = null;
    target.pad_4 = null;
    target.pad_5 = null;
    target.pad_6 = null;
    target.pad_7 = null;
    target.pad_8 = null;
    target.pad_9 = null;
    target.pad_0 = null;
    target.pad_00 = null;
    target.pad_dot = null;
    target.title = null;
  }
}
