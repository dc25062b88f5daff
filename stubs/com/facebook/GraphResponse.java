// Stand-in for the Facebook SDK's GraphResponse: a Graph request's JSON body or its error.
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
    private final JSONObject mJSONObject;
    private final FacebookRequestError mError;

    public GraphResponse(JSONObject jsonObject, FacebookRequestError error) {
        mJSONObject = jsonObject;
        mError = error;
    }

    public JSONObject getJSONObject() {
        return mJSONObject;
    }

    public FacebookRequestError getError() {
        return mError;
    }
}
