package lct.vdispatch.appBase.activities.pin;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import io.realm.Realm;

import java.util.Locale;

import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.activities.core.BaseActivity;
import lct.vdispatch.appBase.dtos.CreditCard;
import lct.vdispatch.appBase.utils.DialogUtils;
import lct.vdispatch.appBase.utils.HashUtils;

/**
 * An activity displaying 4-digit PIN entering/creating
 * It shows the PIN creation first time, then shows the PIN entering in the next time.<br>
 * If we entered correct PIN, set the result of the activity to Activity.RESULT_OK to let the caller detect it.<br>
 * We has 10 try times to enter correct PIN. After 10 times entering, we will clear the PIN and clear all entered credit cards
 */
public class PinActivity extends BaseActivity {

    private static final String PREFERENCE_NAME = "lct.app.activities.pin";
    private static final String PIN_CODE_KEY = "PIN";
    private static final String TRY_TIME_KEY = "TRY_TIME";

    private static final int MAX_TRY_TIME = 10;

    private Drawable mPinEmptyDrawable;
    private Drawable mPinFullDrawable;

    private ViewGroup mPinContainer;
    private TextView mTvStepStatus;

    private ImageView[] mPinImageViews;
    private Integer[] mPinValues;

    private Button mBtnForget;

    private boolean mIsCreating;
    private String mVerifyingPin;

    private Animation mShakeAnimation;
    private SharedPreferences mPref;

    private static final String TAG = "PinActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps the PIN screen out of screenshots and the recent-apps thumbnail.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_pin);

        mPinContainer = findViewById(R.id.pin_container);

        mPinImageViews = new ImageView[4];
        mPinImageViews[0] = findViewById(R.id.imgPin0);
        mPinImageViews[1] = findViewById(R.id.imgPin1);
        mPinImageViews[2] = findViewById(R.id.imgPin2);
        mPinImageViews[3] = findViewById(R.id.imgPin3);

        mBtnForget = findViewById(R.id.btnForget);
        mTvStepStatus = findViewById(R.id.tvStepStatus);

        mPinValues = new Integer[4];
        mPinEmptyDrawable = ContextCompat.getDrawable(this, R.drawable.pin_code_round_empty);
        mPinFullDrawable = ContextCompat.getDrawable(this, R.drawable.pin_code_round_full);

        mPref = getSharedPreferences(PREFERENCE_NAME, Activity.MODE_PRIVATE);
        // No stored PIN means creation mode; a stored hash, even after failed tries, means
        // verification mode.
        mIsCreating = !mPref.contains(PIN_CODE_KEY);
        mVerifyingPin = null;

