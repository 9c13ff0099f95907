/*
 * Shows one fixed-width cell per member jid string, with head image and nickname. Both are read
 * through the jid property source obtained after injection. Cells are reused through a ViewHolder
 * in the view's tag, and the delete mark of the shared layout is hidden.
 */
package com.branoro.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.branoro.bean.ConnectApplicationBean;
import com.branoro.bean.RyXMPPBean;
import com.branoro.common.util.ScreenUtil;
import com.branoro.connect.R;
import com.lannonix.unicorn.xmpp.interfaces.RyJidProperty;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.SystemService;

/**
 * The member strip of the chat settings: one 50 dp cell per member jid with head image and
 * nickname.
 */
@EBean
public class MemberViewAdapter extends MdBaseAdapter<String> {

    @SystemService
    LayoutInflater inflater;
    @RootContext
    Context context;
    @Bean
    ConnectApplicationBean applicationBean;
    @Bean
    RyXMPPBean xmppBean;

    RyJidProperty property;

    @AfterInject
    void afterInject() {
        // Must be in place before the first cell is bound, and AfterInject sets it right after
        // injection.
        property = xmppBean.provideJidProperty();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.view_chooser_item, null);
            // Inflating with a null root leaves the view without layout parameters, so these give
            // the cell its width and height. For example, 50 dp is 100 px on a screen of density
            // 2, while the height follows the content.
            convertView.setLayoutParams(new AbsListView.LayoutParams(ScreenUtil.dip2px(context, 50),
                    AbsListView.LayoutParams.WRAP_CONTENT));
            holder = new ViewHolder();
            holder.icon_iv = (ImageView) convertView.findViewById(R.id.icon_iv);
            holder.name_tv = (TextView) convertView.findViewById(R.id.name_tv);
            // The delete mark is hidden once at inflation, and reused cells keep it hidden.
            convertView.findViewById(R.id.del).setVisibility(View.GONE);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        String jid = getItem(position);
        // getItem gives null for a position the data no longer holds, and such a cell is returned
        // as it was.
        if (jid != null) {
            applicationBean.loadHeadImage(holder.icon_iv, jid, true);
            holder.name_tv.setText(property.getNickName(jid));
        }
        return convertView;
    }

    static class ViewHolder {
        ImageView icon_iv;
        TextView name_tv;
    }
}
