/*
 * Shows one row per module identifier string. Each row has the shared app icon, the identifier as
 * subtitle and, as title, the name of the module the module table returns for that identifier.
 * Rows are reused through a ViewHolder kept in the view's tag. The item list is filled through
 * MdBaseAdapter's data methods, and callers then call notifyDataSetChanged.
 */
package com.branoro.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.branoro.bean.ModuleBean;
import com.branoro.common.log.FxLog;
import com.branoro.connect.R;
import com.branoro.database.ModuleDao;
import com.branoro.model.ModuleInfo;

import java.sql.SQLException;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.SystemService;

/**
 * The module identifiers of the debug lists (local H5 folders, installed plugin APKs): each row
 * names the identifier, with the module's name when the module table knows it.
 */
@EBean
public class DebugListAdapter extends MdBaseAdapter<String> {

    @SystemService
    LayoutInflater inflater;
    @Bean
    ModuleBean moduleBean;
    @Bean
    ModuleDao moduleDao;
    @RootContext
    Context context;

    private int iconRes;

    @AfterInject
    void afterInject() {
        // Every row shows this same icon, whatever its module.
        iconRes = com.branoro.style.R.drawable.appicon;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.view_contact_chooser_list_item, null);
            holder = new ViewHolder();
            holder.name_tv = (TextView) convertView.findViewById(com.branoro.core.R.id.name_tv);
            holder.subtitle_tv = (TextView) convertView.findViewById(R.id.subtitle_tv);
            holder.icon_iv = (ImageView) convertView.findViewById(R.id.icon_iv);
            CheckBox checkBox = (CheckBox) convertView.findViewById(com.branoro.core.R.id.checkbox);
            // Hidden once when the row is made. The holder keeps no checkbox, so a reused row
            // simply keeps it gone.
            checkBox.setVisibility(View.GONE);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        String identifier = getItem(position);
        ModuleInfo module = null;
        try {
            // The table is queried each time a row is bound. A failed query is logged and leaves
            // module null, so the row falls back to the identifier.
            module = moduleDao.queryForIdentifier(identifier);
        } catch (SQLException e) {
            FxLog.e(e.getMessage());
        }
        holder.icon_iv.setImageResource(iconRes);
        // For an identifier the module table lacks, the title and the subtitle both show the
        // identifier.
        holder.name_tv.setText(module != null ? module.getName() : identifier);
        holder.subtitle_tv.setText(identifier);
        return convertView;
    }

    /**
     * Caches the row's child views in its tag, so findViewById runs only when a row is inflated.
     */
    static class ViewHolder {
        TextView name_tv;
        TextView subtitle_tv;
        ImageView icon_iv;
    }
}
