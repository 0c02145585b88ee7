/*
 * Loads the station's run timeline and single runs from the API on background tasks and turns the
 * JSON into Timeline, Run, Episode, Show and Item entities. Each fetch method starts an AsyncTask
 * through the service container's thread pool and returns it so the caller can cancel it. Any
 * exception during the request or parsing yields null, which onPostExecute passes to the listener;
 * a cancelled AsyncTask does not run onPostExecute, so its listener is not called. Parsing flows
 * from _entityForTimelineJSON through _entityForRunJSON into the episode, show and item parsers.
 * Most run and item fields are set only when their key is present, so absent keys leave the
 * entity's own values.
 */
package nl.raltalin.plus.data.model;

import android.location.Address;
import android.os.AsyncTask;
import android.util.Log;

import com.egeniq.utils.api.APIClient;

import java.util.Date;
import java.util.Locale;

import nl.raltalin.plus.Config;
import nl.raltalin.plus.ServiceContainer;
import nl.raltalin.plus.api.SBSAPIUtils;
import nl.raltalin.plus.data.model.entity.Episode;
import nl.raltalin.plus.data.model.entity.GridSize;
import nl.raltalin.plus.data.model.entity.Item;
import nl.raltalin.plus.data.model.entity.Layer;
import nl.raltalin.plus.data.model.entity.Run;
import nl.raltalin.plus.data.model.entity.Show;
import nl.raltalin.plus.data.model.entity.Timeline;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches run data from the backend.
 */
public class RunModel {
	
	/**
	 * The TAG used for logging.
	 */
	private static final String TAG = RunModel.class.getName();
	
	/**
	 * This flag is a logging switch.
	 */
	private static final boolean DEBUG = false;

	/**
	 * Supplies the station code for the timeline path.
	 */
	private final Config	_config;
	/**
	 * Performs the GET requests; paths are relative.
	 */
	private final APIClient	_client;
	
	// --------------------------------------------------------------------------------
	// Life-cycle
	// --------------------------------------------------------------------------------
	
	public RunModel(Config config, APIClient client) {
		_config = config;
		_client = client;
	}
	
	// --------------------------------------------------------------------------------
	// Methods
	// --------------------------------------------------------------------------------
	
	public AsyncTask<?,?,?> fetchTimeline(final OnTimelineFetchCompleteListener completeListener) {
		
		AsyncTask<Void,Void,Timeline> asyncTask = new AsyncTask<Void,Void,Timeline>() {

			@Override
			protected Timeline doInBackground(Void... params) {
				Log.d(TAG,"Refresh timeline");
				Timeline timeline = null;
				try {
					// Example: station code abc gives the path stations/abc/runs/timeline.
					JSONObject data = _client.get("stations/" + _config.getStationCode() + "/runs/timeline");
					// Checked after the request returns, so a task cancelled during the request
					// skips parsing and returns null.
					if (!isCancelled()) {
						timeline = _entityForTimelineJSON(data);
					}
				} catch (Exception e) {
					// Nothing
				}
				
				// Null when the request or parsing threw or the task was cancelled.
				return timeline;
			}
			
			@Override
			protected void onPostExecute(Timeline result) {
				// Receives null on any failure, so listeners must handle it.
				completeListener.onTimelineFetchComplete(result);
			}
		};
		ServiceContainer.getInstance().getUtils().executeOnThreadPool(asyncTask);
		
		// Returned so the caller can cancel a fetch that is no longer needed.
		return asyncTask;
	}
	
