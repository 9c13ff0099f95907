/*
 * Shows the organization path as ListView rows, one row per level, each labeled with the org title
 * or person name. The last row, the current level, is blue with the left marker shown; the others
 * are gray with the marker hidden. Items and their count come from MdBaseAdapter through getItem
 * and getCount.
 */
package com.branoro.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.branoro.connect.R;
import com.branoro.model.SupplierOrgInfo;
import com.branoro.model.SupplierUserInfo;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.SystemService;

@EBean
public class SupplierOrgTitleIndexAdapter extends MdBaseAdapter<Object> {

    @RootContext
    Context context;
    @SystemService
    LayoutInflater inflater;
    @AfterInject
    void afterInject() {
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vh;
        if (convertView == null) {
            vh = new ViewHolder();
            // Passing the parent with attachToRoot false keeps the root's XML layout parameters
            // without adding the row to the list.
            convertView = inflater.inflate(R.layout.view_organization_index_title_list_item, parent, false);
            vh.title = (TextView) convertView.findViewById(com.branoro.core.R.id.title);
            vh.left = convertView.findViewById(com.branoro.core.R.id.left);
            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }

        Object info = this.getItem(position);
        // A null item leaves the reused row unchanged; an empty name or an item of another class
        // shows a fixed core string resource instead.
        if (info != null) {
            String name = "";
            if (info instanceof SupplierOrgInfo) {
                name = ((SupplierOrgInfo) info).getOrg_title();
            } else if (info instanceof SupplierUserInfo) {
                name = ((SupplierUserInfo) info).getName();
            }

            if (TextUtils.isEmpty(name)) {
                vh.title.setText(context.getString(com.branoro.core.R.string.midea));
            } else {
                vh.title.setText(name);
            }

            // 最后一项为当前所在层级
            boolean isSeleced = this.getCount() - 1 == position;
            vh.title.setTextColor(isSeleced ? context.getResources().getColor(com.branoro.style.R.color.blue) : context.getResources().getColor(com.branoro.core.R.color.gray));
            vh.left.setVisibility(isSeleced ? View.VISIBLE : View.GONE);
        }

        return convertView;

    }


    static class ViewHolder {
        TextView title;
        View left;
    }
}
