/*
 * Shows one conversation's stored messages a page at a time, with a page field,
 * previous/next/first/last buttons, a search screen and a clear-all dialog. initPagerNum counts
 * messages on a background thread and derives the page count. initPagerUI then fills the page
 * field and loads the highest page. Every page change goes through showMessageByPager, which reads
 * a slice from messageManager and hands it to updateMessageList on the UI thread. count, pageNum
 * and lastpagerCount are shared state that must be computed before any page is requested. A search
 * result comes back as a message id that getMessagePosition turns into a page number.
 */
package com.branoro.activity;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.branoro.adapter.MessageListAdapter;
import com.branoro.bean.AdapterBean;
import com.branoro.bean.ApplicationBean;
import com.branoro.common.constans.MdEvent;
import com.branoro.common.log.FxLog;
import com.branoro.connect.R;
import com.branoro.helper.ConnectIntentBuilder;
import com.lannonix.unicorn.tools.JavaUtils;
import com.lannonix.unicorn.tools.XMPPUtils;
import com.lannonix.unicorn.xmpp.interfaces.RyMessage;

import de.greenrobot.event.EventBus;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringRes;

@EActivity(R.layout.activity_chat_history)
public class ChatHistoryActivity extends MdBaseActivity {

    @ViewById(R.id.chat_history)
    ListView chatHistoryListView;

    @Bean
    MessageListAdapter adapter;

    @StringRes(com.branoro.core.R.string.chat_history)
    String chat_history;

    @ViewById(R.id.pagerCount)
    TextView countPagerText;
    @ViewById(R.id.current_pager)
    EditText currentPagerNumEditText;

    /**
     * Total number of stored messages for the bare jid, as read by initPagerNum.
     */
    private int count;
    /**
     * Messages on the highest-numbered page, that is count % pageSize; 0 means that page is full.
     */
    private int lastpagerCount;
    /**
     * Number of pages, count / pageSize rounded up; it is 0 for an empty conversation, which makes
     * showMessageByPager do nothing.
     */
    private int pageNum;
    //每页多少条消息，默认为10
    private int pageSize = 10;
    /**
     * Peer address passed in by the caller; only its bare form from getBareJid is used.
     */
    @Extra
    String jid;

    /**
     * Request code for ChatHistorySearchActivity, whose result onResultSearch handles.
     */
    public static final int REQUEST_SEARCH = 1;

    @Bean
    ApplicationBean applicationBean;

    @Bean
    AdapterBean adapterBean;

    @AfterViews
    void afterViews() {
        getCustomActionBar().setTitle(chat_history);
        adapter.setJid(getBareJid());
        chatHistoryListView.setSelector(new BitmapDrawable());
        chatHistoryListView.setAdapter(adapter);
        // The configured page size replaces the default of 10 only once a user jid is set in the
        // configuration.
        if (!TextUtils.isEmpty(configuration.getUserJid())){
            pageSize = configuration.getInt("user_message_page_size");
        }
        // Must come after pageSize is chosen, since all the page arithmetic divides by it.
        initPagerNum();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the adapter's rows when the screen is destroyed.
        adapter.clearData();
    }

    /**
     * 统计出消息总数，并定位指定数据的位置
     *
     * @param messageId 要定位的消息ID
     */
    @Background
    void getMessagePosition(long messageId) {
        // Walks every message in messageManager order and counts how many come before the one with
        // messageId. The return inside the loop still runs the finally block, which does the page
        // arithmetic.
        int count = 0;
        int position = 0;
        try {
            count = messageManager.getCount(getBareJid());
            Collection<RyMessage> allMessages = messageManager.getMessages(getBareJid(), 0, count);
            if (!allMessages.isEmpty()) {
                for (RyMessage message : allMessages) {
                    if (messageId == message.getId()) {
                        return;
                    }
                    position += 1;
                }
            }
        } catch (Exception e) {
            FxLog.e(e.getMessage());
        } finally {
            // count - position is the number of messages from the match to the end of the list.
            // Example with 25 messages, pageSize 10 and the match at index 7: 18 remain, and 18 /
            // 10 gives 1 with remainder 8, so the page is 2. showMessageByPager reads page 2 at
            // skip 5 for 10 items, which covers index 7.
            count -= position;
            // If no id matches, position reaches count, so this yields page 0.
            int positionPager = count / pageSize;
            int remainder = count % pageSize;//获取余数
            // A zero remainder means the messages exactly fill whole pages, so the quotient is
            // already the page number.
            if (remainder > 0) {
                positionPager += 1;
            } else {
                remainder = pageSize;
            }
            locationMessagePosition(positionPager, remainder);
        }
    }

