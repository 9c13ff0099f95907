/*
 * Feeds a sticky-header list of discussion members. Each row shows a member's head image, nickname
 * and department, all looked up by the member's bare JID. Rows are grouped under headers keyed by
 * the first character of the member's sort letters. The JID property source is taken from the XMPP
 * bean after injection and is read on every bind. Section lookups map an index letter to the first
 * row that carries it, and return -1 when no row matches.
 */
package com.branoro.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.branoro.ConnectApplication;
import com.branoro.bean.ConnectApplicationBean;
import com.branoro.bean.RyXMPPBean;
import com.branoro.connect.R;
import com.branoro.tool.ConnectUtil;
import com.branoro.widget.sidebar.DiscussionMemberSortModel;
import com.branoro.widget.sidebar.SortModel;
import com.lannonix.unicorn.tools.XMPPUtils;
import com.lannonix.unicorn.xmpp.interfaces.RyJidProperty;

import java.util.List;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.SystemService;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

@EBean
public class DiscussionMemberAdapter extends MdBaseAdapter<DiscussionMemberSortModel> implements StickyListHeadersAdapter, SectionIndexer {
    @App
    ConnectApplication application;
    @SystemService
    LayoutInflater inflater;
    @Bean
    RyXMPPBean xmppBean;
    @Bean
    ConnectApplicationBean applicationBean;
    @RootContext
    Context context;
    /**
     * Set only in afterInject, and getView dereferences it, so the adapter must be injected before
     * any row is bound.
     */
    RyJidProperty property;
    private boolean isShowCheckBox;
    /**
     * Stored and returned as given; nothing else in this class reads it.
     */
    private List<String> jids;

    @AfterInject
    void afterInject() {
        property = xmppBean.provideJidProperty();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // The holder is created once per inflated row and kept in the tag, so recycled rows
            // skip the findViewById lookups.
            convertView = inflater.inflate(R.layout.view_contact_chooser_list_item, null);
            holder = new ViewHolder();
            holder.name_tv = (TextView) convertView.findViewById(com.branoro.core.R.id.name_tv);
            holder.subtitle_tv = (TextView) convertView.findViewById(R.id.subtitle_tv);
            holder.icon_iv = (ImageView) convertView.findViewById(R.id.icon_iv);
            holder.checkbox = (CheckBox) convertView.findViewById(com.branoro.core.R.id.checkbox);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        DiscussionMemberSortModel item = getItem(position);
        if (item != null) {
            // The resource part is stripped so the image, nickname and position lookups all use
            // the same bare address.
            String jid = XMPPUtils.parseBareAddress(item.getJid());
            applicationBean.loadHeadImage(holder.icon_iv, jid, true);
            holder.name_tv.setText(property.getNickName(jid));
            holder.subtitle_tv.setText(ConnectUtil.getDepartment(property.getPosition(jid)));
            // Set on every bind, because a recycled row may still carry the visibility from an
            // earlier mode.
            holder.checkbox.setVisibility(isShowCheckBox ? View.VISIBLE : View.GONE);
        }
        return convertView;
    }

    @Override
    public int getSectionForPosition(int position) {
        return position;
    }

    @Override
    public int getPositionForSection(int section) {
        // Example: with letters [A, A, B], section 1 gives "A", so the loop returns 0, the first
        // row with that letter, not 1.
        String[] sectionLetters = getSectionLetters();
        // A section outside the letter array, or a count that differs from the data size, yields
        // -1 without searching.
        if (getCount() == sectionLetters.length && section >= 0 && section < sectionLetters.length) {
            for (int i = 0; i < getCount(); i++) {
                DiscussionMemberSortModel item = getItem(i);
                if (item.getSortModel().getLetters().equals(sectionLetters[section])) {
                    return i;
                }
            }
            return -1;
        }
        return -1;
    }
    
    /**
     * Overload for an index letter: "#" always jumps to the top, and any other letter jumps to its
     * first row, or -1 if no row has it.
     */
    public int getPositionForSection(String selectLetter) {
        if (!"#".equals(selectLetter)) {
            for (int i = 0; i < getCount(); i++) {
                DiscussionMemberSortModel item = getItem(i);
                if (item.getSortModel().getLetters().equals(selectLetter)) {
                    return i;
                }
            }
            return -1;
        } else {
            return 0;
        }
    }

    private String[] getSectionLetters() {
        // Holds one entry per item with duplicates kept, so the array is as long as the data list.
        String[] letters = new String[getDatas().size()];
        for (int i = 0; i < getDatas().size(); i++) {
            DiscussionMemberSortModel item = getItem(i);
            letters[i] = item.getSortModel().getLetters();
        }
        return letters;

    }

    @Override
    public Object[] getSections() {
        return getSectionLetters();
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder holder;
        if (convertView == null) {
            holder = new HeaderViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.view_group_member_list_item_header, parent, false);
            holder.index = (TextView) convertView.findViewById(R.id.index);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }
        DiscussionMemberSortModel item = getItem(position);
        SortModel header = item.getSortModel();
        // Rows without a sort model fall under the "#" header.
        if (header != null) {
            holder.index.setText(header.getLetters());
        } else {
            holder.index.setText("#");
        }
        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        SortModel header = getItem(position).getSortModel();
        // The header id is the first char widened to long, so adjacent rows whose letters start
        // alike share one header. For example, "B" gives 66 and a missing sort model gives '#',
        // which is 35.
        return header != null ? header.getLetters().charAt(0) : '#';
    }
    
	public boolean isShowCheckBox() {
		return isShowCheckBox;
	}

	public void setShowCheckBox(boolean isShowCheckBox) {
		this.isShowCheckBox = isShowCheckBox;
	}

    public List<String> getJids() {
        return jids;
    }

    public void setJids(List<String> jids) {
        this.jids = jids;
    }

    /**
     * Caches the row's child views; in this class the checkbox is only shown or hidden, never
     * checked.
     */
    static class ViewHolder {
        TextView name_tv;
        TextView subtitle_tv;
        ImageView icon_iv;
        CheckBox checkbox;
    }

    static class HeaderViewHolder {
        TextView index;
    }
}
