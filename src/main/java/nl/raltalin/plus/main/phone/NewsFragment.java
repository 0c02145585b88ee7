/*
 * Hosts a NewsController: it is created and registered with the base fragment in onCreate, its
 * view is placed in the tab's content group, and it is unregistered and dropped in onDestroy.
 */
package nl.raltalin.plus.main.phone;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.egeniq.support.app.Fragment;

import nl.raltalin.plus.R;
import nl.raltalin.plus.main.shared.news.NewsController;

public class NewsFragment extends Fragment {

	private NewsController _controller = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Created in onCreate because onCreateView, which runs later, reads the controller's view.
		_controller = new NewsController(getActivity());
		addController(_controller);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.tab_news, null);

        ViewGroup contentView = (ViewGroup) layout.findViewById(R.id.content);
        contentView.addView(_controller.getView());

		return layout;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();

		removeController(_controller);
		_controller = null;
	}
}
