/*
 * Turns an array of runs into one flat row list and builds a view for each row in one of two
 * layouts. The rows are each run's visible main items in order, plus a trailing message string
 * when fewer than three items result. getView stores every view it builds in _views at its
 * position, and setSelectedItemIndex looks views up there, so a row must be built before it can be
 * selected. Item row clicks go to the registered OnClickListener with the row's position and item,
 * and the now/next label is read from the shared state model on each bind.
 */
package nl.raltalin.plus.main.tablet;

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

public class TimelineAdapter extends BaseAdapter {

	/**
	 * getItemViewType returns one of the first two values, and TYPE_COUNT tells the framework how
	 * many row layouts exist for view recycling.
	 */
	private static final int	TYPE_REGULAR = 0;
	private static final int	TYPE_MESSAGE = 1;
	private static final int	TYPE_COUNT   = 2;
	
	private ArrayList<Run>		_runs  = new ArrayList<Run>();
	/**
	 * Holds Item objects and at most one String, the message, always last; the mixed content is
	 * why the element type is Object.
	 */
	private ArrayList<Object>	_items = new ArrayList<Object>();
	
	
	private OnClickListener			_onClickListener = null;
	/**
	 * Views indexed by row position, filled by getView; setData empties it, so selection only
	 * works again once the rows are rebuilt.
	 */
	private ArrayList<View>			_views 			 = new ArrayList<View>();
	/**
	 * Remembered so the next selection can clear it; only one row is marked selected at a time.
	 */
	private View					_selectedView;
	
	
	/**
	 * Example: two runs with one visible item each give two items, which is fewer than three, so a
	 * non-empty message becomes the third row; with three items the message is dropped. A null or
	 * empty message is never added.
	 */
	public void setData(Run[] runs, String message) {
		_runs.clear();
		_items.clear();
		_views.clear();
		
		_runs.addAll(Arrays.asList(runs));
		
		for(Run run : _runs) {
			_items.addAll(Arrays.asList(run.getVisibleMainItems()));
		}
		
		// Only show the message when there are few items
		
		if(_items.size() < 3 && !TextUtils.isEmpty(message)) {
			_items.add(message);
		}
		
		notifyDataSetChanged();
	}

	
	/**
	 * Uses equals on the row list, so it returns -1 for an item that is not shown.
	 */
	public int getIndexForItem(Item item) {
		return _items.indexOf(item);
	}
	
	/**
	 * The index must be below the number of views built since the last setData, or ArrayList.get
	 * throws.
	 */
	public void setSelectedItemIndex(int index) {
		
		if(_selectedView != null)
			_selectedView.setSelected(false);
		
		View view = _views.get(index);
		view.setSelected(true);
		_selectedView = view;
	}
	
	public void setOnClickListener(OnClickListener onClickListener) {
		_onClickListener = onClickListener;
	}
	

	@Override
	public int getCount() {
		return _items.size();
	}

	@Override
	public Object getItem(int position) {
		return _items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return TYPE_COUNT;
	}
	
	@Override
	public int getItemViewType(int position) {
		// Any row that is not an Item is treated as the message string.
		return getItem(position) instanceof Item ? TYPE_REGULAR : TYPE_MESSAGE;
	}

	@Override
	public boolean isEnabled(int position) {
		// Message rows report disabled, so they take no clicks or selection.
		return getItemViewType(position) != TYPE_MESSAGE;
	}

