/*
 * Registration dialog that collects an email, a password and a display name, checks that each is
 * non-empty, and sends them to the shared user model's register call. On success it opens a
 * confirmation dialog and closes itself. On error it stays open and shows a message looked up from
 * the error code, so the user can correct the fields and retry. A link swaps it for the login
 * dialog.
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

public class RegisterDialogFragment extends DialogFragment {
    public static RegisterDialogFragment newInstance () {
        return new RegisterDialogFragment();
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
		final View content = getActivity().getLayoutInflater().inflate(R.layout.dialog_register, null);

		// subtitle
		TextView subtitleView = (TextView) content.findViewById(R.id.subtitle);

		subtitleView.setText(getResources().getString(R.string.register_subtitle, ServiceContainer.getInstance().getUtils().getAppName()));

		// error message
		final TextView errorMessage = (TextView) content.findViewById(R.id.error);

		errorMessage.setText("");

		errorMessage.setVisibility(View.GONE);

		// login
		TextView loginView = (TextView) content.findViewById(R.id.login);

		loginView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancelling first and then showing the login dialog means switching back does not
				// stack dialogs.
				getDialog().cancel();

				LoginSbsDialogFragment loginDialog = new LoginSbsDialogFragment();

				loginDialog.show(getFragmentManager(), "loginDialog");
			}
		});

		// register
		Button registerButton = (Button) content.findViewById(R.id.register);

		registerButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText emailView = (EditText) content.findViewById(R.id.email);
				EditText passwordView = (EditText) content.findViewById(R.id.password);
				EditText displayNameView = (EditText) content.findViewById(R.id.displayName);

				// Fields are checked in screen order (email, password, display name), and the
				// first empty one sets the message; a blank email and a blank name report only the
				// email.
				if (emailView.getText().length() == 0) {
					errorMessage.setText(getString(R.string.sbs_error_email_required));

					errorMessage.setVisibility(View.VISIBLE);
				}
				else if (passwordView.getText().length() == 0) {
					errorMessage.setText(getString(R.string.sbs_error_password_required));

					errorMessage.setVisibility(View.VISIBLE);
				}
				else if (displayNameView.getText().length() == 0) {
					errorMessage.setText(getString(R.string.sbs_error_display_name_required));

					errorMessage.setVisibility(View.VISIBLE);
				}
				else {
					// Clears any earlier field message before the request; the register button is
					// left enabled while the request runs.
					errorMessage.setVisibility(View.GONE);

					String email = emailView.getText().toString();
					String password = passwordView.getText().toString();
					String displayName = displayNameView.getText().toString();

					ServiceContainer.getInstance().getUserModel().register(email, password, displayName, new UserModel.OnRegisterListener() {
						@Override
						public void onRegisterComplete() {
							// The confirmation is shown under the tag "successDialog" before this
							// dialog is cancelled.
							RegisterSuccessDialogFragment successDialog = new RegisterSuccessDialogFragment();

							successDialog.show(getFragmentManager(), "successDialog");

							getDialog().cancel();
						}

						@Override
						public void onRegisterError(String error, String message) {
							// The form keeps its input, so the user can edit it and submit again.
							errorMessage.setText(ServiceContainer.getInstance().getUtils().getErrorMessage(error));

							errorMessage.setVisibility(View.VISIBLE);
						}
					});
				}
			}
		});

		// builder
		DialogBuilder registerBuilder = new DialogBuilder(getActivity())
				.setTitle(getResources().getString(R.string.register_title))
				.setContentView(content);

		return registerBuilder.create();
	}
}
