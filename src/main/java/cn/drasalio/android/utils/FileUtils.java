package cn.drasalio.android.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Comparator;
import java.util.Locale;

/**
 * Local file chores: sizes for display, permissions, copying and deleting.
 */
public final class FileUtils {

    /** Folders first, then by name, case ignored. */
    public static final Comparator<File> mDefaultSort = new Comparator<File>() {
        @Override
        public int compare(File a, File b) {
            if (a.isDirectory() != b.isDirectory()) {
                return a.isDirectory() ? -1 : 1;
            }
            return a.getName().compareToIgnoreCase(b.getName());
        }
    };

    private FileUtils() {
    }

    /**
     * @return the size for display, e.g. "512 B", "1.5 KB", "230 MB", "2.0 GB"
     */
    public static String convertStorage(long size) {
        long kb = 1024;
        long mb = kb * 1024;
        long gb = mb * 1024;
        if (size >= gb) {
            return String.format(Locale.US, "%.1f GB", (float) size / gb);
        } else if (size >= mb) {
            float f = (float) size / mb;
            return String.format(Locale.US, f > 100 ? "%.0f MB" : "%.1f MB", f);
        } else if (size >= kb) {
            float f = (float) size / kb;
            return String.format(Locale.US, f > 100 ? "%.0f KB" : "%.1f KB", f);
        } else {
            return String.format(Locale.US, "%d B", size);
        }
    }

    /**
     * Sets the owner / group+others read, write and execute bits of mode (e.g. 0775). Java can
     * only tell owner from everybody else, so the "others" bits stand for the group as well. The
     * uid and gid can't be changed from an app and are ignored.
     *
     * @return 0, or -1 when the file does not exist
     */
    public static int setPermissions(String path, int mode, int uid, int gid) {
        File file = new File(path);
        if (!file.exists()) {
            return -1;
        }
        setBits(file, 0, (mode & 0400) != 0, (mode & 0044) != 0);
        setBits(file, 1, (mode & 0200) != 0, (mode & 0022) != 0);
        setBits(file, 2, (mode & 0100) != 0, (mode & 0011) != 0);
        return 0;
    }

    /** kind 0 read, 1 write, 2 execute: on for the owner, or for everybody. */
    private static void setBits(File file, int kind, boolean owner, boolean others) {
        boolean on = owner || others;
        boolean ownerOnly = !others;
        if (kind == 0) {
            file.setReadable(false, false);
            if (on) {
                file.setReadable(true, ownerOnly);
            }
        } else if (kind == 1) {
            file.setWritable(false, false);
            if (on) {
                file.setWritable(true, ownerOnly);
            }
        } else {
            file.setExecutable(false, false);
            if (on) {
                file.setExecutable(true, ownerOnly);
            }
        }
    }

    /**
     * Copies the file src to dest (made or replaced), creating dest's folder.
     *
     * @return true when every byte was copied
     */
    public static boolean copyFiles(File src, File dest) {
        if (src == null || !src.isFile() || dest == null) {
            return false;
        }
        File parent = dest.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            return false;
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dest);
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            return true;
        } catch (IOException e) {
            dest.delete();
            return false;
        } finally {
            close(in);
            close(out);
        }
    }

    /**
     * Deletes the file or folder at path with everything in it.
     *
     * @return true when nothing is left at path
     */
    public static boolean delete(String path) {
        return path != null && deletes(new File(path));
    }

    /**
     * Deletes the file or folder with everything in it.
     *
     * @return true when nothing is left there
     */
    public static boolean deletes(File file) {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deletes(child);
                }
            }
        }
        return file.delete() || !file.exists();
    }

    /**
     * @return the bytes of the file at path, or of everything in the folder at path
     */
    public static long getSize(String path) {
        return size(new File(path));
    }

    private static long size(File file) {
        if (file.isDirectory()) {
            long total = 0;
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    total += size(child);
                }
            }
            return total;
        }
        return file.length();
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
