/*
 * Serves the meeting calls from static in-memory state that handle and the three count methods
 * only touch under the MeetingRoot class lock. handle takes the SSO token from the first field
 * after the root and looks the user up with Accounts.bySsoToken. A request that is not a GET or
 * lacks s_bean gets 404, and an unknown token gets 401. Otherwise s_bean picks create, list, view
 * or remind. create checks the form and stores a Meeting under the ids mt1, mt2 and so on. remind
 * gives each user one random link and records it both in the meeting and in LINKS. A GET of
 * /meeting/quanshi/{link} resolves that link and lets only the host start the conference. Each
 * allowed call appends a record to CALLS and answers with the user's mobile number as text. A
 * meeting's state name comes from comparing the current time with its start and end.
 */
package standin.main;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import standin.Users;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The meeting server (URL.BASE_MEETING, MeetingRestClient): every call is a GET of
 * "{root}{token}&s_bean=<service>&...", the token being the user's SSO token. It creates meetings,
 * lists and shows them, and hands out the conference-call links (QuanShi) whose GET starts the
 * conference (host) or calls the user in (attendee). Answers are JSON lists.
 */
final class MeetingRoot implements HttpHandler {

    static final String ROOT = "/meeting";

    /** the server's state names, which the app compares */
    private static final String NOT_STARTED = "\u672a\u5f00";
    private static final String STARTED = "\u5df2\u5f00";
    private static final String EXPIRED = "\u8fc7\u671f";

    private static final class Meeting {
        String id;
        String subject;
        String content;
        String place;
        String creator;
        String emcee;
        final List<String> attendees = new ArrayList<String>();
        String others;
        String copies;
        Date start;
        Date end;
        boolean remind;
        int remindBefore;
        int remindDistance;
        String notifyType;
        boolean quanShi;
        boolean conferenceStarted;
        /** uid -> link id of the user's conference-call link */
        final Map<String, String> links = new HashMap<String, String>();

        boolean takesPart(String uid) {
            return uid.equals(creator) || uid.equals(emcee) || attendees.contains(uid);
        }

        boolean hosts(String uid) {
            return uid.equals(creator) || uid.equals(emcee);
        }
    }

    private static final Map<String, Meeting> MEETINGS = new LinkedHashMap<String, Meeting>();
    /** link id -> {meeting id, uid} */
    private static final Map<String, String[]> LINKS = new HashMap<String, String[]>();
    private static final List<JsonObject> CALLS = new ArrayList<JsonObject>();
    private static int next = 1;

    // ---- counts for the main back end ----------------------------------------------------------

    /** Meetings the user takes part in that have not ended. */
    static synchronized int comingMeetings(String uid) {
        int n = 0;
        Date now = new Date();
        for (Meeting m : MEETINGS.values()) {
            if (m.takesPart(uid) && m.end.after(now)) {
                n++;
            }
        }
        return n;
    }

    /** Meetings of the user that start today. */
    static synchronized int meetingsToday(String uid) {
        int n = 0;
        String today = day(new Date());
        for (Meeting m : MEETINGS.values()) {
            if (m.takesPart(uid) && day(m.start).equals(today)) {
                n++;
            }
        }
        return n;
    }

    /** "HH:mm subject" of the user's next meeting today, or null. */
    static synchronized String nextMeetingToday(String uid) {
        Meeting next = null;
        Date now = new Date();
        String today = day(now);
        for (Meeting m : MEETINGS.values()) {
            if (m.takesPart(uid) && day(m.start).equals(today) && m.start.after(now)
                    && (next == null || m.start.before(next.start))) {
                next = m;
            }
        }
        return next == null ? null : new SimpleDateFormat("HH:mm").format(next.start) + " " + next.subject;
    }

    private static String day(Date d) {
        return new SimpleDateFormat("yyyy-MM-dd").format(d);
    }

