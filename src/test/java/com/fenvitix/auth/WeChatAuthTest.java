/*
 * Checks WeChatAuth's login, logout and configuration by playing both the host and WeChat. setUp
 * stops background tasks from running, starts INTLSDK with a fresh activity, and records every
 * observer call in handed. Each test calls login, then plays WeChat's side in one of two ways:
 * through WeChatAgentActivity.onResp, or by calling the QR callbacks onAuthGotQrcode and
 * onAuthFinish directly. Results are then taken off handed by takeOnly, takeError or takeSuccess,
 * each of which demands exactly one pending entry.
 */
package com.fenvitix.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvitix.WeChatAgentActivity;
import com.fenvitix.api.INTLBaseParams;
import com.fenvitix.api.INTLResult;
import com.fenvitix.api.INTLSDK;
import com.fenvitix.api.auth.INTLAuthPluginResult;
import com.fenvitix.api.auth.INTLAuthResult;
import com.fenvitix.api.extend.INTLExtendResult;
import com.fenvitix.tools.IT;
import com.fenvitix.wechat.R;
import com.tencent.mm.opensdk.diffdev.OAuthErrCode;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Drives WeChatAuth as the host does, with the host SDK stand-in's observer recording what it is handed. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // so that an image which is not one does not decode
public class WeChatAuthTest {
    /**
     * Has no closing brace, so tests append more keys and "}". It sets show_qrcode with a
     * non-empty wx_sig, which sends login down the QR path without asking the host for a
     * signature.
     */
    private static final String QR = "{\"show_qrcode\":true,\"is_got_wxsig\":true,\"wx_sig\":\"sig\",\"app_id\":\"wxapp\"";

    /** {observerId, result, seqId} for each result, {paramsJson, scope} for each signature request. */
    private final List<Object[]> handed = new ArrayList<>();
    /**
     * Given to INTLSDK.init. Its package manager is where WeChat gets installed, and broadcasts
     * are sent from it.
     */
    private Activity host;

    @Before
    public void setUp() {
        // WeChat's QR server cannot be reached: its request never runs, and tests make the SDK's callbacks.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        host = Robolectric.buildActivity(Activity.class).setup().get();
        INTLSDK.init(host);
        // Result entries have three elements and signature requests have two. takeOnly reads
        // indexes 0 and 2, so a pending signature request fails its first assertion.
        IT.observer = new IT.Observer() {
            @Override
            public void onPluginRetCallback(int observerId, INTLResult result, String seqId) {
                handed.add(new Object[] {observerId, result, seqId});
            }

            @Override
            public void onWXSignatureRequest(String paramsJson, String scope) {
                handed.add(new Object[] {paramsJson, scope});
            }
        };
    }

    /**
     * The same "seq" goes into both the params and the constructor, so takeOnly's seqId check
     * holds. Each call makes a new WeChatAuth.
     */
    private WeChatAuth login(int methodId, String extraJson, String permissions) {
        INTLBaseParams params = new INTLBaseParams();
        params.seq_id_ = "seq";
        params.method_id_ = methodId;
        params.extra_json_ = extraJson;
        WeChatAuth auth = new WeChatAuth("seq");
        auth.login(params, permissions);
        return auth;
    }

    /**
     * Without this package, an app login (method 1) reports 15 and starts no activity.
     */
    private void installWeChat() {
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        wechat.applicationInfo = new ApplicationInfo();
        wechat.applicationInfo.packageName = "com.tencent.mm";
        shadowOf(host.getPackageManager()).installPackage(wechat);
    }

    /**
     * Returns null when no activity was started, and consumes the intent it returns, so
     * consecutive calls see successive starts.
     */
    private static Intent nextStartedActivity() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** WeChat's answer, as the SDK hands it to WeChatAgentActivity once it has read WeChat's intent. */
    private static void answer(BaseResp resp) {
        // create() runs onCreate, which finishes the page. onResp is then called directly and is
        // handed on to a copy of every handler in mWeChatMessagesQueue.
        Robolectric.buildActivity(WeChatAgentActivity.class).create().get().onResp(resp);
    }

