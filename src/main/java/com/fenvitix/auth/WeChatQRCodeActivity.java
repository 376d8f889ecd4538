/*
 * Shows the diff-dev login QR code on a full-screen page and reports the user leaving it back to
 * WeChatAuth by broadcast. onCreate takes the image bytes from WeChatAuth's static handoff field,
 * or from its own saved state after recreation, reads the label texts from Intent extras,
 * registers itself as the SDK's current activity and decodes the image. The back key, a tap on the
 * back text and a failed decode all broadcast the action that WeChatAuth's cancel receiver listens
 * for, while a finished scan is closed from WeChatAuth.onAuthFinish.
 */
package com.fenvitix.auth;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.fenvitix.api.INTLSDK;
import com.fenvitix.foundation.INTLLog;
import com.fenvitix.wechat.R;

public class WeChatQRCodeActivity extends AppCompatActivity {

    private ImageView qrCodeImageView;
    private TextView qrCodeLabel;
    private byte[] qrCodeBuffer;

    /**
     * Lets the layout extend into the display cutout on Android P and later, then hides the status
     * and navigation bars with sticky immersive flags, or with the window fullscreen flag on older
     * versions.
     */
    private void adaptSpecialFullScreen() {
        int version = Build.VERSION.SDK_INT;

        // 默认设置非全面屏也占满整个刘海屏
        if (version >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }

        // sticky immersive full screen, hiding status and navigation bars
        if (version >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
            );

        } else {
            //这个参数是老版本使用隐藏系统栏
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

    }

    @Override
    public void onBackPressed() {
        INTLLog.i("WeChatQRCodeActivity onBackPressed");
        // The broadcast goes out before the page closes, so WeChatAuth stops the QR session and
        // reports a cancel.
        sendBroadcast(new Intent("com.fenvitix.auth.WeChatAuth"));
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wechat_qrcode);
        INTLLog.i("WeChatQRCodeActivity onCreate");
        adaptSpecialFullScreen();
        // Registering as the current activity lets WeChatAuth.onAuthFinish find and finish this
        // page; onDestroy clears it again.
        INTLSDK.setActivityCur(this);

        qrCodeImageView = findViewById(R.id.qrCodeImage);
        qrCodeLabel = findViewById(R.id.qrCodeText);

        Bundle bundle = getIntent().getExtras();

        // The static buffer is a one-shot handoff: it is copied, then cleared so the image is not
        // kept. A recreated page takes its copy back from the saved state.
        byte[] buffer = savedInstanceState != null ? savedInstanceState.getByteArray("qrCodeBuffer")
                : WeChatAuth.qrBitmapBuffer.clone();
        WeChatAuth.qrBitmapBuffer = null;
        qrCodeBuffer = buffer;

        String qrLabelText = bundle.getString("descString", "");
        // Missing extras fall back to "Back"; an empty back text leaves whatever text the layout
        // already has.
        String backText = bundle.getString("backString", "Back");
        final TextView backTextView = findViewById(R.id.back_text);
        if (!backText.isEmpty()) {
            backTextView.setText(backText);
        }
        backTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendBroadcast(new Intent("com.fenvitix.auth.WeChatAuth"));
                WeChatQRCodeActivity.this.finish();
            }
        });

        Bitmap bitmap = null;
        try {
            // A decode exception is caught and leaves bitmap null, which is handled below like an
            // undecodable image.
            bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length, new BitmapFactory.Options());
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (bitmap == null) {
            INTLLog.i(" onAuthGotQrcode bitmap is null");
            sendBroadcast(new Intent("com.fenvitix.auth.WeChatAuth"));
            finish();
            return;
        }
        qrCodeImageView.setImageBitmap(bitmap);
        qrCodeLabel.setText(qrLabelText);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Kept in the saved state because the static handoff field is already cleared and can't
        // provide the image again after recreation.
        outState.putByteArray("qrCodeBuffer", qrCodeBuffer);
    }

    @Override
    protected void onDestroy() {
        INTLLog.i("onDestroy start");
        super.onDestroy();
        INTLSDK.setActivityCur(null);
    }
}
