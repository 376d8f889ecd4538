package com.fenvitix;

import android.app.Activity;
import android.os.Bundle;
import android.util.SparseArray;

import com.fenvitix.api.config.INTLConfig;
import com.fenvitix.foundation.INTLLog;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * WeChat's entry into the app: WeChat starts this activity with its answer, which is handed to
 * every handler registered in mWeChatMessagesQueue.
 */
public class WeChatAgentActivity extends Activity implements IWXAPIEventHandler {
    public static IWXAPI mWXApi;
    public static final SparseArray<IWXAPIEventHandler> mWeChatMessagesQueue = new SparseArray<>();

    /**
     * Creates the API for the configured WECHAT_APP_ID and registers the app with WeChat; with no
     * app id the API stays null. WeChat's signature is not checked.
     */
    public static void initialWXEnv(Activity activity) {
        String appId = INTLConfig.getConfig("WECHAT_APP_ID", "");
        if (appId.isEmpty()) {
            INTLLog.e("WECHAT_APP_ID is not configured");
            return;
        }
        mWXApi = WXAPIFactory.createWXAPI(activity, appId, false);
        mWXApi.registerApp(appId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mWXApi != null) {
            mWXApi.handleIntent(getIntent(), this);
        }
        finish();
    }

    // Handlers are called from a copy, since a handler deletes itself from the queue.
    @Override
    public void onReq(BaseReq baseReq) {
        SparseArray<IWXAPIEventHandler> handlers = mWeChatMessagesQueue.clone();
        for (int i = 0; i < handlers.size(); i++) {
            handlers.valueAt(i).onReq(baseReq);
        }
    }

    @Override
    public void onResp(BaseResp baseResp) {
        SparseArray<IWXAPIEventHandler> handlers = mWeChatMessagesQueue.clone();
        for (int i = 0; i < handlers.size(); i++) {
            handlers.valueAt(i).onResp(baseResp);
        }
    }
}
