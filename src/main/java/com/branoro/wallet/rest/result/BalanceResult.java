/*
 * Adds to the base result a content array of string-to-Double maps, replaced and read whole.
 */
package com.branoro.wallet.rest.result;

import java.util.Map;

public class BalanceResult extends com.branoro.rest.result.BaseResult{
   public Map<String,Double>[] getContent() {
	return content;
}

public void setContent(Map<String,Double>[] content) {
	this.content = content;
}

private Map<String,Double>[] content;     
}
