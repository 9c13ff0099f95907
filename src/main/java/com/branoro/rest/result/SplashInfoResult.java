package com.branoro.rest.result;

/**
 * The current splash advertisement: url is the file id of its image (or H5 zip), link the page a
 * tap opens, expiredTime when it stops (seconds since the epoch).
 */
public class SplashInfoResult extends BaseResult {

  private Content content;

  public Content getContent() {
    return content;
  }

  public static class Content {
    private String url;
    private String link;
    private long expiredTime;

    public String getUrl() {
      return url;
    }

    public String getLink() {
      return link;
    }

    public long getExpiredTime() {
      return expiredTime;
    }
  }
}
