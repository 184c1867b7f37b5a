package com.dorlebex.sdk.api.network;

/**
 * Callback for the result of an asynchronous request. It is called once the task has finished,
 * always on the UI thread.
 */
public interface ResultCallback<T> {
    /**
     * Receives the parsed wrapper, or onEmpty when the request, parse or retry loop produced
     * nothing.
     */
    void onResult(ResponseWrapper<?> result);
    void onEmpty();
}
