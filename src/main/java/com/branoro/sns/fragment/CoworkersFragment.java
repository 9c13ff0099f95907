/*
 * Shows a paged feed of dynamics, either for the user given by the jid argument or, when jid is
 * empty, the combined feed, under a header with avatar, nickname and background. afterViews wires
 * the manager, list and pull-to-refresh: pull-down resets paging and reloads, and pull-up asks the
 * server for the next page, starting from the timestamp held in begin. The server calls do not
 * fill the list themselves. Each RyEventDynamicReceiver event schedules a delayed rebuild that
 * re-reads the manager's whole collection, sorts it newest first and replaces the adapter
 * contents. Praise, comment and delete actions go to the manager, and its events update the
 * adapter; pageNo, begin, isFinish, position and targetJid are shared across these handlers.
 */
package com.branoro.sns.fragment;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.branoro.bean.ConnectApplicationBean;
import com.branoro.connect.R;
import com.branoro.fragment.MdBaseFragment;
import com.branoro.sns.adapter.CoworkerAdapter;
import com.branoro.sns.event.ClickPraiseEvent;
import com.branoro.sns.event.CommentClickEvent;
import com.branoro.sns.event.DeleteDynamicEvent;
import com.branoro.widget.ActionSheet;
import com.rockerhieu.emojicon.EmojiconEditText;
import com.lannonix.unicorn.logs.RyLog;
import com.lannonix.unicorn.tools.JavaUtils;
import com.lannonix.unicorn.tools.XMPPUtils;
import com.lannonix.unicorn.xmpp.interfaces.RyCoworkersManager;
import com.lannonix.unicorn.xmpp.interfaces.RyDynamic;
import com.lannonix.unicorn.xmpp.interfaces.RyPraise;
import com.lannonix.unicorn.xmpp.interfaces.RyXMPPException;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_coworkers)
public class CoworkersFragment extends MdBaseFragment {

