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
            // The typed text replaces dest between dstart and dend, wherever the cursor is.
            String result = dest.subSequence(0, dstart) + source.subSequence(start, end).toString()
                    + dest.subSequence(dend, dest.length());
            // An empty field may stay, and a number below the lower bound that more digits may
            // still bring into range is let through too.
            int input = result.isEmpty() ? Math.min(min, max) : Integer.parseInt(result);
            if (isInRange(min, max, input) || input >= 0 && input < Math.min(min, max))
                return null;
        }
        catch (NumberFormatException nfe) { }
        // Returning "" rejects the edit. That happens for non-numbers, overflow and values out of
        // range.
        return "";
	}
	
    private boolean isInRange(int a, int b, int c) {
        // The bounds may be given in either order. For example, (10, 1) accepts 1..10.
        return b > a ? c >= a && c <= b : c >= b && c <= a;
    }
	


}
