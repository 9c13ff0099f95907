/*
 * Lists the user's subscribed services as swipeable rows grouped under letter headers, showing
 * each row's unread count, opening the service chat on tap and unsubscribing from the swipe's
 * delete button. When setData runs, it derives two parallel arrays from the items' letters: the
 * section names and the position where each section starts. The header and section-index callbacks
 * answer from those arrays. Each row's count is looked up in the background and posted back only
 * if the row still shows the same item. Both tap targets share one listener, which reads the row
 * position from the view tag.
 */
package com.branoro.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.branoro.ConnectApplication;
import com.branoro.bean.ConnectApplicationBean;
import com.branoro.bean.ModuleBean;
import com.branoro.bean.RyConfigBean;
import com.branoro.bean.ServiceBean;
import com.branoro.bean.SessionBean;
import com.branoro.bean.SessionManager;
import com.branoro.common.log.FxLog;
import com.branoro.common.util.StringUtil;
import com.branoro.core.R;
import com.branoro.database.SessionDao;
import com.branoro.helper.ConnectIntentBuilder;
import com.branoro.model.ServiceSubscribeInfo;
import com.branoro.model.SessionInfo;

import java.util.ArrayList;
import java.util.Collection;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.res.StringRes;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * 展示订阅号列表适配器
 *
 */
@EBean
public class ServiceGroupAdapter extends MdBaseSwipeAdapter<ServiceSubscribeInfo> implements StickyListHeadersAdapter, SectionIndexer{
	/**
	 * Used for the confirm dialog and for starting the chat screen; it is populated only when the
	 * root context is an Activity.
	 */
	@RootContext
	Activity activity;
    @Bean
    ServiceBean serviceBean;
    @StringRes(R.string.message_unsubscribe)
    String message_unsubscribe;
	@App
	ConnectApplication application;
	@Bean
	ConnectApplicationBean applicationBean;
    @Bean
    ModuleBean moduleBean;
    @Bean
    RyConfigBean configBean;
    @SystemService
    LayoutInflater inflater;
    @Bean
    SessionManager sessionManager;
    @Bean
    SessionDao sessionDao;
    @Bean
    SessionBean sessionBean;
    @RootContext
    Context context;
    /**
     * Distinct first letters in first-seen order, one per section; stays null until setData first
     * receives a non-empty collection.
     */
    String[] sectionsGroup;
    /**
     * Start position of each run of items that share a letter, e.g. letters A,A,B,C,C give
     * {0,2,3}; it starts empty so getPositionForSection answers 0 before any data.
     */
    Integer[] sectionIndices = new Integer[] {};
    
	@Override
    public int getSwipeLayoutResourceId(int position) {
        // Must equal the id of the SwipeLayout inside the row layout inflated by generateView.
        return R.id.swipe;
    }
	
	@AfterInject
	void afterInject(){
	}

	@Override
	public View generateView(int position, ViewGroup parent) {
		// The holder is stored as the view's tag so fillValues can reach every child view without
		// further lookups.
		View v = inflater.inflate(
				com.branoro.connect.R.layout.view_service_list_item_swipe, null);
		ViewHolder holder = new ViewHolder();
        holder.swipe = (SwipeLayout)v.findViewById(R.id.swipe);
		holder.icon_iv=(ImageView) v.findViewById(com.branoro.connect.R.id.icon_iv);
		holder.name_tv = (TextView) v.findViewById(R.id.name_tv);
		holder.summary_tv = (TextView) v.findViewById(com.branoro.connect.R.id.summary_tv);
		holder.count_tv = (TextView) v.findViewById(com.branoro.connect.R.id.count_tv);
        holder.del = (TextView) v.findViewById(com.branoro.connect.R.id.del_tv);
		holder.container = v.findViewById(R.id.container);
		v.setTag(holder);
		return v;
	}
	
	static class ViewHolder {
        SwipeLayout swipe;
		ImageView icon_iv;
		TextView name_tv;
		TextView summary_tv;
		TextView count_tv;
        TextView del;
		View container;
		/**
		 * The item last bound to this row; refreshSessionCount compares against it to discard a
		 * count that arrives after the row was reused.
		 */
		ServiceSubscribeInfo item;
	}

	@Override
	public void fillValues(int position, View convertView) {
		ViewHolder holder = (ViewHolder) convertView
				.getTag();
        ServiceSubscribeInfo item = this.getItem(position);
		holder.item = item;
		if (item != null) {
			holder.name_tv.setText(item.getServiceName());
			holder.summary_tv.setText(item.getSummary());
            applicationBean.loadUrlImageRound(
                        holder.icon_iv, item.getIcon(),
                        com.branoro.style.R.drawable.appicon);

			// Returns at once; the unread badge is updated later by refreshSessionCount on the UI
			// thread.
			handleSessionData(item, holder);
		}
        // The position is kept as a string tag and parsed back in onClick, so one listener serves
        // the delete label and the row body of every row.
        holder.del.setTag(String.valueOf(position));
        holder.del.setOnClickListener(onClick);
        holder.container.setTag(String.valueOf(position));
        holder.container.setOnClickListener(onClick);
	}

