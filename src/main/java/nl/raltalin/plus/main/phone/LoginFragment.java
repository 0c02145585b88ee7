/*
 * Wraps a LoginController in a fragment. onCreate builds and registers the controller, and
 * onCreateView inserts its view into the content area of the tab_more_login layout, so it depends
 * on onCreate having set the field. onDestroy unregisters the controller and clears the reference.
 */
package nl.raltalin.plus.main.phone;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.egeniq.support.app.Fragment;

import nl.raltalin.plus.R;
import nl.raltalin.plus.main.shared.more.LoginController;

public class LoginFragment extends Fragment {
    private LoginController _controller = null;

    //------------------------------------------------------------------------
    // Fragment
    //------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        _controller = new LoginController(getActivity());
        addController(_controller);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Load the default layout
        View layout = inflater.inflate(R.layout.tab_more_login, null);

        // Place the Controller its view in the content view
        ViewGroup contentView = (ViewGroup) layout.findViewById(R.id.content);
        // The controller's view becomes the child of the content container in the layout inflated
        // just above.
        contentView.addView(_controller.getView());

        return layout;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        removeController(_controller);

        // Clearing the field after unregistering leaves the fragment without a reference to the
        // controller.
        _controller = null;
    }
}
