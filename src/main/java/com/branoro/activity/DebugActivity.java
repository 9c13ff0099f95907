/*
 * Lists the web modules found in the www folder under URL.PACKAGEPATH and opens one for debugging
 * when tapped. handleData runs once from afterViews on the UI thread, keeps each subfolder that
 * holds an index.html and hands the names to the adapter. A tap starts ModuleWebActivity with the
 * folder name as identifier and "debug" as from.
 */
package com.branoro.activity;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.branoro.adapter.DebugListAdapter;
import com.branoro.common.config.URL;
import com.branoro.core.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringRes;

/**
 * Descrition: H5模块调试列表
 */
@EActivity(R.layout.view_common_listview)
public class DebugActivity extends MdBaseActivity {

    @Bean
    DebugListAdapter adapter;

    @StringRes(R.string.debug_h5)
    String debug_h5;

    @ViewById
    ListView listView;

    @ViewById
    View empty_layout;

    /**
     * 控件初始化
     */
    @AfterViews
    void afterViews() {
        getCustomActionBar().setTitle(debug_h5);
        getCustomActionBar().showBottomLine(true);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String item = (String) parent.getAdapter().getItem(position);
                if (item != null) {
                    ModuleWebActivity_.intent(activity).from("debug").identifier(item).start();
                }
            }
        });
        handleData();
    }

    /**
     * 数据初始化
     */
    void handleData() {
        // With www holding a/index.html and an empty b/, only "a" is listed; plain files at the
        // top level are skipped.
        String path = URL.PACKAGEPATH + "/www";
        File file = new File(path);
        // If www does not exist, the adapter and the empty layout are left untouched.
        if (file.exists()) {
            String[] files = file.list();
            List<String> mDirs = new ArrayList<>();
            // list() returns null on an I/O error or when the path is not a folder, which leaves
            // the list empty.
            if (files != null) {
                for (String item : files) {
                    File temp_file = new File(path, item);
                    if (temp_file.isDirectory()) {
                        File index_file = new File(path + "/" + item, "index.html");
                        if (index_file.exists()) {
                            mDirs.add(item);
                        }
                    }
                }
            }

            adapter.setData(mDirs);
            adapter.notifyDataSetChanged();
            if (adapter.getCount() <= 0) {
                empty_layout.setVisibility(View.VISIBLE);
            } else {
                empty_layout.setVisibility(View.GONE);
            }
        }
    }

}
