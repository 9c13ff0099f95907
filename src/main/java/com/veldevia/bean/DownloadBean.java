package com.veldevia.bean;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.branoro.bean.BaseBean;
import com.branoro.common.config.URL;
import com.branoro.common.log.FxLog;
import com.branoro.common.util.ZipUtils;
import com.veldevia.database.CourseDao;
import com.veldevia.database.CourseEntityDao;
import com.veldevia.database.table.CourseEntityTable;
import com.veldevia.model.CourseEntityInfo;
import com.veldevia.model.CourseInfo;
import com.veldevia.model.DownLoadState;
import com.veldevia.tools.OutEvent;
import com.veldevia.type.DownloadStateType;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;

/**
 * 课程下载：保存课程与文件到 connect_out.db，按文件的 zipurl 以 HTTP 下载（暂停后从已下载处续传），
 * 非音视频文件下载后解压。每个文件的下载状态写在其 extra 中
 * {"size","down_length","date","state"}（均为字符串，state 为 DownloadStateType 的序号），
 * 并以 OutEvent.DownLoadingEvent / DownDoneEvent / DownPauseEvent 通知。
 */
@EBean(scope = EBean.Scope.Singleton)
public class DownloadBean extends BaseBean {

    /** progress is saved and reported at most this often while a file downloads */
    private static final long PROGRESS_INTERVAL = 500;

    @Bean
    CourseDao courseDao;
    @Bean
    CourseEntityDao courseEntityDao;

    /**
     * The downloads of this process by file id; a download runs while its entry is here with state
     * START or DOWNLOADING, and stops when the entry is paused or removed.
     */
    private final Map<String, DownLoadState> stateMap = new ConcurrentHashMap<String, DownLoadState>();
    private final Gson gson = new Gson();
    private boolean downloadActivityShown;

    @AfterInject
    @Override
    protected void afterInject() {
        super.afterInject();
        // Above the default priority, so a pause posted by the download page reaches this bean
        // (which stops the download and marks the item paused) before the list shows the item.
        EventBus.getDefault().register(this, 1);
    }

    /**
     * Marks the files left in START or DOWNLOADING by an earlier run of the app (nothing downloads
     * them now) as paused, so that their rows offer to resume.
     */
    @Background
    public void init() {
        try {
            List<CourseEntityInfo> entities = courseEntityDao.queryAllNoUser();
            for (CourseEntityInfo entity : entities) {
                if (isRunning(entity.getFileID())) {
                    continue;
                }
                DownloadStateType state = getState(entity);
                if (state == DownloadStateType.START || state == DownloadStateType.DOWNLOADING) {
                    setState(entity, DownloadStateType.PAUSE);
                    EventBus.getDefault().post(new OutEvent.DownPauseEvent(entity));
                }
            }
        } catch (SQLException e) {
            FxLog.e(e.getMessage());
        }
    }

    /**
     * Saves the course of the current user with its files; for a course saved before, only the
     * files it does not hold yet are added.
     */
    public void saveCourse(CourseInfo courseInfo) {
        if (courseInfo == null) {
            return;
        }
        try {
            List<CourseEntityInfo> list = courseInfo.getList();
            CourseInfo saved = courseDao.query(courseInfo.getCourseID());
            if (saved == null) {
                courseDao.save(courseInfo);
                saved = courseInfo;
            }
            if (list != null) {
                for (CourseEntityInfo entity : list) {
                    if (entity == null || courseEntityDao.query(entity.getFileID()) != null) {
                        continue;
                    }
                    entity.setCourseInfo(saved);
                    // extra holds the download state, which a new file does not have yet
                    entity.setExtra(null);
                    courseEntityDao.getDao().create(entity);
                }
            }
        } catch (SQLException e) {
            FxLog.e(e.getMessage());
        }
    }

    /**
     * Starts (or resumes) the download of the file; does nothing while it is already downloading.
     */
    public void download(CourseEntityInfo entity) {
        if (entity == null || TextUtils.isEmpty(entity.getFileID()) || isRunning(entity.getFileID())) {
            return;
        }
        String fileId = entity.getFileID();
        DownLoadState state = new DownLoadState(String.valueOf(getLength(entity, CourseEntityTable.FILED_EXTRA_DOWN_LENGTH)),
                String.valueOf(getLength(entity, CourseEntityTable.FILED_EXTRA_SIZE)),
                DownloadStateType.START.ordinal(), getFilePath(fileId));
        stateMap.put(fileId, state);
        setState(entity, DownloadStateType.START);
        EventBus.getDefault().post(new OutEvent.DownLoadingEvent(entity));
        runDownload(entity, state);
    }

