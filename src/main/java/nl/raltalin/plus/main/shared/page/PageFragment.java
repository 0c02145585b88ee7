/*
 * Fragment that shows one server-defined page as a grid of widget layers. newInstance stores the
 * page name in the arguments. Once the view exists, the fragment shows a progress bar and asks the
 * page model for the page. When the page arrives, it sizes the grid and adds one widget-collection
 * controller per layer at that layer's position and span. Phone and tablet use different layouts
 * and update their own activity's bar or title.
 */
package nl.raltalin.plus.main.shared.page;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.egeniq.support.app.Fragment;
import com.egeniq.widget.GridLayout;

import nl.raltalin.plus.Config;
import nl.raltalin.plus.R;
import nl.raltalin.plus.ServiceContainer;
import nl.raltalin.plus.data.model.PageModel;
import nl.raltalin.plus.data.model.entity.Layer;
import nl.raltalin.plus.data.model.entity.MenuItem;
import nl.raltalin.plus.data.model.entity.Page;
import nl.raltalin.plus.main.shared.run.FluidPanelController;
import nl.raltalin.plus.main.shared.run.GridController;
import nl.raltalin.plus.main.shared.widget.AbstractWidgetCollectionController;
import nl.raltalin.plus.main.tablet.MainActivity;

public class PageFragment extends Fragment
{
	/**
	 * Layers of this type get a FluidPanelController; every other type gets a GridController sized
	 * by the layer.
	 */
	private static final String LAYER_TYPE_FLUID = "fluidpanel";
	public static final String PAGE_NAME = "pageName";
	private GridLayout _gridLayout = null;
	private ProgressBar _progressBar = null;

	public static PageFragment newInstance(String pageName)
	{
		PageFragment fragment = new PageFragment();
		Bundle args = new Bundle();
		args.putString(PAGE_NAME, pageName);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		View layout = inflater.inflate(ServiceContainer.getInstance().getConfig().getPlatform() == Config.Platform.PHONE ? R.layout.page_phone : R.layout.page, null);
		_gridLayout = (GridLayout)layout.findViewById(R.id.grid);
		_progressBar = (ProgressBar)layout.findViewById(R.id.progress);

		return layout;
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState)
		{
			super.onViewCreated(view, savedInstanceState);

			if (ServiceContainer.getInstance().getConfig().getPlatform() == Config.Platform.TABLET)
			{
				MainActivity main = (MainActivity)getActivity();
				main.updateBarType(MenuItem.MenuBarType.LONG);
			}

			_progressBar.setVisibility(View.VISIBLE);

			_loadPage(getArguments().getString(PAGE_NAME));
		}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();

		_gridLayout = null;
		_progressBar = null;
	}

	private void _loadPage(String pageName)
		{
			// The phone activity's title is cleared while the page loads.
			if (ServiceContainer.getInstance().getConfig().getPlatform() == Config.Platform.PHONE)
			{
				((nl.raltalin.plus.main.phone.MainActivity)(getActivity())).setPageTitle("");
			}

			ServiceContainer.getInstance().getPageModel().fetchPage(pageName, new PageModel.OnFetchPageListener()
			{
				@Override
				public void onFetchPageComplete(Page page)
				{
					// The fetch is asynchronous and may finish after the view is destroyed, when
					// the grid and progress bar fields are null.
					if (getView() == null)
					{
						return;
					}

					if (page != null)
						_showPage(page);

					// Hidden whether or not a page came back, so a failed fetch leaves an empty
					// grid rather than a visible progress bar.
					_progressBar.setVisibility(View.GONE);
				}
			});
		}

	private void _showPage(Page page)
		{
			if (_gridLayout == null)
			{
				return;
			}

			// Grid dimensions come from the page before any layer is placed, since each layer's
			// row, column and spans index into them.
			_gridLayout.setColumnCount(page.getSize().getColumns());
			_gridLayout.setRowCount(page.getSize().getRows());

			for (Layer layer : page.getLayers())
			{
				AbstractWidgetCollectionController controller;

				if (layer.getType().equals(LAYER_TYPE_FLUID))
					controller = new FluidPanelController(getActivity());
				else
					controller = new GridController(getActivity(), layer.getSize());

				// Registered with the fragment before its owner type and widgets are set and
				// before its view is requested.
				addController(controller);

				controller.setOwnerType(AbstractWidgetCollectionController.OwnerType.PAGE);
				controller.setWidgets(layer.getWidgets());

				GridLayout.LayoutParams params = new GridLayout.LayoutParams(layer.getPosition().getRow(), layer.getPosition().getRowSpan(), layer.getPosition().getColumn(), layer.getPosition().getColumnSpan());
				_gridLayout.addView(controller.getView(), params);
			}
		}
}
