/*
 * Click handler for the chooser grid that either expands the list or launches the chosen app. A
 * tap on the placeholder tile swaps it for the hidden entries and enlarges the grid; a tap on a
 * real app cancels the dialog, points the shared intent at that activity, and starts it, with a
 * result request when a request code extra is present.
 */
package com.lorrelix.dzzz.chooser;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.lorrelix.dzzz.util.DisplayUtil;

class ChooserItemClickListener implements AdapterView.OnItemClickListener
{
	final ChooserDialog chooser;
	final ChooserAdapter adapter;
	final Intent intent;

	ChooserItemClickListener(ChooserDialog chooser, ChooserAdapter adapter, Intent intent) {
		this.chooser = chooser;
		this.adapter = adapter;
		this.intent = intent;
	}
	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		ResolveInfo item = (ResolveInfo) adapter.getItem(position);
		ActivityInfo appInfo = item.activityInfo;
		// Null activityInfo is the placeholder tile. It is removed and the entries from index 5 of
		// the full list are appended.
		if (appInfo == null)
		{
			adapter.removeItem(position);
			// Index 5 matches the five real tiles ChooserDialog showed before the placeholder;
			// with 8 apps, removing the placeholder leaves 5 tiles and indexes 5 to 7 are
			// appended, giving all 8.
			for (int i=5; i<chooser.items.size(); i++) {
				adapter.addItem((ResolveInfo)chooser.items.get(i));
			}
			ViewGroup.LayoutParams lp = chooser.gridView.getLayoutParams();
			// More than nine apps get three rows of 101dp; otherwise three rows of 95dp.
			if (chooser.items.size() > 9) {
				lp.height = DisplayUtil.dpToPx(chooser.activity, 101 * 3);
			} else {
				lp.height = DisplayUtil.dpToPx(chooser.activity, 95 * 3);
			}

			// The grid only redraws with the new tiles and height after this notification.
			adapter.notifyDataSetChanged();
		} else {
			// The dialog closes before the launch so it does not stay over the started activity.
			chooser.dialog.cancel();
			// Setting an explicit component sends the intent to the tapped activity only.
			ComponentName name = new ComponentName(appInfo.applicationInfo.packageName, appInfo.name);
			intent.setComponent(name);

			if (!intent.hasExtra("customer_extra_request_code")) {
				chooser.activity.startActivity(intent);
			} else {
				// The code is read, then the extra is stripped so the target app does not receive
				// it; 0 is the fallback if the extra has no int value.
				int requestcode = intent.getIntExtra("customer_extra_request_code", 0);
				intent.removeExtra("customer_extra_request_code");
				chooser.activity.startActivityForResult(intent, requestcode);
			}
		}
	}
}
