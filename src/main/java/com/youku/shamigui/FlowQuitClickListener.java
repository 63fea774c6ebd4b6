/*
 * Click handler that hides the activity's flow view and then closes the activity.
 */
package com.youku.shamigui;

import android.view.View;

class FlowQuitClickListener implements View.OnClickListener{
    final ProduceActivity activity;

    FlowQuitClickListener(ProduceActivity ac){activity = ac;}

    @Override
    public void onClick(View v) {
        activity.mFlowView.hide();
        activity.finish();
    }
}
