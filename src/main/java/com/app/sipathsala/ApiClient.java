package com.app.sipathsala;

import android.os.Handler;
import android.os.Looper;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient {

    // The system property api.base.url points the app at another server, such as a local one.
    private static final String BASE_URL = "https://app.example/api/";

    public static ApiInterface getApiInterface() {
        return new Retrofit.Builder()
                .baseUrl(System.getProperty("api.base.url", BASE_URL))
                .addConverterFactory(GsonConverterFactory.create())
                // Callbacks touch views and toasts, so they run on the main thread.
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .build()
                .create(ApiInterface.class);
    }

    public static ApiInterface getPublicApiInterface() {
        return getApiInterface();
    }
}
