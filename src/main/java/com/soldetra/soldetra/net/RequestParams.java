package com.soldetra.soldetra.net;

import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.Request;

/**
 * A form POST to one URL. The tag is what HttpManager.cancel looks the running call up by.
 */
public class RequestParams {
    private String url;
    private long tag;
    private final Map<String, Object> params = new LinkedHashMap<>();

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void putParam(String key, Object value) {
        params.put(key, value);
    }

    public long getTag() {
        return tag;
    }

    public void setTag(long tag) {
        this.tag = tag;
    }

    public Request buildRequest() {
        if (url == null) {
            return null;
        }
        FormBody.Builder body = new FormBody.Builder();
        for (Map.Entry<String, Object> param : params.entrySet()) {
            // a null value is left out
            if (param.getValue() != null) {
                body.add(param.getKey(), String.valueOf(param.getValue()));
            }
        }
        return new Request.Builder().url(url).tag(tag).post(body.build()).build();
    }
}
