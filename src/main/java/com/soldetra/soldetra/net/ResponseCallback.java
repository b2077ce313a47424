package com.soldetra.soldetra.net;

import okhttp3.Response;

/**
 * Runs on HttpManager's worker thread. A null response means the call failed or was cancelled.
 */
public interface ResponseCallback {
    void onResponse(Response response);
}
