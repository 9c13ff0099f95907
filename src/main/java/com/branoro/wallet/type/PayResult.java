/*
 * Payment outcome, with OTHER for results that are neither SUCCESS nor FAILED.
 */
package com.branoro.wallet.type;

public enum PayResult {
    SUCCESS, FAILED, OTHER
}
