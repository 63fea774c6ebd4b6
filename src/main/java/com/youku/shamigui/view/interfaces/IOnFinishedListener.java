package com.youku.shamigui.view.interfaces;

/**
 * Notifies when the some results finished.
 */
public interface IOnFinishedListener {
    /**
     * See which one is finished by result.
     */
    void onFinished(Object result);
}
