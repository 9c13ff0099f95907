/*
 * Stand-in for aFileChooser (com.ipaulpro.afilechooser), which is not served on Maven Central.
 * Written from this app's caller (ChatActivity starts it for a result and reads the Uri from
 * getData()): lists the folders and files under external storage, a tap on a folder opens it,
 * a tap on a file returns RESULT_OK with the file's Uri, back goes up a folder or cancels.
 * Built in code; it needs an <activity> entry in the manifest.
 */
package com.ipaulpro.afilechooser;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class FileChooserActivity extends Activity {

    public static final String PATH = "path";
    public static final String EXTERNAL_BASE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();

    private String mPath;
    private ListView mListView;
    private final List<File> mFiles = new ArrayList<File>();
    private ArrayAdapter<String> mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mListView = new ListView(this);
        mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File file = mFiles.get(position);
                if (file.isDirectory()) {
                    showDirectory(file.getAbsolutePath());
                } else {
                    finishWithResult(file);
                }
            }
        });
        setContentView(mListView);
        String path = savedInstanceState != null ? savedInstanceState.getString(PATH) : null;
        showDirectory(path != null ? path : EXTERNAL_BASE_PATH);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(PATH, mPath);
    }

    private void showDirectory(String path) {
        mPath = path;
        setTitle(path);
        mFiles.clear();
        File[] files = new File(path).listFiles();
        if (files != null) {
            List<File> list = new ArrayList<File>(Arrays.asList(files));
            for (int i = list.size() - 1; i >= 0; i--) {
                if (list.get(i).getName().startsWith(".")) {
                    list.remove(i);
                }
            }
            // folders first, then files, each by name
            java.util.Collections.sort(list, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    if (a.isDirectory() != b.isDirectory()) {
                        return a.isDirectory() ? -1 : 1;
                    }
                    return a.getName().compareToIgnoreCase(b.getName());
                }
            });
            mFiles.addAll(list);
        }
        mAdapter.clear();
        for (File f : mFiles) {
            mAdapter.add(f.isDirectory() ? f.getName() + "/" : f.getName());
        }
        mAdapter.notifyDataSetChanged();
    }

    private void finishWithResult(File file) {
        if (file != null) {
            setResult(RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        if (mPath != null && !mPath.equals(EXTERNAL_BASE_PATH) && new File(mPath).getParent() != null) {
            showDirectory(new File(mPath).getParent());
        } else {
            setResult(RESULT_CANCELED);
            super.onBackPressed();
        }
    }
}
