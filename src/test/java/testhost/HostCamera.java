package testhost;

import android.hardware.Camera;
import android.media.CameraProfile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * The device's camera as it takes a picture: Robolectric's camera hands its callbacks empty data,
 * a camera hands the JPEG callback a JPEG of the picture size set in its parameters (here a plain
 * grey scene) and the raw callback nothing (no raw buffer was added). The rest is Robolectric's
 * camera. Its media profile (below) has the three JPEG qualities (low, normal, high) that
 * Robolectric's has not. robolectric.properties names both shadows.
 */
@Implements(Camera.class)
public class HostCamera extends ShadowCamera {

    @RealObject
    private Camera camera;

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        if (shutter != null) {
            shutter.onShutter();
        }
        if (raw != null) {
            raw.onPictureTaken(null, camera);
        }
        if (jpeg != null) {
            Camera.Size size = camera.getParameters().getPictureSize();
            jpeg.onPictureTaken(picture(size != null && size.width > 0 ? size.width : 640,
                    size != null && size.height > 0 ? size.height : 480), camera);
        }
    }

    private static byte[] picture(int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.GRAY);
        g.fillRect(0, 0, width, height);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** The JPEG encoding qualities of the device's media profile, for every camera. */
    @Implements(CameraProfile.class)
    public static class Profile {
        private static final int[] JPEG_QUALITIES = {70, 85, 95};

        @Implementation
        protected static int native_get_num_image_encoding_quality_levels(int cameraId) {
            return JPEG_QUALITIES.length;
        }

        @Implementation
        protected static int native_get_image_encoding_quality_level(int cameraId, int index) {
            return JPEG_QUALITIES[index];
        }
    }
}
