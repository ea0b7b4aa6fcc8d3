/*
 * Grid adapter for the chooser dialog that shows each ResolveInfo as a label and an icon loaded
 * through PackageManager. ChooserDialog builds it over the visible tile list, and
 * ChooserItemClickListener later calls removeItem and addItem to expand that list before notifying
 * the grid.
 */
package com.lorrelix.dzzz.chooser;

import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrelix.dzzz.R;

import java.util.List;

class ChooserAdapter extends BaseAdapter
{
	final ChooserDialog chooser;
	private PackageManager packageManager = null;
	private LayoutInflater inflater = null;
	/**
	 * The visible tile list, mutated in place by removeItem and addItem; it is the list
	 * ChooserDialog passes in, not the full app list.
	 */
	private List items = null;

	ChooserAdapter(ChooserDialog chooser, PackageManager packageManager, LayoutInflater inflater, List items) {
		super();
		this.chooser = chooser;
		this.packageManager = packageManager;
		this.inflater = inflater;
		this.items = items;
	}

	private View inflateItemView(ViewGroup parent) {
		return inflater.inflate(R.layout.custom_chooser_item, parent, false);
	}

	private void bindItemView(int position, View itemView) {
		TextView titleText = itemView.findViewById(R.id.textView1);
		ImageView iconView = itemView.findViewById(R.id.imageView1);
		// A placeholder entry with null activityInfo is not bound, so its tile keeps whatever the
		// layout or a reused view already shows.
		if (((ResolveInfo)items.get(position)).activityInfo != null)
		{
			titleText.setText(((ResolveInfo) items.get(position)).loadLabel(packageManager));
			iconView.setImageDrawable(((ResolveInfo) items.get(position))
					.loadIcon(packageManager));
		}
	}

	public void removeItem(int position) {
		items.remove(position);
	}

	public void addItem(ResolveInfo iInfo)
	{
		items.add(iInfo);
	}

	public int getCount() {
		return items.size();
	}

	public Object getItem(int position) {
		return items.get(position);
	}

	public long getItemId(int position) {
		// Uses the position as the id, so ids shift after removeItem.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// Only inflates when the grid offers no view to reuse; binding then runs on either view.
		if (convertView == null) {
			convertView = inflateItemView(parent);
		}
		bindItemView(position, convertView);
		return convertView;
	}
}
