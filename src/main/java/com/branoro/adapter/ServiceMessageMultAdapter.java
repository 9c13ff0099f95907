/*
 * Binds a list of ServiceRichTextInfo items to rows that use two layouts. Position 0 gets a title
 * layout with a wide image whose height is half the display width, and every later position gets a
 * list layout with a small image. Both layouts are read through one ViewHolder kept in the row's
 * tag. All images load through the injected ConnectApplicationBean, which is given a shared,
 * optional loading listener. afterInject must run after the Context is injected, because it reads
 * the display width from it.
 */
package com.branoro.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.branoro.ConnectApplication;
import com.branoro.bean.ConnectApplicationBean;
import com.branoro.common.util.ScreenUtil;
import com.branoro.connect.R;
import com.branoro.model.ServiceRichTextInfo;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.SystemService;

@EBean
public class ServiceMessageMultAdapter extends MdBaseAdapter<ServiceRichTextInfo> {
    @App
    ConnectApplication application;
    @RootContext
    Context context;
    @SystemService
    LayoutInflater inflater;
    @Bean
    ConnectApplicationBean applicationBean;

    /**
     * Item类型判断常量
     */
    public static final int LAYOUT_TYPE_HEAD = 0;
    /**
     * These values double as the view-type ids returned by getItemViewType, so they must stay
     * within 0 to getViewTypeCount() minus one.
     */
    public static final int LAYOUT_TYPE_ITEM = 1;

    /**
     * 新闻大标题文章图片高度
     */
    int imageHeight;

    /**
     * 委托接口
     */
    private ImageLoadingListener imageListener;

    /**
     * 委托类
     *
     * @param imageListener
     */
    public void setImageListener(ImageLoadingListener imageListener) {
        // The listener is passed unchanged to every later image load, so it only affects rows
        // bound after this call.
        this.imageListener = imageListener;
    }

    /**
     * @AfterInject修饰的方法会在依赖注入完成后自动运行。
     */
    @AfterInject
    void afterInject() {
        // For a display 1080 pixels wide this gives 540, which getView applies as the header image
        // height.
        imageHeight = ScreenUtil.getDisplayWidth(context) / 2;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Only the first row is the header, so a recycled header view is never handed to an
        // ordinary row.
        return position == 0 ? LAYOUT_TYPE_HEAD : LAYOUT_TYPE_ITEM;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        final int viewType = getItemViewType(position);
        if (convertView == null) {
            holder = new ViewHolder();
            switch (viewType) {
                case LAYOUT_TYPE_HEAD:
                    convertView = inflater.inflate(R.layout.view_service_chat_mult_title_item, null);
                    break;
                case LAYOUT_TYPE_ITEM:
                    convertView = inflater.inflate(R.layout.view_service_chat_mult_list_item, null);
                    break;
            }
            // Both layouts must provide these two ids, because the lookup is shared across view
            // types.
            holder.mult_face_iv = (ImageView) convertView.findViewById(R.id.mult_face_iv);
            holder.mult_title_tv = (TextView) convertView.findViewById(R.id.mult_title_tv);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ServiceRichTextInfo item = getItem(position);

        if (item != null) {
            switch (viewType) {
                case LAYOUT_TYPE_HEAD:
                    // Layout params are set on each bind, so the header image spans the row width
                    // at the fixed imageHeight.
                    holder.mult_face_iv.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, imageHeight));
                    applicationBean.loadUrlImage(holder.mult_face_iv, item.getThumb_b(), com.branoro.core.R.drawable.ic_picture,imageListener);
                    break;
                case LAYOUT_TYPE_ITEM:
                    applicationBean.loadUrlImage(holder.mult_face_iv, item.getThumb_s(), com.branoro.core.R.drawable.ic_picture,imageListener);
                    break;
            }
            holder.mult_title_tv.setText(item.getTitle());
        }

        return convertView;
    }

    static class ViewHolder {
        ImageView mult_face_iv;//面板
        TextView mult_title_tv;//标题
    }
}
