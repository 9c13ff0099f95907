package com.lannonix.unicorn.tools;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import java.nio.charset.Charset;

/**
 * Android工具
 */
public class AndroidUtils {

    /**
     * Builds the XMPP resource from the configured base and the CRC16 of the device id, for
     * example "android" + "_" + "3f2a". After a resource conflict the current time joins the
     * device id, so the next login gets a resource of its own.
     */
    public static String getResourceWithCRC16DeviceId(Context context, String resource, boolean conflict) {
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = android.os.Build.SERIAL;
        }
        if (conflict) {
            deviceId = deviceId + System.currentTimeMillis();
        }
        String base = TextUtils.isEmpty(resource) ? "android" : resource;
        return String.format("%s_%04x", base, crc16(String.valueOf(deviceId).getBytes(Charset.forName("UTF-8"))));
    }

    /**
     * CRC-16/CCITT-FALSE (polynomial 0x1021, initial value 0xFFFF).
     */
    static int crc16(byte[] bytes) {
        int crc = 0xFFFF;
        for (byte b : bytes) {
            crc ^= (b & 0xff) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
                crc &= 0xFFFF;
            }
        }
        return crc;
    }

    /**
     * @param x
     *            x in the view's window (an activity's touch event)
     * @param y
     *            y in the view's window
     */
    public static boolean pointInView(float x, float y, View view) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        return x >= location[0] && y >= location[1] && x < location[0] + view.getWidth()
                && y < location[1] + view.getHeight();
    }

    /**
     * @return the trimmed text of the edit box
     */
    public static String getEditText(EditText editText) {
        return editText.getText() == null ? "" : editText.getText().toString().trim();
    }
}
