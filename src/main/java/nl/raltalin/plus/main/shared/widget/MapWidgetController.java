package nl.raltalin.plus.main.shared.widget;

import android.content.Context;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewManager;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ViewSwitcher;

import com.egeniq.widget.TextView;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

import nl.raltalin.plus.Config;
import nl.raltalin.plus.R;
import nl.raltalin.plus.ServiceContainer;
import nl.raltalin.plus.data.model.entity.Image;
import nl.raltalin.plus.data.model.entity.Item;
import nl.raltalin.plus.data.model.entity.Widget;

/**
 * Shows one marker per located item on either a Netherlands map or a world map. The world map
 * comes in two sizes: a small inset that is visible by default, and a large one that is shown only
 * while a world item is selected. On phones, a marker tap highlights the marker and opens a popup.
 * On other platforms it selects the item directly.
 */
public class MapWidgetController extends AbstractWidgetController {
	
	/**
	 * Sizes in dp, converted to pixels with the display density. Markers are anchored at their
	 * bottom centre, so the pin tip sits on the location.
	 */
	private static final int MARKER_WIDTH = 24;
	private static final int MARKER_HEIGHT = 36;
	private static final int POPUP_ARROW_WIDTH = 13;
	private static final int POPUP_ARROW_MARGIN = 8;
	
	/**
	 * Latitude and longitude at the edges of each map image. Positions are interpolated linearly
	 * between these bounds, and locations outside them are not clamped, so they land outside the
	 * map view.
	 */
	private static final double NL_LATITUDE_OFFSET_START = 50.75035931136963;
	private static final double NL_LATITUDE_OFFSET_END = 53.563151688426984;
	private static final double NL_LONGITUDE_OFFSET_START = 3.328857421875;
	private static final double NL_LONGITUDE_OFFSET_END = 7.22076416015625;
	private static final double WORLD_LATITUDE_OFFSET_START = -55.37911044801048;
	private static final double WORLD_LATITUDE_OFFSET_END = 89.0511287798066;
	private static final double WORLD_LONGITUDE_OFFSET_START = -172.96875;
	private static final double WORLD_LONGITUDE_OFFSET_END = 189.5156;
	
	/**
	 * Only items that have a location get an entry. Each entry holds the marker view and its
	 * top-left point in the container.
	 */
	private HashMap<Item, MarkerData> _markers = new HashMap<Item, MarkerData>();
	/**
	 * Null while no popup is shown. Once created, it is reused until _hidePopup or the view's
	 * destruction discards it.
	 */
	private View _popupView = null;

	public MapWidgetController(Context context, Widget widget) {
		super(context, widget);
	}
	
