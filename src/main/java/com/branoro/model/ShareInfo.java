/*
 * Carries one share card (titles, links, widget target and sender) between Android components as a
 * Parcelable, and converts between JSON and a string map using the ExtraMapKeyName keys. parse
 * reads a JSONObject and getMap writes the same eleven keys back out. writeToParcel and the Parcel
 * constructor move the same eleven fields in one fixed order. Neither public constructor takes
 * sharePageTitle; it is filled by parse or by setSharePageTitle.
 */
package com.branoro.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 分享信息
 *
 * widgetId 分享控件id widgetExtra 跳转时额外参数
 *
 */
public class ShareInfo  implements Parcelable {

	/**
	 * Key names shared by parse and getMap, so a map from getMap and a JSON object read by parse
	 * use the same spelling; renaming a constant changes both formats.
	 */
	public static class ExtraMapKeyName {// 用来扩展中的key

		public static final String ACTION_TYPE = "actionType";// 分享类型

		public static final String TITLE = "title";

		public static final String SUB_TITLE = "subTitle";

		public static final String ACTION = "action";// 动作

		public static final String WIDGET_ID = "widgetId";// 控件id

		public static final String WIDGET_EXTRA = "widgetExtra";

		public static final String URL = "url";

		public static final String IMAGE_URL = "imageUrl";

		public static final String SEND_JID = "sendJid";

		public static final String SHARERANGE = "shareRange";

		public static final String SHARE_PAGE_TITLE = "sharePageTitle";
	}
	
	private String title;	//卡片标题

	private String subTitle;	//卡片子标题

	private String action;

	private String widgetId;		// 分享原始widgetId

	private String widgetExtra;

	private String url;

	private String imageUrl;

	private String actionType;

	private String sendJid;

	/**
	 * Defaults to the string "0", but the Parcel constructor and the ten-argument constructor
	 * overwrite it, so it can still end up null or empty.
	 */
	private String shareRange = "0";

	private String sharePageTitle;

	/**
	 * Reads strings in exactly the order writeToParcel writes them. A new field must go at the
	 * same position in both methods, or every later field shifts.
	 */
	protected ShareInfo(Parcel in) {
		this.title = in.readString();
		this.subTitle = in.readString();
		this.action = in.readString();
		this.widgetId = in.readString();
		this.widgetExtra = in.readString();
		this.url = in.readString();
		this.imageUrl = in.readString();
		this.actionType = in.readString();
		this.sendJid = in.readString();
		this.shareRange = in.readString();
		this.sharePageTitle = in.readString();
	}

	public ShareInfo(String title, String subTitle, String action, String widgetId, String widgetExtra, String url, String imageUrl, String actionType, String sendJid, String shareRange) {
		this.title = title;
		this.subTitle = subTitle;
		this.action = action;
		this.widgetId = widgetId;
		this.widgetExtra = widgetExtra;
		this.url = url;
		this.imageUrl = imageUrl;
		this.actionType = actionType;
		this.sendJid = sendJid;
		this.shareRange = shareRange;
	}
	public ShareInfo(String title, String subTitle, String action, String widgetId, String widgetExtra, String url, String imageUrl, String actionType) {
		// Fills sendJid with an empty string and shareRange with "0"; sharePageTitle stays null.
		this(title, subTitle, action, widgetId, widgetExtra, url, imageUrl, actionType, "", "0");
	}

