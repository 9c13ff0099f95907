/*
 * Binds a feed of RyDynamic posts to list rows, showing for each the owner's avatar and nickname,
 * text, location, one image or a nine-cell grid, the likers' nicknames, inline comments, a publish
 * time and a delete button. Taps on a row become EventBus events carrying the row position
 * (comment, reply, like, delete), or start the owner's dynamic screen or a photo viewer. The jid
 * set through setJid stands for the current user and is read on every bind for the like icon and
 * the delete button. addData skips posts whose id is already listed.
 */
package com.branoro.sns.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.branoro.adapter.MdBaseAdapter;
import com.branoro.bean.ConnectApplicationBean;
import com.branoro.bean.ConnectApplicationBean_;
import com.branoro.bean.RyXMPPBean;
import com.branoro.connect.R;
import com.branoro.helper.ConnectIntentBuilder;
import com.branoro.sns.activity.TargetDynamicActivity_;
import com.branoro.sns.event.ClickPraiseEvent;
import com.branoro.sns.event.CommentClickEvent;
import com.branoro.sns.event.DeleteDynamicEvent;
import com.branoro.sns.widget.NineGridlayout;
import com.branoro.sns.widget.TextViewSpannableString;
import com.lannonix.unicorn.tools.XMPPUtils;
import com.lannonix.unicorn.xmpp.interfaces.RyComment;
import com.lannonix.unicorn.xmpp.interfaces.RyDynamic;
import com.lannonix.unicorn.xmpp.interfaces.RyJidProperty;
import com.lannonix.unicorn.xmpp.interfaces.RyPraise;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

/**
 * Annotation processing generates CoworkerAdapter_, which fills the injected fields below and then
 * calls afterInject, so instances come from that subclass.
 */
@EBean
public class CoworkerAdapter extends MdBaseAdapter<RyDynamic> {

    /**
     * Used to inflate rows, resolve strings and start activities; set by the generated subclass.
     */
    @RootContext
    Context mContext;

    @Bean
    ConnectApplicationBean applicationBean;

    @Bean
    RyXMPPBean xmppBean;
    /**
     * Date label for posts not from today.
     */
    private SimpleDateFormat mDateFormat;
    /**
     * Clock label for posts from today.
     */
    private SimpleDateFormat mTimeFormat;
    /**
     * Resolves a jid to the nickname shown for owners, likers and comment authors.
     */
    private RyJidProperty property;
    /**
     * Current user's jid, set only through setJid; compared with likers' jids and the post owner.
     */
    private String jid;

