/*
 * Lists two wallet functions, BANK_CARD and WITHRAW, as enum constants.
 */
package com.veldevia.type;

public enum WalletFuncType {
    BANK_CARD,
    WITHRAW;
}