    @Background
    void handleSessionData(ServiceSubscribeInfo item, ViewHolder holder){
        // The session id joins the service id with the "sys_domain" configuration value, e.g.
        // service 42 with domain value d gives "ser_no_42@d"; the unsubscribe handler builds the
        // same form.
        String jid = "ser_no_" + item.getServiceId() +"@"+ configBean.getConfiguration().getString("sys_domain");
        int count = 0;
        try {
            SessionInfo sessionInfo = sessionDao.query(jid);
            count = sessionBean.getCount(sessionInfo);
        }catch (Exception e){
            FxLog.e(e.getMessage());
        }finally {
            refreshSessionCount(count, holder, item);
        }
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    void refreshSessionCount(int count, ViewHolder holder, ServiceSubscribeInfo item){
        // The row may have been recycled for another item while the count was queried.
        if(holder.item != item){
            return;
        }
        // Zero or negative counts hide the badge; larger counts are capped in text, e.g. 7 shows
        // "7" and 150 shows "99+".
        if(count <= 0){
            holder.count_tv.setVisibility(View.GONE);
        }else{
            holder.count_tv.setText((count > 99) ? "99+" : String.valueOf(count));
            holder.count_tv.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setData(Collection<ServiceSubscribeInfo> datas) {
        super.setData(datas);
        // getSectionIndices reads element 0, so both arrays are rebuilt only when there is at
        // least one item.
        if(getDatas().size() > 0){
            sectionsGroup = getSectionsGroup();
            sectionIndices = getSectionIndices();
        }
    }

    /**
     * Keeps each letter once in order of first appearance; this lines up with getSectionIndices
     * only when items with the same letter are contiguous.
     */
    private String[] getSectionsGroup(){
        ArrayList<String> groupNames = new ArrayList<>();
        for(ServiceSubscribeInfo item : getDatas()){
            String first = StringUtil.getLetter(item.getLetter());
            if(!groupNames.contains(first)){

                groupNames.add(first);
            }
        }
        return groupNames.toArray(new String[groupNames.size()]);
    }

    /**
     * Adds the current position each time the letter differs from the previous item's, e.g.
     * A,A,B,C,C records 0, then 2 at B and 3 at C.
     */
    private Integer[] getSectionIndices(){
        ArrayList<Integer> groupIndex = new ArrayList<>();
        Integer i = 0;
        String lastFirst = StringUtil.getLetter(getDatas().get(0).getLetter());
        groupIndex.add(i);
        for(ServiceSubscribeInfo item : getDatas()) {
            String first = StringUtil.getLetter(item.getLetter());
            if(!first.equals(lastFirst)){
                lastFirst = first;
                groupIndex.add(i);
            }
            i++;
        }
        return groupIndex.toArray(new Integer[groupIndex.size()]);
    }
    
    @Override
    public Object[] getSections() {
            return sectionsGroup;
    }
    
	@Override
	public int getPositionForSection(int section) {
		// Out-of-range sections are clamped, e.g. with {0,2,3} section 5 gives position 3 and
		// section -1 gives position 0.
		if(sectionIndices.length == 0){
            return 0;
		}

		if (section >= sectionIndices.length) {
			section = sectionIndices.length - 1;
		} else if (section < 0) {
			section = 0;
		}

		return sectionIndices[section];
	}

	@Override
	public int getSectionForPosition(int position) {
		// Returns the section before the first start that lies beyond the position, e.g. with
		// {0,2,3} position 2 stops at index 2 and returns 1, while position 4 falls through to the
		// last section, 2.
		for (int i = 0; i < sectionIndices.length; i++) {
            if (position < sectionIndices[i]) {
                return i - 1;
            }
        }
        return sectionIndices.length - 1;
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		HeaderViewHolder holder;
		if (convertView == null) {
			holder = new HeaderViewHolder();
            convertView = LayoutInflater.from(context).inflate(com.branoro.connect.R.layout.view_group_member_list_item_header, parent, false);
			holder.index = (TextView) convertView.findViewById(com.branoro.connect.R.id.index);
			convertView.setTag(holder);
		} else {
			holder = (HeaderViewHolder) convertView.getTag();
		}

        // A null item shows "#" in place of a letter.
        ServiceSubscribeInfo info = getItem(position);
        if(info != null)
            holder.index.setText(StringUtil.getLetter(info.getLetter()));
        else
            holder.index.setText("#");
		return convertView;
	}

	@Override
	public long getHeaderId(int position) {
        // Uses the index of the item's letter in sectionsGroup as the header id, so all items with
        // one letter share one header; an unmatched letter gets 0.
        for(int i=0; i<sectionsGroup.length; i++){
            if(sectionsGroup[i].equals(StringUtil.getLetter(getDatas().get(position).getLetter())))
                return i;
        }
		return 0;
	}

	static class HeaderViewHolder {
		TextView index;
	}

    View.OnClickListener onClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            // The tag holds the position string set in fillValues.
            int position = Integer.parseInt(v.getTag().toString());
            ServiceSubscribeInfo item;
            switch (id) {
                case R.id.container:
                    item = getItem(position);
                    // Tapping the row body opens the chat for that service.
                    activity.startActivity(ConnectIntentBuilder.buildServiceChat(item.getServiceId()));
                    break;
                case com.branoro.connect.R.id.del_tv:
                    final ServiceSubscribeInfo info = getItem(position);
                    if(info != null) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle(info.getServiceName() + message_unsubscribe);
                        builder.setCancelable(true);
                        builder.setPositiveButton(com.branoro.style.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // After confirmation the subscription is deleted and the matching
                                // "ser_no_" session is removed using the same id form as
                                // handleSessionData.
                                serviceBean.delSubscribe(info);
                                String jid = "ser_no_" + info.getServiceId() +"@"+ configBean.getConfiguration().getString("sys_domain");
                                sessionManager.remove(jid, false);
                            }
                        });
                        builder.setNegativeButton(com.branoro.style.R.string.cancel, null);
                        builder.create().show();
                    }
                    break;
                default:
                    break;
            }
        }
    };
}
