/*
 * Shows the device's phone contacts in a list sorted by pinyin, with a letter sidebar for jumping
 * to sections and a slide-in dial pad whose digits filter the list by number. handleData reads the
 * contacts provider on a background thread, builds one ContactSortModel per non-empty number,
 * sorts them and stores them in mAllContactsList. refreshView then pushes a list to the adapter on
 * the UI thread and resizes the sidebar to the letters present. Typing in phone_num calls search,
 * which filters mAllContactsList and goes through the same refreshView. Tapping a contact or the
 * call key opens an action sheet that offers a call through callBean or an ordinary phone call.
 */
package com.branoro.activity;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Build;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.branoro.ConnectApplication;
import com.branoro.adapter.ContactBookAdapter;
import com.branoro.bean.ApplicationBean;
import com.branoro.bean.CallBean;
import com.branoro.common.log.FxLog;
import com.branoro.common.util.ScreenUtil;
import com.branoro.common.util.StringUtil;
import com.branoro.connect.R;
import com.branoro.tool.AppUtils;
import com.branoro.widget.ActionSheet;
import com.branoro.widget.Sidebar;
import com.branoro.widget.sidebar.ContactSortModel;
import com.branoro.widget.sidebar.PinyinComparator;
import com.branoro.widget.sidebar.SortModel;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import opensource.jpinyin.PinyinFormat;
import opensource.jpinyin.PinyinHelper;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.LongClick;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

@EActivity(R.layout.activity_contact_book)
public class ContactBookActivity extends MdBaseActivity {

    @ViewById
    StickyListHeadersListView lv_contacts;

    @Bean
    CallBean callBean;

    @ViewById
    Sidebar sidebar;
    @ViewById
    TextView dialog_tv;
    @ViewById
    LinearLayout access_layout;
    @ViewById
    FrameLayout call_frame;
    @Bean
    ApplicationBean applicationBean;
    @ViewById
    ImageView floating_button;

    @ViewById
    View dialer_keyboard;
    @ViewById
    EditText phone_num;

    /**
     * Orders SortModel entries for the sort in handleData, so it must be created in afterViews
     * before handleData runs.
     */
    private PinyinComparator pinyinComparator;
    /**
     * Full sorted list from the last load. search filters it and clickSearch hands it to the
     * search screen. handleData clears the old list, then replaces the field with a newly built
     * one.
     */
    private ArrayList<ContactSortModel> mAllContactsList;
    @App
    ConnectApplication application;

    @ViewById(com.branoro.core.R.id.empty_layout)
    View empty_layout;

    @Bean
    ContactBookAdapter adapter;

