package com.veldevia;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.afollestad.materialdialogs.DialogAction;
import com.branoro.activity.ModuleWebActivity_;
import com.branoro.connect.R;
import com.veldevia.activity.DownLoadActivity_;
import com.veldevia.activity.MainActivity_;
import com.veldevia.activity.SettingActivity_;
import com.veldevia.activity.VideoPlayActivity_;
import com.google.gson.Gson;
import com.veldevia.bean.DownloadBean_;
import com.veldevia.database.CourseDao_;
import com.veldevia.database.CourseEntityDao_;
import com.veldevia.model.CourseEntityInfo;
import com.veldevia.model.CourseInfo;
import com.veldevia.type.DownloadStateType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.Callable;

import testhost.AndroidHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Courses: the course module's page (here the work tab's) hands a course to the MideaCoursePlugin;
 * the download page saves it and downloads its files (a page archive, unpacked; an audio lesson);
 * the lesson plays from the local file (the scale button makes it landscape full screen, back
 * leaves that for the 16:9 portrait area), the page opens from its unpacked copy; a slow lesson
 * pauses when the phone turns from Wi-Fi to mobile data and, asked, resumes there; the settings'
 * downloads page deletes the courses with their files.
 */
@RunWith(RobolectricTestRunner.class)
public class CourseOutTest {

    @Test
    public void downloadPlayAndDeleteACourse() throws Exception {
        AndroidHost host = AndroidHost.start();
        MainActivity_ main = OutApp.signIn(host, "dave", "dave123", MainActivity_.class);
        main.findViewById(R.id.work_rbtn).performClick();
        host.settle(1000);
        String course = read("http://127.0.0.1:18082/course/sample.json");
        OutApp.exec(OutApp.page(host), "MideaCoursePlugin", "courseDownLoad", "MideaCoursePlugin1", "[" + course + "]");

        host.waitForScreen(DownLoadActivity_.class, 5000);
        final DownloadBean_ downloads = DownloadBean_.getInstance_(main);
        assertTrue(host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return downloads.exitCourseFile("F002") && downloads.getLocalUrl("F001") != null;
            }
        }, 15000));
        host.settle(500);
        String list = host.screen();
        assertTrue(list, list.contains("Product training") && list.contains("Lesson 1 (audio)"));

        OutApp.tapRow(host, "Lesson 1 (audio)");
        VideoPlayActivity_ player = host.waitForScreen(VideoPlayActivity_.class, 5000);
        VideoView video = (VideoView) player.findViewById(R.id.videoView);
        assertEquals(downloads.getFilePath("F002"), shadowOf(video).getVideoURIString());
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        // an audio lesson has no picture size: its area fills the screen
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, video.getLayoutParams().height);
        ViewGroup bar = (ViewGroup) ((ViewGroup) player.findViewById(R.id.video_controller)).getChildAt(2);
        bar.getChildAt(bar.getChildCount() - 1).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, player.getRequestedOrientation());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, video.getLayoutParams().height);
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, player.getRequestedOrientation());
        assertEquals(player.getResources().getDisplayMetrics().widthPixels * 9 / 16, video.getLayoutParams().height);
        assertFalse(player.isFinishing());
        player.finish();
        host.waitForScreen(DownLoadActivity_.class, 5000).finish();
        host.waitForScreen(MainActivity_.class, 5000);

        OutApp.exec(OutApp.page(host), "MideaCoursePlugin", "coursePlayerOnline", "MideaCoursePlugin2",
                "[{\"fileID\":\"F001\",\"url\":\"http://127.0.0.1:18082/course/pages/intro.html\",\"type\":\"zip\",\"filename\":\"Course introduction\"}]");
        ModuleWebActivity_ web = host.waitForScreen(ModuleWebActivity_.class, 5000);
        assertEquals(downloads.getLocalUrl("F001"), web.getIntent().getStringExtra("url"));
        web.finish();

        // a slow lesson, on Wi-Fi; the phone turns to mobile data: the download pauses, and a tap on
        // its row asks before it goes on over mobile data, then it resumes to the end
        host.network(ConnectivityManager.TYPE_WIFI);
        OutApp.exec(OutApp.page(host), "MideaCoursePlugin", "courseDownLoad", "MideaCoursePlugin3",
                "[" + read("http://127.0.0.1:18082/course/long.json") + "]");
        DownLoadActivity_ slow = host.waitForScreen(DownLoadActivity_.class, 5000);
        assertTrue(host.waitFor(saved(main, "F003", DownloadStateType.DOWNLOADING), 5000));
        host.network(ConnectivityManager.TYPE_MOBILE);
        assertTrue(host.waitFor(saved(main, "F003", DownloadStateType.PAUSE), 5000));
        assertFalse(downloads.exitCourseFile("F003"));
        View row = host.findText("Lesson 2 (audio)");
        while (row.findViewById(R.id.play) == null) {
            row = (View) row.getParent();
        }
        row.findViewById(R.id.play).performClick();
        OutApp.answer(host, DialogAction.POSITIVE, 2000);
        assertTrue(host.waitFor(saved(main, "F003", DownloadStateType.DONE), 15000));
        assertEquals(44 + 20 * 8000 * 2, new File(downloads.getFilePath("F003")).length());
        slow.finish();

        // another user of the phone saved the same course: deleting dave's leaves it
        CourseInfo erins = new CourseInfo();
        erins.setCourseID("C001");
        erins.setUid("erin");
        CourseDao_.getInstance_(main).getDao().create(erins);

        // settings, downloads: delete the courses
        host.waitForScreen(MainActivity_.class, 5000).findViewById(R.id.me_rbtn).performClick();
        main.findViewById(R.id.ll_setting).performClick();
        host.waitForScreen(SettingActivity_.class, 5000).findViewById(R.id.download).performClick();
        DownLoadActivity_ page = host.waitForScreen(DownLoadActivity_.class, 5000);
        host.settle(500);
        // a phone with no mobile radio (no mobile network info) hears a network change
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        page.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.step();
        shadowOf(page).clickMenuItem(R.id.out_download_action_setting);
        host.settle(200);
        page.findViewById(R.id.out_download_checkall_tv).performClick();
        page.findViewById(R.id.out_download_delete_tv).performClick();
        OutApp.answer(host, DialogAction.POSITIVE, 2000);
        host.settle(1000);
        String empty = host.screen();
        assertTrue(empty, empty.contains("No downloads yet"));
        assertFalse(new File(downloads.getFilePath("F002")).exists());
        assertFalse(new File(downloads.getZipOutputDir("F001")).exists());
        assertEquals("erin", CourseDao_.getInstance_(main).getDao().queryForEq("courseID", "C001").get(0).getUid());
    }

    /** Whether the course database holds this download state for the file. */
    private static Callable<Boolean> saved(final Context context, final String fileId, final DownloadStateType state) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                CourseEntityInfo file = CourseEntityDao_.getInstance_(context).query(fileId);
                return file != null && file.getExtra() != null
                        && String.valueOf(state.ordinal()).equals(new Gson().fromJson(file.getExtra(), Map.class).get("state"));
            }
        };
    }

    private static String read(String url) throws Exception {
        InputStream in = new URL(url).openStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }
}
