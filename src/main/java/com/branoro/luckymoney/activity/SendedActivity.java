/*
 * Shows the current user's sent lucky-money envelopes for one year as a paged list, with a header
 * that holds the user's avatar, name and the year's totals. afterViews builds the header and the
 * list, then queues a totals request and a first page load. Both background methods run on the
 * serial "send" queue and hand their results to UiThread methods, which update the header and the
 * adapter. The shared fields selectedYear, pageIndex, isEnd and isLoading link the year dialog,
 * the pull-up paging and the reloads.
 */
package com.branoro.luckymoney.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.branoro.ConnectApplication;
import com.branoro.activity.MdBaseActivity;
import com.branoro.bean.AdapterBean;
import com.branoro.bean.ConnectApplicationBean;
import com.branoro.common.log.FxLog;
import com.branoro.common.util.ScreenUtil;
import com.branoro.common.util.StringUtil;
import com.branoro.core.R;
import com.branoro.luckymoney.adapter.SendedListAdapter;
import com.branoro.luckymoney.bean.LMBean;
import com.branoro.luckymoney.model.LMData;
import com.branoro.luckymoney.model.LMGetRedEnvelopeByJidInfo;
import com.branoro.luckymoney.model.LMGetStatisticalByReceivedIdInfo;
import com.branoro.luckymoney.rest.request.GetRedEnvelopeByJidRequest;
import com.branoro.luckymoney.rest.request.GetRedEnvelopeStatisticalRequest;
import com.lannonix.unicorn.xmpp.interfaces.RyJidProperty;

import java.util.Calendar;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringRes;

@EActivity(R.layout.view_common_pulltorefresh_listview)
public class SendedActivity extends MdBaseActivity {

    @Bean
    SendedListAdapter adapter;
    @ViewById
    View empty_layout;
    @ViewById
    PullToRefreshListView pullToRefreshListView;

    @App
    ConnectApplication application;
    /**
     * One-based index of the next page to request; a refresh resets it to 1, and a successful
     * response moves it forward only when the server reports another page.
     */
    int pageIndex = 1;
    int pageSize = 10;
    /**
     * Set only from a successful page response; while true, pull-up just ends the gesture without
     * requesting anything.
     */
    boolean isEnd;
    /**
     * Set on the background thread when a page request starts and cleared in refreshList on the UI
     * thread, so a pull-up that arrives in between requests no second page.
     */
    boolean isLoading;
    /**
     * Holds the hasNextPage flag from the last successful page response.
     */
    boolean loadMore;

    @Bean
    LMBean lmBean;
    @Bean
    AdapterBean adapterBean;
    @Bean
    ConnectApplicationBean applicationBean;
    @SystemService
    LayoutInflater inflate;

    ListView lm_sended_list;
    TextView lm_sended_money_sum;
    TextView lm_sended_name;
    TextView lm_sended_year;
    TextView lm_sended_luckymoney_number;
    String selectedYear;
    /**
     * Two entries for a current year Y: {Y-1, Y}; the dialog offers only these, and index 1 (the
     * current year) is the default.
     */
    String[] years;

    @StringRes
    String lm_spread_year;
    @StringRes
    String lm_total_sended;
    @StringRes
    String lm_my_send_luckymoney;

