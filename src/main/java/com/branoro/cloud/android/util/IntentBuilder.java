package com.branoro.cloud.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Intents that hand local files to other apps.
 */
public class IntentBuilder {

    private static String mimeOf(String path) {
        MediaFile.MediaFileType type = MediaFile.getFileType(path);
        return type != null ? type.mimeType : "*/*";
    }

    /**
     * Opens the file in an app that can show its type; the system chooser says so when none can.
     */
    public static void viewFile(Context context, String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(path)), mimeOf(path));
        Intent chooser = Intent.createChooser(intent, null);
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
    }

    /**
     * @return an ACTION_SEND intent for one file, ACTION_SEND_MULTIPLE for more
     */
    public static Intent buildSendFile(List<File> files) {
        Intent intent;
        if (files.size() == 1) {
            File file = files.get(0);
            intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
            intent.setType(mimeOf(file.getName()));
        } else {
            ArrayList<Uri> uris = new ArrayList<Uri>();
            String type = null;
            for (File file : files) {
                uris.add(Uri.fromFile(file));
                String mime = mimeOf(file.getName());
                type = type == null || type.equals(mime) ? mime : "*/*";
            }
            intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            intent.setType(type != null ? type : "*/*");
        }
        return intent;
    }
}
