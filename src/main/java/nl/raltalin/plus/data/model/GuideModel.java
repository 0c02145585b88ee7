/*
 * Fetches the program guide for three fixed stations in one API call on a background task. The
 * guides response must hold sbs6, net5 and veronica arrays. Each array is parsed into a GuideEntry
 * list and stored under the matching Station key, and the map, or null on any failure, is handed
 * to the listener on the main thread.
 */
package nl.raltalin.plus.data.model;

import android.os.AsyncTask;

import com.egeniq.utils.api.APIException;

import java.util.ArrayList;
import java.util.HashMap;

import nl.raltalin.plus.ServiceContainer;
import nl.raltalin.plus.api.SBSAPIClient;
import nl.raltalin.plus.api.SBSAPIUtils;
import nl.raltalin.plus.data.model.entity.GuideEntry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model for handling fetching and processing of the guide.
 *
 */
public class GuideModel {

	private static final boolean DEBUG = false;
	private static final String TAG = GuideModel.class.getName();
	
	private SBSAPIClient _apiClient;
	
	public GuideModel(SBSAPIClient apiClient) {
		_apiClient = apiClient;
	}
	
	/**
	 * Keys of the map passed to OnFetchCompleteListener; each maps to the response array with the
	 * lower-case name.
	 */
	public static enum Station {
		SBS6,
		NET5,
		VERONICA,
	}
	
	public static interface OnFetchCompleteListener {
		public void onFetchComplete(HashMap<Station, ArrayList<GuideEntry>> guides);
	}
	
	/**
	 * Fetches the programs guide for all stations
	 * Executes ASYNC
	 * 
	 * OnFetchCompleteListener returns null if something went wrong.
	 * 
	 * @param listener
	 */
	public void fetchGuides(final OnFetchCompleteListener listener) {
		AsyncTask<Void, Void, HashMap<Station, ArrayList<GuideEntry>>> task = new AsyncTask<Void, Void, HashMap<Station, ArrayList<GuideEntry>>>() {

			@Override
			protected HashMap<Station, ArrayList<GuideEntry>> doInBackground(Void... params) {
				HashMap<Station, ArrayList<GuideEntry>> guides = null;
				try {
					JSONObject rawResponse = _apiClient.get("guides", true);
					// If any of the three arrays is missing, getJSONArray throws and no partial
					// map is returned.
					ArrayList<GuideEntry> sbs6 = _parseGuide(rawResponse.getJSONArray("sbs6"));
					ArrayList<GuideEntry> net5 = _parseGuide(rawResponse.getJSONArray("net5"));
					ArrayList<GuideEntry> veronica = _parseGuide(rawResponse.getJSONArray("veronica"));
					guides = new HashMap<GuideModel.Station, ArrayList<GuideEntry>>();
					guides.put(Station.SBS6, sbs6);
					guides.put(Station.NET5, net5);
					guides.put(Station.VERONICA, veronica);
				} catch (APIException error) {
				} catch (JSONException error) {
				}
				// Null here means the request or parsing failed; callers get either all three
				// stations or none.
				return guides;
			}

			@Override
			protected void onPostExecute(HashMap<Station, ArrayList<GuideEntry>> guides) {
				listener.onFetchComplete(guides);
			}
			
		};
		ServiceContainer.getInstance().getUtils().executeOnThreadPool(task, new Void[0]);
	}
	
	/**
	 * Parses JSONArray containing items to an ArrayList.
	 * 
	 * @param rawGuide
	 * @return
	 * @throws JSONException
	 */
	private ArrayList<GuideEntry> _parseGuide(JSONArray rawGuide) throws JSONException {
		ArrayList<GuideEntry> guide = new ArrayList<GuideEntry>();
		for (int i = 0; i < rawGuide.length(); i++) {
			JSONObject rawEntry = rawGuide.getJSONObject(i);
			// The date is read with a null default, while the title defaults to an empty string.
			GuideEntry entry = new GuideEntry(SBSAPIUtils.getDate(rawEntry, "startAt", null), SBSAPIUtils.getString(rawEntry, "title", ""));
			guide.add(entry);
		}
		return guide;
	}
 }
