/*
 * A named, non-generic ArrayList subtype holding MeetingInfoResult elements.
 */
package com.branoro.rest.java.util;

import com.branoro.rest.result.MeetingInfoResult;

import java.util.ArrayList;

public class List_MeetingInfoResult extends ArrayList<MeetingInfoResult> {
}
