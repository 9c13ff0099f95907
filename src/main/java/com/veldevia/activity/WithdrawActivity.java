/*
 * Collects one withdrawal amount per WalletDrawH5Info entry passed in the intent plus a bank card
 * to send it to, then hands the request to PayActivity. Cards and the supported-bank list are
 * loaded through OutWalletBean on a background thread; the card picker lists one label per card
 * plus a final new-card item, and mCardInfoTV's tag holds the picked index. The Next button is
 * re-evaluated on each amount change; pressing it either opens card binding or turns every filled
 * amount into a WalletDrawCashInfo in hundredths. A bind-card event reloads cards and resumes the
 * withdrawal, and a successful pay event ends the activity with RESULT_OK.
 */
package com.veldevia.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.branoro.activity.MdBaseActivity;
import com.branoro.bean.CommonTitleBean;
import com.branoro.bean.ConnectApplicationBean;
import com.branoro.common.log.FxLog;
import com.branoro.common.util.SystemUtil;
import com.branoro.connect.R;
import com.branoro.wallet.tool.ArithUtil;
import com.branoro.wallet.tool.WalletEvent;
import com.branoro.wallet.type.TradeType;
import com.branoro.widget.ClearEditText;
import com.branoro.widget.ClearEditTextChangeListener;
import com.veldevia.bean.OutWalletBean;
import com.veldevia.model.WalletBindInfo;
import com.veldevia.model.WalletCardInfo;
import com.veldevia.model.WalletDrawCashInfo;
import com.veldevia.model.WalletDrawH5Info;
import com.veldevia.model.WalletSupportInfo;
import com.veldevia.tools.OutEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.WindowFeature;
import org.androidannotations.annotations.res.StringRes;

@EActivity(R.layout.activity_out_withdraw)
@WindowFeature({ Window.FEATURE_NO_TITLE })
public class WithdrawActivity extends MdBaseActivity implements ClearEditTextChangeListener {
    @Bean
    OutWalletBean mWalletBean;

    @ViewById(R.id.rechange_card_info)
    TextView mCardInfoTV;

    @ViewById(R.id.verify_code_next)
    Button mNextBtn;

    // Picker labels built by requestCards; once filled, the last entry is mUserNewCardStr.
    private String[] mItems;
    private List<WalletCardInfo.CardsEntity> mCardList;
    private List<WalletSupportInfo.BankListEntity> mBankList;
    // Result of the latest bind-card event; requestCards uses its bind number to preselect the
    // newly added card.
    private WalletBindInfo mWalletBindInfo;

    @StringRes(R.string.mc_wlt_bank_card_abb)
    String mBankCardAbbStr;

    @StringRes(R.string.mc_wlt_use_new_card)
    String mUserNewCardStr;
    @Extra
    String mBalance;
    // Available-amount entries from the intent; each drives one inflated input row and is kept as
    // that row's tag.
    ArrayList<WalletDrawH5Info> mWalletDrawH5Info;
    
