/*
 * Click handler whose only effect is to make the activity's flow view shake.
 */
package com.youku.shamigui;

import android.view.View;

class FlowShakeClickListener implements View.OnClickListener{
    final ProduceActivity activity;

    FlowShakeClickListener(ProduceActivity ac){activity = ac;}

    @Override
    public void onClick(View v) {
        activity.mFlowView.shake();
    }
}
