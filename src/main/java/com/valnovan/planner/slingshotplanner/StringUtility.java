/*
 * Static string helpers: title-casing words, finding a string's index in an array, and wrapping
 * text in a span that indents its first and later lines.
 */
package com.valnovan.planner.slingshotplanner;

import android.text.SpannableString;
import android.text.style.LeadingMarginSpan;

public class StringUtility {

    /**
     * Capitalises the first character after the start of the text or after any space character and
     * leaves the rest alone, so "hELLO world" becomes "HELLO World".
     */
    public static String titleCase(String input) {

        StringBuilder output = new StringBuilder();
        boolean next_word = true;

        for (char x : input.toCharArray()) {

            if (Character.isSpaceChar(x)) {
                next_word = true;
            } else if (next_word) {
                x = Character.toTitleCase(x);
                next_word = false;
            }
            output.append(x);
        }
        return output.toString();
    }


    /**
     * Returns the index of the first element equal to target, or -1 if there is none.
     */
    public static int getIndexFromStringArray(String[] string_array, String target) {
        int result = -1;

        // Linear search
        int num_strings = string_array.length;
        for (int string_index = 0; string_index < num_strings; string_index++) {
            if (string_array[string_index].equals(target)) {
                result = string_index;
                break;
            }
        }

        return result;
    }


    /**
     * The span covers the whole text. The first indent applies to the first line of each paragraph
     * and the second to the lines after it, both in pixels.
     */
    static SpannableString indentText(String text, int indentFirstLine, int indentNextLines) {
        SpannableString result = new SpannableString(text);
        result.setSpan(new LeadingMarginSpan.Standard(indentFirstLine, indentNextLines),
                0, text.length(), 0);
        return result;
    }


}
