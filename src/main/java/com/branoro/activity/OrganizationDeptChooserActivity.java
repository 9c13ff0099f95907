/*
 * Lets the user pick organization groups and turns them into a list of distinct user jids.
 * nodeList holds the picked nodes, shown in a horizontal RecyclerView. Each change to it runs
 * getAllJids on a background thread, which expands every group through getJids, caches the result
 * by group id in jidsMap and merges it into allPersonlist. refreshSelected then updates the OK
 * button count, or drops the newest node once LIMIT is reached. Blocks synchronized on the
 * activity guard both lists across the UI and background threads.
 */
package com.branoro.activity;

import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.branoro.adapter.OrganizationDeptHorizontalAdapter;
import com.branoro.bean.ApplicationBean;
import com.branoro.common.util.FragmentUtil;
import com.branoro.connect.R;
import com.branoro.event.ConnectEvent;
import com.branoro.fragment.OrganizationChooserGroupsFragment;
import com.branoro.fragment.OrganizationChooserGroupsFragment_;
import com.lannonix.unicorn.xmpp.interfaces.RyOrganizationNode;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringRes;

/**
 * 选择部门页面
 */
@EActivity(R.layout.activity_organization_dept_chooser)
@OptionsMenu(R.menu.organization_dept_chooser)
public class OrganizationDeptChooserActivity extends MdBaseActivity {
	@ViewById(R.id.selected)
	RecyclerView selected;
	@ViewById(R.id.ok)
	Button btOk;
	@Bean
	ApplicationBean applicationBean;
	@Extra
	String from;
	@Bean
	OrganizationDeptHorizontalAdapter adapter;
	@ViewById(R.id.confirm_layout)
	View confirm_layout;
	@StringRes(com.branoro.core.R.string.add)
	String addTitle;
	public final static int REQUEST_CODE = 11;
    /**
     * Cap on distinct jids; refreshSelected and clickOk treat a count of LIMIT or more as too
     * many.
     */
    public final static int LIMIT =1000;
	private OrganizationChooserGroupsFragment currentFragment;

	private List<RyOrganizationNode> nodeList;
    /**
     * Jid lists per group id, filled when a group is first expanded and reused afterwards;
     * clickClear leaves this map intact.
     */
    private ConcurrentHashMap<String, List<String>> jidsMap;

