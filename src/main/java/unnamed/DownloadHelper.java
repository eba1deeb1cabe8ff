/*
 * Sets up the shared network stack once in init: the image pipeline, an OkHttp client with a
 * header interceptor and a backend-redirect interceptor, and Retrofit on that client. createCall
 * looks up an API interface method by reflection, binds the caller's params to its @Field or
 * @Query parameters, fills c, b and sign, and wraps the Retrofit call in an ApiCall. download
 * streams a URL to a file on OkHttp's thread and tracks the call by id so cancelDownloads can stop
 * all running ones. init must run before the other methods, which use the client, Retrofit and
 * context it sets.
 */
package unnamed;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImageTranscoderType;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.google.gson.Gson;
import com.scliang.core.base.BaseApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Field;
import retrofit2.http.Query;

/**
 * The app's network stack: Retrofit + OkHttp (Gson) for the API interfaces, file downloads and image loading.
 * Every request carries the application's headers; the fields c (app name), b (time) and sign are filled in.
 */
public final class DownloadHelper {
    /**
     * Setting: when the system property huanzhe.backend is set (e.g. http://127.0.0.1:8089), every request goes to
     * that server instead, with its original host in the Host header.
     */
    public static final String BACKEND_SETTING = "huanzhe.backend";

    /**
     * Chooses a new URL for a request that carries a HeaderBaseUrlName header; returning null
     * keeps the request's URL.
     */
    public interface BaseUrlReplacer {
        HttpUrl replace(String baseUrlName, Request request);
    }

    /**
     * Receives whole percents from 0 to 100, on the main thread.
     */
    public interface DownloadListener {
        void onProgress(long progress);
    }

    private static final DownloadHelper INSTANCE = new DownloadHelper();

    /**
     * Built once in init and shared by Retrofit and download, so both pass through the same
     * interceptors.
     */
    OkHttpClient client;
    final Gson gson = new Gson();
    long waitingMillis;
    private Retrofit retrofit;
    private String baseUrl;
    /**
     * Appended as the key= part of every signature.
     */
    private String signKey;
    private Context context;
    /**
     * One Retrofit proxy per API interface, created on first use by createCall.
     */
    private final Map<Class<?>, Object> services = new ConcurrentHashMap<>();
    /**
     * Calls still running, by download id; entries leave on success, failure or cancelDownloads.
     */
    private final Map<Long, Call> downloads = new ConcurrentHashMap<>();
    private long downloadId;

    public static DownloadHelper getInstance() {
        return INSTANCE;
    }

