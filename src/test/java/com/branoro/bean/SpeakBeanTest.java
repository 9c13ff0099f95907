package com.branoro.bean;

import android.widget.EditText;

import com.branoro.activity.ContactSearchActivity_;
import com.branoro.activity.MainActivity_;
import com.branoro.connect.R;
import com.iflytek.cloud.SpeechError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.concurrent.Callable;

import testhost.AndroidHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Speech input (SpeakBean) from the contacts tab's voice search: the search screen opens in voice
 * mode, the dictation engine gets the user's speech settings (Mandarin, the silence limits), the
 * field is emptied for the result, and the refusing speech service's errors (the engine's and the
 * dictation's) are shown.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeakBeanTest {

    @Test
    public void voiceSearchWithRefusingService() throws Exception {
        final AndroidHost host = AndroidHost.start();
        MainActivity_ main = Im.signIn(host, "alice", "alice123");
        main.findViewById(R.id.contact_rbtn).performClick();
        host.settle(800);
        main.findViewById(R.id.container_contact).findViewById(R.id.search_iv).performClick();
        ContactSearchActivity_ search = host.waitForScreen(ContactSearchActivity_.class, 5000);
        assertTrue(host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.showedToast("语音服务不可用(错误码:" + SpeechError.ERROR_COMPONENT_NOT_INSTALLED + ")");
            }
        }, 5000));
        assertTrue(ShadowToast.showedToast("Speech recognition failed (error " + SpeechError.ERROR_COMPONENT_NOT_INSTALLED + ")."));
        Object recognizer = ReflectionHelpers.getField(SpeakBean_.getInstance_(host.app()), "mIat");
        Map<String, String> params = ReflectionHelpers.getField(recognizer, "mParams");
        assertEquals("zh_cn", params.get("language"));
        assertEquals("mandarin", params.get("accent"));
        assertEquals("4000", params.get("vad_bos"));
        assertEquals("1000", params.get("vad_eos"));
        EditText field = (EditText) search.findViewById(com.branoro.core.R.id.search);
        assertEquals("", field.getText().toString());
    }
}
