/*
 * Lets the user choose which listed apps go in the stored whitelist. onResume reads the stored
 * whitelist and then asks the shared InstallListLoader for the app list. onListLoaded drops the
 * built-in default packages, and showList moves whitelisted apps to the top and binds them,
 * together with whiteList, to a WhiteListAdapter. onPause unregisters from the loader and, if the
 * in-memory whiteList no longer equals the stored one, saves it and broadcasts a change action. A
 * SideBar letter scrolls the list to that section, and onDestroy notifies the fragment named by
 * the "parent_class" argument.
 */
package com.lorrelix.dzzz.main.enabled.whitelist;

import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrelix.dzzz.R;
import com.lorrelix.dzzz.log.NoopLog;
import com.lorrelix.dzzz.main.enabled.SubFragmentExitListener;
import com.lorrelix.dzzz.util.WhiteListAdapter;
import com.lorrelix.dzzz.util.WhiteListStore;
import com.lorrelix.dzzz.view.LetterListener;
import com.lorrelix.dzzz.view.SideBar;

import java.util.ArrayList;
import java.util.List;

/***
 *       add app to white list to let these app bypass.
 */
public class WhiteListFragment extends Fragment implements PackageListCallback, LetterListener {

    private ListView listView;

    private WhiteListAdapter adapter;

    private View loadingView;

    private SideBar sideBar;

    /**
     * This is the loader's own cached list object, not a copy, so the removals and reordering done
     * here also change what later load calls hand out.
     */
    private List packages;

    /**
     * Holds the package names read in onResume and passed to the adapter; onPause compares it with
     * the stored list to decide whether to save.
     */
    private ArrayList whiteList;

    private SubFragmentExitListener parentFragment;

    /**
     * Built once per class load; onListLoaded removes its entries from the shown list.
     */
    private static final List defaultWhiteList = new DefaultWhiteList();




    private ArrayList loadWhiteList() {
        return WhiteListStore.loadWhitelist(getActivity().getApplicationContext());
    }

    private boolean isWhiteListChanged() {

        // ArrayList.equals needs the same names in the same order, so a plain reordering also
        // counts as a change and triggers a save.
        boolean result = !WhiteListStore.loadWhitelist(getActivity().getApplicationContext()).equals(whiteList);
        NoopLog.warn("WhiteListFragment", "isWhiteListChanged(): " + result);
        return result;
    }

    public void showList() {
        // always shown at the top of white list
        List selectedPkgList = new ArrayList();
        // Whitelisted apps are collected in their current order, then removed and reinserted at
        // index 0; for [A, B, C] with only C whitelisted, the list becomes [C, A, B].
        for (int i = 0; i < packages.size(); ++i) {
            PackageInfo pkgInfo = (PackageInfo) packages.get(i);
            if (whiteList.contains(pkgInfo.packageName)) {
                selectedPkgList.add(pkgInfo);
            }
        }
        packages.removeAll(selectedPkgList);
        packages.addAll(0, selectedPkgList);

        adapter = new WhiteListAdapter(getActivity().getApplicationContext(), packages, whiteList);
        listView.setAdapter(adapter);
        listView.setVisibility(View.VISIBLE);
        sideBar.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onLetterChanged(String letter) {
        if (adapter != null) {
            // Only the first character is used, and -1 means the adapter has no section for it, so
            // the list stays where it is.
            int position = adapter.getPositionForSection(letter.charAt(0));
            if (position != -1) {
                listView.setSelection(position);
            }
        }
    }

    @Override
    public void onListLoaded(List packages) {
        this.packages = packages;

        ArrayList defaultPkgList = new ArrayList();
        // Default packages are gathered first and removed after the loop, because removing inside
        // the for-each would throw ConcurrentModificationException.
        for (PackageInfo pkgInfo : (List<PackageInfo>) this.packages) {
            if (defaultWhiteList.contains(pkgInfo.packageName)) {
                defaultPkgList.add(pkgInfo);
            }
        }
        packages.removeAll(defaultPkgList);

        showList();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_whitelist, container, false);
        listView = view.findViewById(R.id.list_whitelist);
        sideBar = view.findViewById(R.id.sideBar);
        TextView indexHint = view.findViewById(R.id.index_hint);
        sideBar.setTextView(indexHint);
        sideBar.setOnTouchingLetterChangedListener(this);

        loadingView = view.findViewById(R.id.loading);

        // If the tag matches no fragment, parentFragment stays null, which onDestroy handles; a
        // match that isn't a SubFragmentExitListener throws ClassCastException.
        String parentTag = getArguments().getString("parent_class");
        parentFragment = (SubFragmentExitListener) getFragmentManager().findFragmentByTag(parentTag);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (parentFragment != null) {
            parentFragment.onSubFragmentExit(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Unregistering here stops a load that is still running from calling onListLoaded on a
        // paused fragment.
        InstallListLoader.getInstance(getActivity().getApplicationContext()).unregister(this);

        if (isWhiteListChanged()) {
            // save white list and notify the change
            WhiteListStore.saveWhitelist(getActivity().getApplicationContext(), whiteList);
            getActivity().sendBroadcast(new Intent("com.lorrelix.dzzz.ACTION_WHITELIST_CHANGED"));
        }
    }

    @Override
    public void onResume() {

        super.onResume();

        // The whitelist must be read before load, because with a cached list load calls
        // onListLoaded, and so showList, straight away.
        whiteList = loadWhiteList();
        InstallListLoader.getInstance(getActivity().getApplicationContext()).load(this);
    }
}
