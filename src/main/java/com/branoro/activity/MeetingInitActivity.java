/*
 * Collects a new meeting's subject, content, start and end times, compere, required and outside
 * attendees and reminder settings, checks them and sends one add request. Times come from a picker
 * into two labels in the yyyy-MM-dd HH:mm form, and the submit step parses them back. Chooser and
 * settings screens return values through onActivityResult, which fills fields such as
 * attendeesbuffer, fdEmcee and the reminder values. Submitting validates in a fixed order, builds
 * an InitMeetingRequest and hands it to handleData. The subclass runs handleData off the main
 * thread; it shows the server's message, posts a MeetingCreateEvent and closes the screen on
 * status 0.
 */
package com.branoro.activity;

import android.content.Intent;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.github.jjobes.slidedatetimepicker.SlideDateTimeListener;
import com.github.jjobes.slidedatetimepicker.SlideDateTimePicker;
import com.branoro.ConnectApplication;
import com.branoro.bean.ApplicationBean;
import com.branoro.bean.MeetingBean;
import com.branoro.common.constans.MdEvent;
import com.branoro.connect.R;
import com.branoro.helper.ConnectIntentBuilder;
import com.branoro.rest.MdRestErrorHandler;
import com.branoro.rest.request.InitMeetingRequest;
import com.branoro.rest.result.InitMeetingResult;
import com.lannonix.unicorn.tools.XMPPUtils;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringRes;

/**
 * The subclass MeetingInitActivity_ fills the annotated fields before afterViews runs, so a
 * constructor or field initializer must not read them.
 */
@EActivity(R.layout.activity_meetting_init)
public class MeetingInitActivity extends MdBaseActivity {
    @App
    ConnectApplication application;

    @ViewById(R.id.setting_notice)
    TextView setting_notice;
    @ViewById(R.id.tv_required_choice)
    TextView tv_required_choice;
    @ViewById(R.id.et_meeting_content)
    EditText et_meeting_content;
    @ViewById(R.id.bt_init_metting)
    Button bt_init_metting;
    @ViewById(R.id.tv_meeting_end_time)
    TextView tv_meeting_end_time;
    @ViewById(R.id.tv_unrequired_choice)
    TextView tv_unrequired_choice;
    @ViewById(R.id.tv_meeting_start_time)
    TextView tv_meeting_start_time;
    @ViewById(R.id.tv_compere)
    TextView tv_compere;
    @ViewById(R.id.mNumberwords)
    TextView mNumberwords;
    @ViewById(R.id.et_meeting_name)
    EditText et_meeting_name;

    @StringRes(R.string.ahead_of_time)
    String ahead_of_time;
    /**
     * Holds the required attendees as the parsed name of each chosen jid followed by ';'. It stays
     * null until the contact chooser first returns, and while it is null the submit step refuses.
     */
    private StringBuffer attendeesbuffer;
    /**
     * Holds the outside attendees as the chosen entries joined in order. It stays null until that
     * chooser returns, and then no outside list is sent.
     */
    private StringBuffer outattendeesbuffer;

    /**
     * Holds the last entries from the outside chooser; each is read as a name before its first
     * comma.
     */
    private String[] namemailphones;

    /**
     * Caps the meeting content. It serves both as the input filter and as the base of the
     * remaining-characters counter.
     */
    private static final int MAX_TEXT_LENGTH = 500;
    /**
     * Hold the date and time halves of the two picker labels, split at the first space by
     * clickInitMeeting. fdStartDate is also posted with the creation event.
     */
    private String fdStartDate;
    private String fdStartTime;
    private String fdFinishDate;
    private String fdFinishTime;
    private String fdKmMeetingMainAttendPerson;
    private String fdOtherAttendPerson;
    private String docContent;
    /**
     * Reminder settings are in hours, as doubles, and are replaced when the settings screen
     * returns. The server takes whole hours, so they are rounded up when sent: 0.5 goes out as 1.
     */
    double fdBeforeStartTimeRemind = 1;
    /**
     * Matches the settings screen's result with both switches on, so skipping that screen sends
     * the same type as leaving it untouched.
     */
    String fdNotifyType = "email;todo";
    /**
     * Stays at 1 hour until the settings screen returns a value.
     */
    double fdRemindDistanceTime = 1;
    /**
     * Writes both picker labels, and clickInitMeeting parses them with the same pattern. Changing
     * one pattern without the other breaks the split and the parse.
     */
    private SimpleDateFormat mFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    @Bean
    ApplicationBean applicationBean;
    @Bean
    MdRestErrorHandler mdRestErrorHandler;

