/*
 * Shows the details of one red envelope, chosen by the rid extra, as a paged list of receipts
 * under a header with the sender, greeting, amounts and status. handleData runs in the background,
 * fetches a page through LMBean and stores it in curLmData, then refreshUi fills the header on the
 * UI thread and appends new rows to ShowListAdapter. Pulling up at the end loads the next page,
 * guarded by the shared isLoading, isEnd and pageIndex fields. The sender can re-send the envelope
 * through a contact picker, which leads to handleAgain and then a chat message, and a row's
 * message can be edited through SendMessageActivity_ and saved by handleSendMessage.
 */
package com.branoro.luckymoney.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.branoro.ConnectApplication;
import com.branoro.activity.MdBaseActivity;
import com.branoro.bean.ConnectApplicationBean;
import com.branoro.common.log.FxLog;
import com.branoro.common.util.ScreenUtil;
import com.branoro.common.util.StringUtil;
import com.branoro.connect.R;
import com.branoro.luckymoney.adapter.ShowListAdapter;
import com.branoro.luckymoney.bean.LMBean;
import com.branoro.luckymoney.model.LMBase;
import com.branoro.luckymoney.model.LMData;
import com.branoro.luckymoney.model.LMRedEnvelopeInfo;
import com.branoro.luckymoney.model.LMSendAgainInfo;
import com.branoro.luckymoney.model.LMType;
import com.branoro.luckymoney.model.RedEnvelopeDtlsList;
import com.branoro.luckymoney.rest.request.GetRedEnvelopeRequest;
import com.branoro.luckymoney.rest.request.SaveMessageRequest;
import com.branoro.luckymoney.rest.request.SendRedEnvelopeRequest;
import com.branoro.wallet.activity.ChangeActivity_;
import com.branoro.wallet.activity.PasswordInitActivity_;
import com.branoro.wallet.activity.RealNameActivity_;
import com.branoro.wallet.bean.WalletBean;
import com.branoro.wallet.model.AccountDetailInfo;
import com.branoro.wallet.type.BindCardType;
import com.rockerhieu.emojicon.EmojiconTextView;
import com.lannonix.unicorn.xmpp.interfaces.RyChat;
import com.lannonix.unicorn.xmpp.interfaces.RyJidProperty;
import com.lannonix.unicorn.xmpp.interfaces.RyXMPPException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringRes;

@EActivity(R.layout.activity_lm_show)
public class ShowActivity extends MdBaseActivity {

	public static final String TAG = ShowActivity.class.getSimpleName();

	@App
	ConnectApplication application;

	@ViewById
	View show_layout;
	@ViewById
	TextView title_tv;
	@ViewById
	RelativeLayout title_layout;
	@ViewById
	PullToRefreshListView pullToRefreshListView;
	@ViewById
	View empty_layout;
	@ViewById
	TextView lm_show_footerbt;

	ListView listView;

	@SystemService
	LayoutInflater inflate;

	/**
	 * Envelope id shown here; it is sent as the rid of every request this screen makes.
	 */
	@Extra
	int rid;

	@Bean
	ConnectApplicationBean applicationBean;

	@Bean
	ConnectApplicationBean conapplicationBean;

	@Bean
	ShowListAdapter adapter;

	@Bean
	LMBean lmBean;

	/**
	 * Header views, looked up from the inflated header in afterViews; they stay null until
	 * afterViews runs.
	 */
	TextView lm_show_dir_names;
	ImageView lm_show_who;
	TextView lm_show_name;
	TextView lm_show_tochange;
	EmojiconTextView lm_show_greeting;
	TextView lm_show_mySplitAmount;
	TextView lm_show_status;
	ImageView lm_show_type;
	TextView lm_show_sorry;
	@StringRes
	String lm_luckymoney_detail;
	@StringRes
	String lm_show_direct_members;
	@StringRes
	String lm_whose_luckymoney;
	@StringRes
	String lm_whose_directional_luckymoney;
	@StringRes
	String lm_already_got;

