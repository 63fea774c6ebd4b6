package com.youku.shamigui.view.interfaces;

/**
 * Notifies when something resumes.
 */


public interface IOnResumedListener {
    /**
     * Receives whatever object resumed; its meaning depends on the caller.
     */
    void onResumed(Object object);
}
