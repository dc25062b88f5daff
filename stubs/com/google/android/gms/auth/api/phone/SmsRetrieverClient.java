// Stand-in for Play services' SmsRetrieverClient: starting succeeds at once; a retrieved SMS is
// an SmsRetriever.SMS_RETRIEVED_ACTION broadcast sent by whoever plays the system.
package com.google.android.gms.auth.api.phone;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class SmsRetrieverClient {
    SmsRetrieverClient() {
    }

    public Task<Void> startSmsRetriever() {
        return Tasks.forResult(null);
    }
}
