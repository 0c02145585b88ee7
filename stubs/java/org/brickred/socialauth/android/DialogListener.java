// Stand-in for socialauth-android's DialogListener: the listener of SocialAuthAdapter.authorize.
package org.brickred.socialauth.android;

import android.os.Bundle;

public interface DialogListener {

	public void onComplete(Bundle values);

	public void onError(SocialAuthError error);

	public void onCancel();

	public void onBack();
}
