/*
 * Holds content as a list of maps from identifier to count and uses it to drive Android TextViews.
 * setCountText finds the first map that contains the identifier and shows its count, capped at
 * "99+", or hides the view. hasTaskCount sums every value in every map. Null maps are skipped, and
 * a null list yields zero.
 */
package com.branoro.rest.result;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class TaskCountResult extends BaseResult {

  private ArrayList<Map<String, Integer>> content;

  public ArrayList<Map<String, Integer>> getContent() {
    return content;
  }

  public void setContent(ArrayList<Map<String, Integer>> content) {
    this.content = content;
  }

  /**
   * Example: a count of 7 shows "7", 120 shows "99+", and 0 or a negative value hides the view
   * with GONE.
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
   * Stops at the first map that has the key. A key present with a null value fails on unboxing,
   * and the caught NullPointerException leaves the count at 0.
   */
  private int getCount(String identifier) {
    int count = 0;
    try {
      if (content != null) {
        for (Map<String, Integer> map : content){
          if(map != null && map.containsKey(identifier)){
            count = map.get(identifier);
            break;
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return count;
  }

  /**
   * Example: [{a:2}, null, {b:0, c:3}] sums to 5, so the result is true. A null value throws on
   * unboxing and ends the scan, keeping the sum reached so far.
   */
  public boolean hasTaskCount() {
    int count = 0;
    try {
      if (content != null) {
        for (Map<String, Integer> map : content) {
          if (map != null) {
            Set<Map.Entry<String, Integer>> entrySet = map.entrySet();
            Iterator<Map.Entry<String, Integer>> iterator = entrySet.iterator();
            while (iterator.hasNext()) {
              Map.Entry<String, Integer> entry = iterator.next();
              count += entry.getValue();
            }
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return count > 0 ? true : false;
  }
}