    @ViewById LinearLayout withdraw_amount_layout;
    @SystemService
    LayoutInflater inflater;
    @Bean
    ConnectApplicationBean applicationBean;
    @StringRes
    String out_withdraw_amount_avilable;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        noActionBar = true;
        super.onCreate(savedInstanceState);
    }

    @AfterViews
    void afterViews() {
        mWalletDrawH5Info = getIntent().getParcelableArrayListExtra("WalletDrawH5Info");
        mTitleBean.setTitleView(this, new CommonTitleBean.NavBarCallback() {
            @Override
            public void onClick(View v) {
                finish();
            }
        }, R.string.mc_wlt_withdraw);
        mNextBtn.setEnabled(false);
        // Index 0 is the default pick; the tag is a String here and from the dialog but an Integer
        // from refreshCardInfoTextUI, so it is read back through toString.
        mCardInfoTV.setTag(String.valueOf(0));
        // Loads cards without the dialog and shows item 0 in mCardInfoTV.
        requestCards(false, false);
        clearEditTexts = new ArrayList<>();
        for(WalletDrawH5Info info:mWalletDrawH5Info){
        	View view = inflater.inflate(R.layout.view_out_withdraw_item, null);
        	TextView name = (TextView) view.findViewById(R.id.withdraw_item_name);
        	ClearEditText amount = (ClearEditText) view.findViewById(R.id.withdraw_item_amount);
        	
        	name.setText(info.getName());
        	// The hint shows the available amount and is reused as the toast text when an entered
        	// amount exceeds it.
        	amount.setHint(String.format(out_withdraw_amount_avilable, info.getPayAmount()));
        	amount.setClearEditTextChangeListener(this);
        	withdraw_amount_layout.addView(view);
        	// The tag lets dealWithWithraw map each field back to its entry's limit and ids.
        	amount.setTag(info);
        	clearEditTexts.add(amount);
        }
        	
    }
    private List<ClearEditText> clearEditTexts;
	// Called on each change of an amount field; Next is enabled only with a card label shown and
	// the amounts valid.
	@Override
	public void change(View view, boolean clearIconShown) {
		if (TextUtils.isEmpty(mCardInfoTV.getText().toString())||!isValidAmounts()) {
            mNextBtn.setEnabled(false);
        } else {
            mNextBtn.setEnabled(true);
        }
	}
	// Valid when every filled amount is well-formed and at least one is non-zero
	private boolean isValidAmounts(){
    	// lengthD counts empty fields and lengthC counts empty or zero ones; a malformed field
    	// stops the loop with false. Example: "", "0", "12.5" give D = 1, C = 2, size 3, so true;
    	// "" and "0.00" give C = 2 = size, so false; no fields at all gives D = 0 = size, so
    	// false.
    	boolean flag = false;
    	int lengthC = 0;
    	int lengthD = 0;
    	int size = clearEditTexts.size();
    	for(ClearEditText et:clearEditTexts){
    		String money = et.getText().toString().trim();
    		if(TextUtils.isEmpty(money)){
    			lengthD++;
    			lengthC++;
    			continue;
    		}
    		if(TextUtils.equals(money,".")||(!isOrderPay(String.valueOf(money)))){
    			flag = false;break;
    		}
    		if(Double.parseDouble(money)==0)
    			lengthC++;
    		flag = true;
    	}
    	if(lengthD==size)
    		flag = false;
    	else if(lengthC==size)
    		flag = false;
    	return flag;
    }
    private boolean isOrderPay(String amount) {
        // Digits, an optional dot, then at most two decimals: "12", "12." and "12.34" pass, ".5"
        // and "12.345" fail.
        return Pattern.matches("\\d+[\\.]{0,1}\\d{0,2}", amount);
    }

    @Click(R.id.rechange_card_info)
    void onClickCardInfoTV() {
        // Fetches and then opens the picker when either list is missing; otherwise reuses the
        // cached labels.
        if(mWalletBean.getCardInfo()==null||mWalletBean.getSupportInfo1()==null)
            requestCards(true, false);
        else
            refreshShowSelectDialogUI(mItems);
    }

   
    // REUSE runs the body at once when already on the UI thread and posts it there otherwise, as
    // when requestCards calls it from its background thread.
    @UiThread(propagation = UiThread.Propagation.REUSE)
    void refreshShowSelectDialogUI(final String[] items) {
        new MaterialDialog.Builder(this)
                .title(R.string.mc_wlt_select_bank_card)
                .items(items)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog materialDialog, View view, int i, CharSequence charSequence) {
                        try {
                            // Stores the label and the index as a String tag for dealWithWithraw.
                            mCardInfoTV.setText(items[i]);
                            mCardInfoTV.setTag(String.valueOf(i));
                        } catch (Exception e) {
                            FxLog.e(e.getLocalizedMessage());
                        }
                    }
                })
                .positiveText(com.branoro.style.R.string.cancel)
                .show();
    }

    // Runs off the UI thread, so the UI work in finally goes through the @UiThread methods.
    @Background
    void requestCards(boolean needShowSelectDialog, boolean isUpdateWhenAddedCardSuccess) {
        int position = 0;
        try {
            showLoading(false);
            // 获取银行卡列表
            if(mWalletBean.getCardInfo()==null||mWalletBean.getSupportInfo1()==null){
                // Queries run only when either cached result is missing, so later calls reuse what
                // the bean already holds.
                mWalletBean.queryCard();
                mWalletBean.queryBankList("1");
            }
            if (mWalletBean.getCardInfo() != null&&mWalletBean.getSupportInfo1()!=null){
            	
                mCardList = mWalletBean.getCardInfo().getCards();
                mBankList = mWalletBean.getSupportInfo1().getBank_list();
                int cardListSize = mCardList.size();
                // One slot per card plus one for the new-card label; with two cards, indices 0 and
                // 1 are cards and 2 is mUserNewCardStr.
                mItems = new String[cardListSize + 1];
                for (int i = 0; i < cardListSize; i++) {
                    WalletCardInfo.CardsEntity cardsEntity = mCardList.get(i);
                    if (cardsEntity != null) {
                        mItems[i] = String.format(mBankCardAbbStr, getBankName(cardsEntity.getBank_swift_code()), cardsEntity.getCard_tail());
                    } else {
                        mItems[i] = "";
                    }
                    // After a bind, the card whose bind number matches the new one becomes the
                    // preselected position.
                    if (isUpdateWhenAddedCardSuccess && TextUtils.equals(mWalletBindInfo.getBind_no(), cardsEntity.getBind_no())) {
                        position = i;
                    }
                }
                mItems[cardListSize] = mUserNewCardStr;
            }else {
                // Without both results, the picker offers only the new-card item.
                mItems = new String[]{mUserNewCardStr};
            }
        } catch (Exception e) {
            FxLog.e(e.getMessage());
            if (mItems == null) {
                mItems = new String[]{mUserNewCardStr};
            }
        }finally {
        	// Runs whether or not loading failed; position stays 0 unless a bind match was found,
        	// so with no cards the new-card label is shown.
        	hideLoading();
        	if (!isUpdateWhenAddedCardSuccess) {
                if (needShowSelectDialog) {
                    refreshShowSelectDialogUI(mItems);
                }else{
                	refreshCardInfoTextUI(mItems[position], position);
                }
            } else {
                refreshCardInfoTextUI(mItems[position], position);
                // After a bind, the withdrawal continues with the new card once its label has been
                // set.
                delayPayWhenAddedNewCard();
            }
        }
    }
    
    // The 100 ms delay lets refreshCardInfoTextUI, posted just before, run first, so
    // dealWithWithraw reads the new card's label and tag.
    @UiThread(delay = 100, propagation = UiThread.Propagation.REUSE)
    void delayPayWhenAddedNewCard() {
        dealWithWithraw();
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    void refreshCardInfoTextUI(String cardInfo, Integer position) {
        mCardInfoTV.setText(cardInfo);
        // Integer tag here, read back through toString in dealWithWithraw.
        mCardInfoTV.setTag(position);
    }

    // Linear search of mBankList by swift code; returns "" when nothing matches or the list is not
    // loaded, since the exception from iterating null is caught.
    private String getBankName(String bankSwiftCode) {
        try {
            for (WalletSupportInfo.BankListEntity bankEntity : mBankList) {
                if (bankEntity != null && TextUtils.equals(bankEntity.getSwift_code(), bankSwiftCode)) {
                    return bankEntity.getBank_name();
                }
            }
        } catch (Exception e) {
            FxLog.e(e.getLocalizedMessage());
        }
        return "";
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    void rechargeWithNewCard() {
        BindCardActivity_.intent(this).start();
    }

    @Click(R.id.verify_code_next)
    void onClickPayButton() {
        dealWithWithraw();
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    void dealWithWithraw() {
        try {
            // The new-card label means binding a card instead of withdrawing.
            if (mCardInfoTV.getText().toString().equals(mUserNewCardStr)) {
                rechargeWithNewCard();
            } else {
            	if(mCardList==null)
            	  	return;
                SystemUtil.hideSoftInput(WithdrawActivity.this);
                // Index into mCardList taken from the picker; the new-card label was handled
                // above.
                int position = Integer.parseInt(mCardInfoTV.getTag().toString());
                WalletCardInfo.CardsEntity cardsEntity = mCardList.get(position);
                if (cardsEntity != null) {
                	ArrayList<WalletDrawCashInfo> list = new ArrayList<>();
                	for(ClearEditText et:clearEditTexts){
                		String payAmounts = et.getText().toString().trim();
                		// Empty fields are skipped, so only filled rows become requests.
                		if(TextUtils.isEmpty(payAmounts)){
	                        continue;
	                    }else{
	                    	WalletDrawH5Info owi = (WalletDrawH5Info) et.getTag();
	                    	double money = Double.valueOf(payAmounts.toString());
		                    // Any amount above its entry's available sum shows that entry's hint
		                    // as a toast and cancels the whole withdrawal, not just that row.
		                    if(money>Double.parseDouble(owi.getPayAmount())){
		                    	applicationBean.showToast(et.getHint().toString());
		                    	return;
		                    }
		                    WalletDrawCashInfo dci = new WalletDrawCashInfo();
		                    // Amount in hundredths, cast to int so any remaining fraction is
		                    // dropped: 12.34 gives 1234.
		                    dci.setPayAmount(String.valueOf((int)ArithUtil.mul(money,100)));
		                    dci.setBindno(cardsEntity.getBind_no());
		                    dci.setToken(application.getUid());
		                    dci.setBankCardNo(cardsEntity.getCard_tail());
		                    dci.setCurrency("156");
		                    dci.setCrmEntId(owi.getCrmEntId());
		                    dci.setSetsofbooksId(owi.getSetsofbooksId());
		                    list.add(dci);
	                    }
	                    
                	}
                     
		            PayActivity_.intent(this).mTradeType(TradeType.WITHDRAW).mBankName(mCardInfoTV.getText().toString())
		                        .parcelableArrayListExtra("WalletDrawCashInfo", list)
		                        .start();
		            // No animation for the switch to the pay screen.
		            overridePendingTransition(0, 0);
                }
            }
        } catch (Exception e) {
            FxLog.e(e.getMessage());
        }
    }

    // A bound card triggers a reload in update mode, which preselects it and then calls
    // dealWithWithraw.
    public void onEventMainThread(OutEvent.BindCardEvent<WalletBindInfo> event) {
        if (event == null) return;
        mWalletBindInfo = event.getResult();
        if (mWalletBindInfo != null) {
            requestCards(false, true);
        }
    }

    // Only SUCCESS reports RESULT_OK to the caller and closes; other results keep the form open.
    public void onEventMainThread(WalletEvent.PayEvent event) {
        switch (event.mPayResult) {
            case SUCCESS:
                setResult(RESULT_OK);
                finish();
                break;
                default:break;
        }
    }

}
