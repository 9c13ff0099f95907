/*
 * Backs a list that mixes organization rows and person rows of a supplier directory, picking one
 * of two row layouts per item by its runtime class. getItemViewType maps each item to a Type.
 * getView inflates or reuses the matching layout through a ViewHolder kept in the view tag, then
 * binds the title, name, position, head image and checkbox. The checkbox flags, the selected
 * address list and the right-side click listener are set from outside and read on every getView
 * call, so a change shows only after the list redraws.
 */
package com.branoro.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.branoro.ConnectApplication;
import com.branoro.bean.ConnectApplicationBean;
import com.branoro.bean.RyXMPPBean;
import com.branoro.connect.R;
import com.branoro.model.SupplierOrgInfo;
import com.branoro.model.SupplierUserInfo;
import com.lannonix.unicorn.tools.XMPPUtils;

import java.util.List;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.SystemService;

/**
 * Built through SupplierOrgAdapter_.getInstance_, which fills the injected fields below before
 * afterInject runs.
 */
@EBean
public class SupplierOrgAdapter extends MdBaseAdapter<Object> {

    @App
    ConnectApplication application;
    @Bean
    ConnectApplicationBean applicationBean;
    @Bean
    RyXMPPBean xmppBean;

    @SystemService
    LayoutInflater inflater;
    private boolean isShowCheckBox;//是否显示checkbox
    /**
     * Controls the checkbox on organization rows only; isShowCheckBox covers person rows.
     */
    private boolean isShowGroupCheckBox;
    private boolean isSingle;

    /**
     * Attached to right_layout of each organization row as it is bound; when null, any listener a
     * reused row had is cleared.
     */
    private View.OnClickListener clickListener;
    /**
     * Selected addresses: a person row is checked when its address, after
     * XMPPUtils.parseBareAddress, is in this list; when the list is null, setChecked is not
     * called.
     */
    private List<String> jids;
    private List<String> gids;

    @AfterInject
    void afterInject() {

    }

    /**
     * Any item that is neither SupplierOrgInfo nor SupplierUserInfo, including null, is reported
     * as GROUP, so the result is always 0 or 1.
     */
    @Override
    public int getItemViewType(int position) {
        Object info = getItem(position);
        if (info != null) {
            if (info instanceof SupplierOrgInfo) {
                return Type.GROUP.value();
            } else if (info instanceof SupplierUserInfo) {
                return Type.USER.value();
            }
        }
        return Type.GROUP.value();
    }

    /**
     * Must equal the number of Type constants, since ListView keeps one recycle pool per type and
     * expects every type below this count.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder vh;
        Object info = getItem(position);
        // Indexing values() with the returned number works only because each constant's value()
        // equals its ordinal (GROUP 0, USER 1).
        Type viewType = Type.values()[getItemViewType(position)];
        if (convertView == null) {
            vh = new ViewHolder();

            switch (viewType) {
                case GROUP:
                    // Inflating with a null parent ignores the layout root's XML layout
                    // parameters.
                    convertView = inflater.inflate(R.layout.view_organization_group_list_item, null);
                    vh.name_tv = (TextView) convertView.findViewById(com.branoro.core.R.id.name_tv);
                    vh.checkbox = (CheckBox) convertView.findViewById(com.branoro.core.R.id.checkbox);
                    // Group rows leave icon_iv and subtitle_tv null; only the USER branch below
                    // touches them.
                    vh.right_layout = convertView.findViewById(R.id.right_layout);

                    break;
                case USER:
                    convertView = inflater.inflate(R.layout.view_contact_chooser_list_item, null);
                    vh.name_tv = (TextView) convertView.findViewById(com.branoro.core.R.id.name_tv);
                    vh.subtitle_tv = (TextView) convertView.findViewById(R.id.subtitle_tv);
                    vh.icon_iv = (ImageView) convertView.findViewById(R.id.icon_iv);
                    vh.checkbox = (CheckBox) convertView.findViewById(com.branoro.core.R.id.checkbox);
                    break;

                default:
                    break;
            }

            convertView.setTag(vh);

        } else {
            // ListView hands back only views of the same type, so this tag holds the fields of the
            // layout chosen above.
            vh = (ViewHolder) convertView.getTag();
        }

        // A null item keeps whatever a reused row last showed.
        if (info != null) {
            switch (viewType) {
                case GROUP:
                    SupplierOrgInfo orgInfo = (SupplierOrgInfo) info;
                    vh.name_tv.setText(orgInfo.getOrg_title());
                    vh.checkbox.setVisibility(isShowGroupCheckBox ? View.VISIBLE : View.GONE);
                    vh.right_layout.setOnClickListener(clickListener);
                    break;

                case USER:
                    SupplierUserInfo userInfo = (SupplierUserInfo) info;
                    // One reduced address feeds both the head image lookup and the selection
                    // check, so the entries in jids must be in this same reduced form.
                    final String jid = XMPPUtils.parseBareAddress(userInfo.getJid());
                    vh.name_tv.setText(userInfo.getName());
                    vh.subtitle_tv.setText(userInfo.getPosition());
                    vh.subtitle_tv.setVisibility(View.VISIBLE);
                    applicationBean.loadHeadImage(vh.icon_iv, jid, true);
                    vh.checkbox.setVisibility(isShowCheckBox ? View.VISIBLE : View.GONE);
                    if (jids != null) {
                        vh.checkbox.setChecked(jids.contains(jid));
                    }
                    break;

                default:
                    break;
            }
        }

        return convertView;
    }

    /**
     * Holds the views of both layouts; each row fills only the fields its own layout has.
     */
    static class ViewHolder {
        ImageView icon_iv;
        TextView name_tv;
        TextView subtitle_tv;
        CheckBox checkbox;
        View right_layout;

    }

    /**
     * 获取布局枚举类
     *
     */
    public enum Type {
        GROUP(0),//组
        USER(1),//用户
        ;

        /**
         * Must equal the constant's ordinal, because getView indexes values() with it.
         */
        private int index;

        private Type(int index) {
            this.index = index;
        }

        public int value() {
            return index;
        }
    }

    public void setShowCheckBox(boolean isShowCheckBox) {
        this.isShowCheckBox = isShowCheckBox;
    }

    public void setShowGroupCheckBox(boolean isShowGroupCheckBox) {
        this.isShowGroupCheckBox = isShowGroupCheckBox;
    }

    public void setSingle(boolean isSingle){
        this.isSingle = isSingle;
    }

    public List<String> getJids() {
        return jids;
    }

    /**
     * Stores the caller's list itself, so later edits to it change which rows show checked at the
     * next redraw.
     */
    public void setJids(List<String> jids) {
        this.jids = jids;
    }

    public List<String> getGids() {
        return gids;
    }

    public void setGids(List<String> gids) {
        this.gids = gids;
    }

    /**
     * Used for organization rows from their next getView; rows already bound keep the old listener
     * until rebound.
     */
    public void setOnRightClick(View.OnClickListener clickListener){
        this.clickListener = clickListener;
    }

}
