/*
 * A named, non-generic ArrayList subtype holding MeetingResult elements.
 */
package com.branoro.rest.java.util;

import com.branoro.rest.result.MeetingResult;

import java.util.ArrayList;

public class List_MeetingResult extends ArrayList<MeetingResult> {
}
