package unnamed;

/**
 * Outcome of an API call. Every method is called on the main thread: onRequest first, onWaiting once the answer is
 * later than the waiting delay, then one of onResponse, onNoNetwork or onFailure.
 */
public interface ApiCallback<T> {
    void onRequest(ApiCall<T> call);

    void onWaiting(ApiCall<T> call);

    void onResponse(ApiCall<T> call, T response);

    void onNoNetwork(ApiCall<T> call);

    void onFailure(ApiCall<T> call, Throwable t);
}
