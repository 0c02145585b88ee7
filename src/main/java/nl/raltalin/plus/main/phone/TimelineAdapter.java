/*
 * Shows a timeline as a list by flattening each run's visible main items into one row list,
 * optionally followed by a text message row. The rows are a mix of Item objects and one String,
 * and each row's view type comes from the runtime class of that element. Item rows show a
 * Picasso-loaded thumbnail, a name, up to two teaser lines and a label. The label is taken from
 * the shared state model and marks the row that is the current or the next item. Message rows are
 * disabled, so list clicks only ever reach Item rows. setData replaces all rows and tells the list
 * to redraw.
 */
package nl.raltalin.plus.main.phone;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.egeniq.widget.TextView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Arrays;

import nl.raltalin.plus.R;
import nl.raltalin.plus.ServiceContainer;
import nl.raltalin.plus.data.model.entity.Item;
import nl.raltalin.plus.data.model.entity.Run;

public class TimelineAdapter extends BaseAdapter
{
	/**
	 * The row types are indexes that ListView uses for recycling, so every value that
	 * getItemViewType returns must be below TYPE_COUNT.
	 */
	private static final int TYPE_REGULAR = 0;
	private static final int TYPE_MESSAGE = 1;
	private static final int TYPE_COUNT = 2;

	/**
	 * Holds the runs from the last setData call; it is only read while _items is rebuilt.
	 */
	private ArrayList<Run> _runs = new ArrayList<Run>();
	/**
	 * The displayed rows in order: Item objects grouped by run, then at most one String message at
	 * the end.
	 */
	private ArrayList<Object> _items = new ArrayList<Object>();

	/**
	 * Both lists are emptied first, so each call fully replaces the previous rows. Items keep the
	 * order of the runs array, and within a run the order returned by getVisibleMainItems.
	 */
	public void setData(Run[] runs, String message)
	{
		_runs.clear();
		_items.clear();

		_runs.addAll(Arrays.asList(runs));

		for(Run run : _runs)
			_items.addAll(Arrays.asList(run.getVisibleMainItems()));

		// The message row is added only when there are fewer than 3 items. For example, 2 items
		// give 3 rows and 3 items give 3 rows. A missing or empty message adds no row.
		if(_items.size() < 3 && !TextUtils.isEmpty(message))
			_items.add(message);

		// Without this call the ListView would keep using the old count and views after the lists
		// change.
		notifyDataSetChanged();
	}

	@Override
	public int getCount()
	{
		return _items.size();
	}

	@Override
	public Object getItem(int position)
	{
		return _items.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// The id is just the position, so ids do not follow an item when setData reorders the
		// rows.
		return position;
	}

	/**
	 * Returns -1 when the item is not a row, for example after a timeline change removed it.
	 * Callers must check for this before scrolling.
	 */
	public int getPositionForItem(Item item)
	{
		return _items.indexOf(item);
	}

	@Override
	public int getViewTypeCount()
	{
		return TYPE_COUNT;
	}

	@Override
	public int getItemViewType(int position)
	{
		// Any element that is not an Item, which here means only the message String, becomes a
		// message row.
		return getItem(position) instanceof Item? TYPE_REGULAR : TYPE_MESSAGE;
	}

	@Override
	public boolean isEnabled(int position)
	{
		// Disabled rows are not delivered to the list's item click listener, so the fragment's
		// cast of clicked rows to Item holds.
		return getItemViewType(position) != TYPE_MESSAGE;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		switch(getItemViewType(position))
		{
			case TYPE_REGULAR:
				convertView = _createItemView(position, convertView, parent);
				break;
			case TYPE_MESSAGE:
				convertView = _createMessageView(position, convertView, parent);
				break;
		}

		// Recycled views keep their old enabled state, so it is reset for every row.
		convertView.setEnabled(isEnabled(position));

		return convertView;
	}

	/**
	 * ListView only hands back a convertView of the same view type, so the tag on a reused view is
	 * always a ViewHolderItem.
	 */
	private View _createItemView(int position, View convertView, ViewGroup parent)
	{
		ViewHolderItem holder;

		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			convertView = inflater.inflate(R.layout.timeline_phone_item, null);

			holder = new ViewHolderItem();
			holder.thumb = (ImageView) convertView.findViewById(R.id.thumb);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.teaser1 = (TextView) convertView.findViewById(R.id.teaser1);
			holder.teaser2 = (TextView) convertView.findViewById(R.id.teaser2);
			holder.nowLabel = (TextView) convertView.findViewById(R.id.nowLabel);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolderItem) convertView.getTag();
		}

		Item item = (Item) getItem(position);

		// Clearing the image first stops a recycled row from showing the previous item's picture
		// while loading, or when this item has no thumb.
		holder.thumb.setImageDrawable(null);

		// If thumb is set
		if (item.getThumb() != null) {
			// The image format is chosen from the image view's current pixel width and height.
			String url = item.getThumb().getURL(item.getThumb().getFormat(holder.thumb.getWidth(), holder.thumb.getHeight()));
			Picasso.with(parent.getContext()).load(url).into(holder.thumb);
		}

		holder.name.setText(item.getName());

		// Visibility is set in both branches because a recycled row may have hidden or shown this
		// view for an earlier item.
		if(item.getTeaserText1().equals("")) {
			holder.teaser1.setVisibility(View.GONE);
		}
		else {
			holder.teaser1.setVisibility(View.VISIBLE);
			holder.teaser1.setText(item.getTeaserText1());
		}

		if(item.getTeaserText2().equals("")) {
			holder.teaser2.setVisibility(View.GONE);
		}
		else {
			holder.teaser2.setVisibility(View.VISIBLE);
			holder.teaser2.setText(item.getTeaserText2());
		}

		// Items are compared by reference with the state model's current and next item. When an
		// item is both, the current label wins; otherwise the label is hidden and its text
		// cleared.
		if(ServiceContainer.getInstance().getStateModel().getCurrentItem() == getItem(position)) {
			holder.nowLabel.setVisibility(View.VISIBLE);
			holder.nowLabel.setText(parent.getContext().getString(R.string.timeline_current));
		}
		else if(ServiceContainer.getInstance().getStateModel().getNextItem() == getItem(position)) {
			holder.nowLabel.setVisibility(View.VISIBLE);
			holder.nowLabel.setText(parent.getContext().getString(R.string.timeline_next));
		}
		else {
			holder.nowLabel.setVisibility(View.GONE);
			holder.nowLabel.setText("");
		}

		return convertView;
	}

	/**
	 * Builds or reuses the single-TextView row that shows the message String stored in _items.
	 */
	private View _createMessageView(int position, View convertView, ViewGroup parent)
	{
		ViewHolderMessage holder;

		if (convertView == null)
		{
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			convertView = inflater.inflate(R.layout.timeline_phone_item_message, null);

			holder = new ViewHolderMessage();
			holder.message = (TextView) convertView.findViewById(R.id.message);

			convertView.setTag(holder);
		}
		else
			holder = (ViewHolderMessage) convertView.getTag();

		String message = (String) getItem(position);

		holder.message.setText(message);

		return convertView;
	}

	/**
	 * Caches the child views of an item row in the row's tag so findViewById runs only when a row
	 * is inflated.
	 */
	private static class ViewHolderItem
	{
		ImageView thumb;
		TextView name;
		TextView teaser1;
		TextView teaser2;
		TextView nowLabel;
	}

	private static class ViewHolderMessage
	{
		TextView message;
	}
}