    /**
     * Pauses the download of the file; what is downloaded so far is kept for the resume.
     */
    public void pause(CourseEntityInfo entity) {
        if (entity == null) {
            return;
        }
        stop(entity);
        EventBus.getDefault().post(new OutEvent.DownPauseEvent(entity));
    }

    /**
     * A pause posted elsewhere (the download page does so when the network turns to mobile data)
     * stops the download as well.
     */
    public void onEvent(OutEvent.DownPauseEvent event) {
        stop(event.getItem());
    }

    private void stop(CourseEntityInfo entity) {
        if (entity == null) {
            return;
        }
        DownLoadState state = stateMap.get(entity.getFileID());
        if (state != null) {
            synchronized (state) {
                if (state.status != DownloadStateType.DONE.ordinal()) {
                    state.status = DownloadStateType.PAUSE.ordinal();
                }
            }
        }
        DownloadStateType saved = getState(entity);
        if (saved == DownloadStateType.START || saved == DownloadStateType.DOWNLOADING) {
            setState(entity, DownloadStateType.PAUSE);
        }
    }

    @Background
    void runDownload(CourseEntityInfo entity, DownLoadState state) {
        String fileId = entity.getFileID();
        File target = getCourseFile(fileId);
        File part = new File(target.getPath() + ".part");
        HttpURLConnection conn = null;
        InputStream in = null;
        OutputStream out = null;
        long done = part.exists() ? part.length() : 0;
        long size = 0;
        try {
            target.getParentFile().mkdirs();
            conn = (HttpURLConnection) new java.net.URL(entity.getZipurl()).openConnection();
            conn.setConnectTimeout(15 * 1000);
            conn.setReadTimeout(30 * 1000);
            if (done > 0) {
                conn.setRequestProperty("Range", "bytes=" + done + "-");
            }
            int code = conn.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                done = 0;
            } else if (code != HttpURLConnection.HTTP_PARTIAL) {
                throw new IOException("HTTP " + code + " for " + entity.getZipurl());
            }
            long length = conn.getContentLength();
            size = length >= 0 ? done + length : 0;
            in = conn.getInputStream();
            out = new FileOutputStream(part, code == HttpURLConnection.HTTP_PARTIAL);
            synchronized (state) {
                if (state.status == DownloadStateType.START.ordinal()) {
                    state.status = DownloadStateType.DOWNLOADING.ordinal();
                }
            }
            byte[] buffer = new byte[8192];
            long reported = 0;
            int n;
            while ((n = in.read(buffer)) != -1) {
                // checked and written under the state's lock, so nothing is written after a pause
                synchronized (state) {
                    if (stateMap.get(fileId) != state || state.status != DownloadStateType.DOWNLOADING.ordinal()) {
                        break;
                    }
                    out.write(buffer, 0, n);
                }
                done += n;
                state.size = String.valueOf(done);
                state.sizeTotal = String.valueOf(size);
                long now = System.currentTimeMillis();
                if (now - reported >= PROGRESS_INTERVAL && state.status == DownloadStateType.DOWNLOADING.ordinal()) {
                    reported = now;
                    writeExtra(entity, size, done, DownloadStateType.DOWNLOADING);
                    EventBus.getDefault().post(new OutEvent.DownLoadingEvent(entity));
                }
            }
            out.close();
            out = null;
            if (stateMap.get(fileId) == null) {
                // the course was deleted while downloading
                part.delete();
                return;
            }
            if (stateMap.get(fileId) != state) {
                // paused and started again: the new download goes on with the file
                return;
            }
            if (n != -1) {
                // paused: the item shows what was downloaded up to the pause
                writeExtra(entity, size, done, DownloadStateType.PAUSE);
                EventBus.getDefault().post(new OutEvent.DownPauseEvent(entity));
                return;
            }
            if (target.exists()) {
                target.delete();
            }
            if (!part.renameTo(target)) {
                throw new IOException("can not move " + part + " to " + target);
            }
            if (!entity.isVideoType()) {
                unzip(fileId);
            }
            state.setValue(String.valueOf(done), String.valueOf(done), DownloadStateType.DONE.ordinal(), state.address);
            writeExtra(entity, done, done, DownloadStateType.DONE);
            EventBus.getDefault().post(new OutEvent.DownDoneEvent(entity));
        } catch (IOException e) {
            FxLog.e("course download " + fileId + ": " + e.getMessage());
            if (stateMap.get(fileId) == state) {
                state.status = DownloadStateType.PAUSE.ordinal();
                writeExtra(entity, size, part.exists() ? part.length() : 0, DownloadStateType.PAUSE);
                EventBus.getDefault().post(new OutEvent.DownPauseEvent(entity));
            }
        } finally {
            close(in);
            close(out);
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private void unzip(String fileId) throws IOException {
        File dir = new File(getZipOutputDir(fileId));
        deleteDir(dir);
        dir.mkdirs();
        try {
            ZipUtils.unZipFile(getCourseFile(fileId), dir);
        } catch (IOException e) {
            // a broken archive is fetched again on the next download
            deleteDir(dir);
            getCourseFile(fileId).delete();
            throw e;
        }
    }

    /** True when the file of the course is downloaded completely. */
    public boolean exitCourseFile(String fileId) {
        return !TextUtils.isEmpty(fileId) && getCourseFile(fileId).exists();
    }

    public String getFilePath(String fileId) {
        return URL.PACKAGEPATH + "/course/files/" + fileId;
    }

    public File getCourseFile(String fileId) {
        return new File(getFilePath(fileId));
    }

    /** Where a downloaded course archive is unpacked. */
    public String getZipOutputDir(String fileId) {
        return URL.PACKAGEPATH + "/course/www/" + fileId;
    }

    /** The unpacked course page (index.html of the archive), or null when there is none. */
    public String getLocalUrl(String fileId) {
        if (TextUtils.isEmpty(fileId)) {
            return null;
        }
        File index = new File(getZipOutputDir(fileId), "index.html");
        return index.exists() ? "file://" + index.getPath() : null;
    }

    public Map<String, DownLoadState> getStateMap() {
        return stateMap;
    }

    public boolean isDownloadActivityShown() {
        return downloadActivityShown;
    }

    public void setDownloadActivityShown(boolean downloadActivityShown) {
        this.downloadActivityShown = downloadActivityShown;
    }

    private boolean isRunning(String fileId) {
        DownLoadState state = fileId == null ? null : stateMap.get(fileId);
        return state != null && (state.status == DownloadStateType.START.ordinal()
                || state.status == DownloadStateType.DOWNLOADING.ordinal());
    }

    private Map<String, String> readExtra(CourseEntityInfo entity) {
        try {
            if (!TextUtils.isEmpty(entity.getExtra())) {
                Map<String, String> map = new HashMap<String, String>();
                Map<?, ?> extra = gson.fromJson(entity.getExtra(), HashMap.class);
                for (Map.Entry<?, ?> e : extra.entrySet()) {
                    map.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
                }
                return map;
            }
        } catch (Exception e) {
            FxLog.e(e.getMessage());
        }
        return null;
    }

    private DownloadStateType getState(CourseEntityInfo entity) {
        Map<String, String> extra = readExtra(entity);
        try {
            return extra == null ? null : DownloadStateType.getType(Integer.parseInt(extra.get(CourseEntityTable.FILED_EXTRA_STATE)));
        } catch (Exception e) {
            return null;
        }
    }

    private long getLength(CourseEntityInfo entity, String key) {
        Map<String, String> extra = readExtra(entity);
        try {
            return extra == null ? 0 : Long.parseLong(extra.get(key));
        } catch (Exception e) {
            return 0;
        }
    }

    private void setState(CourseEntityInfo entity, DownloadStateType state) {
        writeExtra(entity, getLength(entity, CourseEntityTable.FILED_EXTRA_SIZE),
                getLength(entity, CourseEntityTable.FILED_EXTRA_DOWN_LENGTH), state);
    }

    /** Writes the download state into the item's extra and saves the item. */
    private synchronized void writeExtra(CourseEntityInfo entity, long size, long downLength, DownloadStateType state) {
        Map<String, String> extra = new HashMap<String, String>();
        extra.put(CourseEntityTable.FILED_EXTRA_SIZE, String.valueOf(size));
        extra.put(CourseEntityTable.FILED_EXTRA_DOWN_LENGTH, String.valueOf(downLength));
        extra.put(CourseEntityTable.FILED_EXTRA_DATE, new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date()));
        extra.put(CourseEntityTable.FILED_EXTRA_STATE, String.valueOf(state.ordinal()));
        entity.setExtra(gson.toJson(extra));
        try {
            if (entity.getId() != 0) {
                courseEntityDao.getDao().update(entity);
            }
        } catch (SQLException e) {
            FxLog.e(e.getMessage());
        }
    }

    private static void deleteDir(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteDir(child);
            }
        }
        file.delete();
    }

    private static void close(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                // nothing left to do
            }
        }
    }
}
