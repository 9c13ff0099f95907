/*
 * Shows chat messages found by a search, each with the sender's nickname, a relative time and the
 * message text. Rich-text messages are rendered through RichTextStringBuilder, and plain ones show
 * their body. When a highlight string is set and the body contains it, the body is shown with the
 * first occurrence in red, and this replaces the rich rendering. ViewDrawableCallback lets the
 * string builder refresh the list or redraw one text view when content changes later, and
 * clearData also clears the builder's cache.
 */
package com.branoro.adapter;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.branoro.ConnectApplication;
import com.branoro.bean.ConnectApplicationBean;
import com.branoro.bean.RichTextStringBuilder;
import com.branoro.bean.RyXMPPBean;
import com.branoro.connect.R;
import com.rockerhieu.emojicon.EmojiconTextView;
import com.lannonix.unicorn.tools.XMPPUtils;
import com.lannonix.unicorn.xmpp.interfaces.RyJidProperty;
import com.lannonix.unicorn.xmpp.interfaces.RyMessage;
import com.lannonix.unicorn.xmpp.interfaces.RyRooyeeRichText;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.SystemService;

@EBean
public class ChatHistorySearchAdapter extends MdBaseAdapter<RyMessage> {
	
	@RootContext
	Context context;
	@SystemService
	LayoutInflater inflater;
	@App
	ConnectApplication application;
	@Bean
	ConnectApplicationBean applicationBean;
	@Bean
	RyXMPPBean xmppBean;
	@Bean
	RichTextStringBuilder stringBuilder;

    /**
     * Holds the search text to mark; null or empty turns highlighting off.
     */
    private String highlightStr;
    
    public void setHighlightStr(String highlightStr) {
        this.highlightStr = highlightStr;
    }

	RyJidProperty property;

	@AfterInject
	void afterInject() {
		// getView uses property for nicknames, so it must be set before the first row is bound.
		property = xmppBean.provideJidProperty();
	}

	static class ViewHolder {
		EmojiconTextView messageView;
		TextView nameTv;
		TextView timeTv;
	}

	@SuppressWarnings("unchecked")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if(convertView == null){
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.search_message_result_item,null);
			holder.messageView = (EmojiconTextView)convertView.findViewById(R.id.message_emoji);
			holder.nameTv = (TextView)convertView.findViewById(com.telbevo.sdk.R.id.tv_title);
			holder.timeTv = (TextView)convertView.findViewById(R.id.tv_time);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}

		RyMessage message = getItem(position);
		if(message != null){
			// Strips the resource part from the sender JID, so the string builder gets the bare
			// address.
			String jid = XMPPUtils.parseBareAddress(message.getJid());
			RyRooyeeRichText rooyeeRichText = message.getRichText();
			if (rooyeeRichText == null) {
				holder.messageView.setText(message.getBody());
			} else {
				// The callback is tied to this row's text view, so later updates redraw the view
				// that asked for them.
				CharSequence spannableString = stringBuilder.getSpannableString(position, holder.messageView, rooyeeRichText, jid, message.isSent(),
						new ViewDrawableCallback( holder.messageView));
				holder.messageView.setText(spannableString);
			}
		      if (!TextUtils.isEmpty(highlightStr)) {
		            String messageStr = message.getBody();

		            if (messageStr != null && messageStr.contains(highlightStr)) {
		                // Example: for the body "see you soon" and the highlight "you", flagIndex
		                // is 4 and flagLength is 3, giving "see " plus a red "you" plus " soon".
		                // Each part is HTML-escaped so that markup characters in the body show
		                // literally instead of being parsed by Html.fromHtml.
		                int flagIndex = messageStr.indexOf(highlightStr);
		                int flagLength = highlightStr.length();
		                // Show the first match of the search text in red
		                String text = TextUtils.htmlEncode(messageStr.substring(0, flagIndex)) + "<font color=#FF0000>" + 
		                TextUtils.htmlEncode(messageStr.substring(flagIndex, flagIndex + flagLength)) + "</font>" + 
		                TextUtils.htmlEncode(messageStr.substring(flagIndex + flagLength, messageStr.length()));
		                Spanned spanned = Html.fromHtml(text);
		                holder.messageView.setText(spanned);
		            }
				}

			// The stamp is shown relative to now, as in "5 minutes ago".
			holder.timeTv.setText(DateUtils.getRelativeTimeSpanString(context,message.getStamp().getTime(), false));

			// The nickname is looked up with the full JID, not the bare address used above.
			holder.nameTv.setText(property.getNickName(message.getJid()));
		}
		return convertView;
	}

	@Override
	public void clearData() {
		super.clearData();
		// The builder's cache is cleared along with the items, so both are emptied in one call.
		stringBuilder.clearCache();
	}
	/**
	 * Connects the string builder back to this adapter: notifyDataUpdate refreshes the whole list
	 * and updateTextView redraws only the row's text view. The other callbacks do nothing, and
	 * getProgressBarView returns null because these rows have no progress bar.
	 */
	class ViewDrawableCallback implements RichTextStringBuilder.UpdateCallback {
		private View view;

	    ViewDrawableCallback(View view) {
			this.view = view;
		}

		@Override
		public void notifyDataUpdate() {
			notifyDataSetChanged();
		}
		@Override
		public void updateTextView() {
			view.invalidate();
		}

        @Override
        public void updateRemindMessage() {
            
        }

        @Override
        public View getProgressBarView() {
            return null;
        }

        @Override
        public void setViewTag(String path) {
           
            
        }
	}
}
