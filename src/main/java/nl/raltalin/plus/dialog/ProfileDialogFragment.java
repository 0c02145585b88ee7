/*
 * Shows a profile controller inside a dialog. In onCreate the controller is created, given this
 * fragment's arguments (which may carry highlighted fields under the key exposed here) and
 * registered with the fragment. Its view becomes the dialog content, and onDestroy unregisters the
 * controller and drops it.
 */
package nl.raltalin.plus.dialog;

import android.app.Dialog;
import android.os.Bundle;

import com.egeniq.support.app.DialogFragment;

import nl.raltalin.plus.R;
import nl.raltalin.plus.main.shared.more.ProfileController;

public class ProfileDialogFragment extends DialogFragment {
    public static final String HIGHLIGHTED_FIELDS_KEY = ProfileController.HIGHLIGHTED_FIELDS_KEY;

    private ProfileController _controller = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        _controller = new ProfileController(getActivity());
        _controller.setArguments(getArguments());

        addController(_controller);
    }

    /**
     * Relies on onCreate having run first, which the fragment lifecycle ensures; before that,
     * _controller is null.
     */
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        return (new DialogBuilder(getActivity())
            .setTitle(getResources().getString(R.string.profile_title))
            .setContentView(_controller.getView()).create());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        removeController(_controller);

        _controller = null;
    }
}
