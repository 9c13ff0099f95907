/*
 * Backs a RecyclerView row of chosen contacts, each a ContactSortModel shown by its sort model's
 * name with a delete marker. The factory subclass fills the injected fields and then calls
 * afterInject, which creates the backing list, so no data method may be used before then. Callers
 * fill the list with setData and pick the marker rules by setting originalJids, from, isPlugin and
 * notDel. They receive taps through OnItemClickListener along with the holder's position.
 */
package com.branoro.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.branoro.bean.ConnectApplicationBean;
import com.branoro.bean.RyXMPPBean;
import com.branoro.connect.R;
import com.branoro.widget.sidebar.ContactSortModel;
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
public class ContactBookChooseHorizontalAdapter extends RecyclerView.Adapter<ContactBookChooseHorizontalAdapter.ViewHolder> {

    @SystemService LayoutInflater inflater;
    @Bean RyXMPPBean xmppBean;
    RyJidProperty property;
    @Bean ConnectApplicationBean applicationBean;
    @RootContext Context context;
    List<ContactSortModel> mDatas;
    /**
     * Entries that were there before this choice. Membership is tested with List.contains, so
     * ContactSortModel's equals decides it. The list is held by reference and not copied.
     */
    private  List<ContactSortModel> originalJids;
    String from;
    /**
     * isPlugin switches onBindViewHolder to its plugin rule; notDel matters only in that mode,
     * where it hides the marker for original entries.
     */
    boolean isPlugin=false,notDel=false;


    @AfterInject void afterInject() {
        property = xmppBean.provideJidProperty();
        mDatas=new ArrayList<>();
    }


    /**
     * Replaces the contents in place, so the list reference handed out by getDatas stays valid; a
     * null argument just empties it. RecyclerView is not notified here, so the caller must refresh
     * the adapter.
     */
    public void setData(Collection<ContactSortModel> datas) {
        mDatas.clear();
        if (datas != null)
            mDatas.addAll(datas);
    }
    public void clearData() {
        mDatas.clear();
    }

    /**
     * Returns the live list, so edits by the caller change what the adapter shows on the next
     * bind.
     */
    public List<ContactSortModel> getDatas() {
        return mDatas;
    }

    public void setOriginalJids(List<ContactSortModel> originalJids) {
        this.originalJids = originalJids;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }



    public void setPlugin(boolean isPlugin){
        this.isPlugin=isPlugin;
    }

    public void setNotDel(boolean notDel){
        this.notDel=notDel;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        View convertView = inflater.inflate(R.layout.view_chooser_item, null);

        return new ViewHolder(convertView);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {

        ContactSortModel xmppEntry = mDatas.get(position);
        // A null entry is skipped, and the recycled holder keeps whatever it last showed.
        if (xmppEntry!=null) {
            viewHolder.name_tv.setText(xmppEntry.getSortModel().getName());
            if(!isPlugin) {
                // Outside plugin mode, entries not in originalJids always get the marker, and
                // original ones get it only when from is "invite_colleague". Example: an original
                // entry with from "invite_colleague" ends VISIBLE, and the same entry with from
                // null ends GONE.
                if (originalJids != null && originalJids.contains(xmppEntry)) {
                    viewHolder.del.setVisibility(View.GONE);
                    if (!TextUtils.isEmpty(from) && from.equals("invite_colleague")) {
                        viewHolder.del.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.del.setVisibility(View.GONE);
                    }


                } else {
                    viewHolder.del.setVisibility(View.VISIBLE);
                }
            }else{
                // In plugin mode the marker is hidden only for an original entry while notDel is
                // true; with notDel false every entry shows it.
                if(notDel&&originalJids != null && originalJids.contains(xmppEntry)){
                    viewHolder.del.setVisibility(View.GONE);
                }else{
                    viewHolder.del.setVisibility(View.VISIBLE);
                }

            }
        }

    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }

    private ContactBookChooseHorizontalAdapter.OnItemClickListener onItemClickListener;


    public void setOnItemClickListener(ContactBookChooseHorizontalAdapter.OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView icon_iv;
        TextView name_tv;
        View del;

        public ViewHolder(View convertView) {
            super(convertView);
            icon_iv = (ImageView) convertView.findViewById(R.id.icon_iv);

            name_tv = (TextView) convertView.findViewById(R.id.name_tv);
            del = convertView.findViewById(R.id.del);

            // The listener is read at click time, so it may be set or replaced after holders
            // exist; it receives the holder's position at the moment of the tap.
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
}
