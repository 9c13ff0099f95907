/*
 * Turns each string item into one cell of the system's single-line list layout, with the string as
 * its text. Cells are reused when the grid or list offers one, and only the text is rewritten on
 * each bind.
 */
package com.branoro.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.SystemService;

/**
 * The buttons of the chat's extend panel (picture, camera, location, file ...), one cell per
 * label. The chat screen injects it.
 */
@EBean
public class ExtendButtonAdapter extends MdBaseAdapter<String> {

    @SystemService
    LayoutInflater inflater;
    @RootContext
    Context context;

    @AfterInject
    void afterInject() {
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflating with the parent but without attaching gives the cell layout parameters
            // that fit its container. Its text view is looked up again on every bind, since no
            // holder is kept.
            convertView = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(getItem(position));
        return convertView;
    }
}
