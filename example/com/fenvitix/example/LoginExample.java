/*
 * Runs one WeChat login under Robolectric and prints every result and signature request the
 * plug-in hands back. It starts INTLSDK with a built activity and sets IT.observer before calling
 * login, since results reach the host only through that static observer. It then pumps the main
 * looper for a while, logs out, and prints the configured timeout and token-refresh flag. The
 * login is built from system properties, and each property falls back to a default when absent.
 */
package com.fenvitix.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.fenvitix.api.INTLBaseParams;
import com.fenvitix.api.INTLResult;
import com.fenvitix.api.INTLSDK;
import com.fenvitix.auth.WeChatAuth;
import com.fenvitix.tools.IT;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Does the host's part for one WeChat login under Robolectric, with the permissions, extra_json
 * and method id given as -Dpermissions, -Dextra and -Dmethod (see the README), and prints every
 * result the plug-in hands back.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginExample {
    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        INTLSDK.init(activity);
        IT.observer = new IT.Observer() {
            @Override
            public void onPluginRetCallback(int observerId, INTLResult result, String seqId) {
                System.out.println("observer " + observerId + " [" + seqId + "]: " + describe(result));
            }

            @Override
            public void onWXSignatureRequest(String paramsJson, String scope) {
                System.out.println("WeChat signature requested: " + paramsJson + ", scope " + scope);
            }
        };

        INTLBaseParams params = new INTLBaseParams();
        params.seq_id_ = "example-1";
        // Integer.getInteger gives 0 when -Dmethod is missing or is not a number.
        params.method_id_ = Integer.getInteger("method", 0);
        params.channel_ = "WeChat";
        params.extra_json_ = System.getProperty("extra", "");
        WeChatAuth auth = new WeChatAuth(params.seq_id_);
        auth.login(params, System.getProperty("permissions", ""));
        // Asynchronous answers, such as WeChat's QR request, arrive on the main looper.
        for (int i = 0; i < 30; i++) {
            // Thirty rounds of 100 ms give background work about three seconds. Each idle() runs
            // only what is queued at that moment, so anything posted after the last round is never
            // run.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // Logout comes after the pumping, so its result prints after the login's results.
        auth.logout(params);
        System.out.println("getAuthOverTime: " + auth.getAuthOverTime());
        System.out.println("isAutoRefreshTokenEnabled: " + auth.isAutoRefreshTokenEnabled(params.seq_id_));
    }

    /**
     * Builds the class's simple name followed by name=value for each public field, inherited ones
     * included. The order of the fields is whatever getFields returns.
     */
    private static String describe(INTLResult result) {
        StringBuilder text = new StringBuilder(result.getClass().getSimpleName());
        for (Field field : result.getClass().getFields()) {
            try {
                text.append(' ').append(field.getName()).append('=').append(field.get(result));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return text.toString();
    }
}
