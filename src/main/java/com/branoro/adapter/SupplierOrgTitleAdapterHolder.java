/*
 * Feeds a breadcrumb shown in a RecyclerView, one cell per level of the organization path held in
 * mDatas. Each cell shows the item's org title or person name, the last cell is colored blue as
 * the current level, and every cell except the first shows an arrow. A click on a cell is passed
 * with its position to the OnItemClickListener, if one is set.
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
import com.branoro.model.SupplierOrgInfo;
import com.branoro.model.SupplierUserInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.SystemService;

@EBean
public class SupplierOrgTitleAdapterHolder extends RecyclerView.Adapter<SupplierOrgTitleAdapterHolder.ViewHolder> {

    @RootContext
    Context context;
    @SystemService
    LayoutInflater inflater;

    List<Object> mDatas;
    int width;

    /**
     * mDatas is null until this runs, so setData and binding depend on it. width is a third of the
     * display width by integer division, e.g. 1080 or 1081 pixels both give 360.
     */
    @AfterInject
    void afterInject() {
        this.width = ScreenUtil.getDisplayWidth(this.context) / 3;
        this.mDatas = new ArrayList<Object>();
    }

    /**
     * Copies the given elements into the existing list; null just empties it. Neither this nor
     * clearData notifies the RecyclerView, so the caller must call notifyDataSetChanged.
     */
    public void setData(Collection<Object> datas) {
        mDatas.clear();
        if (datas != null)
            mDatas.addAll(datas);
    }

    public void clearData() {
        mDatas.clear();
    }

    /**
     * Returns the live list, so changes made through it alter what the adapter shows.
     */
    public List<Object> getDatas() {
        return mDatas;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View convertView = inflater.inflate(R.layout.view_organization_title_list_item, null);
        // A null parent drops the root's XML layout parameters, so width is set to wrap the text
        // and height to fill the parent here.
        convertView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return new ViewHolder(convertView);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int position) {
        Object info = this.mDatas.get(position);
        // A null item leaves the reused cell's text, color and arrow unchanged.
        if (info != null) {
            String name = "";
            if (info instanceof SupplierOrgInfo) {
                name = ((SupplierOrgInfo) info).getOrg_title();
            } else if (info instanceof SupplierUserInfo) {
                name = ((SupplierUserInfo) info).getName();
            }

            // A missing or empty name, or an item of another class, falls back to a fixed string
            // resource from the core module.
            if (TextUtils.isEmpty(name)) {
                viewHolder.title_tv.setText(context.getString(com.branoro.core.R.string.midea));
            } else {
                viewHolder.title_tv.setText(name);
            }

            // 最后一项为当前所在层级
            boolean isSeleced = this.getItemCount() - 1 == position;
            viewHolder.title_tv.setTextColor(isSeleced ? context.getResources().getColor(com.branoro.style.R.color.blue) : context.getResources().getColor(com.branoro.core.R.color.black));
            // Example with three items: position 2 is blue and the others black; positions 1 and 2
            // show the arrow, position 0 does not.
            viewHolder.arrow.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return this.mDatas.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView title_tv;
        View arrow;

        public ViewHolder(View itemview) {
            super(itemview);
            this.title_tv = (TextView) itemview.findViewById(R.id.title_tv);
            this.arrow = itemview.findViewById(R.id.arrow);
            // The listener field is read at click time, so setOnItemClickListener may be called
            // after cells exist; getPosition gives the cell's current position.
            itemview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onItemClickListener != null) {
                        onItemClickListener.onItemClick(v, getPosition());
                    }
                }
            });
        }
    }

    private OnItemClickListener onItemClickListener;

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int positon);
    }
}
