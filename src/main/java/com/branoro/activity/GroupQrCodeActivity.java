/*
 * Shows a group's name and a QR code image built from a vCard-style intent that carries that name
 * and the group jid. afterView reads the nickname and then starts loadData on a background thread
 * to build the bitmap. refreshView, on the UI thread, sets the image only when a bitmap was
 * produced.
 */
package com.branoro.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.TextView;

import com.branoro.bean.ApplicationBean;
import com.branoro.common.log.FxLog;
import com.branoro.common.util.VCardUtil;
import com.branoro.connect.R;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

/**
 * @brief 群二维码 - 二维码详情
 */
@EActivity(R.layout.activity_group_qrcode)
public class GroupQrCodeActivity extends MdBaseActivity {

    @Bean
    ApplicationBean applicationBean;

    @Extra
    String jid;

    @ViewById
    TextView name;

    @ViewById
    ImageView qrcode;

    /**
     * Set in afterView before loadData is started, so the background thread reads an
     * already-assigned name.
     */
    private String nameStr;

    @AfterViews
    void afterView() {
        nameStr = property.getNickName(jid);
        name.setText(nameStr);

        // 300 is a requested width that completeWidth turns into the pixel width used for the
        // code.
        loadData(300);
    }

    @Background
    void loadData(int width) {

        Bitmap result = null;
        try {
            // Any exception while building the code is logged, and result stays null.
            int needWidth = VCardUtil.completeWidth(width, getResources());
            //创建用于传递Vcard的Intent对象
            Intent vcardData = VCardUtil.createVcardData(nameStr, null, null, null, null, null, jid);
            //根据封装好对应VCard信息的Intent对象获取对应的二维码图片
            result = VCardUtil.createVcard2DCode(this, vcardData, needWidth);
        } catch (Exception e) {
            FxLog.e(e.getMessage());
        } finally {
            //刷新界面
            refreshView(result);
        }
    }

    @UiThread
    void refreshView(Bitmap bitmap) {
        // A null bitmap leaves the image view showing whatever it already has.
        if (bitmap != null) {
            qrcode.setImageBitmap(bitmap);
        }
    }

}
