/*
 * Builds the sign-in dialog for the SBS service. It inflates a form, wires two links that swap
 * this dialog for the password-reset or registration dialog, and checks both fields before the
 * login button hands them to the shared user model. The listeners capture views found once in
 * onCreateDialog. The error label and the login button are the state that the asynchronous login
 * result is written back into.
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
import nl.raltalin.plus.data.model.UserStateModel;
import nl.raltalin.plus.data.model.entity.User;

public class LoginSbsDialogFragment extends DialogFragment {
	public static LoginSbsDialogFragment newInstance () {
        return new LoginSbsDialogFragment();
    }

    public Dialog onCreateDialog(final Bundle savedInstanceState ) {
		final View contentView = getActivity().getLayoutInflater().inflate(R.layout.dialog_login_sbs, null);

		// subtitle
		TextView subtitleView = (TextView) contentView.findViewById(R.id.subtitle);

		// The subtitle string takes the app name as its format argument.
		subtitleView.setText(getResources().getString(R.string.login_sbs_subtitle, ServiceContainer.getInstance().getUtils().getAppName()));

		// error
		final TextView errorMessage = (TextView) contentView.findViewById(R.id.error);

		// The error label starts empty and hidden, and only appears when a field check or the
		// login call fails.
		errorMessage.setText("");

		errorMessage.setVisibility(View.GONE);

		// forgotten
		TextView forgottenView = (TextView) contentView.findViewById(R.id.forgotten);

		forgottenView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This dialog is cancelled before the reset dialog is shown, so only one account
				// dialog is on screen at a time; the reset and register dialogs link back to login
				// the same way.
				getDialog().cancel();

				PasswordForgottenDialogFragment forgottenDialog = new PasswordForgottenDialogFragment();

				forgottenDialog.show(getFragmentManager(), "forgottenDialog");
			}
		});

		// register
		TextView registerView = (TextView) contentView.findViewById(R.id.register);

		registerView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getDialog().cancel();

				RegisterDialogFragment registerDialog = new RegisterDialogFragment();

				registerDialog.show(getFragmentManager(), "registerDialog");
			}
		});
		
		// login
		final Button loginButton = (Button) contentView.findViewById(R.id.login);
		
		loginButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				EditText emailView = (EditText) contentView.findViewById(R.id.email);
				EditText passwordView = (EditText) contentView.findViewById(R.id.password);
				
				// Checks run in order, so an empty email is reported even when the password is
				// also empty, and only one message shows at a time.
				if (emailView.getText().length() == 0) {
					errorMessage.setText(getString(R.string.sbs_error_email_required));
					
					errorMessage.setVisibility(View.VISIBLE);
				}
				else if (passwordView.getText().length() == 0) {
					errorMessage.setText(getString(R.string.sbs_error_password_required));
					
					errorMessage.setVisibility(View.VISIBLE);
				}
				else {
					// Disabling the button blocks a second login request while one is pending;
					// only the error path enables it again, because success closes the dialog.
					loginButton.setEnabled(false);

					errorMessage.setVisibility(View.GONE);

					// The credentials reach the model in a Bundle under the keys "email" and
					// "password".
					final Bundle authData = new Bundle();
					authData.putString("email", emailView.getText().toString());
					authData.putString("password", passwordView.getText().toString());
					
					ServiceContainer.getInstance().getUserModel().login(UserStateModel.Service.SBS, null, authData, new UserModel.OnLoginListener() {
						public void onLoginComplete(User user) {
							// On success the dialog just closes, if it is still open.
							if (getDialog() != null) {
								getDialog().cancel();
							}
						}
						
						public void onLoginError(String error, String message) {
							loginButton.setEnabled(true);

                            // The shown text is looked up from the error code through the shared
                            // utils, and the form stays open so the user can retry.
                            errorMessage.setText(ServiceContainer.getInstance().getUtils().getErrorMessage(error));

							errorMessage.setVisibility(View.VISIBLE);
						}
					});
				}
			}
		});
		
		// builder
		DialogBuilder loginBuilder = new DialogBuilder(getActivity())
			.setTitle(getResources().getString(R.string.login_sbs_title))
			.setContentView(contentView);

		return (loginBuilder.create());
	}
}
