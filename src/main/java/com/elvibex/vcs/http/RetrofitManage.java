/*
 * A lazily created singleton holds one OkHttpClient that every Retrofit shares, so all services
 * use the same connection pool and the 401 interceptor. Each Retrofit is built on the first use of
 * its base URL and cached under that exact string.
 */
package com.elvibex.vcs.http;

import com.elvibex.vcs.config.HttpParamsConfig;
import com.elvibex.vcs.event.BusEventReLogin;

import org.greenrobot.eventbus.EventBus;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * Builds the Retrofit services: one Retrofit per base URL (HttpParamsConfig.BASE_URL by default),
 * String results through the scalars converter, beans through Gson, RxJava 1 Observables. A 401
 * answer to a request that carried the user token posts BusEventReLogin, so the user signs in
 * again.
 */
public class RetrofitManage {

    /**
     * Only requests carrying this header count as signed in. A 401 on a request without it, such
     * as a failed sign-in, posts nothing.
     */
    private static final String TOKEN_HEADER = "x-ycore-auth-user-token";
    private static RetrofitManage instance;

    private final OkHttpClient client;
    /**
     * Keyed by the exact base URL string and guarded by the lock on create.
     */
    private final Map<String, Retrofit> retrofitMap = new HashMap<>();

    private RetrofitManage() {
        client = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        Request request = chain.request();
                        // The response goes back unchanged, so the caller still sees the 401 as an
                        // error. The event is posted on the thread running the call.
                        Response response = chain.proceed(request);
                        if (response.code() == 401 && request.header(TOKEN_HEADER) != null) {
                            EventBus.getDefault().post(new BusEventReLogin(response.message()));
                        }
                        return response;
                    }
                })
                .build();
    }

    public static synchronized RetrofitManage getInstance() {
        if (instance == null) {
            instance = new RetrofitManage();
        }
        return instance;
    }

    public <T> T create(Class<T> service) {
        return create(HttpParamsConfig.BASE_URL, service);
    }

    public synchronized <T> T create(String baseUrl, Class<T> service) {
        Retrofit retrofit = retrofitMap.get(baseUrl);
        if (retrofit == null) {
            // Retrofit throws IllegalArgumentException for a base URL whose path doesn't end in
            // '/'. The scalars converter comes first so that String and primitive bodies go to it;
            // Gson accepts any type, so it has to come after.
            retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .client(client)
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                    .build();
            retrofitMap.put(baseUrl, retrofit);
        }
        // Each call makes a new service proxy; only the Retrofit is reused.
        return retrofit.create(service);
    }
}
