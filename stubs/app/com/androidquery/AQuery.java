// Stand-in for android-query: the served versions lack post/put(String, JSONObject, Class,
// AjaxCallback), the only calls this app makes. The request is made for real off the main thread.
package com.androidquery;

import android.content.Context;

import com.androidquery.callback.AjaxCallback;

import org.json.JSONObject;

public class AQuery {

    /**
     * The context is ignored here; the real AQuery keeps it for its requests.
     */
    public AQuery(Context context) {
    }

    public <K> AQuery post(String url, JSONObject params, Class<K> type, AjaxCallback<K> callback) {
        callback.async("POST", url, params, type);
        return this;
    }

    public <K> AQuery put(String url, JSONObject params, Class<K> type, AjaxCallback<K> callback) {
        callback.async("PUT", url, params, type);
        return this;
    }
}
