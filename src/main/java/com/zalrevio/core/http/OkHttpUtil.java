/*
 * Blocking GET and form POST calls through one shared OkHttpClient with a 30-second connect
 * timeout and a 60-second read timeout. Each method runs the call on the calling thread and
 * returns the Response whatever its status code; only transport failures become an IOException.
 */
package com.zalrevio.core.http;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 同步 HTTP 请求 (okhttp3). The caller closes the response.
 */
public class OkHttpUtil {
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .build();

    public static Response get(String url) throws IOException {
        return CLIENT.newCall(new Request.Builder().url(url).get().build()).execute();
    }

    /** POST with the body map as form fields and the header map as request headers (either may be null). */
    public static Response post(String url, Map body, Map headers) throws IOException {
        FormBody.Builder form = new FormBody.Builder();
        if (body != null) {
            for (Object o : body.entrySet()) {
                Map.Entry e = (Map.Entry) o;
                // A null value is sent as an empty field, e.g. {"a": null} gives a=. Keys and all
                // other values go through String.valueOf.
                form.add(String.valueOf(e.getKey()), e.getValue() == null ? "" : String.valueOf(e.getValue()));
            }
        }
        Request.Builder request = new Request.Builder().url(url).post(form.build());
        if (headers != null) {
            for (Object o : headers.entrySet()) {
                Map.Entry e = (Map.Entry) o;
                // header replaces any earlier value under the same name, and a null value becomes
                // the text "null".
                request.header(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
            }
        }
        return CLIENT.newCall(request.build()).execute();
    }
}