    /**
     * Wires every listener before starting the load, so results from handleData land in an adapter
     * that is already attached. The system keyboard is suppressed on phone_num because its input
     * comes from the dial pad buttons.
     */
    @AfterViews
    void afterViews() {
        hideSoftInputMethod(phone_num);
        getCustomActionBar().setTitle("手机通讯录");

        mAllContactsList = new ArrayList<ContactSortModel>();
        pinyinComparator = new PinyinComparator();

        lv_contacts.setAdapter(adapter);
        lv_contacts.setVerticalScrollBarEnabled(false);
        sidebar.setOnTouchingChangedListener(new Sidebar.OnTouchingChangedListener() {

            @Override
            public void onTouchingChanged(String s) {
                // Maps a sidebar letter to the first list position of that section. -1 means no
                // contact is filed under that letter, so the list stays where it is.
                int position = adapter.getPositionForSection(s);
                if (position != -1) {
                    lv_contacts.setSelection(position);
                }
            }
        });

        lv_contacts.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Pauses the shared image loader during any scroll or fling and resumes it only
                // once the list goes idle.
                if (scrollState == SCROLL_STATE_IDLE) {
                    applicationBean.getImageLoader().resume();
                } else {
                    applicationBean.getImageLoader().pause();
                }

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        lv_contacts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ContactSortModel item = (ContactSortModel) parent.getAdapter().getItem(position);
                // Positions that yield no item are ignored.
                if (item != null) {
                    selectCallWay(item);
                }
            }
        });

        sidebar.setDialog(dialog_tv);
        phone_num.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every edit re-runs the number filter, including the setText calls made by the
                // dial pad buttons.
                search(s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        handleData();
    }

    /**
     * Stops the system keyboard from appearing when ed gains focus, while ed stays focusable. The
     * window is first set to keep the keyboard hidden. Then the platform's boolean focus setter is
     * called by reflection: setShowSoftInputOnFocus on API 16 and later, setSoftInputShownOnFocus
     * on API 14–15. Below API 14, or when the method is not found, the input type is set to
     * TYPE_NULL instead. Other reflection failures are only printed.
     */
    public void hideSoftInputMethod(EditText ed) {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        int currentVersion = Build.VERSION.SDK_INT;
        String methodName = null;
        if (currentVersion >= Build.VERSION_CODES.JELLY_BEAN) {
            // 4.1
            methodName = "setShowSoftInputOnFocus";
        } else if (currentVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // 4.0
            methodName = "setSoftInputShownOnFocus";
        }
        if (methodName == null) {
            ed.setInputType(InputType.TYPE_NULL);
        } else {
            Class<EditText> cls = EditText.class;
            Method setShowSoftInputOnFocus;
            try {
                setShowSoftInputOnFocus = cls.getMethod(methodName, boolean.class);
                setShowSoftInputOnFocus.setAccessible(true);
                setShowSoftInputOnFocus.invoke(ed, false);
            } catch (NoSuchMethodException e) {
                ed.setInputType(InputType.TYPE_NULL);
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Runs off the UI thread and matches s as a substring of each number once spaces are removed.
     * For example, "1380" matches "138 0013 8000" because that becomes "13800138000". Empty text,
     * or no loaded contacts, returns without calling refreshView, so the list keeps what it last
     * showed.
     */
    @Background
    void search(String s) {
        if (TextUtils.isEmpty(s)) {
            return;
        }
        final List<ContactSortModel> temp = new ArrayList<ContactSortModel>();
        if (mAllContactsList == null || mAllContactsList.isEmpty()) {
            return;
        }
        for (ContactSortModel item : mAllContactsList) {
            if (item.getNumber().replace(" ", "").contains(s)) {
                temp.add(item);
            }
        }
        // refreshView is posted to the UI thread, so the adapter is not touched from this
        // background thread.
        refreshView(temp);
    }

    /**
     * 手机号码验证
     *
     * @param mobiles
     * @return true if the number matches a mobile or a landline pattern
     */
    public static boolean isMobileNO(String mobiles) {
        // Accepts an 11-digit number starting 13, 14, 15, 17 or 18, such as 13800138000. It also
        // accepts any run of 9 to 13 digits, since the second pattern is 2–5 digits followed by
        // 7–8 digits. Both use matches(), so the whole string must fit, and text containing # or *
        // from the dial pad fails both.
        Pattern p1 = Pattern
                .compile("^((13[0-9])|(14[0-9])|(15[0-9])|(18[0-9])|(17[0-9]))\\d{8}$");
        Matcher m1 = p1.matcher(mobiles);

        Pattern p2 = Pattern.compile("\\d{2,5}\\d{7,8}");
        Matcher m2 = p2.matcher(mobiles);

        return (m1.matches() || m2.matches());
    }


    /**
     * Offers two ways to call a number typed on the dial pad. Index 0 calls through
     * callBean.TelCall with an empty name, because a typed number has no contact. Any other index
     * hands the number to AppUtils.doCallAction. The labels are inserted at 0 and 1 so they line
     * up with those indexes.
     */
    void beginCallWay(final String tel) {
        List<String> list = new ArrayList<>();
        list.add(0, getString(R.string.midea_phone));
        list.add(1, getString(R.string.ordinary_phone));
        ActionSheet.ActionSheetListener listener = new ActionSheet.ActionSheetListener() {

            @Override
            public void onDismiss(ActionSheet actionSheet, boolean isCancle) {
                // Called when the action sheet is dismissed

            }

            @Override
            public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                if (index == 0) {
                    callBean.TelCall(tel, "");
                } else {
                    AppUtils.doCallAction(tel, context);
                }
            }
        };


        ActionSheet sheet = ActionSheet.createBuilder(context, getSupportFragmentManager())
                .setCancelButtonTitle(com.branoro.style.R.string.cancel)
                .setOtherButtonTitles(list.toArray(new String[0]))
                .setCancelableOnTouchOutside(true)
                .setListener(listener).build();
        sheet.show();
    }

    /**
     * Same two-option sheet as beginCallWay, but for a list contact. Both labels are formatted
     * with the number, and index 0 passes the contact's name to callBean.TelCall.
     */
    void selectCallWay(ContactSortModel item) {
        final String tel = item.getNumber();
        final String nickName = item.getSortModel().getName();
        List<String> list = new ArrayList<>();
        list.add(String.format(getString(R.string.special_line), tel));
        list.add(String.format(getString(R.string.normal_line), tel));
        ArrayList<Integer> drawables = new ArrayList<Integer>();
        drawables.add(R.drawable.network_phone);
        drawables.add(R.drawable.cell_phone);
        ActionSheet.ActionSheetListener listener = new ActionSheet.ActionSheetListener() {

            @Override
            public void onDismiss(ActionSheet actionSheet, boolean isCancle) {
                // Called when the action sheet is dismissed

            }

            @Override
            public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                if (index == 0) {
                    callBean.TelCall(tel,nickName);
                } else {
                    AppUtils.doCallAction(tel, context);
                }
            }
        };


        ActionSheet sheet = ActionSheet.createBuilder(context, getSupportFragmentManager())
                .setCancelButtonTitle(com.branoro.style.R.string.cancel)
                .setOtherButtonTitles(list.toArray(new String[0]))
                .setCancelableOnTouchOutside(true)
                .setListener(listener).build();
        sheet.show();
    }


    /**
     * Inserts digit at the cursor rather than appending, then places the cursor just after it.
     * Text longer than 12 characters is left as is, so at most 13 characters fit: 12 characters
     * grow to 13, and 13 return early. Each setText fires the TextWatcher, so every key press also
     * re-filters the list.
     */
    private void input(String digit) {
        int c = phone_num.getSelectionStart();
        String p = phone_num.getText().toString();
        if (p.length() > 12) {
            return;
        }
        p = p.substring(0, c) + digit + p.substring(phone_num.getSelectionStart(), p.length());
        phone_num.setText(p);
        phone_num.setSelection(c + 1, c + 1);
    }

    @Click(R.id.dialer_num0)
    void dialNum0() {
        input("0");
    }

    @Click(R.id.dialer_num1)
    void dialNum1() {
        input("1");
    }

    @Click(R.id.dialer_num2)
    void dialNum2() {
        input("2");
    }

    @Click(R.id.dialer_num3)
    void dialNum3() {
        input("3");
    }

    @Click(R.id.dialer_num4)
    void dialNum4() {
        input("4");
    }

    @Click(R.id.dialer_num5)
    void dialNum5() {
        input("5");
    }

    @Click(R.id.dialer_num6)
    void dialNum6() {
        input("6");
    }

    @Click(R.id.dialer_num7)
    void dialNum7() {
        input("7");
    }

    @Click(R.id.dialer_num8)
    void dialNum8() {
        input("8");
    }

    @Click(R.id.dialer_num9)
    void dialNum9() {
        input("9");
    }

    @Click(R.id.dialer_j)
    void dialj() {
        input("#");
    }

    @Click(R.id.dialer_x)
    void dialx() {
        input("*");
    }

    /**
     * Removes the character just before the cursor and does nothing when the cursor is at 0. For
     * "1234" with the cursor at 2, the result is "134" with the cursor at 1.
     */
    @Click(R.id.phone_backspace)
    void delete() {
        int c = phone_num.getSelectionStart();
        if (c > 0) {
            String p = phone_num.getText().toString();
            p = p.substring(0, c - 1) + p.substring(phone_num.getSelectionStart(), p.length());
            phone_num.setText(p);
            phone_num.setSelection(c - 1, c - 1);
        }
    }

    /**
     * Clears the whole number. The TextWatcher then sees empty text, and search returns without
     * filtering.
     */
    @LongClick(R.id.phone_backspace)
    void longDelete() {
        phone_num.setText("");
    }

    /**
     * Validates the dial-pad text before offering call options. Empty text and text that fails
     * isMobileNO each only show a toast.
     */
    @Click(R.id.phone_call)
    void callBegin() {
        String telStr = phone_num.getText().toString();
        if (telStr.length() > 0) {
            if (isMobileNO(telStr)) {
                beginCallWay(telStr);
            } else {
                applicationBean.showToast("号码不正确");
            }
        } else {
            applicationBean.showToast("号码不能为空");
        }
    }

    /**
     * Reveals the dial pad by sliding it from one own-height below its place up to rest over 300
     * ms, then hides the floating button. phone_num gets focus with the soft keyboard suppressed
     * again, so typing comes from the pad.
     */
    @Click(R.id.floating_button)
    void clickFloatButtong() {
        hideSoftInputMethod(phone_num);
        phone_num.setFocusable(true);
        phone_num.setFocusableInTouchMode(true);
        phone_num.requestFocus();
        TranslateAnimation mShowAction = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF,
                0,
                TranslateAnimation.RELATIVE_TO_SELF,
                0,
                TranslateAnimation.RELATIVE_TO_SELF,
                1,
                TranslateAnimation.RELATIVE_TO_SELF,
                0);
        mShowAction.setDuration(300L);
        dialer_keyboard.startAnimation(mShowAction);
        dialer_keyboard.setVisibility(View.VISIBLE);
        floating_button.setVisibility(View.GONE);
    }

    @Click(R.id.dialer_x_x)
    void clickHideDialer() {
        // Mirror of the show animation: slides the pad from its place down by its own height over
        // 300 ms and brings the floating button back.
        TranslateAnimation mHiddenAction = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF,
                0,
                TranslateAnimation.RELATIVE_TO_SELF,
                0,
                TranslateAnimation.RELATIVE_TO_SELF,
                0,
                TranslateAnimation.RELATIVE_TO_SELF,
                1);
        mHiddenAction.setDuration(300L);
        dialer_keyboard.startAnimation(mHiddenAction);
        dialer_keyboard.setVisibility(View.GONE);
        floating_button.setVisibility(View.VISIBLE);
    }

    /**
     * Loads phone numbers from the contacts provider off the UI thread. Each row with a non-empty
     * number becomes its own ContactSortModel, so a contact with several numbers appears once per
     * number. The display name is converted to upper-case pinyin without tones, and its first
     * letter becomes the section letter. The list is sorted with pinyinComparator, stored and
     * shown. A null or empty cursor shows the no-contacts layout instead.
     */
    @Background
    void handleData() {
        if (mAllContactsList != null)
            mAllContactsList.clear();
        showLoading(false);
        ArrayList<ContactSortModel> loaded = new ArrayList<ContactSortModel>();
        Cursor phoneCursor = null;
        try {
            ContentResolver cr = getApplicationContext().getContentResolver();
            String[] PHONES_PROJECTION = new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER,
                    ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY};
            phoneCursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    PHONES_PROJECTION, null, null, "sort_key COLLATE LOCALIZED ASC");
            if (null != phoneCursor && phoneCursor.getCount() != 0) {
                Integer PHONES_NUMBER_INDEX = phoneCursor
                        .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                Integer PHONES_DISPLAY_NAME_INDEX = phoneCursor
                        .getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
                Integer PHONES_CONTACT_ID = phoneCursor
                        .getColumnIndex(ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY);

                if (phoneCursor.getCount() > 0) {
                    ContactSortModel model;
                    while (phoneCursor.moveToNext()) {
                        String phoneNumber = "";
                        String contactName = "";

                        phoneNumber = phoneCursor.getString(PHONES_NUMBER_INDEX);

                        if (TextUtils.isEmpty(phoneNumber))
                            continue;

                        contactName = phoneCursor
                                .getString(PHONES_DISPLAY_NAME_INDEX);

                        model = new ContactSortModel();
                        SortModel sortModel = new SortModel();
                        sortModel.setName(contactName);
                        //汉字转换成拼音
                        String pinyin = PinyinHelper.convertToPinyinString(sortModel.getName().trim(), "", PinyinFormat.WITHOUT_TONE).toUpperCase();
                        String sortString = "";
                        // sortString is the first pinyin letter, so "WANGWU" gives "W". Empty
                        // pinyin leaves it empty.
                        if (!TextUtils.isEmpty(pinyin) && pinyin.length() > 0) {
                            sortString = pinyin.substring(0, 1);
                        }
                        sortModel.setPinyin(pinyin);
                        // letterToNum's byte sum of the pinyin is stored on the model as num.
                        int lToNum = letterToNum(pinyin);
                        Log.i("lToNum", lToNum + "");
                        sortModel.setNum(lToNum);

                        sortModel.setLetters(sortString);
                        model.setSortModel(sortModel);
                        model.setNumber(phoneNumber);
                        loaded.add(model);
                    }
                }
                // Closed here once all rows are read. The finally block closes the cursor only if
                // an exception left it open.
                phoneCursor.close();
                Collections.sort(loaded, new Comparator<ContactSortModel>() {
                    @Override
                    public int compare(ContactSortModel lhs, ContactSortModel rhs) {
                        return pinyinComparator.compare(lhs.getSortModel(), rhs.getSortModel());
                    }
                });
                // Assigned only after the list is fully built and sorted.
                mAllContactsList = loaded;
                refreshView(mAllContactsList);
            } else {
                showNoContacts();
            }
        } catch (Exception e) {
            FxLog.e(e.toString());
            // Shows mAllContactsList, which the clear at the start has emptied, so the empty
            // layout appears.
            refreshView(mAllContactsList);
        } finally {
            if (phoneCursor != null && !phoneCursor.isClosed()) {
                phoneCursor.close();
            }
        }

    }

    /**
     * Swaps the call area for access_layout and hides the floating button, so the dial pad cannot
     * be opened. REUSE runs the method directly when already on the UI thread instead of posting
     * it.
     */
    @UiThread(propagation = UiThread.Propagation.REUSE)
    void showNoContacts() {
        hideLoading();
        access_layout.setVisibility(View.VISIBLE);
        call_frame.setVisibility(View.GONE);
        floating_button.setVisibility(View.GONE);
    }

    /**
     * Sums the bytes of in using the platform default charset. For example, "AB" gives 65 + 66 =
     * 131, and empty input gives 0.
     */
    public int letterToNum(String in) {
        int c = 0;
        for (byte b : in.getBytes()) {
            c += b;
        }
        return c;
    }

    /**
     * Shows lists in the adapter, toggles the empty layout on the adapter's count, and rebuilds
     * the sidebar from the distinct section letters. The sidebar is 30 dp wide and 20 dp tall per
     * letter, so 5 distinct letters give a 100 dp sidebar centred on the right edge. lists must
     * not be null, since it is iterated.
     */
    @UiThread(propagation = UiThread.Propagation.REUSE)
    void refreshView(Collection<ContactSortModel> lists) {
        hideLoading();
        adapter.setData(lists);
        adapter.notifyDataSetChanged();
        if (adapter.getCount() <= 0) {
            empty_layout.setVisibility(View.VISIBLE);
        } else {
            empty_layout.setVisibility(View.GONE);
        }
        List<String> letters = new ArrayList<>();

        for (ContactSortModel item : lists) {
            // Each stored letter is passed through StringUtil.getLetter before de-duplication.
            // contains() keeps only the first occurrence, so sidebar order follows list order.
            String letter = StringUtil.getLetter(item.getSortModel().getLetters());
            if (!letters.contains(letter)) {

                letters.add(letter);
            }
        }
        FrameLayout.LayoutParams lp =
                new FrameLayout.LayoutParams(ScreenUtil.dip2px(getBaseContext(), 30), ScreenUtil.dip2px(getBaseContext(), 20) * letters.size());
        lp.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
        sidebar.setLayoutParams(lp);
        sidebar.setLetter(letters.toArray(new String[0]));
    }

    /**
     * Opens the search screen with the full loaded list, not the dial-pad filtered one.
     */
    @Click(R.id.li_search)
    void clickSearch() {
        ContactBookSearchActivity_.intent(this).mAddressBooks(mAllContactsList).start();
    }

}
