/*
 * RecyclerView adapter that lists organization nodes as items, each showing only the node's name.
 * The adapter owns mDatas, created in afterInject. setData replaces its contents and getDatas
 * returns that same live list. A tap on an item reports the view and the adapter position to the
 * OnItemClickListener. setData and clearData do not notify the RecyclerView, so callers must do
 * that after changing the data.
 */
package com.branoro.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.branoro.bean.ConnectApplicationBean;
import com.branoro.bean.RyXMPPBean;
import com.branoro.connect.R;
import com.lannonix.unicorn.xmpp.interfaces.RyJidProperty;
import com.lannonix.unicorn.xmpp.interfaces.RyOrganizationNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.SystemService;

@EBean
public class OrganizationDeptHorizontalAdapter extends RecyclerView.Adapter<OrganizationDeptHorizontalAdapter.ViewHolder> {

    @RootContext
    Context context;

    @SystemService
    LayoutInflater inflater;
    @Bean
    RyXMPPBean xmppBean;
    @Bean
    ConnectApplicationBean applicationBean;
    RyJidProperty property;
    /**
     * Created in afterInject, so setData, clearData and getItemCount need injection to have run
     * first.
     */
    List<RyOrganizationNode> mDatas;

    @AfterInject
    void afterInject() {
        property = xmppBean.provideJidProperty();
        mDatas = new ArrayList<>();
    }

    /**
     * A null collection just leaves the list empty. The items are copied into mDatas, so later
     * changes to the caller's collection are not shown.
     */
    public void setData(Collection<RyOrganizationNode> datas) {
        mDatas.clear();
        if (datas != null) {
            mDatas.addAll(datas);
        }
    }

    public void clearData() {
        mDatas.clear();
    }

    /**
     * Returns the list itself, so changes made through it change what the RecyclerView shows.
     */
    public List<RyOrganizationNode> getDatas() {
        return mDatas;
    }

    @Override
    public OrganizationDeptHorizontalAdapter.ViewHolder onCreateViewHolder(
            ViewGroup viewGroup, int viewType) {
        View convertView = inflater.inflate(R.layout.view_chooser_groups_item, null);
        return new ViewHolder(convertView);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        ImageView icon_iv;
        TextView name_tv;
        View del;

        public ViewHolder(View convertView) {
            super(convertView);
            icon_iv = (ImageView) convertView.findViewById(R.id.icon_iv);
            name_tv = (TextView) convertView.findViewById(com.branoro.core.R.id.name_tv);
            del = convertView.findViewById(R.id.del);
            // Set once per holder; the position is read at click time, so it is the row the holder
            // is bound to now.
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (onItemClickListener != null) {
                        onItemClickListener.onItemClick(v, getPosition());
                    }
                }
            });
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder,
                                 int position) {
        // Only the name is bound; icon_iv and del are left as the layout defines them.
        RyOrganizationNode item = mDatas.get(position);
        if (item != null) {
            holder.name_tv.setText(item.getName());
        }
    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    private OnItemClickListener onItemClickListener;

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }
}
