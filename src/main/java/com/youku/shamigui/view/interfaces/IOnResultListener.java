package com.youku.shamigui.view.interfaces;

/**
 * Notifies when the querying results succeeds or fails.
 */

public interface IOnResultListener {
    /**
     * Receives the result object when the query succeeds.
     */
    void onSuccess(Object object);

    /**
     * Receives an object describing the failure.
     */
    void onFailure(Object object);
}
