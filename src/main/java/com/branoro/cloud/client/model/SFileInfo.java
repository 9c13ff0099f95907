/*
 * Mutable record of one file or directory entry: numeric ids, name, attribute bits, size, times,
 * creator, version and an access value, plus an optional list of child entries. It can be filled
 * from a FileModel by key, or from a generic map where parseFromMap converts each field with the
 * lenient convert2Int and convert2Long helpers and recursively builds children from the "files"
 * and "del_shared_files" collections. Bit 0x10 of attr marks a directory, and both isDir overloads
 * test it.
 */
package com.branoro.cloud.client.model;

import android.text.TextUtils;

import com.branoro.cloud.android.filesync.FileModel;

import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 描述文件信息
 */
public class SFileInfo {
    /**
     * Null until a parse finds a "files" or "del_shared_files" collection, and stays null for
     * entries with neither, so callers must check before iterating.
     */
    public List<SFileInfo> files = null;
    public long gid;
    public long fid;
    public long fsid;
    public long parent;
    public String name;
    public int attr;
    public long size;
    public long ctime;
    public long mtime;
    public long creator;
    public long version;
    public int right;
    /**
     * Mask tested against attr by isDir; FILE_ATTR_FILE is zero, meaning the directory bit is
     * clear.
     */
    public static int FILE_ATTR_DIR = 0x10;
    public static int FILE_ATTR_FILE = 0x0;

    public SFileInfo() {
    }

    /**
     * A null FileModel leaves every field at zero or null; creator and version are read as int and
     * widened to long.
     */
    public SFileInfo(FileModel file) {
        if (file != null) {
            gid = file.getLong("gid");
            fid = file.getLong("fid");
            parent = file.getLong("parent");
            name = file.getString("name");
            attr = file.getInt("attr");
            size = file.getLong("size");
            ctime = file.getLong("ctime");
            mtime = file.getLong("mtime");
            creator = file.getInt("creator");
            version = file.getInt("version");
            right = file.getInt("right");
        }
    }

