package com.branoro.rest.result;

import com.branoro.common.config.URL;
import com.branoro.widget.banner.BannerViewOneAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The banners of the app page, in display order.
 */
public class BannerResult extends BaseResult {

  private List<Banner> content;

  /**
   * One pager item per banner; empty when there are none. The image is a file id or a full URL.
   */
  public List<BannerViewOneAdapter.BannerItem> toBannerItem() {
    List<BannerViewOneAdapter.BannerItem> items = new ArrayList<BannerViewOneAdapter.BannerItem>();
    if (content != null) {
      for (Banner banner : content) {
        BannerViewOneAdapter.BannerItem item = new BannerViewOneAdapter.BannerItem(URL.getDownloadUrl(banner.image));
        item.Link_url = banner.link;
        item.title = banner.title;
        item.extra = banner.extra;
        item.type = banner.type;
        items.add(item);
      }
    }
    return items;
  }

  /**
   * type is BannerItem.TYPE_WEB (link is a web page) or TYPE_H5 (link is a module identifier,
   * extra its JSON start parameters).
   */
  public static class Banner {
    private String title;
    private String image;
    private String link;
    private int type;
    private String extra;
  }
}
