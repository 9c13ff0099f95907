/*
 * Plays one voice clip at a time. The audio file is cached in the image loader's disk cache and
 * fetched over the XMPP file session when absent. play either starts the cached file or triggers a
 * background download, and a successful download calls play again if that clip is still current.
 * currentPlayUri holds "uri_position" for the last requested clip and is cleared by stop, which
 * completion and errors both go through. A single Listener receives onPlay, onLoaded and onStop.
 */
package com.branoro.bean;

import android.media.MediaPlayer;
import android.text.TextUtils;

import com.branoro.core.R;
import com.lannonix.unicorn.tools.RyUriUtils;
import com.lannonix.unicorn.xmpp.interfaces.RyFileSessionManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.UiThread;

@EBean(scope = EBean.Scope.Singleton)
public class RooyeeAudioPlayer extends BaseBean {

    /**
     * 播放器监听
     */
    public interface Listener {
        void onPlay();

        void onStop();

        void onLoaded();
    }

    private MediaPlayer mediaPlayer;
    private int seek = 0;
    @Bean
    ConnectApplicationBean applicationBean;
    @Bean
    RyXMPPBean xmppBean;

    RyFileSessionManager fileSessionManager;
    /**
     * 记录当前aduio的uri++position
     **/
    private String currentPlayUri;
    private Listener listener;
    /**
     * Position of the latest play request, reused when a finished download replays the clip.
     */
    private int position;

    @AfterInject
    @Override
    protected void afterInject() {
        super.afterInject();
        // Needs xmppBean injected first, which the generated init_ does before calling
        // afterInject.
        fileSessionManager = xmppBean.provideFileSessionManager();
    }

    public synchronized Listener getListener() {
        return listener;
    }

    public synchronized void setListener(Listener listener) {
        this.listener = listener;
    }

    private void triggerOnPlay() {
        if (getListener() != null) {
            getListener().onPlay();
        }
    }

    private void triggerOnLoaded() {
        if (getListener() != null) {
            getListener().onLoaded();
        }
    }

    private void triggerOnStop() {
        if (getListener() != null) {
            getListener().onStop();
        }
    }

    private void setCurrentPlayUri(String uri, int position) {
        this.currentPlayUri = uri + "_" + position;
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    public void play(String uri, int position) {
        this.position = position;
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // True when the previous request was for the same uri at any position, in which case a
        // missing file does not start a second download. For example, play(u,2) with nothing
        // current records "u_2" and downloads. A play(u,5) before the file lands records "u_5"
        // without downloading, and the finished download then replays at position 5.
        final boolean needDown = uri.equals(parseUri(currentPlayUri));
        setCurrentPlayUri(uri, position);

        // The file is read from the image loader's disk cache, which download fills.
        File file = applicationBean.getImageLoader().getDiskCache().get(uri);
        if (null != file && file.exists()) {
            try {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setDataSource(file.getAbsolutePath());
                mediaPlayer.prepare();
                mediaPlayer.start();
                // Completion goes through stop, which releases the player and clears the current
                // key.
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        stop();
                    }
                });
                triggerOnPlay();
            } catch (IOException e) {
                // A file that cannot be prepared ends in stop, so the listener sees onStop instead
                // of onPlay.
                stop();
            }
        } else if (!needDown) {
            download(uri);
        }
    }


    /**
     * Strips the trailing "_position" from a stored key. For example, "a_b_3" gives "a_b". Empty
     * input gives null, and a key with no '_' after index 0 gives "".
     */
    private String parseUri(String uri) {
        if (TextUtils.isEmpty(uri)) {
            return null;
        }

        int i = uri.lastIndexOf("_");
        if (i <= 0) {
            return "";
        }

        return uri.substring(0, i);
    }

    @Background
    void download(String uri) {
        String toJid = RyUriUtils.parseToJid(uri);
        String fileName = RyUriUtils.parseCommand(uri);
        String sid = RyUriUtils.parseParamValue(uri, "hash");

        if (RyUriUtils.RECV_FILE.equals(fileName)) {
            // A hash containing a dot keeps only the part before the first dot, so "abc.amr"
            // becomes "abc".
            if (sid.contains(".")) {
                String sp[] = sid.split("\\.");
                sid = sp[0];
            }
            try {
                InputStream inputStream = fileSessionManager.getInputStream(toJid, sid, null);
                if (applicationBean.getImageLoader().getDiskCache().save(uri, inputStream, null)) {
                    triggerOnLoaded();
                    // Replays only if no other clip has been requested since. The generated
                    // subclass moves this play call onto the UI thread.
                    if (uri.equals(parseUri(currentPlayUri))) {
                        play(uri, position);
                    }
                }
            } catch (final IOException e) {
                // A failed transfer shows a toast, then stops and clears the current key.
                applicationBean.showToast(getApplication().getString(R.string.download_audio_failed));
                stop();
            }
        }
    }

    /**
     * 判断当前录音
     */
    public boolean isCurrentUri(String uri, int position) {
        return uri != null && (uri + "_" + position).equals(currentPlayUri);
    }

    /**
     * True whenever no player exists, which also covers idle and stopped states.
     */
    public boolean isLoading() {
        return mediaPlayer == null;
    }

    public boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    public int getCurrentPosition() {
        return mediaPlayer != null ? mediaPlayer.getCurrentPosition() : 0;
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    public void stop() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // Clearing the key makes parseUri return null, so the next play of any uri may start a
        // download.
        currentPlayUri = "";
        triggerOnStop();
    }

}
