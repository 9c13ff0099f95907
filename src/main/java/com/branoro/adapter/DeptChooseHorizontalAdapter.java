/*
 * Shows a horizontal RecyclerView row of group ids, each cell showing the name of the matching
 * organization node. The ids live in mDatas, which setData and clearData fill or empty.
 * onBindViewHolder looks each id up in the organization fetched after injection. A tap on a cell's
 * name goes to the optional OnItemClickListener with that cell's position. afterInject must run
 * before any other method, because it creates the list and fetches the organization.
 */
package com.branoro.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.branoro.bean.ConnectApplicationBean;
import com.branoro.bean.RyXMPPBean;
import com.branoro.connect.R;
import com.lannonix.unicorn.xmpp.interfaces.RyOrganization;
import com.lannonix.unicorn.xmpp.interfaces.RyOrganizationNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.SystemService;

@EBean
public class DeptChooseHorizontalAdapter extends  RecyclerView.Adapter<DeptChooseHorizontalAdapter.ViewHolder>{
	
	@SystemService
	LayoutInflater inflater;
	
	@Bean
	RyXMPPBean xmppBean;
	
	@Bean
	ConnectApplicationBean applicationBean;
	
	RyOrganization organization;
	
	@AfterInject
	void afterInject() {
		// Fetched once per injection; every bind queries this same organization object.
		organization = xmppBean.provideOrganization();
		mDatas = new ArrayList<String>();
	}
	
	List<String> mDatas;
	
	/**
	 * loading data into the adapter
	 * 
	 * @param datas
	 */
	public void setData(Collection<String> datas) {
		// Replaces the contents rather than appending, and a null collection leaves the list
		// empty. Neither this nor clearData notifies the RecyclerView, so callers must do that
		// themselves.
		mDatas.clear();
		if (datas != null) {
			mDatas.addAll(datas);
		}
	}

	public void clearData() {
		mDatas.clear();
	}

	/**
	 * Returns the backing list itself, so changes made through it change what the adapter shows.
	 */
	public List<String> getDatas() {
		return mDatas;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View convertView = inflater.inflate(R.layout.view_chooser_dept_item, null); 
        return new ViewHolder(convertView); 
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, final int position) {
		String item = mDatas.get(position);
		// Cleared first because holders are recycled; without this, a reused cell could keep the
		// previous item's name.
		holder.name_tv.setText("");
		if(item != null){
			// Ids with no matching node leave the cell's text empty.
			RyOrganizationNode node = organization.getGroupNodeByGroupId(item);
			if(node != null){
				holder.name_tv.setText(node.getName());
			}
		}
		
	}

	@Override  
    public int getItemCount() {  
        return mDatas.size();  
    } 
	
	public class ViewHolder extends RecyclerView.ViewHolder{
		
		TextView name_tv;

		public ViewHolder(View convertView) {
			super(convertView);
			name_tv = (TextView)convertView.findViewById(com.branoro.core.R.id.name_tv); 
			name_tv.setOnClickListener(new View.OnClickListener() {// 为每一个item设置监听事件
						@Override
						public void onClick(View v) {
							// The listener is read at click time, so a listener set after the
							// holder was created still gets the event.
							if (onItemClickListener != null) 
								onItemClickListener.onItemClick(v, getPosition() );
						}
					});
		}
		
	}
	
	private OnItemClickListener onItemClickListener;  
	  
    public interface OnItemClickListener {  
        void onItemClick(View view, int position);  
    }  
    
    public void setOnItemClickListener(OnItemClickListener onItemClickListener){  
        this.onItemClickListener=onItemClickListener;  
    }  


}