    @AfterViews
    public void afterViews() {
        getCustomActionBar().setTitle(lm_my_send_luckymoney);
		Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
        years = new String[]{String.valueOf(year - 1), String.valueOf(year)};
		selectedYear = years[1];
		View headView=inflate.inflate(com.branoro.connect.R.layout.view_lm_send_head,null);
		lm_sended_name=(TextView) headView.findViewById(com.branoro.connect.R.id.lm_sended_name);
		lm_sended_money_sum=(TextView) headView.findViewById(com.branoro.connect.R.id.lm_sended_money_sum);
		lm_sended_luckymoney_number=(TextView) headView.findViewById(com.branoro.connect.R.id.lm_sended_luckymoney_number);

		lm_sended_year=(TextView) headView.findViewById(com.branoro.connect.R.id.lm_sended_year);
		lm_sended_year.setText(selectedYear);
		lm_sended_year.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideLoading();
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(com.branoro.connect.R.string.lm_select_year);
                builder.setItems(years, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Picking the year already shown does nothing, so there is no duplicate
                        // reload.
                        if (!selectedYear.equals(years[which])) {
                            // After a pick the label is built from the lm_spread_year format; at
                            // start it shows the bare year.
                            lm_sended_year.setText(String.format(lm_spread_year, years[which]));
                            selectedYear = years[which];
                            // Both calls go onto the same serial "send" queue, so the totals
                            // request finishes before the list reload starts; each reads
                            // selectedYear when it runs.
                            getRedEnvelopeStatisticalByJid();
                            handleData(true);
                        }
                    }
                });
                builder.create().show();
            }
        });

		lm_sended_list=pullToRefreshListView.getRefreshableView();

		// The header is added before setAdapter, which older Android ListView versions require.
		lm_sended_list.addHeaderView(headView);
		lm_sended_list.setAdapter(adapter);
       
    	FrameLayout.LayoutParams layoutParams=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
    	// The negative 2dp top margin and the -2px padding below shift the list up slightly.
    	layoutParams.setMargins(0, -ScreenUtil.dip2px(this, 2.0F), 0, 0);
    	pullToRefreshListView.setLayoutParams(layoutParams);
		pullToRefreshListView.setPadding(0, -2, 0, 0);
		pullToRefreshListView.setBackgroundResource(R.color.white);
        // Only pulling from the end is enabled, which is why onPullDownToRefresh is empty; a full
        // reload comes from a year change instead.
        pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        pullToRefreshListView.setPullToRefreshOverScrollEnabled(false);
        pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                
            }
            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
            	// When the list is at its end or a load is running, the gesture is completed at
            	// once so the indicator stops.
            	if(!isEnd&&!isLoading){
            		 handleData(false);
            	}else{
            		pullToRefreshListView.onRefreshComplete();
            	}
            }
        });
        
        pullToRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position counts the header row, and the header was added without a data
				// object, so a tap on it yields null and is skipped.
				LMData luckyMoneyEntity=(LMData) parent.getItemAtPosition(position);
				if(luckyMoneyEntity!=null){
					ShowActivity_.intent(activity).rid(luckyMoneyEntity.getRid()).start();
				}
			}
		});
        
        applicationBean.loadHeadImage((ImageView)headView.findViewById(com.branoro.connect.R.id.lm_sended_who),application.getJid());
        // The header title is the lm_total_sended format filled with the current user's nickname.
        lm_sended_name.setText(String.format(lm_total_sended,property.getNickName(application.getJid())));
		getRedEnvelopeStatisticalByJid();
        handleData(true);
    }

    @Background(serial = "send")
    void handleData(boolean isRefresh){
    	isLoading=true;
    	if(isRefresh){
    		pageIndex=1;
    		// This runs on the background thread, so clearList is posted to the UI thread ahead of
    		// refreshList and the old rows go before the new page is added.
    		clearList();
    	}
    	// Stays null if the response is null, unsuccessful or throws; the finally block still
    	// calls refreshList so isLoading is cleared and the pull gesture completes.
    	List<LMData> lmlist = null;
        try {
            GetRedEnvelopeByJidRequest request = new GetRedEnvelopeByJidRequest();
            request.setJid(application.getJid());
            request.setYear(selectedYear);
            request.setPageSize(String.valueOf(pageSize));
            request.setPageIndex(String.valueOf(pageIndex));
            LMGetRedEnvelopeByJidInfo getRedEnvelopeByJidInfo = lmBean.getRedEnvelopeByJid(request);
            if (getRedEnvelopeByJidInfo != null&&getRedEnvelopeByJidInfo.isSuccess()) {
            	loadMore=getRedEnvelopeByJidInfo.getData().isHasNextPage();
                if (loadMore) {
                    // Example: page 1 reports hasNextPage true, so pageIndex becomes 2 and isEnd
                    // false; a later page reporting false leaves pageIndex unchanged and sets
                    // isEnd true.
                    pageIndex++;
                }
                isEnd = !loadMore;
                lmlist = getRedEnvelopeByJidInfo.getData().getList();
            }
        } catch (Exception e) {
        	FxLog.e(e.getMessage());
        } finally {
        	refreshList(lmlist);
        }
    }
    
    /**
     * REUSE runs the body inline when already on the UI thread; from the background methods it is
     * posted to the UI thread.
     */
    @UiThread(propagation = UiThread.Propagation.REUSE)
    void refreshList(List<LMData> lmlist) {
    	isLoading=false;
        adapter.addData(lmlist);
        adapter.notifyDataSetChanged();
        pullToRefreshListView.onRefreshComplete();
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    void clearList() {
        adapter.clearData();
        adapter.notifyDataSetChanged();
    }

    @Background(serial = "send")
    void getRedEnvelopeStatisticalByJid(){
    	// Stays null when the request fails, so refreshStatistical writes zeros.
    	LMGetStatisticalByReceivedIdInfo.Data lMGetStatisticalByReceivedIdInfo = null;
        try {
            GetRedEnvelopeStatisticalRequest request = new GetRedEnvelopeStatisticalRequest();
            request.setJid(application.getJid());
            request.setYear(selectedYear);
            LMGetStatisticalByReceivedIdInfo sendredpacket = lmBean.getRedEnvelopeStatisticalByJid(request);
            if (sendredpacket != null&&sendredpacket.isSuccess()) {
            	lMGetStatisticalByReceivedIdInfo = sendredpacket.getData();
            }
        } catch (Exception e) {
        	FxLog.e(e.getMessage());
        } finally {
        	refreshStatistical(lMGetStatisticalByReceivedIdInfo);
        }
    }
    
    @UiThread(propagation = UiThread.Propagation.REUSE)
    void refreshStatistical(LMGetStatisticalByReceivedIdInfo.Data data) {
        if (data != null) {
            lm_sended_money_sum.setText(StringUtil.formatDecimal(data.getTotalAmount()));
        	lm_sended_luckymoney_number.setText(String.valueOf(data.getQuantity()));
        }else {
            // Zeros replace the figures of the previously selected year rather than leaving them
            // shown.
            lm_sended_money_sum.setText(StringUtil.formatDecimal(0.0));
            lm_sended_luckymoney_number.setText(String.valueOf(0));
        }
    }
    
    /**
     * Handles contact property changes on the main thread: when the avatar, nickname or group of a
     * jid changes, refreshView is called once for each list entry whose jid matches.
     */
    public void onEventMainThread(RyJidProperty.RyEventPropertyChange propertyChange) {
        if (propertyChange.isHeadImageChanged() || propertyChange.isNickNameChanged() || propertyChange.isGroupChanged()) {
            for (LMData e : adapter.getDatas()) {
                if (e.getJid().equals(propertyChange.getJid())) {
                    adapterBean.refreshView(adapter, true);
                }
            }
        }
    }
   
}
