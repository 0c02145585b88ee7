/*
 * Hosts the phone timeline list and keeps its adapter in step with the shared state model. The
 * model listener is registered only between onResume and onPause, and each resume rebuilds the
 * rows to pick up changes made while paused. Clicking an enabled item either selects it and asks
 * the host MainActivity to show the run, or shows the item's disabled text in a dialog. The list
 * scroll state is saved on pause and restored on resume; without a saved state the list jumps to
 * the selected item.
 */
package nl.raltalin.plus.main.phone;

import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.egeniq.support.app.Fragment;

import nl.raltalin.plus.R;
import nl.raltalin.plus.ServiceContainer;
import nl.raltalin.plus.data.model.StateModel;
import nl.raltalin.plus.data.model.entity.Item;
import nl.raltalin.plus.data.model.entity.Timeline;
import nl.raltalin.plus.dialog.AlertDialogFragment;

public class TimelineFragment extends Fragment
{
	private TimelineAdapter _adapter;
	private StateModel _stateModel;
	private ListView _listView;
	/**
	 * Scroll state saved in onPause. It stays null until the first pause, and it is also cleared
	 * in onDestroy.
	 */
	private Parcelable _listState;

	/**
	 * Timeline and current-item changes rebuild the rows, since both change the row set or the
	 * current/next labels. A selection change only animates a scroll to the selected row.
	 */
	private StateModel.OnChangeListener _onChangeListener = new StateModel.SimpleOnChangeListener()
	{
		@Override public void onTimelineChange(Timeline timeline)
		{
			_refresh();
		}

		@Override public void onCurrentItemChange(Item item, Item previousItem)
		{
			_refresh();
		}

		@Override public void onSelectedItemChange(Item item, boolean temporarily)
		{
			_scrollToSelectedItem(true);
		}
	};


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		_adapter = new TimelineAdapter();
		_stateModel = ServiceContainer.getInstance().getStateModel();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View layout = inflater.inflate(R.layout.timeline_phone, null);

		_listView = (ListView) layout.findViewById(R.id.list);
		_listView.setAdapter(_adapter);
		_listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Only Item rows can be clicked, because the adapter disables the message row.
				Item item = (Item) _adapter.getItem(position);

				// A null or empty disabled text means the item can be opened.
				if (TextUtils.isEmpty(item.getDisabledText()))
				{
					_stateModel.selectItem(item, false);

					// The cast requires the fragment to be hosted by MainActivity.
					MainActivity activity = (MainActivity) getActivity();
					activity.showRun();
				}
				else
				{
					AlertDialogFragment dialog = new AlertDialogFragment();
					dialog.setTitle(getString(R.string.disabled_text_title));
					dialog.setMessage(item.getDisabledText());
					dialog.setPositiveButtonTitle(getString(R.string.disabled_text_positive_button));
					dialog.show(getFragmentManager(), "disabledTextDialog");

				}
			}
		});

		return layout;
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Added here and removed in onPause, so model changes are only handled while the fragment
		// is visible; the _refresh call that follows covers changes made while paused.
		_stateModel.addOnChangeListener(_onChangeListener);

		_refresh();

		// restoring scroll position
		if (_listState != null)
			_listView.onRestoreInstanceState(_listState);
		else
			_scrollToSelectedItem(false);

		ServiceContainer.getInstance().getTrackerService().trackTimelineOpenView();
	}

	@Override
	public void onPause()
	{
		super.onPause();

		_stateModel.removeOnChangeListener(_onChangeListener);

		// remembering scroll position
		_listState = _listView.onSaveInstanceState();

		ServiceContainer.getInstance().getTrackerService().trackTimelineCloseView();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// Fields are dropped here; _scrollToSelectedItem checks _listView for null before using
		// it.
		_adapter = null;
		_listView = null;
		_listState = null;
		_stateModel = null;
	}


	/**
	 * With no selected item the index stays 0, so the list goes to the top. If the selected item
	 * is not among the rows, the index is -1 and no scroll happens.
	 */
	private void _scrollToSelectedItem(boolean smoothScroll)
	{
		if (_listView != null)
		{
			int index = 0;
			Item item = _stateModel.getSelectedItem();

			if (item != null)
				index = _adapter.getPositionForItem(item);

			if (index >= 0)
			{
				if (smoothScroll)
					_listView.smoothScrollToPosition(index);
				else
					_listView.setSelection(index);
			}
		}
	}

	private void _refresh()
	{
		// Passes the current timeline's runs and message to the adapter, which rebuilds every row.
		_adapter.setData(_stateModel.getTimeline().getRuns(), _stateModel.getTimeline().getMessage());
	}
}
