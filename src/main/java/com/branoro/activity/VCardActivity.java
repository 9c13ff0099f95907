/*
 * Shows a contact's business card for a jid passed as an extra, closing at once unless that jid is
 * non-empty and a roster contact. afterViews fetches the cached vCard and org vCard, draws them,
 * and starts handleData, which reloads both cards and the REST user detail on a background thread
 * and always finishes by redrawing through updateViews. updateViews merges the two cards, letting
 * org card values replace vCard ones when present, and fills the cornet and address rows from the
 * user detail. Clicks for add/delete, calls, mail and chat all act on the same bare jid, and
 * event-bus handlers refresh parts of the card when events for that jid arrive.
 */
package com.branoro.activity;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.branoro.bean.CallBean;
import com.branoro.bean.ConnectApplicationBean;
import com.branoro.bean.ContactBean;
import com.branoro.bean.MailBean;
import com.branoro.bean.RoleBean;
import com.branoro.bean.RyXMPPBean;
import com.branoro.bean.SystemBean;
import com.branoro.common.config.PackageType;
import com.branoro.common.log.FxLog;
import com.branoro.connect.R;
import com.branoro.helper.ConnectIntentBuilder;
import com.branoro.rest.result.UserDetailResult;
import com.branoro.tool.AppUtils;
import com.branoro.tool.ConnectUtil;
import com.branoro.widget.ActionSheet;
import com.lannonix.unicorn.tools.XMPPUtils;
import com.lannonix.unicorn.xmpp.interfaces.RyContactEntry;
import com.lannonix.unicorn.xmpp.interfaces.RyContactManager;
import com.lannonix.unicorn.xmpp.interfaces.RyJidProperty;
import com.lannonix.unicorn.xmpp.interfaces.RyOrgVCard;
import com.lannonix.unicorn.xmpp.interfaces.RyVCard;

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
 * 个人名片界面<br>
 */
@EActivity(R.layout.activity_vcard)
public class VCardActivity extends MdBaseActivity {
    /**
     * Incoming address; afterViews replaces it with its bare form, and every later lookup,
     * comparison and call uses that bare value.
     */
    @Extra
    String jid;

    @ViewById
    ImageView head;
    @ViewById
    ImageView avatar_background;
    @ViewById
    TextView tv_fullname;

    @ViewById
    TextView vcard_name;
    @ViewById
    ImageView vcard_sex;
    @ViewById
    TextView employee;// 工号

    @ViewById
    TextView mobile;
    @ViewById
    TextView phone;
    @ViewById
    ImageView mobile_call;
    @ViewById
    ImageView phone_call;

    @ViewById
    ImageView email_iv;// 发送邮件按钮
    @ViewById
    TextView email;
    @ViewById
    TextView midea_cornet;// 美的通
    @ViewById
    TextView inside_cornet;// 内线
    @ViewById
    TextView department;// 部门

    @ViewById
    TextView job_position;// 职位

    @ViewById
    TextView address;// 省市

    @ViewById
    View container_employee;
    @ViewById
    View save;

    @ViewById
    View container_short_number;
    @ViewById
    ImageView inside_cornet_call;
    @ViewById
    ImageView midea_cornet_call;
    @ViewById
    TextView button_back;
    @ViewById
    TextView button_add;

    /**
     * Both cards are set in afterViews from the card manager and are read without null checks by
     * updateViews.
     */
    private RyVCard vCard;
    private RyOrgVCard orgVCard;
    /**
     * Stays null until the REST call in handleData succeeds; every reader checks it for null
     * first.
     */
    private UserDetailResult userDetailInfo;

    @Bean
    RyXMPPBean xmppBean;

    @Bean
    CallBean callBean;
    @Bean
    MailBean emailBean;
    @Bean
    ContactBean contactBean;

    @StringRes
    String vcard;

