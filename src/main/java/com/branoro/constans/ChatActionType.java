/*
 * Holds the key string ACTION_TYPE and the chat action codes "1" through "7" that go with it.
 */
package com.branoro.constans;

public class ChatActionType {

    /**
     * This is only the key name. The codes below are numeric strings, so they must be compared as
     * text; the int 1 would not match "1".
     */
    public final static String ACTION_TYPE = "actionType";
    /**
     * 分享
     */
    public final static String ACTION_TYPE_SHARE = "1";
    /**
     * 发红包
     */
    public final static String ACTION_TYPE_RED_PACKET = "2";
    /**
     * 我的网盘
     */
    public final static String ACTION_TYPE_CLOUD_DISK = "3";
    /**
     * 点击单个红包消息
     */
    public final static String ACTION_TYPE_RED_PACKET_MESSAGE = "4";
    /**
     * 点击网盘消息
     */
    public final static String ACTION_TYPE_CLOUD_MESSAGE = "5";
    /**
     * 直接从网盘发送文件
     */
    public final static String ACTION_TYPE_CLOUD_LOAD_FILE = "6";
    /**
     * 进入会议
     */
    public final static String ACTION_TYPE_CONFERENCE = "7";
}