    /**
     * Runs after the beans are injected, so xmppBean is available here. The formats must
     * exist before any getView call.
     */
    @AfterInject
    void afterInject() {
        // Fetched once and reused for every nickname lookup in getView.
        property = xmppBean.provideJidProperty();
        mDateFormat = new SimpleDateFormat("MM-dd");
        mTimeFormat = new SimpleDateFormat("HH:mm");
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A recycled row already holds its views in the tag, so findViewById runs only when a new
        // row is inflated.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.view_coworkers_list_item, null);
            holder = new ViewHolder();
            holder.avatar = (ImageView) convertView.findViewById(R.id.coworkers_avatar);
            holder.text = (TextView) convertView.findViewById(R.id.coworkers_text);
            holder.owner = (TextView) convertView.findViewById(R.id.coworkers_owner);
            holder.position = (TextView) convertView.findViewById(R.id.coworkers_position);
            holder.images_more = (NineGridlayout) convertView.findViewById(R.id.coworkers_images_more);
            holder.image_one = (ImageView) convertView.findViewById(R.id.coworkers_images_one);
            holder.praise = (TextView) convertView.findViewById(R.id.coworkers_praise);
            holder.time = (TextView) convertView.findViewById(R.id.coworkers_publish_time);
            holder.del_dynamic = (TextView) convertView.findViewById(R.id.coworkers_del_dynamic);
            holder.comments = (LinearLayout) convertView.findViewById(R.id.coworkers_comments_layout);
            holder.praise_image = (ImageView) convertView.findViewById(R.id.coworkers_praise_view);
            holder.reply_image = (ImageView) convertView.findViewById(R.id.coworkers_reply_view);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final RyDynamic dynamic = getItem(position);
        // With an empty owner, the avatar and nickname views are not updated at all.
        if (!TextUtils.isEmpty(dynamic.getOwner())) {
            applicationBean.loadHeadImage(holder.avatar, dynamic.getOwner(), true);
            holder.owner.setText(property.getNickName(dynamic.getOwner()));
        }

        // Each optional field sets visibility in both branches because the row may be recycled
        // from a post that had the field.
        if (TextUtils.isEmpty(dynamic.getText())) {
            holder.text.setVisibility(View.GONE);
        } else {
            holder.text.setVisibility(View.VISIBLE);
            holder.text.setText(dynamic.getText());
        }
        if (TextUtils.isEmpty(dynamic.getLocation())) {
            holder.position.setVisibility(View.GONE);
        } else {
            holder.position.setVisibility(View.VISIBLE);
            holder.position.setText(dynamic.getLocation());
        }
        // Exactly one picture uses the single image view, two or more go to the grid, and null or
        // empty hides both.
        List<String> pictures = dynamic.getPictures();
        if (null != pictures && !pictures.isEmpty()) {
            if (pictures.size() == 1) {
                holder.images_more.setVisibility(View.GONE);
                holder.image_one.setVisibility(View.VISIBLE);
                // Shows the downloading drawable as a placeholder while the URL loads.
                ConnectApplicationBean_.getInstance_(mContext).loadUrlImage(holder.image_one, pictures.get(0), R.drawable.chat_image_downloading);
            } else {
                holder.image_one.setVisibility(View.GONE);
                holder.images_more.setVisibility(View.VISIBLE);
                holder.images_more.setImagesData(pictures, applicationBean);
            }
        } else {
            holder.image_one.setVisibility(View.GONE);
            holder.images_more.setVisibility(View.GONE);
        }


        // 点赞
        final List<RyPraise> praises = dynamic.getPraises();
        // The icon and its accessibility text start in the not-liked state and switch to liked
        // only if a liker's jid equals the current user's jid.
        if (null != praises && praises.size() > 0) {
            holder.praise_image.setImageResource(R.drawable.ic_sns_inactive_good);
            holder.praise_image.setContentDescription(mContext.getString(R.string.like));
            holder.praise.setVisibility(View.VISIBLE);
            String nickNames = "";
            for (RyPraise praise : praises) {
                // Plain string equality is used here, while the delete check below uses
                // XMPPUtils.sameJid.
                if (praise.getJid().equals(jid)) {
                    holder.praise_image.setImageResource(R.drawable.ic_sns_activation_good);
                    holder.praise_image.setContentDescription(mContext.getString(R.string.unlike));
                }
                nickNames += property.getNickName(praise.getJid()) + ", ";
            }
            // Drops the trailing ", ": with likers named A and B the string is "A, B, " and the
            // label becomes "A, B".
            holder.praise.setText(nickNames.substring(0, nickNames.length() - 2));
        } else {
            holder.praise.setVisibility(View.GONE);
            holder.praise_image.setImageResource(R.drawable.ic_sns_inactive_good);
            holder.praise_image.setContentDescription(mContext.getString(R.string.like));
        }


        final List<RyComment> comments = dynamic.getComments();
        // Cleared before the null check so a recycled row never keeps comment views from another
        // post.
        holder.comments.removeAllViews();
        if (null != comments && comments.size() > 0) {
            holder.comments.setVisibility(View.VISIBLE);
            holder.comments.removeAllViews();
            for (final RyComment comment : comments) {
                // A new view is inflated for each comment on every bind; none are reused.
                TextViewSpannableString commentTextView = (TextViewSpannableString) LayoutInflater.from(mContext).inflate(R.layout.view_comment_text, null, false);
                final String userJid = comment.getFrom();
                // An empty author or target jid passes null as the name, and
                // TextViewSpannableString decides how to render it.
                String user = TextUtils.isEmpty(userJid) ? null : property.getNickName(userJid);
                String targetJid = comment.getTarget();
                String target = TextUtils.isEmpty(targetJid) ? null : property.getNickName(targetJid);
                commentTextView.updateUI(position, user, userJid, target, targetJid, comment.getText());
                commentTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping an existing comment sends its author's jid and comment id,
                        // whereas the reply icon below sends null for both.
                        EventBus.getDefault().post(new CommentClickEvent(position, userJid, dynamic.getDynamicId(),
                                comment.getCommentId()));
                    }
                });
                holder.comments.addView(commentTextView);
            }
        } else {
            holder.comments.setVisibility(View.GONE);
        }

        // Listeners are replaced on every bind, so each captures the current position and post
        // rather than those of the item the recycled row showed before.
        holder.reply_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new CommentClickEvent(position, null, dynamic.getDynamicId(), null));
            }
        });

        // Same year, month and day as today shows "HH:mm", otherwise "MM-dd". For example, with today
        // "03-14", a 09:05 post from that day shows "09:05", and one from the day before shows
        // "03-13".
        String time = mDateFormat.format(dynamic.getTimeStamp());
        // Both dates are formatted in the device's default time zone, so the day boundary is local
        // midnight.
        SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");
        if (dayFormat.format(new Date()).equals(dayFormat.format(dynamic.getTimeStamp()))) {
            holder.time.setText(mTimeFormat.format(dynamic.getTimeStamp()));
        } else {
            holder.time.setText(time);
        }

        holder.praise_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the position is sent; the receiver finds the post and decides between like
                // and unlike.
                EventBus.getDefault().post(new ClickPraiseEvent(position));
            }
        });

        // The button is visible only on the current user's own posts, though its listener is
        // attached on every row.
        if (XMPPUtils.sameJid(jid, dynamic.getOwner(), false)) {
            holder.del_dynamic.setVisibility(View.VISIBLE);
        } else {
            holder.del_dynamic.setVisibility(View.GONE);
        }
        holder.del_dynamic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new DeleteDynamicEvent(position));
            }
        });
        holder.owner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the owner's dynamic screen, keyed by the owner's jid.
                TargetDynamicActivity_.intent(mContext).jid(dynamic.getOwner()).start();
            }
        });
        holder.image_one.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the viewer on the first picture with the whole list; the cast throws
                // ClassCastException if getPictures returns a List that is not an ArrayList.
                mContext.startActivity(ConnectIntentBuilder.buildPhotoViewer(dynamic.getPictures().get(0), (ArrayList<String>) dynamic.getPictures()));
            }
        });
        holder.images_more.setOnChildImageClickListener(new NineGridlayout.OnChildImageClickListener() {
            @Override
            public void onClickChild(int index) {
                // index is the grid cell tapped and selects the picture the viewer starts on.
                mContext.startActivity(ConnectIntentBuilder.buildPhotoViewer(dynamic.getPictures().get(index), (ArrayList<String>) dynamic.getPictures()));
            }
        });
        return convertView;
    }

    /**
     * Deduplicates by dynamic id with a linear scan of mDatas, so adding a post that is already
     * present does nothing, and null is ignored.
     */
    @Override
    public void addData(RyDynamic data) {
        if (data != null) {
            boolean hasData = false;
            for (RyDynamic dynamic : mDatas) {
                if (dynamic.getDynamicId().equals(data.getDynamicId())) {
                    hasData = true;
                    break;
                }
            }
            if (!hasData) {
                mDatas.add(data);
            }
        }
    }

    /**
     * Stored as each row's tag so a recycled row skips the findViewById lookups.
     */
    class ViewHolder {
        ImageView avatar;
        TextView text;
        TextView owner;
        TextView position;
        NineGridlayout images_more;
        TextView praise;
        TextView time;
        LinearLayout comments;
        TextView del_dynamic;
        ImageView praise_image;
        ImageView reply_image;
        ImageView image_one;
    }

    public String getJid() {
        return jid;
    }

    /**
     * Read only at bind time, so rows already on screen keep their like and delete state until the
     * list redraws.
     */
    public void setJid(String jid) {
        this.jid = jid;
    }
}