    private static SendAuth.Resp authResp(int errCode) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        // "code" is the value takeSuccess expects in plugin_data_.
        resp.code = "code";
        resp.openId = "openid";
        return resp;
    }

    /** Takes the one result handed so far and checks it went to this observer for this login. */
    private INTLResult takeOnly(int observerId) {
        // Exactly one entry must be pending, and removing it leaves handed empty for the next take
        // or the next assertTrue(handed.isEmpty()).
        assertEquals(1, handed.size());
        Object[] call = handed.remove(0);
        assertEquals(observerId, call[0]);
        assertEquals("seq", call[2]);
        return (INTLResult) call[1];
    }

    /** Takes the one result handed so far and checks it is an error of this login. */
    private INTLAuthResult takeError(int code, int thirdCode) {
        // Errors go to observer 101 as INTLAuthResult. For example, takeError(2, ERR_USER_CANCEL)
        // checks ret_code_ 2, third_code_ equal to WeChat's errCode, channel "WeChat" and
        // channelid 1.
        INTLAuthResult result = (INTLAuthResult) takeOnly(101);
        assertEquals(code, result.ret_code_);
        assertEquals(thirdCode, result.third_code_);
        assertEquals("WeChat", result.channel_);
        assertEquals(1, result.channelid_);
        return result;
    }

    /** Takes the one result handed so far and checks it is a success of this login. */
    private JSONObject takeSuccess(String openId) throws Exception {
        // Successes go to observer 106 as INTLAuthPluginResult. plugin_data_ must parse as JSON
        // holding the code and app_id, and that JSON is returned so callers can check flags such
        // as reauthorizeWeChatFriend.
        INTLAuthPluginResult result = (INTLAuthPluginResult) takeOnly(106);
        assertEquals("WeChat", result.channel_);
        assertEquals(1, result.channelid_);
        assertEquals(openId, result.channel_openid_);
        JSONObject data = new JSONObject(result.plugin_data_);
        assertEquals("code", data.getString("code"));
        assertEquals("wx0000000000000000", data.getString("app_id"));
        return data;
    }

    private static byte[] png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A real PNG, which the NATIVE graphics mode lets the page decode. The bytes {1, 2, 3}
        // used elsewhere do not decode.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Hands the QR image to the login and opens the page that it starts. */
    private static WeChatQRCodeActivity showQrPage(WeChatAuth auth, byte[] image) {
        auth.onAuthGotQrcode("", image);
        // The started intent is consumed here and used to build the page, so the page gets the
        // extras WeChatAuth put in it.
        Intent page = nextStartedActivity();
        assertEquals(WeChatQRCodeActivity.class.getName(), page.getComponent().getClassName());
        return Robolectric.buildActivity(WeChatQRCodeActivity.class, page).setup().get();
    }

    @Test
    public void logoutReports107ToObserver105() {
        INTLBaseParams params = new INTLBaseParams();
        params.seq_id_ = "seq";
        new WeChatAuth("seq").logout(params);
        INTLResult result = takeOnly(105);
        assertEquals(107, result.method_id_);
        assertEquals(0, result.ret_code_);
    }

    @Test
    public void hostConfigGivesTimeoutAndTokenRefresh() {
        WeChatAuth auth = new WeChatAuth("seq");
        assertEquals(120, auth.getAuthOverTime());
        assertFalse(auth.isAutoRefreshTokenEnabled("seq"));
    }

    @Test
    public void appLoginSendsScopeAndReportsWeChatsCode() throws Exception {
        installWeChat();
        login(1, "", "");
        // With no permissions the default scope is sent. With "snsapi_friend" the test expects
        // that scope first, followed by snsapi_userinfo, with no duplicate.
        assertEquals("snsapi_userinfo,snsapi_friend",
                nextStartedActivity().getStringExtra("_wxapi_sendauth_req_scope"));
        answer(authResp(BaseResp.ErrCode.ERR_OK));
        // A plain login's success carries no reauthorizeWeChatFriend key. Method 1301 sets it to
        // true.
        assertFalse(takeSuccess("openid").has("reauthorizeWeChatFriend"));

        login(1, "", "snsapi_friend");
        assertEquals("snsapi_friend,snsapi_userinfo",
                nextStartedActivity().getStringExtra("_wxapi_sendauth_req_scope"));
    }

    @Test
    public void appLoginErrorsMapToCodes() {
        installWeChat();
        // Each pair is {WeChat errCode, expected ret_code_}. takeError also checks that
        // third_code_ equals the errCode.
        int[][] cases = {
            {BaseResp.ErrCode.ERR_USER_CANCEL, 2},
            {BaseResp.ErrCode.ERR_AUTH_DENIED, 26},
            {BaseResp.ErrCode.ERR_SENT_FAILED, 9999},
        };
        for (int[] c : cases) {
            login(1, "", "");
            answer(authResp(c[0]));
            takeError(c[1], c[0]);
        }

        login(1, "", "");
        // A response that is not a SendAuth.Resp is reported as 9999 with third code -1, not with
        // the response's own errCode.
        answer(new SendMessageToWX.Resp());
        takeError(9999, -1);
        // The handler removed itself: a repeated answer reaches nobody.
        answer(authResp(BaseResp.ErrCode.ERR_OK));
        assertTrue(handed.isEmpty());
    }

    @Test
    public void appLoginWithoutWeChatReports15AndSendsNothing() {
        // WeChat is not installed, so 15 is reported with third code 15 and no intent is sent.
        login(1, "", "");
        takeError(15, 15);
        assertNull(nextStartedActivity());
    }

    @Test
    public void reauthorizeWeChatFriendMarksSuccessAndGivesExtendErrors() throws Exception {
        installWeChat();
        // Method 1301 succeeds like a normal login but marks the result. Its failure arrives as an
        // INTLExtendResult naming the extend method, not as an INTLAuthResult.
        login(1301, "", "");
        answer(authResp(BaseResp.ErrCode.ERR_OK));
        assertTrue(takeSuccess("openid").getBoolean("reauthorizeWeChatFriend"));

        login(1301, "", "");
        answer(authResp(BaseResp.ErrCode.ERR_USER_CANCEL));
        INTLExtendResult result = (INTLExtendResult) handed.get(0)[1];
        assertEquals(1301, result.method_id_);
        assertEquals(2, result.ret_code_);
        assertEquals("WeChat", result.channel_);
        assertEquals("reauthorizeWeChatFriend", result.extend_method_name_);
    }

    @Test
    public void qrLoginWithoutSignatureAsksTheHostForOne() throws Exception {
        // With show_qrcode but no is_got_wxsig, login asks the host for a signature. It passes the
        // params as JSON, with channel_ "WeChat" and extra_json_ unchanged, and the same default
        // scope as an app login.
        String extra = "{\"show_qrcode\":true}";
        login(7, extra, "");
        Object[] request = handed.get(0);
        JSONObject json = new JSONObject((String) request[0]);
        assertEquals("seq", json.getString("seq_id_"));
        assertEquals("WeChat", json.getString("channel_"));
        assertEquals(extra, json.getString("extra_json_"));
        assertEquals(7, json.getInt("method_id_"));
        assertEquals("snsapi_userinfo,snsapi_friend", request[1]);
    }

    @Test
    public void qrLoginWithEmptySignatureReports17() {
        // An empty wx_sig fails at once with 17 and third code 4. The expected message keeps its
        // trailing space.
        login(1, "{\"show_qrcode\":true,\"is_got_wxsig\":true,\"wx_sig\":\"\"}", "");
        assertEquals("network error ", takeError(17, 4).third_msg_);
    }

    @Test
    public void qrPageShowsTheCodeAndClosesWhenTheScanFinishes() throws Exception {
        WeChatAuth auth = login(1, QR + ",\"qrcode_label\":\"Scan it\",\"qrcode_back_name\":\"Close\"}", "");
        auth.onAuthGotQrcode("", png());
        // A rotation recreates the page, which still shows the code and is the one the scan closes.
        WeChatQRCodeActivity page = Robolectric.buildActivity(WeChatQRCodeActivity.class, nextStartedActivity())
                .setup().recreate().get();
        assertNotNull(((ImageView) page.findViewById(R.id.qrCodeImage)).getDrawable());
        assertEquals("Scan it", ((TextView) page.findViewById(R.id.qrCodeText)).getText().toString());
        assertEquals("Close", ((TextView) page.findViewById(R.id.back_text)).getText().toString());

        // Scan success finishes the page that is showing and reports a success with an empty
        // openid, since this path supplies only the code.
        auth.onAuthFinish(OAuthErrCode.WechatAuth_Err_OK, "code");
        assertTrue(page.isFinishing());
        takeSuccess("");
        // The finished login no longer listens for a cancel.
        host.sendBroadcast(new Intent("com.fenvitix.auth.WeChatAuth"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(handed.isEmpty());

        // An empty qrcode_back_name gives "Back", and with no qrcode_label the page shows
        // WeChatAuth.QRCODE_LABEL_TEXT_STRING.
        page = showQrPage(login(1, QR + ",\"qrcode_back_name\":\"\"}", ""), png());
        assertEquals(WeChatAuth.QRCODE_LABEL_TEXT_STRING,
                ((TextView) page.findViewById(R.id.qrCodeText)).getText().toString());
        assertEquals("Back", ((TextView) page.findViewById(R.id.back_text)).getText().toString());
    }

    @Test
    public void qrScanErrorsMapToCodes() {
        // One login takes all four errors, and each error is reported even though an earlier one
        // was already reported. Every code is expected as both ret_code_ and third_code_, for
        // example NetworkErr gives 4 and 4.
        WeChatAuth auth = login(1, QR + "}", "");
        Object[][] cases = {
            {OAuthErrCode.WechatAuth_Err_NetworkErr, 4},
            {OAuthErrCode.WechatAuth_Err_Cancel, 2},
            {OAuthErrCode.WechatAuth_Err_Timeout, 6},
            {OAuthErrCode.WechatAuth_Err_JsonDecodeErr, -1},
        };
        for (Object[] c : cases) {
            auth.onAuthFinish((OAuthErrCode) c[0], null);
            takeError((Integer) c[1], (Integer) c[1]);
        }
    }

    @Test
    public void qrPageCancelsOnceByBackKeyBackTextOrUndecodableImage() {
        // Way 0 presses back, way 1 clicks the back text, and way 2 hands bytes that do not
        // decode, with no user action. All three must end in a single user cancel.
        for (int way = 0; way < 3; way++) {
            WeChatAuth auth = login(1, QR + "}", "");
            WeChatQRCodeActivity page = showQrPage(auth, way == 2 ? new byte[] {1, 2, 3} : png());
            if (way == 0) {
                page.onBackPressed();
            } else if (way == 1) {
                page.findViewById(R.id.back_text).performClick();
            }
            // Runs the work the page queued on the main looper before the page and the result are
            // checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(page.isFinishing());
            assertEquals("User Cancelled", takeError(2, 2).third_msg_);
            // The receiver has unregistered itself: a second cancel reports nothing.
            host.sendBroadcast(new Intent("com.fenvitix.auth.WeChatAuth"));
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(handed.isEmpty());
        }
    }

    @Test
    public void qrImageWithNothingToShowItReports16() {
        WeChatAuth auth = login(1, QR + "}", "");
        // An empty image reports 16 and third code 16.
        auth.onAuthGotQrcode("", new byte[0]);
        takeError(16, 16);

        // With the SDK's activity cleared, even a valid image reports 16 and no page is started.
        INTLSDK.init(null);
        auth.onAuthGotQrcode("", png());
        takeError(16, 16);
        assertNull(nextStartedActivity());
    }
}
