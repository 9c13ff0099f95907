/*
 * Displays a contact card received as the "VCard" extra, closing at once when the extra is
 * missing, and copies its name, phones, email, title and organization into text views. The
 * send_message button reads those views back and opens the system contact-insert screen with them,
 * so what is saved is exactly what is shown.
 */
package com.branoro.activity;

import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.client.result.MideaAddressBookParsedResult;
import com.branoro.connect.R;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

/**
 * Vcard 分享界面
 */
@EActivity(R.layout.activity_vcard_info)
public class VCardInfoActivity extends MdBaseActivity {

	@Extra("VCard")
	MideaAddressBookParsedResult vcardInfo;

	@ViewById(R.id.vcard_name)
	TextView nameView;

	@ViewById(R.id.save)
	View saveView;

	@ViewById(R.id.phone)
	TextView workPhoneView;

	@ViewById(R.id.mobile)
	TextView phoneView;

	@ViewById(R.id.job_position)
	TextView jobPositionView;

	@ViewById(R.id.organization)
	TextView orgView;
	
	@ViewById(R.id.email)
	TextView emailView;

	@AfterViews
	void afterViews() {

		getCustomActionBar().setTitle(getString(com.branoro.core.R.string.vcard));

		// With no extra there is nothing to show; the return keeps updateUI from dereferencing
		// null.
		if (vcardInfo == null) {
			finish();
			return;
		} 

		updateUI();

	}

	private void updateUI() {
		String[] names = vcardInfo.getNames();
		String[] phoneNumbers = vcardInfo.getPhoneNumbers();
		String[] emails = vcardInfo.getEmails();		
		String[] phoneType = vcardInfo.getPhoneTypes();

		// Only the first name and the first email are used.
		if (names != null && names.length > 0) {
			nameView.setText(names[0]);
		}

		// Each number is paired with the type at the same index and later matches overwrite
		// earlier ones; CELL and HOME share the mobile view, so CELL then HOME leaves the home
		// number shown, and other types are dropped.
		if (phoneNumbers != null) {
			for (int i = 0; i < phoneNumbers.length; i++) {
				String number = phoneNumbers[i];
				String type = phoneType[i];

				if ("WORK".equalsIgnoreCase(type)) {
					workPhoneView.setText(number);
				} else if ("CELL".equalsIgnoreCase(type)) {
					phoneView.setText(number);
				} else if ("HOME".equalsIgnoreCase(type)) {
					phoneView.setText(number);
				}

			}
		}
		if (emails != null && emails.length > 0) {
			emailView.setText(emails[0]);
		}

		jobPositionView.setText(vcardInfo.getTitle());
		orgView.setText(vcardInfo.getOrg());

	}

	/**
	 * 保存到通讯录
	 * 
	 */
	@Click(R.id.send_message)
	void clickSendMessage() {

		// The mobile view is saved as the mobile phone and the work view as a secondary work
		// phone; empty views pass empty strings.
		Intent intent = new Intent(Intent.ACTION_INSERT);
		intent.setType("vnd.android.cursor.dir/contact");

		intent.putExtra(ContactsContract.Intents.Insert.NAME, nameView.getText()
				.toString().trim());
		intent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE,
				ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
		intent.putExtra(ContactsContract.Intents.Insert.PHONE, phoneView.getText()
				.toString().trim());
		intent.putExtra(
				ContactsContract.Intents.Insert.SECONDARY_PHONE_TYPE,
				ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
		intent.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE,
				workPhoneView.getText().toString().trim());		
		intent.putExtra(ContactsContract.Intents.Insert.EMAIL,
				emailView.getText().toString().trim());
		intent.putExtra(ContactsContract.Intents.Insert.COMPANY, orgView
				.getText().toString().trim());

		startActivity(intent);
	}

}
