/*
 * Adds a single checked-change listener hook to Android's Checkable contract.
 */
package com.youku.shamigui.ui.dialect.widget;

import android.widget.Checkable;

public interface ICheckBase extends Checkable {
    void setCheckedChangedListener(ICheckedChangedListener listener);
}
