package com.youku.shamigui.view.interfaces;

import android.support.annotation.FloatRange;

/**
 * Notifies the progress, success and failure of results.
 */

public interface IOnProgress extends IOnResultListener {
    /**
     * Progress for the given object, as a fraction from 0 to 1.
     */
    void onProgress(Object object, @FloatRange(from = 0.0, to = 1.0) float progress);
}
