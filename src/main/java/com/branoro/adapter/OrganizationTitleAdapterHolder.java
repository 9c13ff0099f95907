/*
 * Shows a row of organization nodes as titles with arrows, where the last node is drawn blue as
 * the current one. setData fills an internal list, and a tap on any item reports its adapter
 * position to the OnItemClickListener.
 */
package com.branoro.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.branoro.common.util.ScreenUtil;
import com.branoro.connect.R;
import com.lannonix.unicorn.xmpp.interfaces.RyOrganizationNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.SystemService;

@EBean
public class OrganizationTitleAdapterHolder extends RecyclerView.Adapter<OrganizationTitleAdapterHolder.ViewHolder> {
    @RootContext
    Context context;
    @SystemService
    LayoutInflater inflater;
    List<RyOrganizationNode> mDatas;
    int width;
    private OnItemClickListener onItemClickListener;

    @AfterInject
    void afterInject() {
        // One third of the display width as ScreenUtil reports it, fixed at injection.
        width = ScreenUtil.getDisplayWidth(context) / 3;
        mDatas = new ArrayList<>();
    }

    /**
     * Copies the given nodes into the list, and a null argument just empties it. No change notice
     * is sent, so the caller must notify the RecyclerView itself.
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

    public List<RyOrganizationNode> getDatas() {
        return mDatas;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Inflated without a parent, so the layout params are set by hand: the width wraps the
        // title and the height fills the strip.
        View convertView = inflater.inflate(R.layout.view_organization_title_list_item, null);
        convertView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return new ViewHolder(convertView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        RyOrganizationNode info = mDatas.get(position);
        if (info != null) {
            // A node without a name shows a fixed string resource instead.
            if (TextUtils.isEmpty(info.getName())) {
                holder.title_tv.setText(context.getString(com.branoro.core.R.string.midea));
            } else {
                holder.title_tv.setText(info.getName());
            }
            // Only the last item counts as current; e.g. with three items position 2 is blue while
            // 0 and 1 are black.
            boolean isSeleced = (getItemCount() - 1 == position);
            holder.title_tv.setTextColor(isSeleced ? context.getResources().getColor(com.branoro.style.R.color.blue) : context.getResources().getColor(com.branoro.core.R.color.black));
            // The first item hides its arrow, and each later item shows it.
            holder.arrow.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }


    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView title_tv;
        View arrow;

        public ViewHolder(View itemView) {
            super(itemView);
            title_tv = (TextView) itemView.findViewById(R.id.title_tv);
            arrow = itemView.findViewById(R.id.arrow);
            // The position is read at tap time, so it follows later changes to the list.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onItemClickListener != null) {
                        onItemClickListener.onItemClick(v, getPosition());
                    }
                }
            });
        }
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int postion);
    }
}
