/*
 * Adapter for the list of sent envelopes. Each row shows a type label, the total amount with the
 * `lm_yuan` text, a shortened creation time and a received/quantity count. The count text is red
 * when nothing has been claimed and dark gray otherwise. Fully claimed envelopes get a
 * `lm_received_out` prefix. `afterInject` must run before `getView` because the time conversion
 * uses the formats it creates.
 */
package com.branoro.luckymoney.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.branoro.adapter.MdBaseAdapter;
import com.branoro.bean.RyXMPPBean;
import com.branoro.common.util.StringUtil;
import com.branoro.connect.R;
import com.branoro.luckymoney.model.LMData;
import com.lannonix.unicorn.xmpp.interfaces.RyJidProperty;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.res.StringRes;

@EBean
public class SendedListAdapter extends MdBaseAdapter<LMData> {
	@SystemService
	LayoutInflater inflater;
	@Bean
	RyXMPPBean xmppBean;
	@RootContext
	Context context;
	/**
	 * Labels for type codes 1, 2 and 3 in `getRedPackageType`.
	 */
	@StringRes
	String lm_fightluck_luckymoney;
	@StringRes
	String lm_common_luckymoney;
	@StringRes
	String lm_yuan;
	@StringRes
	String lm_directional_luckymoney;

	/**
	 * `property` is assigned in `afterInject` but is not read by this adapter's rows.
	 */
	RyJidProperty property;
	SimpleDateFormat format1, format2;

	@AfterInject
	void afterInject() {
		property = xmppBean.provideJidProperty();
		format1 = new SimpleDateFormat("MM-dd HH:mm");
		format2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.view_lm_listitem_send, null);
			viewHolder.tv_send_redpackage_type = (TextView) convertView.findViewById(R.id.tv_send_redpackage_type);
			viewHolder.tv_sendredpackage_count = (TextView) convertView.findViewById(R.id.tv_sendredpackage_count);
			viewHolder.tv_sendredpackage_result = (TextView)	convertView.findViewById(R.id.tv_sendredpackage_result);
			viewHolder.tv_sendredpackage_time = (TextView)	convertView.findViewById(R.id.tv_sendredpackage_time);
			
			convertView.setTag(viewHolder);

		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		LMData bean = getItem(position);
		if (bean != null) {
			viewHolder.tv_send_redpackage_type.setText(getRedPackageType(bean.getType()));
			viewHolder.tv_sendredpackage_count.setText(StringUtil.formatDecimal(bean.getTotalAmount()) + lm_yuan);
			viewHolder.tv_sendredpackage_time.setText(convertTime(bean.getCreateTime()));
			// The count reads claimed over total, e.g. 3 of 5 gives "3/5".
			String result = bean.getReceivedCount() + "/" + bean.getQuantity();
			// Zero claims turn the count red, e.g. "0/5".
			if(bean.getReceivedCount() == 0) {
				viewHolder.tv_sendredpackage_result.setTextColor(context.getResources().getColor(com.branoro.core.R.color.red));
			} else {
				// When every share is claimed, e.g. 5 of 5, the `lm_received_out` string is put
				// before "5/5". A partial count such as "3/5" stays bare. Both non-zero cases use
				// dark gray.
				if(bean.getReceivedCount() == bean.getQuantity()) {
					result = context.getString(R.string.lm_received_out) + result;
				}
				viewHolder.tv_sendredpackage_result.setTextColor(context.getResources().getColor(com.branoro.core.R.color.darkgray));
			}
			viewHolder.tv_sendredpackage_result.setText(result);
		}

		return convertView;
	}

	class ViewHolder {
		TextView tv_send_redpackage_type;
		TextView tv_sendredpackage_count;
		TextView tv_sendredpackage_time;
		TextView tv_sendredpackage_result;
	}

	/**
	 * Maps type 1, 2 and 3 to their three labels; any other code gives an empty label.
	 */
	private String getRedPackageType(int sendRedpackageType) {
		String red = "";
		switch (sendRedpackageType) {
		case 1:
			red = lm_fightluck_luckymoney;
			break;
		case 2:
			red = lm_common_luckymoney;
			break;
		case 3:
			red = lm_directional_luckymoney;
			break;
		}
		return red;
	}

	/**
	 * Turns "yyyy-MM-dd HH:mm:ss" into "MM-dd HH:mm". On a parse failure it prints the stack trace
	 * and returns an empty string.
	 */
	private String convertTime(String dString) {
		String value = "";
		Date date;
		try {
			date = format2.parse(dString);
			value = format1.format(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return value;
	}

}
