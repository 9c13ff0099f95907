/*
 * Extends BaseResult with a single ServiceSubscribeInfo as content, the one-item counterpart of
 * ServiceListResult.
 */
package com.branoro.rest.result;

import com.branoro.model.ServiceSubscribeInfo;

public class ServiceResult extends BaseResult {
  private ServiceSubscribeInfo content;

  public ServiceSubscribeInfo getContent() {
    return content;
  }

  public void setContent(ServiceSubscribeInfo content) {
    this.content = content;
  }
}
