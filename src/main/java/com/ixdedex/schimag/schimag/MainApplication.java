package com.ixdedex.schimag.schimag;

import android.app.Application;

import androidx.core.content.ContextCompat;

import com.ixdedex.schimag.schimag.utils.ApiService;
import com.ixdedex.schimag.schimag.utils.GlobalData;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Holds the app's one Retrofit client. It is built on the first getClient(), from
 * GlobalData.BASE_URL as it is then, and delivers its callbacks on the main thread.
 */
public class MainApplication extends Application {

    private ApiService client;

    public ApiService getClient() {
        if (client == null) {
            client = new Retrofit.Builder()
                    .baseUrl(GlobalData.BASE_URL)
                    .addConverterFactory(GsonConverterFactory.create())
                    .callbackExecutor(ContextCompat.getMainExecutor(this))
                    .build()
                    .create(ApiService.class);
        }
        return client;
    }
}
