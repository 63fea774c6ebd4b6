/*
 * Click handler that hides the activity's flow view, clears its quit-check flag and, if production
 * has already finished, opens the preview screen.
 */
package com.youku.shamigui;

import android.view.View;

class FlowConfirmClickListener implements View.OnClickListener{
    final ProduceActivity activity;

    FlowConfirmClickListener(ProduceActivity ac){activity = ac;}

    @Override
    public void onClick(View v) {
        activity.mFlowView.hide();
        activity.mQuitCheckShown = false;
        if(activity.mTotalFinished){
            activity.gotoActivityPreview();
        }
    }
}
