/*
 * Binds one row per photo album: a cover image, the album's display name, its photo count and a
 * checkbox for the single selected album. getView reuses rows through ViewHolder. The cover comes
 * from the item's data path, or from the thumbnail map entry for its image id when that entry is
 * non-empty. The selection is one reference set through setSelectItem and compared by identity
 * while binding.
 */
package com.branoro.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.branoro.bean.ConnectApplicationBean;
import com.branoro.core.R;
import com.branoro.model.GalleryTypeInfo;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.HashMap;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.res.StringRes;

@EBean
public class GalleryTypeAdapter extends MdBaseAdapter<GalleryTypeInfo> {
	@Bean
	ConnectApplicationBean applicationBean;
	@StringRes(R.string.gallery_count)
	String gallery_count;
	@SystemService
	LayoutInflater inflater;
	@RootContext
	Context context;
	/**
	 * Keyed by the album's image id; null turns off thumbnail lookup.
	 */
	private HashMap<Integer,String> thumbnailsMap;
	/**
	 * Only one album can be checked at a time; this must be the same instance as an item in the
	 * adapter's data to show as checked.
	 */
	private GalleryTypeInfo selectItem;
	
	public void setThumbnailsMap(HashMap<Integer, String> thumbnailsMap) {
		this.thumbnailsMap = thumbnailsMap;
	}
	public void setSelectItem(GalleryTypeInfo gallaryTypeInfo){
		selectItem = gallaryTypeInfo;
	}

	@AfterInject
	void afterInject(){
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		
		if (convertView == null) {
			holder = new ViewHolder();
			// The layout and most ids come from com.branoro.connect.R, but the icon id comes from
			// com.branoro.core.R. Both must resolve inside this layout.
			convertView = inflater.inflate(com.branoro.connect.R.layout.view_chat_gallery_type_item, parent, false);
			holder.icon = (ImageView) convertView.findViewById(R.id.icon);
			holder.name = (TextView) convertView.findViewById(com.branoro.connect.R.id.name);
			holder.count = (TextView) convertView.findViewById(com.branoro.connect.R.id.count);
			holder.check = (CheckBox) convertView.findViewById(com.branoro.connect.R.id.check);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		GalleryTypeInfo item = getItem(position);
		
		if(item != null) {
			DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
			builder.showImageOnLoading(com.branoro.connect.R.drawable.chat_image_downloading);//设置图片下载期间显示的图片
	        builder.showImageForEmptyUri(com.branoro.connect.R.drawable.chat_image_download_failed);//设置图片Uri为空或是错误的时候显示的图片
	        builder.showImageOnFail(com.branoro.connect.R.drawable.chat_image_download_failed);//设置图片加载或解码过程中发生错误显示的图片
	        builder.cacheInMemory(true);//设置下载的图片是否缓存在内存中
	        // Unlike the grid adapter, loaded covers are also kept in the loader's disk cache.
	        builder.cacheOnDisk(true);//设置下载的图片是否缓存在SD卡中
	        builder.imageScaleType(ImageScaleType.IN_SAMPLE_INT);
	        builder.bitmapConfig(Bitmap.Config.RGB_565);
			String path = item.getData();
			// The lookup uses getImageId, the id of the cover image, not an id of the album.
			if(thumbnailsMap != null && !TextUtils.isEmpty(thumbnailsMap.get(item.getImageId()))){
				path = thumbnailsMap.get(item.getImageId());
			}
			
			applicationBean.getImageLoader().displayImage("file://" + path, holder.icon,builder.build());  
			
			holder.name.setText(item.getBucketDisplayName());
			// String.format puts the count into the gallery_count resource string; a resource with
			// no placeholder is shown unchanged.
			holder.count.setText(String.format(gallery_count, item.getCount()));
			// Compared with ==, so an equal but different GalleryTypeInfo stays unchecked; a null
			// selection leaves every row unchecked.
			holder.check.setChecked(selectItem !=null && selectItem == item);
		}
		
		return convertView;
	}
	static class ViewHolder {
		ImageView icon;
		TextView name;
		TextView count;
		CheckBox check;
	}
}
