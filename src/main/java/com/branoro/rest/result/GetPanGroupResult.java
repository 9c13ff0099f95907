/*
 * Extends BaseCloudResult with one nested GroupInfoEntity, which in turn nests an AttrsEntity
 * holding only a creator int. Each level is a plain holder with setters and getters and no logic.
 */
package com.branoro.rest.result;

public class GetPanGroupResult extends BaseCloudResult {

    /**
     * Null until set, so getGroupInfo needs a null check before use.
     */
    private GroupInfoEntity groupInfo ;

    public void setGroupInfo(GroupInfoEntity groupInfo) {
        this.groupInfo = groupInfo;
    }

    public GroupInfoEntity getGroupInfo() {
        return groupInfo;
    }

    /**
     * Static, so it can be created without an outer GetPanGroupResult instance.
     */
    public static class GroupInfoEntity {



        /**
         * May be null, so reading getAttrs().getCreator() needs a null check on getAttrs first.
         */
        private AttrsEntity attrs ;

        private int cid ;

        /**
         * ctime and mtime are long values, like the time fields in CreateIMGroupResult.
         */
        private long ctime ;

        private long fid ;

        private int fsid ;

        /**
         * gid is a long here, while CreateIMGroupResult stores its gid as an int, so moving a
         * value from this class to that one needs a cast.
         */
        private long gid ;

        private long mtime ;

        private String name ;

        public void setAttrs(AttrsEntity attrs) {
            this.attrs = attrs;
        }

        public void setCid(int cid) {
            this.cid = cid;
        }

        public void setCtime(long ctime) {
            this.ctime = ctime;
        }

        public void setFid(long fid) {
            this.fid = fid;
        }

        public void setFsid(int fsid) {
            this.fsid = fsid;
        }

        public void setGid(long gid) {
            this.gid = gid;
        }

        public void setMtime(long mtime) {
            this.mtime = mtime;
        }

        public void setName(String name) {
            this.name = name;
        }

        public AttrsEntity getAttrs() {
            return attrs;
        }

        public int getCid() {
            return cid;
        }

        public long getCtime() {
            return ctime;
        }

        public long getFid() {
            return fid;
        }

        public int getFsid() {
            return fsid;
        }

        public long getGid() {
            return gid;
        }

        public long getMtime() {
            return mtime;
        }

        public String getName() {
            return name;
        }

        /**
         * Holds a single int; it is static, so it can be created on its own.
         */
        public static class AttrsEntity {
            private int creator ;

            public void setCreator(int creator) {
                this.creator = creator;
            }

            public int getCreator() {
                return creator;
            }
        }
    }

}
