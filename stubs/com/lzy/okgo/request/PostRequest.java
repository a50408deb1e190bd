/*
 * Stand-in for OkGo's POST request (com.lzy.okgo), handed on to okhttp3.
 */
package com.lzy.okgo.request;

import com.lzy.okgo.OkGo;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * This stub sends only the URL and body, with no common headers or User-Agent, unlike OkGo, whose
 * requests add them.
 */
public class PostRequest {
    private static final MediaType JSON = MediaType.parse("application/json;charset=utf-8");
    private final String url;
    private RequestBody body = RequestBody.create(null, new byte[0]);

    public PostRequest(String url) {
        this.url = url;
    }

    public PostRequest upJson(String json) {
        body = RequestBody.create(JSON, json);
        return this;
    }

    public PostRequest upJson(org.json.JSONObject json) {
        return upJson(json.toString());
    }

    public Response execute() throws IOException {
        return OkGo.getInstance().getOkHttpClient().newCall(new Request.Builder().url(url).post(body).build()).execute();
    }
}
