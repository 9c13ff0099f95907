/*
 * Binds ModuleInfo rows for a chooser list: the module's icon from its download URL, its name, a
 * hidden subtitle, and a checkbox that shows only after setShowCheckBox(true). The checkbox state
 * is worked out again on every bind from the wids list, and the adapter keeps no checked state of
 * its own. Callers therefore set wids and the flag, then call notifyDataSetChanged for the rows to
 * follow.
 */
package com.branoro.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.branoro.bean.ConnectApplicationBean;
import com.branoro.common.config.URL;
import com.branoro.common.util.ScreenUtil;
import com.branoro.connect.R;
import com.branoro.model.ModuleInfo;

import java.util.List;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.SystemService;

/**
 * The modules of a category in the module chooser: icon and name, and in choose mode a checkbox,
 * checked for the modules (by identifier) chosen before.
 */
@EBean
public class ModuleChooserListAdapter extends MdBaseAdapter<ModuleInfo> {

    @SystemService
    LayoutInflater inflater;
    @RootContext
    Context context;
    @Bean
    ConnectApplicationBean applicationBean;

    /**
     * Read on each getView call. It is false by default, so the checkbox stays hidden until the
     * flag is set.
     */
    private boolean isShowCheckBox;
    /**
     * Identifiers of the modules to show as checked. Null leaves every row unchecked.
     */
    private List<String> wids;

    public void setShowCheckBox(boolean isShowCheckBox) {
        this.isShowCheckBox = isShowCheckBox;
    }

    public void setWids(List<String> wids) {
        this.wids = wids;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Only a new row looks up its child views; a recycled row gets them back from the
        // ViewHolder kept in its tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.view_contact_chooser_list_item, null);
            holder = new ViewHolder();
            holder.name_tv = (TextView) convertView.findViewById(com.branoro.core.R.id.name_tv);
            holder.subtitle_tv = (TextView) convertView.findViewById(R.id.subtitle_tv);
            holder.icon_iv = (ImageView) convertView.findViewById(R.id.icon_iv);
            holder.checkbox = (CheckBox) convertView.findViewById(com.branoro.core.R.id.checkbox);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        ModuleInfo item = getItem(position);
        // A null item sets nothing, so a recycled row keeps the icon, name and checkbox it showed
        // before.
        if (item != null) {
            // The last argument is 10 dp converted by ScreenUtil.dip2px into pixels for this
            // screen.
            applicationBean.loadUrlImage(holder.icon_iv, URL.getDownloadUrl(item.getIcon()),
                    com.branoro.style.R.drawable.appicon, ScreenUtil.dip2px(context, 10));
            holder.name_tv.setText(item.getName());
            holder.subtitle_tv.setVisibility(View.GONE);
            holder.checkbox.setVisibility(isShowCheckBox ? View.VISIBLE : View.GONE);
            // Modules are matched by identifier, not by object. With wids ["a", "b"], a row whose
            // identifier is "b" is checked and one with "c" is not.
            holder.checkbox.setChecked(wids != null && wids.contains(item.getIdentifier()));
        }
        return convertView;
    }

    static class ViewHolder {
        TextView name_tv;
        TextView subtitle_tv;
        ImageView icon_iv;
        CheckBox checkbox;
    }
}
