package com.branoro.rest.result;

import java.util.List;

/**
 * A page of the messages the user sent through the group-message assistant. code 1 means success.
 */
public class GroupMessageListResult {

  private int code;
  private Data data;

  public int getCode() {
    return code;
  }

  public Data getData() {
    return data;
  }

  public static class Data {
    private List<Message> list;
    private boolean hasNextPage;

    public List<Message> getList() {
      return list;
    }

    public boolean isHasNextPage() {
      return hasNextPage;
    }

    /**
     * One sent message: the text and its recipients as comma-separated jids and names, in the
     * same order. createTime is "yyyy-MM-dd HH:mm:ss".
     */
    public static class Message {
      private String msg;
      private String rJids;
      private String rNames;
      private String createTime;

      public String getMsg() {
        return msg;
      }

      public String getrJids() {
        return rJids;
      }

      public String getrNames() {
        return rNames;
      }

      public String getCreateTime() {
        return createTime;
      }
    }
  }
}
