/*
 * Starts a login for one of three services. Facebook and Twitter use a SocialAuth adapter: after
 * authorization, the user's profile id, display name and image URL are put in a Bundle and passed
 * to the app's user model login, whose result is ignored. SBS instead shows a login dialog
 * fragment in the given activity.
 */
package nl.raltalin.plus.main.shared;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import nl.raltalin.plus.ServiceContainer;
import nl.raltalin.plus.data.model.UserModel;
import nl.raltalin.plus.data.model.UserStateModel;
import nl.raltalin.plus.data.model.entity.User;
import nl.raltalin.plus.dialog.LoginSbsDialogFragment;

import org.brickred.socialauth.android.DialogListener;
import org.brickred.socialauth.android.SocialAuthAdapter;
import org.brickred.socialauth.android.SocialAuthError;

public class LoginHelper {
	
	public static void login(final UserStateModel.Service service, final FragmentActivity activity) {
		
		switch (service) {
		
			case FACEBOOK:
			case TWITTER:
				
				// Declared final so the listener can read the profile from this same adapter once
				// authorization completes.
				final SocialAuthAdapter adapter = new SocialAuthAdapter(null);
				adapter.setListener(new DialogListener() {
		
		            public void onComplete(Bundle values) {
						// Get profile
						Bundle data = new Bundle();
						// These bundle keys are what the user model login receives together with
						// the service and the current provider.
						data.putString("SERVICE_TOKEN", adapter.getUserProfile().getValidatedId());
						data.putString("DISPLAY_NAME", adapter.getUserProfile().getDisplayName());
						data.putString("AVATAR_URL", adapter.getUserProfile().getProfileImageURL());
						
						ServiceContainer.getInstance().getUserModel().login(service, adapter.getCurrentProvider(), data, new UserModel.OnLoginListener() {
							
							@Override
							public void onLoginError(String code, String message) {}
							
							@Override
							public void onLoginComplete(User user) {}
						});
		            }
		            
		            public void onCancel() {}
		
		            public void onError(SocialAuthError error) {}
		            public void onBack() {}
		
				});

				// Facebook maps to the Facebook provider; any other service reaching this point,
				// which means Twitter, maps to Twitter.
				adapter.authorize(activity, (service == UserStateModel.Service.FACEBOOK)? SocialAuthAdapter.Provider.FACEBOOK : SocialAuthAdapter.Provider.TWITTER);
				break;
				
			case SBS:
			
				LoginSbsDialogFragment dialog = LoginSbsDialogFragment.newInstance();
				dialog.show(activity.getSupportFragmentManager(), "loginDialog");  
				break;
		}
	}
}