	@AfterViews
	void afterViews() {
		getCustomActionBar().setTitle(addTitle);
		getCustomActionBar().showBottomLine(true);
		currentFragment = OrganizationChooserGroupsFragment_.builder().build();
		FragmentUtil.replaceFragment(getSupportFragmentManager(), currentFragment, com.branoro.core.R.id.container);
		nodeList = new ArrayList<>();
		jidsMap = new ConcurrentHashMap<>();
		allPersonlist = new ArrayList<>();
		adapter.setData(getNodeList());
		LinearLayoutManager manager = new LinearLayoutManager(this);
		manager.setOrientation(LinearLayoutManager.HORIZONTAL);
		selected.setLayoutManager(manager);
		selected.setHasFixedSize(true);
		selected.setAdapter(adapter);
		adapter.setOnItemClickListener(new OrganizationDeptHorizontalAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(View v, int position) {
				RyOrganizationNode item = adapter.getDatas().get(position);
				if (item != null) {
					synchronized (OrganizationDeptChooserActivity.this) {
						// Tapping a chip removes that node from the selection, recounts the jids
						// and posts a sticky GroupDeletEvent carrying that node.
						nodeList.remove(item);
					}
					getAllJids();
					EventBus.getDefault().postSticky(new ConnectEvent.GroupDeletEvent(item));
				}
			}
		});
	}
	@OptionsItem(R.id.action_clear)
	synchronized void clickClear(){
		// allPersonlist is emptied directly here instead of through getAllJids, so refreshSelected
		// shows a count of zero at once.
		allPersonlist.clear();
		nodeList.clear();
		currentFragment.clearSelected();
		refreshSelected();
	}
     @UiThread(propagation = UiThread.Propagation.REUSE)
	public void refreshSelected() {
		synchronized (this) {
		if(allPersonlist.size() >= LIMIT){
			applicationBean.showToast(String.format(getString(com.branoro.core.R.string.tips_chooser_limit), LIMIT));
			// Over the cap, the most recently added node is undone: a sticky delete event for it
			// is posted, the node is removed and getAllJids recounts, which calls back here. For
			// example, groups with 600 and then 450 distinct jids reach 1050, so the second group
			// is dropped and 600 remain.
			EventBus.getDefault().postSticky(new ConnectEvent.GroupDeletEvent(nodeList.get(nodeList.size() - 1)));
			nodeList.remove(nodeList.size() - 1);
			getAllJids();
		} else {
			btOk.setText(String.format(getString(com.branoro.core.R.string.dept_chooser_limit),
					allPersonlist.size()));
			adapter.setData(getNodeList());
			adapter.notifyDataSetChanged();
			if (adapter.getItemCount() > 0) {
				selected.smoothScrollToPosition(adapter.getItemCount() - 1);
			}
			if(currentFragment != null) {
				currentFragment.refresh();
			}
		}
		}
	}

	public List<RyOrganizationNode> getNodeList() {
		return nodeList;
	}

	public synchronized void removeNode(RyOrganizationNode node) {
		if(nodeList.contains(node)) {
			nodeList.remove(node);
			getAllJids();
		}
	}

	public synchronized void addNode(RyOrganizationNode node) {
		nodeList.add(node);
		getAllJids();
	}

    //=======获取所有的人员jid begin==================================================================
    private ArrayList<String> allPersonlist;
     @Background
    void getAllJids() {
		synchronized (this) {
		showLoading(false);
        allPersonlist.clear();
        for (RyOrganizationNode item : nodeList) {
            if (item.getType() == RyOrganizationNode.NodeType.group) {
				List<String> jids;
                if (!jidsMap.containsKey(item.getGroupId())) {
					jids = new ArrayList<>();
					// getJids measures against allPersonlist as filled so far. When it reports the
					// cap, the group is not cached, a toast is shown and the pass ends without
					// calling refreshSelected, so the button text and chips are not updated.
					boolean isLimit = getJids(item, jids);
					if(!isLimit){
						applicationBean.showToast(String.format(getString(com.branoro.core.R.string.tips_chooser_limit), LIMIT));
						hideLoading();
						return;
					}
                    jidsMap.put(item.getGroupId(), jids);
                } else {
                    jids = jidsMap.get(item.getGroupId());
                }
                for (String jid : jids) {
                    // The contains check counts a jid shared by several groups only once.
                    if (!allPersonlist.contains(jid)) {
                        allPersonlist.add(jid);
                    }
                }
            }
        }
		refreshSelected();
		hideLoading();
		}
    }

	/**
	 * Collects user jids under node, descending into subgroups. Returns false when
	 * allPersonlist plus jids exceed LIMIT on entry to node or any subgroup. Otherwise it returns true.
	 */
	public boolean getJids(RyOrganizationNode node, List<String> jids){
		boolean isOverLimit = true;
		// The cap is checked only on entry to a node, so users added from one level can push past
		// LIMIT. With 990 collected and a group of 30 direct users, 990 + 0 passes and 1020
		// results; refreshSelected catches this afterwards.
		if(allPersonlist.size() + jids.size() > LIMIT){
			isOverLimit = false;
		}else{
			List<RyOrganizationNode> lists = node.getChildren(true);
			if (!lists.isEmpty()) {
				for (RyOrganizationNode item : lists) {
					if (item.getType() == RyOrganizationNode.NodeType.user) {
						jids.add(item.getJid());
					} else if (item.getType() == RyOrganizationNode.NodeType.group) {
						// A false from any subgroup stops the whole walk; jids may then hold a
						// partial list, which getAllJids does not cache.
						if (!getJids(item, jids)) {
							return false;
						}
					}
				}
			}
		}
		return isOverLimit;
	}
     //=======获取所有的人员jid end====================================================================


	@Click(R.id.ok)
	synchronized void clickOk() {
		if (allPersonlist.isEmpty()) {
            applicationBean.showToast(getString(com.branoro.core.R.string.tips_contact_choose_null));
		}else if(allPersonlist.size() >= LIMIT){
            applicationBean.showToast(String.format(getString(com.branoro.core.R.string.tips_chooser_limit), LIMIT));
		} else {
			int count = 0;
			StringBuilder stringBuilde = new StringBuilder();
			for (RyOrganizationNode node:nodeList){
				count++;
				// Names are joined with "-" between them: nodes A, B and C give "A-B-C".
				if (count <nodeList.size()) {
					stringBuilde.append(node.getName() + "-");
				}else {
					stringBuilde.append(node.getName());
				}
			}
			String[] allPersonStrs = allPersonlist.toArray(new String[allPersonlist.size()]);
			// For department group creation the jids go on to WriteGroupNameActivity; otherwise
			// the caller receives discussion_name and jids as extras with RESULT_OK.
			if (from != null && from.equals(CreateGroupActivity.GROUP_BY_DEPARTMENT)) {
				WriteGroupNameActivity_.intent(this).jids(allPersonlist).start();
				finish();
			} else {
				Intent intent = new Intent();
				intent.putExtra("discussion_name",stringBuilde.toString());
				intent.putExtra("jids", allPersonStrs);
				setResult(RESULT_OK, intent);
				finish();
			}
		}
	}
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK
				&& currentFragment instanceof OrganizationChooserGroupsFragment){
			// Back first lets the fragment return to a parent level.
			if (currentFragment.preOrgan()){
				return  true;
			}
		}
		return super.onKeyUp(keyCode, event);
	}


}
