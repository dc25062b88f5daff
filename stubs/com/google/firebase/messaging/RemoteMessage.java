// Stand-in for Firebase's RemoteMessage: a push message's data map.
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> mData;

    public RemoteMessage(Map<String, String> data) {
        mData = new HashMap<>(data);
    }

    public Map<String, String> getData() {
        return mData;
    }
}