	@StringRes
	String lm_luckymoney;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the flag is already in place while the base class's
		// onCreate runs.
		noActionBar = true;
		super.onCreate(savedInstanceState);
	};

	/**
	 * Request code for SendMessageActivity_; the send-again picker uses the literal 100 instead.
	 */
	public static final int REQUEST_MESSAGE = 200;

	@AfterViews
	public void afterViews() {
		title_tv.setText(lm_luckymoney_detail);
		empty_layout.setVisibility(View.GONE);
		// Starts wallet card preparation in the background, running alongside the first page load
		// below.
		prepareCards();
		// Inflated with a null parent and added as the list header, so it scrolls with the rows
		// and takes list position 0.
		View headerView = inflate.inflate(R.layout.view_lm_show_header, null);
		lm_show_dir_names = (TextView) headerView
				.findViewById(R.id.lm_show_dir_names);
		lm_show_who = (ImageView) headerView.findViewById(R.id.lm_show_who);
		lm_show_name = (TextView) headerView.findViewById(R.id.lm_show_name);
		lm_show_greeting = (EmojiconTextView) headerView
				.findViewById(R.id.lm_show_greeting);
		lm_show_mySplitAmount = (TextView) headerView
				.findViewById(R.id.lm_show_mySplitAmount);
		lm_show_status = (TextView) headerView
				.findViewById(R.id.lm_show_status);
		lm_show_type = (ImageView) headerView.findViewById(R.id.lm_show_type);
		lm_show_sorry = (TextView) headerView.findViewById(R.id.lm_show_sorry);
		lm_show_tochange = (TextView) headerView
				.findViewById(R.id.lm_show_tochange);
		lm_show_tochange.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the change screen only for a verified account with a pay password;
				// otherwise the check opens the missing setup step itself.
				if (isRealNameAuthAndHasPayPwd()) {
					ChangeActivity_.intent(ShowActivity.this).start();
				}
			}
		});

		listView = pullToRefreshListView.getRefreshableView();
		listView.addHeaderView(headerView);
		pullToRefreshListView.setPullToRefreshOverScrollEnabled(false);
		// Only pull-up at the end is enabled, so the empty pull-down callback never runs a load.
		pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		pullToRefreshListView.setAdapter(adapter);
		pullToRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// A pull while a page is loading, or after the last page, just ends the
						// refresh animation; otherwise the next page is fetched without clearing
						// the list.
						if (isEnd || isLoading) {
							pullToRefreshListView.onRefreshComplete();
						} else {
							handleData(false);
						}
					}
				});

		// Converted from dp so the fade behaves the same on every density; 60dp is taken as the
		// height of every row, header included.
		final int titleThreshold = ScreenUtil.dip2px(context, 50);
		final int itemH = ScreenUtil.dip2px(context, 60);
		pullToRefreshListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Image loading pauses while the list moves and resumes once it is idle.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					applicationBean.getImageLoader().resume();
				} else {
					applicationBean.getImageLoader().stop();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Fades the title bar in over the first 50dp of scroll. Example: with a threshold
				// of 150px and scrollY of 75px, alpha is (75/150)*255 = 127; from 150px on it
				// stays fully opaque.
				int scrollY = getScrollY(itemH);
				int alpha;
				if (scrollY <= 0) {
					alpha = 0;
				} else if (scrollY > 0 && scrollY < titleThreshold) {
					alpha = (int) (((float) scrollY / titleThreshold) * 255);
				} else {
					alpha = 255;
				}
				title_layout.setBackgroundColor(Color.argb(alpha, 238, 95, 80));
			}
		});

		handleData(true);
	}

	/**
	 * Estimates the scroll offset in pixels: each row above the first visible one counts as
	 * itemHeight, plus how far the first visible row is pushed above the top. Example: first
	 * visible position 2, itemHeight 180px, first row top at -40 gives 2*180 + 40 = 400. An empty
	 * list gives 0.
	 */
	public int getScrollY(int itemHeight) {
		ListView listView = pullToRefreshListView.getRefreshableView();
		View firstRow = listView.getChildAt(0); // this is the first visible row
		if (firstRow == null) {
			return 0;
		}
		int top = -firstRow.getTop();
		int pos = listView.getFirstVisiblePosition(); // It's a ListView
		FxLog.d(TAG, "top=" + top);
		return pos * itemHeight + top;
	}

	@Click(R.id.back)
	void clickBack() {
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			// 100 is the code the send-again picker is started with in refreshUi; a missing extra
			// leaves jid or jids as an empty string.
			if (requestCode == 100) {
				String jid = "";
				if (data.hasExtra("jid")) {
					jid = data.getStringExtra("jid");
				}
				String jids = "";
				if (data.hasExtra("jids")) {
					// The picked jids array is passed with ',' to StringUtil.listToString to form
					// one value for the request.
					jids = StringUtil.listToString(
							data.getStringArrayExtra("jids"), ',');
				}

				handleAgain(jid, jids);
			} else if (requestCode == REQUEST_MESSAGE) {
				if (data.hasExtra("message")) {
					String message = data.getStringExtra("message");
					handleSendMessage(message);
				}
			}
		}
	}

	@Background
	void handleAgain(String jid, String jids) {
		SendRedEnvelopeRequest request = new SendRedEnvelopeRequest();
		request.setRid(String.valueOf(rid));
		request.setReceived_id(jid);

		if (!TextUtils.isEmpty(jids)) {
			request.setReceived_ids(jids);
		}

		LMSendAgainInfo info = lmBean.sendRedEnvelope(request);
		if (info != null && info.isSuccess()) {
			handleChat(jid, info.getData().getSendRecordId());
		}
	}

	@Background
	void handleChat(String jid, int sendRecordId) {
		if (curLmData == null) {
			return;
		}
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("actionType", "2");
		map.put("jid", String.valueOf(curLmData.getJid()));
		map.put("rid", String.valueOf(curLmData.getRid()));
		map.put("type", String.valueOf(curLmData.getType()));
		map.put("message", curLmData.getMessage());
		map.put("sendRecordId", String.valueOf(sendRecordId));
		try {
			List<RyChat.RichObject> richObjects = new ArrayList<RyChat.RichObject>();
			richObjects.add(new RyChat.RichText("[" + lm_luckymoney + "]"));
			if (property.getType(jid) == RyJidProperty.Type.contact) {
				chat.chat(jid, richObjects, false, map);
			} else {
				chat.groupChat(jid, richObjects, map);
			}
			finish();
		} catch (RyXMPPException e) {
			e.printStackTrace();
		}
	}

	@Background
	void handleData(boolean reload) {
		isLoading = true;
		if (reload) {
			pageIndex = 1;
			adapter.clearData();
			showLoading();
		}

		try {
			GetRedEnvelopeRequest request = new GetRedEnvelopeRequest();
			request.setRid(String.valueOf(rid));
			request.setDtlPageIndex(String.valueOf(pageIndex));
			request.setDtlPageSize(String.valueOf(pageSize));
			request.setJid(application.getJid());
			LMRedEnvelopeInfo result = lmBean.getRedEnvelope(request);
			if (result != null && result.isSuccess()) {
				curLmData = result.getData();
				loadMore = curLmData.getRedEnvelopeDtls().isHasNextPage();
				if (loadMore) {
					pageIndex++;
				}

				isEnd = loadMore ? false : true;
			}
		} catch (Exception e) {
			FxLog.e(e.getMessage());
		} finally {
			hideLoading();
			refreshUi();
		}
	}

	@Background
	void handleSendMessage(String msg) {
		SaveMessageRequest sendMesReq = new SaveMessageRequest();
		sendMesReq.setRid(String.valueOf(rid));
		sendMesReq.setJid(application.getJid());
		sendMesReq.setMsg(msg);
		LMBase result = lmBean.saveMessage(sendMesReq);
		if (result != null && result.isSuccess()) {
			refreshMessage(msg);
		} else {
			applicationBean.showToast(getString(R.string.lm_message_fail));
		}
	}

	@UiThread
	void refreshMessage(String msg) {
		RedEnvelopeDtlsList item = adapter.getItem(messagePostion);
		if (item != null) {
			item.setMessage(msg);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Latest envelope data from handleData; while it is null, refreshUi only ends the refresh and
	 * handleChat returns without sending.
	 */
	LMData curLmData;
	@Bean
	WalletBean mWalletBean;

	@Background
	void prepareCards() {
		try {
			mWalletBean.prepareCards();
		} catch (Exception e) {
			FxLog.e(e.getMessage());
		}
	}

	/**
	 * Paging state shared by the background loader and the UI callbacks: pageIndex is the next
	 * page to request, isEnd is set once no next page exists, and isLoading blocks overlapping
	 * pulls.
	 */
	int pageIndex = 1;
	int pageSize = 10;
	boolean isEnd;
	boolean isLoading;
	boolean loadMore;

	@UiThread
	void refreshUi() {
		isLoading = false;
		if (curLmData != null) {
			conapplicationBean.loadHeadImage(lm_show_who, curLmData.getJid(),
					true);
			String messageStr = curLmData.getMessage();
			if (!TextUtils.isEmpty(messageStr)) {
				lm_show_greeting.setText(curLmData.getMessage());
				lm_show_greeting.setVisibility(View.VISIBLE);
			} else {
				lm_show_greeting.setVisibility(View.GONE);
			}

			// The amount and the change link appear only when the user got a positive share.
			if (curLmData.getMySplitAmount() > 0) {
				lm_show_mySplitAmount.setVisibility(View.VISIBLE);
				lm_show_tochange.setVisibility(View.VISIBLE);
				lm_show_sorry.setVisibility(View.GONE);
				lm_show_mySplitAmount.setText(StringUtil.formatDecimal(curLmData
						.getMySplitAmount()));
			} else {
				lm_show_mySplitAmount.setVisibility(View.GONE);
				lm_show_tochange.setVisibility(View.GONE);
			}
			if (LMType.Direct == LMType.getLmType(curLmData.getType())) {
				lm_show_dir_names.setVisibility(View.VISIBLE);
				// sendee is a comma-separated list of jids turned into nicknames. Example: "a,b"
				// builds "NickA,NickB," and the last character is cut to drop the trailing comma.
				String[] names = curLmData.getSendee().split(",");
				StringBuilder sb = new StringBuilder();
				for (String name : names) {
					sb.append(property.getNickName(name));
					sb.append(",");
				}
				String members = sb.substring(0, sb.length() - 1);
				if (!TextUtils.isEmpty(members)) {
					lm_show_dir_names.setText(String.format(
							lm_show_direct_members, members));
				}
			} else {
				lm_show_dir_names.setVisibility(View.GONE);
			}

			final LMType type = LMType.getLmType(curLmData.getType());
			switch (type) {
			case Common:
				lm_show_name.setText(String.format(
						getString(R.string.lm_whose_luckymoney),
						property.getNickName(curLmData.getJid())));
				lm_show_type.setVisibility(View.GONE);
				break;
			case Lucky:
				lm_show_name.setText(String.format(
						getString(R.string.lm_whose_luckymoney),
						property.getNickName(curLmData.getJid())));
				lm_show_type.setVisibility(View.VISIBLE);
				break;
			case Direct:
				lm_show_name.setText(String.format(
						getString(R.string.lm_whose_directional_luckymoney),
						property.getNickName(curLmData.getJid())));
				lm_show_type.setVisibility(View.GONE);
				break;
			default:
				break;
			}

			// A finished envelope shows count, total and time taken; an unfinished one shows
			// received out of quantity and the amounts.
			if (curLmData.isSplitOver()) {
				lm_show_status.setText(String.format(
						getString(R.string.lm_splitover_sec),
						curLmData.getQuantity(),
						StringUtil.formatDecimal(curLmData.getTotalAmount()),
						StringUtil.formatDuring(curLmData.getDuration())));
			} else {
				lm_show_status.setText(String.format(
						getString(R.string.lm_already_got),
						curLmData.getReceivedCount(), curLmData.getQuantity(),
						StringUtil.formatDecimal(curLmData.getSplitAmount()),
						StringUtil.formatDecimal(curLmData.getTotalAmount())));
			}
			// Milliseconds since the expiry time; zero or less means not yet expired. If the time
			// string fails to parse it stays 0 and counts as not expired.
			long expored = 0;
			try {
				SimpleDateFormat formatter = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				Date exporedTime = formatter
						.parse(curLmData.getExpiredTime());
				expored = Calendar.getInstance().getTime().getTime()
						- exporedTime.getTime();
			} catch (ParseException e) {
				e.printStackTrace();
			}
			// Send again is offered only to the sender, while the envelope is not fully claimed,
			// for type 1 or 2, and before expiry. The picker result returns in onActivityResult
			// with code 100.
			if (curLmData.getJid().equals(application.getJid())
					&& !curLmData.isSplitOver()
					&& (curLmData.getType() == 1 || curLmData.getType() == 2)
					&& expored <= 0) {
				lm_show_footerbt.setVisibility(View.VISIBLE);
				lm_show_footerbt.setText(getString(R.string.lm_send_again));
				lm_show_footerbt.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ChooseContactsActivity_.intent(activity)
								.quantity(curLmData.getQuantity()).type(type)
								.startForResult(100);
					}
				});
			} else {
				lm_show_footerbt.setVisibility(View.GONE);
			}

			// Appends only rows the adapter does not already contain, so a repeated page adds no
			// duplicates; on reload the adapter was cleared first.
			List<RedEnvelopeDtlsList> lists = curLmData.getRedEnvelopeDtls()
					.getList();
			for (RedEnvelopeDtlsList item : lists) {
				if (!adapter.getDatas().contains(item)) {
					adapter.addData(item);
				}
			}
			adapter.setType(type);
			adapter.notifyDataSetChanged();
		}
		pullToRefreshListView.onRefreshComplete();
	}

	/**
	 * Remembers which row's message is being edited; the result comes back in onActivityResult
	 * under REQUEST_MESSAGE. overridePendingTransition(0, 0) turns off the opening animation.
	 */
	public void showSendMessage(View view, int postion) {
		messagePostion = postion;
		SendMessageActivity_.intent(this).startForResult(REQUEST_MESSAGE);
		overridePendingTransition(0, 0);
	}

	int messagePostion;

	/**
	 * check the account is set realName and payPwd
	 */
	private boolean isRealNameAuthAndHasPayPwd() {
		// True only when account info exists, real-name auth is done and a pay password is set;
		// otherwise the first missing step opens with a toast. With no account info it returns
		// false and shows nothing.
		boolean isAuth = false;
		AccountDetailInfo accountDetailInfo = mWalletBean
				.getAccountDetailInfo();
		if (accountDetailInfo != null) {
			if (!accountDetailInfo.isRealNameAuth()) {
				applicationBean.showToast(R.string.mc_wlt_auth_first);
				RealNameActivity_.intent(this)
						.mBindCardType(BindCardType.REAL_NAME_AUTH).start();
			} else if (!accountDetailInfo.hasPayPwd()) {
				applicationBean.showToast(R.string.mc_wlt_set_pay_pwd_first);
				PasswordInitActivity_.intent(this).start();
			} else {
				isAuth = true;
			}
		}

		return isAuth;
	}
}
