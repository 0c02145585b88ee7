/*
 * Builds the Bundle of Facebook share parameters from the selected item and run: app id, the
 * item's share link, and a caption holding the app name and episode name. The episode name as
 * "name" and a 200 by 100 thumbnail URL as "picture" are added only when present. A selected item
 * and run are both required.
 */
package nl.raltalin.plus.main.shared.social;

import android.content.Context;
import android.os.Bundle;

import nl.raltalin.plus.R;
import nl.raltalin.plus.ServiceContainer;
import nl.raltalin.plus.data.model.entity.Item;
import nl.raltalin.plus.data.model.entity.Run;

public class FacebookUtils {
	public static Bundle getSharingParams(Context context) {
		Item selectedItem = ServiceContainer.getInstance().getStateModel().getSelectedItem();
		Run selectedRun = ServiceContainer.getInstance().getStateModel().getSelectedRun();
		
		Bundle params = new Bundle();
		params.putString("app_id", ServiceContainer.getInstance().getConfig().getFacebookConsumerKey());
		params.putString("link", selectedItem.getShareURL());
		params.putString("caption", String.format(context.getResources().getString(R.string.facebook_share_message), ServiceContainer.getInstance().getUtils().getAppName(), selectedRun.getEpisode().getName()));
		
		if (selectedRun.getEpisode().getName() != null) {
			params.putString("name", selectedRun.getEpisode().getName());
		}
		
		if (selectedItem.getThumb() != null) {
			params.putString("picture", selectedItem.getThumb().getURL(selectedItem.getThumb().getFormat(200, 100)));
		}
		
		return params;
	}
}
