package com.branoro.activity;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.branoro.common.util.FileUtil;
import com.branoro.connect.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.concurrent.Callable;

import testhost.AndroidHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The splash screen's ad: the first start fetches the back end's ad picture and keeps it; the next
 * start shows it, and a tap on it opens the ad's page.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashAdTest {

    @Test
    public void adFetchedThenShownAndOpened() {
        final AndroidHost host = AndroidHost.start();
        SignedIn.main(host, "alice", "alice123");
        final File kept = new File(FileUtil.getCahcePath(host.app()), "splash_ad_pic_cache");
        final File downloaded = new File(FileUtil.getCahcePath(host.app()), "splash_ad_download");
        // the downloaded picture is copied whole into the cache
        assertTrue(host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return kept.length() > 0 && kept.length() == downloaded.length();
            }
        }, 10000));

        // the next start
        SplashActivity_ splash = host.launch(SplashActivity_.class);
        final ImageView ad = (ImageView) splash.findViewById(R.id.ad_iv);
        assertTrue(host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Drawable d = ad.getDrawable();
                // the ad's 720x1280 picture (scaled to the screen), not the square default
                return d instanceof BitmapDrawable
                        && ((BitmapDrawable) d).getBitmap().getHeight() * 9 == ((BitmapDrawable) d).getBitmap().getWidth() * 16;
            }
        }, 3000));
        ad.performClick();
        WebActivity_ page = host.waitForScreen(WebActivity_.class, 3000);
        assertEquals("http://127.0.0.1:18080/other/page/welcome", page.getIntent().getStringExtra("url"));
    }
}