    @Bean
    MeetingBean mMeetingBean;
    /**
     * Sender name, fixed to the user's own parsed jid at start.
     */
    private String loginName;
    /**
     * Compere uid sent as fdEmcee. It starts as the user's own and is replaced by the compere
     * chooser.
     */
    private String fdEmcee;
    private String compereuid;
    private String docSubject;

    /**
     * Runs once the views are bound. The user starts as both sender and compere: fdEmcee and
     * loginName take the parsed name of the own jid. The compere label shows the own nickname
     * until the chooser picks someone else.
     */
    @AfterViews
    void afterViews() {
        getCustomActionBar().setTitle(getString(com.branoro.core.R.string.init_metting));
        addTextChangedListener();
        String myjid = connection.getJid();
        fdEmcee = XMPPUtils.parseName(myjid);
        loginName = XMPPUtils.parseName(myjid);
        String nickName = property.getNickName(myjid);
        tv_compere.setText(nickName);

        // The label shows fdBeforeStartTimeRemind, rounded up as it is sent, in minutes, at start
        // and again after the settings screen returns.
        setting_notice.setText(String.format(ahead_of_time, (int) Math.ceil(fdBeforeStartTimeRemind) * 60));
    }

    /**
     * Keeps the counter label at the number of characters left: with 120 typed it reads 380
     * followed by 字. The length filter stops input at 500, so the count does not drop below zero.
     */
    void addTextChangedListener() {
        et_meeting_content.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mNumberwords.setText((MAX_TEXT_LENGTH - s.length()) + "字");
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        InputFilter[] filters = {new InputFilter.LengthFilter(MAX_TEXT_LENGTH)};
        et_meeting_content.setFilters(filters);
    }

    @Click(R.id.tv_meeting_start_time)
    void clickMeetingStartTime() {
        timeDialog(listener1);
    }

    @Click(R.id.tv_meeting_end_time)
    void clickMeetingEndTime() {
        timeDialog(listener2);
    }

    /**
     * Opens a picker at the current time. The listener passed in decides which label receives the
     * chosen value, and cancelling leaves that label unchanged.
     */
    void timeDialog(SlideDateTimeListener listener) {
        new SlideDateTimePicker.Builder(getSupportFragmentManager())
                .setListener(listener)
                .setInitialDate(new Date())
                .build()
                .show();
    }


    @Click(R.id.tv_required_choice)
    void clickRequiredChoice() {
        // Request code 2 is shared with the compere chooser. The result's "isCompereselect" extra
        // tells the two apart. gids passes the previous selection back to the chooser.
        startActivityForResult(ConnectIntentBuilder.buildContactChooser(true, false, " ", gids), 2);
    }

    @Click(R.id.tv_compere)
    void clickCompere() {
        // Only the first jid of this chooser's result is used as the compere.
        startActivityForResult(ConnectIntentBuilder.buildContactChooserCompere(true, true), 2);
    }

    @Click(R.id.tv_unrequired_choice)
    void clickUnbrequiredChoice() {
        // Request code 11 is shared with the settings screen. Both result handlers run for it, and
        // each acts only on its own result code and extras. outmans hands back the previous
        // outside selection.
        startActivityForResult(ConnectIntentBuilder.buildOutmanChooser(outmans), 11);
    }

    @Click(R.id.setting_notice)
    void clickSeetingNotice() {
        // Returns reminder hours and notify type under request code 11, read by
        // OnResultMeetingSetting.
        startActivityForResult(ConnectIntentBuilder.buildMeetingSetting(), 11);
    }

