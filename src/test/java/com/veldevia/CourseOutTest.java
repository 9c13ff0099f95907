package com.veldevia;

import android.widget.VideoView;

import com.afollestad.materialdialogs.DialogAction;
import com.branoro.activity.ModuleWebActivity_;
import com.branoro.connect.R;
import com.veldevia.activity.DownLoadActivity_;
import com.veldevia.activity.MainActivity_;
import com.veldevia.activity.SettingActivity_;
import com.veldevia.activity.VideoPlayActivity_;
import com.veldevia.bean.DownloadBean_;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.Callable;

import testhost.AndroidHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Courses: the course module's page (here the work tab's) hands a course to the MideaCoursePlugin;
 * the download page saves it and downloads its files (a page archive, unpacked; an audio lesson);
 * the lesson plays from the local file, the page opens from its unpacked copy; the settings'
 * downloads page deletes the course with its files.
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
        player.finish();
        host.waitForScreen(DownLoadActivity_.class, 5000).finish();
        host.waitForScreen(MainActivity_.class, 5000);

        OutApp.exec(OutApp.page(host), "MideaCoursePlugin", "coursePlayerOnline", "MideaCoursePlugin2",
                "[{\"fileID\":\"F001\",\"url\":\"http://127.0.0.1:18082/course/pages/intro.html\",\"type\":\"zip\",\"filename\":\"Course introduction\"}]");
        ModuleWebActivity_ web = host.waitForScreen(ModuleWebActivity_.class, 5000);
        assertEquals(downloads.getLocalUrl("F001"), web.getIntent().getStringExtra("url"));
        web.finish();

        // settings, downloads: delete the course
        host.waitForScreen(MainActivity_.class, 5000).findViewById(R.id.me_rbtn).performClick();
        main.findViewById(R.id.ll_setting).performClick();
        host.waitForScreen(SettingActivity_.class, 5000).findViewById(R.id.download).performClick();
        DownLoadActivity_ page = host.waitForScreen(DownLoadActivity_.class, 5000);
        host.settle(500);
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
