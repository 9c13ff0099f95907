/*
 * A named, non-generic ArrayList subtype holding InitMeetingResult elements.
 */
package com.branoro.rest.java.util;

import com.branoro.rest.result.InitMeetingResult;

import java.util.ArrayList;

public class List_InitMeetingResult extends ArrayList<InitMeetingResult> {
}
