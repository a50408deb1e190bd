/*
 * Stand-in for OkGo's GET request (com.lzy.okgo), handed on to okhttp3.
 */
package com.lzy.okgo.request;

import com.lzy.okgo.OkGo;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;

public class GetRequest {
    private final String url;

    public GetRequest(String url) {
        this.url = url;
    }

    public Response execute() throws IOException {
        return OkGo.getInstance().getOkHttpClient().newCall(new Request.Builder().url(url).get().build()).execute();
    }
}
