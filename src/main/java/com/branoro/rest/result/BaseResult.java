package com.branoro.rest.result;

import com.google.gson.Gson;

/**
 * The reply envelope of the main back end: {"result":true,"msgCode":"...","erorrCode":"200",
 * "content":...}. Each subclass adds its own typed content. The erorrCode spelling is the key the
 * server sends, as in SupplierOrgResult.
 */
public class BaseResult {

  private boolean result;
  private String msgCode;
  private String erorrCode;

  public boolean isResult() {
    return result;
  }

  public String getMsgCode() {
    return msgCode;
  }

  public String getErorrCode() {
    return erorrCode;
  }

  /**
   * The whole reply, subclass content included, as JSON.
   */
  @Override
  public String toString() {
    return new Gson().toJson(this);
  }
}
