/*
 * Runs a contact picker screen whose mode comes from intent extras: sharing content to one
 * conversation, forwarding to a chat, opening a new chat, returning one pick at once, or building
 * a multi-selection confirmed with the ok button. The working selection lives in jidList, which
 * the horizontal adapter displays and the hosted fragment changes through addJid, removeJid and
 * refreshSelected. Picks from the share-choose fragment arrive as ShareChoosedEvent and either end
 * the activity or open a confirm dialog or popup. Share sending and user-list building run in
 * background methods that hand their results back through UI-thread methods, which set the
 * activity result and finish.
 */
package com.branoro.activity;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.branoro.adapter.ContactChooseHorizontalAdapter;
import com.branoro.bean.ApplicationBean;
import com.branoro.bean.JidBean;
import com.branoro.bean.RyXMPPBean;
import com.branoro.bean.RyXMPPBean_;
import com.branoro.cloud.android.filebrowser.FileIconHelper;
import com.branoro.common.log.FxLog;
import com.branoro.common.util.FileUtil;
import com.branoro.common.util.FragmentUtil;
import com.branoro.connect.R;
import com.branoro.event.ConnectEvent;
import com.branoro.fragment.ContactCreateFragment_;
import com.branoro.fragment.ContactShareChooseFragment_;
import com.branoro.fragment.MdBaseChooserFragment;
import com.branoro.fragment.OrganizationChooserFragment;
import com.branoro.helper.ConnectIntentBuilder;
import com.branoro.model.ShareInfo;
import com.lannonix.unicorn.tools.XMPPUtils;
import com.lannonix.unicorn.xmpp.interfaces.RyDiscussion;
import com.lannonix.unicorn.xmpp.interfaces.RyGroupChat;
import com.lannonix.unicorn.xmpp.interfaces.RyJidProperty;
import com.lannonix.unicorn.xmpp.interfaces.RyOrganizationNode;
import com.lannonix.unicorn.xmpp.interfaces.RyXMPPException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringRes;

/**
 * 描述：选择联系人界面
 *
 */
@EActivity(R.layout.activity_contact_chooser)
public class ContactChooserActivity extends MdBaseActivity {

    public static final int REQUEST_CODE = 2;
    /**
     * Upper bound on jidList size; addJid refuses a pick once the list already holds this many and
     * shows it in the limit toast.
     */
    public static final int LIMIT = 1000;

    /**
     * When true, addJid clears any earlier pick first, so the list keeps only the newest jid.
     */
    @Extra
    boolean isSingle;


    /**
     * Conversation picked in share mode; set by the share event and read when the popup's confirm
     * button sends the share.
     */
    String shareJid;

    @ViewById
    RecyclerView selected;

    /**
     * Confirm bar holding the ok button; it stays visible only in the plain multi-select mode with
     * isChoonse set.
     */
    @ViewById
    View confirm_layout;

    @ViewById
    Button ok;

    @Extra
    boolean isChoonse;

    /**
     * Fragment that receives refresh() after selection changes and back-key handling;
     * changeFragment replaces it.
     */
    private MdBaseChooserFragment currentFragment;

    /**
     * Working selection, started as a copy of jids so removals here leave the preselected list
     * unchanged.
     */
    List<String> jidList;

    @Bean
    JidBean jidBean;

    @Extra
    boolean isCreateSession;

    /**
     * When non-empty, picks are not collected but open a send-to dialog that forwards into a chat,
     * passing this value on.
     */
    @Extra
    String index;

    /**
     * Passed through unchanged in the results returned by the single-pick and default confirm
     * paths.
     */
    @Extra
    boolean isCompereselect;

    /**
     * Caller tag matched several ways: case-insensitive substrings "plugin" and "notdel", exact
     * "invite_colleague" or the group-by-contact value, and a case-sensitive "contactPlugin"
     * prefix.
     */
    @Extra
    String from;

    /**
     * Preselected jids; a tapped chip for one of these can be removed only in plugin mode without
     * notDel.
     */
    @Extra
    ArrayList<String> jids;

    @Bean
    ContactChooseHorizontalAdapter adapter;

    /**
     * When true, the first pick from the share-choose fragment ends the activity with that single
     * jid.
     */
    @Extra
    boolean isSingleChoonse;