    /**
     * A null map leaves every field at zero or null.
     */
    public SFileInfo(Map<String, Object> map) {
        parseFromMap(map);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    protected void parseFromMap(Map<String, Object> map) {
        if (map != null) {
            gid = convert2Long(map.get("gid"));
            fid = convert2Long(map.get("fid"));
            parent = convert2Long(map.get("parent"));
            ctime = convert2Long(map.get("ctime"));
            mtime = convert2Long(map.get("mtime"));
            // Cast assumes a String; any other non-null value type throws ClassCastException.
            name = (String) map.get("name");
            attr = convert2Int(map.get("attr"));
            size = convert2Long(map.get("size"));
            right = convert2Int(map.get("right"));
            creator = convert2Int(map.get("creator"));
            version = convert2Int(map.get("version"));
            // Raw cast; each element must itself be a Map, or the recursive constructor fails with
            // ClassCastException.
            Collection<Map<String, Object>> filesCollection = (Collection) map.get("files");
            if (filesCollection != null) {
                Iterator<Map<String, Object>> it = filesCollection.iterator();
                files = new ArrayList<SFileInfo>();
                SFileInfo temp_file;
                while (it.hasNext()) {
                    // Each child parses its own "files" in turn, so the whole subtree is built
                    // here.
                    temp_file = new SFileInfo(it.next());
                    files.add(temp_file);
                }
            }

            // Deleted shared entries go into the same children list with no flag that
            // distinguishes them from regular ones.
            Collection<Map<String, Object>> del_filesCollection = (Collection) map.get("del_shared_files");
            if (del_filesCollection != null) {
                Iterator<Map<String, Object>> it = del_filesCollection.iterator();
                List<SFileInfo> del_files = new ArrayList<SFileInfo>();
                SFileInfo temp_file;
                while (it.hasNext()) {
                    temp_file = new SFileInfo(it.next());
                    del_files.add(temp_file);
                }
                // Example: 3 regular and 2 deleted entries give a list of 5 with the deleted ones
                // last; with no "files" key the list holds only the 2 deleted entries.
                if (files != null) {
                    files.addAll(del_files);
                } else {
                    files = del_files;
                }
            }
        }
    }

    private static final ParsePosition formatPosition = new ParsePosition(0);

    public static synchronized Date convert2Date(Object object) {
        Date result = null;
        if (object != null) {
            try {
                result = null;
                formatPosition.setIndex(0);
                if (formatPosition.getIndex() == 0) {
                    result = null;
                }
            } catch (Exception e) {
            }
        }
        return result;
    }

    /**
     * Non-Boolean values are cast to String, so any other type throws ClassCastException; only the
     * exact text "true" gives true, so "TRUE" gives false.
     */
    public boolean convert2Boolean(Object object) {
        boolean result = false;
        if (object != null) {
            if (object instanceof Boolean) {
                result = ((Boolean) object).booleanValue();
            } else {
                result = ((String) object).equals("true");
            }
        }
        return result;
    }

    /**
     * Numbers are narrowed by intValue, so 3.9 gives 3 and a long beyond int range wraps; strings
     * go through Integer.parseInt and throw NumberFormatException on text like "12a"; null and
     * other types give 0.
     */
    public int convert2Int(Object object) {
        int result = 0;
        if (object != null) {
            if (object instanceof Number) {
                result = ((Number) object).intValue();
            } else if (object instanceof String) {
                result = Integer.parseInt((String) object);
            }
        }
        return result;
    }

    /**
     * Same rules as convert2Int over the long range, for example "42" gives 42L.
     */
    public long convert2Long(Object object) {
        long result = 0;
        if (object != null) {
            if (object instanceof Number) {
                result = ((Number) object).longValue();
            } else if (object instanceof String) {
                result = Long.parseLong((String) object);
            }
        }
        return result;
    }

    @Override
    public String toString() {
        // Each field is printed only when it passes its own test, such as fid only when positive
        // but gid when zero or more; children print recursively on a new line.
        StringBuffer buf = new StringBuffer("File:{");
        if (gid >= 0) {
            buf.append(" gid=");
            buf.append(gid);
        }
        if (fid > 0) {
            buf.append(" fid=");
            buf.append(fid);
        }
        if (parent >= 0) {
            buf.append(" parent=");
            buf.append(parent);
        }
        if (attr >= 0) {
            buf.append(" attr=");
            buf.append(attr);
        }
        if (name != null) {
            buf.append(" name=");
            buf.append(name);
        }
        if (size >= 0) {
            buf.append(" size=");
            buf.append(Long.toString(size));
        }
        if (ctime > 0) {
            buf.append(" ctime=");
            buf.append(ctime);
        }
        if (mtime > 0) {
            buf.append(" mtime=");
            buf.append(mtime);
        }
        if (right > 0) {
            buf.append(" access=");
            buf.append(right);
        }
        if (creator >= 0) {
            buf.append(" creator=");
            buf.append(creator);
        }
        if (version >= 0) {
            buf.append(" version=");
            buf.append(version);
        }
        if (files != null) {
            buf.append("\nchild:{");
            buf.append(Arrays.toString(files.toArray()));
            buf.append("}");
        }
        buf.append("}\n");
        return buf.toString();
    }

    public long getGid() {
        return gid;
    }

    public void setGid(long gid) {
        this.gid = gid;
    }

    public long getFid() {
        return fid;
    }

    public void setFid(long fid) {
        this.fid = fid;
    }

    public int getAttr() {
        return attr;
    }

    public void setAttr(int attr) {
        this.attr = attr;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getCtime() {
        return ctime;
    }

    public void setCtime(long ctime) {
        this.ctime = ctime;
    }

    public long getMtime() {
        return mtime;
    }

    public void setMtime(long mtime) {
        this.mtime = mtime;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public List<SFileInfo> getFiles() {
        return files;
    }

    public void setFiles(List<SFileInfo> files) {
        this.files = files;
    }

    public int getRight() {
        return right;
    }

    public void setRight(int right) {
        this.right = right;
    }

    public long getParent() {
        return parent;
    }

    public void setParent(long parent) {
        this.parent = parent;
    }

    public long getCreator() {
        return creator;
    }

    public void setCreator(long creator) {
        this.creator = creator;
    }

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    /**
     * Returns the last non-empty path segment: "/a/b/" splits into "", "a", "b" and gives "b";
     * null is treated as "/" and, like "" or "///", yields "".
     */
    public static String paserName(String path) {
        if (path == null) {
            path = "/";
        }
        String[] names = path.split("/");
        String name = null;
        for (int i = names.length - 1; i >= 0; i--) {
            if (!TextUtils.isEmpty(names[i])) {
                name = names[i];
                break;
            }
        }
        if (name == null) {
            name = "";
        }
        return name;
    }

    /**
     * True whenever bit 0x10 is set, whatever the other bits: attr 0x11 is a directory, 0x01 is
     * not.
     */
    public boolean isDir() {
        return (attr & FILE_ATTR_DIR) != 0;
    }

    /**
     * Same test applied to a bare attr value without an instance.
     */
    public static boolean isDir(int attr) {
        return (FILE_ATTR_DIR & attr) != 0;
    }

}
