/*
 * Implemented by views that BaseActivity re-fits when requestAutoFit runs.
 */
package com.youku.shamigui.view.userdraw;

public interface IAutoFit {
    void requestAutoFit();
}
