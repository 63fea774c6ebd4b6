/*
 * Acts as the checked listener of every added view and forwards each check to one outer listener,
 * after unchecking the view that was checked before.
 */
package com.youku.shamigui.ui.dialect.widget;

import android.support.annotation.IdRes;
import android.view.View;

/**
 * Keeps ICheckBase views mutually exclusive without a shared parent. last_id View.NO_ID means nothing is
 * checked yet.
 */
public class RadioVirtualGroup implements ICheckedChangedListener {
    private ICheckBase last_check_base = null;
    private int last_id = View.NO_ID;
    private ICheckedChangedListener m_listener = null;

    public void add(ICheckBase base) {
        base.setCheckedChangedListener(this);
    }
    @Override
    public void onCheckedChanged(ICheckBase view, @IdRes int checkedId, boolean isChecked) {
        if (isChecked) {
            if (last_id == View.NO_ID) {
                last_id = checkedId;
                last_check_base = view;
            } else {
                // A check of a different id unchecks the previous view; uncheck events are
                // ignored, so unchecking the current view leaves it recorded as checked.
                if (last_id != checkedId && last_check_base != null) {
                    last_check_base.setChecked(false);
                    last_id = checkedId;
                    last_check_base = view;
                }
            }
            // Fires on every check, including a repeated check of the id already held, always
            // reporting the view now recorded.
            if (last_id != View.NO_ID && last_check_base != null && m_listener != null) {
                m_listener.onCheckedChanged(last_check_base, last_id, true);
            }
        }
    }

    public void setCheckedChangedListener(ICheckedChangedListener listener) {
        this.m_listener = listener;
    }
}
