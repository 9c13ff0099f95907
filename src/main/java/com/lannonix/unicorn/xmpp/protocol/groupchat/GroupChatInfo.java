/*
 * Holds group settings read from a group's info or configuration form: name, description, tags and
 * join mode. The join mode is kept in the local RoomType enum and converted by name to the
 * interface's RyRoomType when read through the interface.
 */
package com.lannonix.unicorn.xmpp.protocol.groupchat;

import com.lannonix.unicorn.xmpp.interfaces.RyGroupChatManager;

/**
 * 群组信息, 来自群组的 disco#info 扩展表单 (muc#roominfo) 或群组配置表单 (muc#roomconfig)
 */
public class GroupChatInfo implements RyGroupChatManager.RyGroupChatInfo {

    /**
     * 加入方式. allowAnyone: 开放; disableAnyone: 仅限成员, 不接受申请; joinByConfirm: 仅限成员, 申请需管理员同意
     */
    public enum RoomType {
        allowAnyone, disableAnyone, joinByConfirm
    }

    private String roomName;
    private String description;
    private String tags;
    /**
     * Defaults to open join, so a form with no join-mode field reads as allowAnyone.
     */
    private RoomType roomType = RoomType.allowAnyone;

    @Override
    public String getRoomName() {
        return roomName;
    }

    public void setRoomName(String roomName) {
        this.roomName = roomName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public RoomType getType() {
        return roomType;
    }

    public void setType(RoomType roomType) {
        this.roomType = roomType;
    }

    /**
     * Converts by constant name, e.g. joinByConfirm becomes RyRoomType.joinByConfirm; RyRoomType
     * must declare each of the three names or valueOf throws IllegalArgumentException, and
     * setType(null) makes this throw NullPointerException.
     */
    @Override
    public RyRoomType getRoomType() {
        return RyRoomType.valueOf(roomType.name());
    }
}
