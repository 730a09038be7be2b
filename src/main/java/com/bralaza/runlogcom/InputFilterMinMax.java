/*
 * Rejects a keystroke in a numeric text field unless the current text with the new input appended
 * parses as an int between the two bounds.
 */
package com.bralaza.runlogcom;

import android.text.InputFilter;
import android.text.Spanned;

class InputFilterMinMax implements InputFilter {

    private int min, max;

    public InputFilterMinMax(int min, int max) {
        this.min = min;
        this.max = max;
    }

    public InputFilterMinMax(String min, String max) {
        this.min = Integer.parseInt(min);
        this.max = Integer.parseInt(max);
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        try {
            // Example with bounds 1 and 12: current "1" plus typed "5" gives 15, which is out of
            // range, so "" is returned and the keystroke is dropped; plus "2" gives 12, and null
            // keeps the input. Text that does not parse, such as an empty result, is dropped too.
            int input = Integer.parseInt(dest.toString() + source.toString());
            if (isInRange(min, max, input))
                return null;
        } catch (NumberFormatException nfe) {
        }
        return "";
    }

    private boolean isInRange(int a, int b, int c) {
        // The bounds may be given in either order, so (12, 1) accepts the same values as (1, 12);
        // both ends are inclusive.
        return b > a ? c >= a && c <= b : c >= b && c <= a;
    }
}
