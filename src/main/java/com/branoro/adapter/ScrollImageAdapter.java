/*
 * Horizontal-list adapter that loads local images by file path and marks the ones in `selected`. A
 * tap on an image forwards its position to an optional `ItemClickListener`. `afterject` starts
 * both lists empty, so `getItemCount` works before `setImages` is called.
 */
package com.branoro.adapter;

import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.branoro.bean.ConnectApplicationBean;
import com.branoro.connect.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.SystemService;

@EBean
public class ScrollImageAdapter extends RecyclerView.Adapter<ScrollImageAdapter.ViewHolder>{

    @SystemService LayoutInflater inflater;
    @Bean ConnectApplicationBean applicationBean;

    /**
     * `images` holds file paths in display order; `selected` holds the paths that get the selected
     * marker. The setters replace the references rather than copying the lists.
     */
    private List<String> images,selected;

    public void setImages(List<String> images) {
        this.images = images;
    }

    public void setSelected(List<String> selected) {
        this.selected = selected;
    }

    /**
     * May be left null; taps are then ignored.
     */
    public void setItemClickListener(ItemClickListener listener) {
        this.listener = listener;
    }

    private ItemClickListener listener;

    @AfterInject
    void afterject(){
        images = new ArrayList<>();
        selected = new ArrayList<>();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.view_scroll_photo_item, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        viewHolder.imageView = (ImageView)view.findViewById(R.id.image_item);
        viewHolder.selected = (ImageView)view.findViewById(R.id.select_item);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // Options are rebuilt on every bind: memory cache only, exact scaling, and RGB_565, which
        // uses 2 bytes per pixel instead of 4 for ARGB_8888.
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.showImageOnLoading(R.drawable.chat_image_downloading);
        builder.showImageForEmptyUri(R.drawable.chat_image_download_failed);
        builder.showImageOnFail(R.drawable.chat_image_download_failed);
        builder.cacheInMemory(true);
        builder.cacheOnDisk(false);
        builder.imageScaleType(ImageScaleType.EXACTLY);
        builder.bitmapConfig(Bitmap.Config.RGB_565);

        applicationBean.getImageLoader().displayImage("file://" + images.get(position), holder.imageView, builder.build());

        // The position is captured when the row is bound, so the listener gets the index the row
        // had at that moment.
        holder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null){
                    listener.onItemClickListener(view, position);
                }
            }
        });

        // Membership is decided by `List.contains`, so a path counts as selected only when it
        // equals an entry in `selected`.
        if (selected.contains(images.get(position))){
            holder.selected.setImageResource(R.drawable.ic_chat_select);
        }else{
            holder.selected.setImageResource(R.drawable.ic_chat_unselect);
        }
    }

    @Override
    public int getItemCount() {
        return images.size();
    }

    /**
     * `onCreateViewHolder` fills both image fields after construction.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        ImageView imageView;
        ImageView selected;

        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    public interface ItemClickListener{
        void onItemClickListener(View view,int position);
    }
}
