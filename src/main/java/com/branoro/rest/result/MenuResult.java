/*
 * Extends BaseResult with a list of ServiceMenuInfo items as content. The getter returns the
 * stored list reference itself, not a copy.
 */
package com.branoro.rest.result;

import com.branoro.model.ServiceMenuInfo;

import java.util.List;

public class MenuResult extends BaseResult {
  private List<ServiceMenuInfo> content;

  public List<ServiceMenuInfo> getContent() {
    return content;
  }

  public void setContent(List<ServiceMenuInfo> content) {
    this.content = content;
  }
}
