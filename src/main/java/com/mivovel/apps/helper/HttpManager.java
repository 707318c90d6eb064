package com.mivovel.apps.helper;

import android.content.Context;

import com.mivovel.apps.R;
import com.mivovel.apps.api.ApiService;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The one ApiService of the app. Its base URL is the string resource api_base_url, read from the
 * context that LauncherApplication hands to init.
 */
public final class HttpManager {
    private static Context appContext;
    private static HttpManager instance;

    private final ApiService service;

    private HttpManager(String baseUrl) {
        service = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(new OkHttpClient())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
                .create(ApiService.class);
    }

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static synchronized HttpManager getInstance() {
        if (instance == null) {
            instance = new HttpManager(appContext.getString(R.string.api_base_url));
        }
        return instance;
    }

    public ApiService getService() {
        return service;
    }
}
