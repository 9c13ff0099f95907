package com.branoro.rest.result;

import java.util.List;

/**
 * The quick feedback options the user can pick before writing a comment.
 */
public class QuickFeedbackResult extends BaseResult {

  private List<QuickFeedback> content;

  public List<QuickFeedback> getContent() {
    return content;
  }

  public static class QuickFeedback {
    private String id;
    private String content;

    public String getId() {
      return id;
    }

    public String getContent() {
      return content;
    }
  }
}
