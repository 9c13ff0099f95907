package com.veldevia.chain.rest.result;

import android.view.View;
import android.widget.TextView;

import java.util.HashMap;

/**
 * 供应链应用的待处理数：result 为 1 时成功，data 为 应用标识 -> 待处理数
 */
public class TaskCountResult {

    private int result;
    private Data data;

    public int getResult() {
        return result;
    }

    public Data getData() {
        return data;
    }

    public static class Data extends HashMap<String, Integer> {

        /**
         * Shows the count of the module on the badge ("99+" above 99); no count hides it.
         */
        public void setCountText(TextView tv, String identifier) {
            Integer count = identifier == null ? null : get(identifier);
            if (count != null && count > 0) {
                tv.setText(count > 99 ? "99+" : String.valueOf(count));
                tv.setVisibility(View.VISIBLE);
            } else {
                tv.setVisibility(View.GONE);
            }
        }
    }
}
