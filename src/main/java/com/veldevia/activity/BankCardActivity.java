/*
 * Lists the user's bound bank cards, styles each row with its bank's logo and a colour gradient
 * from a bundled table, and lets the user unbind a card or open the card-binding screen.
 * afterViews renders any card and bank data already held by OutWalletBean right away. queryCards
 * then reloads both in the background and renders again. The card and bank lists are fields that
 * refreshCardAndBank copies from the bean, and every render goes through onRefreshUI, which
 * rebuilds the adapter on the UI thread. Unbinding runs dialog, background deleteCard, re-query,
 * render; a BindCardEvent does the same re-read and render.
 */
package com.veldevia.activity;

import android.annotation.TargetApi;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.branoro.activity.MdBaseActivity;
import com.branoro.adapter.CommonAdapter;
import com.branoro.adapter.ViewHolder;
import com.branoro.bean.CommonTitleBean;
import com.branoro.bean.ConnectApplicationBean;
import com.branoro.common.log.FxLog;
import com.branoro.connect.R;
import com.veldevia.bean.OutWalletBean;
import com.veldevia.model.BaseWalletInfo;
import com.veldevia.model.WalletCardInfo;
import com.veldevia.model.WalletSupportInfo;
import com.veldevia.tools.OutEvent;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringArrayRes;
import org.androidannotations.annotations.res.StringRes;

@SuppressWarnings("ConstantConditions")
@EActivity(R.layout.activity_out_bank_card_list)
public class BankCardActivity extends MdBaseActivity {

