/*
 * Arranges four head image slots in two rows inside a given view into one combined avatar,
 * choosing which rows and slots show from the number of image URLs passed. Two URLs fill the top
 * row, three put one in the top row and two in the bottom row, and four or more fill all four
 * slots. After the layout is set, URLs are handed in list order to the chosen slots, and the
 * application bean does the actual image loading.
 */
package com.branoro.tool;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.branoro.bean.ConnectApplicationBean;
import com.branoro.bean.ConnectApplicationBean_;
import com.branoro.common.util.ScreenUtil;
import com.branoro.connect.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 多人组合头像加载工具类
 */
public class MultiHeadUitl {

    /**
     * Callers pass at least two URLs; with zero or one, no branch fills the visibility arrays that
     * are read below.
     */
    public static void loadHeadImage(Context context, View view, List<String> userImages) {
        int imageCout = userImages.size();
        List<ImageView> imageList = new ArrayList<>(imageCout);
        int[] viewVisibility = null;
        int[] imageViewVisibility = null;
        LinearLayout top = (LinearLayout) view.findViewById(R.id.multi_top);
        LinearLayout buttom = (LinearLayout) view.findViewById(R.id.multi_buttom);
        ImageView h1 = (ImageView) view.findViewById(R.id.multi_head1);
        ImageView h2 = (ImageView) view.findViewById(R.id.multi_head2);
        ImageView h3 = (ImageView) view.findViewById(R.id.multi_head3);
        ImageView h4 = (ImageView) view.findViewById(R.id.multi_head4);
        if (imageCout == 2) {
            // Top padding is set in every branch so a value from an earlier call on the same view
            // is not carried over. Here it is 10dp, and 0 in the other branches.
            top.setPadding(0, ScreenUtil.dip2px(context, 10.0F), 0, 0);
            imageList.add(h1);
            imageList.add(h2);
            viewVisibility = new int[]{View.VISIBLE, View.GONE};
            imageViewVisibility = new int[]{View.VISIBLE, View.VISIBLE, View.GONE, View.GONE};
        } else if (imageCout == 3) {
            top.setPadding(0, 0, 0, 0);
            imageList.add(h1);
            // With three URLs, slot h2 is skipped, so URL 0 goes to h1 and URLs 1 and 2 go to h3
            // and h4.
            imageList.add(h3);
            imageList.add(h4);
            viewVisibility = new int[]{View.VISIBLE, View.VISIBLE};
            imageViewVisibility = new int[]{View.VISIBLE, View.GONE, View.VISIBLE, View.VISIBLE};
        } else if (imageCout >= 4) {
            top.setVisibility(View.VISIBLE);
            buttom.setVisibility(View.VISIBLE);
            top.setPadding(0, 0, 0, 0);
            // Only four slots exist, so with more than four URLs only the first four are shown.
            imageList.add(h1);
            imageList.add(h2);
            imageList.add(h3);
            imageList.add(h4);
            viewVisibility = new int[]{View.VISIBLE, View.VISIBLE};
            imageViewVisibility = new int[]{View.VISIBLE, View.VISIBLE, View.VISIBLE, View.VISIBLE};
        }
        // viewVisibility is ordered {top row, bottom row} and imageViewVisibility is ordered {h1,
        // h2, h3, h4}.
        top.setVisibility(viewVisibility[0]);
        buttom.setVisibility(viewVisibility[1]);

        h1.setVisibility(imageViewVisibility[0]);
        h2.setVisibility(imageViewVisibility[1]);
        h3.setVisibility(imageViewVisibility[2]);
        h4.setVisibility(imageViewVisibility[3]);
        ConnectApplicationBean applicationBean = ConnectApplicationBean_.getInstance_(context);
        // Index i pairs each chosen slot with the URL at the same position, so the order that
        // imageList was filled in decides which face goes where.
        for (int i = 0; i < imageList.size(); i++) {
            ImageView img = imageList.get(i);
            if (img != null) {
                String headurl = userImages.get(i);
                applicationBean.loadHeadImage(img, headurl, true);
            }
        }
    }
}
