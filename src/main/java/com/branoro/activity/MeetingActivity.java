/*
 * Shows a collapsible calendar above a sliding panel that lists the meetings for one chosen day.
 * Two loads run on background threads. handleData() fetches meetings with empty date bounds and
 * marks their days on the calendar, while handleData(date) fetches one day's meetings and passes
 * them to refreshView on the UI thread. selectDate and calendarState hold the last picked day and
 * calendar mode, and each panel change or Today tap rebuilds the CalendarManager from them.
 * Tapping a row opens that meeting's detail screen with its id and status name.
 */
package com.branoro.activity;

import android.graphics.Color;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.branoro.ConnectApplication;
import com.branoro.adapter.MeettingAdapter;
import com.branoro.bean.ApplicationBean;
import com.branoro.bean.MeetingBean;
import com.branoro.common.constans.MdEvent;
import com.branoro.connect.R;
import com.branoro.helper.ConnectIntentBuilder;
import com.branoro.rest.MdRestErrorHandler;
import com.branoro.rest.result.MeetingResult;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.wefika.calendar.CollapseCalendarView;
import com.wefika.calendar.manager.CalendarManager;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.joda.time.LocalDate;

@EActivity(R.layout.activity_meetting_list2)
public class MeetingActivity extends MdBaseActivity {
    @Bean
    MeettingAdapter adapter;
    @Bean
    ApplicationBean applicationBean;
    @Bean
    MdRestErrorHandler mdRestErrorHandler;
    @Bean
    MeetingBean meetingBean;

    @App
    ConnectApplication application;
    @ViewById
    ListView listView;
    @ViewById
    TextView meeting_today;
    @ViewById
    CollapseCalendarView calendar;
    @ViewById
    SlidingUpPanelLayout sliding;
    @ViewById
    View empty_layout;

    /**
     * MONTH while the panel is collapsed and WEEK while it is anchored. clickToday reuses it so
     * the Today button keeps whichever mode is showing.
     */
    private CalendarManager.State calendarState = CalendarManager.State.MONTH;//显示的日历状态
    LocalDate localdate;
    private CalendarManager manager;
    /**
     * Last day chosen on the calendar or by Today, in the yyyy-MM-dd form that LocalDate.toString
     * produces. It stays null until the first pick, and the panel handlers then fall back to
     * today.
     */
    String selectDate;

