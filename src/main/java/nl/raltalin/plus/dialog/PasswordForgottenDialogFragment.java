/*
 * Asks for an email address and requests a password reset for it through the shared user model.
 * Whether the request succeeds or fails, the user sees the same confirmation dialog and this form
 * closes, so the screen looks the same for both outcomes. A link swaps this dialog for a fresh
 * login dialog.
 */
package nl.raltalin.plus.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;

import com.egeniq.widget.Button;
import com.egeniq.widget.EditText;
import com.egeniq.widget.TextView;

import nl.raltalin.plus.R;
import nl.raltalin.plus.ServiceContainer;
import nl.raltalin.plus.data.model.UserModel;

public class PasswordForgottenDialogFragment extends DialogFragment {
    public static PasswordForgottenDialogFragment newInstance () {
        return new PasswordForgottenDialogFragment();
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
		final View content = getActivity().getLayoutInflater().inflate(R.layout.dialog_forgotten, null);

		// subtitle
		TextView subtitleView = (TextView) content.findViewById(R.id.subtitle);

		subtitleView.setText(getResources().getString(R.string.forgotten_subtitle, ServiceContainer.getInstance().getUtils().getAppName()));

		// error message
		final TextView errorMessage = (TextView) content.findViewById(R.id.error);

		// The error label stays empty and hidden until the email check fails.
		errorMessage.setText("");

		errorMessage.setVisibility(View.GONE);

		// login
		TextView loginView = (TextView) content.findViewById(R.id.login);

		loginView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getDialog().cancel();

				LoginSbsDialogFragment loginDialog = new LoginSbsDialogFragment();

				loginDialog.show(getFragmentManager(), "loginDialog");
			}
		});

		// submit
		Button submitButton = (Button) content.findViewById(R.id.submit);

		submitButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText emailView = (EditText) content.findViewById(R.id.email);

				// Only an empty field is rejected here; any other text, even a single space, is
				// sent as the email.
				if (emailView.getText().length() == 0) {
					errorMessage.setText(getString(R.string.sbs_error_email_required));

					errorMessage.setVisibility(View.VISIBLE);
				}
				else {
					// Hides a message left over from an earlier attempt with an empty field before
					// the request is sent.
					errorMessage.setVisibility(View.GONE);

					String email = emailView.getText().toString();

					ServiceContainer.getInstance().getUserModel().passwordForgotten(email, new UserModel.OnForgottenListener() {
						@Override
						public void onForgottenError(String error, String message) {
							// errors show the same success dialog
							_showSuccesDialog();
						}

						@Override
						public void onForgottenComplete() {
							_showSuccesDialog();
						}
					});
				}
			}
		});

		// builder
		DialogBuilder forgottenBuilder = new DialogBuilder(getActivity())
				.setTitle(getResources().getString(R.string.forgotten_title))
				.setContentView(content);

		return forgottenBuilder.create();
	}

	/**
	 * Both reset callbacks call this method. It shows the confirmation under the tag
	 * "successDialog" and then cancels this dialog, so the confirmation takes the form's place.
	 */
	private void _showSuccesDialog () {
		PasswordForgottenSuccesDialogFragment succesDialog = new PasswordForgottenSuccesDialogFragment();

		succesDialog.show(getFragmentManager(), "successDialog");

		getDialog().cancel();
	}
}
