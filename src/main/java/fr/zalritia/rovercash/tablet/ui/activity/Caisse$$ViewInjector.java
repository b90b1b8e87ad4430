/*
 * Connects the cash-count screen's views to the fields of Caisse, and later releases them. inject
 * looks up each view by its resource id inside source, casts it to the type of the matching field
 * and assigns it. It then registers a click listener on the validate button that calls
 * Caisse.controle(). reset sets to null every field that inject assigns. inject must therefore run
 * before Caisse reads any of these fields, and reset only once the views are no longer used.
 */
package fr.zalritia.rovercash.tablet.ui.activity;

import android.view.View;

import butterknife.ButterKnife;

import fr.zalritia.rovercash.R;

public class Caisse$$ViewInjector {
  /**
   * The target is declared final so the anonymous click listener created at the end can call back
   * into it. Each lookup goes through findRequiredView, whose last argument describes the field so
   * that a missing id is reported by name instead of leaving the field null. The cast after each
   * lookup matches the declared type of the field, so a view of another class under that id throws
   * ClassCastException here.
   */
  public static void inject(ButterKnife.Finder finder, final fr.zalritia.rovercash.tablet.ui.activity.Caisse target, Object source) {
    // One local is reused for every lookup; it holds the last view found until the next assignment
    // overwrites it.
    View view;
    // Views come in groups of three for each denomination, from 500 down to 001: the editable
    // count, the line total and the add button, always in that order.
    view = finder.findRequiredView(source, R.id.ctrl_edit_500, "field 'ctrlEdit500'");
    target.ctrlEdit500 = (android.widget.EditText) view;
    view = finder.findRequiredView(source, R.id.ctrl_tot_500, "field 'ctrlTot500'");
    target.ctrlTot500 = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.ctrl_add_500, "field 'ctrlAdd500'");
    target.ctrlAdd500 = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.ctrl_edit_200, "field 'ctrlEdit200'");
    target.ctrlEdit200 = (android.widget.EditText) view;
    view = finder.findRequiredView(source, R.id.ctrl_tot_200, "field 'ctrlTot200'");
    target.ctrlTot200 = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.ctrl_add_200, "field 'ctrlAdd200'");
    target.ctrlAdd200 = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.ctrl_edit_100, "field 'ctrlEdit100'");
    target.ctrlEdit100 = (android.widget.EditText) view;
    view = finder.findRequiredView(source, R.id.ctrl_tot_100, "field 'ctrlTot100'");
    target.ctrlTot100 = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.ctrl_add_100, "field 'ctrlAdd100'");
    target.ctrlAdd100 = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.ctrl_edit_50, "field 'ctrlEdit50'");
    target.ctrlEdit50 = (android.widget.EditText) view;
    view = finder.findRequiredView(source, R.id.ctrl_tot_50, "field 'ctrlTot50'");
    target.ctrlTot50 = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.ctrl_add_50, "field 'ctrlAdd50'");
    target.ctrlAdd50 = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.ctrl_edit_20, "field 'ctrlEdit20'");
    target.ctrlEdit20 = (android.widget.EditText) view;
    view = finder.findRequiredView(source, R.id.ctrl_tot_20, "field 'ctrlTot20'");
    target.ctrlTot20 = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.ctrl_add_20, "field 'ctrlAdd20'");
    target.ctrlAdd20 = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.ctrl_edit_10, "field 'ctrlEdit10'");
    target.ctrlEdit10 = (android.widget.EditText) view;
    view = finder.findRequiredView(source, R.id.ctrl_tot_10, "field 'ctrlTot10'");
    target.ctrlTot10 = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.ctrl_add_10, "field 'ctrlAdd10'");
    target.ctrlAdd10 = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.ctrl_edit_5, "field 'ctrlEdit5'");
    target.ctrlEdit5 = (android.widget.EditText) view;
    view = finder.findRequiredView(source, R.id.ctrl_tot_5, "field 'ctrlTot5'");
    target.ctrlTot5 = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.ctrl_add_5, "field 'ctrlAdd5'");
    target.ctrlAdd5 = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.ctrl_edit_2, "field 'ctrlEdit2'");
    target.ctrlEdit2 = (android.widget.EditText) view;
    view = finder.findRequiredView(source, R.id.ctrl_tot_2, "field 'ctrlTot2'");
    target.ctrlTot2 = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.ctrl_add_2, "field 'ctrlAdd2'");
    target.ctrlAdd2 = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.ctrl_edit_1, "field 'ctrlEdit1'");
    target.ctrlEdit1 = (android.widget.EditText) view;
    view = finder.findRequiredView(source, R.id.ctrl_tot_1, "field 'ctrlTot1'");
    target.ctrlTot1 = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.ctrl_add_1, "field 'ctrlAdd1'");
    target.ctrlAdd1 = (android.widget.TextView) view;
    // From here the suffixes 05, 02, 01, 005, 002 and 001 follow the same three-view pattern; each
    // description string repeats the name of the field it belongs to.
    view = finder.findRequiredView(source, R.id.ctrl_edit_05, "field 'ctrlEdit05'");
    target.ctrlEdit05 = (android.widget.EditText) view;
    view = finder.findRequiredView(source, R.id.ctrl_tot_05, "field 'ctrlTot05'");
    target.ctrlTot05 = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.ctrl_add_05, "field 'ctrlAdd05'");
    target.ctrlAdd05 = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.ctrl_edit_02, "field 'ctrlEdit02'");
    target.ctrlEdit02 = (android.widget.EditText) view;
    view = finder.findRequiredView(source, R.id.ctrl_tot_02, "field 'ctrlTot02'");
    target.ctrlTot02 = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.ctrl_add_02, "field 'ctrlAdd02'");
    target.ctrlAdd02 = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.ctrl_edit_01, "field 'ctrlEdit01'");
    target.ctrlEdit01 = (android.widget.EditText) view;
    view = finder.findRequiredView(source, R.id.ctrl_tot_01, "field 'ctrlTot01'");
    target.ctrlTot01 = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.ctrl_add_01, "field 'ctrlAdd01'");
    target.ctrlAdd01 = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.ctrl_edit_005, "field 'ctrlEdit005'");
    target.ctrlEdit005 = (android.widget.EditText) view;
    view = finder.findRequiredView(source, R.id.ctrl_tot_005, "field 'ctrlTot005'");
    target.ctrlTot005 = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.ctrl_add_005, "field 'ctrlAdd005'");
    target.ctrlAdd005 = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.ctrl_edit_002, "field 'ctrlEdit002'");
    target.ctrlEdit002 = (android.widget.EditText) view;
    view = finder.findRequiredView(source, R.id.ctrl_tot_002, "field 'ctrlTot002'");
    target.ctrlTot002 = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.ctrl_add_002, "field 'ctrlAdd002'");
    target.ctrlAdd002 = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.ctrl_edit_001, "field 'ctrlEdit001'");
    target.ctrlEdit001 = (android.widget.EditText) view;
    view = finder.findRequiredView(source, R.id.ctrl_tot_001, "field 'ctrlTot001'");
    target.ctrlTot001 = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.ctrl_add_001, "field 'ctrlAdd001'");
    target.ctrlAdd001 = (android.widget.TextView) view;
    // The id ctrl_controled_amt is bound to the field ctrlTot, so the id and the field name differ
    // here. The grand total is held in an EditText, unlike the per-line totals, which are
    // TextViews.
    view = finder.findRequiredView(source, R.id.ctrl_controled_amt, "field 'ctrlTot'");
    target.ctrlTot = (android.widget.EditText) view;
    // ctrlEspece, ctrlCb, ctrlCheq and ctrlGiftCheq are kept as plain View with no cast, which is
    // enough for the visibility changes Caisse makes on them.
    view = finder.findRequiredView(source, R.id.ctrl_espece, "field 'ctrlEspece'");
    target.ctrlEspece = view;
    view = finder.findRequiredView(source, R.id.ctrl_espece_label, "field 'ctrlEspeceLabel'");
    target.ctrlEspeceLabel = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.ctrl_espece_montant, "field 'ctrlEspeceMontant'");
    target.ctrlEspeceMontant = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.ctrl_cb, "field 'ctrlCb'");
    target.ctrlCb = view;
    view = finder.findRequiredView(source, R.id.ctrl_cb_montant, "field 'ctrlCbMontant'");
    target.ctrlCbMontant = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.ctrl_cb_label, "field 'ctrlCbLabel'");
    target.ctrlCbLabel = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.ctrl_cheq, "field 'ctrlCheq'");
    target.ctrlCheq = view;
    view = finder.findRequiredView(source, R.id.ctrl_cheq_montant, "field 'ctrlCheqMontant'");
    target.ctrlCheqMontant = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.ctrl_cheq_label, "field 'ctrlCheqLabel'");
    target.ctrlCheqLabel = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.ctrl_gift_cheq, "field 'ctrlGiftCheq'");
    target.ctrlGiftCheq = view;
    view = finder.findRequiredView(source, R.id.ctrl_gift_cheq_montant, "field 'ctrlGiftCheqMontant'");
    target.ctrlGiftCheqMontant = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.ctrl_gift_cheq_label, "field 'ctrlGiftCheqLabel'");
    target.ctrlGiftCheqLabel = (android.widget.TextView) view;
    // The checkbox state is read only when a control is validated, to decide whether the report is
    // printed.
    view = finder.findRequiredView(source, R.id.ctrl_print_rapport, "field 'printCtrl'");
    target.printCtrl = (android.widget.CheckBox) view;
    // This view backs both a field and a click handler, so its description names both. If the
    // button is missing, the lookup fails before either the field or the listener is set.
    view = finder.findRequiredView(source, R.id.caisse_ctrl_button, "field 'validateCtrl' and method 'controle'");
    target.validateCtrl = (android.widget.Button) view;
    // ButterKnife's DebouncingOnClickListener drops a click that arrives while an earlier click is
    // still being handled, so a quick double tap does not start controle() twice.
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          // The clicked view p0 is not used; the click only forwards to controle() on the captured
          // target.
          target.controle();
        }
      });
  }

  /**
   * Clears exactly the fields that inject assigned, in the same order, so the activity stops
   * holding references to the inflated views. It does not remove the click listener from the
   * button, and it leaves the rest of the Caisse state, such as the movement lists, as it was.
   */
  public static void reset(fr.zalritia.rovercash.tablet.ui.activity.Caisse target) {
    target.ctrlEdit500 = null;
    target.ctrlTot500 = null;
    target.ctrlAdd500 = null;
    target.ctrlEdit200 = null;
    target.ctrlTot200 = null;
    target.ctrlAdd200 = null;
    target.ctrlEdit100 = null;
    target.ctrlTot100 = null;
    target.ctrlAdd100 = null;
    target.ctrlEdit50 = null;
    target.ctrlTot50 = null;
    target.ctrlAdd50 = null;
    target.ctrlEdit20 = null;
    target.ctrlTot20 = null;
    target.ctrlAdd20 = null;
    target.ctrlEdit10 = null;
    target.ctrlTot10 = null;
    target.ctrlAdd10 = null;
    target.ctrlEdit5 = null;
    target.ctrlTot5 = null;
    target.ctrlAdd5 = null;
    target.ctrlEdit2 = null;
    target.ctrlTot2 = null;
    target.ctrlAdd2 = null;
    target.ctrlEdit1 = null;
    target.ctrlTot1 = null;
    target.ctrlAdd1 = null;
    target.ctrlEdit05 = null;
    target.ctrlTot05 = null;
    target.ctrlAdd05 = null;
    target.ctrlEdit02 = null;
    target.ctrlTot02 = null;
    target.ctrlAdd02 = null;
    target.ctrlEdit01 = null;
    target.ctrlTot01 = null;
    target.ctrlAdd01 = null;
    target.ctrlEdit005 = null;
    target.ctrlTot005 = null;
    target.ctrlAdd005 = null;
    target.ctrlEdit002 = null;
    target.ctrlTot002 = null;
    target.ctrlAdd002 = null;
    target.ctrlEdit001 = null;
    target.ctrlTot001 = null;
    target.ctrlAdd001 = null;
    // ctrlTot is cleared along with the denomination fields. After reset, any Caisse code that
    // reads these fields, such as calculateCtrlAmounts, would throw a NullPointerException.
    target.ctrlTot = null;
    target.ctrlEspece = null;
    target.ctrlEspeceLabel = null;
    target.ctrlEspeceMontant = null;
    target.ctrlCb = null;
    target.ctrlCbMontant = null;
    target.ctrlCbLabel = null;
    target.ctrlCheq = null;
    target.ctrlCheqMontant = null;
    target.ctrlCheqLabel = null;
    target.ctrlGiftCheq = null;
    target.ctrlGiftCheqMontant = null;
    target.ctrlGiftCheqLabel = null;
    target.printCtrl = null;
    target.validateCtrl = null;
  }
}
