/*
 * Shows the sliding menu's entries as a list and sends a tapped entry's action and params to
 * MainActivity.selectMenuItem. Entries are loaded from the station model once the activity exists.
 * They are replaced whenever the model reports a new menu while this fragment is resumed. The host
 * activity must be MainActivity, since clicks cast to it.
 */
package nl.raltalin.plus.main.phone;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;

import nl.raltalin.plus.R;
import nl.raltalin.plus.ServiceContainer;
import nl.raltalin.plus.data.model.StationModel;
import nl.raltalin.plus.data.model.entity.MenuItem;
import nl.raltalin.plus.main.shared.menu.MenuAdapter;

public class MenuFragment extends ListFragment {
	private MenuAdapter _adapter;
	private final StationModel.OnUpdateMenuListener _onUpdateMenuListener = new StationModel.OnUpdateMenuListener() {
		@Override
		public void onUpdateMenu(ArrayList<MenuItem> items) {
				_updateMenu(items);
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without a parent; as a ListFragment layout it must contain a list view with the
		// platform list id.
		return inflater.inflate(R.layout.menu_phone, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		_adapter = new MenuAdapter(getActivity());
		_adapter.setItems(ServiceContainer.getInstance().getStationModel().getMenuItems());
		setListAdapter(_adapter);
	}

	@Override
	public void onListItemClick(ListView listView, View view, int position, long id) {
		_selectMenuItem(_adapter.getItem(position));
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Only menu updates that arrive while resumed are applied.
		ServiceContainer.getInstance().getStationModel().addOnMenuUpdateListener(_onUpdateMenuListener);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		ServiceContainer.getInstance().getStationModel().removeOnMenuUpdateListener(_onUpdateMenuListener);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Dropped on destroy; _updateMenu skips updates while it is null.
		_adapter = null;
	}
	
	private void _updateMenu(ArrayList<MenuItem> items) {
		if (_adapter != null) {
			_adapter.setItems(items);
		}
	}
	
	private void _selectMenuItem(MenuItem menuItem) {
		((MainActivity) getActivity()).selectMenuItem(menuItem.getAction(), menuItem.getParams());
	}
}
