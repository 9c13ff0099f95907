/*
 * Collects analytics events (login, logout, startup, first install, gestures, H5 actions, crashes)
 * and posts each one to a server in the background. init must run first: it stores the context and
 * server URL, installs CrashHandler as the default uncaught exception handler and, on the first
 * run recorded by CountlyStore, sends an install event. Each report builds a JSONObject from
 * DeviceInfo, adds event and user fields, URL-encodes it into "msgJson=...&topic=..." and hands it
 * to tick, which queues a CountlySender on a single-thread executor. User data and GPS coordinates
 * are set separately and read when a report is built.
 */
package com.branoro.mideacountlysdk;

import android.content.Context;
import android.util.Log;

import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Countly {

    /**
     * Static, so it also gates CountlySender's success and fail logs; it stays true until
     * setIsDebug(false) is called.
     */
    public static boolean isDebug = true;
    //上下文
    private Context context;
    //服务地址
    private String serverUrl;
    //线程池
    private ExecutorService executor;
    //存储库
    private CountlyStore countlyStore;
    //崩溃Handler
    private CrashHandler crashHandler;
    //Gps纬度
    private String latitude;
    //Gps经度
    private String longitude;
    /**
     * Cleared automatically after a logout report has been built.
     */
    public UserData userData;



    //单例
    public static Countly sharedInstance() {
        // SingletonHolder is loaded on the first call, so the JVM creates the single instance
        // lazily and only once.
        return SingletonHolder.instance;
    }

    //构造函数
    private Countly() {
    }

    /**
     * 初始化，配置上报地址必填
     * @param context           -上下文
     * @param serverUrl         -服务地址
     */
    public void init(Context context, String serverUrl) {
        this.context = context;
        this.serverUrl = serverUrl;

        this.countlyStore = new CountlyStore(context);
        crashHandler = new CrashHandler();
        // Replaces whatever default handler the process had before.
        Thread.setDefaultUncaughtExceptionHandler(crashHandler);

        //首次运行上报
        if (countlyStore.getIsInstall() == 0) {
            install();
        }
    }

    /**
     * 登录成功上报
     */
    public void loginSuccess() {
        basicData(BasicDataType.LOGIN, ActionResult.SUCCESS);
    }


    /**
     * 登录失败上报
     */
    public void loginFail() {
        basicData(BasicDataType.LOGIN, ActionResult.FAIL);
    }

    /**
     * 注销上报
     */
    public void logout() {
        basicData(BasicDataType.LOGOUT, ActionResult.SUCCESS);
    }


    /**
     * 启动上报
     */
    public void startUp() {
        basicData(BasicDataType.STARTUP, ActionResult.SUCCESS);
    }

    /**
     * 首次运行上报
     */
    private void install() {
        // The event is only queued here, so the flag is written whether or not the upload later
        // succeeds.
        basicData(BasicDataType.INSTALL, ActionResult.SUCCESS);
        countlyStore.setInstalled();
    }

    /**
     * 点击事件上报
     * @param pageName      -页面名称
     * @param actionName    -行为名称
     */
    public void onClick(String pageName, String actionName) {
        behaviorData(ActionType.CLICK, pageName, actionName);
    }


    /**
     * 长按事件上报
     * @param pageName      -页面名称
     * @param actionName    -行为名称
     */
    public void onLongClick(String pageName, String actionName) {
        behaviorData(ActionType.LONG_CLICK, pageName, actionName);
    }


    /**
     * 自定义事件上报
     * @param pageName      -页面名称
     * @param actionName    -行为名称
     */
    public void customEvent(String pageName, String actionName) {
        behaviorData(ActionType.CUSTOM_EVENT, pageName, actionName);
    }


    /**
     * 左滑动事件上报
     * @param pageName      -页面名称
     * @param actionName    -行为名称
     */
    public void slidingLeft(String pageName, String actionName) {
        behaviorData(ActionType.SLIDING_LEFT, pageName, actionName);
    }


    /**
     * 右滑动事件上报
     * @param pageName      -页面名称
     * @param actionName    -行为名称
     */
    public void slidingRight(String pageName, String actionName) {
        behaviorData(ActionType.SLIDING_RIGHT, pageName, actionName);
    }

    /**
     * h5行为数据
     * @param actionType
     * @param btnName
     * @param pageName
     * @param identifier
     * @param widget_name
     * @param widget_version
     * @param user_account
     * @param app_key
     */
    public void h5Action(String actionType, String btnName, String pageName, String identifier,
     String widget_name, String widget_version, String user_account, String app_key) {

        h5BehaviorData(actionType, pageName, btnName, identifier, widget_name,
                widget_version, user_account, app_key);

    }


    /**
     * h5插件加载后的行为数据
     * @param action    -api函数
     * @param args      -api所带的数据
     */
    public void webPluginExecute(String action, JSONArray args) {
        H5PluginReport.execute(action, args);
    }

    /**
     * 基础数据上报
     * @param basicDataType         -基础数据类型
     * @param result                -操作结果
     */
    private void basicData(BasicDataType basicDataType, ActionResult result) {
        // Before init there is no context, so the report is silently dropped instead of failing.
        if (context == null) {
            return;
        }
        //1.获取基础公共数据
        JSONObject jsonObject = DeviceInfo.getBasicDataJson(context);
        try {
            //2.补充用户信息数据
            UserData data = getUserData();
            // Only non-null fields are added, so partial UserData yields JSON with just those
            // keys.
            if (data != null) {
                if (data.getUser_post()   != null) {jsonObject.put("user_post"   , data.getUser_post());   }
                if (data.getUser_role()   != null) {jsonObject.put("user_role"   , data.getUser_role());   }
                if (data.getUser_account()!= null) {jsonObject.put("user_account", data.getUser_account());}
                if (data.getUser_dept()   != null) {jsonObject.put("user_dept"   , data.getUser_dept());   }
            }
            //3.补充类型信息数据
            String action_type = "";
            String action_result = "";
            // Labels are sent as Chinese text rather than enum names; for example, loginFail gives
            // action_type "登录" and action_result "失败".
            if (basicDataType == BasicDataType.LOGIN)   { action_type = "登录";}
            if (basicDataType == BasicDataType.LOGOUT)  { action_type = "登出";}
            if (basicDataType == BasicDataType.STARTUP) { action_type = "启动";}
            if (basicDataType == BasicDataType.INSTALL) { action_type = "安装";}

            jsonObject.put("action_type", action_type);

            if (result == ActionResult.SUCCESS) {action_result = "成功";}
            if (result == ActionResult.FAIL)    {action_result = "失败";}

            jsonObject.put("action_result", action_result);

            // Coordinates from setLocation appear only in these base events, and only when
            // non-empty.
            if (latitude != null && latitude.length() > 0) {
                jsonObject.put("location_gps_lat", latitude);
            }

            if (longitude != null && longitude.length() > 0 ) {
                jsonObject.put("location_gps_long", longitude);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        //4.注销后需要清空用户数据
        if (basicDataType == BasicDataType.LOGOUT) {
            setUserData(null);
        }

        if (isDebug) {
            Log.w("USER_ACTION", "参数:" + jsonObject.toString());
        }
        // The JSON is percent-encoded so it can travel as a form value; the topic tells the server
        // which stream the message belongs to.
        String data  = "msgJson=" + URLEncoder.encode(jsonObject.toString())
                + "&" + "topic=" + "app_base_action";
        tick(data);
    }

    /**
     * 行为数据上报
     * @param type                  -行为类型
     * @param pageName              -页面名称
     * @param btnName               -行为名称
     */
    private void behaviorData(ActionType type, String pageName, String btnName) {
        if (context == null) {
            return;
        }
        //1.获取基础公共数据
        JSONObject jsonObject = DeviceInfo.getBehaviorData(context);
        try {
            //2.补充行为类型信息数据
            jsonObject.put("action_type", getActionType(type, btnName));
            jsonObject.put("button_link_name", btnName);
            jsonObject.put("page_name", pageName);
            //3.补充用户信息
            if (userData != null) {
                jsonObject.put("user_account", userData.getUser_account());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (isDebug) {
            Log.w("USER_ACTION", "参数:" + jsonObject.toString());
        }
        String data = "msgJson=" + URLEncoder.encode(jsonObject.toString())
                + "&" + "topic=" + "user_action";
        tick(data);
    }


    /**
     * Unlike behaviorData, the action type and account come from the caller as given and platform
     * is fixed to "Android"; the stored UserData is not read.
     */
    private void h5BehaviorData(String type, String pageName, String btnName, String identifier, String widget_name,
     String widget_version, String user_account, String app_key) {
        if (context == null) {
            return;
        }
        //1.获取基础公共数据
        JSONObject jsonObject = DeviceInfo.getBehaviorData(context);
        try {
            //2.补充行为类型信息数据
            jsonObject.put("action_type", type);
            jsonObject.put("button_link_name", btnName);
            jsonObject.put("page_name", pageName);
            jsonObject.put("identifier", identifier);
            jsonObject.put("widget_name", widget_name);
            jsonObject.put("widget_version", widget_version);
            jsonObject.put("platform", "Android");
            jsonObject.put("user_account", user_account);
            jsonObject.put("app_key", app_key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (isDebug) {
            Log.w("USER_ACTION", "参数:" + jsonObject.toString());
        }
        String data = "msgJson=" + URLEncoder.encode(jsonObject.toString())
                + "&" + "topic=" + "user_action";
        tick(data);
    }

    /**
     * Debug日志模式，默认为开启
     * @param isDebug
     */
    public void setIsDebug(boolean isDebug) {
        Countly.isDebug = isDebug;
    }



    /**
     * 崩溃上报
     */
    protected void crashReport(String crashLog) {
        // Same guard as the other reports: a crash before init is not reported.
        if (context == null) {
            return;
        }
        //1.获取基础公共数据
        JSONObject jsonObject = DeviceInfo.getCrashData(context);
        try {
            //2.补充用户信息
            if (userData != null) {
                jsonObject.put("user_account", userData.getUser_account());
            }
            //3.补充崩溃信息
            jsonObject.put("action_erro_describe", crashLog);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (isDebug) {
            Log.w("USER_ACTION", "参数:" + jsonObject.toString());
        }
        String data = "msgJson=" + URLEncoder.encode(jsonObject.toString())
                + "&" + "topic=" + "erro_msg_report";
        tick(data);
    }


    public UserData getUserData() {
        return userData;
    }

    public void setUserData(UserData userData) {
        this.userData = userData;
    }

    /**
     * Stored without checks; a null or empty value just leaves that coordinate out of base events.
     */
    public void setLocation(String latitude, String longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * Gesture types map to fixed Chinese labels; H5_ACTION returns the caller's btnName instead,
     * and any other value gives "".
     */
    private String getActionType(ActionType type, String btnName) {
        String action_type = "";
        switch (type) {
            case CLICK:
                action_type = "点击";
                break;
            case LONG_CLICK:
                action_type = "长按";
                break;
            case CUSTOM_EVENT:
                action_type = "自定义行为";
                break;
            case SLIDING_LEFT:
                action_type = "左滑动";
                break;
            case SLIDING_RIGHT:
                action_type = "右滑动";
                break;
            case H5_ACTION:
                action_type = btnName;
                break;
            default:
                break;
        }
        return action_type;
    }

    /**
     * Without a server URL the payload is discarded. The executor is created on first use and has
     * one worker, so reports go out one at a time in the order they were submitted.
     */
    void tick( String data) {
        if (serverUrl != null) {
            if (executor == null) {
                executor = Executors.newSingleThreadExecutor();
            }
            executor.submit(new CountlySender( data, serverUrl));
        }
    }

    //行为类型
    public enum ActionType {
        CLICK,
        LONG_CLICK,
        SLIDING_LEFT,
        SLIDING_RIGHT,
        CUSTOM_EVENT,
        H5_ACTION,
    }

    public enum ActionResult {
        SUCCESS,
        FAIL,
    }

    //基础数据类型
    public enum BasicDataType {
        LOGIN,
        LOGOUT,
        STARTUP,
        INSTALL;
    }

    //单例的持有者
    private static class SingletonHolder {
        static final Countly instance = new Countly();
    }


}
