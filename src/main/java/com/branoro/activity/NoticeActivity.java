/*
 * Shows the stored messages of one jid in a pull-to-refresh list and pages through them. Each
 * refresh asks the message manager for the next pageSize messages after the ones already in the
 * adapter, marks that jid read, and hands the batch to refreshView. refreshView prepends the batch
 * and toggles the empty layout. A menu action deletes the jid's messages after confirmation and
 * closes the screen.
 */
package com.branoro.activity;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.branoro.adapter.NoticeAdapter;
import com.branoro.bean.ServiceNoBean;
import com.branoro.common.log.FxLog;
import com.branoro.core.R;
import com.lannonix.unicorn.xmpp.interfaces.RyMessage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringRes;

@EActivity(R.layout.view_common_pulltorefresh_listview)
@OptionsMenu(R.menu.delete)
public class NoticeActivity extends MdBaseActivity{
	@StringRes
	String mc_normal_notice;	
	@Extra
	String jid;
	@ViewById
	View empty_layout;
	@Bean
	NoticeAdapter adapter;
	@ViewById
	PullToRefreshListView pullToRefreshListView;
	ListView listView;
	/**
	 * Default page size; afterViews replaces it with the configured user_message_page_size
	 * whenever a user jid is configured.
	 */
	int pageSize=10;
	@Bean
	ServiceNoBean serviceNoBean;
	@AfterViews
	void afterViews(){
		// The message manager obtained here is used by refreshData and clear, so it must be set
		// before the first refreshData call below.
		messageManager=xmppBean.provideMessageManager();
		sessionManager=xmppBean.provideSessionManager();
		property=xmppBean.provideJidProperty();
		if(!TextUtils.isEmpty(configuration.getUserJid())){
			pageSize=configuration.getInt("user_message_page_size");
		}
		pullToRefreshListView.setPullToRefreshOverScrollEnabled(false);
		listView=pullToRefreshListView.getRefreshableView();
		listView.setDivider(new ColorDrawable(Color.TRANSPARENT));
		listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		listView.setAdapter(adapter);
		// Each pull calls refreshData again, which loads one more page because its offset grows
		// with the adapter count.
		pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
         	@Override
         	public void onRefresh(PullToRefreshBase<ListView> refreshView) {				
				refreshData();
             }
         }); 
		adapter.setJid(jid);
		refreshData();	
		getCustomActionBar().setTitle(mc_normal_notice);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		adapter.clearData();
	}

	void refreshData(){
		// Stays null if the lookup throws; refreshView then only ends the refresh and updates the
		// empty layout.
		Collection<RyMessage> lists=null;
		try{
			// Notice jids get messages of every type; other jids get only normal messages, and
			// only those are marked read.
			if(serviceNoBean.isNoticeByJid(jid)){
				// The offset is the number of rows already shown: with 10 rows and pageSize 10,
				// this fetches 10 messages starting at offset 10.
				lists=messageManager.getMessages(jid, adapter.getCount(), pageSize);
				messageManager.read(jid, true);
			}else{
				List<RyMessage.Type> types=new ArrayList<>();
				types.add(RyMessage.Type.normal);
				lists=messageManager.getMessages(jid,types, adapter.getCount(), pageSize);
				messageManager.read(jid,types, true);
			}
		}catch(Exception e){
			FxLog.e(e.getMessage());
		}finally{
			refreshView(lists);
		}
	}

	/**
	 * REUSE runs the body in place when refreshData was already called on the UI thread, and posts
	 * it to the UI thread otherwise.
	 */
	@UiThread(propagation = UiThread.Propagation.REUSE)
	void refreshView(Collection<RyMessage> lists){
		if (lists !=null) {
			for (RyMessage meta : lists) {
				// Inserting at index 0 one message at a time reverses the batch, so the last
				// message of the collection ends up at the top.
				adapter.addData(0,meta);
			}
		}
		pullToRefreshListView.onRefreshComplete();
		adapter.notifyDataSetChanged();
		if (lists !=null && lists.size() >0) {
			// Selects the last newly inserted row, which sits directly above the rows shown
			// before: a batch of 10 new rows selects position 9.
			listView.setSelection(lists.size() -1);
		}
		if(adapter.getCount()>0){
			empty_layout.setVisibility(View.GONE);
		}else{
			empty_layout.setVisibility(View.VISIBLE);
		}
	}

	@OptionsItem(R.id.action_clear)
	void clear(){
		new MaterialDialog.Builder(this)
				.title(R.string.tips_dialog)
				.content(R.string.tips_notice_clear_dialog)
                .positiveText(com.branoro.style.R.string.ok)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                        // The messages are deleted and the screen closes, so the list is not
                        // reloaded.
                        messageManager.clear(jid);
                        finishMyself();
                    }
                })
                .negativeText(com.branoro.style.R.string.cancel)
                .show();
	}

	@UiThread
	void finishMyself(){
		finish();
	}
}
