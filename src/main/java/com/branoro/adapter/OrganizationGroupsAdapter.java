/*
 * Shows the child nodes of one organization level as a list in which group nodes get a row with a
 * name and a checkbox, and user nodes get a bare empty view. Checked group ids live in the
 * caller's gids list, which the checkbox handler edits in place. The parentGroupIds list records
 * the parents of checked groups so that a parent's own checkbox is hidden. Taps on the name or the
 * checkbox go to the OnClickRightOrLeft listener with a flag telling which one was hit. After
 * injection the adapter registers on the default EventBus, and a group-deleted event drops that
 * group and one entry for its parent from the selection.
 */
package com.branoro.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.branoro.ConnectApplication;
import com.branoro.bean.ConnectApplicationBean;
import com.branoro.bean.RyXMPPBean;
import com.branoro.connect.R;
import com.branoro.event.ConnectEvent;
import com.lannonix.unicorn.xmpp.interfaces.RyJidProperty;
import com.lannonix.unicorn.xmpp.interfaces.RyOrganizationNode;
import com.lannonix.unicorn.xmpp.interfaces.RyVCardManager;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.SystemService;

/**
 * 组织机构列表  adapter
 */
@EBean
public class OrganizationGroupsAdapter extends MdBaseAdapter<RyOrganizationNode> {
    @RootContext
    Context context;
    @App
    ConnectApplication application;
    @SystemService
    LayoutInflater inflater;
    @Bean
    RyXMPPBean xmppBean;
    @Bean
    ConnectApplicationBean applicationBean;
    /**
     * Row kinds returned by getItemViewType; getViewTypeCount returns 2 to match them, since the
     * list recycles a view only within the same kind.
     */
    private static final int TYPE_GROUP = 0;//组
    private static final int TYPE_USER = 1;//人


    // 当前组织机构下的用户
    private List<String> jids;
    // 当前组织机构下的部门
    private List<String> gids;
    /**
     * Holds one entry per checked child, so an id can appear more than once; e.g. checking two
     * sibling groups under P adds P twice, and P's checkbox stays hidden until both are unchecked,
     * because each uncheck removes only one entry.
     */
    private List<String> parentGroupIds; //父GID


    private OnClickRightOrLeft mOnClickRightOrLeft;
    private View.OnClickListener clickListener;
    private RyVCardManager vCardManager;
    private RyJidProperty property;

    /**
     * Runs once the annotated fields are set, so xmppBean is usable here; registering on EventBus
     * starts delivery to onEventMainThread.
     */
    @AfterInject
    void afterInject() {
        parentGroupIds = new ArrayList<>();
        property = xmppBean.provideJidProperty();
        vCardManager = xmppBean.provideVCardManager();
        EventBus.getDefault().register(this);
    }

    public void setmOnClickRightOrLeft(OnClickRightOrLeft mOnClickRightOrLeft) {
        this.mOnClickRightOrLeft = mOnClickRightOrLeft;
    }

