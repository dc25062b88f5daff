// Stand-in for the input-mask library's MaskedTextChangedListener: a TextWatcher that formats
// digits into a mask such as "([000]) [000]-[0000]" (each "[...]" character is a digit slot, the
// characters outside brackets are literals shown once a digit follows them).
package com.redmadrobot.inputmask;

import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.widget.EditText;

public class MaskedTextChangedListener implements TextWatcher {
    public static final Companion Companion = new Companion();

    private final String mMask;
    private final ValueListener mValueListener;
    private boolean mIsFormatting;

    private MaskedTextChangedListener(String mask, ValueListener valueListener) {
        mMask = mask;
        mValueListener = valueListener;
    }

    /**
     * Puts the text, formatted, into the field. With autocomplete the literals that follow the
     * last digit are added too.
     */
    public void setText(String text, EditText field, boolean autocomplete) {
        String formatted = format(text == null ? "" : text, autocomplete);
        mIsFormatting = true;
        try {
            field.setText(formatted);
            field.setSelection(formatted.length());
        } finally {
            mIsFormatting = false;
        }
        notifyValue(formatted);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Replacing the text below calls every watcher again; this one then returns at once.
        if (mIsFormatting) {
            return;
        }
        // Typing never autocompletes here; the real listener's autocomplete defaults to true,
        // adding the literals after the last digit.
        String formatted = format(s.toString(), false);
        if (!formatted.equals(s.toString())) {
            mIsFormatting = true;
            try {
                s.replace(0, s.length(), formatted);
                Selection.setSelection(s, s.length());
            } finally {
                mIsFormatting = false;
            }
        }
        notifyValue(formatted);
    }

    private String format(String text, boolean autocomplete) {
        // Only digits are kept and every slot takes one; the real library also has letter,
        // alphanumeric and optional slots.
        String digits = text.replaceAll("\\D", "");
        StringBuilder result = new StringBuilder();
        int next = 0;
        boolean inSlot = false;
        for (char c : mMask.toCharArray()) {
            if (c == '[' || c == ']') {
                inSlot = c == '[';
            } else if (inSlot) {
                if (next >= digits.length()) {
                    break;
                }
                result.append(digits.charAt(next++));
            } else {
                if (next >= digits.length() && !autocomplete) {
                    break;
                }
                result.append(c);
            }
        }
        return result.toString();
    }

    private void notifyValue(String formatted) {
        if (mValueListener != null) {
            String extracted = formatted.replaceAll("\\D", "");
            // What is left of the mask without its literals and brackets is one character a slot.
            int slots = mMask.replaceAll("^[^\\[]*|\\][^\\[]*|\\[", "").length();
            mValueListener.onTextChanged(extracted.length() == slots, extracted, formatted);
        }
    }

    /**
     * Told the digits and the formatted text after each change.
     */
    public interface ValueListener {
        void onTextChanged(boolean maskFilled, String extractedValue, String formattedValue);
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * Attaches a new listener for the mask to the field and returns it.
         */
        public MaskedTextChangedListener installOn(EditText field, String mask, ValueListener valueListener) {
            MaskedTextChangedListener listener = new MaskedTextChangedListener(mask, valueListener);
            field.addTextChangedListener(listener);
            return listener;
        }
    }
}
