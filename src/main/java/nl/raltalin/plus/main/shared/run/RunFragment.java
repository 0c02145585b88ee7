/*
 * Shows the selected item's run as a grid of layer views, with one controller per layer guid,
 * rebuilt by _displayItem whenever the state model reports a new selected item. While resumed, the
 * fragment listens for selection changes and for run loading, which toggles the progress bar.
 * Controllers built for a run are kept in _layerControllers and reused when the next item belongs
 * to the same run; otherwise they are all replaced. Pausing clears the remembered run guid, so the
 * first display after a resume builds fresh controllers.
 */
package nl.raltalin.plus.main.shared.run;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.egeniq.support.app.Fragment;
import com.egeniq.widget.GridLayout;

import java.util.ArrayList;

import nl.raltalin.plus.Config;
import nl.raltalin.plus.R;
import nl.raltalin.plus.ServiceContainer;
import nl.raltalin.plus.data.model.StateModel;
import nl.raltalin.plus.data.model.entity.Item;
import nl.raltalin.plus.data.model.entity.Layer;
import nl.raltalin.plus.data.model.entity.Run;

public class RunFragment extends Fragment {
	private GridLayout _gridLayout = null;
	private TextView _titleBar = null;
	private ProgressBar _progressBar = null;
	/**
	 * Re-renders the grid for every new selection, whether the user or automation changed it.
	 */
	private StateModel.OnChangeListener _onChangeListener = new StateModel.SimpleOnChangeListener() {
		@Override
		public void onSelectedItemChange(Item item, boolean automated) {
			_displayItem(item);
		}
	};
	/**
	 * Shows the progress bar for as long as a run load lasts.
	 */
	private StateModel.OnLoadListener _onLoadListener = new StateModel.OnLoadListener() {
		@Override
		public void onPreLoad(Run run) {
			_progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		public void onPostLoad(Run run) {
			_progressBar.setVisibility(View.GONE);
		}
	};
	/**
	 * Guid of the run whose layers are in the grid, or -1 when none; _displayItem compares it with
	 * the new item's run to decide whether existing controllers may be reused.
	 */
	private int _currentRunGuid = -1;
	/**
	 * Controllers whose views are currently children of the grid, keyed by layer guid; the whole
	 * map is replaced at the end of each _displayItem call.
	 */
	private SparseArray<AbstractLayerController> _layerControllers = new SparseArray<AbstractLayerController>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.run, null);
		
		_gridLayout = (GridLayout) layout.findViewById(R.id.grid);
		_titleBar = (TextView) layout.findViewById(R.id.titleBar);
		_progressBar = (ProgressBar) layout.findViewById(R.id.progress);
		
		// On tablets the title bar stays hidden; only phones set its text in _displayItem.
		if (ServiceContainer.getInstance().getConfig().getPlatform() == Config.Platform.TABLET) {
			_titleBar.setVisibility(View.GONE);
		}
		
		return layout;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		// _displayItem checks _gridLayout first, so selection callbacks arriving after the view is
		// gone do nothing.
		_gridLayout = null;
		_titleBar = null;
		_progressBar = null;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		StateModel stateModel = ServiceContainer.getInstance().getStateModel();
		stateModel.addOnChangeListener(_onChangeListener);
		stateModel.addOnLoadListener(_onLoadListener);
		// A load may have started or finished while paused, so the bar is synced to the current
		// state instead of waiting for the next load callback.
		_progressBar.setVisibility(stateModel.isLoading() ? View.VISIBLE : View.GONE);
		