	public AsyncTask<?,?,?> fetchRunDetails(final int guid, final OnRunFetchCompleteListener completeListener) {
		
		AsyncTask<Void,Void,Run> asyncTask = new AsyncTask<Void,Void,Run>() {

			@Override
			protected Run doInBackground(Void... params) {
				Run run = null;
				try {
					Log.d(TAG,"Fetch run " + guid);
					// Example: guid 42 requests runs/42; the response is parsed as a single run
					// object.
					JSONObject data = _client.get("runs/" + guid);
					if (!isCancelled()) {
						run = _entityForRunJSON(data);
					}
				} catch (Exception e) {
					// Nothing
				}
				
				return run;
			}
			
			@Override
			protected void onPostExecute(Run result) {
				completeListener.onRunFetchComplete(result);
			}
		};
		ServiceContainer.getInstance().getUtils().executeOnThreadPool(asyncTask);
		
		return asyncTask;
	}
	
	
	// --------------------------------------------------------------------------------
	// JSON parsers
	// --------------------------------------------------------------------------------
	private Timeline _entityForTimelineJSON(JSONObject json) throws JSONException {
		Timeline timeline = new Timeline();
		
		// runs is required: getJSONArray throws when it is missing, which makes the whole timeline
		// null.
		JSONArray runsJSON = json.getJSONArray("runs");
		// One Run per array element, in server order; a failure in any run fails the whole
		// timeline.
		Run[] runs = new Run[runsJSON.length()];
		for(int i = 0; i < runsJSON.length(); i ++) {
            runs[i] = _entityForRunJSON(runsJSON.getJSONObject(i));
        }
		timeline.setRuns(runs);
		// A missing message becomes an empty string.
		timeline.setMessage(SBSAPIUtils.getString(json, "message", ""));
		
		return timeline;
	}
	
	private Run _entityForRunJSON(JSONObject json) throws JSONException {
		Run run = new Run();
		
		// The id defaults to 0 when absent.
		run.setGuid(SBSAPIUtils.getInt(json, "id", 0));
		// Dates, status and keyword lists are set only when their key exists, so absent keys leave
		// the Run's own values.
		if (json.has("startAt")) run.setStartAt(SBSAPIUtils.getDate(json, "startAt", new Date()));
		if (json.has("endAt")) run.setEndAt(SBSAPIUtils.getDate(json, "endAt", new Date()));
		if (json.has("status")) run.setStatus(SBSAPIUtils.getEnum(json, "status", Run.Status.class, Run.Status.UNAIRED));
		if (json.has("hashtags")) run.setTwitterHashtags(SBSAPIUtils.getStringArray(json, "hashtags", new String[0]));
		if (json.has("celebrities")) run.setTwitterCelebrities(SBSAPIUtils.getStringArray(json, "celebrities", new String[0]));
		if (json.has("buzzKeywords")) run.setBuzzKeywords(SBSAPIUtils.getStringArray(json, "buzzKeywords", new String[0]));
		
		// isNull is true for both a missing key and JSON null: an object is parsed, an explicit
		// null clears the episode, and a missing key leaves it untouched.
		if (!json.isNull("episode")) {
			run.setEpisode(_entityForEpisodeJSON(json.getJSONObject("episode")));
		} else if (json.has("episode")) {
			run.setEpisode(null);
		}
		
		// Same three cases as episode: an explicit null gives an empty item array, and a missing
		// key sets nothing.
		if (!json.isNull("items")) {
			JSONArray itemsJSON = json.getJSONArray("items");
			Item[] items = new Item[itemsJSON.length()];
			for(int i = 0; i < itemsJSON.length(); i ++) {
				items[i] = _entityForItemJSON(itemsJSON.getJSONObject(i));
			}
			run.setItems(items);
		} else if (json.has("items")) {
			run.setItems(new Item[0]);
		}
		
		// Keeps the raw JSON text of the run alongside the parsed fields.
		run.setJSON(json.toString());
		
		return run;
	}
	
	private Episode _entityForEpisodeJSON(JSONObject json) throws JSONException {
		Episode episode = new Episode();
		
		// Id, code and name always get a value, falling back to 0 or an empty string.
		episode.setGuid(SBSAPIUtils.getInt(json, "id", 0));
		episode.setCode(SBSAPIUtils.getString(json, "code", ""));
		episode.setName(SBSAPIUtils.getString(json, "name", ""));
		
		// The show is set only for a non-null object.
		if (!json.isNull("show")) {
			episode.setShow(_entityForShowJSON(json.getJSONObject("show")));
		}
		
		return episode;
	}
	
	/**
	 * Declares no JSONException because only the default-taking getters are used.
	 */
	private Show _entityForShowJSON(JSONObject json) {
		Show show = new Show();
		
		show.setGuid(SBSAPIUtils.getInt(json, "id", 0));
		show.setName(SBSAPIUtils.getString(json, "name", ""));
		show.setType(SBSAPIUtils.getString(json, "type", ""));
		
		return show;
	}
	
