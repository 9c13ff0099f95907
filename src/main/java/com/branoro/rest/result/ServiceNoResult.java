package com.branoro.rest.result;

import com.branoro.model.ServiceNoInfo;

import java.util.List;

/**
 * The service-number groups that module messages are filed under.
 */
public class ServiceNoResult extends BaseResult {

  private List<ServiceNoInfo> content;

  public List<ServiceNoInfo> getContent() {
    return content;
  }
}
