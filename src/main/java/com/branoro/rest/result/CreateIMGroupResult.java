/*
 * Extends BaseCloudResult with an int gid and a nested FileInfoEntity record. Both are set and
 * read only through plain setters and getters, with no checks. A value never set keeps Java's
 * default of 0, false or null.
 */
package com.branoro.rest.result;

public class CreateIMGroupResult extends BaseCloudResult {


    /**
     * Stays 0 until setGid is called, so 0 cannot be told apart from a value that was never set.
     */
    private int gid ;

    /**
     * Null until set, so callers of getFileInfo must null-check before reading its fields.
     */
    private FileInfoEntity fileInfo ;


    public void setGid(int gid) {
        this.gid = gid;
    }

    public void setFileInfo(FileInfoEntity fileInfo) {
        this.fileInfo = fileInfo;
    }

    public int getGid() {
        return gid;
    }

    public FileInfoEntity getFileInfo() {
        return fileInfo;
    }

    /**
     * Being static, it can be created without an enclosing CreateIMGroupResult instance. Its field
     * names keep their underscores, and so do the matching accessors, for example setC_atime and
     * getC_atime.
     */
    public static class FileInfoEntity {

        private int attr ;

        /**
         * The time fields c_atime, c_ctime, c_mtime, rs_mtime, s_ctime, s_mtime and xs_mtime are
         * all long. creator, editor, locker, fsid and right are int.
         */
        private long c_atime ;

        private long c_ctime ;

        private long c_mtime ;

        /**
         * An int id here, while fid and parent are long.
         */
        private int creator ;

        /**
         * The boolean fields dir and root are read through isDir and isRoot, not get-prefixed
         * getters.
         */
        private boolean dir ;

        private int editor ;

        /**
         * fid is a long, so it holds values beyond the int range used by fsid.
         */
        private long fid ;

        private int fsid ;

        private int locker ;

        private String name ;
        private long parent ;
        private int right ;
        private boolean root ;
        private long rs_mtime ;
        private long s_ctime ;
        private long s_mtime ;
        /**
         * size is an int, so it can hold at most 2,147,483,647.
         */
        private int size ;
        private int version ;
        private long xs_mtime ;

        /**
         * Every setter in this class only assigns its argument; none validates or converts it.
         */
        public void setAttr(int attr) {
            this.attr = attr;
        }

        public void setC_atime(long c_atime) {
            this.c_atime = c_atime;
        }

        public void setC_ctime(long c_ctime) {
            this.c_ctime = c_ctime;
        }

        public void setC_mtime(long c_mtime) {
            this.c_mtime = c_mtime;
        }

        public void setCreator(int creator) {
            this.creator = creator;
        }

        public void setDir(boolean dir) {
            this.dir = dir;
        }

        public void setEditor(int editor) {
            this.editor = editor;
        }

        public void setFid(long fid) {
            this.fid = fid;
        }

        public void setFsid(int fsid) {
            this.fsid = fsid;
        }

        public void setLocker(int locker) {
            this.locker = locker;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setParent(long parent) {
            this.parent = parent;
        }

        public void setRight(int right) {
            this.right = right;
        }

        public void setRoot(boolean root) {
            this.root = root;
        }

        public void setRs_mtime(long rs_mtime) {
            this.rs_mtime = rs_mtime;
        }

        public void setS_ctime(long s_ctime) {
            this.s_ctime = s_ctime;
        }

        public void setS_mtime(long s_mtime) {
            this.s_mtime = s_mtime;
        }

        public void setSize(int size) {
            this.size = size;
        }

        public void setVersion(int version) {
            this.version = version;
        }

        public void setXs_mtime(long xs_mtime) {
            this.xs_mtime = xs_mtime;
        }

        public int getAttr() {
            return attr;
        }

        public long getC_atime() {
            return c_atime;
        }

        public long getC_ctime() {
            return c_ctime;
        }

        public long getC_mtime() {
            return c_mtime;
        }

        public int getCreator() {
            return creator;
        }

        public boolean isDir() {
            return dir;
        }

        public int getEditor() {
            return editor;
        }

        public long getFid() {
            return fid;
        }

        public int getFsid() {
            return fsid;
        }

        public int getLocker() {
            return locker;
        }

        public String getName() {
            return name;
        }

        public long getParent() {
            return parent;
        }

        public int getRight() {
            return right;
        }

        public boolean isRoot() {
            return root;
        }

        public long getRs_mtime() {
            return rs_mtime;
        }

        public long getS_ctime() {
            return s_ctime;
        }

        public long getS_mtime() {
            return s_mtime;
        }

        public int getSize() {
            return size;
        }

        public int getVersion() {
            return version;
        }

        public long getXs_mtime() {
            return xs_mtime;
        }
    }

}
