package com.youku.shamigui.ui.dialect.widget;

import android.support.annotation.IdRes;

/**
 * checkedId identifies the view whose state changed within its group.
 */
public interface ICheckedChangedListener {
    /**
     * <p>Called when the checked state of a checkable view has changed.</p>
     *
     * @param view The checkable view whose state has changed.
     * @param checkedId The identifier of the currently checked view.
     * @param isChecked The new checked state of view.
     */
    void onCheckedChanged(ICheckBase view, @IdRes int checkedId, boolean isChecked);
}
