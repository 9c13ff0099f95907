/*
 * Binds photo items into square grid cells, one third of the display wide, and marks the ones the
 * user has picked. afterInject sets the cell width and creates the selection list, so it must run
 * before getView. getView reuses cells through ViewHolder and loads each image from a local file
 * path, using the thumbnail path for the item's id when the map has a non-empty one. Callers
 * change the selection through the list that getSelectItem returns, and getView shows whether each
 * item is in it with the mask and the checkbox.
 */
package com.branoro.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.branoro.bean.ConnectApplicationBean;
import com.branoro.common.util.ScreenUtil;
import com.branoro.connect.R;
import com.branoro.model.GalleryInfo;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.HashMap;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.SystemService;

@EBean
public class GalleryGridAdapter extends MdBaseAdapter<GalleryInfo> {
	@Bean
	ConnectApplicationBean applicationBean;
	@SystemService
	LayoutInflater inflater;
	@RootContext
	Context context;
	/**
	 * Side length in pixels of every cell, set once in afterInject; a later change in display
	 * width is not picked up.
	 */
	private int width;
	private HashMap<Integer,String> thumbnailsMap;
	private ArrayList<GalleryInfo> selectItem;
	/**
	 * Returns the adapter's own list rather than a copy, so adding or removing items here changes
	 * what the rows show when they are next bound.
	 */
	public ArrayList<GalleryInfo> getSelectItem() {
		return selectItem;
	}

	/**
	 * Maps item id to thumbnail file path; a null map turns off the thumbnail lookup in getView.
	 */
	public void setThumbnailsMap(HashMap<Integer, String> thumbnailsMap) {
		this.thumbnailsMap = thumbnailsMap;
	}

	@AfterInject
	void afterInject(){
		// Integer division drops the remainder: a 1080 px display gives 360 px cells, and so does
		// a 1081 px display.
		width = ScreenUtil.getDisplayWidth(context) / 3;
		selectItem = new ArrayList<GalleryInfo>();
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.view_chat_gallery_item, parent, false);
			// Fixed square layout params, so each grid cell is width by width however large its
			// image is.
			convertView.setLayoutParams(new AbsListView.LayoutParams(width, width));
			
			holder.photo_item = (ImageView) convertView.findViewById(R.id.photo_item);
			holder.photo_check = (CheckBox) convertView.findViewById(R.id.photo_check);
			holder.photo_mask = convertView.findViewById(R.id.photo_mask);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		holder.photo_item.setMaxWidth(width);
		holder.photo_item.setMaxHeight(width);
		
		GalleryInfo item = getItem(position);
		
		if(item != null) {
			DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
			builder.showImageOnLoading(R.drawable.chat_image_downloading);//设置图片下载期间显示的图片
	        builder.showImageForEmptyUri(R.drawable.chat_image_download_failed);//设置图片Uri为空或是错误的时候显示的图片
	        builder.showImageOnFail(R.drawable.chat_image_download_failed);//设置图片加载或解码过程中发生错误显示的图片
	        builder.cacheInMemory(true);//设置下载的图片是否缓存在内存中
	        builder.cacheOnDisk(false);//设置下载的图片是否缓存在SD卡中
	        builder.imageScaleType(ImageScaleType.IN_SAMPLE_INT);
	        builder.bitmapConfig(Bitmap.Config.RGB_565);
			String path = item.getData();
			// A missing or empty entry falls back to item.getData(); for example, id 7 mapped to
			// "" loads the original file.
			if(thumbnailsMap != null && !TextUtils.isEmpty(thumbnailsMap.get(item.getId()))){
				path = thumbnailsMap.get(item.getId());
			}
			applicationBean.getImageLoader().displayImage("file://" + path, holder.photo_item,builder.build());  
			
			boolean isSelected = selectItem.contains(item);
			// Both the mask and the checkbox are set on every bind, so a recycled cell does not
			// keep the state of the item it showed before.
			holder.photo_mask.setVisibility(isSelected ? View.VISIBLE : View.GONE);
			holder.photo_check.setChecked(isSelected);
		}
		
		
		return convertView;
	}
	static class ViewHolder {
		ImageView photo_item;
		CheckBox photo_check;
		View photo_mask;
	}
}
