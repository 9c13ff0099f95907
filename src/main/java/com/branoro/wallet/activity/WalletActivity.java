/*
 * Wallet home screen: shows the balance, hosts WalletAppFragment and offers the refresh, menu,
 * change and transfer actions. Each action runs only inside the callback of
 * mWalletAuthBean.checkNameAuthAndHasPayPwd, and that callback sets mUserSuccess. The balance is
 * queried on a background thread through mWalletBean. refreshBalanceUI then reads the cached
 * balance info on the UI thread. Later resumes and successful PayEvents query the balance again. A
 * contact chosen for transfer is forwarded to TransferActivity.
 */
package com.branoro.wallet.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshMideaScrollView;
import com.branoro.activity.MdBaseActivity;
import com.branoro.bean.AppBean;
import com.branoro.bean.CommonTitleBean;
import com.branoro.bean.ConnectApplicationBean;
import com.branoro.common.log.FxLog;
import com.branoro.common.util.FragmentUtil;
import com.branoro.connect.R;
import com.branoro.helper.ConnectIntentBuilder;
import com.branoro.wallet.bean.WalletAuthBean;
import com.branoro.wallet.bean.WalletBean;
import com.branoro.wallet.fragment.WalletAppFragment;
import com.branoro.wallet.fragment.WalletAppFragment_;
import com.branoro.wallet.tool.WalletEvent;
import com.branoro.wallet.tool.WalletUtils;
import com.branoro.wallet.type.PayResult;
import com.branoro.widget.ActionSheet;
import com.branoro.widget.MideaScrollView;

import java.util.concurrent.atomic.AtomicBoolean;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_wallet)
public class WalletActivity extends MdBaseActivity {
	/**
	 * Request code for the contact chooser, matched again in onActivityResult.
	 */
	private static final int FLAG_REQUEST_CODE_TRANSFER = 0;
	@Bean
	ConnectApplicationBean applicationBean;
	@Bean
	WalletAuthBean mWalletAuthBean;
	@Bean
	WalletBean mWalletBean;
	@Bean
	AppBean mAppBean;

	@ViewById(R.id.pullToRefreshScrollView)
	PullToRefreshMideaScrollView pullToRefreshScrollView;
	/**
	 * Not injected; taken from pullToRefreshScrollView in afterViews.
	 */
	MideaScrollView scrollView;

