/*
 * Feeds a list view of installed packages, one row per PackageInfo, showing icon, label and a
 * toggle for whether the package name is in the whitelist. The whitelist passed in is the same
 * list that WhiteListCheckListener edits in place, so the caller sees toggles without any
 * callback. The SectionIndexer methods look labels up from the PackageManager on each call rather
 * than caching them.
 */
package com.lorrelix.dzzz.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.lorrelix.dzzz.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class WhiteListAdapter extends BaseAdapter implements SectionIndexer {
    /**
     * Raw list of PackageInfo; getItem and the check listener cast entries back to PackageInfo.
     */
    List packages;
    LayoutInflater inflater;
    PackageManager packageManager;
    /**
     * Holds package-name strings; read by getView and getPositionForSection, written by
     * WhiteListCheckListener through this field.
     */
    final ArrayList whitelist;
    private final Context context;

    public WhiteListAdapter(Context context, List packages, ArrayList whitelist) {
        super();
        inflater = LayoutInflater.from(context);
        packageManager = context.getPackageManager();
        this.packages = packages;
        this.whitelist = whitelist;
        this.context = context;
    }


    @Override
    public int getCount() {
        return packages.size();
    }

    @Override
    public Object getItem(int i) {
        return packages.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    /**
     * Returns the first position whose label starts with the section char ('#': outside A to Z, as
     * AppEntry files it), skipping whitelisted packages. Returns -1 if nothing matches or any
     * package lookup fails.
     */
    @Override
    public int getPositionForSection(int section) {
        for (int i = 0; i < getCount(); i++) {
            PackageInfo packageInfo = (PackageInfo) getItem(i);
            if (whitelist.contains(packageInfo.packageName))
                continue;

            String appLabel = null;
            try {
                appLabel =
                        packageManager.getApplicationLabel(packageManager.getApplicationInfo(packageInfo.packageName, 0)).toString();
            } catch (final PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                return -1;
            }

            // Example: label "camera" gives 'C' and matches section 'C'; "3D viewer" gives '3',
            // which is outside A to Z and becomes '#'.
            char firstChar = appLabel.toUpperCase(Locale.US).charAt(0);
            if (firstChar < 'A' || firstChar > 'Z') {
                firstChar = '#';
            }
            // section is compared as a char code, so callers pass e.g. (int) 'C', which is 67, not
            // a section index.
            if (firstChar == section) {
                return i;
            }
        }

        return -1;
    }

    @Override
    public int getSectionForPosition(int position) {
        PackageInfo packageInfo = (PackageInfo) getItem(position);

        char firstChar = 0;
        try {
            // Returns the label's raw first character as an int, neither upper-cased nor mapped to
            // '#'; it stays 0 when the package lookup fails.
            firstChar =
                    packageManager.getApplicationLabel(packageManager.getApplicationInfo(packageInfo.packageName, 0)).charAt(0);
        } catch (final PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return firstChar;
    }

    @Override
    public Object[] getSections() {
        return null;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        WhiteListViewHolder holder;
        // Recycled rows carry their holder in the tag, so inflation, font application and
        // findViewById run only when a new row is created.
        if (view == null) {
            holder = new WhiteListViewHolder(this);
            view = inflater.inflate(R.layout.whitelist_item, null);
            FontUtils.applyFont(context.getApplicationContext(), (ViewGroup) view);
            holder.icon = view.findViewById(R.id.list_item_icon);
            holder.text = view.findViewById(R.id.list_item_text);
            holder.toggle = view.findViewById(R.id.toggleButton);
            view.setTag(holder);
        } else {
            holder = (WhiteListViewHolder) view.getTag();
        }

        // Bind the data efficiently with the holder.
        PackageInfo info = (PackageInfo) packages.get(i);
        try {
            holder.icon.setImageDrawable(packageManager.getApplicationIcon(info.packageName));
            holder.text.setText(packageManager.getApplicationLabel(packageManager.getApplicationInfo(info.packageName, 0)));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        ToggleButton toggle = holder.toggle;
        // Replaces any click listener left from an earlier binding of this recycled view.
        view.setOnClickListener(new ToggleClickListener(this, toggle));

        // The old listener is detached before setChecked; otherwise syncing the state for the new
        // position would fire the previous position's listener and add or remove the wrong
        // package.
        holder.toggle.setOnCheckedChangeListener(null);
        if (whitelist.contains(info.packageName)) {
            holder.toggle.setChecked(true);
        } else {
            holder.toggle.setChecked(false);
        }
        // Bound to position i, so later user toggles edit this row's package.
        holder.toggle.setOnCheckedChangeListener(new WhiteListCheckListener(this, i));

        return view;
    }
}
