package com.branoro.call;

/**
 * Call state of a participant; every participant starts as not joined.
 */
public enum UserStatus {
    UserStatus_NotJoined
}