	private Item _entityForItemJSON(JSONObject json) throws JSONException {
		Item item = new Item();
		item.setGuid(SBSAPIUtils.getInt(json, "id", 0));
		
		if (json.has("name")) item.setName(SBSAPIUtils.getString(json, "name", ""));
		if (json.has("teaserText1")) item.setTeaserText1(SBSAPIUtils.getString(json, "teaserText1", ""));
		if (json.has("teaserText2")) item.setTeaserText2(SBSAPIUtils.getString(json, "teaserText2", ""));
		
		// A grid size is created only when both columns and rows are present.
		if (json.has("columns") && json.has("rows")) item.setSize(new GridSize(SBSAPIUtils.getInt(json, "columns", 0), SBSAPIUtils.getInt(json, "rows", 0)));
		if (json.has("type")) item.setType(SBSAPIUtils.getEnum(json, "type", Item.Type.class, Item.Type.REGULAR));
		if (json.has("status")) item.setStatus(SBSAPIUtils.getEnum(json, "status", Item.Status.class, Item.Status.UNAIRED));
		if (json.has("openStatus")) item.setOpenStatus(SBSAPIUtils.getEnum(json, "openStatus", Item.OpenStatus.class, Item.OpenStatus.CLOSED));
		if (json.has("main")) item.setMain(SBSAPIUtils.getBoolean(json, "main", false));
		// When the key is present, hideTimeline falls back to true, unlike main, which falls back
		// to false.
		if (json.has("hideTimeline")) item.setHidden(SBSAPIUtils.getBoolean(json, "hideTimeline", true));
		if (json.has("shareURL")) item.setShareURL(SBSAPIUtils.getString(json, "shareURL", ""));
		
		// Disabled text is trimmed of surrounding whitespace.
		if (json.has("disabledText")) item.setDisabledText(SBSAPIUtils.getString(json, "disabledText", "").trim());
		if (json.has("hashtags")) item.setTwitterHashtags(SBSAPIUtils.getStringArray(json, "hashtags", new String[0]));
		if (json.has("celebrities")) item.setTwitterCelebrities(SBSAPIUtils.getStringArray(json, "celebrities", new String[0]));
		if (json.has("buzzKeywords")) item.setBuzzKeywords(SBSAPIUtils.getStringArray(json, "buzzKeywords", new String[0]));
		
		if (json.has("isInNetherlands")) item.setIsInNetherlands(SBSAPIUtils.getBoolean(json, "isInNetherlands", false));
		// A location is set only when both coordinates are non-null; the Address carries just
		// latitude and longitude, with the default locale.
		if (!json.isNull("latitude") && !json.isNull("longitude")) {
			Address address = new Address(Locale.getDefault());
			address.setLatitude(SBSAPIUtils.getDouble(json, "latitude", 0D));
			address.setLongitude(SBSAPIUtils.getDouble(json, "longitude", 0D));
			item.setLocation(address);
		}
		
		if (json.has("thumb")) item.setThumb(SBSAPIUtils.getImage(json, "thumb", null));
		
		// Layers follow the items rule: an explicit null gives an empty array and a missing key
		// sets nothing.
		if (!json.isNull("layers")) {
			JSONArray layersJSON = json.getJSONArray("layers");
			Layer[] layers = new Layer[layersJSON.length()];
			for (int i = 0; i < layersJSON.length(); i ++) {
				layers[i] = SBSAPIUtils.getLayer(layersJSON.getJSONObject(i));
			}
			item.setLayers(layers);
		} else if (json.has("layers")) {
			item.setLayers(new Layer[0]);
		}
		
		// Keeps the raw JSON text of the item.
		item.setJSON(json.toString());
		
		return item;
	}
	
	// ------------------------------------------------------------------------
	// Listener interfaces
	// ------------------------------------------------------------------------
	
	public static interface OnTimelineFetchCompleteListener {
		/**
		 * Called with null when the request or parsing failed.
		 */
		public void onTimelineFetchComplete(Timeline timeline);
	}
	
	public static interface OnRunFetchCompleteListener {
		/**
		 * Called with null when the request or parsing failed.
		 */
		public void onRunFetchComplete(Run run);
	}
}
