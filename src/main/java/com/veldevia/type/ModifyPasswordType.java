/*
 * Possible outcomes of a password modification: success, failure or cancel.
 */
package com.veldevia.type;

public enum ModifyPasswordType {
    SUCCESS,
    FAILED,
    CANCEL;
}