	public static ShareInfo parse(final JSONObject arg) {
		// optString returns an empty string for a missing key, so a missing shareRange becomes ""
		// rather than the "0" default.
		String title = arg.optString(ShareInfo.ExtraMapKeyName.TITLE);
		String subTitle = arg.optString(ShareInfo.ExtraMapKeyName.SUB_TITLE);
		String action = arg.optString(ShareInfo.ExtraMapKeyName.ACTION);
		String widgetId = arg.optString(ShareInfo.ExtraMapKeyName.WIDGET_ID);
		String widgetExtra = arg.optString(ShareInfo.ExtraMapKeyName.WIDGET_EXTRA);
		String url = arg.optString(ShareInfo.ExtraMapKeyName.URL);
		String imageUrl = arg.optString(ShareInfo.ExtraMapKeyName.IMAGE_URL);
		String actionType = arg.optString(ShareInfo.ExtraMapKeyName.ACTION_TYPE);
		String sendJid = arg.optString(ShareInfo.ExtraMapKeyName.SEND_JID);
		String shareRange = arg.optString(ShareInfo.ExtraMapKeyName.SHARERANGE);
		String sharePageTitle = arg.optString(ShareInfo.ExtraMapKeyName.SHARE_PAGE_TITLE);
		ShareInfo ret = new ShareInfo(title, subTitle, action, widgetId, widgetExtra, url, imageUrl, actionType, sendJid, shareRange);
		// sharePageTitle has no constructor parameter, so it is set after construction.
		ret.setSharePageTitle(sharePageTitle);
		return ret;
	}

	public String getShareRange() {
		return shareRange;
	}

	public void setShareRange(String shareRange) {
		this.shareRange = shareRange;
	}

	public String getSendJid() {
		return sendJid;
	}

	public void setSendJid(String sendJid) {
		this.sendJid = sendJid;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSubTitle() {
		return subTitle;
	}

	public void setSubTitle(String subTitle) {
		this.subTitle = subTitle;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getWidgetId() {
		return widgetId;
	}

	public void setWidgetId(String widgetId) {
		this.widgetId = widgetId;
	}

	public String getWidgetExtra() {
		return widgetExtra;
	}

	public void setWidgetExtra(String widgetExtra) {
		this.widgetExtra = widgetExtra;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getActionType() {
		return actionType;
	}

	public void setActionType(String actionType) {
		this.actionType = actionType;
	}

	public String getSharePageTitle() {
		return sharePageTitle;
	}

	public void setSharePageTitle(String sharePageTitle) {
		this.sharePageTitle = sharePageTitle;
	}

	@Override
	public int describeContents() {
		// Reports no special contents, since only strings are written.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.title);
		dest.writeString(this.subTitle);
		dest.writeString(this.action);
		dest.writeString(this.widgetId);
		dest.writeString(this.widgetExtra);
		dest.writeString(this.url);
		dest.writeString(this.imageUrl);
		dest.writeString(this.actionType);
		dest.writeString(this.sendJid);
		dest.writeString(this.shareRange);
		dest.writeString(this.sharePageTitle);
	}

	/**
	 * Required by the Parcelable contract: createFromParcel delegates to the protected Parcel
	 * constructor, and newArray only allocates an empty array of the given size.
	 */
	public static final Creator<ShareInfo> CREATOR = new Creator<ShareInfo>() {
		@Override
		public ShareInfo createFromParcel(Parcel source) {
			ShareInfo ret = new ShareInfo(source);
			return ret;
		}

		@Override
		public ShareInfo[] newArray(int size) {
			return new ShareInfo[size];
		}
	};
	public Map<String,String> getMap(){
		// Builds a new HashMap on each call. HashMap accepts null values, so unset fields appear
		// as keys mapped to null rather than being left out.
		Map<String,String> info=new HashMap<String,String>();
		info.put(ExtraMapKeyName.ACTION_TYPE, actionType);
		info.put(ExtraMapKeyName.TITLE, title);
		info.put(ExtraMapKeyName.SUB_TITLE, subTitle);
		info.put(ExtraMapKeyName.ACTION, action);
		info.put(ExtraMapKeyName.WIDGET_ID, widgetId);
		info.put(ExtraMapKeyName.WIDGET_EXTRA, widgetExtra);
		info.put(ExtraMapKeyName.URL, url);
		info.put(ExtraMapKeyName.IMAGE_URL, imageUrl);
		info.put(ExtraMapKeyName.SEND_JID, sendJid);
		info.put(ExtraMapKeyName.SHARERANGE, shareRange);
		info.put(ExtraMapKeyName.SHARE_PAGE_TITLE, sharePageTitle);
		return info;
	}
}
