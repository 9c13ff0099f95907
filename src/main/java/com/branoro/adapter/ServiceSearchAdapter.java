/*
 * Shows ServiceSubscribeInfo items as rows with a service name, a summary and a rounded icon. Each
 * inflated row is reused through a ViewHolder stored in its tag. Fields are filled by
 * AndroidAnnotations before the adapter is used.
 */
package com.branoro.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.branoro.bean.ConnectApplicationBean;
import com.branoro.bean.ModuleBean;
import com.branoro.connect.R;
import com.branoro.model.ServiceSubscribeInfo;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.SystemService;

@EBean
public class ServiceSearchAdapter extends MdBaseAdapter<ServiceSubscribeInfo> {
    @SystemService
    LayoutInflater inflater;
    @RootContext
    Context context;
    @Bean
    ConnectApplicationBean applicationBean;
    @Bean
    ModuleBean moduleBean;

    @AfterInject
    void afterInject() {
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.view_service_list_item, null);

            holder = new ViewHolder();
            holder.icon_iv = (ImageView) convertView.findViewById(R.id.icon_iv);
            // name_tv comes from the core module's resource ids, while the other two ids come from
            // this module's.
            holder.name_tv = (TextView) convertView.findViewById(com.branoro.core.R.id.name_tv);
            holder.summary_tv = (TextView) convertView.findViewById(R.id.summary_tv);
            convertView.setTag(holder);
        } else {
            // A recycled row already carries its holder, so no view lookups are repeated.
            holder = (ViewHolder) convertView.getTag();
        }

        final ServiceSubscribeInfo item = getItem(position);
        if (item != null) {
            holder.name_tv.setText(item.getServiceName());
            holder.summary_tv.setText(item.getSummary());
            // The app icon drawable is passed along with the icon URL for the rounded load.
            applicationBean.loadUrlImageRound(holder.icon_iv, item.getIcon(),com.branoro.style.R.drawable.appicon);
        }

        return convertView;
    }

    static class ViewHolder {
        ImageView icon_iv;
        TextView name_tv;
        TextView summary_tv;
    }
}
