/*
 * Holds the key string MESSAGE_TYPE and the call message codes "0" to "2", all kept as strings.
 */
package com.branoro.constans;

public class PhoneMessageType {

    public final static String MESSAGE_TYPE = "messageType";
    /**
     * 打电话
     */
    public final static String MESSAGE_TYPE_CALL = "0";
    /**
     * 通话中或者发起电话
     */
    public final static String MESSAGE_TYPE_CONNECT = "1";
    /**
     * 未接通电话
     */
    public final static String MESSAGE_TYPE_NOCONNECT = "2";
}
