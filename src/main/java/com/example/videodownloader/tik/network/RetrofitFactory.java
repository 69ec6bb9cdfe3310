/*
 * Builds a fresh OkHttp client and Retrofit instance on every call, for ApiService requests; the
 * caller chooses whether redirects are followed.
 */
package com.example.videodownloader.tik.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;

public class RetrofitFactory {

    /**
     * Every call passes a whole URL through @Url, so the base URL is never requested. With
     * followRedirects false a 301/302 comes back as it is, for its Location to be read. Callbacks
     * run on the main thread.
     */
    public static Retrofit createRetrofit(Context context, boolean followRedirects) {
        // Both redirect flags take the same value, so a hop between http and https is treated like
        // any other redirect.
        OkHttpClient client = new OkHttpClient.Builder()
                .followRedirects(followRedirects)
                .followSslRedirects(followRedirects)
                .build();
        Handler mainHandler = new Handler(Looper.getMainLooper());
        // Retrofit will not build without a base URL ending in a slash, even though every call
        // supplies its own.
        return new Retrofit.Builder()
                .baseUrl("http://localhost/")
                .client(client)
                .callbackExecutor(mainHandler::post)
                .build();
    }
}