	@ViewById
	TextView wlt_main_balance;
	private WalletAppFragment mWalletAppFragment;
	/**
	 * mFirstLoad is true until the first onResume, and mUserSuccess turns true once any auth-check
	 * callback has run.
	 */
	private AtomicBoolean mFirstLoad = new AtomicBoolean(true);
	private AtomicBoolean mUserSuccess = new AtomicBoolean(false);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		noActionBar = true;
		super.onCreate(savedInstanceState);
	}

	@AfterViews
	void afterViews() {
		mTitleBean.setTitleView(this, new CommonTitleBean.NavBarCallback() {
			@Override
			public void onClick(View v) {
				finish();
			}
		}, R.string.mc_wlt, R.drawable.mc_ic_more, new CommonTitleBean.NavBarCallback() {
			@Override
			public void onClick(View v) {
				ActionSheet.ActionSheetListener listener = new ActionSheet.ActionSheetListener() {
					@Override
					public void onOtherButtonClick(ActionSheet actionSheet,
							int index) {
						// Index 0 is the trade record and 1 is password management, in the order
						// given to setOtherButtonTitles.
						handleMoreDelay(index);
					}

					@Override
					public void onDismiss(ActionSheet actionSheet,
							boolean isCancel) {
					}
				};
				ActionSheet actionSheet = ActionSheet
						.createBuilder(WalletActivity.this,
								WalletActivity.this.getSupportFragmentManager())
						.setCancelButtonTitle(com.branoro.style.R.string.cancel)
						.setOtherButtonTitles(
								getString(R.string.mc_wlt_trade_record),
								getString(R.string.mc_wlt_pwd_manage))
						.setCancelableOnTouchOutside(true).setListener(listener)
						.build();
				actionSheet.show();
			}
		}, false);

		scrollView = pullToRefreshScrollView.getRefreshableView();
		pullToRefreshScrollView.setPullToRefreshOverScrollEnabled(false);
		pullToRefreshScrollView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<MideaScrollView>() {
					@Override
					public void onRefresh(
							PullToRefreshBase<MideaScrollView> refreshView) {
						// The spinner is dismissed after a fixed one-second delay, whether or not
						// the reload has finished.
						onRefreshDataComplete();
						mWalletAuthBean.checkNameAuthAndHasPayPwd(
								WalletActivity.this,
								new WalletAuthBean.ActionCallback() {
									@Override
									public void action() {
										mUserSuccess.set(true);
										// A pull refresh also reloads apps through mAppBean, which
										// the initial load does not.
										mAppBean.loadApp();
										refreshBalance();
										prepareCards();
									}
								});
					}
				});
		pullToRefreshScrollView.getRefreshableView().setOnScrollListener(
				new MideaScrollView.OnScrollListener() {
					@Override
					public void onScrollStart() {
						// Image loading pauses while the page scrolls and resumes when scrolling
						// stops.
						applicationBean.getImageLoader().pause();
					}

					@Override
					public void onScrollStopped() {
						applicationBean.getImageLoader().resume();
					}
				});

		mWalletAppFragment = WalletAppFragment_.builder().build();
		FragmentUtil.replaceFragment(getSupportFragmentManager(),
				mWalletAppFragment, R.id.container_wallet_app);

		// Shows any balance already cached in mWalletBean before the new query returns.
		refreshBalanceUI();
		mWalletAuthBean
				.checkNameAuthAndHasPayPwd(this, new WalletAuthBean.ActionCallback() {
					@Override
					public void action() {
						mUserSuccess.set(true);
						refreshBalance();
						prepareCards();
					}
				});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The first resume follows afterViews, which already starts the load, so it only clears
		// mFirstLoad; later resumes refresh only after an auth check has passed.
		if (!mFirstLoad.get() && mUserSuccess.get()) {
			refreshBalance();
		} else {
			mFirstLoad.set(false);
		}
	}

	/**
	 * Runs on the UI thread 100 ms after the menu click; the chosen screen opens only if the auth
	 * check calls back.
	 */
	@UiThread(delay = 100, propagation = UiThread.Propagation.REUSE)
	void handleMoreDelay(final int which) {
		mWalletAuthBean.checkNameAuthAndHasPayPwd(this, new WalletAuthBean.ActionCallback() {
			@Override
			public void action() {
				mUserSuccess.set(true);
				switch (which) {
				case 0:
					BalanceFlowActivity_.intent(WalletActivity.this)
							.isTradeRecord(true).start();
					break;
				case 1:
					PasswordManageActivity_.intent(WalletActivity.this).start();
					break;
				}
			}
		});
	}

	@Background
	void refreshBalance() {
		// A failed query is only logged; the UI is still refreshed from whatever balance is
		// cached.
		try {
			mWalletBean.queryBalance(false);
		} catch (Exception e) {
			FxLog.e(e.getMessage());
		}
		// Called from the background thread; the @UiThread annotation on refreshBalanceUI moves
		// the view update to the main thread.
		refreshBalanceUI();
	}

	@Background
	void prepareCards() {
		mWalletBean.prepareCards();
	}

	@UiThread(propagation = UiThread.Propagation.REUSE)
	void refreshBalanceUI() {
		try {
			// Balance info is null until a query has filled it, and the text is then left
			// unchanged.
			if (mWalletBean.getBalanceInfo() != null) {
				wlt_main_balance
						.setText(String.format(
								getString(R.string.mc_wlt_balance),
								WalletUtils.getShowMoney(mWalletBean
										.getBalanceInfo()
										.getAvailableBalance())));
			}
		} catch (Exception e) {
			FxLog.e(e.getLocalizedMessage());
		}
	}

	@UiThread(delay = 1000)
	void onRefreshDataComplete() {
		pullToRefreshScrollView.onRefreshComplete();
	}

	@Click(R.id.change)
	void clickChange() {
		mWalletAuthBean.checkNameAuthAndHasPayPwd(this, new WalletAuthBean.ActionCallback() {
			@Override
			public void action() {
				mUserSuccess.set(true);
				ChangeActivity_.intent(WalletActivity.this).start();
			}
		});
	}

	@Click(R.id.m_layout_wallet_transfer_layout)
	void clickTransfer() {
		mWalletAuthBean.checkNameAuthAndHasPayPwd(this, new WalletAuthBean.ActionCallback() {
			@Override
			public void action() {
				mUserSuccess.set(true);
				// The transfer entry opens the bank card list rather than TransferActivity.
				BankCardListActivity_.intent(WalletActivity.this).start();
			}
		});
	}

	/**
	 * The chooser result returns through onActivityResult under FLAG_REQUEST_CODE_TRANSFER.
	 */
	public void selectPersonToTransfer() {
		Intent i = ConnectIntentBuilder.buildContactChooser(true, true, "contactPlugin",
				null);
		startActivityForResult(i, FLAG_REQUEST_CODE_TRANSFER);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case FLAG_REQUEST_CODE_TRANSFER:
				// The chooser's extras are passed on whole; TransferActivity closes unless they
				// hold EXTRA_CHOOSE_USER or jid.
				TransferActivity_.intent(this).extras(data).start();
				break;
			}
		}
	}
	public void onEventMainThread(WalletEvent.PayEvent<PayResult> event) {
		// Any successful payment, whatever its trade type, triggers a new balance query.
		switch (event.mPayResult) {
		case SUCCESS:
			refreshBalance();
			break;
		}
	}
}
