/*
 * Holds a list of Result entries, each with an identify key, a text content and a count, and uses
 * them to fill Android TextViews. setContentText and setCountText look up one entry by identifier
 * and either show its text or count or hide the view with GONE. hasTaskCount sums over all
 * entries. Each lookup is a linear scan of content, and a null list is treated as having no
 * entries.
 */
package com.branoro.rest.result;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

public class PersonCountResult extends BaseResult {

  private ArrayList<Result> content;

  public ArrayList<Result> getContent() {
    return content;
  }

  public void setContent(ArrayList<Result> content) {
    this.content = content;
  }

  /**
   * Shows the text of the first entry whose identify equals identifier. A null or empty
   * identifier, no match, or a match with null or empty text leaves the view GONE.
   */
  public void setContentText(TextView tv, String identifier) {
    String text = "";
    if (!TextUtils.isEmpty(identifier)) {
      text = getContent(identifier);
    }
    if (!TextUtils.isEmpty(text)) {
      tv.setText(text);
      tv.setVisibility(View.VISIBLE);
    } else {
      tv.setVisibility(View.GONE);
    }
  }

  /**
   * Example: a count of 5 shows "5", 150 shows "99+", and 0 or a negative count hides the view.
   */
  public void setCountText(TextView tv, String identifier) {
    int count = 0;
    if (!TextUtils.isEmpty(identifier)) {
      count = getCount(identifier);
    }
    if (count > 0) {
      tv.setText(count > 99 ? "99+" : String.valueOf(count));
      tv.setVisibility(View.VISIBLE);
    } else {
      tv.setVisibility(View.GONE);
    }
  }

  /**
   * Returns the first match. There is no catch here, so a null entry or a null identify propagates
   * its NullPointerException to the caller.
   */
  private String getContent(String identifier) {
    if (content != null) {
      for (Result result : content) {
        if (result.getIdentify().equals(identifier)) {
          return result.getContent();
        }
      }
    }
    return "";
  }

  /**
   * The loop has no break, so when identifiers repeat, the last match's count wins. Any exception
   * is printed and the count reached so far is returned.
   */
  private int getCount(String identifier) {
    int count = 0;
    try {
      if (content != null) {
        for (Result result : content) {
          if (result.getIdentify().equals(identifier)) {
            count = result.getCount();
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return count;
  }

  /**
   * Example: entries [a with count 3, schedule with text "x" and count 0] give a total of 3, then
   * 1 after the schedule assignment, then 1 after adding 0, so the result is true. An exception,
   * such as from a null identify, stops the scan, and the total up to that point decides the
   * result.
   */
  public boolean hasTaskCount() {
    int count = 0;
    try {
      if (content != null) {
        for (Result result : content) {
          if (result != null) {
            // a schedule entry with text counts as pending even without a number
            if (result.getIdentify().equals("schedule")) {
              if (!TextUtils.isEmpty(result.getContent())) {
                count = 1;
              }
            }
            count += result.getCount();
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return count > 0 ? true : false;
  }

  /**
   * Non-static inner class, so creating one by hand needs an enclosing PersonCountResult instance.
   */
  public class Result {
    private String content;
    private String identify;
    private int count;

    public String getContent() {
      return content;
    }

    public void setContent(String content) {
      this.content = content;
    }

    public String getIdentify() {
      return identify;
    }

    public void setIdentify(String identify) {
      this.identify = identify;
    }

    public int getCount() {
      return count;
    }

    public void setCount(int count) {
      this.count = count;
    }
  }
}
