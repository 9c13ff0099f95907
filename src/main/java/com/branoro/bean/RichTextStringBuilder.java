/*
 * Builds the styled text of a chat bubble and the plain summary line of a session.
 * getSpannableString walks the message's rich-text elements in order and hands each kind to an
 * append method, which adds its text and a TapSpan. It then may lay one more span over the whole
 * text, for a call record, an envelope or a share. Images are kept in the shared images map: a
 * missing one is shown as a placeholder and fetched once through load, and on success the caller's
 * callback asks the list to rebuild, which then draws the cached bitmap. clearCache empties both
 * image sets, and jidProperty is set only after injection.
 */
package com.branoro.bean;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.PowerManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.TextView;

import com.branoro.ConnectApplication;
import com.branoro.activity.FileSessionActivity_;
import com.branoro.cloud.android.IntentBean;
import com.branoro.common.util.FileIntent;
import com.branoro.common.util.FileUtil;
import com.branoro.core.R;
import com.branoro.helper.ConnectIntentBuilder;
import com.branoro.helper.IntentBuilder;
import com.branoro.luckymoney.activity.ShowActivity_;
import com.branoro.luckymoney.activity.UnPackActivity_;
import com.branoro.luckymoney.model.LMType;
import com.branoro.model.ShareInfo;
import com.lannonix.unicorn.tools.XMPPUtils;
import com.lannonix.unicorn.xmpp.interfaces.RyJidProperty;
import com.lannonix.unicorn.xmpp.interfaces.RyMessage;
import com.lannonix.unicorn.xmpp.interfaces.RyRooyeeRichText;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.SystemService;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Turns a message's rich text into the text of a chat bubble: text, @reminders, images (loaded
 * in the background, then the list redraws), voice and video, files, locations and links, each
 * opening or playing on a tap; and into the one-line summary of the session list.
 */
@EBean(scope = EBean.Scope.Singleton)
public class RichTextStringBuilder extends BaseBean {

    /**
     * How a bubble asks its list to redraw.
     */
    public interface UpdateCallback {
        void updateTextView();

        void updateRemindMessage();

        void notifyDataUpdate();

        void setViewTag(String tag);

        View getProgressBarView();
    }

    /** Longest side of an image in a bubble, in dp. */
    private static final int IMAGE_SIZE_DP = 120;

    private static final int LINK_COLOR = Color.parseColor("#1E90FF");

    @RootContext
    Context context;

    @SystemService
    PowerManager powerManager;

    @App
    ConnectApplication application;

    @Bean
    CallBean callBean;

    @Bean
    ConnectApplicationBean applicationBean;

    @Bean
    RooyeeAudioPlayer audioPlayer;

    @Bean
    RyXMPPBean xmppBean;

    @Bean
    IntentBean intentBean;

    @Bean
    RyConfigBean configBean;

    /**
     * Set in afterInject; getSpannableString reads it for call records and getReceiptText for
     * nicknames, so neither may run before injection ends.
     */
    private RyJidProperty jidProperty;

    /** Images loaded for bubbles, by URI. */
    private final Map<String, Bitmap> images = Collections.synchronizedMap(new HashMap<String, Bitmap>());

    /** Images being loaded, by URI. */
    private final Set<String> loading = Collections.synchronizedSet(new HashSet<String>());

    @AfterInject
    @Override
    protected void afterInject() {
        super.afterInject();
        jidProperty = xmppBean.provideJidProperty();
    }

    /**
     * Forgets the loaded images (when a list drops its items).
     */
    public void clearCache() {
        // Clearing loading as well lets an image whose load is still running be requested again by
        // the next bind.
        images.clear();
        loading.clear();
    }

    /**
     * Same as the full overload with no extras, so no action span is ever added.
     */
    public CharSequence getSpannableString(int position, TextView textView, RyRooyeeRichText richText,
                                           String jid, boolean isSent, UpdateCallback callback) {
        return getSpannableString(position, textView, null, richText, jid, isSent, callback);
    }

