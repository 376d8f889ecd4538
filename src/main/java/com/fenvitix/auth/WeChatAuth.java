/*
 * Runs the WeChat login channel for the SDK's auth layer, choosing between an app-to-app
 * authorization request and a scan-a-QR-code flow based on flags in the caller's extra JSON.
 * loginWeChatChannel stores the method, observer and sequence IDs and the extra JSON in fields,
 * then checkShouldRunWXQRCodeWhichProgress reads those flags to pick one of four paths: request a
 * signature, start the diff-dev QR session, report a failure, or send a SendAuth request to the
 * installed app. Responses come back through the IWXAPIEventHandler put in WeChatAgentActivity's
 * queue or through the OAuthListener callbacks, and reach wxLoginSuccess or
 * notifyWeChatErrorResult, which report using the stored IDs. The QR image and its texts pass to
 * WeChatQRCodeActivity through static fields, and that page signals a cancel back here by
 * broadcasting the action this class's receiver listens for.
 */
package com.fenvitix.auth;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.fenvitix.WeChatAgentActivity;
import com.fenvitix.api.INTLBaseParams;
import com.fenvitix.api.INTLResult;
import com.fenvitix.api.INTLSDK;
import com.fenvitix.api.auth.INTLAuth;
import com.fenvitix.api.auth.INTLAuthPluginResult;
import com.fenvitix.api.auth.INTLAuthResult;
import com.fenvitix.api.config.INTLConfig;
import com.fenvitix.api.extend.INTLExtendResult;
import com.fenvitix.core.auth.AuthInterface;
import com.fenvitix.core.auth.TokenRefreshInterface;
import com.fenvitix.foundation.EmptyUtils;
import com.fenvitix.foundation.INTLLog;
import com.fenvitix.tools.IT;
import com.fenvitix.tools.permission.StringUtils;
import com.tencent.mm.opensdk.diffdev.DiffDevOAuthFactory;
import com.tencent.mm.opensdk.diffdev.IDiffDevOAuth;
import com.tencent.mm.opensdk.diffdev.OAuthErrCode;
import com.tencent.mm.opensdk.diffdev.OAuthListener;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WeChatAuth implements AuthInterface, OAuthListener, TokenRefreshInterface {
    // WeChat Token 自动更新配置 开关
    private static final String WECHAT_AUTO_REFRESH_ENABLE = "WECHAT_AUTO_REFRESH_ENABLE";
    /**
     * Used when the config has no WECHAT_AUTO_REFRESH_ENABLE entry, so auto refresh is on by
     * default.
     */
    private static final boolean WECHAT_DEFAULT_TOKEN_REFRESH_ENABLE = true;

    /**
     * Key of the signature inside the extra JSON, read both when choosing the QR step and when
     * starting the QR session.
     */
    public static final String WX_SIG = "wx_sig";

    public static final String JSON_APP_ID = "app_id";
    public static final String JSON_CHANNEL = "channel_";
    public static final String JSON_METHOD_ID = "method_id_";
    public static final String JSON_SEQ_ID = "seq_id_";
    public static final String JSON_EXTRA_JSON = "extra_json_";
    public static final String JSON_WX_RANDOM = "wx_random";
    public static final String JSON_WX_TIMESTAMP = "wx_timestamp";

    /**
     * Key under which the login response handler sits in WeChatAgentActivity's message queue; it
     * is deleted once a response or request arrives.
     */
    public static final int WECHAT_LOGIN_CALLBACK = 3;

    public static final String NO_APP_SHOW_QRCODE = "show_qrcode";
    public static final String IS_GOT_WXSIG = "is_got_wxsig";

    // 用于二维码展示的文本，可通过 extra_json 进行自定义
    public static final String QRCODE_LABEL_TEXT = "qrcode_label";
    public static final String QRCODE_BACK_TEXT = "qrcode_back_name";

    public static final String QRCODE_BACK_TEXT_STRING = "Back";
    public static final String QRCODE_LABEL_TEXT_STRING = "Please use WeChat to scan the code";

    /**
     * Handoff of the QR image bytes outside the Intent: onAuthGotQrcode sets a copy, and
     * WeChatQRCodeActivity copies it and sets it back to null in onCreate.
     */
    public static byte[] qrBitmapBuffer;
    /**
     * Rewritten on every QR check from the extra JSON, falling back to the default label and back
     * texts, and then passed to the QR page as Intent extras.
     */
    public static String qrTextString = "";
    public static String qrBackString = "";

    /**
     * Assigned only in the constructor; if it is still null at login, loginWeChatChannel reports a
     * missing app ID configuration instead of sending a request.
     */
    private IWXAPI mIWXApi = null;
    private int mMethodID = -1;
    /**
     * Every error result is delivered to this observer; login always sets it to 101, while success
     * results go to a separate fixed ID.
     */
    private int mObserverID = -1;
    private String mSeqID = "";
    private String mExtraJSON = "";


    /**
     * Created in the constructor, registered only when a QR page is about to be shown, and
     * unregistered either on a user cancel or in onAuthFinish.
     */
    private final BroadcastReceiver mWeChatAuthReceiver;


    public enum WXCheckType {
        NotQRCode,
        GetSignature,
        GetSignatureSuccess,
        GetSignatureFailed
    }

    private int mWXCheckTypeGetSignature = WXCheckType.GetSignature.ordinal();
    private int mWXCheckTypeGetQRCode = WXCheckType.GetSignatureSuccess.ordinal();

    /**
     * Decides the QR step from the extra JSON: no show_qrcode flag gives NotQRCode; the flag
     * without is_got_wxsig gives GetSignature; with both, a non-empty wx_sig gives
     * GetSignatureSuccess and an empty one GetSignatureFailed. For example
     * {"show_qrcode":true,"is_got_wxsig":true,"wx_sig":""} yields GetSignatureFailed. Malformed
     * JSON is caught and leaves both flags false, so it falls back to NotQRCode.
     */
    public WXCheckType checkShouldRunWXQRCodeWhichProgress() {
        boolean useWXQRCode = false;
        String wxSig = "";
        boolean isGetWXSig = false;

        try {
            String extraJSON = mExtraJSON;
            // A null or empty extra JSON is parsed as an empty object so that every optBoolean and
            // optString returns its default.
            if(StringUtils.checkIsEmpty(extraJSON)){
                extraJSON = "{}";
            }
            JSONObject jsonObject = new JSONObject(extraJSON);
            useWXQRCode = jsonObject.optBoolean(NO_APP_SHOW_QRCODE, false);
            isGetWXSig = jsonObject.optBoolean(IS_GOT_WXSIG, false);
            if (isGetWXSig) {
                // wx_sig is read only when is_got_wxsig is true, so a signature sent without that
                // flag is ignored and the result is GetSignature.
                wxSig = jsonObject.optString(WX_SIG, "");
            }

            // wechat qrcode custom info
            qrTextString = jsonObject.optString(QRCODE_LABEL_TEXT, QRCODE_LABEL_TEXT_STRING);
            qrBackString = jsonObject.optString(QRCODE_BACK_TEXT, QRCODE_BACK_TEXT_STRING);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (!useWXQRCode) {
            return WXCheckType.NotQRCode;
        } else if (useWXQRCode && !isGetWXSig) {
            return WXCheckType.GetSignature;
        } else if (useWXQRCode && isGetWXSig && wxSig.length() > 0) {
            return WXCheckType.GetSignatureSuccess;
        } else if (useWXQRCode && isGetWXSig && wxSig.length() == 0) {
            return WXCheckType.GetSignatureFailed;
        }

        return WXCheckType.NotQRCode;
    }



    @Override
    public void  onAuthFinish(OAuthErrCode errCode, String authCode){
        INTLLog.i("[ "+ mSeqID +" ]" + " onAuthFinish. ErrorCode"+errCode);
        // Stops the diff-dev session first, whatever the result, so no further callbacks arrive
        // for it, and drops the cancel receiver, which a finished scan no longer needs.
        oauth.stopAuth();
        try {
            INTLSDK.getActivity().getApplicationContext().unregisterReceiver(mWeChatAuthReceiver);
        } catch (IllegalArgumentException e) {
            // Not registered: no QR page was shown, or the user already cancelled.
        }

        // 如果微信UI已经退出，将二维码页面收起
        Activity curActivity = INTLSDK.getActivityCur();
        // The current activity is the one WeChatQRCodeActivity registers in its onCreate, so this
        // check matches only while the QR page is still showing.
        String curActivityCN = curActivity.getClass().getSimpleName();
        if ("WeChatQRCodeActivity".equals(curActivityCN))
        {
            INTLLog.i("[ "+ mSeqID +" ]"+" onAuthFinish finish WeChatQRCodeActivity");
            curActivity.finish();
        }

        if(errCode == OAuthErrCode.WechatAuth_Err_OK){

            // The QR path has no open ID, so an empty one is passed and the success result's
            // channel open ID is empty.
            wxLoginSuccess(authCode, "");

        } else {

            // Only network error, cancel and timeout are mapped; every other error code keeps -1.
            int errResult = -1;
            switch (errCode) {

                case WechatAuth_Err_NetworkErr:
                    errResult = 4;
                    break;

                case WechatAuth_Err_Cancel:
                    errResult = 2;
                    break;

                case WechatAuth_Err_Timeout:
                    errResult = 6;
                    break;
            }

            // The mapped value is passed as both code and sub-code, for example a timeout reports
            // 6 and 6.
            notifyWeChatErrorResult(errResult, errResult, "");
        }
    }



    /**
     * This means the QRCode has been used by the User.
     */
    @Override
    public void onQrcodeScanned(){
        INTLLog.i(" onQrcodeScanned");
    }

    private IDiffDevOAuth oauth;

    @Override
    public void onAuthGotQrcode(String s, byte[] imgBuf) {

        INTLLog.i("onAuthGotQrcode get imgBuf size:" + imgBuf.length);
        Activity activityCur = INTLSDK.getActivity();
        if (activityCur == null || imgBuf.length == 0) {
            INTLLog.e("getActivity null, or imgBuf:" + imgBuf.length);
            notifyWeChatErrorResult(
                    16,
                    16,
                    "Not Support");
            return;
        }

        // show qr activity
        Intent intent = new Intent(INTLSDK.getActivity(), WeChatQRCodeActivity.class);
        // The copy is what the activity reads in onCreate; the label texts were already set by the
        // last QR check.
        qrBitmapBuffer = imgBuf.clone();
        intent.putExtra("descString", qrTextString);
        intent.putExtra("backString", qrBackString);

        // Registered before the page starts so that a back press or back tap on the page reaches
        // the cancel receiver.
        INTLSDK.getActivity().getApplicationContext().registerReceiver(mWeChatAuthReceiver, new IntentFilter("com.fenvitix.auth.WeChatAuth"));
        try {
            INTLSDK.getActivity().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            INTLLog.i("can't start WeChatQRCodeActivity，Make sure you have register \"WeChatQRCodeActivity\"");
        }
    }

    /**
     * Field initialisers run first, so mIWXApi is null here and the block always runs: it sets up
     * the WeChat environment, takes the shared API object and creates this instance's diff-dev
     * OAuth session.
     */
    public WeChatAuth(String seqId) {
        INTLLog.i("[ " + seqId + " ] WeChatLogin Login initialize start ");

        // 这个类持有了wxapi
        if (mIWXApi == null) {
            WeChatAgentActivity.initialWXEnv(INTLSDK.getActivity());
            mIWXApi = WeChatAgentActivity.mWXApi;

            oauth = DiffDevOAuthFactory.getDiffDevOAuth();
        }

        mWeChatAuthReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A cancel broadcast unregisters the receiver, stops the QR session and reports a
                // user cancel with code and sub-code 2.
                INTLLog.i("[ " + mSeqID + " ] WeChat login user cancel!");

                INTLSDK.getActivity().getApplicationContext().unregisterReceiver(mWeChatAuthReceiver);
                oauth.stopAuth();
                notifyWeChatErrorResult(
                        2,
                        2,
                        "User Cancelled");
            }
        };
    }


    // 设置 微信消息接口
    private void setWXClientCallback(final String seqId) {
        // Must be called before sendReq so that the app's response finds this handler in the queue
        // under WECHAT_LOGIN_CALLBACK.
        INTLLog.i("[ " + seqId + " ] setWXClientCallback");

        WeChatAgentActivity.mWeChatMessagesQueue.put(WECHAT_LOGIN_CALLBACK, new IWXAPIEventHandler() {
            @Override
            public void onReq(BaseReq baseReq) {
                INTLLog.i("[ " + seqId + " ] IWXAPIEventHandler onReq");
                WeChatAgentActivity.mWeChatMessagesQueue.delete(WECHAT_LOGIN_CALLBACK);
            }

            @Override
            public void onResp(BaseResp baseResp) {
                wxCallbackOnResp(baseResp, seqId);
            }
        });
    }

    /**
     * Handles the app's reply to a SendAuth request: a null reply is reported as 9999 with
     * sub-code -1 without removing the queue entry; otherwise the entry is removed first so the
     * handler runs only once. Then OK gives success with the code and open ID, user cancel gives
     * 2, denial gives 26, and any other code gives 9999 carrying the app's errStr.
     */
    private void wxCallbackOnResp(BaseResp baseResp, String seqId) {
        INTLLog.i("[ " + seqId + " ] IWXAPIEventHandler onResp");

        if (baseResp == null) {
            INTLLog.e("[ " + seqId + "] baseResp is null");
            notifyWeChatErrorResult(
                    9999,
                    -1,
                    "baseResp is null");
            return;
        }

        WeChatAgentActivity.mWeChatMessagesQueue.delete(WECHAT_LOGIN_CALLBACK);

        if (baseResp instanceof SendAuth.Resp) {
            SendAuth.Resp authResp = (SendAuth.Resp) baseResp;
            Map<String, String> extras = new HashMap<>();
            switch (baseResp.errCode) {
                case BaseResp.ErrCode.ERR_OK:
                    // 登录成功
                    wxLoginSuccess(authResp.code, authResp.openId);
                    break;

                case BaseResp.ErrCode.ERR_USER_CANCEL:
                    // 人为取消
                    INTLLog.i("[ " + seqId + " ] WeChat login cancel!");
                    notifyWeChatErrorResult(2, authResp.errCode, "Cancelled");
                    break;

                case BaseResp.ErrCode.ERR_AUTH_DENIED:
                    INTLLog.i("[ " + seqId + " ] WeChat login denied!");
                    notifyWeChatErrorResult(26, authResp.errCode, "Denied");
                    break;

                default:
                    INTLLog.i("[ " + seqId + " ] WeChat login errorcode : " + baseResp.errCode);
                    notifyWeChatErrorResult(9999, authResp.errCode, "wechat response error : " + authResp.errStr);
                    break;
            }
        } else {
            INTLLog.e("[ " + seqId + " ] baseResp is not instance of SendAuth.Resp");
            notifyWeChatErrorResult(9999, -1, "baseResp is not instance of SendAuth.Resp");
        }
    }

    /**
     * First QR step: packs the sequence ID, channel, extra JSON and method ID into JSON and asks
     * INTLAuth for a signature, passing the scope along. A later login whose extra JSON carries
     * is_got_wxsig and a non-empty wx_sig then takes the getWXQRCode path.
     */
    public void getWXSignature(String param) {
        INTLLog.i("[ " + mSeqID + " ] getWXSignature ");
        JSONObject json = new JSONObject();
        try {
            json.put(JSON_SEQ_ID, mSeqID);
            json.put(JSON_CHANNEL, "WeChat");
            json.put(JSON_EXTRA_JSON, mExtraJSON);
            json.put(JSON_METHOD_ID, mMethodID);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        INTLAuth.RequestWXSignature(json.toString(), param);
    }

    /**
     * Second QR step: reads app_id, wx_random, wx_timestamp and wx_sig from the extra JSON, each
     * defaulting to an empty string, and starts the diff-dev session with the scope and this as
     * listener.
     */
    public void getWXQRCode(String param) {
        INTLLog.i("[ " + mSeqID + " ] getWXQRCode ");

        String appid = "";
        String wxRandom = "";
        String wxTimestamp = "";
        String wxSig = "";
        try {
            JSONObject jsonObj = new JSONObject(mExtraJSON);
            appid = jsonObj.optString(JSON_APP_ID, "");
            wxRandom = jsonObj.optString(JSON_WX_RANDOM, "");
            wxTimestamp = jsonObj.optString(JSON_WX_TIMESTAMP, "");
            wxSig = jsonObj.optString(WX_SIG, "");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        boolean authRet = oauth.auth(appid, param, wxRandom, wxTimestamp, wxSig, this);
        // The boolean is only logged; the outcome arrives later through onAuthGotQrcode and
        // onAuthFinish.
        INTLLog.i("[ " + mSeqID + " ] getWXQRCode authRet:" + authRet);
    }


    @Override
    public int getAuthOverTime() {
        INTLLog.i("getAuthOverTime from channel wechat");
        // A per-plugin timeout for the WeChat package name, with 90 as the fallback.
        return INTLAuth.getPluginAuthOverTime("com.tencent.mm", 90);
    }

    @Override
    public void login(INTLBaseParams params, String permissions) {
        INTLLog.i("[ " + params.seq_id_ + " ] loginType : " + params.method_id_
                + " channel : " + params.channel_ + " login with permissions : " + permissions
                + ", extra : " + params.extra_json_);

        // The observer ID 101 is stored and used for every error report of this login.
        loginWeChatChannel(permissions, params.method_id_, 101, params.seq_id_, params.extra_json_);

    }

    public void loginWeChatChannel(String permissions, int methodId, int observerID, String seqId, String extraJSON) {
        mMethodID = methodId;
        mObserverID = observerID;
        mSeqID = seqId;
        mExtraJSON = extraJSON;

        // An empty scope becomes "snsapi_userinfo,snsapi_friend"; any other scope gets
        // ",snsapi_userinfo" appended unless it already contains it, so "snsapi_friend" becomes
        // "snsapi_friend,snsapi_userinfo".
        String scopeStr = permissions;
        if (EmptyUtils.isEmpty(scopeStr)) {
            scopeStr = "snsapi_userinfo,snsapi_friend";
        }
        if (!scopeStr.contains("snsapi_userinfo")){
            scopeStr = scopeStr+",snsapi_userinfo";
        }

        WXCheckType progress = checkShouldRunWXQRCodeWhichProgress();
        if (progress == WXCheckType.GetSignature) {
            INTLLog.i("[ " + mSeqID + " ] Into GetWXSignature");
            getWXSignature(scopeStr);
        } else if (progress == WXCheckType.GetSignatureSuccess) {
            INTLLog.i("[ " + mSeqID + " ] Into getWXQRCode");
            getWXQRCode(scopeStr);
        } else if (progress == WXCheckType.GetSignatureFailed) {
            INTLLog.i("[ " + mSeqID + " ] Into getWXQRCode");
            // A QR login whose signature came back empty is reported as 17 with sub-code 4.
            notifyWeChatErrorResult(
                    17,
                    4,
                    "network error ");
        } else {

            INTLLog.i("[ " + mSeqID + " ] Into normal wxlogin");
            if (mIWXApi == null) {
                // A null API object is reported as 17 with sub-code 13.
                notifyWeChatErrorResult(
                        17,
                        13,
                        "make sure WECHAT_APP_ID in 'assets/INTLConfig.ini'");
                return;
            }

            // is wechat app installed
            if (!mIWXApi.isWXAppInstalled()) {
                // Without the installed app the normal flow can't continue, and it is reported as
                // 15 with sub-code 15.
                notifyWeChatErrorResult(
                        15,
                        15, "");
                return;
            }

            setWXClientCallback(seqId);

            //permission
            INTLLog.i("[ " + mSeqID + " ] login with permission : " + scopeStr);
            if (mIWXApi != null) {
                final SendAuth.Req req = new SendAuth.Req();
                req.scope = scopeStr;
                // The state is a fixed string rather than a per-request value.
                req.state = "WeChatLogin";
                mIWXApi.sendReq(req);
            } else {
                INTLLog.e("[ " + mSeqID + " ] mIWXApi is null, please init");
                notifyWeChatErrorResult(
                        17,
                        17,
                        "mIWXApi is null, please init");
            }
        }
    }

    @Override
    public void logout(INTLBaseParams params) {
        INTLLog.i("[ " + params.seq_id_ + " ] logout success");
        // Logout reports success right away, without calling the WeChat API.
        INTLResult result = new INTLResult(107, 0);
        IT.onPluginRetCallback(105, result, params.seq_id_);
    }

    /**
     * Builds the plugin data for the backend as JSON holding the auth code and the configured
     * WECHAT_APP_ID, plus a reauthorizeWeChatFriend flag for method 1301, and sends it under ID
     * 106 rather than mObserverID. A null open ID becomes an empty string.
     */
    private void wxLoginSuccess(String auth_code, String openid) {
        INTLLog.i("[ " + mSeqID + " ] WeChat login success!");

        INTLAuthPluginResult result = new INTLAuthPluginResult(mMethodID);
        result.channel_ = "WeChat";
        result.channelid_ = 1;
        result.channel_openid_ = (openid == null) ? "" : openid;
        JSONObject json = new JSONObject();
        try {
            json.put("code", auth_code);
            json.put("app_id", INTLConfig.getConfig("WECHAT_APP_ID", ""));

            if (isReauthorizeWeChatFriend()){
                json.put("reauthorizeWeChatFriend", true);
            }

            result.plugin_data_ = json.toString();
        } catch (JSONException e) {
            // If the JSON can't be built, plugin_data_ is left unset but the result is still sent.
            INTLLog.e("[ " + mSeqID + " ] login build request error : " + e.getMessage());
        }
        IT.onPluginRetCallback(106, result, mSeqID);
    }

    private boolean isReauthorizeWeChatFriend() {
        return mMethodID == 1301;
    }

    /**
     * For method 1301 the result is an INTLExtendResult, which drops the sub-code and message; any
     * other method gets an INTLAuthResult with the WeChat channel set.
     */
    private void notifyWeChatErrorResult(int errorCode, int subErrorCode, String msg) {
        INTLResult result;
        if(isReauthorizeWeChatFriend()){
            result = new INTLExtendResult(mMethodID, errorCode, "WeChat", "reauthorizeWeChatFriend");
        }else {
            INTLAuthResult authResult = new INTLAuthResult(mMethodID, errorCode, subErrorCode, msg);
            authResult.channel_ = "WeChat";
            authResult.channelid_ = 1;
            result = authResult;
        }
        IT.onPluginRetCallback(mObserverID, result, mSeqID);
    }

    /**
     * WeChat Token 自动更新 开关
     */
    @Override
    public boolean isAutoRefreshTokenEnabled(String seqId) {
        INTLLog.i("[ " + seqId + " ] isTokenAutoRefreshEnabled");
        // Reads the switch from INTLConfig, falling back to WECHAT_DEFAULT_TOKEN_REFRESH_ENABLE.
        return INTLConfig.getConfig(
                WECHAT_AUTO_REFRESH_ENABLE,
                WECHAT_DEFAULT_TOKEN_REFRESH_ENABLE);
    }

}