	@Override
	@SuppressWarnings("deprecation")
	public View getView(int position, View convertView, ViewGroup parent) {
		
		switch(getItemViewType(position)) {
			
			case TYPE_REGULAR: {
				
				// Regular Item 
				
				ViewHolderItem	itemHolder;
				
				// Build
				
				if(convertView == null) {
					// Inflated without a parent, so the layout params of the XML root are not
					// applied; the caller supplies them when adding the view.
					convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.timeline_item, null);
					
					itemHolder = 			new ViewHolderItem();
					itemHolder.thumb = 		(ImageView) convertView.findViewById(R.id.thumb);
					itemHolder.name = 		(TextView) convertView.findViewById(R.id.name);
					itemHolder.teaser1 = 	(TextView) convertView.findViewById(R.id.teaser1);
					itemHolder.teaser2 = 	(TextView) convertView.findViewById(R.id.teaser2);
					itemHolder.nowLabel = 	(TextView) convertView.findViewById(R.id.nowLabel);
					
					convertView.setTag(itemHolder);
				}			
					else {
						
						// Reuse
						
						itemHolder = (ViewHolderItem) convertView.getTag();
					}
				
				// Populate
					
				final Item item = (Item) getItem(position);
				
				// Cleared first so a reused view never shows the previous item's picture, and
				// items without a thumb show none.
				itemHolder.thumb.setImageDrawable(null);
				
				if(item.getThumb() != null) {
					
					// The requested format is chosen from the image view's current size; for a
					// view just inflated and not yet laid out, as when the fragment rebuilds its
					// rows, both sizes are 0.
					String url = item.getThumb().getURL(item.getThumb().getFormat(itemHolder.thumb.getWidth(), itemHolder.thumb.getHeight()));
					
					Picasso.with(parent.getContext())
						.load(url)
						.into(itemHolder.thumb);
				}
				
				itemHolder.name.setText(item.getName());
				
				// An empty teaser is hidden with GONE so it leaves no gap; the VISIBLE branch
				// matters because a reused view may still be hidden from an earlier item.
				if(item.getTeaserText1().equals(""))
					itemHolder.teaser1.setVisibility(View.GONE);
					else {
						itemHolder.teaser1.setVisibility(View.VISIBLE);
						itemHolder.teaser1.setText(item.getTeaserText1());
					}
				
				if(item.getTeaserText2().equals(""))
					itemHolder.teaser2.setVisibility(View.GONE);
					else {
						itemHolder.teaser2.setVisibility(View.VISIBLE);
						itemHolder.teaser2.setText(item.getTeaserText2());
					}
				
				// Compares by identity, and the current item is checked first, so an item that is
				// both current and next shows the current label.
				if(ServiceContainer.getInstance().getStateModel().getCurrentItem() == item)
					itemHolder.nowLabel.setText(parent.getContext().getString(R.string.timeline_current));
					else if(ServiceContainer.getInstance().getStateModel().getNextItem() == item)
					itemHolder.nowLabel.setText(parent.getContext().getString(R.string.timeline_next));
					else itemHolder.nowLabel.setText("");
				
				// Set again on every bind so the click reports this bind's position and item; the
				// outer listener is read at click time, so one registered later still receives
				// clicks.
				convertView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						
						if(_onClickListener != null) {
							_onClickListener.onItemClick(position, item);
						}
					}
				});
				
				break;
			}
			
			case TYPE_MESSAGE: {
				
				// Message
				
				ViewHolderMessage	messageHolder;
				
				// Build
				
				if(convertView == null) {
					convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.timeline_item_message, null);
					
					messageHolder = 			new ViewHolderMessage();
					messageHolder.message = 	(TextView) convertView.findViewById(R.id.message);
					
					convertView.setTag(messageHolder);
				}			
					else {
						
						// Reuse
						
						messageHolder = (ViewHolderMessage) convertView.getTag();
					}
				
				// Populate
					
				String message = (String) getItem(position);
				messageHolder.message.setText(message);
				
				break;
			}
		}
		
		// Rows must be built in order from position 0, as the fragment's loop does, because adding
		// at a position past the end of _views throws.
		convertView.setEnabled(isEnabled(position));
		
		// A row built again replaces its earlier view.
		if(position < _views.size())
			_views.set(position, convertView);
		else
			_views.add(position, convertView);
		
		return convertView;
	}
	
	
	public interface OnClickListener {
		void onItemClick(int position, Item item);
	}	
	
	/**
	 * Cached on the row view's tag so a reused view skips the findViewById lookups.
	 */
	private static class ViewHolderItem {
		ImageView	thumb;
		TextView	name;
		TextView	teaser1;
		TextView	teaser2;
		TextView	nowLabel;
	}

	private static class ViewHolderMessage {
		TextView	message;
	}
}
