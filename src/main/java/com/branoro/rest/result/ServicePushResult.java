/*
 * Extends BaseResult with a list of ServiceContentResult items as content and is Serializable.
 * Unlike ServicePushNeedConfimResult, content here is the list itself rather than a wrapper
 * carrying size and id fields.
 */
package com.branoro.rest.result;

import java.io.Serializable;
import java.util.ArrayList;

public class ServicePushResult extends BaseResult implements Serializable {

	private ArrayList<ServiceContentResult> content;

	public ArrayList<ServiceContentResult> getContent() {
		return content;
	}

	public void setContent(ArrayList<ServiceContentResult> content) {
		this.content = content;
	}
}