    /**
     * Non-null switches to share mode: share title, preview popup, and sending through mcShare.
     */
    @Extra
    ShareInfo share;

    View mShareView;

    @StringRes(com.branoro.core.R.string.contact_chooser)
    String chooseTitle;

    @StringRes(com.branoro.core.R.string.add)
    String addTitle;

    @StringRes(R.string.mc_share)
    String shareTitle;

    String actionBarTitle;

    @Bean
    ApplicationBean applicationBean;

    boolean plugin;

    boolean notDel;

    /**
     * Created lazily by initPop and reused for every later showing.
     */
    private PopupWindow pop;

    @AfterViews
    void afterViews() {
        // Title precedence: share mode wins, then create-session or single pick, otherwise the add
        // title.
        if (share != null) {
            actionBarTitle = shareTitle;
        } else if (isCreateSession || isSingleChoonse) {
            actionBarTitle = chooseTitle;
        } else {
            actionBarTitle = addTitle;
        }
        getCustomActionBar().setTitle(actionBarTitle);
        getCustomActionBar().showBottomLine(true);
        // Both flags come from one lowercase scan, so a value such as "contactPlugin_notDel" sets
        // plugin and notDel together.
        if (!TextUtils.isEmpty(from)) {
            plugin = from.toLowerCase().contains("plugin");
            notDel = from.toLowerCase().contains("notdel");
            if (from.equals("invite_colleague")) {
                adapter.setFrom(from);
            }
        }
        jidList = new ArrayList<String>();
        if (jids != null) {
            jidList.addAll(jids);
            adapter.setPlugin(plugin);
            adapter.setNotDel(notDel);
            adapter.setOriginalJids(jids);
        }
        // The adapter gets the selection list itself; refreshSelected passes it again and redraws
        // after each change.
        adapter.setData(getJidList());
        confirm_layout.setVisibility(isChoonse ? View.VISIBLE : View.GONE);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setOrientation(LinearLayoutManager.HORIZONTAL);
        selected.setLayoutManager(manager);
        selected.setHasFixedSize(true);
        selected.setAdapter(adapter);
        // The ok button starts enabled only when preselected jids exist.
        setEnabled(adapter.getItemCount());
        adapter.setOnItemClickListener(new ContactChooseHorizontalAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                // In invite_colleague mode any tapped chip is removed. Otherwise removal needs
                // plugin without notDel, or a jid not among the preselected ones; for example with
                // jids = [a] and no plugin, tapping a keeps it while a later pick b is removed.
                String jid = adapter.getDatas().get(position);
                if (jid != null) {
                    if (!TextUtils.isEmpty(from) && from.equals("invite_colleague")) {
                        jidList.remove(jid);
                        refreshSelected();
                    }
                }
                if ((plugin && !notDel) || (jids == null || !jids.contains(jid))) {
                    if (jid != null) {
                        jidList.remove(jid);
                        refreshSelected();
                    }
                }

            }
        });

        // Every mode except the plain multi-select uses the share-choose fragment and hides the
        // confirm bar; the branch order makes index win over create-session, share and single
        // pick. The share preview view is built only in the share branch.
        if (!TextUtils.isEmpty(index)) {
            confirm_layout.setVisibility(View.GONE);
            currentFragment = ContactShareChooseFragment_.builder().build();
        } else if (isCreateSession) {
            confirm_layout.setVisibility(View.GONE);
            currentFragment = ContactShareChooseFragment_.builder().build();
        } else if (share != null) {
            initShareView();
            confirm_layout.setVisibility(View.GONE);
            currentFragment = ContactShareChooseFragment_.builder().build();
        } else if (isSingleChoonse) {
            confirm_layout.setVisibility(View.GONE);
            currentFragment = ContactShareChooseFragment_.builder().build();
        } else {
            currentFragment = ContactCreateFragment_.builder().build();
        }
        // 添加Fragment
        FragmentUtil.replaceFragment(getSupportFragmentManager(), currentFragment, com.branoro.core.R.id.container);


    }


    /**
     * Handles a jid picked in the share-choose fragment. The share or forward step and the
     * create-session or single-pick step are checked separately, so both can run for one event.
     */
    public void onEventMainThread(final ConnectEvent.ShareChoosedEvent event) {
        if (event != null && event.jid != null) {
            if (share != null) {
                shareJid = event.jid;
                showSharePop();
            } else if (!TextUtils.isEmpty(index)) {
                tranMessage(event.jid);
            }
            if (isCreateSession) {
                // A jid whose user part equals the current uid refuses opening a chat with
                // yourself. The activity stays open in that case.
                if (application.getCurrentUser().getUid().equals(XMPPUtils.parseName(event.jid))) {
                    applicationBean.showToast(R.string.mc_can_not_select_you_self);
                    return;
                }
                // Opens the chat with the picked jid and reports success with no data.
                startActivity(ConnectIntentBuilder.buildChat(event.jid));
                setResult(RESULT_OK);
                finish();
            } else if (isSingleChoonse) {
                Intent intent = new Intent();
                String[] jids = new String[]{event.jid};
                // Single pick returns the jid as a one-element String array under "jids".
                intent.putExtra("jids", jids);
                intent.putExtra("isCompereselect", isCompereselect);
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    }

    private void showSharePop() {
        showPop();
    }

    /**
     * Runs off the UI thread. It stamps the sender jid, uses the share title as the message body,
     * and sends it as a one-to-one chat for contact jids or as a group message for every other
     * type. On success the recipients' ids are returned; on a send error the activity finishes as
     * cancelled.
     */
    @Background
    void mcShare(ShareInfo shareInfo, String jid) {
        shareInfo.setSendJid(getJidByMip(application.getCurrentUser().getUid()));
        String body = shareInfo.getTitle();
        // For action type "3" the body becomes the cloud-share string and supplier jids are
        // refused, which closes the popup and leaves the activity open.
        if ("3".equals(shareInfo.getActionType())) {
            body = getString(R.string.cloud_my_share);
            if (jidBean.getType(jid) == JidBean.JidType.CONNECT_SUPPLIER_JID) {
                applicationBean.showToast(R.string.mc_can_not_select_supplier);
                hideLoadingAndClosePop();
                return;
            }
        }
        try {
            // Recipient ids are collected before sending so the success result can list them.
            String[] mips = getMipsByJid(jid);
            if (property.getType(jid) == RyJidProperty.Type.contact) {
                chat.chat(jid, body, false, shareInfo.getMap());
            } else {
                chat.groupChat(jid, body, shareInfo.getMap());
            }
            shareSuccess(mips);
        } catch (RyXMPPException e) {
            shareFail();
            e.printStackTrace();
        }
    }

    public boolean isCreateSession() {
        return isCreateSession;
    }

    /**
     * Maps a conversation jid to the names of its people: one parsed name for a contact, the
     * member names for a discussion or group chat, and an empty array for any other type.
     */
    private String[] getMipsByJid(String jid) {
        String[] mips;
        switch (property.getType(jid)) {
            case contact:
                String mip = XMPPUtils.parseName(jid);
                mips = new String[]{mip};
                break;
            case discuss:
                mips = getDiscussListByDid(jid);
                break;
            case groupchat:
                mips = getGroupListByDid(jid);
                break;
            default:
                mips = new String[]{};
                break;
        }
        return mips;
    }

    /**
     * Returns null when the group is not found or the lookup throws; the error is only logged. The
     * array is sized from the member collection and filled in its iteration order.
     */
    private String[] getGroupListByDid(String jid) {
        String[] mips = null;
        showLoading();
        try {
            RyGroupChat group = groupChatManager.getGroupChat(jid);
            if (group != null) {
                Collection<RyGroupChat.Member> members = group.getMembers();
                mips = new String[members.size()];
                int i = 0;
                for (RyGroupChat.Member member : members) {
                    mips[i++] = XMPPUtils.parseName(member.getJid());
                }
            }
        } catch (Exception e) {
            FxLog.e(e.getMessage());
        }
        hideLoading();
        return mips;
    }

    /**
     * Same as the group variant but for discussions, whose members are plain jid strings; null on
     * a missing discussion or an error.
     */
    private String[] getDiscussListByDid(String jid) {
        String[] mips = null;
        showLoading();
        try {
            RyDiscussion discussion = discussionManager.getDiscussion(jid);
            if (discussion != null) {
                Collection<String> members = discussion.getMembers();
                mips = new String[members.size()];
                int i = 0;
                for (String member : members) {
                    mips[i++] = XMPPUtils.parseName(member);
                }
            }
        } catch (Exception e) {
            FxLog.e(e.getMessage());
        }
        hideLoading();
        return mips;
    }

    /**
     * Runs on the UI thread, closes the popup and finishes with RESULT_CANCELED and no data.
     */
    @UiThread
    void shareFail() {
        hideLoadingAndClosePop();
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Returns the recipient ids under "mips"; that value can be null when a group or discussion
     * lookup failed.
     */
    @UiThread
    void shareSuccess(String[] mips) {
        hideLoadingAndClosePop();
        Intent data = new Intent();
        data.putExtra("mips", mips);
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Marked to run on the UI thread so the background share path can call it directly.
     */
    @UiThread
    void hideLoadingAndClosePop() {
        hideLoading();
        closePop();
    }


    /**
     * Builds the share preview: the image URL loads first, and a subtitle whose extension maps to
     * a specific file icon replaces it with that drawable. Tapping the backdrop or cancel closes
     * the popup; confirm shows loading and shares to shareJid.
     */
    private void initShareView() {
        mShareView = LayoutInflater.from(this).inflate(R.layout.dialog_share_content, null);
        ImageView imageView = (ImageView) mShareView.findViewById(R.id.iv_share);
        TextView tv_title = (TextView) mShareView.findViewById(com.branoro.core.R.id.title);
        TextView tv_content = (TextView) mShareView.findViewById(R.id.content);
        View btn_cancel = mShareView.findViewById(R.id.btn_cancel);
        View btn_sure = mShareView.findViewById(R.id.btn_sure);
        View fl_main = mShareView.findViewById(R.id.fl_main);
        applicationBean.loadUrlImage(imageView, share.getImageUrl());
        if (share.getSubTitle() != null) {
            String ext = FileUtil.getExtName(share.getSubTitle());
            if (!TextUtils.isEmpty(ext)) {
                int res = FileIconHelper.getFileIcon(ext);
                // The generic file icon is ignored so the URL image stays in that case.
                if (res != R.drawable.cloud_icon_file_other) {
                    applicationBean.loadUrlImage(imageView, "drawable://" + res);
                }
            }
        }
        tv_title.setText(share.getTitle());
        tv_content.setText(share.getSubTitle());
        fl_main.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closePop();
            }
        });
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closePop();
            }
        });
        btn_sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLoading();
                mcShare(share, shareJid);
            }
        });
    }

    private void initPop() {
        if (pop == null) {
            // Full-screen, focusable popup; the background drawable lets outside touches dismiss
            // it on older platform versions.
            pop = new PopupWindow(mShareView, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, true);
            pop.setOutsideTouchable(true);
            pop.setBackgroundDrawable(new BitmapDrawable());
            pop.setFocusable(true);
        }
    }

    private void showPop() {
        initPop();
        if (pop != null) {
            pop.showAtLocation(findViewById(R.id.ll_main), Gravity.CENTER, 0, 0);
        }
    }

    /**
     * Does nothing if the popup was never created.
     */
    private void closePop() {
        if (pop != null) {
            pop.dismiss();
        }
    }

    void setEnabled(int count) {
        if (count > 0) {
            ok.setEnabled(true);
        } else {
            ok.setEnabled(false);
        }

    }


    /**
     * An empty selection only shows a toast. Outside plugin mode the from value picks the target:
     * group naming, an ArrayList result for invite_colleague, or a String array otherwise. In
     * plugin mode only a from starting with "contactPlugin" produces a result; any other plugin
     * value leaves the activity open.
     */
    @Click(R.id.ok)
    void clickOk() {
        if (!jidList.isEmpty()) {
            if (!plugin) {
                // 新建群组
                if (from != null && from.equals(CreateGroupActivity.GROUP_BY_CONTACT)) {
                    // Hands the selection to the group-name screen and finishes without setting a
                    // result.
                    WriteGroupNameActivity_.intent(ContactChooserActivity.this).jids((ArrayList) jidList).start();
                    finish();
                } else if (from != null && from.equals("invite_colleague")) {
                    Intent intent = new Intent();
                    intent.putStringArrayListExtra("jids", (ArrayList<String>) jidList);
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("jids", jidList.toArray(new String[jidList.size()]));
                    intent.putExtra("isCompereselect", isCompereselect);
                    setResult(RESULT_OK, intent);
                    finish();
                }

            } else {
                mResult = true;
                if (from.startsWith("contactPlugin")) {
                    getUserList();
                }
            }
        } else {
            applicationBean.showToast(getString(com.branoro.core.R.string.tips_contact_choose_null));
        }
    }

    /**
     * 切换Fragment
     *
     * @param fragment Fragment对象
     */
    public void changeFragment(MdBaseChooserFragment fragment) {
        // Adds the replaced fragment to the back stack and commits even after state is saved.
        // currentFragment is updated so refresh and back-key handling reach the new fragment.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(com.branoro.core.R.id.container, fragment);
        ft.addToBackStack(null);
        ft.commitAllowingStateLoss();
        currentFragment = fragment;
    }

    /**
     * Runs at once when already on the UI thread, otherwise posts to it. Scrolls to the last chip,
     * where new picks are appended, then refreshes the fragment and the ok state.
     */
    @UiThread(propagation = UiThread.Propagation.REUSE)
    public void refreshSelected() {
        adapter.setData(getJidList());
        adapter.notifyDataSetChanged();
        if (adapter.getItemCount() > 0) {
            selected.smoothScrollToPosition(adapter.getItemCount() - 1);
        }
        if (currentFragment != null) {
            currentFragment.refresh();
        }
        setEnabled(adapter.getItemCount());
    }

    /**
     * Refuses the user's own jid unless in plugin mode. It removes one occurrence and does not
     * redraw, so callers follow it with refreshSelected.
     */
    public void removeJid(final String jid) {
        if (XMPPUtils.sameJid(jid, connection.getJid(), false) && !plugin) {
            applicationBean.showToast(com.branoro.core.R.string.tips_choose_self);
        } else {
            if (jidList.contains(jid)) {
                jidList.remove(jid);
            }
        }
    }

    /**
     * Checks run in this order: single mode clears the list, so a refused pick there still drops
     * the earlier one. Call mode stops at 8 (with 8 picked, a ninth is refused and the toast shows
     * 8). Then the overall LIMIT, then the self check. In forward mode the jid opens the send-to
     * dialog instead of being added. No redraw happens here.
     */
    public void addJid(String jid) {
        if (getIsSingle() && jidList.size() > 0) {
            jidList.clear();
        }
        if (isCall && getJidList().size() > 7) {
            applicationBean.showToast(String.format(getString(com.branoro.core.R.string.tips_chooser_limit), 8));
            return;
        }
        if (jidList.size() >= LIMIT) {
            applicationBean.showToast(String.format(getString(com.branoro.core.R.string.tips_chooser_limit), LIMIT));
            return;
        }


        if (XMPPUtils.sameJid(jid, connection.getJid(), false) && !plugin) {
            applicationBean.showToast(com.branoro.core.R.string.tips_choose_self);
        } else {
            if (!TextUtils.isEmpty(index)) {
                tranMessage(jid);
            } else {
                jidList.add(jid);
            }
        }
    }


    /**
     * Runs on the UI thread. Confirming opens the chat with the index extra and finishes; cancel
     * only dismisses the dialog.
     */
    @UiThread
    void tranMessage(final String jid) {
        String name = property.getNickName(jid);
        MaterialDialog materialDialog = new MaterialDialog.Builder(this)
                .content("发送到 " + name)
                .positiveText(com.branoro.style.R.string.ok)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                        Intent _Intent = ConnectIntentBuilder.buildChat(jid);
                        _Intent.putExtra("index", index);
                        startActivity(_Intent);
                        finish();
                    }
                })
                .negativeText(com.branoro.style.R.string.cancel)
                .build();

        materialDialog.show();


    }

    /**
     * In the organization fragment, back first moves up one level; when preOrgan reports it did
     * so, the key is consumed.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (currentFragment != null) {
                if (currentFragment instanceof OrganizationChooserFragment) {
                    OrganizationChooserFragment org = (OrganizationChooserFragment) currentFragment;
                    if (org.preOrgan()) {
                        return true;
                    }
                }
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Returns the field itself, so callers that change it change the selection.
     */
    public List<String> getJidList() {
        return jidList;
    }

    /**
     * Creates an empty list on first use so callers never get null. After that call the item-click
     * rule checks membership instead of treating jids as absent.
     */
    public List<String> getOriginalJids() {
        if (jids == null) {
            jids = new ArrayList<String>();
        }
        return jids;
    }

    public boolean getIsChoonse() {
        return this.isChoonse;
    }

    public String getFrom() {
        return this.from;
    }

    public boolean getIsSingle() {
        return this.isSingle;
    }

    /**
     * Same rule as chip removal: false with no from, !notDel in plugin mode, otherwise only for
     * invite_colleague.
     */
    public boolean cancelAble() {
        boolean cancelAble = false;
        if (!TextUtils.isEmpty(from)) {
            if (plugin) {
                cancelAble = !notDel;
            } else {
                cancelAble = from.equals("invite_colleague");
            }
        }
        return cancelAble;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Call mode caps the selection at 8 in addJid.
     */
    @Extra("isCall")
    boolean isCall;

    /**
     * Set true on a plugin-mode confirm and returned as EXTRA_CHOOSE_RESULT.
     */
    boolean mResult;

    /**
     * Builds one map per non-empty jid, preferring organization data and falling back to jid
     * properties with an empty employee number and gender. The list is serialized with Gson and
     * handed to result on the UI thread.
     */
    @Background
    void getUserList() {
        showLoading(false);
        List<Map> list = new ArrayList<Map>();
        for (String jid : jidList) {
            if (!TextUtils.isEmpty(jid)) {
                Map<String, String> map = new HashMap<>();
                RyOrganizationNode node = getNode(jid);
                if (node != null) {
                    map.put("uid", XMPPUtils.parseName(jid));
                    map.put("mail", node.getEMail());
                    map.put("positionName", node.getPosition());
                    map.put("cn", node.getName());
                    map.put("telephonenumber", node.getPhone());
                    map.put("employeenumber", node.getNumber());
                    map.put("gender", getSex(node.getSex()));
                    map.put("mobile", node.getMobile());
                } else {
                    map.put("uid", XMPPUtils.parseName(jid));
                    map.put("mail", property.getEmail(jid));
                    map.put("positionName", property.getPosition(jid));
                    map.put("cn", property.getNickName(jid));
                    map.put("telephonenumber", property.getPhone(jid));
                    map.put("employeenumber", "");
                    map.put("gender", "");
                    map.put("mobile", property.getMobile(jid));
                }
                list.add(map);
            }
        }
        hideLoading();
        result(new Gson().toJson(list));
    }

    /**
     * The user JSON extra is added only when the string is non-empty.
     */
    @UiThread
    void result(String json) {
        Intent intent = new Intent();
        intent.putExtra("EXTRA_CHOOSE_RESULT", mResult);
        if (!TextUtils.isEmpty(json)) {
            intent.putExtra("EXTRA_CHOOSE_USER", json);
        }
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Takes the first node in the collection's iteration order; null when there are none.
     */
    private RyOrganizationNode getNode(String jid) {
        Collection<RyOrganizationNode> nodes = organization.getNodeByJid(jid);
        RyOrganizationNode node = null;
        if (nodes != null && !nodes.isEmpty()) {
            node = nodes.iterator().next();
        }
        return node;
    }

    /**
     * Case-insensitive: "Female" gives "0", "male" gives "1", and anything else or empty gives "".
     */
    private String getSex(String sex) {
        String result = "";
        if (!TextUtils.isEmpty(sex)) {
            String nSex = sex.toLowerCase();
            if (nSex.equals("male")) {
                result = "1";
            } else if (nSex.equals("female")) {
                result = "0";
            }
        }
        return result;
    }


    /**
     * Appends "@" and the connection's service name to an account without "@", so "u1" becomes
     * "u1@" plus that name. A full jid or null is returned unchanged.
     */
    private String getJidByMip(String mipAccount) {
        String localJid = mipAccount;
        if (mipAccount != null && !mipAccount.contains("@")) {
            RyXMPPBean xmppBean = RyXMPPBean_.getInstance_(this);
            localJid = localJid + "@" + xmppBean.provideConnection().getServiceName();
        }
        return localJid;
    }

}