	@Override
	protected View _onCreateView(final LayoutInflater inflater) {
		// Inflate the view and add a click listener on the container
		final RelativeLayout layout = (RelativeLayout)inflater.inflate(R.layout.map, null);
		// On phones, tapping the map background closes the popup.
		if (ServiceContainer.getInstance().getConfig().getPlatform() == Config.Platform.PHONE) {
			layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					_hidePopup();
				}
			});
		}

		// Position markers on map after the view is laid out
		final Item[] items = ServiceContainer.getInstance().getStateModel().getSelectedRun().getItems();
		// Without items no markers are placed, and the initial selection is not applied.
		if (items != null) {
			// Marker positions need the map views' size and offsets, which are all zero before the
			// first layout pass.
			layout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					// The listener is removed first so the markers are added only once. Adding
					// them triggers further layout passes that would otherwise add duplicates.
					layout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					_setupMap(layout, items, inflater);
				}
			});
		}
		
		return layout;
	}
	
	// Position Items on the map
	private void _setupMap(RelativeLayout layout, Item[] items, LayoutInflater inflater) {
		// Get the containers for the NL map, world map (large), and world map (small)
		RelativeLayout containerNLView = (RelativeLayout)layout.findViewById(R.id.containerNL);
		RelativeLayout containerWorldLargeView = (RelativeLayout)layout.findViewById(R.id.containerWorldLarge);
		RelativeLayout containerWorldSmallView = (RelativeLayout)layout.findViewById(R.id.containerWorldSmall);
		
		// Get the NL map view and halve its left margin on smartphones
		View mapNLView = layout.findViewById(R.id.mapNL);
		if (ServiceContainer.getInstance().getConfig().getPlatform() == Config.Platform.PHONE) {
			RelativeLayout.LayoutParams mapParams = (RelativeLayout.LayoutParams)mapNLView.getLayoutParams();
			// The map was laid out with the whole margin; its left edge moves at once, so the
			// markers below are placed on the map as the next layout shows it.
			mapNLView.layout(mapNLView.getLeft() - (mapParams.leftMargin - mapParams.leftMargin / 2), mapNLView.getTop(), mapNLView.getRight(), mapNLView.getBottom());
			mapParams.leftMargin /= 2;
		}
		
		// Get the large world map view (of which the bounds are used to position items)
		View mapWorldLargeView = layout.findViewById(R.id.mapWorldLarge);
		// Get the small world map view (of which the bounds are used to position items)
		View mapWorldSmallView = layout.findViewById(R.id.mapWorldSmall);
				
		// Items without a location get no marker and are left out of _markers.
		for (final Item item : items) {
			// Continue if the item has no location
			if (item.getLocation() == null) {
				continue;
			}
					
			// Create the marker view, calculate its size, and attach a click listener
			final ViewSwitcher markerView = (ViewSwitcher)inflater.inflate(R.layout.map_marker, null);
			final ImageView markerPinView = (ImageView)markerView.findViewById(R.id.markerSmall);				
			// Phones show the marker popup first, and the popup content then selects the item.
			// Other platforms select the item immediately.
			markerPinView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (ServiceContainer.getInstance().getConfig().getPlatform() == Config.Platform.PHONE) {
						_selectMarker(item);
					} else {
						ServiceContainer.getInstance().getStateModel().selectItem(item, false);
					}
				}
			});

			// For example, density 2.0 gives a 48x72 px marker.
			float density = getContext().getResources().getDisplayMetrics().density;
			int markerWidth = Math.round(MARKER_WIDTH * density);
			int markerHeight = Math.round(MARKER_HEIGHT * density);
			RelativeLayout.LayoutParams markerParams;
			
			// Add the marker to the appropriate map
			Point markerPoint;
			if (item.isInNetherlands()) {
				// Get the NL map view and determine the position of the view
				Point markerPos = _positionInNL(mapNLView, item.getLocation().getLatitude(), item.getLocation().getLongitude());
				// For a location at (200, 300) with a 48x72 px marker, the margins become left 176
				// and top 228.
				int markerLeft = markerPos.x - (markerWidth / 2);
				int markerTop = markerPos.y - markerHeight;
				markerPoint = new Point(markerLeft, markerTop);
				markerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				markerParams.setMargins(markerLeft, markerTop, 0, 0);
				containerNLView.addView(markerView, markerParams);
			} else {
				// Get the large world map view and determine the position of the view
				Point markerLargePos = _positionInWorld(mapWorldLargeView, item.getLocation().getLatitude(), item.getLocation().getLongitude());
				int markerLeft = markerLargePos.x - (markerWidth / 2);
				int markerTop = markerLargePos.y - markerHeight;
				markerPoint = new Point(markerLeft, markerTop);
				markerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				markerParams.setMargins(markerLeft, markerTop, 0, 0);
				containerWorldLargeView.addView(markerView, markerParams);
				
				// Create a dummy marker for the small map that forwards clicks to the real marker
				ViewSwitcher markerDummyView = (ViewSwitcher)inflater.inflate(R.layout.map_marker, null);
				ImageView markerPinDummyView = (ImageView)markerDummyView.findViewById(R.id.markerSmall);	
				markerPinDummyView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						markerPinView.performClick();
					}
				});

				// Get the small world map view and determine the position of the view
				markerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				Point markerSmallPos = _positionInWorld(mapWorldSmallView, item.getLocation().getLatitude(), item.getLocation().getLongitude());
				markerParams.setMargins(markerSmallPos.x - (markerWidth / 2), markerSmallPos.y - markerHeight, 0, 0);
				containerWorldSmallView.addView(markerDummyView, markerParams);						
			}
			
			// Cache the marker data so we can refer to it later
			MarkerData markerData = new MarkerData();
			markerData.viewSwitcher = markerView;
			// For world items this is the large-map position, so the popup is placed relative to
			// the large map.
			markerData.point = markerPoint;
			// An equal item replaces the earlier entry.
			_markers.put(item, markerData);
		}
		
		// Apply the current selection now that markers exist.
		_selectMarkerForSelectedItem();
	}
	
	// Clear the markers cache
	@Override
	protected void _onDestroyView() {
		_markers.clear();
		// The popup belonged to the destroyed layout; the next show adds a new one.
		_popupView = null;
	}

	// Override the widget changed handler to let the markers respond to a change in the selected item
	@Override
	public void setWidget(Widget widget) {
		super.setWidget(widget);
		
		// Before the first layout _markers is still empty, so selecting only hides the popup.
		if (getInnerView() != null) {
			_selectMarkerForSelectedItem();
		}
	}
	
	// Select the marker for the selected item 
	private void _selectMarkerForSelectedItem() {
		Item selectedItem = ServiceContainer.getInstance().getStateModel().getSelectedItem();
		_selectMarker(selectedItem);
	}
	
	// Handle a selection of a certain item
	private void _selectMarker(Item selectedItem) {
		if (getInnerView() == null) {
			return;
		}
		final View worldLargeView = getInnerView().findViewById(R.id.containerWorldLarge);
		final View worldSmallView = getInnerView().findViewById(R.id.containerWorldSmall);
		
		// A null selection, or an item without a marker, closes the popup and resets all markers.
		if (_markers.isEmpty() || _markers.keySet().contains(selectedItem) == false) {
			_hidePopup();
		}
		
		for (Item item : _markers.keySet()) {
			ViewSwitcher markerView = _markers.get(item).viewSwitcher;
			Point markerPoint = _markers.get(item).point;
			// Child 1 is the highlighted pin, child 0 the normal one.
			markerView.setDisplayedChild(item == selectedItem ? 1 : 0);
			if (item == selectedItem) {
				// A world item needs the large world map. A Dutch item brings back the small world
				// inset.
				if (item.isInNetherlands() == false) {
					worldLargeView.setVisibility(View.VISIBLE);
					worldSmallView.setVisibility(View.INVISIBLE);
				} else {
					worldLargeView.setVisibility(View.INVISIBLE);
					worldSmallView.setVisibility(View.VISIBLE);
				}
				_showPopup(item, markerView, markerPoint);
			}
		}
	}
	
	// Show the popup for a marker
	private void _showPopup(final Item item, ViewSwitcher markerView, Point markerPoint) {
		final RelativeLayout layout = (RelativeLayout)getInnerView();
		if (layout == null) {
			return;
		}
		// The popup is inflated once and then repositioned and refilled for each selection.
		if (_popupView == null) {
			LayoutInflater inflater = LayoutInflater.from(getContext());
			_popupView = inflater.inflate(R.layout.map_popup, null);
			layout.addView(_popupView);
		}

		TextView textView = (TextView)_popupView.findViewById(R.id.item);
		textView.setText(item.getName());
		// Measured without constraints to get its natural size for positioning.
		_popupView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		int popupWidth = _popupView.getMeasuredWidth();
		int popupHeight = _popupView.getMeasuredHeight();
		View popupContent = _popupView.findViewById(R.id.itemContent);
		popupContent.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		int popupContentWidth = popupContent.getMeasuredWidth();

		if (ServiceContainer.getInstance().getConfig().getPlatform() == Config.Platform.PHONE) {
			// On phones, tapping the popup content is what actually selects the item.
			popupContent.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					ServiceContainer.getInstance().getStateModel().selectItem(item, false);
				}
			});
		}
		
		ImageView arrowUp = (ImageView)_popupView.findViewById(R.id.arrowUp);
		ImageView arrowDown = (ImageView)_popupView.findViewById(R.id.arrowDown);
		ImageView arrowBottomLeft = (ImageView)_popupView.findViewById(R.id.arrowBottomLeft);
		ImageView arrowBottomRight = (ImageView)_popupView.findViewById(R.id.arrowBottomRight);
		ImageView arrowTopLeft = (ImageView)_popupView.findViewById(R.id.arrowTopLeft);
		ImageView arrowTopRight = (ImageView)_popupView.findViewById(R.id.arrowTopRight);
						
		ImageView imageView = (ImageView)_popupView.findViewById(R.id.itemImage);
		// Clears the previous item's thumbnail while the new one loads.
		imageView.setImageDrawable(null);
		Image thumb = item.getThumb();
		String thumbUrl = thumb.getURL(thumb.getFormat(imageView.getWidth(), imageView.getHeight()));
		Picasso picasso = Picasso.with(getContext());
		picasso.load(thumbUrl).into(imageView);

		// Get the density so we can convert dp to pixels
		float density = getContext().getResources().getDisplayMetrics().density;
		
		// Get the offset of the arrow center from the popup edge (half the arrow width plus its margin)
		int arrowCenter = Math.round(POPUP_ARROW_WIDTH * density / 2) + Math.round(POPUP_ARROW_MARGIN * density);
		
		// Get the bounds of the marker
		int markerWidth = Math.round(MARKER_WIDTH * density);
		int markerHeight = Math.round(MARKER_HEIGHT * density);
		// The pin tip, recomputed from the stored top-left point.
		int markerX = markerPoint.x + (markerWidth / 2);
		int markerY = markerPoint.y + markerHeight;

		// Position the popup
		int popupX = (int)Math.round(markerX - (popupContentWidth / 2.0));
		int popupY = markerY - markerHeight - popupHeight;
		arrowTopLeft.setVisibility(View.GONE);
		arrowUp.setVisibility(View.GONE);
		arrowTopRight.setVisibility(View.GONE);
		arrowBottomLeft.setVisibility(View.GONE);
		arrowDown.setVisibility(View.VISIBLE);
		arrowBottomRight.setVisibility(View.GONE);
		// The checks below override each other in order, so the last matching one decides the
		// placement. Too close to the top puts the popup below the pin; too close to the left edge
		// aligns it to the left.
		if (markerY - markerHeight < popupHeight + 10) { // TODO: hardcoded
			popupY = markerY + 10; // TODO: hardcoded
			arrowTopLeft.setVisibility(View.GONE);
			arrowUp.setVisibility(View.VISIBLE);
			arrowTopRight.setVisibility(View.GONE);
			arrowBottomLeft.setVisibility(View.GONE);
			arrowDown.setVisibility(View.GONE);
			arrowBottomRight.setVisibility(View.GONE);
		}
		if (markerX < popupWidth / 2 + 10) { // TODO: hardcoded
			// Puts the arrow centre right above the pin tip.
			popupX = markerX - arrowCenter;
			arrowTopLeft.setVisibility(View.GONE);
			arrowUp.setVisibility(View.GONE);
			arrowTopRight.setVisibility(View.GONE);
			arrowBottomLeft.setVisibility(View.VISIBLE);
			arrowDown.setVisibility(View.GONE);
			arrowBottomRight.setVisibility(View.GONE);
		}
		// Both the top and left edges are too close, so the popup goes below the pin with a
		// top-left arrow.
		if (markerY - markerHeight < popupHeight + 10 && markerX < popupWidth / 2 + 10) { // TODO: hardcoded
			popupY = markerY + 10; // TODO: hardcoded
			popupX = markerX - arrowCenter;
			arrowTopLeft.setVisibility(View.VISIBLE);
			arrowUp.setVisibility(View.GONE);
			arrowTopRight.setVisibility(View.GONE);
			arrowBottomLeft.setVisibility(View.GONE);
			arrowDown.setVisibility(View.GONE);
			arrowBottomRight.setVisibility(View.GONE);
		}
		
		// The right-edge check runs only on phones, using the screen width. It runs after the
		// left-edge check, so it wins when both apply.
		if (ServiceContainer.getInstance().getConfig().getPlatform() == Config.Platform.PHONE) {
			int screenWidth = getFragment().getActivity().getWindowManager().getDefaultDisplay().getWidth();
			if (popupWidth / 2 + markerX + 10 > screenWidth) {
				// Right-aligns the content so the right arrow's centre lands on the pin tip.
				popupX = markerX - popupContentWidth + arrowCenter;
				arrowTopLeft.setVisibility(View.GONE);
				arrowUp.setVisibility(View.GONE);
				arrowTopRight.setVisibility(View.GONE);
				arrowBottomLeft.setVisibility(View.GONE);
				arrowDown.setVisibility(View.GONE);
				arrowBottomRight.setVisibility(View.VISIBLE);
			}
			if (markerY - markerHeight < popupHeight + 10 && popupWidth / 2 + markerX + 10 > screenWidth) {
				popupY = markerY + 10; // TODO: hardcoded;
				popupX = markerX - popupContentWidth + arrowCenter;
				arrowTopLeft.setVisibility(View.GONE);
				arrowUp.setVisibility(View.GONE);
				arrowTopRight.setVisibility(View.VISIBLE);
				arrowBottomLeft.setVisibility(View.GONE);
				arrowDown.setVisibility(View.GONE);
				arrowBottomRight.setVisibility(View.GONE);				
			}
		}

		// The margins are offsets from the top-left of the widget layout.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.topMargin = popupY;
		params.leftMargin = popupX;
		_popupView.setLayoutParams(params);
	}
	
	// Hide the popup
	private void _hidePopup() {
		// The popup is removed and dropped, so the next show inflates a new one. This expects the
		// inner view to still exist.
		if (_popupView != null) {
			((ViewManager)_popupView.getParent()).removeView(_popupView);
			_popupView = null;
		}
		
		for (Item item : _markers.keySet()) {
			ViewSwitcher markerView = _markers.get(item).viewSwitcher;
			markerView.setDisplayedChild(0);
		}
		
		// Restores the default state: large world map hidden, small inset visible.
		getInnerView().findViewById(R.id.containerWorldLarge).setVisibility(View.INVISIBLE);
		getInnerView().findViewById(R.id.containerWorldSmall).setVisibility(View.VISIBLE);
	}
	
	// Calculate a view's position
	private Point _positionInMapView(View mapView, double latitudeOffsetStart, double latitudeOffsetEnd, double longitudeOffsetStart, double longitudeOffsetEnd, double latitude, double longitude) {
		// Usable size inside the padding.
		int width = mapView.getWidth() - mapView.getPaddingLeft() - mapView.getPaddingRight();
		int height = mapView.getHeight() - mapView.getPaddingTop() - mapView.getPaddingBottom();
		Point point = new Point();
		// Calculate the relative width of the location within the view
		point.x = mapView.getLeft() + mapView.getPaddingLeft() + (int)(((longitude - longitudeOffsetStart) / (longitudeOffsetEnd - longitudeOffsetStart)) * width);
		// Calculate the relative height of the location within the view (and mirror it)
		point.y = mapView.getTop() + mapView.getPaddingTop() + (height - (int)(((latitude - latitudeOffsetStart) / (latitudeOffsetEnd - latitudeOffsetStart)) * height));
		return point;
	}
	
	private Point _positionInNL(View mapView, double latitude, double longitude) {
		return _positionInMapView(mapView, NL_LATITUDE_OFFSET_START, NL_LATITUDE_OFFSET_END, NL_LONGITUDE_OFFSET_START, NL_LONGITUDE_OFFSET_END, latitude, longitude);
	}
	
	private Point _positionInWorld(View mapView, double latitude, double longitude) {
		return _positionInMapView(mapView, WORLD_LATITUDE_OFFSET_START, WORLD_LATITUDE_OFFSET_END, WORLD_LONGITUDE_OFFSET_START, WORLD_LONGITUDE_OFFSET_END, latitude, longitude);
	}
	
	// Cache for marker data
	private class MarkerData {
		ViewSwitcher viewSwitcher;
		Point point;
	}
	
}