    /**
     * Checks in order the subject, start time, end time, time window and attendees, and stops at
     * the first failure with a toast. Only when all pass is the request filled and sent. A parse
     * failure or other exception in this chain is printed, and nothing is sent.
     */
    @Click(R.id.bt_init_metting)
    void clickInitMeeting() {
        InitMeetingRequest initMeetingRequest = new InitMeetingRequest();
        try {
            docSubject = et_meeting_name.getText().toString();
            if (TextUtils.isEmpty(docSubject)) {
                applicationBean.showToast(getString(R.string.title_not_null));
            } else {
                String meeting_start_time = tv_meeting_start_time.getText().toString();
                String meeting_end_time = tv_meeting_end_time.getText().toString();
                if (TextUtils.isEmpty(meeting_start_time)) {
                    applicationBean.showToast(getString(R.string.meeting_startTime_not_null));
                } else {
                    // The label text comes from mFormatter, so the first space separates the
                    // yyyy-MM-dd date before it from the HH:mm time after it.
                    int index = meeting_start_time.indexOf(" ");
                    fdStartDate = meeting_start_time.substring(0, index);
                    fdStartTime = meeting_start_time.substring(index + 1);
                    if (TextUtils.isEmpty(meeting_end_time)) {
                        applicationBean.showToast(getString(R.string.meeting_endTime_not_null));
                    } else {
                        index = meeting_end_time.indexOf(" ");
                        fdFinishDate = meeting_end_time.substring(0, index);
                        fdFinishTime = meeting_end_time.substring(index + 1);
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                        long startMs = sdf.parse(meeting_start_time).getTime();
                        long endMs = sdf.parse(meeting_end_time).getTime();
                        long current = System.currentTimeMillis();
                        // The start must lie more than 30 minutes (1,800,000 ms) and less than 10
                        // days (864,000,000 ms, within int range) after now. A start 20 minutes
                        // away fails here, and so does one 11 days away.
                        if (startMs > current + (1000 * 60 * 30) && startMs < current + (1000 * 60 * 60 * 24 * 10)) {
                            // An end equal to the start passes, and an end up to 12 hours
                            // (43,200,000 ms) later is allowed. So a 09:00 start accepts an end of
                            // 21:00 but not 21:01.
                            if (endMs < startMs) {
                                applicationBean.showToast(getString(R.string.meeting_time_ont_match));
                            } else if (endMs > startMs + (1000 * 60 * 60 * 12)) {
                                applicationBean.showToast(getString(R.string.meeting_time_too_long));
                            } else {
                                // TextUtils.isEmpty is also true when no attendee was ever chosen
                                // and attendeesbuffer is still null.
                                if (TextUtils.isEmpty(attendeesbuffer)) {
                                    applicationBean.showToast(getString(R.string.attendPerson_not_null));
                                } else {
                                    fdKmMeetingMainAttendPerson = attendeesbuffer.toString();

                                    // The outside list is optional; when nothing was chosen, its
                                    // setter is not called.
                                    if (outattendeesbuffer != null) {
                                        fdOtherAttendPerson = outattendeesbuffer.toString();
                                        initMeetingRequest.setFdOtherAttendPerson(fdOtherAttendPerson);
                                    }

                                    docContent = et_meeting_content.getText().toString();
                                    initMeetingRequest.setDocContent(docContent);
                                    initMeetingRequest.setDocSubject(docSubject);
                                    initMeetingRequest.setFdEmcee(fdEmcee);
                                    initMeetingRequest.setFdFinishDate(fdFinishDate);
                                    initMeetingRequest.setFdFinishTime(fdFinishTime);
                                    initMeetingRequest.setFdStartDate(fdStartDate);
                                    initMeetingRequest.setFdStartTime(fdStartTime);

                                    // Reminders are always switched on, and the copy list and
                                    // other place are always sent empty. The user picks only the
                                    // notify type and the hours.
                                    initMeetingRequest.setFdIsRemind(true);
                                    initMeetingRequest.setFdKmMeetingMainAttendPerson(fdKmMeetingMainAttendPerson);
                                    initMeetingRequest.setFdKmMeetingMainCopyPerson("");
                                    initMeetingRequest.setFdNotifyType(fdNotifyType);
                                    initMeetingRequest.setFdOtherHoldPlace("");
                                    initMeetingRequest.setFdQuanShiMeetingFlag(true);
                                    // Rounds up to whole hours, so 0.5 is sent as 1, never as 0.
                                    initMeetingRequest.setFdRemindDistanceTime((int) Math.ceil(fdRemindDistanceTime));
                                    initMeetingRequest.setFdBeforeStartTimeRemind((int) Math.ceil(fdBeforeStartTimeRemind));

                                    initMeetingRequest.setLoginName(loginName);
                                    initMeetingRequest.setMethod("add");
                                    // The loading indicator shown here is hidden by handleData
                                    // once the request returns.
                                    showLoading(false);
                                    handleData(initMeetingRequest);

                                }
                            }
                        } else {
                            applicationBean.showToast(getString(R.string.meeting_start_time_wrong));
                        }

                    }

                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on a background thread through the subclass override. A null list shows
     * cant_new_meeting. Otherwise the first result's desc is shown and a MeetingCreateEvent
     * carrying the start date is posted whatever the status. Only status 0 closes the screen, so
     * any other status keeps the form for another try.
     */
    @Background
    void handleData(InitMeetingRequest initMeetingRequest) {
        List<InitMeetingResult> list = mMeetingBean.InitMeetingGet(initMeetingRequest);
        hideLoading();
        if (list != null) {
            InitMeetingResult initMeetingResult = list.get(0);
            applicationBean.showToast(initMeetingResult.getDesc());

            MdEvent.MeetingCreateEvent event = new MdEvent.MeetingCreateEvent();
            event.setDate(fdStartDate);
            EventBus.getDefault().post(event);

            if (initMeetingResult != null && initMeetingResult.getStatus() == 0) {
                finish();
            }
        } else {
            applicationBean.showToast(getString(R.string.cant_new_meeting));
        }
    }

    /**
     * Runs for every result under request code 11, the outside chooser's included. The resultCode
     * check and the three required extras limit it to the settings screen's reply. The values
     * arrive as Double extras, and the casts unbox them.
     */
    @OnActivityResult(11)
    void OnResultMeetingSetting(int resultCode, Intent data) {
        if (resultCode == MeetingSettingActivity.RESULT_CODE) {
            if (data != null && data.hasExtra("fdBeforeStartTimeRemind") && data.hasExtra("fdNotifyType") && data.hasExtra("fdRemindDistanceTime")) {
                fdRemindDistanceTime = (double) data.getSerializableExtra("fdRemindDistanceTime");
                fdBeforeStartTimeRemind = (double) data.getSerializableExtra("fdBeforeStartTimeRemind");
                fdNotifyType = (String) data.getSerializableExtra("fdNotifyType");
                // Hours, rounded up as they are sent, become minutes for the label, so 0.5 shows as
                // 60 and 1.5 as 120.
                String aheadTime = String.format(ahead_of_time, (int) Math.ceil(fdBeforeStartTimeRemind) * 60);
                setting_notice.setText(aheadTime);
            }
        }
    }

    /**
     * Also runs for the settings screen's reply, but acts only on this chooser's result code with
     * a names extra. Each reply replaces the previous selection: outmans and outattendeesbuffer
     * are rebuilt. The label lists the part before each entry's first comma, separated by spaces.
     */
    @OnActivityResult(11)
    void OnResultOutmanChooser(int resultCode, Intent data) {
        if (resultCode == OutmanChooserActivity.RESULT_CODE) {
            if (data != null && data.hasExtra("names")) {
                namemailphones = (String[]) data.getSerializableExtra("names");

                StringBuffer strbuffer = new StringBuffer();
                outmans = new ArrayList<String>();
                outattendeesbuffer = new StringBuffer();
                for (String namemailphone : namemailphones) {
                    outmans.add(namemailphone);
                    outattendeesbuffer.append(namemailphone);

                    int index = namemailphone.indexOf(",");
                    String name = namemailphone.substring(0, index);
                    strbuffer.append(name + " ");
                }
                tv_unrequired_choice.setText(strbuffer);
            }
        }
    }

    /**
     * Handles both the attendee chooser and the compere chooser, told apart by isCompereselect. A
     * compere choice changes only fdEmcee and its label. An attendee choice replaces gids and
     * attendeesbuffer; for two jids the buffer holds each parsed name followed by ';', ending in
     * ';'.
     */
    @OnActivityResult(2)
    void onResultContactChooser(int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (data != null && data.hasExtra("isCompereselect") && data.hasExtra("jids")) {
                boolean iscompere = (boolean) data.getSerializableExtra("isCompereselect");
                if (iscompere) {
                    String[] jids = (String[]) data.getSerializableExtra("jids");
                    String comNickName = property.getNickName(jids[0]);
                    tv_compere.setText(comNickName);
                    fdEmcee = XMPPUtils.parseName(jids[0]);
                } else {
                    String[] jids = (String[]) data.getSerializableExtra("jids");
                    StringBuffer strbuffer = new StringBuffer();
                    gids = new ArrayList<String>();
                    attendeesbuffer = new StringBuffer();
                    for (String jid : jids) {
                        gids.add(jid);
                        String nickName = property.getNickName(jid);
                        String uid = XMPPUtils.parseName(jid);
                        attendeesbuffer.append(uid + ";");
                        strbuffer.append(nickName + " ");
                    }
                    tv_required_choice.setText(strbuffer);
                }

            }
        }

    }

    // ContactChooser选择结果
    ArrayList<String> gids = null;
    // OutmanChooser选择结果
    ArrayList<String> outmans = null;

    /**
     * Writes the chosen start in mFormatter's pattern. Cancel does nothing, so an earlier value
     * stays.
     */
    private SlideDateTimeListener listener1 = new SlideDateTimeListener() {
        @Override
        public void onDateTimeSet(Date date) {
            tv_meeting_start_time.setText(mFormatter.format(date));
        }

        @Override
        public void onDateTimeCancel() {

        }
    };

    /**
     * Does the same for the end label.
     */
    private SlideDateTimeListener listener2 = new SlideDateTimeListener() {
        @Override
        public void onDateTimeSet(Date date) {
            tv_meeting_end_time.setText(mFormatter.format(date));
        }

        @Override
        public void onDateTimeCancel() {

        }
    };
}
