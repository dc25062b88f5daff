package lct.vdispatch.appBase.activities.verify;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Receives the SMS that the retriever started by VerificationActivity.beginVerification hands over
 * and passes the 6-digit code in it to saveSmsVerificationCode, so the verification screen fills
 * it in and submits it.
 */
public class SmsVerificationCodeReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		final Bundle extras = intent.getExtras();
		// A broadcast without extras or without a status ends here, the same way as a failed or
		// timed-out retrieval.
		final Status status = extras == null ? null : (Status)extras.getParcelable(SmsRetriever.EXTRA_STATUS);
		if (status == null || status.getStatusCode() != CommonStatusCodes.SUCCESS)
			return;

		// Takes the first run of six digits. A message without text reads as "" and finds nothing,
		// and a longer number gives its first six digits.
		final Matcher matcher = Pattern.compile("\\d{6}").matcher(extras.getString(SmsRetriever.EXTRA_SMS_MESSAGE, ""));
		if (matcher.find())
			VerificationActivity.saveSmsVerificationCode(context, matcher.group());
	}
}