    @Override
    public int getItemViewType(int position) {
        // Only user nodes get TYPE_USER; group and any other node type fall to TYPE_GROUP.
        RyOrganizationNode.NodeType entity = getItem(position).getType();
        if (entity == RyOrganizationNode.NodeType.user) {
            //类型为用户
            return TYPE_USER;
        } else {
            //类型为部门或群组
            return TYPE_GROUP;
        }
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int itemViewType = getItemViewType(position);
        ViewHolder vh;
        // A row is inflated only when no recycled view is given; the holder is kept in the tag so
        // recycled rows skip findViewById.
        if (convertView == null) {
            vh = new ViewHolder();
            switch (itemViewType) {
                case TYPE_GROUP:
                    convertView = inflater.inflate(R.layout.view_organization_groups_item, null);
                    vh.name_tv = (TextView) convertView.findViewById(com.branoro.core.R.id.name_tv);
                    vh.checkbox = (CheckBox) convertView.findViewById(com.branoro.core.R.id.checkbox);
                    break;
                case TYPE_USER:
                    // User rows are an empty View whose holder has no widgets, so the binding
                    // below touches vh only for group rows.
                    convertView = new View(context);
                    break;
            }
            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }
        final RyOrganizationNode info = getItem(position);

        if (info != null) {
            if (info.getType() == RyOrganizationNode.NodeType.group) {
                switch (itemViewType) {
                    case TYPE_USER:
                        break;
                    case TYPE_GROUP:
                        // A root group has no parent, so the parent id stays empty and the
                        // checkbox handler then leaves parentGroupIds unchanged.
                        String parentId = "";
                        if (info.getParent() != null) {
                            parentId = info.getParent().getGroupId();
                        }

                        // Final copies let the anonymous listeners below capture this row's ids.
                        final String finalParentId = parentId;
                        final String groupId = info.getGroupId();
                        vh.name_tv.setText(info.getName());
                        // A tap on the name reports false as the checkbox flag.
                        vh.name_tv.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (mOnClickRightOrLeft != null) {
                                    mOnClickRightOrLeft.onClick(info, v, false);
                                }
                            }
                        });
                        // A group that is the parent of a checked group shows no checkbox, so it
                        // cannot be ticked while that child stays checked.
                        if (parentGroupIds.contains(groupId)) {
                            vh.checkbox.setVisibility(View.INVISIBLE);
                        } else {
                            vh.checkbox.setVisibility(View.VISIBLE);
                        }

                        // Without a gids list, the check state, arrow and enabled state are not
                        // touched.
                        if (gids != null) {

                            boolean isCheck = gids.contains(groupId);
                            vh.checkbox.setChecked(isCheck);
                            // A checked group gets no arrow and a disabled name.
                            if (isCheck) {
                                vh.name_tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                                vh.name_tv.setEnabled(false);
                            } else {
                                // The arrow and an enabled name appear only if at least one child
                                // is a group; e.g. a group whose children are two users gets no
                                // arrow and a disabled name.
                                List<RyOrganizationNode> list = info.getChildren(true);
                                List<RyOrganizationNode.NodeType> typeList = new ArrayList();

                                for (RyOrganizationNode node : list) {
                                    typeList.add(node.getType());
                                }
                                if (typeList.contains(RyOrganizationNode.NodeType.group)) {
                                    vh.name_tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.mc_ic_right_arrow, 0);
                                    vh.name_tv.setEnabled(true);
                                } else {
                                    vh.name_tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                                    vh.name_tv.setEnabled(false);
                                }
                            }
                        }
                        // Toggles this group in gids and, when the parent id is not empty, adds or
                        // removes one parentGroupIds entry. It then redraws every row so
                        // checkboxes and arrows update, and afterwards tells the listener with the
                        // flag true.
                        vh.checkbox.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (gids == null) {
                                    return;
                                }
                                if (!gids.contains(groupId)) {
                                    gids.add(groupId);
                                    if (!TextUtils.isEmpty(finalParentId)) {
                                        parentGroupIds.add(finalParentId);
                                    }
                                } else {
                                    gids.remove(groupId);
                                    if (!TextUtils.isEmpty(finalParentId)) {
                                        parentGroupIds.remove(finalParentId);
                                    }

                                }
                                notifyDataSetChanged();
                                if (mOnClickRightOrLeft != null) {
                                    mOnClickRightOrLeft.onClick(info, v, true);
                                }

                            }
                        });
                        break;
                    default:
                        break;
                }
            }
        }
        return convertView;
    }


    /**
     * Shared callback for both row taps; isCheckbox is true for the checkbox and false for the
     * name.
     */
    public interface OnClickRightOrLeft {
        void onClick(RyOrganizationNode node, View v, boolean isCheckbox);
    }

    /**
     * 接收删除群事件 并将删除掉的群id及其父id从list中移除
     */
    public void onEventMainThread(ConnectEvent.GroupDeletEvent event) {
        // The parent entry is removed only if the deleted group was checked, since only checking
        // it added that entry; the list is redrawn in every case.
        boolean wasChecked = false;
        if (event.getOrganizationNode() != null) {
            String groupId = event.getOrganizationNode().getGroupId();
            if (gids != null && gids.contains(groupId)) {
                gids.remove(groupId);
                wasChecked = true;
            }
        }
        if (wasChecked && event.getOrganizationNode() != null && event.getOrganizationNode().getParent() != null) {
            String parentGroupId = event.getOrganizationNode().getParent().getGroupId();
            if (parentGroupIds.contains(parentGroupId)) {
                parentGroupIds.remove(parentGroupId);
            }

        }
        notifyDataSetChanged();
    }


    public List<String> getJids() {
        return jids;
    }

    public void setJids(List<String> jids) {
        this.jids = jids;
    }

    public List<String> getGids() {
        return gids;
    }

    /**
     * Keeps the caller's list itself, so checkbox taps change that same list.
     */
    public void setGids(List<String> gids) {
        this.gids = gids;
    }

    /**
     * Returns the live list held by the adapter.
     */
    public List<String> getParentGroupIds() {
        return parentGroupIds;
    }

    class ViewHolder {
        TextView name_tv;
        CheckBox checkbox;
    }

    public void setOnRightClick(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }
}
