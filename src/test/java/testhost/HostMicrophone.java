package testhost;

import android.media.MediaRecorder;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * MediaRecorder with a microphone: Robolectric's keeps the recorder's state but records nothing.
 * This one writes what a device writes into the output file: an AMR-NB file (its "#!AMR" header,
 * then one 20 ms frame of silence per 20 ms recorded); the level it hears is a steady voice.
 * As on a device, one recorder has the microphone at a time (start fails for another until that
 * one stops or is released), and stop fails when the recorder is not recording or has no frame yet.
 * robolectric.properties names the shadow.
 */
@Implements(MediaRecorder.class)
public class HostMicrophone extends ShadowMediaRecorder {

    /** A silent AMR-NB frame (mode 7, 12.2 kbit/s): a header byte and 31 bytes of speech bits. */
    private static final int FRAME_BYTES = 32;

    /** The recorder that has the microphone. */
    private static HostMicrophone recording;

    private String output;
    private long started;

    @Implementation
    @Override
    protected void setOutputFile(String path) {
        super.setOutputFile(path);
        output = path;
    }

    @Implementation
    @Override
    protected void start() {
        if (recording != null) {
            throw new RuntimeException("start failed.");
        }
        super.start();
        started = SystemClock.uptimeMillis();
        recording = this;
    }

    @Implementation
    protected int getMaxAmplitude() {
        return 3000;
    }

    @Implementation
    @Override
    protected void stop() {
        boolean recorded = recording == this && SystemClock.uptimeMillis() - started >= 20;
        if (recording == this) {
            recording = null;
        }
        if (!recorded) {
            throw new RuntimeException("stop failed.");
        }
        super.stop();
        if (output == null) {
            return;
        }
        long frames = Math.max(1, (SystemClock.uptimeMillis() - started) / 20);
        try {
            FileOutputStream out = new FileOutputStream(output);
            try {
                out.write("#!AMR\n".getBytes("US-ASCII"));
                byte[] frame = new byte[FRAME_BYTES];
                frame[0] = 0x3c;
                for (long i = 0; i < frames; i++) {
                    out.write(frame);
                }
            } finally {
                out.close();
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    @Override
    protected void release() {
        super.release();
        if (recording == this) {
            recording = null;
        }
    }
}
