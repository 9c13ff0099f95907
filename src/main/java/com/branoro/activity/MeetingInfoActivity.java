/*
 * Shows one meeting's details, chosen by the fdid extra, together with a countdown to its start
 * that decides when the start or join button may be used. afterViews starts a one-second Timer and
 * loads the details in the background. refreshView then fills the views, stores the meeting link,
 * sets recLen to the seconds until start and sets detailsLoaded, after which each tick lowers
 * recLen and redraws the countdown. Pressing the button within 30 minutes of the start sends a GET
 * to the stored link and, on success, replaces the button with a waiting message.
 */
package com.branoro.activity;

import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.branoro.bean.ApplicationBean;
import com.branoro.bean.MeetingBean;
import com.branoro.connect.R;
import com.branoro.rest.result.MeetingInfoResult;
import com.branoro.tool.TimeTool;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_meeting_info)
public class MeetingInfoActivity extends MdBaseActivity {
    @Bean
    ApplicationBean applicationBean;
    @Bean
    MeetingBean mMeetingBean;

    @ViewById(R.id.bt_meeting)
    Button bt_meeting;
    @ViewById(R.id.tv_meeting_docSubject)
    TextView tv_meeting_docSubject;
    @ViewById(R.id.tv_meeting_docCreator)
    TextView tv_meeting_docCreator;
    @ViewById(R.id.tv_meeting_fdEmceeNames)
    TextView tv_meeting_fdEmceeNames;
    @ViewById(R.id.tv_meeting_content)
    TextView tv_meeting_content;
    @ViewById(R.id.tv_meeting_call)
    TextView tv_meeting_call;
    @ViewById(R.id.tv_meeting_time)
    TextView tv_meeting_time;
    @ViewById(R.id.tv_meeting_insider)
    TextView tv_meeting_insider;
    @ViewById(R.id.tv_meeting_outsider)
    TextView tv_meeting_outsider;
    @ViewById(R.id.tv_count_down_time)
    TextView tv_count_down_time;
    @ViewById(R.id.meeting_status)
    TextView meeting_status;
    @ViewById(R.id.time_layout)
    LinearLayout time_layout;

    @Extra("fdid")
    String fdId;
    @Extra("StatusName")
    String statusName;

    private String mMeetingUrl;

    /**
     * Seconds left until the meeting starts, and negative once it has begun. For example, a start
     * 45 minutes away gives 2700.
     */
    private long recLen = 0;
    /**
     * Set on the main thread once details load. Ticks before that are ignored.
     */
    private boolean detailsLoaded = false;
    /**
     * One Timer serves the whole activity. After cancel its thread ends, and a cancelled
     * java.util.Timer rejects any further schedule call.
     */
    Timer timer = new Timer();
    /**
     * Runs on the timer thread, so it only posts message 1. The handler was created on the main
     * thread, decrements the count and updates the views there.
     */
    TimerTask task = new TimerTask() {
        public void run() {
            Message message = new Message();
            message.what = 1;
            handler.sendMessage(message);
        }
    };

