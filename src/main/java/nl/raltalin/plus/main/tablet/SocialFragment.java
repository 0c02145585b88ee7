/*
 * Hosts a TwitterTabletController: it is created and registered in onCreate, its view is placed
 * inside the layout's content container in onCreateView, and it is removed again in onDestroy.
 * Once the view exists, MainActivity is told to use the LONG bar type.
 */
package nl.raltalin.plus.main.tablet;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.egeniq.support.app.Fragment;

import nl.raltalin.plus.R;
import nl.raltalin.plus.data.model.entity.MenuItem;
import nl.raltalin.plus.main.shared.social.TwitterTabletController;

public class SocialFragment extends Fragment {

    /* --- Members --- */

    private TwitterTabletController _twitterController = null;

    /* --- Public methods --- */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created once per fragment instance, before any view exists, so that onCreateView can
        // attach the controller's view.
        _twitterController = new TwitterTabletController(getActivity());
        addController(_twitterController);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.social, null);

        ViewGroup contentView = (ViewGroup)v.findViewById(R.id.content);

        contentView.addView(_twitterController.getView());

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ((MainActivity)getActivity()).updateBarType(MenuItem.MenuBarType.LONG);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (_twitterController != null) {
            removeController(_twitterController);
            // Cleared after removal, so a repeated onDestroy does nothing.
            _twitterController = null;
        }
    }
}