    @AfterViews
    void afterViews() {
        getCustomActionBar().setTitle(getString(R.string.meetting_lists));
        meeting_today.setText(String.valueOf(LocalDate.now().getDayOfMonth()));
        // The calendar always spans today through one year ahead. Every later rebuild of the
        // manager uses this same range and only changes the start day and mode.
        manager = new CalendarManager(LocalDate.now(), CalendarManager.State.MONTH, LocalDate.now(), LocalDate.now().plusYears(1));
        calendar.init(manager);
        calendar.setOnClickDay(new CollapseCalendarView.OnClickDay() {
            @Override
            public void onclick(String date) {
                selectDate = date;
                handleData(date);
            }
        });
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // The image loader is paused while the list moves and resumed when it comes to
                // rest, so images are loaded only once scrolling stops.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    applicationBean.getImageLoader().resume();
                } else {
                    applicationBean.getImageLoader().pause();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows are MeetingResult objects from the adapter. A null row is ignored instead
                // of opening the detail screen.
                MeetingResult meet = (MeetingResult) parent.getItemAtPosition(position);
                if (meet != null) {
                    startActivity(ConnectIntentBuilder.buildMeetingInfo(meet.getFdId(), meet.getStatusName()));
                }
            }
        });
        sliding.setClipPanel(false);
        sliding.setCoveredFadeColor(Color.TRANSPARENT);
        // The panel anchors at half height. Reaching that point fires onPanelAnchored, which
        // switches the calendar to week mode.
        sliding.setAnchorPoint(0.5F);
        sliding.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {

            }

            @Override
            public void onPanelCollapsed(View panel) {
                // 收缩状态
                if (selectDate != null) {
                    // Parses selectDate back from its yyyy-MM-dd string so the rebuilt month view
                    // starts at the day the user last picked.
                    localdate = new LocalDate(selectDate);
                } else {
                    localdate = LocalDate.now();
                }
                manager = new CalendarManager(localdate, CalendarManager.State.MONTH, LocalDate.now(), LocalDate.now().plusYears(1));
                calendar.init(manager);

                calendarState = CalendarManager.State.MONTH;
            }

            @Override
            public void onPanelExpanded(View panel) {
            }

            @Override
            public void onPanelAnchored(View panel) {
                // anchor状态
                if (selectDate != null) {
                    localdate = new LocalDate(selectDate);
                } else {
                    localdate = LocalDate.now();
                }
                // Same rebuild as on collapse, but in WEEK mode, so the calendar shrinks to one
                // week while the panel covers half the screen.
                manager = new CalendarManager(localdate, CalendarManager.State.WEEK, LocalDate.now(), LocalDate.now().plusYears(1));
                calendar.init(manager);

                calendarState = CalendarManager.State.WEEK;
            }

            @Override
            public void onPanelHidden(View panel) {
            }
        });

        //初始化
        handleData();
        // Startup runs both loads: day marks for all meetings and today's list. Each runs in the
        // background, and their results may reach the UI thread in either order.
        handleData(LocalDate.now().toString());
    }

    @Background
    void handleData(String date) {
        // Passing the same date as both start and end limits the query to that single day.
        List<MeetingResult> meetingResults = meetingBean.getMeetingList(date, date, 1);
        refreshView(meetingResults);
    }

    @Click(R.id.meeting_bartoday)
    void clickToday(){
        // Stores today as the selection, so later panel changes rebuild around today rather than
        // the previously picked day.
        selectDate = LocalDate.now().toString();
        handleData(LocalDate.now().toString());
        manager = new CalendarManager(LocalDate.now(), calendarState, LocalDate.now(), LocalDate.now().plusYears(1));
        calendar.init(manager);
    }

    @Click(R.id.btn_init_meetting)
    void init() {
        startActivity(ConnectIntentBuilder.buildInitMeeting());
    }

    @Click(R.id.meeting_timebutton)
    void clickTime() {
        startActivity(ConnectIntentBuilder.buildMeetingTime());
    }

    @Background
    void handleData() {
        List<String> daylist = new ArrayList<>();
        // Empty strings are passed as both bounds, unlike the one-day query in handleData(date),
        // and the results only feed the calendar marks.
        List<MeetingResult> meetingResults = meetingBean.getMeetingList("", "", 1);
        if (meetingResults != null) {
            for (MeetingResult meetingResult : meetingResults) {
                String startDateTime = meetingResult.getFdStartDateTime();
                // Keeps the text before the first space, so a start time of the form yyyy-MM-dd
                // HH:mm yields yyyy-MM-dd. This relies on a space separating date and time. A null
                // result still passes an empty list on.
                String dateTime = startDateTime.substring(0, startDateTime.indexOf(" "));
                daylist.add(dateTime);
            }
        }
        initCalendarView(daylist);
    }

    @UiThread
    void initCalendarView(List<String> daylist) {
        calendar.setMeetingData(daylist);
    }


    @UiThread
    void refreshView(List<MeetingResult> meetingResults) {
        adapter.setData(meetingResults);
        adapter.notifyDataSetChanged();
        // Checks emptiness after the new data is set. An empty day swaps the list for
        // empty_layout, and a non-empty one swaps back.
        if (adapter.isEmpty()) {
            empty_layout.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        } else {
            empty_layout.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }
    }
    //======================事件处理==========

    //创建会议事件
    public void onEventMainThread(MdEvent.MeetingCreateEvent event) {
        // Reloads only the list, for the date the event carries. The calendar day marks from
        // handleData() are not refreshed here.
        handleData(event.getDate());
    }

}
