/*
 * Adapter for the list of received envelopes. Each row shows the sender's avatar and nickname, the
 * received amount followed by the `lm_yuan` text, and a shortened creation time. An extra marker
 * appears for type 1 items. `afterInject` prepares the JID-property service and both date formats,
 * so it must run before the first `getView`.
 */
package com.branoro.luckymoney.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.branoro.adapter.MdBaseAdapter;
import com.branoro.bean.ConnectApplicationBean;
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
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.res.StringRes;

@EBean
public class ReceivedListAdapter extends MdBaseAdapter<LMData> {
	@SystemService
	LayoutInflater inflater;
	@Bean
	RyXMPPBean xmppBean;
	@Bean
	ConnectApplicationBean applicationBean;
	@StringRes
	String lm_yuan;

	RyJidProperty property;
	/**
	 * `format2` reads the server's full timestamp and `format1` writes the short display form.
	 * Both use the same default time zone, so the clock time is not shifted.
	 */
	SimpleDateFormat format1, format2;

	@AfterInject
	void afterInject() {
		property = xmppBean.provideJidProperty();
		format1 = new SimpleDateFormat("MM-dd HH:mm");
		format2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.view_lm_listitem_receiveddir,null);
			holder.tv_redpackage_time = (TextView) convertView.findViewById(R.id.lm_listitem_recdir_time);
			holder.tv_redpackage_count = (TextView) convertView.findViewById(R.id.lm_listitem_recdir_money);
			holder.tv_redpackage_name = (TextView) convertView.findViewById(R.id.lm_listitem_recdir_name);
			holder.lm_listitem_recdi = (ImageView) convertView.findViewById(R.id.lm_listitem_recdi);
			holder.iv_receive_isping = (ImageView)	convertView.findViewById(R.id.iv_receive_isping);
			
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		LMData bean = getItem(position);
		if (bean != null) {
			// `INVISIBLE` rather than `GONE` keeps the marker's space, so rows stay aligned
			// whether or not it shows.
			holder.iv_receive_isping.setVisibility(bean.getType() == 1 ? View.VISIBLE : View.INVISIBLE);
			holder.tv_redpackage_time.setText(convertTime(bean.getCreateTime()));
			// The amount goes through `StringUtil.formatDecimal` and then gets the `lm_yuan` text
			// appended.
			holder.tv_redpackage_count.setText(StringUtil.formatDecimal(bean.getUnitAmount()) + lm_yuan);
			holder.tv_redpackage_name.setText(property.getNickName(bean.getJid()));
			// The avatar and nickname are both looked up from the same JID, the item's `getJid`.
			applicationBean.loadHeadImage(holder.lm_listitem_recdi, bean.getJid(), true);
		}
		return convertView;
	}

	class ViewHolder {
		TextView tv_redpackage_time;
		TextView tv_redpackage_count;
		ImageView iv_receive_isping;
		TextView tv_redpackage_name;
		ImageView lm_listitem_recdi;
	}

	/**
	 * Reformats a "yyyy-MM-dd HH:mm:ss" timestamp to "MM-dd HH:mm", dropping the year and seconds.
	 * Text that does not parse prints the stack trace and yields an empty string, so the row shows
	 * no time.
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