    @ViewById
    PullToRefreshListView pullToRefreshListView;
    @Bean
    OutWalletBean mOutWalletBean;
    @StringRes
    String out_wlt_bank_card_hide;
    /**
     * Index 0 labels card type "1" and index 1 labels the other type, so the array needs at least
     * two entries.
     */
    @StringArrayRes(R.array.mc_wlt_card_type)
    String[] mCardTypes;
    private CommonAdapter<WalletCardInfo.CardsEntity> adapter;
    /**
     * The bank list is the lookup table for getBankName, which matches entries by swift code.
     */
    private List<WalletSupportInfo.BankListEntity> mBankList;
    private List<WalletCardInfo.CardsEntity> mCardList;
    /**
     * Maps a bank swift code to its three gradient colour strings, read from the bundled JSON
     * asset in queryCards; it stays null until that parse succeeds.
     */
    private Map<String, SegmentColor> mSegmentColorList;
    @Bean
    ConnectApplicationBean applicationBean;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        noActionBar = true;
        super.onCreate(savedInstanceState);
    }

    /**
     * Sets up the title bar and list handlers, renders any cached data, then starts the background
     * query that refreshes it.
     */
    @AfterViews
    void afterViews() {

        mTitleBean.setTitleView(this, new CommonTitleBean.NavBarCallback() {
            @Override
            public void onClick(View mCallbackView) {
                finish();
            }
        }, R.string.mc_wlt_bank_cards);
        findViewById(R.id.mc_common_title_rl).setBackgroundResource(R.color.wl_bank_cards_bg);
        findViewById(R.id.mc_common_title_divider).setBackgroundResource(R.color.wl_bank_cards_bg);
        ImageButton addTv = (ImageButton) findViewById(R.id.mc_common_title_right_ibtn);
        addTv.setVisibility(View.VISIBLE);
        addTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BindCardActivity_.intent(BankCardActivity.this).start();
            }
        });
        // The title button's listener is set, but the button is hidden at once, so the list footer
        // becomes the only way to add a card.
        addTv.setVisibility(View.GONE);
        View addFooter = LayoutInflater.from(this).inflate(R.layout.view_wallet_bank_card_add, null);
        addFooter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //add bank
                BindCardActivity_.intent(BankCardActivity.this).start();
            }
        });
        ListView refreshableView = pullToRefreshListView.getRefreshableView();
        // Pull-to-refresh is turned off; reloading happens only through queryCards, deleteCard and
        // the bind event.
        pullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
        refreshableView.addFooterView(addFooter);
        // Long press and plain tap both open the unbind dialog; returning true keeps the long
        // press from also firing the tap listener.
        refreshableView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                showDeleteDialog((WalletCardInfo.CardsEntity) parent.getAdapter().getItem(position));
                return true;
            }
        });
        refreshableView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showDeleteDialog((WalletCardInfo.CardsEntity) parent.getAdapter().getItem(position));
            }
        });

        // Any exception while reading the cached data is only logged, so queryCards still runs
        // below.
        try {
            if (mOutWalletBean.getCardInfo() != null || mOutWalletBean.getSupportInfo1() != null) {
                mCardList = mOutWalletBean.getCardInfo().getCards();
                mBankList = mOutWalletBean.getSupportInfo1().getBank_list();
                onRefreshUI();
            }
        } catch (Exception e) {
            FxLog.e(e.getMessage());
        }

        queryCards();
    }

    /**
     * REUSE runs the body at once when already on the UI thread and posts it there otherwise. The
     * method returns without a dialog for a null card.
     */
    @UiThread(propagation = UiThread.Propagation.REUSE)
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    void showDeleteDialog(final WalletCardInfo.CardsEntity card) {
        if (card != null) {
            // Type "1" uses mCardTypes[0] and any other value uses mCardTypes[1]; the list row
            // instead uses [0] for every value except "2".
            String cardType = TextUtils.equals(card.getCard_type(), "1") ?
                    mCardTypes[0] : mCardTypes[1];
            // The template receives bank name, type label and card tail in that order, e.g. an
            // empty name when the swift code has no match in mBankList.
            String content = String.format(getString(R.string.mc_wlt_want_to_unbind_bank_card),
                    getBankName(card.getBank_swift_code()), cardType, card.getCard_tail());
            new MaterialDialog.Builder(this)
                    .title(null)
                    .content(content)
                    .positiveText(com.branoro.style.R.string.ok)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                            deleteCard(card);
                        }
                    })
                    .negativeText(com.branoro.style.R.string.cancel)
                    .onNegative(null)
                    .show();
        }

    }


    /**
     * Runs off the UI thread. On a successful unbind it re-queries the cards so the list drops the
     * deleted card before the toast.
     */
    @Background
    void deleteCard(WalletCardInfo.CardsEntity card) {
        showLoading(false);
        try {
            BaseWalletInfo baseWalletInfo = mOutWalletBean.deleteCard(card.getBind_no());
            // A null or failed result skips the re-query, so the list keeps showing the card.
            if (baseWalletInfo != null && baseWalletInfo.isSuccess()) {
                mOutWalletBean.queryCard();
                refreshCardAndBank();
                applicationBean.showToast(R.string.mc_wlt_unbind_successfully);
            }
        } catch (Exception e) {
            FxLog.e(e.getMessage());
        } finally {
            // Hiding the spinner and re-rendering happen whether the call succeeded, failed or
            // threw.
            hideLoading();
            onRefreshUI();
        }
    }

    /**
     * Loads the colour table first so that row styling can find gradients, then fetches cards and
     * supported banks and copies them into the fields.
     */
    @Background
    void queryCards() {
        try {
            Gson gson = new Gson();
            mSegmentColorList = gson.fromJson(getAssetBankListJSONFile(),
                    new TypeToken<Map<String, SegmentColor>>() {
                    }.getType());
            // The spinner appears only when no cached data exists; cached rows were already drawn
            // in afterViews.
            if (mOutWalletBean.getCardInfo() == null || mOutWalletBean.getSupportInfo1() == null) {
                showLoading(false);
            }
            mOutWalletBean.queryCard();
            mOutWalletBean.queryBankList("1");
            refreshCardAndBank();
        } catch (Exception e) {
            FxLog.e(e.getMessage());
        } finally {
            // Renders even after an exception, so cached rows or an empty state are redrawn and
            // the spinner is always dismissed.
            onRefreshUI();
            hideLoading();
        }
    }

    /**
     * Each list is replaced only when the bean holds new data, so a null response keeps the
     * previously shown list.
     */
    private void refreshCardAndBank() {
        if (mOutWalletBean.getCardInfo() != null) {
            mCardList = mOutWalletBean.getCardInfo().getCards();
        }
        if (mOutWalletBean.getSupportInfo1() != null) {
            mBankList = mOutWalletBean.getSupportInfo1().getBank_list();
        }
    }

    /**
     * Every path that changes mCardList or mBankList ends here. It finishes any refresh animation
     * and rebuilds the adapter on the UI thread.
     */
    @UiThread(propagation = UiThread.Propagation.REUSE)
    void onRefreshUI() {
        try {
            pullToRefreshListView.onRefreshComplete();
            setBankCardsAdapter();
        } catch (Exception e) {
            FxLog.e(e.getLocalizedMessage());
        }
    }

    /**
     * Searches mBankList in order and returns the first entry's name with a matching swift code.
     * It returns an empty string when nothing matches or the search throws, for example while
     * mBankList is still null.
     */
    private String getBankName(String bankSwiftCode) {
        try {
            for (WalletSupportInfo.BankListEntity entity : mBankList) {
                if (entity != null && TextUtils.equals(entity.getSwift_code(),bankSwiftCode)) {
                    return entity.getBank_name();
                }
            }
        } catch (Exception e) {
            FxLog.e(e.getLocalizedMessage());
        }
        return "";
    }

    /**
     * Builds a fresh adapter over the current card list on each call. It does nothing until both
     * cards and banks are loaded, so rows always have a bank table for names.
     */
    void setBankCardsAdapter() {
        if (mCardList != null && mBankList != null) {
            adapter = new CommonAdapter<WalletCardInfo.CardsEntity>(this, mCardList, R.layout.view_wallet_bank_card_list_item) {
                @Override
                public void convert(View helper, WalletCardInfo.CardsEntity item, int position) {
                    RelativeLayout r = ViewHolder.get(helper, R.id.rl_bank_card);
                    ViewHolder.setText(helper, R.id.tv_bank_name, getBankName(item.getBank_swift_code()));
                    ViewHolder.setText(helper, R.id.tv_card_num, String.format(out_wlt_bank_card_hide, item.getCard_tail()));
                    // Type "2" shows mCardTypes[1]; "1" and every other value fall back to
                    // mCardTypes[0].
                    if (TextUtils.equals(item.getCard_type(), "1")) {
                        ViewHolder.setText(helper, R.id.tv_card_type, mCardTypes[0]);
                    } else if (TextUtils.equals(item.getCard_type(), "2")) {
                        ViewHolder.setText(helper, R.id.tv_card_type, mCardTypes[1]);
                    } else {
                        ViewHolder.setText(helper, R.id.tv_card_type, mCardTypes[0]);
                    }
                    // A missing logo asset or colour entry throws here. The rest of this row's
                    // styling is skipped, and the name, number and type set above stay.
                    try {
                        InputStream ims = getAssets().open(String.format("wallet/%s.png", item.getBank_swift_code()));
                        Drawable d = Drawable.createFromStream(ims, null);
                        ims.close();
                        ImageView imageView = ViewHolder.get(helper, R.id.iv_bank_logo);
                        imageView.setImageDrawable(d);

                        // Swift codes absent from the JSON give null here, which ends styling for
                        // that row through the catch.
                        SegmentColor segmentColor = mSegmentColorList.get(item.getBank_swift_code());
                        int[] colors = {
                                Color.parseColor(segmentColor.begin),
                                Color.parseColor(segmentColor.middle),
                                Color.parseColor(segmentColor.end)};
                        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
                        gd.setShape(GradientDrawable.RECTANGLE);
                        // Radii are x/y pairs for top-left, top-right, bottom-right and
                        // bottom-left, so only the two top corners round by 25 pixels.
                        gd.setCornerRadii(new float[]{25, 25, 25, 25, 0, 0, 0, 0});
                        int sdk = Build.VERSION.SDK_INT;
                        // View.setBackground needs API 16. Older devices get the solid end colour
                        // instead of the gradient.
                        if (sdk >= Build.VERSION_CODES.JELLY_BEAN) {
                            gd.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
                            gd.setColors(colors);
                            r.setBackground(gd);
                        } else {
                            r.setBackgroundColor(colors[2]);
                        }

                    } catch (Exception e) {
                        FxLog.e(e.getMessage());
                    }

                }
            };
            pullToRefreshListView.setAdapter(adapter);
        }
    }

    /**
     * Handles BindCardActivity's event on the main thread by re-reading the lists from the bean
     * and rendering, with no network call of its own.
     */
    public void onEventMainThread(OutEvent.BindCardEvent event) {
        refreshCardAndBank();
        onRefreshUI();
    }

    /**
     * Sizes the buffer from available() and reads once. The bytes are decoded with the platform
     * default charset.
     */
    private String getAssetBankListJSONFile() throws IOException {
        InputStream ims = getAssets().open("wallet/bank_list.json");
        byte[] formArray = new byte[ims.available()];
        ims.read(formArray);
        ims.close();
        return new String(formArray);
    }

    /**
     * Gson fills these by field name from each JSON value, and each string must be a format
     * Color.parseColor accepts, such as "#RRGGBB".
     */
    class SegmentColor {
        public String begin;
        public String middle;
        public String end;
    }


    /**
     * Lets background methods close the page; finish is marshalled to the UI thread.
     */
    @UiThread(propagation = UiThread.Propagation.REUSE)
    void finishPage() {
        finish();
    }
}
