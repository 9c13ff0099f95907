/*
 * Stands alone rather than extending BaseResult, holding a result flag, msgCode, erorrCode and an
 * untyped content, each with a plain setter and getter.
 */
package com.branoro.rest.result;

public class SupplierOrgResult {

  private boolean result;
  private String msgCode;
  /**
   * A String, not a number, and its spelling is kept in setErorrCode and getErorrCode.
   */
  private String erorrCode;
  /**
   * Typed as Object, so callers must check the type and cast; when Gson fills an Object field,
   * JSON objects arrive as maps and numbers as Double.
   */
  private Object content;

  public void setResult(boolean result) {
    this.result = result;
  }

  public void setMsgCode(String msgCode) {
    this.msgCode = msgCode;
  }

  public void setErorrCode(String erorrCode) {
    this.erorrCode = erorrCode;
  }

  public boolean isResult() {
    return result;
  }

  public String getMsgCode() {
    return msgCode;
  }

  public String getErorrCode() {
    return erorrCode;
  }

  public Object getContent() {
    return content;
  }

  public void setContent(Object content) {
    this.content = content;
  }
}
