/*
 * Shows the timeline as a horizontal row of item views placed by hand in a LinearLayout inside a
 * HorizontalScrollView, all within a TimelineSliderView that slides between collapsed and expanded
 * heights. Between onResume and onPause it listens to the state model: timeline or current-item
 * changes rebuild every row, and selected-item changes scroll that item toward the screen centre
 * and mark it selected. A CLOSE_TIMELINE broadcast collapses the slider, and starting to expand
 * broadcasts CLOSE_MENU. Clicking an item either shows its disabled text in a dialog or asks the
 * state model to select it.
 */
package nl.raltalin.plus.main.tablet;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.egeniq.support.app.Fragment;

import nl.raltalin.plus.R;
import nl.raltalin.plus.ServiceContainer;
import nl.raltalin.plus.data.model.StateModel;
import nl.raltalin.plus.data.model.entity.Item;
import nl.raltalin.plus.data.model.entity.Timeline;
import nl.raltalin.plus.dialog.AlertDialogFragment;
import nl.raltalin.plus.service.BroadcastService;

@TargetApi(11)
public class TimelineFragment extends Fragment {
	
	/**
	 * Evaluated once, at class load, so ServiceContainer must already be set up by then. Each
	 * value is the argument converted from dp to px by getIntPxFromDp.
	 */
	private static final int	SLIDER_COLLAPSED_HEIGHT  = ServiceContainer.getInstance().getUtils().getIntPxFromDp(52);
	private static final int	SLIDER_EXPANDED_HEIGHT   = ServiceContainer.getInstance().getUtils().getIntPxFromDp(240);
	
	/**
	 * The scroll maths assumes each row is ITEM_WIDTH wide with ITEM_MARGIN spacing, the same 10
	 * dp that _refresh applies as margins; changing one without the other shifts the centring.
	 */
	private static final int	ITEM_WIDTH   			 = ServiceContainer.getInstance().getUtils().getIntPxFromDp(192);
	private static final int	ITEM_MARGIN  			 = ServiceContainer.getInstance().getUtils().getIntPxFromDp(10);
	
	private StateModel 						_stateModel;

	private TimelineAdapter 				_adapter;

	private TimelineSliderView				_sliderView;
	private ImageButton						_sliderHandle;

	private HorizontalScrollView			_scrollView;

	private final BroadcastService			_broadcastService = ServiceContainer.getInstance().getBroadcastService();
	
	/**
	 * Created with the fragment, so it posts to that thread's looper; used only for the delayed
	 * scroll in onResume.
	 */
	private final Handler					_handler = new Handler();
	
	
	/**
	 * Registered only while resumed, so none of these callbacks runs on a paused fragment.
	 */
	private StateModel.OnChangeListener 	_onChangeListener = new StateModel.SimpleOnChangeListener() {

		@Override
		public void onTimelineChange(Timeline timeline) {
			
			_refresh();
		}
		
		@Override
		public void onCurrentItemChange(Item item, Item oldItem) {
			
			_refresh();
		}
		
		@Override
		public void onSelectedItemChange(final Item item, boolean automated) {
			
			_scrollToSelectedItem(item);
		}
	};
	
