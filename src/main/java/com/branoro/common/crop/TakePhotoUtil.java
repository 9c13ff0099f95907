package com.branoro.common.crop;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.branoro.common.config.URL;
import com.branoro.helper.IntentBuilder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Gets a head image: from the camera or the gallery into USER_TEMP_FILE, then through the crop
 * screen. Results come back to the activity under the request codes below.
 */
public class TakePhotoUtil {

    public static final int LOCAL_REQUEST_CODE = 0x1001;
    public static final int CAMERA_REQUEST_CODE = 0x1002;
    public static final int CROP_IMAGE_REQUEST_CODE = 0x1003;

    /**
     * The one image file that the camera writes, the gallery pick is copied to, and crop reads;
     * in the download folder that URL.initUrl sets up at start-up.
     */
    public static final String USER_TEMP_FILE = URL.DOWNLOAD_FILES_PATH + File.separator + "user_temp.jpg";

    public static void takePicture(Activity activity) {
        File file = new File(USER_TEMP_FILE);
        file.getParentFile().mkdirs();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
        activity.startActivityForResult(intent, CAMERA_REQUEST_CODE);
    }

    public static void takeGallery(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        activity.startActivityForResult(intent, LOCAL_REQUEST_CODE);
    }

    public static void startCropImage(Activity activity) {
        activity.startActivityForResult(IntentBuilder.buildCropImage(true), CROP_IMAGE_REQUEST_CODE);
    }

    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
    }
}
