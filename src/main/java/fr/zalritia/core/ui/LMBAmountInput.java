/*
 * EditText whose only input filter is an LMBAmountInputFilter built from BEFORE_COMMA (8) and
 * AFTER_COMMA (2).
 */
package fr.zalritia.core.ui;

import android.content.Context;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.widget.EditText;

public class LMBAmountInput extends EditText {

    public static final int BEFORE_COMMA = 8;
    public static final int AFTER_COMMA = 2;

    public LMBAmountInput(Context context, AttributeSet attrs) {
        super(context, attrs);
        // setFilters replaces any filters set from XML attributes, so this filter is the only one
        // active.
        setFilters(new InputFilter[] {new LMBAmountInputFilter(BEFORE_COMMA,AFTER_COMMA)});
    }

}