    /**
     * Number of dynamics requested per server page.
     */
    private final static int PAGE_SIZE = 10;
    /**
     * One-based page counter; page 1 makes the next server load start again from the current time.
     */
    private int pageNo = 1;
    /**
     * Number of delayed refreshes still pending, guarded by synchronizing on this fragment, so
     * that only the last one in a burst rebuilds the list.
     */
    private int dynamicCount = 0;
    /**
     * Adapter position and reply target from the latest comment click; sendReply reads both.
     */
    private int position = 0;
    private String targetJid = "";
    /**
     * Set when a page reports a count of 0; until a pull-down clears it, pull-up only shows the
     * finished toast.
     */
    private boolean isFinish = false;
    /**
     * UTC timestamp the next page query starts from; after each successful load it moves to the
     * result's end.
     */
    private String begin;
    @FragmentArg
    String jid;
    View headerView;
    @Bean
    ConnectApplicationBean applicationBean;
    @Bean
    CoworkerAdapter coworkerAdapter;
    @ViewById(R.id.coworkers_list_view)
    PullToRefreshListView mPullToRefreshListView;
    @ViewById(R.id.toolbar_bottom)
    RelativeLayout mBottomBar;
    @ViewById(R.id.edit_input_text)
    EmojiconEditText mEditText;
    ListView mListView;
    RyCoworkersManager coworkersManager;
    InputMethodManager inputManager;
    @AfterViews
    void afterViews() {
        coworkerAdapter.setJid(connection.getJid());
        coworkersManager = xmppBean.providerCoworkersManager();
        // Prepares the manager before the first load; pull-down calls it again before reloading
        // from page 1.
        coworkersManager.init();

        headerView = LayoutInflater.from(getActivity()).inflate(R.layout.coworkers_header_view,null);
        mPullToRefreshListView.setPullToRefreshOverScrollEnabled(false);
        mListView = mPullToRefreshListView.getRefreshableView();
        // On older platform versions a ListView needs its header views added before the adapter is
        // set, so this precedes setAdapter.
        mListView.addHeaderView(headerView);
        mPullToRefreshListView.setAdapter(coworkerAdapter);
        mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Resetting these three values makes loadDynamicFromServer query from now and lets
                // pull-up page again.
                pageNo = 1;
                isFinish = false;
                coworkersManager.init();
                begin = local2UTC(new Date());
                loadDynamicFromServer();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Once the server has reported an empty page, pull-up only closes the spinner with
                // the finished toast.
                if (!isFinish) {
                    pageNo = pageNo + 1;
                    loadDynamicFromServer();
                } else {
                    refreshComplete(R.string.load_finish);
                }
            }
        });
        initHeaderView();
        loadDynamic();
        inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        mListView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (inputManager.isActive()) {
                    //当有输入法显示的时候隐藏掉
                    inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                // The touch is not consumed, so the list still scrolls after the keyboard is
                // hidden.
                return false;
            }
        });
        mBottomBar.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // the bar moving down by more than 100px means the soft keyboard was closed
                if (oldBottom != 0 && bottom != 0 && (oldBottom - bottom) > 100) {
                } else if (oldBottom != 0 && bottom != 0 && (bottom - oldBottom) > 100) {
                    // The bar's bottom growing by more than 100 px hides it; for example,
                    // oldBottom 1200 and bottom 1800 gives 600, so the reply bar is hidden.
                    mBottomBar.setVisibility(View.GONE);
                }

            }
        });
    }

    @UiThread
    void hideReply(){
        mBottomBar.setVisibility(View.GONE);
    }

    /**
     * The combined feed shows cached dynamics at once. After one second, setRefreshing puts the
     * list into its refreshing state, which runs the pull-down handler above and loads from the
     * server.
     */
    private void loadDynamic() {
        if (TextUtils.isEmpty(jid)) {
            loadDynamicFromCache();
        }
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                pageNo = 1;
                mPullToRefreshListView.setRefreshing();
            }
        }, 1000);
    }

    /**
     * Only a non-empty cache is shown, and it is appended (isCache true) rather than replacing the
     * adapter contents.
     */
    private void loadDynamicFromCache() {
        List<RyDynamic> list = coworkersManager.getCache();
        if (list != null && !list.isEmpty()) {
            notifyDynamicDataChanged(list, true);
        }
    }

    /**
     * Runs on a background thread and only asks the manager for a page; the list itself changes
     * when the manager's receive event triggers refreshDynamicData.
     */
    @Background
    void loadDynamicFromServer() {
        // A null begin covers a pull-up before any pull-down has set it.
        if (pageNo == 1 || begin == null){
            begin = local2UTC(new Date());
        }
        RyCoworkersManager.DynamicResult result = null;
        try {
            if (TextUtils.isEmpty(jid)) {
                result = coworkersManager.getAllTargetPageDynamic(begin, null, PAGE_SIZE, 0);
            } else {
                result = coworkersManager.getPageDynamic(jid, begin, null, PAGE_SIZE, 0);
            }
        } catch (RyXMPPException e) {
            e.printStackTrace();
            // On failure result stays null, so begin and isFinish keep their values and the same
            // page can be retried.
            refreshComplete(com.telbevo.sdk.R.string.do_fail);
        }
        if (result != null) {
            // The next page query continues from where this one ended.
            begin = result.getEnd();
            Log.d("INFO", result.getCount());
            try {
                int resultCount = Integer.parseInt(result.getCount());
                // A count of 0 marks the end of the feed; a count that does not parse as a number
                // is only logged, and paging continues.
                if (resultCount == 0) {
                    isFinish = true;
                    refreshComplete(R.string.load_finish);
                }
            } catch (Exception e) {
                RyLog.e(e.getMessage());
            }
        }
    }

    /**
     * Runs in the background to read the nickname and background URL, then posts the view updates
     * to the main thread. An empty jid shows the signed-in user's own header.
     */
    @Background
    void initHeaderView() {
        final ImageView background = (ImageView) headerView.findViewById(R.id.coworkers_background);
        final ImageView avatarImage = (ImageView) headerView.findViewById(R.id.coworkers_avatar);
        final TextView nameView = (TextView) headerView.findViewById(R.id.coworkers_nickname);

        String userJid = jid;
        if (TextUtils.isEmpty(jid)) {
            userJid = connection.getJid();
        }
        final String headerJid = userJid;
        final String nickName = property.getNickName(userJid);
        String url = null;
        boolean hasUrl = false;
        try {
            url = coworkersManager.getBackground(userJid);
            // This is reached only if getBackground did not throw, so a failed lookup skips
            // loading the background image entirely.
            hasUrl = true;
        } catch (RyXMPPException e) {
            e.printStackTrace();
        }
        final String backgroundUrl = url;
        final boolean loadBackground = hasUrl;

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                nameView.setText(nickName);
                applicationBean.loadHeadImage(avatarImage, headerJid);
                if (loadBackground) {
                    // Shows ic_sns_default as the default image for the background.
                    applicationBean.loadUrlImage(background, backgroundUrl, R.drawable.ic_sns_default);
                }
                background.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    }
                });
                avatarImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    }
                });
            }
        });
    }

    public void onEvent(RyCoworkersManager.RyEventDynamicReceiver event) {

        // Every received notification counts toward the debounce in refreshDynamicData.
        delayRefreshDynamic();
    }

    /**
     * Increments the pending count under the lock before scheduling, so the scheduled run sees
     * this event.
     */
    void delayRefreshDynamic() {
        synchronized (this) {
            dynamicCount++;
        }
        refreshDynamicData();
    }

    /**
     * Runs two seconds after each schedule and decrements the pending count; only the run that
     * brings it to zero rebuilds. For example, with events at 0, 0.5 and 1 s the count reaches 3;
     * the runs at 2 s and 2.5 s leave 2 and 1, and the run at 3 s reaches 0 and rebuilds once.
     */
    @Background(delay = 2000)
    void refreshDynamicData() {
        int remaining;
        synchronized (this) {
            remaining = --dynamicCount;
        }
        if (remaining <= 0) {

            List<RyDynamic> dynamicList;
            // With a jid set, the target feed is read (getPageDynamic fills it); otherwise all
            // dynamics (getAllTargetPageDynamic fills them), which matches the two paging calls above.
            if (!TextUtils.isEmpty(jid)) {
                dynamicList = JavaUtils.collectionToList(coworkersManager.getTargetDynamics());
            } else {
                dynamicList = JavaUtils.collectionToList(coworkersManager.getDynamics());
            }
            Collections.sort(dynamicList, new Comparator<RyDynamic>() {
                @Override
                public int compare(RyDynamic dynamic1, RyDynamic dynamic2) {
                    // The arguments are compared in reverse, which orders the list newest first.
                    return dynamic2.getTimeStamp().compareTo(dynamic1.getTimeStamp());
                }
            });
            // False makes notifyDynamicDataChanged replace the adapter contents with this full,
            // sorted list.
            notifyDynamicDataChanged(dynamicList, false);
        }
    }

    @UiThread
    void notifyDynamicDataChanged(List<RyDynamic> dynamicList, boolean isCache) {
        // Cache data is always appended. Server data is the manager's full collection, so it
        // always replaces the adapter contents.
        if (!isCache) {
            coworkerAdapter.clearData();
        }

        for (RyDynamic ryDynamic : dynamicList) {
            coworkerAdapter.addData(ryDynamic);
        }
        coworkerAdapter.notifyDataSetChanged();
        // Ends both the loading indicator and the pull-to-refresh spinner that
        // loadDynamicFromServer leaves open on success.
        hideLoading();
        mPullToRefreshListView.onRefreshComplete();
    }

    /**
     * Formats the date in UTC with a literal T and Z, so the string does not depend on the device
     * time zone. SimpleDateFormat instances must not be shared across threads, and this is called
     * from both the UI thread and background threads, so each call creates its own.
     */
    private String local2UTC(Date date)
    {
        SimpleDateFormat utcFormater = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        utcFormater.setTimeZone(TimeZone.getTimeZone("UTC"));
        return utcFormater.format(date);
    }


    /**
     * Toggles the signed-in user's praise on the dynamic at the event's position. The loading
     * indicator stays on until RyEventPraised or RyEventCancelPraise arrives, or until the call
     * throws.
     */
    public void onEvent(ClickPraiseEvent event) {
        showLoading();
        int position = event.getPosition();
        boolean isPraise = false;

        // The scan does not stop at a match; isPraise ends true if any praise carries the user's
        // own jid.
        for (RyPraise ryPraise : coworkerAdapter.getItem(position).getPraises()) {
            if (ryPraise.getJid().equals(connection.getJid())) {
                isPraise = true;
            }
        }
        try {
            if (!isPraise) {
                coworkersManager.praiseDynamic(coworkerAdapter.getItem(event.getPosition()).getDynamicId());
            } else {
                coworkersManager.cancelDynamicPraise(coworkerAdapter.getItem(event.getPosition()).getDynamicId());
            }
        } catch (RyXMPPException e) {
            RyLog.e(e.getMessage());
            hideLoading();
            applicationBean.showToast(com.telbevo.sdk.R.string.do_fail);
        }

    }

    /**
     * An empty author jid means a reply to the dynamic itself, and another user's comment opens a
     * reply to that user. The user's own comment instead offers deletion. Position and targetJid
     * are stored first because sendReply reads them.
     */
    public void onEvent(CommentClickEvent event) {
        position = event.getPosition();
        targetJid = event.getUserJid();
        if(TextUtils.isEmpty(event.getUserJid())){
            showReplyView();
        }else if(XMPPUtils.sameJid(connection.getJid(), event.getUserJid(), false)){
            showAction(event.getDynamicId(), event.getCommentId());
        }else{
            showReplyView();
        }
    }

    @UiThread
    void showChangeBackgroundAction() {

        ActionSheet.ActionSheetListener actionSheetListener = new ActionSheet.ActionSheetListener() {
            @Override
            public void onDismiss(ActionSheet actionSheet, boolean isCancel) {

            }

            @Override
            public void onOtherButtonClick(ActionSheet actionSheet, int index) {

            }
        };

        ActionSheet actionSheet = ActionSheet.createBuilder(getActivity(),
                getFragmentManager())
                .setCancelButtonTitle(com.branoro.style.R.string.cancel)
                .setOtherButtonTitles(getString(com.branoro.core.R.string.delete))
                .setCancelableOnTouchOutside(true)
                .setListener(actionSheetListener).build();
        actionSheet.show();
    }

    /**
     * Opens a cancel/delete sheet for the user's own comment; only index 0, the delete button,
     * sends a request, and the comment leaves the list through the manager's later refresh.
     */
    @UiThread
    void showAction(final String dynamicId, final String commentId) {

        ActionSheet.ActionSheetListener actionSheetListener = new ActionSheet.ActionSheetListener() {
            @Override
            public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
            }

            @Override
            public void onOtherButtonClick(ActionSheet actionSheet, int index) {

                switch (index) {
                    case 0:
                    	try {
                    		coworkersManager.deleteDynamicComment(dynamicId, commentId);
                    	} catch (RyXMPPException e) {
                    		e.printStackTrace();
                    	}
                        break;
                }

            }
        };

        ActionSheet actionSheet = ActionSheet.createBuilder(getActivity(),
                getFragmentManager())
                .setCancelButtonTitle(com.branoro.style.R.string.cancel)
                .setOtherButtonTitles(getString(com.branoro.core.R.string.delete))
                .setCancelableOnTouchOutside(true)
                .setListener(actionSheetListener).build();
        actionSheet.show();
    }

    /**
     * Sends the text as a comment on the dynamic at the stored position, addressed to the stored
     * targetJid. Blank input sends nothing but still clears the field and toggles the keyboard. If
     * the manager throws, the text is left in place for another try.
     */
    @Click(R.id.send)
    void sendReply(){
    	try {
            String inputText = mEditText.getText().toString();
            if (!TextUtils.isEmpty(inputText)) {
                String dynamicId = coworkerAdapter.getItem(position).getDynamicId();
                coworkersManager.commentDynamic(dynamicId, inputText, targetJid);
            }
            mEditText.setText("");
            ((InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(0,InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (RyXMPPException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Shows the reply bar, focuses the input field and asks for the soft keyboard.
     */
    @UiThread
    void showReplyView(){
    	mBottomBar.setVisibility(View.VISIBLE);
        mEditText.setFocusable(true);
        mEditText.setFocusableInTouchMode(true);
        mEditText.requestFocus();
        InputMethodManager inputManager =
                (InputMethodManager)mEditText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.showSoftInput(mEditText,0);
    }

    public void onEvent(RyCoworkersManager.RyEventPraised event) {
        // Redraws the list so the changed praise state shows, and ends the indicator started in
        // the ClickPraiseEvent handler.
        coworkerAdapter.notifyDataSetChanged();
        hideLoading();
    }

    public void onEvent(RyCoworkersManager.RyEventCancelPraise event) {
        // Same as a praise, for a cancelled praise: redraw and end the indicator.
        coworkerAdapter.notifyDataSetChanged();
        hideLoading();
    }

    /**
     * Requests deletion of the dynamic at the event's position. The indicator stays until
     * RyEventDelDynamic arrives, or the call throws and a failure toast is shown.
     */
    public void onEvent(DeleteDynamicEvent event) {
    	showLoading();
    	try {
			coworkersManager.deleteDynamic(coworkerAdapter.getItem(event.getPosition()).getDynamicId());
		} catch (RyXMPPException e) {
			e.printStackTrace();
			hideLoading();
			applicationBean.showToast(com.telbevo.sdk.R.string.do_fail);
		}
    }

    /**
     * Removes the first adapter item whose id matches the deleted dynamic; the loop stops there
     * because removeData shifts the later indices.
     */
    public void onEvent(RyCoworkersManager.RyEventDelDynamic event) {
    	hideLoading();
        String delDynamicId = event.getDynamicId();
        for (int i = 0; i < coworkerAdapter.getDatas().size(); i++) {
			if (delDynamicId.equals(coworkerAdapter.getDatas().get(i).getDynamicId())) {
				coworkerAdapter.removeData(i);
				notifyAdapter();
				break;
			}
		}
    }

    public void onEvent(RyCoworkersManager.RyEventDynamicPublished event) {
        RyDynamic dynamic = event.getDynamic();
        if (dynamic != null) {
            // New dynamics go to position 0, keeping the newest-first order used by
            // refreshDynamicData.
            coworkerAdapter.addData(0, dynamic);
            notifyAdapter();
        }

    }

    public void onEvent(RyCoworkersManager.RyEventServicedDiscovery event) {
        // Ends any running pull-to-refresh with the service discovery message.
        refreshComplete(R.string.coworker_service_discovery);
    }

    @UiThread
    void refreshComplete(int message) {
        applicationBean.showToast(message);
        mPullToRefreshListView.onRefreshComplete();
    }

    @UiThread
    void notifyAdapter() {
        coworkerAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        // Only the combined feed is saved, matching loadDynamicFromCache, which reads the cache
        // only when jid is empty.
        if (TextUtils.isEmpty(jid)) {
            coworkersManager.saveCache();
        }
        super.onDestroy();
    }

}