    /**
     * Retrofit requires baseUrl to end with "/" and throws IllegalArgumentException otherwise.
     */
    public void init(Context context, int timeoutSeconds, String baseUrl, String signKey,
                     BaseUrlReplacer baseUrlReplacer, Interceptor extraInterceptor, long waitingMillis, boolean debug) {
        this.context = context.getApplicationContext();
        // Java heap buffers and the Java transcoder: the image pipeline then needs no native library.
        Fresco.initialize(this.context, ImagePipelineConfig.newBuilder(this.context)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .setImageTranscoderType(ImageTranscoderType.JAVA_TRANSCODER)
                .build());
        this.baseUrl = baseUrl;
        this.signKey = signKey;
        this.waitingMillis = waitingMillis;
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(timeoutSeconds, TimeUnit.SECONDS)
                .readTimeout(timeoutSeconds, TimeUnit.SECONDS)
                .addInterceptor(chain -> {
                    Request request = chain.request();
                    Request.Builder rb = request.newBuilder();
                    // A request naming a base URL is rewritten by the replacer; the marker header is dropped.
                    String baseUrlName = request.header("HeaderBaseUrlName");
                    // The marker header is removed even when no replacer is set or it returns
                    // null, so it never reaches the server.
                    if (baseUrlName != null) {
                        rb.removeHeader("HeaderBaseUrlName");
                        HttpUrl url = baseUrlReplacer == null ? null : baseUrlReplacer.replace(baseUrlName, request);
                        if (url != null) rb.url(url);
                    }
                    // Application headers are set with header(), so each replaces any same-named
                    // header the API method already put on the request.
                    for (Map.Entry<String, Object> e : BaseApplication.getInstance().getHeaders().entrySet()) {
                        rb.header(e.getKey(), String.valueOf(e.getValue()));
                    }
                    return chain.proceed(rb.build());
                })
                .addInterceptor(chain -> {
                    Request request = chain.request();
                    // Read on every request, so setting or clearing the property takes effect
                    // without rebuilding the client.
                    String backend = System.getProperty(BACKEND_SETTING);
                    if (debug) BuildEnv.log("DownloadHelper", request.method() + " " + request.url());
                    if (TextUtils.isEmpty(backend)) return chain.proceed(request);
                    HttpUrl to = HttpUrl.get(backend);
                    HttpUrl url = request.url().newBuilder().scheme(to.scheme()).host(to.host()).port(to.port()).build();
                    return chain.proceed(request.newBuilder().url(url).header("Host", request.url().host()).build());
                });
        // Added last, so it sees the request after the base-URL rewrite, the headers and the
        // backend redirect.
        if (extraInterceptor != null) builder.addInterceptor(extraInterceptor);
        client = builder.build();
        retrofit = new Retrofit.Builder().baseUrl(baseUrl).client(client)
                .addConverterFactory(GsonConverterFactory.create(gson)).build();
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    /**
     * Builds a call of apiClass's method: its c, b and sign fields are filled in, its other fields come from params,
     * and params it does not name are sent along too.
     */
    @SuppressWarnings("unchecked")
    public <T> ApiCall<T> createCall(Context context, Class<?> apiClass, String methodName, Map<String, String> params) {
        Method method = null;
        // Matches by name only; if several methods share it, the last one getMethods returns is
        // used.
        for (Method m : apiClass.getMethods()) {
            if (m.getName().equals(methodName)) method = m;
        }
        if (method == null) throw new IllegalArgumentException(apiClass.getName() + " has no " + methodName);
        Map<String, String> extra = new HashMap<>();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // A null param is left out, as Retrofit leaves out a null field.
                if (entry.getValue() != null) extra.put(entry.getKey(), entry.getValue());
            }
        }
        // Seconds since the epoch; the same value goes into the b field and into the signature.
        String time = String.valueOf(System.currentTimeMillis() / 1000);
        Annotation[][] annotations = method.getParameterAnnotations();
        Object[] args = new Object[annotations.length];
        for (int i = 0; i < args.length; i++) {
            // Parameters are matched by the name in their @Field or @Query annotation; a parameter
            // with neither gets null.
            String name = fieldName(annotations[i]);
            if ("c".equals(name)) {
                args[i] = context.getPackageName();
            } else if ("b".equals(name)) {
                args[i] = time;
            } else if ("sign".equals(name)) {
                // The signature covers what is left in extra at this point: params bound to
                // parameters that come before sign have already been removed.
                args[i] = sign(extra, time, signKey);
            } else {
                // remove, not get: whatever no parameter claims stays in extra and is passed on to
                // ApiCall.
                args[i] = extra.remove(name);
            }
        }
        try {
            Object service = services.get(apiClass);
            if (service == null) {
                service = retrofit.create(apiClass);
                services.put(apiClass, service);
            }
            retrofit2.Call<T> call = (retrofit2.Call<T>) method.invoke(service, args);
            // The method must return a parameterized Call such as Call<Result>; its type argument
            // is handed to ApiCall as the response type.
            ParameterizedType returnType = (ParameterizedType) method.getGenericReturnType();
            return new ApiCall<>(context.getApplicationContext(), call, extra, returnType.getActualTypeArguments()[0], this);
        } catch (ReflectiveOperationException e) {
            // Reflection failures, such as an argument of the wrong type, surface as
            // IllegalStateException.
            throw new IllegalStateException(e);
        }
    }

    private static String fieldName(Annotation[] annotations) {
        for (Annotation a : annotations) {
            if (a instanceof Field) return ((Field) a).value();
            if (a instanceof Query) return ((Query) a).value();
        }
        return null;
    }

    /**
     * MD5 of the caller's params sorted by key as key=value joined with &, then &b=time&key=signKey.
     */
    private static String sign(Map<String, String> params, String time, String signKey) {
        StringBuilder sb = new StringBuilder();
        // TreeMap orders the keys so the string does not depend on HashMap order: {uid=7, a=1}
        // with time 100 and key K gives "a=1&uid=7&b=100&key=K".
        for (Map.Entry<String, String> e : new TreeMap<>(params).entrySet()) {
            sb.append(e.getKey()).append('=').append(e.getValue()).append('&');
        }
        sb.append("b=").append(time).append("&key=").append(signKey);
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(sb.toString().getBytes(StandardCharsets.UTF_8));
            // Zero-padded to 32 lowercase hex digits, so a digest starting with zero bytes keeps
            // its full length.
            return String.format("%032x", new BigInteger(1, md5));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public void loadImage(SimpleDraweeView view, String url) {
        if (view != null) view.setImageURI(url);
    }

    /**
     * Downloads url into the app's download folder, reporting progress in percent on the main thread.
     */
    public long download(String fileName, String url, DownloadListener listener) {
        // Ids start at 1 and only grow; the returned id names this download.
        final long id = ++downloadId;
        Handler main = new Handler(Looper.getMainLooper());
        File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), fileName);
        Call call = client.newCall(new Request.Builder().url(url).build());
        downloads.put(id, call);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call c, IOException e) {
                downloads.remove(id);
                BuildEnv.e("DownloadHelper", "download failed: " + e);
            }

            @Override
            public void onResponse(Call c, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    response.close();
                    // A non-2xx response goes the failure path: it is logged and its id removed.
                    onFailure(c, new IOException("HTTP " + response.code()));
                    return;
                }
                try (ResponseBody body = response.body(); InputStream in = body.byteStream();
                     OutputStream out = new FileOutputStream(file)) {
                    // contentLength is -1 when the server sends no length; percent then stays 0
                    // and a single 0 is posted.
                    long total = body.contentLength(), done = 0, last = -1;
                    byte[] buf = new byte[8192];
                    for (int n; (n = in.read(buf)) > 0; ) {
                        out.write(buf, 0, n);
                        done += n;
                        // With total 20000, the first 8192 bytes give 40; a post happens only when
                        // the whole percent changes, so there are at most 101.
                        long percent = total > 0 ? done * 100 / total : 0;
                        if (percent != last) {
                            last = percent;
                            main.post(() -> listener.onProgress(percent));
                        }
                    }
                } finally {
                    // Removed whether the copy finished or threw; an exception here still
                    // propagates out of onResponse.
                    downloads.remove(id);
                }
            }
        });
        return id;
    }

    public void cancelDownloads() {
        for (Call call : downloads.values()) {
            call.cancel();
        }
        // The map is emptied here instead of waiting for each cancelled call's callback.
        downloads.clear();
    }
}
