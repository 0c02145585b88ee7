// Stand-in for AmazingListView's AmazingAdapter (com.foound.widget): a sectioned list adapter.
// Subclasses give the row views and the sections; each row gets its section header bound, shown
// on the first row of a section.
package com.foound.widget;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;

public abstract class AmazingAdapter extends BaseAdapter implements SectionIndexer {
	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		View view = getAmazingView(position, convertView, parent);
		boolean firstOfSection = getPositionForSection(getSectionForPosition(position)) == position;
		bindSectionHeader(view, position, firstOfSection);
		return view;
	}

	/** Asks for the next page of data (paged lists); called by the list, never by this class. */
	protected abstract void onNextPageRequested(int page);

	protected abstract void bindSectionHeader(View view, int position, boolean displaySectionHeader);

	/** Binds the pinned header of a list for the row at position (alpha 0-255). */
	public abstract void configurePinnedHeader(View header, int position, int alpha);

	public abstract View getAmazingView(int position, View convertView, ViewGroup parent);
}
