/*
 * Stand-in for a Facebook Graph API request. Only the "my friends" request exists: it answers, on
 * the main thread, the friend ids of the account signed in to FacebookSdk when the token is that
 * account's (at most "limit" of them), else a null array with an error.
 */
package com.facebook;

import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class GraphRequest {
    public interface GraphJSONArrayCallback {
        void onCompleted(JSONArray objects, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONArrayCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONArrayCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMyFriendsRequest(AccessToken accessToken, GraphJSONArrayCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        // Answers on the main thread from FacebookSdk's signed-in account without any network
        // call, whereas the Facebook SDK sends the Graph request over the network.
        FacebookSdk.postToMain(new Runnable() {
            @Override
            public void run() {
                List<String> friends = FacebookSdk.getFriendsOf(accessToken);
                if (friends == null) {
                    GraphResponse response = new GraphResponse(null, new FacebookException("invalid access token"));
                    if (callback != null) {
                        callback.onCompleted(null, response);
                    }
                    return;
                }
                int limit = Integer.MAX_VALUE;
                try {
                    limit = Integer.parseInt(parameters.getString("limit", String.valueOf(limit)));
                } catch (NumberFormatException ignored) {
                }
                JSONArray array = new JSONArray();
                for (int i = 0; i < friends.size() && i < limit; i++) {
                    try {
                        array.put(new JSONObject().put("id", friends.get(i)));
                    } catch (JSONException ignored) {
                    }
                }
                if (callback != null) {
                    callback.onCompleted(array, new GraphResponse(array, null));
                }
            }
        });
    }
}
