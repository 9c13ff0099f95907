/*
 * List adapter for the payment-provider rows of the recharge screen. After injection, createDate
 * reads labels and numeric codes from settingBean and fills two parallel lists: typeList for
 * drawing rows and modeTypeList for the matching PayModeType, so one position indexes both. The
 * caller stores a tapped position with setSelection and reads the chosen provider back with
 * getPayModeType. getView marks the row at that position as selected.
 */
package com.branoro.wallet.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.branoro.bean.ConnectApplicationBean;
import com.branoro.connect.R;
import com.branoro.wallet.bean.SettingBean;
import com.branoro.wallet.type.PayModeType;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.SystemService;

@EBean
public class ThirdPartyPayTypeAdapter extends BaseAdapter {
    @RootContext
    Context context;

    @Bean
    SettingBean settingBean;
    @Bean
    ConnectApplicationBean applicationBean;

    private List<TypeInfo> typeList;
    private List<PayModeType> modeTypeList;
    @SystemService
    LayoutInflater inflater;
    PayModeType mPayModeType;
    private int selection;

    public ThirdPartyPayTypeAdapter() {
        typeList = new ArrayList<>();
        modeTypeList = new ArrayList<>();
	//默认选择第一个
        mPayModeType = PayModeType.ALIPAY;
        // Position 0 stays selected until setSelection is called, so the first configured mode is
        // the default, whichever provider that is.
        selection = 0;
    }

    @AfterInject
    void afterInject() {
        typeList.clear();
        createDate();
    }

    /**
     * Code i from getPayModeNumber takes label src[i], so src needs at least as many entries as
     * there are codes. Code 0 adds Alipay, code 1 adds WeChat and any other code is skipped; for
     * codes [1, 5, 0] the rows become WeChat with src[0] and Alipay with src[2].
     */
    private void createDate() {
        String[] src = settingBean.getPayMode();
        List<Integer> number = settingBean.getPayModeNumber();
        for (int i = 0; i < number.size(); i++) {
            switch (number.get(i)) {
                case 0:
                    modeTypeList.add(PayModeType.ALIPAY);
                    typeList.add(new TypeInfo(R.drawable.wallet_ic_alipay, src[i]));
                    break;
                case 1:
                    modeTypeList.add(PayModeType.WEIXIN);
                    typeList.add(new TypeInfo(R.drawable.wallet_ic_weixin, src[i]));
                    break;
            }
        }
    }

    @Override
    public int getCount() {
        return typeList.size();
    }

    @Override
    public Object getItem(int position) {
        return typeList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the holder kept in a recycled row's tag and inflates a new row only when none is
        // supplied.
        ViewHold hold;
        if (convertView != null) {
            hold = (ViewHold) convertView.getTag();
        } else {
            convertView = inflater.inflate(R.layout.view_pay_type_item, parent, false);
            hold = new ViewHold();
            hold.typeImg = (ImageView) convertView.findViewById(R.id.type_img);
            hold.typeTitle = (TextView) convertView.findViewById(R.id.type_title);
            hold.typeSelect = (ImageView) convertView.findViewById(R.id.type_select);
            convertView.setTag(hold);
        }
        TypeInfo item = (TypeInfo) getItem(position);
        hold.typeImg.setImageResource(item.imgSrcRes);
        hold.typeTitle.setText(item.title);
        // Both selected states are set on every call because a recycled row may still carry the
        // state of the row it showed before.
        if (selection == position) {
            hold.typeTitle.setSelected(true);
            hold.typeSelect.setSelected(true);
        } else {
            hold.typeTitle.setSelected(false);
            hold.typeSelect.setSelected(false);
        }
        return convertView;
    }

    public void setSelection(int selection) {
        this.selection = selection;
    }

    /**
     * 获取当前支付方式类型
     */
    public PayModeType getPayModeType() {
        // Looks up the mode at the stored selection, which is not range-checked, so an empty
        // modeTypeList or an out-of-range position makes get throw IndexOutOfBoundsException.
        return modeTypeList.get(selection);
    }

    /**
     * 获取指定位置的支付方式类型
     */
    public PayModeType getPayModeType(int selection) {
        return modeTypeList.get(selection);
    }

    private class TypeInfo {
        /**
         * 类型图标
         */
        private int imgSrcRes;
        /**
         * 类型说明
         */
        private String title;


        private TypeInfo(int imgSrcRes, String title) {
            this.imgSrcRes = imgSrcRes;
            this.title = title;
        }

    }

    private class ViewHold {
        /**
         * 支付类型图标
         */
        ImageView typeImg;
        /**
         * 支付类型说明
         */
        TextView typeTitle;
        /**
         * 选中
         */
        ImageView typeSelect;
    }
}
