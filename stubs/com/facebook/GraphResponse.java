/*
 * Stand-in for a Facebook Graph API response: the JSON array answered, or null with an error.
 */
package com.facebook;

import org.json.JSONArray;

public class GraphResponse {
    private final JSONArray array;
    private final FacebookException error;

    GraphResponse(JSONArray array, FacebookException error) {
        this.array = array;
        this.error = error;
    }

    public JSONArray getJSONArray() {
        return array;
    }

    /**
     * Returns a FacebookException here, while the Facebook SDK's GraphResponse returns a
     * FacebookRequestError.
     */
    public FacebookException getError() {
        return error;
    }

    @Override
    public String toString() {
        return "{GraphResponse " + (error != null ? "error:" + error.getMessage() : String.valueOf(array)) + "}";
    }
}
