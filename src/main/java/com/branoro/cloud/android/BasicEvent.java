/*
 * Event that carries a BasicType set at construction and a fragment field assigned afterward.
 */
package com.branoro.cloud.android;

import android.support.v4.app.Fragment;

import cn.drasalio.android.event.Event;

public class BasicEvent extends Event{
	public BasicType eventType;
	public Fragment fragment;

	public BasicEvent(BasicType eventType){
		this.eventType = eventType;
	}
}
