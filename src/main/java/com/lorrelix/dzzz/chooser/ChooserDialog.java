/*
 * Custom app chooser dialog that lays out ResolveInfo entries in a three-column grid and hands
 * them to ChooserAdapter, with clicks handled by ChooserItemClickListener. The constructor sets up
 * the window, picks the grid height and the visible tiles from the list size, and show displays
 * it. The full list stays in items so the click listener can append the hidden entries when the
 * placeholder tile is tapped.
 */
package com.lorrelix.dzzz.chooser;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.TextView;

import com.lorrelix.dzzz.R;
import com.lorrelix.dzzz.util.DisplayUtil;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("rawtypes")
public class ChooserDialog
{
    /**
     * These fields are package-visible because ChooserItemClickListener reads the activity,
     * dialog, grid and full list.
     */
    final Activity activity;
    final Dialog dialog;
    final GridView gridView;
    final List items;
    /**
     * Row height in dp, converted to pixels with DisplayUtil.dpToPx.
     */
    private final int itemHeight = 95;
    private final int padding = 18;
    /**
     * Tiles per row; the size thresholds below are derived from it.
     */
    private final int columns = 3;

    /**
     * 当分享列表为6项及以下时，将列表作为一个页面显示，个数超过时，显示5项加一项展开其余项的占位项
     * @param activity            当前页面
     * @param intent              分享的列表intent
     * @param iInfoLst            分享列表
     * @param dialogTitle         标题
     */
    public ChooserDialog(Activity activity, final Intent intent, List iInfoLst, CharSequence dialogTitle) {
        this.activity = activity;
        this.items = iInfoLst;
        this.dialog = new Dialog(this.activity);
        // Drops the title bar so the layout's own tvTitle carries the title.
        this.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
        layoutParams.gravity = Gravity.CENTER;
        dialog.getWindow().setAttributes(layoutParams);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setWindowAnimations(R.style.CustomChooserAni);

        // Touching outside does not close it, but setCancelable(true) still lets the back key
        // cancel.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.custom_chooser);
        dialog.setCancelable(true);

        TextView tvTitle = dialog.findViewById(R.id.tvTitle);
        tvTitle.setText(dialogTitle);

        gridView = dialog.findViewById(R.id.gridView1);

        List shareApps = new ArrayList();
        // Three or fewer apps fit one row, so the grid is one row high and shows them all.
        if (iInfoLst.size() <= columns) {
            gridView.getLayoutParams().height = DisplayUtil.dpToPx(this.activity, itemHeight);
            shareApps.addAll(iInfoLst);
        } else if (iInfoLst.size() > columns * 2) {
            for (int i = 0; i < columns*2 -1; i++) {
                shareApps.add(iInfoLst.get(i));
            }
            // A ResolveInfo with null activityInfo marks the expand tile that the click listener
            // looks for.
            ResolveInfo iInfo = new ResolveInfo();
            iInfo.activityInfo = null;
            shareApps.add(iInfo);
            gridView.getLayoutParams().height = DisplayUtil.dpToPx(this.activity,itemHeight * 2);
        } else {
            gridView.getLayoutParams().height = DisplayUtil.dpToPx(this.activity,itemHeight * 2);
            shareApps.addAll(iInfoLst);
        }
        ChooserAdapter adapter = new ChooserAdapter(this,
                activity.getPackageManager(),
                dialog.getLayoutInflater(),
                shareApps);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new ChooserItemClickListener(this, adapter, intent));
    }

    public void show() {
        // Guards the call, though the constructor always assigns the dialog.
        if (this.dialog != null) {
            dialog.show();
        }
    }



}