        configViewStep();
    }

    private void configViewStep() {
        if (mIsCreating) {
            mBtnForget.setVisibility(View.INVISIBLE);
            if (TextUtils.isEmpty(mVerifyingPin)) {
                mTvStepStatus.setText(R.string.pin_step_creating);
            } else {
                mTvStepStatus.setText(R.string.pin_step_creating_verifying);
            }
        } else {
            String verifyingText = getString(R.string.pin_step_verifying);
            // The remaining-tries hint appears only after the first miss, e.g. 3 stored failures
            // shows "(7)".
            int tryTime = mPref.getInt(TRY_TIME_KEY, 0);
            if (tryTime > 0) {
                verifyingText += String.format(Locale.US, " (%d)", MAX_TRY_TIME - tryTime);
            }

            mTvStepStatus.setText(verifyingText);
            mBtnForget.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        // Back during the confirm step returns to the first entry instead of leaving the screen.
        if (mIsCreating && mVerifyingPin != null) {
            //if the PIN is creating and we are waiting the verifying PIN, on back pressed will undo the step first.
            mVerifyingPin = null;
            configViewStep();
            resetPinValues(false);
        } else {
            super.onBackPressed();
        }
    }

    public void btnNumber_Click(View view) {
        TextView textView = (TextView) view;
        // Relies on each digit button's label being a single number; any other text throws
        // NumberFormatException.
        Integer value = Integer.valueOf(textView.getText().toString());
        // Fills the first empty slot; once four digits are set, further presses find no null slot
        // and do nothing.
        for (int i = 0; i < 4; i++) {
            if (mPinValues[i] == null) {
                mPinValues[i] = value;
                mPinImageViews[i].setImageDrawable(mPinFullDrawable);
                if (i == 3) {
                    //If the values are full, check the pin.
                    String pinText = "" + mPinValues[0] + mPinValues[1] + mPinValues[2] + mPinValues[3];
                    // Only the hash is ever stored or compared, never the digits themselves.
                    String pinHash = HashUtils.sha256(pinText);

                    if (mIsCreating) {
                        if (mVerifyingPin != null) {
                            //If we are waiting for the verifying pin, check the verified value
                            if (TextUtils.equals(mVerifyingPin, pinHash)) {
                                //If verified ok, save it!
                                mPref.edit().putString(PIN_CODE_KEY, pinHash)
                                        .remove(TRY_TIME_KEY)
                                        .commit();
                                setResult(Activity.RESULT_OK);
                                finish();
                            } else {
                                //If not matched, we will re-enter the PIN
                                resetPinValues(true);
                            }
                        } else {
                            //We waiting for the verifying step.
                            mVerifyingPin = pinHash;
                            resetPinValues(false);
                            configViewStep();
                        }
                    } else {
                        //We are verifying the PIN so check the PIN and save the try time too
                        if (TextUtils.equals(pinHash, mPref.getString(PIN_CODE_KEY, null))) {
                            mPref.edit().remove(TRY_TIME_KEY).commit();
                            setResult(Activity.RESULT_OK);
                            finish();
                        } else {
                            // The stored count is failures before this one, so the check against
                            // MAX_TRY_TIME - 1 makes this the tenth failure, e.g. a stored 9
                            // triggers the wipe.
                            int tryTime = mPref.getInt(TRY_TIME_KEY, 0);
                            if (tryTime >= MAX_TRY_TIME - 1) {
                                //If we out of try time, clear everything
                                boolean clearSuccess = clearPin();
                                if (clearSuccess) {
                                    resetPinValues(false);
                                    configViewStep();
                                    Toast.makeText(this, R.string.pin_out_of_max_try_time, Toast.LENGTH_LONG).show();
                                } else {
                                    // If wiping fails, the activity closes without RESULT_OK, so
                                    // the caller never sees a pass.
                                    finish();
                                }
                            } else {
                                //Save the try time and try again
                                mPref.edit()
                                        .putInt(TRY_TIME_KEY, tryTime + 1)
                                        .commit();
                                resetPinValues(true);
                                configViewStep();
                            }
                        }
                    }
                }
                break;
            }
        }
    }

    public void btnClearBack_Clicked(View view) {
        // Removes the most recently entered digit, scanning from the last slot; with no digits it
        // does nothing.
        for (int i = 3; i >= 0; i--) {
            if (mPinValues[i] != null) {
                mPinValues[i] = null;
                mPinImageViews[i].setImageDrawable(mPinEmptyDrawable);
                return;
            }
        }
    }

    public void btnForget_Clicked(View view) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.pin_alert_forget_title)
                .setMessage(R.string.pin_alert_forget_message)
                .setPositiveButton(R.string.cancel, null)
                .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // On success clearPin already switches the screen to creation mode; only
                        // failure needs feedback.
                        if (!clearPin()) {
                            DialogUtils.showErrorUnknown(PinActivity.this);
                        }
                    }
                }).show();
    }

    /**
     * Clear the pin and the saved credit cards
     *
     * @return true if the operation is done.
     */
    private boolean clearPin() {
        // Cards are deleted before the PIN keys, so a Realm failure leaves the PIN and its try
        // count untouched and returns false.
        try {
            getRealmForView().executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    getRealmForView().delete(CreditCard.class);
                }
            });

            mPref.edit()
                    .remove(PIN_CODE_KEY)
                    .remove(TRY_TIME_KEY)
                    .commit();
            // Resets the in-memory state to match the now empty preferences.
            resetPinValues(false);

            mIsCreating = true;
            mVerifyingPin = null;
            configViewStep();
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Clear pin error", e);
            return false;
        }
    }

    /**
     * Reset all the pin values and show the animation if needed
     * @param needShakeAnimation true if you want to show the shake animation
     */
    private void resetPinValues(boolean needShakeAnimation) {
        for (int i=0; i<4; i++) {
            mPinValues[i] = null;
            mPinImageViews[i].setImageDrawable(mPinEmptyDrawable);
        }

        if (needShakeAnimation) {
            // The animation is loaded lazily and reused across failed attempts.
            if (mShakeAnimation == null) {
                mShakeAnimation = AnimationUtils.loadAnimation(this, R.anim.shake);
            }

            //Play the animation tog let the user know it's an invalid PIN
            mPinContainer.startAnimation(mShakeAnimation);
        }
    }
}