		// Shows whatever is selected now, since selection changes made while paused were not
		// delivered.
		_displayItem(ServiceContainer.getInstance().getStateModel().getSelectedItem());
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		StateModel stateModel = ServiceContainer.getInstance().getStateModel();
		stateModel.removeOnChangeListener(_onChangeListener);
		stateModel.removeOnLoadListener(_onLoadListener);
		// Forces the next _displayItem to rebuild every controller instead of reusing the old
		// ones.
		_currentRunGuid = -1;
	}
	
	/**
	 * Builds controllers for the layers of every item in the run, not only the displayed one, then
	 * hands displayItem to each. For example, with run 7 shown, picking another item of run 7
	 * keeps the existing views, while picking an item of run 9 creates new ones and removes all
	 * the old ones. A null item gives a 1x1 grid, no controllers, an empty phone title and no
	 * tracking call.
	 */
	private void _displayItem(Item displayItem) {
		if (_gridLayout != null) {
			boolean reuseLayers = (displayItem != null && displayItem.getRun().getGuid() == _currentRunGuid);
			_currentRunGuid = displayItem == null ? -1 : displayItem.getRun().getGuid();
			
			// The grid takes the displayed item's size, e.g. 3 columns by 2 rows.
			_gridLayout.setColumnCount(displayItem == null ? 1 : displayItem.getSize().getColumns());
			_gridLayout.setRowCount(displayItem == null ? 1 : displayItem.getSize().getRows());
			
			SparseArray<AbstractLayerController> layerControllers = new SparseArray<AbstractLayerController>();
			
			Item[] items = displayItem == null ? new Item[] {} : displayItem.getRun().getItems();
			for (Item item : items) {
				if (item.getLayers() != null) {
					AbstractLayerController homeLayerController = null;
					ArrayList<AbstractLayerController> layerControllersForItem = new ArrayList<AbstractLayerController>();
					for (Layer layer : item.getLayers()) {
						// A layer shared by several items gets one controller, owned by the first
						// item that lists it; later items skip it, so it is not in their
						// layerControllersForItem either.
						if (layerControllers.get(layer.getGuid()) == null) {
							AbstractLayerController layerController = null;
							
							if (reuseLayers) {
								layerController = _layerControllers.get(layer.getGuid());
							}
							
							// No reusable controller, so one is created: panel and fluid panel
							// types get PanelLayerController, others BaseLayerController. It is
							// registered with addController and its view inserted into the grid in
							// z order, hidden.
							if (layerController == null) {
								if (layer.getType().equals(PanelLayerController.TYPE_PANEL) || layer.getType().equals(PanelLayerController.TYPE_FLUIDPANEL)) {
									layerController = new PanelLayerController(getActivity(), layer.getType(), layer.getGuid(), layer.getSize(), layer.getZIndex());
								} else {
									layerController = new BaseLayerController(getActivity(), layer.getType(), layer.getGuid(), layer.getSize(), layer.getZIndex());
								}
								
								addController(layerController);
							
								// The new view goes after every view with a z-index up to its
								// own, whatever the guid key order. For example, earlier views at
								// child 0 (z 0), child 1 (z 1) and child 2 (z 2) give a new z 1
								// view index 2.
								int index = 0;
								for (int i = 0; i < layerControllers.size(); i++) {
									AbstractLayerController otherLayerController = layerControllers.valueAt(i);
									if (otherLayerController.getZIndex() > layerController.getZIndex()) {
										continue;
									}
									index = Math.max(index, _gridLayout.indexOfChild(otherLayerController.getView()) + 1);
								}
								
								GridLayout.LayoutParams params = new GridLayout.LayoutParams(
									layer.getPosition().getRow(), layer.getPosition().getRowSpan(),
									layer.getPosition().getColumn(), layer.getPosition().getColumnSpan()
								);
								layerController.modifyLayoutParams(params);
								
								_gridLayout.addView(layerController.getView(), index, params);
								
								layerController.getView().setVisibility(View.GONE);
							}
							
							// On phones a layer of type "map" becomes the home controller for
							// every layer this item owns; if the item has none they get null, and
							// if it has several the last one wins.
							if (ServiceContainer.getInstance().getConfig().getPlatform() == Config.Platform.PHONE && layer.getType().equals("map")) {
								homeLayerController = layerController;
							}
							
							layerControllersForItem.add(layerController);
							layerControllers.put(layer.getGuid(), layerController);
						}
					}
					
					if (ServiceContainer.getInstance().getConfig().getPlatform() == Config.Platform.PHONE) {
						for (AbstractLayerController controller : layerControllersForItem) {
							controller.setHomeLayerController(homeLayerController);
						}
					}
				}
			}
			
			// Called only after every view of the run has been inserted into the grid.
			for (int i = 0; i < layerControllers.size(); i++) {
				AbstractLayerController layerController = layerControllers.valueAt(i);
				layerController.displayItem(displayItem);
			}
			
			for (int i = 0; i < _layerControllers.size(); i++) {
				int guid = _layerControllers.keyAt(i);
				// Without reuse every old view goes, since fresh controllers replaced them all;
				// with reuse only layers absent from the new map are removed.
				if (!reuseLayers || layerControllers.get(guid) == null) {
					_gridLayout.removeView(_layerControllers.get(guid).getView());
					removeController(_layerControllers.get(guid));
				} 
			}
			
			_layerControllers = layerControllers;
			
			if (ServiceContainer.getInstance().getConfig().getPlatform() == Config.Platform.PHONE) {
				_titleBar.setText(displayItem == null ? "" : displayItem.getRun().getEpisode().getName());
			}
			
			if (displayItem != null) {
				// Each call with an item reports it to the tracker, including repeats of the same
				// item.
				ServiceContainer.getInstance().getTrackerService().trackItemView(displayItem, false);
			}
		}
	}
}
