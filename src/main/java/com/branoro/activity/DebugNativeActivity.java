/*
 * Lists the package names of plugins installed through PluginManager and opens one in
 * ModuleNativeActivity when tapped. handleData runs once from afterViews on the UI thread, fills
 * the adapter, and shows the empty layout when no package name was collected.
 */
package com.branoro.activity;

import android.content.pm.PackageInfo;
import android.os.RemoteException;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.branoro.adapter.DebugListAdapter;
import com.branoro.core.R;
import com.morgoo.droidplugin.pm.PluginManager;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringRes;

/**
 * Descrition: 已安装插件APK调试列表
 */
@EActivity(R.layout.view_common_listview)
public class DebugNativeActivity extends MdBaseActivity {

    @Bean
    DebugListAdapter adapter;

    @StringRes(R.string.debug_native)
    String debug_native;

    @ViewById
    ListView listView;

    @ViewById
    View empty_layout;

    /**
     * 控件初始化
     */
    @AfterViews
    void afterViews() {
        getCustomActionBar().setTitle(debug_native);
        getCustomActionBar().showBottomLine(true);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String item = (String) parent.getAdapter().getItem(position);
                if (item != null) {
                    // The package name is the identifier the module screen is opened with.
                    ModuleNativeActivity_.intent(activity).identifier(item).start();
                }
            }
        });
        handleData();
    }

    /**
     * 数据初始化
     */
    void handleData() {
        List<PackageInfo> lists = null;
        List<String> mDirs = new ArrayList<>();
        try {
            lists = PluginManager.getInstance().getInstalledPackages(0);
            for(PackageInfo item: lists){
                mDirs.add(item.packageName);
            }
        } catch (RemoteException e) {
            // A RemoteException is printed and leaves mDirs with whatever was added before it, so
            // the screen falls back to the empty layout when nothing was.
            e.printStackTrace();
        }

        // Runs even after a failed query, so the adapter always receives the collected list.
        adapter.setData(mDirs);
        adapter.notifyDataSetChanged();
        if (adapter.getCount() <= 0) {
            empty_layout.setVisibility(View.VISIBLE);
        } else {
            empty_layout.setVisibility(View.GONE);
        }
    }

}
