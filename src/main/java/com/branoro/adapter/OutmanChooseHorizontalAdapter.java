/*
 * Shows selected entries as a horizontal strip of rows, each with a name, head image and delete
 * marker. Callers pass entries in through setData, which replaces the adapter's own list, and must
 * notify changes themselves. Each row shows the text before the first comma; the delete marker is
 * shown unless the adapter is not in plugin mode and the entry is in originalJids. Row clicks go
 * to the registered listener with the holder's position.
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

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.SystemService;

@EBean
public class OutmanChooseHorizontalAdapter extends RecyclerView.Adapter<OutmanChooseHorizontalAdapter.ViewHolder> {

    @Bean
    ConnectApplicationBean applicationBean;
    @Bean
    RyXMPPBean xmppBean;
    @SystemService
    LayoutInflater inflater;
    @RootContext
    Context context;

    RyJidProperty property;
    /**
     * Created in afterInject, so setData, getDatas and binding need afterInject to have run.
     */
    List<String> mDatas;
    boolean isPlugin = false;

    @AfterInject
    void afterInject() {
        property = xmppBean.provideJidProperty();
        mDatas = new ArrayList<>();
    }

    /**
     * Copies the given entries, so later changes to the caller's collection appear only after
     * another setData call; null leaves the list empty.
     */
    public void setData(Collection<String> datas) {
        mDatas.clear();
        if (datas != null)
            mDatas.addAll(datas);
    }

    public void clearData() {
        mDatas.clear();
    }

    /**
     * Returns the internal list itself, not a copy.
     */
    public List<String> getDatas() {
        return mDatas;
    }

    private List<String> originalJids;

    public void setOriginalJids(List<String> originalJids) {
        this.originalJids = originalJids;
    }

    public void setPlugin(boolean plugin) {
        isPlugin = plugin;
    }

    @Override
    public OutmanChooseHorizontalAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = inflater.inflate(R.layout.view_chooser_item, null);
        return new OutmanChooseHorizontalAdapter.ViewHolder(view);
    }

    public interface OnItemClickListener {
        void onItemClick(View v, int position);
    }

    @Override
    public void onBindViewHolder(OutmanChooseHorizontalAdapter.ViewHolder holder, int position) {
        String jid = mDatas.get(position);

        if (jid != null) {
            int firstIndex = jid.indexOf(",");
            // Each entry must contain a comma: for "name,email,phone;" the row shows "name", and
            // without a comma indexOf gives -1 and substring throws.
            String userJid = jid.substring(0, firstIndex);
            holder.name_tv.setText(userJid);
            applicationBean.loadHeadImage(holder.icon_iv, jid, true);
            // Every path sets the marker's visibility, so a recycled holder never keeps a stale
            // state.
            if (!isPlugin) {
                if (originalJids != null && originalJids.contains(jid)) {
                    holder.del.setVisibility(View.GONE);
                } else {
                    holder.del.setVisibility(View.VISIBLE);
                }
            } else {
                holder.del.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView icon_iv;
        TextView name_tv;
        View del;

        public ViewHolder(View itemView) {
            super(itemView);
            icon_iv = (ImageView) itemView.findViewById(R.id.icon_iv);
            name_tv = (TextView) itemView.findViewById(com.branoro.core.R.id.name_tv);
            del = itemView.findViewById(R.id.del);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onItemClickListener != null) {
                        // Does nothing until a listener is set; the position is read when the
                        // click happens.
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
}