    @UiThread
    void locationMessagePosition(int positionPager, int remainder) {
        // Setting the text also fires the watcher attached in initPagerUI, which clamps the value
        // and requests a page itself.
        currentPagerNumEditText.setText(String.valueOf(positionPager));
        showMessageByPager(positionPager);
    }

    /**
     * 初始化页码
     */
    @Background
    void initPagerNum() {
        try {
            // Example: 25 messages with pageSize 10 give pageNum 3 and lastpagerCount 5; 20
            // messages give pageNum 2 and lastpagerCount 0.
            count = messageManager.getCount(getBareJid());
            pageNum = count / pageSize;//总页数
            lastpagerCount = count % pageSize;//最后一页的消息数量
            if (lastpagerCount > 0) {
                pageNum += 1;//最后一页的消息不为 0，总页数加1
            }
        } catch (Exception e) {
            FxLog.e(e.getMessage());
        } finally {
            // Runs in finally so the page controls are set up even when counting fails, using
            // whatever values the fields hold.
            initPagerUI();
        }
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    void initPagerUI() {
        // On the first run the field is filled before the watcher exists, so the page load comes
        // from the explicit call below.
        currentPagerNumEditText.setText(String.valueOf(pageNum));
        countPagerText.setText(String.valueOf(pageNum));
        currentPagerNumEditText.addTextChangedListener(watcher);
        // Opens on the highest page, which is the slice starting at offset 0.
        showMessageByPager(pageNum);
    }

    /**
     * 根据页码加载消息数据
     *
     * @param pagerNum 要显示的页码
     */
    @Background
    void showMessageByPager(int pagerNum) {
        // With no pages there is nothing to load, and the list keeps whatever the adapter already
        // holds.
        if (pageNum == 0) {
            return;
        }
        int showMessageCount = pageSize;
        Collection<RyMessage> messages = null;
        try {
            // The highest page starts at offset 0 and holds lastpagerCount items when it is
            // partial.
            if (pagerNum == pageNum) {//最后一页
                if (lastpagerCount != 0) {
                    showMessageCount = lastpagerCount;
                }
                messages = messageManager.getMessages(getBareJid(), 0, showMessageCount);
            } else {
                // Lower pages are counted back from offset 0, skipping the partial highest page
                // and every full page in between. With 25 messages and pageSize 10, page 2 skips 5
                // and page 1 skips 15, each reading 10.
                int skip;
                if (lastpagerCount == 0) {
                    skip = (pageNum - pagerNum) * showMessageCount;
                } else {
                    skip = (pageNum - pagerNum - 1) * showMessageCount + lastpagerCount;
                }
                messages = messageManager.getMessages(getBareJid(), skip, showMessageCount);
            }
        } catch (Exception e) {
            FxLog.e(e.getMessage());
        } finally {
            // Called in finally so the list is refreshed even after an exception, in which case
            // messages is still null.
            updateMessageList(messages);
        }
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    void updateMessageList(Collection<RyMessage> messages) {
        // Rows are reversed from messageManager's order before display, and the list then scrolls
        // to the bottom row.
        List<RyMessage> list = JavaUtils.collectionToList(messages);
        Collections.reverse(list);
        adapter.setData(list);
        adapter.notifyDataSetChanged();
        chatHistoryListView.setSelection(adapter.getCount() - 1);
    }

    @OnActivityResult(REQUEST_SEARCH)
    void onResultSearch(int resultCode, Intent data) {
        // Only a successful search that carries a messageId moves the pager.
        if (resultCode == RESULT_OK && data != null) {
            if (data.hasExtra("messageId")) {
                long messageId = data.getLongExtra("messageId", 0);
                getMessagePosition(messageId);
            }
        }
    }

    @Click(R.id.action_btn)
    void onChatHistoryClick() {
        new MaterialDialog.Builder(this)
                .title(com.branoro.core.R.string.chat_history)
                .content(com.branoro.core.R.string.warning_delete_chat_history)
                .positiveText(com.branoro.style.R.string.ok)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // Deletes the stored messages and the session for this peer and empties
                        // the list. It then recounts, so the pager shows 0 pages.
                        messageManager.clear(getBareJid());
                        sessionManager.remove(getBareJid());
                        adapter.clearData();
                        adapter.notifyDataSetChanged();
                        initPagerNum();
                        applicationBean.showToast(com.branoro.core.R.string.delete);
                        // Announces the clear on the EventBus so other subscribers can react.
                        EventBus.getDefault().post(new MdEvent.MessageClearEvent(getBareJid()));
                    }
                })
                .negativeText(com.branoro.style.R.string.cancel)
                .show();
    }

    private TextWatcher watcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Also fires when code sets the text, as the navigation buttons do. Values outside
            // 1..pageNum are clamped for loading but are not written back into the field.
            String indexStr = s.toString();
            if (TextUtils.isEmpty(indexStr)) {
                return;
            }
            int index = Integer.valueOf(indexStr);
            if (index < 1) {
                showMessageByPager(1);
            } else if (index > pageNum) {
                showMessageByPager(pageNum);
            } else {
                showMessageByPager(index);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    @Click(R.id.action_search)
    void startSearch() {
        Intent intent = ConnectIntentBuilder.buildChatHistorySearch(getBareJid());
        startActivityForResult(intent, REQUEST_SEARCH);
    }

    @Click(R.id.to_pre_btn)
    void previousPager() {

        String indexStr = currentPagerNumEditText.getText().toString();
        if (TextUtils.isEmpty(indexStr)) {
            return;
        }
        int index = Integer.valueOf(indexStr);
        // An index above the range is treated as pageNum + 1, so one step back lands on the last
        // page.
        if (index > pageNum) {
            index = pageNum + 1;
        }
        if (index > 1) {
            index -= 1;
            showMessageByPager(index);
            if (index <= pageNum) {
                currentPagerNumEditText.setText(String.valueOf(index));
            }
        }
    }

    @Click(R.id.to_next_btn)
    void nextPager() {
        String indexStr = currentPagerNumEditText.getText().toString();
        if (TextUtils.isEmpty(indexStr)) {
            return;
        }
        int index = Integer.valueOf(indexStr);
        // Moves forward only while below the last page; at pageNum the press does nothing.
        if (index < pageNum) {
            index += 1;
            showMessageByPager(index);
            currentPagerNumEditText.setText(String.valueOf(index));
        }
    }

    @Click(R.id.to_last_btn)
    void toEnd() {
        // Skipped for an empty conversation so the field is not set to 0.
        if (pageNum != 0){
            showMessageByPager(pageNum);
            currentPagerNumEditText.setText(String.valueOf(pageNum));
        }
    }

    @Click(R.id.to_first_btn)
    void toStart() {
        // Relies on showMessageByPager returning early when there are no pages.
        showMessageByPager(1);
        currentPagerNumEditText.setText("1");
    }

    private String getBareJid() {
        // The bare address keys every message, session and adapter call on this screen.
        return XMPPUtils.parseBareAddress(jid);
    }
}
