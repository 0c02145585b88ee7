/*
 * Asks for confirmation before sending the user out of the app to a URL stored in the argument
 * bundle. The title, subtitle, message and both button labels also come from the bundle, and each
 * falls back to a string resource when unset. The positive button notifies the optional listener,
 * starts an ACTION_VIEW intent for the URL and dismisses the dialog. The negative button and other
 * cancellation reach onCancel, which calls the listener's onCancel. DialogBuilder and
 * AboutDialogFragment call only setUrl, so the default texts apply there.
 */
package nl.raltalin.plus.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.egeniq.support.app.DialogFragment;

import nl.raltalin.plus.R;

public class LeaveAppDialogFragment extends DialogFragment {

	public interface OnConfirmListener {
		void onConfirm();

		void onCancel();
	}

	/**
	 * The listener is a plain field rather than an argument, so it is lost if the framework
	 * recreates the fragment. Both places that use it check for null.
	 */
	private OnConfirmListener _onConfirmListener;

	public LeaveAppDialogFragment() {
		// The setters write into this bundle. Texts must be set before the dialog is built to
		// appear in it.
		setArguments(new Bundle());
	}

	public void setOnConfirmListener(OnConfirmListener listener) {
		_onConfirmListener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		DialogBuilder leaveAppBuilder = new DialogBuilder(getActivity())
				.setTitle(_getTitle())
				.setSubtitle(_getSubtitle())
				.setMessage(_getMessage())
				.setNegativeButton(_getNegativeText(), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// cancel() runs onCancel below, which notifies the listener.
						dialog.cancel();
					}
				})
				.setPositiveButton(_getPositiveText(), new DialogInterface.OnClickListener() {
					// onConfirm runs before the browser is launched. Using dismiss() rather than
					// cancel() keeps onCancel from also firing.
					public void onClick(DialogInterface dialog, int id) {
						if (_onConfirmListener != null) {
							_onConfirmListener.onConfirm();
						}

						// The url argument is parsed as given, and the hosting activity starts
						// whatever activity handles ACTION_VIEW for that URI.
						Intent browserIntent = new Intent(
								Intent.ACTION_VIEW,
								Uri.parse(LeaveAppDialogFragment.this._getUrl()));
						
						getActivity().startActivity(browserIntent);
						
						dialog.dismiss();
					}
				});

		return leaveAppBuilder.create();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		if (_onConfirmListener != null) {
			_onConfirmListener.onCancel();
		}
	}

	//------------------------------------------------------------------------------------------------------------------------------------
	// Url
	//------------------------------------------------------------------------------------------------------------------------------------

	private String _getUrl() {
		// This is read only when the positive button is pressed, so setUrl may be called any time
		// before that.
		return getArguments().getString("url");
	}

	public void setUrl(String url) {
		getArguments().putString("url", url);
	}

	//------------------------------------------------------------------------------------------------------------------------------------
	// Title
	//------------------------------------------------------------------------------------------------------------------------------------

	private String _getTitle() {
		Bundle args = getArguments();
		// An empty string is not null, so a stored empty title replaces the default.
		return args.getString("title") != null ? args.getString("title") : getActivity().getResources().getString(R.string.leave_app_title);
	}

	public void setTitle(String title) {
		getArguments().putString("title", title);
	}

	//------------------------------------------------------------------------------------------------------------------------------------
	// Subtitle
	//------------------------------------------------------------------------------------------------------------------------------------

	private String _getSubtitle() {
		Bundle args = getArguments();
		// Unlike ConfirmDialogFragment, this always supplies a subtitle, so the subtitle view is
		// shown unless the chosen text is empty.
		return args.getString("subtitle") != null ? args.getString("subtitle") : getActivity().getResources().getString(R.string.leave_app_subtitle);
	}

	public void setSubtitle(String subtitle) {
		getArguments().putString("subtitle", subtitle);
	}

	//------------------------------------------------------------------------------------------------------------------------------------
	// Message
	//------------------------------------------------------------------------------------------------------------------------------------

	private String _getMessage() {
		Bundle args = getArguments();
		return args.getString("message") != null ? args.getString("message") : getActivity().getResources().getString(R.string.leave_app_message);
	}

	public void setMessage(String message) {
		getArguments().putString("message", message);
	}

	//------------------------------------------------------------------------------------------------------------------------------------
	// NegativeText
	//------------------------------------------------------------------------------------------------------------------------------------

	private String _getNegativeText() {
		Bundle args = getArguments();
		// This label goes on the button that cancels the dialog.
		return args.getString("negativeText") != null ? args.getString("negativeText") : getActivity().getResources().getString(R.string.leave_app_negative_button);
	}

	public void setNegativeText(String negativeText) {
		getArguments().putString("negativeText", negativeText);
	}

	//------------------------------------------------------------------------------------------------------------------------------------
	// PositiveText
	//------------------------------------------------------------------------------------------------------------------------------------

	private String _getPositiveText() {
		Bundle args = getArguments();
		// This label goes on the button that opens the URL.
		return args.getString("positiveText") != null ? args.getString("positiveText") : getActivity().getResources().getString(R.string.leave_app_positive_button);
	}

	public void setPositiveText(String positiveText) {
		getArguments().putString("positiveText", positiveText);
	}
}
