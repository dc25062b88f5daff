// Stand-in for the Stripe Android SDK's CardInputWidget: a plain row of four EditTexts, in this
// child order: 0 card number, 1 expiry "MM/YY", 2 CVC, 3 postal code (gone unless enabled).
package com.stripe.android.view;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.stripe.android.exception.CardException;
import com.stripe.android.model.CardParams;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CardInputWidget extends LinearLayout {
    private static final Pattern EXPIRY_PATTERN = Pattern.compile("(\\d{2})/(\\d{2})");

    private final EditText mEtNumber;
    private final EditText mEtExpiry;
    private final EditText mEtCvc;
    private final EditText mEtPostalCode;

    private boolean mPostalCodeRequired;
    private CardValidCallback mCardValidCallback;

    public CardInputWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        mEtNumber = addField("Card number", InputType.TYPE_CLASS_NUMBER, 2f);
        mEtExpiry = addField("MM/YY", InputType.TYPE_CLASS_DATETIME, 1f);
        mEtCvc = addField("CVC", InputType.TYPE_CLASS_NUMBER, 1f);
        mEtPostalCode = addField("ZIP", InputType.TYPE_CLASS_TEXT, 1f);
    }

    public void setPostalCodeEnabled(boolean enabled) {
        mEtPostalCode.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    public void setPostalCodeRequired(boolean required) {
        mPostalCodeRequired = required;
    }

    public void setCardValidCallback(CardValidCallback callback) {
        mCardValidCallback = callback;
    }

    /**
     * Null while any field is incomplete or invalid, or the postal code is required but empty.
     */
    public CardParams getCardParams() {
        // This stub accepts only two digits, a slash and two digits, and reads the year as 2000
        // plus YY, so "07/25" gives month 7 and year 2025. Stripe's expiry field inserts the slash
        // itself, but here "0725" gives null.
        Matcher expiry = EXPIRY_PATTERN.matcher(mEtExpiry.getText().toString().trim());
        if (!expiry.matches()) {
            return null;
        }
        String postalCode = null;
        if (mEtPostalCode.getVisibility() == View.VISIBLE) {
            postalCode = mEtPostalCode.getText().toString().trim();
            if (postalCode.isEmpty()) {
                if (mPostalCodeRequired) {
                    return null;
                }
                postalCode = null;
            }
        }
        CardParams params = new CardParams(
                mEtNumber.getText().toString().replaceAll("[\\s-]", ""),
                Integer.parseInt(expiry.group(1)),
                2000 + Integer.parseInt(expiry.group(2)),
                mEtCvc.getText().toString().trim(),
                postalCode);
        try {
            params.validate();
        } catch (CardException e) {
            return null;
        }
        return params;
    }

    private EditText addField(String hint, int inputType, float weight) {
        EditText field = new EditText(getContext());
        field.setId(View.generateViewId());
        field.setHint(hint);
        field.setInputType(inputType);
        field.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (mCardValidCallback != null) {
                    mCardValidCallback.onInputChanged(getCardParams() != null);
                }
            }
        });
        addView(field, new LayoutParams(0, LayoutParams.WRAP_CONTENT, weight));
        return field;
    }

    /**
     * Told whether the card is valid each time a field changes.
     */
    public interface CardValidCallback {
        /**
         * This stub passes only the validity flag, while Stripe's CardValidCallback also receives
         * the set of invalid fields.
         */
        void onInputChanged(boolean isValid);
    }
}
