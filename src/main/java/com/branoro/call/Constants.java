/*
 * String keys for Intent extras, one action string, a debug switch and integer codes for simulated
 * accept or reject messages, shared as static constants across the call package.
 */
package com.branoro.call;

public final class Constants {
    private static final String TAG = Constants.class.getSimpleName();

    public static final boolean DEBUG = false;

    public static final String EXTRA_TEST_SIMULATE_MESSAGE_TYPE = "extra_test_simulate_message_type";
    /**
     * Distinct codes paired by name with EXTRA_TEST_SIMULATE_MESSAGE_TYPE: 1 for accept, 2 for
     * reject.
     */
    public static final int TEST_SIMULATE_MESSAGE_ACCEPT = 1;
    public static final int TEST_SIMULATE_MESSAGE_REJECT = 2;

    public static final String EXTRA_TEL = "extra_tel";
    public static final String EXTRA_TELS = "extra_tels";
    public static final String EXTRA_ADDRESS_BOOKS = "extra_address_books";
    public static final String EXTRA_CONFERENCE_ID = "extra_conference_id";
    public static final String EXTRA_START_FROM_FLOATING_WINDOW = "extra_start_from_floating_window";

    public static final String ACTION_START_CALL = "com.example.quanshi.advance.call";


    public static final String EXTRA_Call_Params = "extra_call_params";

    public static final String EXTRA_User_Type = "extra_user_type";
}
