/*
 * Runs one request that Retrofit built, sending it through DownloadHelper's OkHttp client rather
 * than through the Retrofit call itself. enqueue takes the built request, adds extraParams and
 * sends it. It checks connectivity first and schedules a delayed onWaiting. When the answer
 * arrives, it parses the body with Gson into resultType and keeps the raw JSON object so that a
 * status of 403 can be spotted.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import cn.fenvatec.huanzhe.base.SP;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.scliang.core.base.BaseApplication;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

/**
 * One API request: Retrofit builds it from the API interface, the caller's own params are added to it, and the
 * answer is parsed into the endpoint's result class. Callbacks run on the main thread.
 */
public final class ApiCall<T> {
    private final Context context;
    private final retrofit2.Call<T> call;
    private final Map<String, String> extraParams;
    private final Type resultType;
    private final DownloadHelper helper;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    ApiCall(Context context, retrofit2.Call<T> call, Map<String, String> extraParams, Type resultType,
            DownloadHelper helper) {
        this.context = context;
        this.call = call;
        this.extraParams = extraParams;
        this.resultType = resultType;
        this.helper = helper;
    }

    public void enqueue(final ApiCallback<T> callback) {
        // onRequest runs synchronously on the calling thread, before the network check; every
        // later callback is posted to the main thread.
        callback.onRequest(this);
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // With no active network, or one that is not connected, the call ends here: no request is
        // sent and onWaiting is never scheduled.
        if (info == null || !info.isConnected()) {
            mainHandler.post(() -> callback.onNoNetwork(this));
            return;
        }
        final Runnable waiting = () -> callback.onWaiting(this);
        // If the answer comes within waitingMillis, this runnable is removed on the main thread
        // before it runs, so onWaiting fires only for slow answers.
        mainHandler.postDelayed(waiting, helper.waitingMillis);
        helper.client.newCall(withExtraParams(call.request())).enqueue(new Callback() {
            @Override
            public void onFailure(Call c, IOException e) {
                mainHandler.post(() -> {
                    mainHandler.removeCallbacks(waiting);
                    callback.onFailure(ApiCall.this, e);
                });
            }

            @Override
            public void onResponse(Call c, Response response) {
                T result;
                JsonObject object;
                try {
                    // A status outside 2xx becomes an IOException such as "HTTP 500" and is
                    // reported through onFailure, just as parse errors are.
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    JsonElement json = new JsonParser().parse(response.body().string());
                    result = helper.gson.fromJson(json, resultType);
                    object = json.isJsonObject() ? json.getAsJsonObject() : new JsonObject();
                } catch (Exception e) {
                    // Calling onFailure directly reuses its main-thread posting, so the waiting
                    // runnable is still removed. Any exception that is not an IOException is
                    // wrapped in one.
                    onFailure(c, e instanceof IOException ? (IOException) e : new IOException(e));
                    return;
                } finally {
                    // The response is closed on every path, including the failure branch, because
                    // finally runs after that return.
                    response.close();
                }
                mainHandler.post(() -> {
                    mainHandler.removeCallbacks(waiting);
                    // A ban is reported once: only while the session is still logged in.
                    if (object.has("status") && object.get("status").getAsInt() == 403
                            && SP.getInstance().isLogin()) {
                        BaseApplication.getInstance().onUserBanned(403,
                                object.has("msg") ? object.get("msg").getAsString() : "");
                    }
                    callback.onResponse(ApiCall.this, result);
                });
            }
        });
    }

    /**
     * The caller's own params go along with the ones the API method names: as form fields, or as query params.
     */
    private Request withExtraParams(Request request) {
        if (extraParams.isEmpty()) {
            return request;
        }
        // Form bodies are rebuilt field by field: existing fields are copied already encoded, the
        // extras are encoded as they are added, and the request is sent as a POST.
        if (request.body() instanceof FormBody) {
            FormBody form = (FormBody) request.body();
            FormBody.Builder builder = new FormBody.Builder();
            for (int i = 0; i < form.size(); i++) {
                builder.addEncoded(form.encodedName(i), form.encodedValue(i));
            }
            for (Map.Entry<String, String> e : extraParams.entrySet()) {
                builder.add(e.getKey(), e.getValue());
            }
            return request.newBuilder().post(builder.build()).build();
        }
        // Any other request gets the extras as query parameters: the extra page=2 turns /list into
        // /list?page=2, and the method and body are kept.
        HttpUrl.Builder url = request.url().newBuilder();
        for (Map.Entry<String, String> e : extraParams.entrySet()) {
            url.addQueryParameter(e.getKey(), e.getValue());
        }
        return request.newBuilder().url(url.build()).build();
    }
}
