/*
 * Screen for naming a new group chat. Each text change enables Next only for names of 2 to 10
 * characters and updates a length counter. Next passes the selected jids and the name to
 * CreateSuccessActivity_. A CreateGroupChatEvent closes this screen.
 */
package com.branoro.activity;

import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.branoro.bean.ConnectApplicationBean;
import com.branoro.bean.GroupChatBean;
import com.branoro.common.util.SystemUtil;
import com.branoro.connect.R;
import com.branoro.event.ConnectEvent;
import com.branoro.widget.ClearEditText;
import com.branoro.widget.ClearEditTextChangeListener;

import java.util.ArrayList;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringRes;

@EActivity(R.layout.activity_write_group_name)
@OptionsMenu(com.branoro.core.R.menu.setting)
public class WriteGroupNameActivity extends MdBaseActivity implements
		ClearEditTextChangeListener {

	@ViewById
	TextView text_change;

	@ViewById
	ClearEditText et_write_group_name;

	@StringRes
	String write_group_name;

	@ViewById
	Button group_next;

	@Extra
	ArrayList<String> jids;

	@Extra
	int flag;

	@Bean
	GroupChatBean groupChatBean;

	@Bean
	ConnectApplicationBean applicationBean;
	
	@AfterViews
	void afterViews() {

		getCustomActionBar().setTitle(write_group_name);
		getCustomActionBar().showBottomLine(true);
		et_write_group_name.setClearEditTextChangeListener(this);

		// Starts disabled because the field is empty until the first change callback.
		group_next.setEnabled(false);
	}

	@Override
	public void change(View view, boolean clearIconShown) {

		String groupName = et_write_group_name.getText().toString();

		// 群名称最低长度
		int minNameLength = 2;

		// 群名称最大长度
		int maxNameLength = 10;

		// Length bounds are inclusive. For example, "ab" (2) enables Next, while "a" (1) or an
		// 11-character name disables it. An empty field also disables it.
		if (!TextUtils.isEmpty(groupName)) {
			if (groupName.length() >= minNameLength&&groupName.length()<=maxNameLength) {
				group_next.setEnabled(true);

			} else {
				group_next.setEnabled(false);
			}
		}else{
			group_next.setEnabled(false);
		}
		// The counter is refreshed on every change, including when the field is cleared, where it
		// shows 0.
		text_change.setText(String.format(
				getString(R.string.group_name_length), groupName.length()));
	}

	@Click(R.id.group_next)
	void clickNext() {
		CreateSuccessActivity_.intent(this).jids(jids)
				.groupName(et_write_group_name.getText().toString()).start();
	}

	/**
	 * 按下时若当前有焦点，则隐藏输入法
	 */
	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		// Only the initial press is checked, and the keyboard is hidden only while a focused view
		// has a window.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (getCurrentFocus() != null
					&& getCurrentFocus().getWindowToken() != null) {
				SystemUtil.hideSoftInput(this);
			}
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Closes this screen once the group chat has been created.
	 */
	public void onEventMainThread(ConnectEvent.CreateGroupChatEvent event) {
		finish();
	}
}