    /**
     * The bubble text of a message; extras (actionType) mark red envelopes (2), cloud shares (3),
     * red-packet receipts (4) and call records (7), each opening on a tap.
     */
    public CharSequence getSpannableString(int position, TextView textView, Map<String, String> extras,
                                           RyRooyeeRichText richText, final String jid, boolean isSent,
                                           UpdateCallback callback) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        // actionType is non-null only when extras is, which the later branches rely on.
        String actionType = extras != null ? extras.get("actionType") : null;
        // A receipt ignores richText entirely: its whole text is the receipt sentence, tappable as
        // one span.
        if ("4".equals(actionType)) {
            builder.append(getReceiptText(extras));
            setActionSpan(builder, extras, jid);
            return builder;
        }
        // Without rich text the bubble is empty, and no call or action span is added.
        if (richText == null) {
            return builder;
        }
        // Elements are appended in message order; an element of any other type adds nothing.
        for (RyRooyeeRichText.RyRichElement element : richText.getElements()) {
            if (element instanceof RyRooyeeRichText.RyRichText) {
                builder.append(((RyRooyeeRichText.RyRichText) element).getText());
            } else if (element instanceof RyRooyeeRichText.RyRichRemind) {
                appendColored(builder, ((RyRooyeeRichText.RyRichRemind) element).getText());
            } else if (element instanceof RyRooyeeRichText.RyRichImage) {
                appendImage(builder, jid, (RyRooyeeRichText.RyRichImage) element, callback);
            } else if (element instanceof RyRooyeeRichText.RyRichVideo) {
                appendVideo(builder, (RyRooyeeRichText.RyRichVideo) element);
            } else if (element instanceof RyRooyeeRichText.RyRichAudio) {
                appendAudio(builder, position, (RyRooyeeRichText.RyRichAudio) element, callback);
            } else if (element instanceof RyRooyeeRichText.RyRichFile) {
                appendFile(builder, jid, isSent, (RyRooyeeRichText.RyRichFile) element, callback);
            } else if (element instanceof RyRooyeeRichText.RyRichLocationElement) {
                appendLocation(builder, (RyRooyeeRichText.RyRichLocationElement) element);
            } else if (element instanceof RyRooyeeRichText.RyRichUrl) {
                appendUrl(builder, (RyRooyeeRichText.RyRichUrl) element);
            }
        }
        // Only a chat with a contact calls back; in a group chat a call record is plain text.
        if ("7".equals(actionType) && jidProperty.getType(jid) == RyJidProperty.Type.contact) {
            // A call record calls the peer back on a tap.
            builder.setSpan(new TapSpan() {
                @Override
                void onTap() {
                    callBean.Call(jid);
                }
            }, 0, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // An upload notice (actionType 3 with no link) is no share.
        if ("2".equals(actionType) || ("3".equals(actionType) && !TextUtils.isEmpty(extras.get(ShareInfo.ExtraMapKeyName.URL)))) {
            // Reached only when actionType came from extras, so extras is non-null here; the span
            // covers the whole text, laid over the spans of its elements.
            setActionSpan(builder, extras, jid);
        }
        return builder;
    }

    /**
     * A tap, but not the one that ends a long press (the list tags the view "hasClick" then).
     */
    private abstract static class TapSpan extends ClickableSpan {
        @Override
        public void onClick(View widget) {
            // Clearing the tag makes only the next tap after a long press be swallowed, not every
            // later tap.
            if ("hasClick".equals(widget.getTag())) {
                widget.setTag(null);
            } else {
                onTap();
            }
        }

        abstract void onTap();
    }

    /**
     * An envelope (2) opens as the automatic opening opens it, a receipt (4) shows its envelope's
     * detail, a cloud share (3) its share info; jid is the chat's.
     */
    private void setActionSpan(SpannableStringBuilder builder, final Map<String, String> extras, final String jid) {
        // One span over everything built so far, so a tap anywhere in the bubble runs the action.
        builder.setSpan(new TapSpan() {
            @Override
            void onTap() {
                // The type is read again from the same map at tap time; anything other than 2 or 4
                // opens the cloud share, so this span must only be set for types 2, 3 and 4.
                String actionType = extras.get("actionType");
                if ("2".equals(actionType)) {
                    // rid, type and sendRecordId arrive as strings in extras and are parsed here;
                    // the chat's jid goes as fromJid, the envelope's own "jid" extra as jid.
                    UnPackActivity_.intent(context).flags(Intent.FLAG_ACTIVITY_NEW_TASK).fromJid(jid).jid(extras.get("jid"))
                            .rid(Integer.valueOf(extras.get("rid"))).type(LMType.getLmType(Integer.valueOf(extras.get("type"))))
                            .message(extras.get("message")).sendRecordId(Integer.valueOf(extras.get("sendRecordId"))).start();
                } else if ("4".equals(actionType)) {
                    ShowActivity_.intent(context).flags(Intent.FLAG_ACTIVITY_NEW_TASK).rid(Integer.valueOf(extras.get("rid"))).start();
                } else {
                    start(IntentBuilder.buildCloudShareInfo(extras.get(ShareInfo.ExtraMapKeyName.URL),
                            extras.get(ShareInfo.ExtraMapKeyName.SEND_JID)));
                }
            }
        }, 0, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Who took whose envelope, as the sender and the taker of a receipt see it (RyXMPPBean's filter
     * drops every receipt whose user is neither, so one this user did not send is one he took).
     */
    private String getReceiptText(Map<String, String> extras) {
        String me = application.getJid();
        String you = context.getString(R.string.lm_receipt_you);
        // When this user is not the sender, he is the taker, so the sentence names him as "you"
        // and the sender by nickname.
        if (!XMPPUtils.sameJid(me, extras.get("sendJid"), false)) {
            return context.getString(R.string.lm_receipt, you, jidProperty.getNickName(extras.get("sendJid")));
        }
        // The sender sees either himself or the taker's nickname as the taker.
        String taker = XMPPUtils.sameJid(me, extras.get("receivedJid"), false)
                ? you : jidProperty.getNickName(extras.get("receivedJid"));
        return context.getString(R.string.lm_receipt_yours, taker);
    }

    private void appendColored(SpannableStringBuilder builder, String text) {
        // Only colour is set here, so a reminder has no tap action of its own.
        int start = builder.length();
        builder.append(text);
        builder.setSpan(new ForegroundColorSpan(LINK_COLOR), start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    private void appendClickable(SpannableStringBuilder builder, String text, ClickableSpan span) {
        int start = builder.length();
        builder.append(text);
        builder.setSpan(span, start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    private void appendImage(SpannableStringBuilder builder, final String jid,
                             RyRooyeeRichText.RyRichImage image, final UpdateCallback callback) {
        // The URI string is both the cache key and what the photo viewer opens.
        final String uri = image.getUri().toString();
        ClickableSpan click = new TapSpan() {
            @Override
            void onTap() {
                start(ConnectIntentBuilder.buildPhotoViewer(jid, uri));
            }
        };
        Bitmap bitmap = images.get(uri);
        // A placeholder keeps the bubble tappable while the image loads; load ignores a URI
        // already loading, so rebinding the same row starts no second request.
        if (bitmap == null) {
            appendClickable(builder, "[" + context.getString(R.string.image) + "]", click);
            load(uri, callback);
            return;
        }
        int start = builder.length();
        // The object replacement character is the one character the ImageSpan draws over; the tap
        // span sits on that same character.
        builder.append("\uFFFC");
        builder.setSpan(new ImageSpan(context, bitmap), start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(click, start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    private void load(final String uri, final UpdateCallback callback) {
        // add returns false when the URI is already loading, so a second caller returns here and
        // its callback is never told; it gets the image when the list redraws for the first.
        if (!loading.add(uri)) {
            return;
        }
        // Converts the dp size to pixels; at density 2.0 it is 240 by 240.
        int size = (int) (IMAGE_SIZE_DP * context.getResources().getDisplayMetrics().density);
        applicationBean.getImageLoader().loadImage(uri, new ImageSize(size, size), new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                // Removing the URI on failure or cancel lets a later bind try again.
                loading.remove(uri);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                loading.remove(uri);
                // A null bitmap is not cached, so the placeholder stays until a later bind loads
                // again.
                if (loadedImage != null) {
                    images.put(uri, loadedImage);
                    // Only the callback of the first request is told; redrawing rebuilds the text,
                    // and appendImage now finds the bitmap.
                    callback.notifyDataUpdate();
                }
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                loading.remove(uri);
            }
        });
    }

    private void appendAudio(SpannableStringBuilder builder, final int position,
                             RyRooyeeRichText.RyRichAudio audio, final UpdateCallback callback) {
        final String uri = audio.getUri().toString();
        // The play mark is shown only when the player is on this URI at this list position, so the
        // same voice message in two rows marks only one.
        boolean playing = audioPlayer.isCurrentUri(uri, position) && audioPlayer.isPlaying();
        // Length is divided by 1000 and floored at 1: 2500 shows 2'', 400 shows 1'' rather than
        // 0''.
        String text = "[" + context.getString(R.string.voice) + "] " + Math.max(1, audio.getLength() / 1000) + "''"
                + (playing ? " \u25B6" : "");
        appendClickable(builder, text, new TapSpan() {
            @Override
            void onTap() {
                // State is checked again at tap time, since playback may have changed since the
                // text was built.
                if (audioPlayer.isCurrentUri(uri, position) && audioPlayer.isPlaying()) {
                    audioPlayer.stop();
                } else {
                    audioPlayer.play(uri, position);
                }
                // Redrawing rebuilds the text so the play mark follows the new state.
                callback.notifyDataUpdate();
            }
        });
    }

    private void appendVideo(SpannableStringBuilder builder, final RyRooyeeRichText.RyRichVideo video) {
        appendClickable(builder, "[" + context.getString(R.string.chat_activity_video) + "]", new TapSpan() {
            @Override
            void onTap() {
                // The tap looks for the video under its service and hash each time.
                String path = xmppBean.provideChat().getMediaLocalFile(video.getUri().getService(),
                        video.getUri().getHash());
                // Without a local file the tap does nothing.
                if (!TextUtils.isEmpty(path) && FileUtil.isExist(path)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(new File(path)), video.getMimetype());
                    start(intent);
                }
            }
        });
    }

    private void appendFile(SpannableStringBuilder builder, final String jid, final boolean isSent,
                            final RyRooyeeRichText.RyRichFile file, UpdateCallback callback) {
        // The view is tagged with the file's session while the text is built, before any tap.
        callback.setViewTag(file.getSession());
        String text = "[" + context.getString(R.string.file) + "] " + file.getFileName()
                + " (" + FileUtil.convertFileSize(file.getSize()) + ")";
        appendClickable(builder, text, new TapSpan() {
            @Override
            void onTap() {
                // An existing local file opens directly with a MIME type taken from the file;
                // otherwise the transfer screen gets the session, source and size.
                String local = xmppBean.provideFileSessionManager().getSessionLocalFile(file.getSession());
                if (!TextUtils.isEmpty(local) && FileUtil.isExist(local)) {
                    File localFile = new File(local);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(localFile), FileIntent.getMIMEType(localFile));
                    start(intent);
                } else {
                    FileSessionActivity_.intent(context).flags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            .session(file.getSession()).fileName(file.getFileName()).jid(jid)
                            .mimeType(file.getMime()).uri(file.getSrc()).fileSize(file.getSize())
                            .isSent(isSent).start();
                }
            }
        });
    }

    private void appendLocation(SpannableStringBuilder builder, final RyRooyeeRichText.RyRichLocationElement location) {
        // A space is prefixed only when there is a description, so an empty one leaves just
        // "[position]".
        String description = TextUtils.isEmpty(location.getDescription()) ? "" : " " + location.getDescription();
        appendClickable(builder, "[" + context.getString(R.string.position) + "]" + description, new TapSpan() {
            @Override
            void onTap() {
                start(ConnectIntentBuilder.buildNavigation(location.getLat(), location.getLon()));
            }
        });
    }

    private void appendUrl(SpannableStringBuilder builder, final RyRooyeeRichText.RyRichUrl url) {
        // A link with no title shows its URL, and the same text becomes the web page's title.
        final String title = TextUtils.isEmpty(url.getTitle()) ? url.getUrl() : url.getTitle();
        appendClickable(builder, title, new TapSpan() {
            @Override
            void onTap() {
                start(ConnectIntentBuilder.buildModuleWebUrl(title, url.getUrl()));
            }
        });
    }

    private void start(Intent intent) {
        // The bean's context may not be an activity, and starting an activity from such a context
        // needs a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (android.content.ActivityNotFoundException e) {
            // With no app to handle the intent, the exception message is shown as a toast instead
            // of crashing.
            applicationBean.showToast(e.getMessage());
        }
    }

    /**
     * One-line summary of a message: its text, with a [kind] mark for each other element.
     */
    public CharSequence getMideaSimpleSpannableString(RyMessage message) {
        RyRooyeeRichText richText = message.getRichText();
        // A message with no rich text falls back to its plain body.
        if (richText == null) {
            return message.getBody();
        }
        StringBuilder sb = new StringBuilder();
        for (RyRooyeeRichText.RyRichElement element : richText.getElements()) {
            if (element instanceof RyRooyeeRichText.RyRichText) {
                sb.append(((RyRooyeeRichText.RyRichText) element).getText());
            } else if (element instanceof RyRooyeeRichText.RyRichRemind) {
                sb.append(((RyRooyeeRichText.RyRichRemind) element).getText());
            } else if (element instanceof RyRooyeeRichText.RyRichImage) {
                sb.append('[').append(context.getString(R.string.image)).append(']');
            } else if (element instanceof RyRooyeeRichText.RyRichVideo) {
                sb.append('[').append(context.getString(R.string.chat_activity_video)).append(']');
            } else if (element instanceof RyRooyeeRichText.RyRichAudio) {
                sb.append('[').append(context.getString(R.string.voice)).append(']');
            } else if (element instanceof RyRooyeeRichText.RyRichFile) {
                sb.append('[').append(context.getString(R.string.file)).append(']');
            } else if (element instanceof RyRooyeeRichText.RyRichLocationElement) {
                sb.append('[').append(context.getString(R.string.position)).append(']');
            } else if (element instanceof RyRooyeeRichText.RyRichUrl) {
                RyRooyeeRichText.RyRichUrl url = (RyRooyeeRichText.RyRichUrl) element;
                // Links are summarised by the same title-or-URL rule as appendUrl.
                sb.append(TextUtils.isEmpty(url.getTitle()) ? url.getUrl() : url.getTitle());
            }
        }
        return sb.toString();
    }

    /**
     * The summary after the sender's name, as group sessions show it.
     */
    public CharSequence getMideaSimpleSpannableString(String nickName, RyMessage message) {
        // With a null nickName the prefix reads "null: ".
        return nickName + ": " + getMideaSimpleSpannableString(message);
    }
}
