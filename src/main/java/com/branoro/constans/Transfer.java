/*
 * Holds one string key constant for passing a conference id.
 */
package com.branoro.constans;

public class Transfer {

	public final static String CONFERENCT_ID_TRANSFER = "conferenctIDTransfer"; // 会议id传递
}
