/*
 * Concrete spinner adapter that supplies the standard base and drop-down layouts to the shared
 * prompt and position logic, using the same TextView ids as the alternate variant. Like that
 * variant, it extends the raw base type, so lists and displayers are not checked for element type.
 */
package fr.zalritia.core.ui.spinners;

import fr.zalritia.core.R;

import java.util.List;

public class LMBStdSpinnerAdapter<T> extends LMBAbstractSpinnerAdapter {

    public LMBStdSpinnerAdapter(String prompter, String dropdownItemUnselectLabel, List deals) {
        super(prompter, dropdownItemUnselectLabel, deals);
    }

    public LMBStdSpinnerAdapter(String prompter, String dropdownItemUnselectLabel, List deals, StdSpinnerDataDisplayer spinnerDataDisplayer) {
        super(prompter, dropdownItemUnselectLabel, deals, spinnerDataDisplayer);
    }

    @Override
    protected int getBaseLayoutId() {
        return R.layout.spinner_base;
    }

    @Override
    protected int getBaseLayoutTextViewId() {
        return R.id.spinner_base_text;
    }

    @Override
    protected int getDropDownLayoutId() {
        return R.layout.spinner_dropdown;
    }

    @Override
    protected int getDropDownLayoutTextViewId() {
        return R.id.spinner_dropdown_text;
    }

}
