/*
 * The two roles a participant can hold in a call.
 */
package com.branoro.call;

public enum UserType {
    Originator,
    Recipient
}
