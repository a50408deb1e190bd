/*
 * Stand-in for the OkGo HTTP library (com.lzy.okgo), which no registry here serves: only the
 * members this app calls, handed on to okhttp3.
 */
package com.lzy.okgo;

import android.app.Application;

import com.lzy.okgo.model.HttpHeaders;
import com.lzy.okgo.request.GetRequest;
import com.lzy.okgo.request.PostRequest;

import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class OkGo {
    private static final OkGo INSTANCE = new OkGo();
    private Application context;
    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(60, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .addInterceptor(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws java.io.IOException {
                    Request request = chain.request();
                    String userAgent = HttpHeaders.getUserAgent();
                    if (userAgent != null && request.header("User-Agent") == null) {
                        request = request.newBuilder().header("User-Agent", userAgent).build();
                    }
                    return chain.proceed(request);
                }
            })
            .build();

    public static OkGo getInstance() {
        return INSTANCE;
    }

    public OkGo init(Application app) {
        context = app;
        return this;
    }

    public Application getContext() {
        return context;
    }

    public OkHttpClient getOkHttpClient() {
        return client;
    }

    /**
     * Returns a plain, non-generic request that only has execute, whereas OkGo's GetRequest<T>
     * also takes params, headers, tags and callbacks.
     */
    public static GetRequest get(String url) {
        return new GetRequest(url);
    }

    public static PostRequest post(String url) {
        return new PostRequest(url);
    }
}
