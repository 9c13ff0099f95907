/*
 * List adapter that shows organization nodes as titles. The last one is marked current with blue
 * text and a visible left marker, and the earlier ones are gray with the marker gone.
 */
package com.branoro.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.branoro.connect.R;
import com.lannonix.unicorn.xmpp.interfaces.RyOrganizationNode;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.SystemService;

@EBean
public class OrganizationTitleIndexAdapter extends MdBaseAdapter<RyOrganizationNode> {
    @RootContext
    Context context;
    @SystemService
    LayoutInflater inflater;


    @AfterInject
    void afterInject() {

    }



    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder vh;
        if (convertView == null) {
            vh = new ViewHolder();
            // Inflated against the parent without attaching, so the row's layout params come from
            // the list.
            convertView = inflater.inflate(R.layout.view_organization_index_title_list_item, parent, false);
            vh.title = (TextView) convertView.findViewById(com.branoro.core.R.id.title);
            vh.left = convertView.findViewById(com.branoro.core.R.id.left);
            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }
        final RyOrganizationNode info = getItem(position);
        if (info != null) {
            // A node without a name shows a fixed string resource instead.
            if (TextUtils.isEmpty(info.getName())) {
                vh.title.setText(context.getString(com.branoro.core.R.string.midea));
            } else {
                vh.title.setText(info.getName());
            }
            // Only the last row is current; e.g. with four items only position 3 is blue and shows
            // its marker.
            boolean isSeleced = (getCount() - 1 == position);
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
