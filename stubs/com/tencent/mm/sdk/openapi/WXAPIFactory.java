// Stands in for the WeChat SDK's WXAPIFactory; its IWXAPI plays the WeChat app's part in sign-in.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;

import java.util.UUID;

public class WXAPIFactory {
    /**
     * appId and checkSignature are ignored here, while the SDK binds the returned API to appId and
     * can verify the WeChat app's signature.
     */
    public static IWXAPI createWXAPI(final Context context, String appId, boolean checkSignature) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String appId) {
                // Always true here, even with no WeChat app present.
                return true;
            }

            /** A sign-in request opens <package>.wxapi.WXEntryActivity with a granted answer and a fresh code. */
            @Override
            public boolean sendReq(BaseReq req) {
                if (!(req instanceof SendAuth.Req)) return false;
                Intent intent = new Intent()
                        .setClassName(context, context.getPackageName() + ".wxapi.WXEntryActivity")
                        .putExtra("wx_type", req.getType())
                        .putExtra("wx_errcode", BaseResp.ErrCode.ERR_OK)
                        .putExtra("wx_code", UUID.randomUUID().toString().replace("-", ""))
                        .putExtra("wx_state", ((SendAuth.Req) req).state)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                return true;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                if (intent == null || intent.getIntExtra("wx_type", 0) != SendAuth.TYPE) return false;
                SendAuth.Resp resp = new SendAuth.Resp();
                resp.errCode = intent.getIntExtra("wx_errcode", -1);
                resp.code = intent.getStringExtra("wx_code");
                resp.state = intent.getStringExtra("wx_state");
                handler.onResp(resp);
                return true;
            }
        };
    }
}
