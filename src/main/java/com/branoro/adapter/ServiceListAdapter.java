/*
 * Binds each ServiceSubscribeInfo row of a service list to an item view showing the service icon,
 * name and summary. ServiceListAdapter_ fills the annotated fields and then calls afterInject.
 * getView reads inflater and applicationBean, so only an instance built through
 * ServiceListAdapter_ can bind rows.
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

/**
 *  服务列表适配器
 *
 */
@EBean
public class ServiceListAdapter extends MdBaseAdapter<ServiceSubscribeInfo> {

    @RootContext
    Context context;

    @SystemService
    LayoutInflater inflater;

    @Bean
    ModuleBean moduleBean;

    @Bean
    ConnectApplicationBean applicationBean;
    /**
     * Empty hook; ServiceListAdapter_ calls it after assigning every injected field.
     */
    @AfterInject
    void afterInject() {
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // A fresh row is inflated and its three child views are looked up once. The holder is kept
        // in the view's tag, so recycled rows skip findViewById.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.view_service_list_item, null);
            holder = new ViewHolder();
            holder.icon_iv = (ImageView) convertView.findViewById(R.id.icon_iv);
            holder.name_tv = (TextView) convertView.findViewById(com.branoro.core.R.id.name_tv);
            holder.summary_tv=(TextView)convertView.findViewById(R.id.summary_tv);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // A null item leaves the recycled view's previous text and icon in place.
        final ServiceSubscribeInfo item = getItem(position);
        if (item != null) {
            holder.name_tv.setText(item.getServiceName());
            holder.summary_tv.setText(item.getSummary());
            // Passes the icon URL and the app icon drawable to applicationBean for the rounded
            // image load.
            applicationBean.loadUrlImageRound(holder.icon_iv,item.getIcon(), com.branoro.style.R.drawable.appicon);
        }
        return convertView;
    }

    /**
     * Caches a row's child views so that binding a recycled row needs no lookups.
     */
    static class ViewHolder {
        ImageView icon_iv;
        TextView name_tv;
        TextView summary_tv;
    }

}
