/*
 * Binds ServiceMenuInfo entries into the platform's one-line list item, drawing each title in the
 * core black colour.
 */
package com.branoro.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.branoro.model.ServiceMenuInfo;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.SystemService;

/**
 * The entries of a service-number menu's pop-up submenu, one line each with the entry's title.
 */
@EBean
public class ServiceSubMenuAdapter extends MdBaseAdapter<ServiceMenuInfo> {

    @SystemService
    LayoutInflater inflater;
    @RootContext
    Context context;

    private int textColor;

    /**
     * The colour is resolved once, after injection, because the context is not set before then;
     * getView reuses it on every bind.
     */
    @AfterInject
    void afterInject() {
        textColor = context.getResources().getColor(com.branoro.core.R.color.black);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        TextView title = (TextView) convertView.findViewById(android.R.id.text1);
        // Set on every bind because the platform layout takes its text colour from the theme.
        title.setTextColor(textColor);
        ServiceMenuInfo item = getItem(position);
        // A null item gives an empty line, so a recycled row does not keep another entry's title.
        title.setText(item == null ? "" : item.getTile());
        return convertView;
    }
}