    private static String time(Date d) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d);
    }

    // ---- HTTP ------------------------------------------------------------------------------------

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Call c = new Call(exchange, ROOT);
        String rawPath = exchange.getRequestURI().getRawPath();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        synchronized (MeetingRoot.class) {
            if (rawPath.startsWith(ROOT + "/quanshi/")) {
                conferenceCall(c, rawPath.substring((ROOT + "/quanshi/").length()));
                return;
            }
            // the root ends in "?token=" (or "/"), so the token is the first field
            String rest = rawPath.substring(ROOT.length()) + (rawQuery == null ? "" : "?" + rawQuery);
            while (rest.startsWith("/") || rest.startsWith("?")) {
                rest = rest.substring(1);
            }
            int amp = rest.indexOf('&');
            String first = amp < 0 ? rest : rest.substring(0, amp);
            Map<String, String> q = Call.fields(amp < 0 ? "" : rest.substring(amp + 1));
            String token = Call.decode(first.startsWith("token=") ? first.substring(6) : first);
            Users.User user = Accounts.bySsoToken(token);
            if (!c.isGet() || q.get("s_bean") == null) {
                c.notFound();
            } else if (user == null) {
                c.send(401, "application/json;charset=UTF-8",
                        Call.GSON.toJson(Call.fail("401", "The meeting server does not know this token")).getBytes("UTF-8"));
            } else {
                String bean = q.get("s_bean");
                if (bean.equals("kmMeetingCreateMeetingService")) {
                    c.json(create(user, q));
                } else if (bean.equals("kmReviewMeetingService")) {
                    c.json(list(user, q));
                } else if (bean.equals("kmMeetingViewService")) {
                    c.json(view(user, q.get("fdId")));
                } else if (bean.equals("kmMeetingQuanShiRemindServiceImp")) {
                    c.json(remind(user, q.get("fdId")));
                } else {
                    c.notFound();
                }
            }
        }
    }

    private static JsonArray status(int status, String desc) {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        o.addProperty("desc", desc);
        JsonArray a = new JsonArray();
        a.add(o);
        return a;
    }

    private static boolean empty(String s) {
        return s == null || s.trim().isEmpty() || s.equals("null");
    }

    private static JsonArray create(Users.User user, Map<String, String> q) {
        if (!"add".equals(q.get("method"))) {
            return status(1, "Unknown method " + q.get("method"));
        }
        if (empty(q.get("docSubject"))) {
            return status(1, "The meeting needs a subject");
        }
        Meeting m = new Meeting();
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        f.setLenient(false);
        try {
            m.start = f.parse(q.get("fdStartDate") + " " + q.get("fdStartTime"));
            m.end = f.parse(q.get("fdFinishDate") + " " + q.get("fdFinishTime"));
        } catch (ParseException | NullPointerException e) {
            return status(1, "Start and end must be yyyy-MM-dd HH:mm");
        }
        if (m.end.before(m.start)) {
            return status(1, "The meeting ends before it starts");
        }
        for (String uid : String.valueOf(q.get("fdKmMeetingMainAttendPerson")).split(";")) {
            if (uid.trim().isEmpty()) {
                continue;
            }
            if (Users.get(uid.trim()) == null) {
                return status(1, "Unknown attendee " + uid);
            }
            m.attendees.add(uid.trim());
        }
        if (m.attendees.isEmpty()) {
            return status(1, "The meeting needs attendees");
        }
        m.creator = user.uid;
        String emcee = q.get("fdEmcee");
        if (!empty(emcee) && Users.get(emcee) == null) {
            return status(1, "Unknown host " + emcee);
        }
        m.emcee = empty(emcee) ? user.uid : emcee;
        m.id = "mt" + (next++);
        m.subject = q.get("docSubject");
        m.content = empty(q.get("docContent")) ? "" : q.get("docContent");
        m.place = empty(q.get("fdOtherHoldPlace")) ? "" : q.get("fdOtherHoldPlace");
        m.others = empty(q.get("fdOtherAttendPerson")) ? "" : q.get("fdOtherAttendPerson");
        m.copies = empty(q.get("fdKmMeetingMainCopyPerson")) ? "" : q.get("fdKmMeetingMainCopyPerson");
        m.remind = Boolean.parseBoolean(q.get("fdIsRemind"));
        m.remindBefore = number(q.get("fdBeforeStartTimeRemind"));
        m.remindDistance = number(q.get("fdRemindDistanceTime"));
        m.notifyType = empty(q.get("fdNotifyType")) ? "" : q.get("fdNotifyType");
        m.quanShi = Boolean.parseBoolean(q.get("fdQuanShiMeetingFlag"));
        MEETINGS.put(m.id, m);
        return status(0, "The meeting has been created");
    }

    private static int number(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String stateName(Meeting m) {
        Date now = new Date();
        return now.before(m.start) ? NOT_STARTED : now.before(m.end) ? STARTED : EXPIRED;
    }

    /** The user's meetings starting between the two days (either may be empty), by start time. */
    private static JsonArray list(Users.User user, Map<String, String> q) {
        String begin = q.get("fdStartDateBegin");
        String end = q.get("fdStartDateEnd");
        int rows = Math.max(1, number(q.get("rowsize")));
        int page = Math.max(1, number(q.get("pageno")));
        boolean quanShiOnly = "1".equals(q.get("fdQuanShiMeetingFlag"));
        List<Meeting> mine = new ArrayList<Meeting>();
        for (Meeting m : MEETINGS.values()) {
            String d = day(m.start);
            if (m.takesPart(user.uid) && (!quanShiOnly || m.quanShi)
                    && (empty(begin) || d.compareTo(begin) >= 0) && (empty(end) || d.compareTo(end) <= 0)) {
                mine.add(m);
            }
        }
        Collections.sort(mine, new Comparator<Meeting>() {
            @Override
            public int compare(Meeting a, Meeting b) {
                return a.start.compareTo(b.start);
            }
        });
        JsonArray list = new JsonArray();
        for (int i = (page - 1) * rows; i < mine.size() && i < page * rows; i++) {
            Meeting m = mine.get(i);
            JsonObject o = new JsonObject();
            o.addProperty("fdId", m.id);
            o.addProperty("title", encode(m.subject));
            o.addProperty("statusName", stateName(m));
            o.addProperty("fdStartDateTime", time(m.start));
            o.addProperty("fdFinishDateTime", time(m.end));
            o.addProperty("emceeLoginName", m.emcee);
            o.addProperty("fdStartQuanShiFlag", m.conferenceStarted ? 1 : 0);
            list.add(o);
        }
        return list;
    }

    private static JsonArray view(Users.User user, String id) {
        Meeting m = id == null ? null : MEETINGS.get(id);
        JsonArray a = new JsonArray();
        if (m == null || !m.takesPart(user.uid)) {
            return a;
        }
        JsonObject o = new JsonObject();
        o.addProperty("fdId", m.id);
        o.addProperty("docSubject", encode(m.subject));
        o.addProperty("docContent", encode(m.content));
        o.addProperty("docCreator", m.creator);
        o.addProperty("fdPlace", m.place);
        o.addProperty("foldPlaceFlag", !m.place.isEmpty());
        o.addProperty("fdEmcee", m.emcee);
        o.addProperty("fdEmceeNames", Users.get(m.emcee).name);
        StringBuilder uids = new StringBuilder();
        StringBuilder names = new StringBuilder();
        for (String uid : m.attendees) {
            uids.append(uid).append(';');
            names.append(names.length() > 0 ? ";" : "").append(Users.get(uid).name);
        }
        o.addProperty("fdKmMeetingMainAttendPerson", uids.toString());
        o.addProperty("fdKmMeetingMainAttendPersonNames", names.toString());
        o.addProperty("fdOtherAttendPerson", encode(m.others));
        o.addProperty("fdKmMeetingMainCopyPerson", m.copies);
        o.addProperty("fdKmMeetingMainCopyPersonNames", m.copies);
        String link = m.links.get(user.uid);
        o.addProperty("fdQuanShiLinked", link == null ? "" : "http://127.0.0.1:18080/meeting/quanshi/" + link);
        // 1: the conference runs, join it; 0: the host may start it; 3: nothing to do yet
        o.addProperty("fdStartQuanShiFlag", m.conferenceStarted ? 1 : m.hosts(user.uid) ? 0 : 3);
        o.addProperty("fdStartDateTime", time(m.start));
        o.addProperty("fdFinishDateTime", time(m.end));
        o.addProperty("fdIsRemind", m.remind);
        o.addProperty("fdBeforeStartTimeRemind", String.valueOf(m.remindBefore));
        o.addProperty("fdRemindDistanceTime", String.valueOf(m.remindDistance));
        o.addProperty("fdNotifyType", m.notifyType);
        o.addProperty("fdQuanShiMeetingFlag", m.quanShi);
        o.addProperty("editflag", m.creator.equals(user.uid));
        a.add(o);
        return a;
    }

    /** Hands the user a conference-call link for the meeting (one per user), until it ends. */
    private static JsonObject remind(Users.User user, String id) {
        Meeting m = id == null ? null : MEETINGS.get(id);
        JsonObject o = new JsonObject();
        if (m == null || !m.takesPart(user.uid)) {
            o.addProperty("status", 1);
            o.addProperty("desc", "No such meeting of yours");
        } else if (!m.end.after(new Date())) {
            o.addProperty("status", 1);
            o.addProperty("desc", "The meeting is over");
        } else {
            String link = m.links.get(user.uid);
            if (link == null) {
                link = Accounts.random(8);
                m.links.put(user.uid, link);
                LINKS.put(link, new String[]{m.id, user.uid});
            }
            o.addProperty("status", 0);
            o.addProperty("desc", "ok");
            o.addProperty("link", "http://127.0.0.1:18080/meeting/quanshi/" + link);
        }
        return o;
    }

    /** The host's link starts the conference; then every link calls its user's mobile. */
    private static void conferenceCall(Call c, String link) throws IOException {
        String[] target = LINKS.get(link);
        Meeting m = target == null ? null : MEETINGS.get(target[0]);
        if (m == null || !c.isGet()) {
            c.notFound();
            return;
        }
        if (!m.end.after(new Date())) {
            c.text(410, "The meeting is over");
            return;
        }
        if (!m.conferenceStarted && !m.hosts(target[1])) {
            c.text(403, "The host has not started the conference yet");
            return;
        }
        m.conferenceStarted = true;
        JsonObject call = new JsonObject();
        call.addProperty("meeting", m.id);
        call.addProperty("uid", target[1]);
        call.addProperty("mobile", Users.get(target[1]).mobile);
        call.addProperty("time", time(new Date()));
        CALLS.add(call);
        c.text(200, "Calling " + Users.get(target[1]).mobile);
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
