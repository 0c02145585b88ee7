/*
 * Hosts a TwitterController: it is created and registered in onCreate, its view is placed in the
 * social layout's content group, and it is unregistered and dropped in onDestroy.
 */
package nl.raltalin.plus.main.phone;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.egeniq.support.app.Fragment;

import nl.raltalin.plus.R;
import nl.raltalin.plus.main.shared.social.TwitterController;

public class SocialFragment extends Fragment {

	private TwitterController _twitterController = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Created here because onCreateView, which runs afterwards, inserts its view.
		_twitterController = new TwitterController(getActivity());
		addController(_twitterController);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.tab_social, null);

        ViewGroup contentView = (ViewGroup) layout.findViewById(R.id.content);
        contentView.addView(_twitterController.getView());

        return layout;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// The null check makes the cleanup run at most once per created controller.
		if (_twitterController != null) {
			removeController(_twitterController);
			_twitterController = null;
		}
	}
}
