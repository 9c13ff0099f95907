/*
 * Backs a RecyclerView row of chosen contacts given as JID strings, each shown with nickname,
 * avatar and a delete marker. The factory subclass fills the injected fields and then calls
 * afterInject, which takes the JID property lookup and creates the item list, so neither binding
 * nor the data methods work before that. Callers load items with setData and choose the marker
 * rules through originalJids, from, isPlugin and notDel. They get taps through
 * OnItemClickListener.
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
public class ContactChooseHorizontalAdapter extends RecyclerView.Adapter<ContactChooseHorizontalAdapter.ViewHolder> {

    @SystemService LayoutInflater inflater;
    @Bean RyXMPPBean xmppBean;
    RyJidProperty property;
    @Bean ConnectApplicationBean applicationBean;
    @RootContext Context context;
    List<String> mDatas;
    /**
     * JIDs present before this choice, kept by reference; a String match here changes how the
     * delete marker is shown.
     */
    private  List<String> originalJids;
    String from;
    /**
     * Flags read in onBindViewHolder; notDel has effect only when isPlugin is true.
     */
    boolean isPlugin=false,notDel=false;


    @AfterInject void afterInject() {
        property = xmppBean.provideJidProperty();
        mDatas=new ArrayList<>();
    }


    /**
     * Clears and refills the same list, so references from getDatas stay current; null leaves it
     * empty. No change notification is sent, so callers must refresh the adapter.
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
     * Hands out the live list; edits made through it show on the next bind.
     */
    public List<String> getDatas() {
        return mDatas;
    }

    public void setOriginalJids(List<String> originalJids) {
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

        String xmppEntry = mDatas.get(position);
        // Null entries are skipped, and the reused holder keeps its previous name, avatar and
        // marker.
        if (xmppEntry!=null) {
            viewHolder.name_tv.setText(property.getNickName(xmppEntry));
            applicationBean.loadHeadImage(viewHolder.icon_iv, xmppEntry, true);
           if(!isPlugin) {
               // Outside plugin mode a new JID always shows the marker, and an original one shows
               // it only when from is "invite_colleague". For example, an original JID with from
               // "invite_colleague" gives VISIBLE, and with from empty gives GONE.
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
               // In plugin mode the marker is hidden only for an original JID with notDel set;
               // with notDel false every entry shows it.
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

    private OnItemClickListener onItemClickListener;


    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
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

            // The listener is looked up on each tap, so it can be set after holders exist; it
            // receives the holder's current position.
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
