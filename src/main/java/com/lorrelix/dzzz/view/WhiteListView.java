/*
 * A frame layout that lists installed packages for the whitelist, with a letter side bar that
 * writes its hint into the index_hint text view. setPackages drops a fixed set of package names,
 * puts whitelisted packages ahead of the rest, and hands that list and the set to a new
 * PackageListAdapter. It then shows the list and side bar in place of the loading indicator.
 */
package com.lorrelix.dzzz.view;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrelix.dzzz.R;
import com.lorrelix.dzzz.util.PackageListAdapter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class WhiteListView extends FrameLayout {

    PackageListAdapter adapter;

    ListView listView;

    private SideBar sideBar;

    public WhiteListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.fragment_whitelist, this);

        findViews();
    }

    private void findViews() {
        sideBar = findViewById(R.id.sideBar);
        TextView dialog = findViewById(R.id.index_hint);
        sideBar.setTextView(dialog);
        listView = findViewById(R.id.list_whitelist);

        sideBar.setOnTouchingLetterChangedListener(new com.lorrelix.dzzz.view.LetterTouchListener(this));

    }

    public void setPackages(java.util.List packages, HashSet whitelist) {
        // If either argument is null, it returns at once and the loading indicator stays on
        // screen.
        if (packages == null || whitelist == null) return;

        List whiteApps = new ArrayList<>();
        List regApps = new ArrayList<>();
        //将packages分类加到不同的list中
        for (int i = 0; i < packages.size(); i++) {
            // Each element must be a PackageInfo, or the cast throws ClassCastException.
            PackageInfo appInfo = (PackageInfo) packages.get(i);
            //去除本app
            String packageName = appInfo.packageName;
            if (packageName.equals("com.lorrelix.dzzz")) {
                continue;
            }
            // These and the following names are always left out, whatever the whitelist holds.
            if (packageName.equals("com.yirga.shutapp")) {
                continue;
            }
            if (packageName.equals("com.android.settings")) {
                continue;
            }
            //下载管理控制
            if (packageName.equals("com.android.providers.downloads.ui")) {
                continue;
            }
            if (packageName.equals("com.android.providers.downloads")) {
                continue;
            }
            // Within each group, packages keep the order they had in the input.
            if (whitelist.contains(packageName)) {
                whiteApps.add(appInfo);
            } else {
                regApps.add(appInfo);
            }
        }
        //将分类好的list加起来

        regApps.addAll(0, whiteApps);
        // Each call creates a new adapter that replaces the earlier one.
        adapter = new PackageListAdapter(getContext(), regApps, whitelist);
        listView.setAdapter(adapter);

        listView.setVisibility(VISIBLE);
        sideBar.setVisibility(VISIBLE);
        findViewById(R.id.loading).setVisibility(INVISIBLE);
    }


    public void setPanelVisible(boolean visible) {
        if (visible) {
            this.setVisibility(VISIBLE);
        } else {
            this.setVisibility(INVISIBLE);
        }
    }


}
