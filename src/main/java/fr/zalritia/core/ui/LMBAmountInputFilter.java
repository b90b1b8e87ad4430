package fr.zalritia.core.ui;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Pattern;

/**
 * Accepts an edit only if the whole text stays an amount with at most beforeComma digits before
 * the decimal separator ('.' or ',') and afterComma digits after it.
 */
public class LMBAmountInputFilter implements InputFilter {

    private final Pattern pattern;

    public LMBAmountInputFilter(int beforeComma, int afterComma) {
        pattern = Pattern.compile("\\d{0," + beforeComma + "}([.,]\\d{0," + afterComma + "})?");
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
                + dest.subSequence(dend, dest.length());
        return pattern.matcher(result).matches() ? null : "";
    }
}
