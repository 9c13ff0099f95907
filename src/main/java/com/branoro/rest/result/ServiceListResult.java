/*
 * Extends BaseResult with a list of ServiceSubscribeInfo items as content; ServiceResult holds a
 * single item of the same type.
 */
package com.branoro.rest.result;

import com.branoro.model.ServiceSubscribeInfo;

import java.util.List;

public class ServiceListResult extends BaseResult {
  private List<ServiceSubscribeInfo> content;

  public List<ServiceSubscribeInfo> getContent() {
    return content;
  }

  public void setContent(List<ServiceSubscribeInfo> content) {
    this.content = content;
  }
}
