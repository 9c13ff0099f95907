/*
 * Holds the access settings of a share (type, password, expiry, limits and preview flag), with -1
 * in each numeric field meaning unset. toMap and dump turn only the set values into a map or a
 * fastjson string. The Parcelable methods write and read the seven fields in one fixed order so
 * the object can be passed through a Parcel.
 */
package com.branoro.cloud.android.share;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class ShareAuth implements Parcelable {
	/**
	 * Each numeric field starts at -1, and toMap treats any value of 0 or less as absent.
	 */
	public int type = -1;
	public String password = "";
	public long expires = -1;
	public int dl_limit = -1;
	public int view_limit = -1;
	public int save_limit = -1;
	public int previewOnly = -1;
	
	public ShareAuth() {		
	}
	public String dump() {
		return JSONObject.toJSONString(this.toMap());
	}
	public ShareAuth(Parcel in) {
		readFromParcel(in);
	}
	/**
	 * Example: type=2, dl_limit=5, password "" gives {type=2, dl_limit=5}; a null or empty
	 * password is left out.
	 */
	public Map<String, Object> toMap() {
		Map<String, Object> map = new HashMap<String, Object>();		
		if(type > 0){
			map.put("type", type);
		}
		if(expires > 0){
			map.put("expires", expires);
		}
		if(dl_limit > 0) {
			map.put("dl_limit", dl_limit);
		}
		if(view_limit > 0) {
			map.put("view_limit", view_limit);
		}
		if(save_limit > 0) {
			map.put("save_limit", save_limit);
		}
		if(previewOnly > 0){
			map.put("previewOnly", previewOnly);
		}
		if(password != null && !"".equals(password)) {
			map.put("password", password);
		}
		return map;
	}
	/**
	 * Must read in exactly the order writeToParcel writes, since Parcel fields are positional;
	 * reordering either method breaks the round trip.
	 */
	private void readFromParcel(Parcel in) {
		this.type = in.readInt();
		this.password = in.readString();
		this.expires = in.readLong();
		this.dl_limit =in.readInt();
		this.view_limit = in.readInt();
		this.save_limit = in.readInt();
		this.previewOnly = in.readInt();
	}
	
    @Override
    public int describeContents () {
        return 0;
    }
    
    @Override
    public void writeToParcel (Parcel dest, int flags) {
    	dest.writeInt(type);
    	dest.writeString(password);
    	dest.writeLong(expires);
    	dest.writeInt(dl_limit);
    	dest.writeInt(view_limit);
    	dest.writeInt(save_limit);
    	dest.writeInt(previewOnly);
    }
    
    public static final Parcelable.Creator<ShareAuth> CREATOR = new Parcelable.Creator<ShareAuth>() {
    	public ShareAuth createFromParcel(Parcel in) {
    		return new ShareAuth(in);
    	}
    	
    	public ShareAuth[] newArray(int size) {
    		return new ShareAuth[size];
    	}
    };
}
