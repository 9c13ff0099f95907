package com.branoro.rest.result;

import com.branoro.model.VersionInfo;

/**
 * The newest published release of the app.
 */
public class VersionResult extends BaseResult {

  private VersionInfo content;

  public VersionInfo getContent() {
    return content;
  }
}