	private final BroadcastReceiver 		_broadcastReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			if(ServiceContainer.getInstance().getBroadcastService().isIntentForAction(intent, BroadcastService.Action.CLOSE_TIMELINE))
				_sliderView.collapse();
		}
	};
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		_stateModel = ServiceContainer.getInstance().getStateModel();
		_adapter 	= new TimelineAdapter();
		
		_adapter.setOnClickListener(new TimelineAdapter.OnClickListener() {
		
			@Override
			public void onItemClick(int position, Item item) {
				
				// A non-empty disabled text blocks selection; the dialog is shown instead and the
				// state model is left unchanged.
				if(!TextUtils.isEmpty(item.getDisabledText())) {
					AlertDialogFragment dialog = new AlertDialogFragment();
					dialog.setTitle(getString(R.string.disabled_text_title));
					dialog.setMessage(item.getDisabledText());
					dialog.setPositiveButtonTitle(getString(R.string.disabled_text_positive_button));
					dialog.show(getFragmentManager(), "disabledTextDialog");
				}
					else {
						_stateModel.selectItem(item, false);
					}
			}
		});
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// Inflate
		
		View view = inflater.inflate(R.layout.timeline, container, false);
		
		// Slider
		
		_sliderView = (TimelineSliderView) view.findViewById(R.id.slider);
		_sliderView.setCollapsedHeight(SLIDER_COLLAPSED_HEIGHT);
		_sliderView.setExpandedHeight(SLIDER_EXPANDED_HEIGHT);
		
		_sliderHandle = (ImageButton) view.findViewById(R.id.sliderHandle);
		// The slider starts with translation 0, which is fully expanded, so the handle starts
		// selected; the end callbacks below keep it selected exactly when expanded.
		_sliderHandle.setSelected(true);
		_sliderHandle.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				_sliderView.toggle();
			}
		});
		
		_sliderView.addOnSlideListener(new TimelineSliderView.OnSlideListener() {

			@Override
			public void onCollapseStart(TimelineSliderView sliderView) {
				ServiceContainer.getInstance().getTrackerService().trackTimelineCloseView();
			}

			@Override
			public void onExpandStart(TimelineSliderView sliderView) {
				// Opening the timeline tells the menu to close.
				ServiceContainer.getInstance().getBroadcastService().sendBroadcast(BroadcastService.Action.CLOSE_MENU, null);
				ServiceContainer.getInstance().getTrackerService().trackTimelineOpenView();
			}

			@Override
			public void onCollapseEnd(TimelineSliderView sliderView) {
				_sliderHandle.setSelected(false);
			}

			@Override
			public void onExpandEnd(TimelineSliderView sliderView) {
				_sliderHandle.setSelected(true);
			}

			@Override
			public void onSlide(TimelineSliderView sliderView, int visibleHeight, float visiblePercentage) {}
		});
		
		// ScrollView
		
		_scrollView = (HorizontalScrollView) view.findViewById(R.id.scroll);
		
		return view;
	}
	
	@Override    
	public void onResume() {
		super.onResume();
		
		_stateModel.addOnChangeListener(_onChangeListener);
		
		_broadcastService.registerReceiver(_broadcastReceiver, 
							               new BroadcastService.Action[] { BroadcastService.Action.CLOSE_TIMELINE }
				);
		
		// _refresh needs the fragment's view, which exists by now because onCreateView runs before
		// onResume.
		_refresh();
		
		final Item selectedItem = _stateModel.getSelectedItem();

		if(selectedItem != null) {
			// The selected item is captured now and scrolled to 300 ms later, after _refresh has
			// built the rows that _scrollToSelectedItem needs; later selection changes arrive
			// through onSelectedItemChange instead.
			_handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					
					_scrollToSelectedItem(selectedItem);
				}
			}, 300);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Mirrors onResume exactly, so each resume registers the listener and receiver once.
		_stateModel.removeOnChangeListener(_onChangeListener);
		
		_broadcastService.unregisterReceiver(_broadcastReceiver);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// A scroll still pending from onResume would run on the fields cleared below.
		_handler.removeCallbacksAndMessages(null);
		
		// Dropping these lets the views and adapter be collected once the fragment is destroyed.
		_adapter 		  = null;
		
		_sliderView 	  = null;
		_sliderHandle	  = null;
		
		_scrollView		  = null;
		
		_stateModel 	  = null;
	}
	
	
	private void _scrollToSelectedItem(final Item item) {
		
		// -1 when the item is not in the current rows; the position below is then computed but not
		// used.
		int index = _adapter.getIndexForItem(item);
		
		// This is the x of the item's centre. With index 2 at density 1, it gives 192*2 + 10*2 + 96 + 10
		// = 510, where the last 10 is the first item's left margin.
		int position     = ((TimelineFragment.ITEM_WIDTH * index)) + (TimelineFragment.ITEM_MARGIN * index) + (TimelineFragment.ITEM_WIDTH / 2) + TimelineFragment.ITEM_MARGIN;
		// Scrolling to the item's centre minus half the display width puts that centre in the
		// middle of the screen. Example: a 1280 px wide display gives 640, and the item at index 2
		// gives 510 - 640 = -130.
		int screenMiddle = getActivity().getWindowManager().getDefaultDisplay().getWidth() / 2;

		if(index >= 0) {
			_scrollView.smoothScrollTo(position - screenMiddle, 0);
			// Relies on _views already holding the rows that _refresh built.
			_adapter.setSelectedItemIndex(index);
		}
	}

	/**
	 * Rebuilds every row from scratch with no convertView, so each one is freshly inflated and the
	 * adapter's _views ends up holding exactly the views added here. The fragment's view must
	 * exist, which holds while resumed.
	 */
	private void _refresh() {
		
		// Data
		
		_adapter.setData(_stateModel.getTimeline().getRuns(), _stateModel.getTimeline().getMessage());
		
		// View
		
		LinearLayout layout = (LinearLayout) getView().findViewById(R.id.items);
		layout.removeAllViews();
		
		for(int i=0; i<_adapter.getCount(); i++) {
			
			View view = _adapter.getView(i, null, layout);
			
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			
			// 10 dp rounded to pixels, for example 15 at density 1.5. Only the first child gets a
			// left margin, because removeAllViews emptied the layout, so the row is padded at both
			// ends.
			int itemSpacing = Math.round(10 * getResources().getDisplayMetrics().density);
			layoutParams.leftMargin = layout.getChildCount() == 0 ? itemSpacing : 0;
			layoutParams.rightMargin = itemSpacing;
			
			layout.addView(view, layoutParams);
		}
	}
}
