package testhost;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.util.List;

/**
 * The device's media store (authority "media"), which Robolectric does not have: the pictures on
 * external storage with their folders (buckets) and thumbnails, as the media scanner records them.
 * Pictures come in through {@link #scan}, as they do when the camera or a download saves one.
 */
public final class HostMediaStore extends ContentProvider {

    private SQLiteDatabase db;

    /** Makes the store answer content://media for the app. AndroidHost.start() calls it. */
    static void install(Context context) {
        HostMediaStore store = new HostMediaStore();
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        store.attachInfo(context, info);
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, store);
    }

    /** Records a picture file as the media scanner does; returns its content Uri. */
    public static Uri scan(Context context, File picture) {
        File folder = picture.getParentFile();
        ContentValues v = new ContentValues();
        v.put(MediaStore.Images.Media.DATA, picture.getAbsolutePath());
        v.put(MediaStore.Images.Media.SIZE, picture.length());
        v.put(MediaStore.Images.Media.DISPLAY_NAME, picture.getName());
        v.put(MediaStore.Images.Media.BUCKET_ID, String.valueOf(folder.getAbsolutePath().toLowerCase().hashCode()));
        v.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, folder.getName());
        v.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
        v.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("create table images (_id integer primary key autoincrement, _data text, _size integer,"
                + " _display_name text, bucket_id text, bucket_display_name text, date_added integer, mime_type text)");
        db.execSQL("create table thumbnails (_id integer primary key autoincrement, image_id integer, _data text)");
        return true;
    }

    /** external/images/media[/id] or external/images/thumbnails. */
    private static String table(Uri uri) {
        List<String> path = uri.getPathSegments();
        if (path.size() >= 3 && "images".equals(path.get(1))) {
            if ("media".equals(path.get(2))) {
                return "images";
            }
            if ("thumbnails".equals(path.get(2))) {
                return "thumbnails";
            }
        }
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table = table(uri);
        if (table == null) {
            return null;
        }
        List<String> path = uri.getPathSegments();
        if (path.size() == 4) {
            selection = (selection == null ? "" : "(" + selection + ") and ") + "_id = " + Long.parseLong(path.get(3));
        }
        return db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        if (table == null) {
            return null;
        }
        long id = db.insert(table, null, values);
        return Uri.withAppendedPath(uri, String.valueOf(id));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String table = table(uri);
        return table == null ? 0 : db.delete(table, selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String table = table(uri);
        return table == null ? 0 : db.update(table, values, selection, selectionArgs);
    }

    /**
     * MediaStore.scanFile, which Android calls when an app hands another (the camera) a file Uri
     * to write: the file is recorded and its content Uri comes back under Intent.EXTRA_STREAM.
     */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!"scan_file".equals(method)) {
            return null;
        }
        Bundle out = new Bundle();
        out.putParcelable(Intent.EXTRA_STREAM, scan(getContext(), new File(arg)));
        return out;
    }

    @Override
    public String getType(Uri uri) {
        return "images".equals(table(uri)) ? "image/jpeg" : null;
    }
}
