/*
 * Concrete spinner adapter that plugs the alternate base and drop-down layouts into the shared
 * prompt and position logic. Because it extends the raw base type, its constructors accept any
 * List and displayer without element-type checks.
 */
package fr.zalritia.core.ui.spinners;

import fr.zalritia.core.R;

import java.util.List;

public class LMBAdvancedSpinnerAdapter<T> extends LMBAbstractSpinnerAdapter {
    public LMBAdvancedSpinnerAdapter(String prompter, String dropdownItemUnselectLabel, List deals) {
        // Relies on the base's default displayer, so items are shown with toString.
        super(prompter, dropdownItemUnselectLabel, deals);
    }

    public LMBAdvancedSpinnerAdapter(String prompter, String dropdownItemUnselectLabel, List deals, StdSpinnerDataDisplayer spinnerDataDisplayer) {
        super(prompter, dropdownItemUnselectLabel, deals, spinnerDataDisplayer);
    }

    @Override
    protected int getBaseLayoutId() {
        return R.layout.spinner_base2;
    }

    @Override
    protected int getBaseLayoutTextViewId() {
        return R.id.spinner_base_text;
    }

    @Override
    protected int getDropDownLayoutId() {
        return R.layout.spinner_dropdown2;
    }

    @Override
    protected int getDropDownLayoutTextViewId() {
        return R.id.spinner_dropdown_text;
    }
}