    @Bean
    ConnectApplicationBean applicationBean;
    @Bean
    SystemBean systemBean;
    @Bean
    RoleBean roleBean;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        noActionBar=true;
        super.onCreate(savedInstanceState);
    }

    @AfterViews
    void afterViews() {
    	//判断体验版隐私不显示
    	 if (application.getPackType() == PackageType.CONNECT_OUT)
    	       {
    	    	 // In the CONNECT_OUT package a chain-role user gets the employee row,
    	    	 // short-number row and full-name toggle hidden; every other case shows all three.
    	    	 if(roleBean.hasChainRole())
    	    	 {
    	    		 container_employee.setVisibility(View.GONE);  
    	    		 container_short_number.setVisibility(View.GONE);  
    	    		 tv_fullname.setVisibility(View.GONE);
    	    	 }
    	    	 else
    	    	 {
    	    		 container_employee.setVisibility(View.VISIBLE);  
    	    		 container_short_number.setVisibility(View.VISIBLE);  
    	    		 tv_fullname.setVisibility(View.VISIBLE);
    	    	 }
    	    	 
    	       }
    	       else
    	       {
    	    	   container_employee.setVisibility(View.VISIBLE);  
    	    	   container_short_number.setVisibility(View.VISIBLE);  
	    		   tv_fullname.setVisibility(View.VISIBLE);
    	       }
    	
        // 转为bare jid
        this.jid = XMPPUtils.parseBareAddress(jid);

        if (!TextUtils.isEmpty(jid)) {
            // Anything that is not a contact ends the activity here, so no views are filled for
            // it.
            if (property.getType(this.jid) == RyJidProperty.Type.contact) {// 只处理好友
                vCard = vCardManager.getVCard(this.jid);
                orgVCard = vCardManager.getOrgVCard(this.jid);

                // On one's own card the save view is hidden here and the add/delete button further
                // down.
                if (isMyself()) {
                    save.setVisibility(View.GONE);
                }

                // If either card is missing, neither updateViews nor handleData runs, since both
                // dereference the cards unchecked; cached data is drawn first and the background
                // reload redraws later.
                if (vCard != null && orgVCard != null) {
                    updateViews();
                    handleData();
                }

                if (isMyself()) {
                    button_add.setVisibility(View.GONE);
                } else {
                    RyContactEntry et = contactManager.getEntry(this.jid);

                    // Shows delete when the existing entry is subscribed and add otherwise;
                    // refreshAddOrDelete and the roster events keep this label current afterwards.
                    button_add.setText((et != null && et.isSubscription()) ? com.branoro.core.R.string.delete : com.branoro.core.R.string.add);
                }
            } else {
                finish();
            }
        } else {
            finish();
        }

    }

    private boolean isMyself() {
        // True when the viewed jid matches the jid of the logged-in connection.
        return XMPPUtils.sameJid(connection.getJid(), this.jid, false);
    }

    @Background
    void handleData() {

        // A failure in any of the three loads is only logged; finally still redraws, so a failed
        // REST call leaves userDetailInfo null and the cornet and address rows unchanged.
        try {
            vCard.load();
            orgVCard.load();
            // The user detail is requested with the SSO token stored in configuration under
            // "user_ssotoken".
            userDetailInfo = application.getRestClient().getUserDetail(jid, configuration.getString("user_ssotoken"));
        } catch (Exception e) {
            FxLog.e(e.getMessage());

        } finally {
            updateViews();
        }
    }

    /**
     * False until the full-name toggle is tapped; after that every redraw shows the full group
     * path instead of the short division.
     */
    boolean	isFull=false;
    
    /**
     * REUSE runs the body directly when already on the UI thread, as from afterViews and the event
     * handlers, and posts it there when called from handleData; setTextIsSelectable needs API 11,
     * hence the target annotation.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @UiThread(propagation = UiThread.Propagation.REUSE)
    void updateViews() {

        vcard_name.setText(property.getNickName(jid));

        {
            String phones = property.getPhone(jid);

            // An empty phone only hides the call icon; any text already in the phone view is left
            // as it was.
            if (!TextUtils.isEmpty(phones)) {

                phone.setText(phones);
                phone.setTextIsSelectable(true);

                phone_call.setVisibility(View.VISIBLE);
            } else {
                phone_call.setVisibility(View.GONE);
            }
        }

        {
            String mobiles = property.getMobile(jid);

            if (!TextUtils.isEmpty(mobiles)) {
                mobile.setText(mobiles);
                mobile.setTextIsSelectable(true);

                mobile_call.setVisibility(View.VISIBLE);
            } else {
                mobile_call.setVisibility(View.GONE);
            }
        }

        applicationBean.loadHeadImage(head, jid, true);

        if (orgVCard.getNumber() != null) {
            employee.setText(orgVCard.getNumber().getValue());
        }

        String sex = vCard.getSex();

        // Any other value, null included, leaves the sex icon as it was.
        if ("male".equals(sex)) {
            vcard_sex.setImageResource(R.drawable.mc_vcard_sex_male);
        } else if ("female".equals(sex)) {
            vcard_sex.setImageResource(R.drawable.mc_vcard_sex_female);
        }

        // These three start from the vCard and are then overridden one by one from the org card
        // below.
        String division = vCard.getOrganization();

        String group = vCard.getOrganizationUnit();

        String email = vCard.getEmail();

        // The division becomes the org group value when the org card has a non-empty organization
        // and any group; for example organization "A" with group "Sales" gives division "Sales".
        if (orgVCard.getOrganization() != null && !TextUtils.isEmpty(orgVCard.getOrganization().getValue())
                && orgVCard.getGroup() != null) {
            division = orgVCard.getGroup().getValue();
        }

        // A non-empty org group switches group to the org full path, which is what the full-name
        // toggle later shows.
        if (orgVCard.getGroup() != null && !TextUtils.isEmpty(orgVCard.getGroup().getValue())) {
            group = orgVCard.getFullpath().getValue();
        }

        if (orgVCard.getEmail() != null && !TextUtils.isEmpty(orgVCard.getEmail().getValue())) {
            email = orgVCard.getEmail().getValue();
        }

        job_position.setText(vCard.getField("TITLE"));
        // Chain-role users in CONNECT_OUT always see the group path; everyone else sees the
        // division until isFull has been set.
        if (application.getPackType() == PackageType.CONNECT_OUT)
        {
        	if(roleBean.hasChainRole())
        	{
	        	 //体验版全称和简称均为groupPath
	        	department.setText(group);
        	}
        	else
        	{
        		department.setText(isFull?group:division);
        	}
        }
        else
        {
        	department.setText(isFull?group:division);
        }
        if (!TextUtils.isEmpty(email)) {
            this.email.setText(email);

            this.email.setTextIsSelectable(true);

            email_iv.setVisibility(View.VISIBLE);
        } else {
            email_iv.setVisibility(View.GONE);
        }

        // Without REST content the cornet and address rows keep whatever they showed before.
        if (userDetailInfo != null && userDetailInfo.getContent() != null) {

            String insideCornet = userDetailInfo.getContent().getInsideCornet();

            if (!TextUtils.isEmpty(insideCornet)) {

                inside_cornet.setText(insideCornet);

                inside_cornet.setTextIsSelectable(true);

                inside_cornet_call.setVisibility(View.VISIBLE);
            } else {
                inside_cornet_call.setVisibility(View.GONE);
            }

            String mideaCornet = userDetailInfo.getContent().getMideaCornet();

            if (!TextUtils.isEmpty(mideaCornet)) {
            	
                midea_cornet.setText(userDetailInfo.getContent().getMideaCornet());

                midea_cornet.setTextIsSelectable(true);

                midea_cornet_call.setVisibility(View.VISIBLE);
            } else {
                midea_cornet_call.setVisibility(View.GONE);
            }

            address.setText(userDetailInfo.getContent().getAddress());

            address.setTextIsSelectable(true);

        }
        // The listener captures this redraw's group and is replaced on every updateViews call, so
        // a tap always shows the latest merged value.
        final String finalUnit=group;
        tv_fullname.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// isFull keeps the full path across later redraws, and hiding the toggle stops
				// further taps.
				isFull=true;
				department.setText(finalUnit);
				v.setVisibility(View.GONE);
			}
		});
    }

    @Click(R.id.button_add)
    void clickAddFriend() {
        requestAddOrDelete();
    }

    @Click(R.id.button_back)
    void back() {
        finish();
    }

    /**
     * Reads the roster entry again instead of trusting the button label: a subscribed entry is
     * removed and anything else is added. Any exception shows the add-failure toast, whichever way
     * it went.
     */
    @Background
    void requestAddOrDelete() {
        try {
            RyContactEntry et = contactManager.getEntry(this.jid);
            if (et != null && et.isSubscription()) {
                contactManager.removeRoster(jid, true);

                applicationBean.showToast(com.branoro.core.R.string.finsh_delete);

                refreshAddOrDelete(false);

            } else {
                contactManager.addRoster(jid);

                applicationBean.showToast(com.branoro.core.R.string.add_friend_success);

                refreshAddOrDelete(true);

            }

        } catch (Exception e) {
            applicationBean.showToast(com.branoro.core.R.string.add_friend_failed);
            FxLog.e(e.getMessage());
        }
    }

    /**
     * True means the contact is now on the roster, so the button offers delete.
     */
    @UiThread(propagation = UiThread.Propagation.REUSE)
    void refreshAddOrDelete(boolean result) {
        if (result) {
            button_add.setText(com.branoro.core.R.string.delete);
        } else {
            button_add.setText(com.branoro.core.R.string.add);
        }
    }

    @Click(R.id.send_message)
    void clickSendMessage() {
        startActivity(ConnectIntentBuilder.buildChat(jid));
    }


    /**
     * Uses the address shown in the email view, so it gets the merged value from updateViews; the
     * mail writer opens only when both that address and the user's own email are non-empty.
     */
    @Click(R.id.email_iv)
    void sendEmail() {

        String email = this.email.getText().toString();
        String myEmail=property.getEmail(connection.getJid());
        
        if (TextUtils.isEmpty(email)) {
            applicationBean.showToast(com.branoro.core.R.string.tips_email_null);
        } else if (TextUtils.isEmpty(myEmail)) {
            applicationBean.showToast(com.branoro.core.R.string.tips_your_email_null);
        } else {
            emailBean.write(this,myEmail,email);
        }
    }

    /**
     * The number is read from the property store again, not from the phone view.
     */
    @Click(R.id.phone_call)
    void clickPhoneCall() {
        String phone = property.getPhone(jid);

        if (!TextUtils.isEmpty(phone)) {
            goToCall(phone);
        } else {
            applicationBean.showToast(com.branoro.core.R.string.tips_tel_number_is_empty);
        }
    }

    @Click(R.id.mobile_call)
    void clickMobileCall() {
        String mobile = property.getMobile(jid);

        if (!TextUtils.isEmpty(mobile)) {
            goToCall(mobile);
        } else {
            applicationBean.showToast(com.branoro.core.R.string.tips_phone_number_is_empty);
        }
    }

    /**
     * With no user detail the click does nothing; the empty-number toast appears only when detail
     * loaded without this number.
     */
    @Click(R.id.inside_cornet_call)
    void clickInsideCorentCall() {
        if (userDetailInfo != null && userDetailInfo.getContent() != null) {
            String mobile = userDetailInfo.getContent().getInsideCornet();
            if (!TextUtils.isEmpty(mobile)) {
                ConnectUtil.doCallAction(mobile, context);
            } else {
                applicationBean.showToast(com.branoro.core.R.string.tips_tel_number_is_empty);
            }
        }
    }

    @Click(R.id.midea_cornet_call)
    void clickMideaCornetCall() {
        if (userDetailInfo != null && userDetailInfo.getContent() != null) {
            String mobile = userDetailInfo.getContent().getMideaCornet();
            if (!TextUtils.isEmpty(mobile)) {
                ConnectUtil.doCallAction(mobile, context);
            } else {
                applicationBean.showToast(com.branoro.core.R.string.tips_tel_number_is_empty);
            }
        }
    }

    /**
     * The sheet lists three choices whose order must match the listener: index 0 calls the contact
     * by jid through callBean, index 1 places a call to tel tagged with the contact's nickname,
     * and any other index dials tel directly.
     */
    public void goToCall(final String tel) {

        String tels[] = new String[]{getString(R.string.midea_phone), String.format(getString(R.string.special_line), tel), String.format(getString(R.string.normal_line), tel)};

        ActionSheet.ActionSheetListener listener = new ActionSheet.ActionSheetListener() {

            @Override
            public void onOtherButtonClick(ActionSheet actionSheet, int index) {

                if (index == 0) {
                    callBean.Call(jid);
                } else if (index == 1) {
                    String name = property.getNickName(jid);
                    callBean.TelCall(tel, name);
                } else {
                    AppUtils.doCallAction(tel, context);
                }

            }

            @Override
            public void onDismiss(ActionSheet actionSheet, boolean isCancle) {

            }
        };

        ActionSheet sheet = ActionSheet.createBuilder(context, getSupportFragmentManager()).setCancelButtonTitle(com.branoro.style.R.string.cancel).setOtherButtonTitles(tels).setCancelableOnTouchOutside(true).setListener(listener)
                .build();
        sheet.show();
    }

    /**
     * Event-bus handlers all filter on the viewed bare jid; a head-image change reloads only the
     * avatar.
     */
    @SuppressWarnings("unused")
    public void onEventMainThread(RyJidProperty.RyEventPropertyChange event) {

        if (XMPPUtils.sameJid(event.getJid(), jid, false)) {
            if (event.isHeadImageChanged()) {
                applicationBean.loadHeadImage(head, jid);
            }
        }

    }

    /**
     * Roster additions and removals made anywhere keep the add/delete label in step.
     */
    @SuppressWarnings("unused")
    public void onEventMainThread(RyContactManager.RyEventXMPPContactEntryNew event) {
        if (XMPPUtils.sameJid(event.getEntry().getJid(), jid, false)) {
            refreshAddOrDelete(true);
        }
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(RyContactManager.RyEventXMPPContactEntryRemove event) {
        if (XMPPUtils.sameJid(event.getEntry().getJid(), jid, false)) {
            refreshAddOrDelete(false);
        }
    }

    /**
     * A finished card load redraws the whole card, so together with handleData's own redraw the
     * card may be drawn more than once.
     */
    @SuppressWarnings("unused")
    public void onEventMainThread(RyOrgVCard.RyEventXMPPVCardOrgLoaded event) {
        if (XMPPUtils.sameJid(jid, event.getVCard().getJid(), false)) {
            updateViews();
        }

    }

    @SuppressWarnings("unused")
    public void onEventMainThread(RyVCard.RyEventXMPPVCardLoaded event) {
        if (XMPPUtils.sameJid(jid, event.getVCard().getJid(), false)) {
            updateViews();
        }

    }
}
