package com.branoro.rest.result;

import com.branoro.model.CategoryInfo;

import java.util.List;

/**
 * The module (or plugin) store: its categories, each with its modules.
 */
public class AppResult extends BaseResult {

  private Content content;

  public Content getContent() {
    return content;
  }

  public static class Content {
    private List<CategoryInfo> category;

    public List<CategoryInfo> getCategory() {
      return category;
    }
  }
}