    final Handler handler = new Handler() {

        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Ticks that arrive before refreshView has set recLen are skipped, so the
                    // countdown never works from the initial 0.
                    if (!detailsLoaded) {
                        break;
                    }
                    // Decrements first, then converts to milliseconds for TimeTool.getDifference.
                    // For example, 2700 becomes 2699, which is passed as 2699000 ms.
                    recLen--;
                    long timeStamp = recLen * 1000;
                    // 把毫秒转换成时间差
                    HashMap<String, Integer> timemap = TimeTool.getDifference(timeStamp);
                    int month = timemap.get("month");
                    int day = timemap.get("day");
                    int hour = timemap.get("hour");
                    int minter = timemap.get("minute");
                    int second = timemap.get("second");
                    // Hours, minutes and seconds are each padded to two digits. The day count is
                    // prefixed with 天 only when it is above zero.
                    String fdFinishTime = String.format("%02d:%02d:%02d", hour, minter, second);
                    if (day > 0) {
                        tv_count_down_time.setText(day + "天" + fdFinishTime);
                    } else {
                        tv_count_down_time.setText(fdFinishTime);
                    }
                    //修改按钮的背景
                    if (recLen < 30 * 60) {
                        // 1800 seconds is the same limit clickBtmeeeting checks, so the blue
                        // button marks when a press will be accepted. For example, 1799 gives blue
                        // and 1800 gives gray.
                        bt_meeting.setBackgroundColor(getResources().getColor(com.branoro.style.R.color.blue));
                    } else {
                        bt_meeting.setBackgroundColor(getResources().getColor(R.color.gray_holo_light));
                    }
                    // On the tick where recLen drops below zero, about one second after the start,
                    // the timer is cancelled and the display is fixed at zeros with a gray
                    // background.
                    if (recLen < 0) {
                        timer.cancel();
                        tv_count_down_time.setText("00:00:00");
                        time_layout.setBackgroundColor(getResources().getColor(com.branoro.core.R.color.gray));
                    }
                    break;
            }
        }
    };


    @AfterViews
    void afterViews() {
        getCustomActionBar().setTitle(getString(R.string.meeting_info));
        handleTimer();
        handleData(fdId);
    }

    /*开启倒计时*/
    @Background
    void handleTimer() {
        // schedule only registers the task. The ticks themselves run on the Timer's own thread
        // whichever thread makes this call.
        timer.schedule(task, 1000, 1000);/*延迟1000ms后每1000ms执行一次*/
    }

    @Override
    protected void onDestroy() {
        // The timer is cancelled first so no new ticks are posted, and then pending what=1
        // messages are removed so the handler does not touch views after destroy.
        timer.cancel();
        handler.removeMessages(1);
        super.onDestroy();
    }

    /*发起或参加视频会议*/
    @Click(R.id.bt_meeting)
    void clickBtmeeeting() {
        // A press is accepted when fewer than 1800 seconds remain, including after the start. If
        // no link has arrived yet, it shows a toast and reloads the details, which may fill
        // mMeetingUrl.
        if (recLen < 30 * 60) {
            if (TextUtils.isEmpty(mMeetingUrl)) {
                applicationBean.showToast(getString(R.string.creat_meeting_fail));
                handleData(fdId);
            } else {
                postMeetingUrl();
            }
        } else {
            applicationBean.showToast(getString(R.string.wrong_time_for_meeting));
        }
    }

    @Background
    void postMeetingUrl() {
        // The response body is never read, because the request only needs to reach the link. Any
        // IOException, including the one getInputStream throws for an HTTP error status, is
        // printed only: no toast appears and the button stays.
        try {
            URL url = new URL(mMeetingUrl);
            HttpURLConnection httpUrlConnection = (HttpURLConnection) url.openConnection();
            httpUrlConnection.setRequestMethod("GET");
            httpUrlConnection.connect();
            httpUrlConnection.getInputStream().close();
            httpUrlConnection.disconnect();
            meetingOk();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @UiThread
    void meetingOk() {
        applicationBean.showToast(getString(R.string.wait_for_meeting_call));
        tv_meeting_call.setVisibility(View.VISIBLE);
        tv_meeting_call.setText(getString(R.string.wait_for_meeting_call));
        bt_meeting.setVisibility(View.GONE);
    }


    @Background
    void handleData(String fdId) {
        // reMindMeetingLink runs before the details are fetched, on every call, including the
        // retry from a button press.
        mMeetingBean.reMindMeetingLink(fdId);
        List<MeetingInfoResult> meetingInfoResult = mMeetingBean.getMeetingInfo(fdId);
        if (meetingInfoResult != null && !meetingInfoResult.isEmpty()) {
            // Only the first result is used. A null or empty list leaves the screen unchanged and
            // detailsLoaded false, so the countdown stays idle.
            refreshView(meetingInfoResult.get(0));
        }
    }

    @UiThread
    void refreshView(MeetingInfoResult meetingInfoResult) {
        if (meetingInfoResult != null) {
            try {
                // Flag 0 shows the start text, 1 shows the join text and 3 hides the button. Any
                // other value leaves the button as the layout set it.
                switch (meetingInfoResult.getFdStartQuanShiFlag()) {
                    case 0:
                        bt_meeting.setVisibility(View.VISIBLE);
                        bt_meeting.setText(getResources().getString(R.string.init_meeting));
                        break;
                    case 1:
                        bt_meeting.setVisibility(View.VISIBLE);
                        bt_meeting.setText(getResources().getString(R.string.join_meeting));
                        break;
                    case 3:
                        bt_meeting.setVisibility(View.GONE);
                        break;
                }
                String startDataTime = meetingInfoResult.getFdStartDateTime();
                String finishDateTime = meetingInfoResult.getFdFinishDateTime();
                long currentTime = System.currentTimeMillis();
                //格式化成时间戳
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                long d1 = dateFormat.parse(startDataTime).getTime();
                long d2 = dateFormat.parse(finishDateTime).getTime();
                // The comparisons are strict, and before the start neither branch runs, so the
                // status keeps its layout text. A finished meeting hides the button even if the
                // flag above showed it.
                if (currentTime > d2) {
                    meeting_status.setText(R.string.meeting_over);/*已结束*/
                    bt_meeting.setVisibility(View.GONE);
                } else if (currentTime > d1 && currentTime < d2) {
                    meeting_status.setText(R.string.meeting_going);/*进行中*/
                }
                // Integer division truncates, so a start 90.5 seconds away gives 90. detailsLoaded
                // is set only after this, so the first tick it lets through already sees the real
                // value.
                recLen = (d1 - currentTime) / 1000;
                detailsLoaded = true;
                // The creator id is joined with sys_domain from configuration before the nickname
                // lookup.
                String docCreator = meetingInfoResult.getDocCreator() + "@" + configuration.getString("sys_domain");
                String maincontroller = property.getNickName(docCreator);
                tv_meeting_docCreator.setText(maincontroller);
                tv_meeting_fdEmceeNames.setText(meetingInfoResult.getFdEmceeNames());
                tv_meeting_time.setText(startDataTime + "--" + finishDateTime);/*会议时间*/
                tv_meeting_docSubject.setText(URLDecoder.decode(meetingInfoResult.getDocSubject(), "UTF-8"));/*会议主题*/
                // Subject and content are both URL-decoded as UTF-8. The content is turned from
                // HTML into plain text only when it contains a <p> tag.
                String docContent = URLDecoder.decode(meetingInfoResult.getDocContent(), "UTF-8");/*会议内容*/
                if (docContent.contains("<p>")) {
                    docContent = Html.fromHtml(docContent).toString();
                }
                tv_meeting_content.setText(docContent);

                tv_meeting_insider.setText(meetingInfoResult.getFdKmMeetingMainAttendPersonNames());/*内部人*/
                String fdOtherAttendPerson = meetingInfoResult.getFdOtherAttendPerson();
                StringBuffer otherperBuffer = new StringBuffer();
                // Entries are separated by ";" and each keeps only the text before its first
                // comma. For example, "a,x;b,y" becomes "a;b;". An entry without a comma is kept
                // whole.
                String otherpers = URLDecoder.decode(fdOtherAttendPerson, "UTF-8");
                if (!TextUtils.isEmpty(otherpers)) {
                    String[] otherpersArrays = otherpers.split(";");
                    for (String otherper : otherpersArrays) {
                        int comma = otherper.indexOf(",");
                        String peraccount = comma >= 0 ? otherper.substring(0, comma) : otherper;
                        otherperBuffer.append(peraccount + ";");
                    }
                }
                tv_meeting_outsider.setText(otherperBuffer);/*外部人*/
                // The link is stored last, so an exception on any earlier line leaves it unset,
                // and a later button press shows the failure toast and reloads.
                mMeetingUrl = meetingInfoResult.getFdQuanShiLinked();/*会议链接*/
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
