// Stand-in for the Facebook SDK's GraphRequest: no Graph server is reachable here, so every
// request answers, on the main thread, with an error response.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class GraphRequest {
    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private final String mGraphPath;
    private Callback mCallback;

    /**
     * Token, parameters and method are ignored, unlike the SDK's request.
     */
    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod) {
        mGraphPath = graphPath;
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    public void executeAsync() {
        final Callback callback = mCallback;
        if (callback == null) return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCompleted(new GraphResponse(null, new FacebookRequestError("Facebook Graph is not reachable: " + mGraphPath)));
            }
        });
    }
}
