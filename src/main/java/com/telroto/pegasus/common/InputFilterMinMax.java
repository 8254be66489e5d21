package com.telroto.pegasus.common;

import android.text.InputFilter;
import android.text.Spanned;

public class InputFilterMinMax implements InputFilter {
	
    private final int min;
    private final int max;

    public InputFilterMinMax(int min, int max)
    {
        this.min = min;
        this.max = max;
    }

    public InputFilterMinMax(String min, String max)
    {
        this.min = Integer.parseInt(min);
        this.max = Integer.parseInt(max);
    }


	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		try
        {
            // The typed text is appended to the existing field text. This assumes typing at the
            // end, because dstart and dend are ignored.
            int input = Integer.parseInt(dest.toString() + source.toString());
            if (isInRange(min, max, input))
                return null;
        }
        catch (NumberFormatException nfe) { }
        // Returning "" rejects the edit. That happens for non-numbers, overflow and values out of
        // range, and also for a deletion, since it gives an empty source.
        return "";
	}
	
    private boolean isInRange(int a, int b, int c) {
        // The bounds may be given in either order. For example, (10, 1) accepts 1..10.
        return b > a ? c >= a && c <= b : c >= b && c <= a;
    }
	


}
