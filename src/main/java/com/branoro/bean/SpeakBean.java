/*
 * Runs voice dictation through the iFlytek SpeechRecognizer and its RecognizerDialog, typing the
 * recognised words into an EditText. start builds the recognizer and dialog lazily, clears the
 * field, applies engine, language and end-point settings from RyConfigBean, and shows the dialog.
 * The dialog's listener appends each non-empty result to the field and passes it to an optional
 * callback. Dictation runs only when the application's pack type is CONNECT, and destroy cancels
 * both objects so the next start builds new ones.
 */
package com.branoro.bean;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.EditText;

import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.ui.RecognizerDialog;
import com.iflytek.cloud.ui.RecognizerDialogListener;
import com.branoro.ConnectApplication_;
import com.branoro.common.config.URL;
import com.branoro.core.R;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

@EBean(scope = EBean.Scope.Singleton)
public class SpeakBean extends BaseBean {
    // 语音听写对象
    private SpeechRecognizer mIat;
    // 语音听写UI
    private RecognizerDialog iatDialog;
    @Bean
    RyConfigBean configBean;
    @Bean
    ConnectApplicationBean applicationBean;
    private CallBack callBack;
    private EditText editText;

    @Override
    @AfterInject
    protected void afterInject() {
        super.afterInject();
    }

    public void start(Activity activity, EditText editText) {
        // Each call clears the callback first; the three-argument start sets it again only after
        // this call returns.
        this.callBack = null;
        switch (ConnectApplication_.getInstance().getPackType()) {
            case CONNECT:
                // For other pack types, or a null activity or field, nothing is shown.
                if (activity == null || editText == null)
                    return;

                init(activity);

                this.editText = editText;

                // Clearing the field keeps results from a new run from joining text left by an
                // earlier one.
                editText.setText(null);

                setSpeakParams();

                iatDialog.setListener(recognizerDialogListener);
                iatDialog.show();
                break;
            default:
                break;
        }
    }

    private void init(Activity activity) {
        if (mIat == null)
            mIat = SpeechRecognizer.createRecognizer(activity, mInitListener);
        if (iatDialog == null)
            iatDialog = new RecognizerDialog(activity, mInitListener);
    }

    public void start(Activity activity, EditText editText, CallBack callBack) {
        if (editText == null)
            return;

        // The callback applies to this run only; a later two-argument call clears it.
        this.editText = editText;

        start(activity, editText);
        this.callBack = callBack;
    }

    public void destroy() {
        destroyIat();
        destroyDialog();
    }

    private void destroyIat() {
        if (mIat != null) {
            mIat.cancel();
            mIat.destroy();
            mIat = null;
        }
    }

    private void destroyDialog() {
        if (iatDialog != null) {
            iatDialog.cancel();
            iatDialog = null;
        }
    }

    protected void setSpeakParams() {
        // 清空参数
        mIat.setParameter("params", null);
        // 设置听写引擎
        mIat.setParameter("engine_type", "cloud");
        // 设置返回结果格式
        mIat.setParameter("result_type", "json");
        //设置语言
        String lag = configBean.getConfiguration().getString("iat_language_preference");
        // The value en_us selects English with no accent; any other value selects Chinese and is
        // passed on as the accent.
        if (lag.equals("en_us")) {
            // 设置语言
            mIat.setParameter("language", "en_us");
        } else {
            // 设置语言
            mIat.setParameter("language", "zh_cn");
            // 设置语言区域
            mIat.setParameter("accent", lag);
        }
        // 设置语音前端点:静音超时时间，即用户多长时间不说话则当做超时处理
        mIat.setParameter("vad_bos", configBean.getConfiguration().getString("iat_vadbos_preference"));
        // 设置语音后端点:后端点静音检测时间，即用户停止说话多长时间内即认为不再输入， 自动停止录音
        mIat.setParameter("vad_eos", configBean.getConfiguration().getString("iat_vadeos_preference"));
        // 设置标点符号,设置为"0"返回结果无标点,设置为"1"返回结果有标点
        mIat.setParameter("asr_ptt", "0");
        // 设置音频保存路径
        mIat.setParameter("asr_audio_path", URL.DOWNLOAD_FILES_PATH + "/iflytek/wavaudio.pcm");
    }

    /**
     * 听写监听器。
     */
    private RecognizerDialogListener recognizerDialogListener = new RecognizerDialogListener() {

        @Override
        public void onResult(RecognizerResult results, boolean isLast) {
            // Each non-empty piece is appended at the end of the field, and the cursor is moved
            // after it.
            String text = parseIatResult(results.getResultString());

            if (!TextUtils.isEmpty(text)) {
                editText.append(text);
                editText.setSelection(editText.length());

                // The recognizer is told to stop listening after the first non-empty piece.
                mIat.stopListening();

                if (callBack != null) {
                    callBack.onResult(text);
                }
            }
        }

        @Override
        public void onError(SpeechError error) {
            // Errors are only shown as a toast; the field and the callback are left as they are.
            applicationBean.showToast(error.getPlainDescription(true));
        }

    };

    /**
     * 解析听写json
     */
    protected String parseIatResult(String json) {
        // Joins the first candidate word of each ws entry; for
        // {"ws":[{"cw":[{"w":"ab"}]},{"cw":[{"w":"c"}]}]} it returns abc. A parse error stops the
        // loop and returns whatever was joined before it, possibly an empty string.
        StringBuffer ret = new StringBuffer();
        try {
            JSONTokener tokener = new JSONTokener(json);
            JSONObject joResult = new JSONObject(tokener);

            JSONArray words = joResult.getJSONArray("ws");
            for (int i = 0; i < words.length(); i++) {
                // 转写结果词，默认使用第一个结果
                JSONArray items = words.getJSONObject(i).getJSONArray("cw");
                JSONObject obj = items.getJSONObject(0);
                ret.append(obj.getString("w"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret.toString();
    }

    /**
     * 初始化监听器。
     */
    private InitListener mInitListener = new InitListener() {

        @Override
        public void onInit(int code) {
            // Non-zero init codes are shown in a toast built from the error-code string resource.
            if (code != 0) {
                applicationBean.showToast(String.format(context.getString(R.string.iflytek_error_code_msg), String.valueOf(code)));
            }
        }
    };


    public interface CallBack {
        public void onResult(String result);
    }

}
