/*
 * Loads the configured station from the API, keeps it as shared state, and derives the navigation
 * menu and hashtag data from it. fetchStation parses the response into a Station on a background
 * thread, then stores it on the main thread before calling back; if loading fails, a placeholder
 * keeps the previous plus status and menu. Menu visibility and the plus action are recomputed from
 * login and plus state on every getMenuItems call. Registered menu listeners receive a refreshed
 * list on each login or logout, and whenever a station update message arrives for a loaded
 * station.
 */
package nl.raltalin.plus.data.model;

import android.content.Context;
import android.os.AsyncTask;

import com.egeniq.utils.api.APIException;

import java.util.ArrayList;
import java.util.Date;

import nl.raltalin.plus.Config;
import nl.raltalin.plus.R;
import nl.raltalin.plus.ServiceContainer;
import nl.raltalin.plus.api.SBSAPIClient;
import nl.raltalin.plus.api.SBSAPIUtils;
import nl.raltalin.plus.data.model.entity.MenuItem;
import nl.raltalin.plus.data.model.entity.Message;
import nl.raltalin.plus.data.model.entity.ServiceUser;
import nl.raltalin.plus.data.model.entity.SocialItem;
import nl.raltalin.plus.data.model.entity.Station;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StationModel {
	private static final boolean DEBUG = false;
	private static final String TAG = StationModel.class.getName();
	
	public interface OnFetchStationListener {
		void onFetchComplete();
	} 
	
	public interface OnUpdateMenuListener {
		void onUpdateMenu(ArrayList<MenuItem> items);
	} 
	
	private SBSAPIClient _apiClient;
	private Config _config;
	private Context _context;
	
	private UserStateModel _userStateModel;
	private MessageModel _messageModel;
	
	/**
	 * Null until the first fetchStation completes; after that it is always set, because a failed
	 * request still stores a placeholder.
	 */
	private Station _station;
	/**
	 * Listeners are notified in registration order.
	 */
	private final ArrayList<OnUpdateMenuListener> _updateMenuListeners = new ArrayList<OnUpdateMenuListener>();
	
	public StationModel(SBSAPIClient apiClient, Config config, Context context, UserStateModel userStateModel, MessageModel messageModel) {
		_apiClient = apiClient;
		_config = config;
		_context = context;
		_userStateModel = userStateModel;
		// Login and logout change which account items are visible, so every menu listener is
		// re-sent the menu.
		_userStateModel.addOnChangeListener(new UserStateModel.OnChangeListener() {
			
			@Override
			public void onLogout(UserStateModel.Service service) {
				_refreshMenuItems();
			}
			
			@Override
			public void onLogin(UserStateModel.Service service, ServiceUser user) {
				_refreshMenuItems();
			}
		});
		
		_messageModel = messageModel;
		// Only the plusStatus parameter of station update messages is applied.
		_messageModel.addListener("main", "stationUpdate",new MessageModel.OnMessageReceivedListener() {
			
			@Override
			public void onMessageReceived(Message message) {
				
				Station.PlusStatus currentStatus = null;
				if (_station != null){
					currentStatus = _station.getPlusStatus();
				}
				
				// The current status is passed as the fallback value for the message's plusStatus.
				Station.PlusStatus newStatus = SBSAPIUtils.getEnum((JSONObject)message.getParams(), "plusStatus", Station.PlusStatus.class, currentStatus);
				// Before a station is loaded the update is dropped, not stored for later.
				if (newStatus != null && _station != null) {
					_station.setPlusStatus(newStatus);
					_refreshMenuItems();
				}
			}
		});
	}
	
	public void fetchStation(final OnFetchStationListener listener) {		
		AsyncTask<Void, Void, Station> task = new AsyncTask<Void, Void, Station>() {

			@Override
			protected Station doInBackground(Void... params) {
				Station station = null;
				try {
					// The path is built from the configured code, e.g. code abc requests
					// stations/abc.
					JSONObject data = _apiClient.get(String.format("stations/%s", _config.getStationCode()), true); 
					station = _parseStation(data);
				} catch (APIException e) {}
				catch (JSONException e) {}
				
				// An API or JSON failure leaves station null, which onPostExecute turns into a
				// placeholder.
				return station;
			}
			
			protected void onPostExecute(Station station) {
				// The placeholder is built before _station is replaced, so getPlusStatus and
				// getMenuItems still read the previous station, or UNKNOWN and the default menu on
				// the first load.
				if (station == null) {
					station = new Station();
					station.setPlusStatus(getPlusStatus());
					station.setSocialItems(new ArrayList<SocialItem>());
					station.setMenuItems(getMenuItems());
				}
				_station = station;			
				// Runs on the main thread after _station is set, so the listener can read
				// getStation immediately.
				listener.onFetchComplete();
			};		
			
		};
		ServiceContainer.getInstance().getUtils().executeOnThreadPool(task, new Void[0]);
	}
	
	
	
	private Station _parseStation(JSONObject data) throws JSONException {
		Station station = new Station();
		// UNKNOWN is the plusStatus fallback; social falls back to an empty array, while menu
		// falls back to null, which _parseMenuItems treats as no items.
		Station.PlusStatus plusStatus = SBSAPIUtils.getEnum(data, "plusStatus", Station.PlusStatus.class, Station.PlusStatus.UNKNOWN);
		station.setPlusStatus(plusStatus);
		station.setSocialItems(_parseSocialItems(SBSAPIUtils.getArray(data, "social", new JSONArray())));
		// Filtered here with the parsed status; getMenuItems filters again with the current state.
		station.setMenuItems(_filterMenuItems(_parseMenuItems(SBSAPIUtils.getArray(data, "menu", null)), plusStatus));
		return station;
	}	
	
	/**
	 * The fallback extra list holds one handle for each of three known station codes and stays
	 * empty for any other code.
	 */
	private ArrayList<SocialItem> _parseSocialItems(JSONArray data) throws JSONException {
		ArrayList<String> fallbackExtra = new ArrayList<String>();
		String stationCode = _config.getStationCode();
		if (stationCode.equals("sbs6")) fallbackExtra.add("@SBS6");
		else if (stationCode.equals("net5")) fallbackExtra.add("@Net5_nl");
		else if (stationCode.equals("veronica")) fallbackExtra.add("@Veronicatv_nl");
		
		
		ArrayList<SocialItem> socialItems = new ArrayList<SocialItem>();
		for (int index = 0; index < data.length(); index++) {
			JSONObject rawItem = (JSONObject)data.get(index);
			SocialItem socialItem = new SocialItem();
			socialItem.setGuid(SBSAPIUtils.getInt(rawItem, "id", 0));
			// Missing times default to the parse time; an item with neither time is never current,
			// since getCurrentSocialItem needs start strictly before and end strictly after a
			// later now.
			socialItem.setStartAt(SBSAPIUtils.getDate(rawItem, "startAt", new Date()));
			socialItem.setEndAt(SBSAPIUtils.getDate(rawItem, "endAt", new Date()));
			socialItem.setHashtags(SBSAPIUtils.getStringArray(rawItem, "hashtags", null));
			socialItem.setExtra(SBSAPIUtils.getStringArray(rawItem, "extra", fallbackExtra.toArray(new String[fallbackExtra.size()])));
			// An explicit empty extra array is also replaced, so only a non-empty list from the
			// API overrides the fallback.
			if (socialItem.getExtra().length == 0) socialItem.setExtra(fallbackExtra.toArray(new String[fallbackExtra.size()]));
			socialItems.add(socialItem);
		}
		return socialItems;
	}
	
	/**
	 * Flattens the menu one level deep: each child follows its parent in the returned list. An
	 * entry without an action object throws JSONException, which fails the whole fetch.
	 */
	private ArrayList<MenuItem> _parseMenuItems(JSONArray data) throws JSONException {
		ArrayList<MenuItem> menuItems = new ArrayList<MenuItem>();
		if (data != null) {
			for (int index = 0; index < data.length(); index++) { // iterate menu
				JSONObject rawItem = (JSONObject)data.get(index);
				MenuItem menuItem = new MenuItem();
				menuItem.setTitle(SBSAPIUtils.getString(rawItem, "title", ""));
				menuItem.setAction(SBSAPIUtils.getEnum(rawItem.getJSONObject("action"), "type", MenuItem.MenuAction.class, MenuItem.MenuAction.NONE));
				menuItem.setIcon(_getIconForAction(menuItem.getAction()));
				menuItem.setIconImage(SBSAPIUtils.getImage(rawItem, "icon", null));
				menuItem.setBarType(_getBarTypeForAction(menuItem.getAction()));
				menuItem.setParams(SBSAPIUtils.getObject(rawItem.getJSONObject("action"), "params", null));
				menuItems.add(menuItem);
				if (rawItem.has("children")) { // iterate children
					JSONArray rawChilds = rawItem.getJSONArray("children");
					for (int j = 0; j < rawChilds.length(); j++) {
						JSONObject rawChild = (JSONObject)rawChilds.get(j);
						MenuItem childItem = new MenuItem();
						childItem.setTitle(SBSAPIUtils.getString(rawChild, "title", ""));
						childItem.setAction(SBSAPIUtils.getEnum(rawChild.getJSONObject("action"), "type", MenuItem.MenuAction.class, MenuItem.MenuAction.NONE));
						childItem.setIcon(_getIconForAction(childItem.getAction()));
						childItem.setIconImage(SBSAPIUtils.getImage(rawChild, "icon", null));
						childItem.setBarType(_getBarTypeForAction(childItem.getAction()));
						childItem.setParams(SBSAPIUtils.getObject(rawChild.getJSONObject("action"), "params", null));
						menuItems.add(childItem);			
					}
				}
			} // iterate menu
		}
		if (menuItems.isEmpty() && (getStation() == null || getStation().getMenuItems().isEmpty())) { // use the default menu if no items were parsed and the station has no menu items yet
			menuItems = _getDefaultMenu();
		}
		// If the API sends no menu while a loaded station has one, this returns an empty list;
		// getMenuItems then shows the default menu, because the new station's list is empty.
		return menuItems;
	}
	
	/**
	 * Builds one visible item per MenuAction in enum order, skipping link actions and NONE. Title,
	 * icon and bar type are derived from the action.
	 */
	private ArrayList<MenuItem> _getDefaultMenu() {
		ArrayList<MenuItem> menuItems = new ArrayList<MenuItem>();
		for (MenuItem.MenuAction menuAction : MenuItem.MenuAction.values()) {
			MenuItem menuItem = null;
			switch (menuAction) {
				case LINK_EXTERNAL:
				case LINK_NONE:
				case LINK_KIJK:
				case LINK_PLUS:
				case NONE:
					break;
				default:
					menuItem = new MenuItem();
					menuItem.setTitle(_getTitleForAction(menuAction));
					menuItem.setIcon(_getIconForAction(menuAction));
					menuItem.setAction(menuAction);
					menuItem.setBarType(_getBarTypeForAction(menuAction));
					menuItem.setIsVisible(true);
					break;
			}
			if (menuItem != null) menuItems.add(menuItem);
		}
		return menuItems;
	}

	/**
	 * Mutates the given items in place and returns the same list, so repeated calls re-evaluate
	 * the same objects.
	 */
	private ArrayList<MenuItem> _filterMenuItems(ArrayList<MenuItem> menuItems, Station.PlusStatus plusStatus) {
		// filter menu items based on login and plus status
		for (MenuItem menuItem : menuItems) {
			// A PLUS item set to NONE below keeps its plus icon, so a later filter finds it again.
			switch (menuItem.getIcon() == R.drawable.menu_icon_plus ? MenuItem.MenuAction.PLUS : menuItem.getAction()) {
				// Account items depend only on login state and the number of services.
				case LOGIN:
				case LOGIN_LOGOUT:
				case LOGOUT:
				case PROFILE:
					menuItem.setIsVisible(_getLoginItemsVisibility(menuItem.getAction()));
					break;
				case PLUS_CURRENT:
					menuItem.setIsVisible(_getPlusVisibility(menuItem.getAction(), plusStatus));
					break;
				case PLUS:
					menuItem.setIsVisible(_getPlusVisibility(menuItem.getAction(), plusStatus));
					// Example: with CLOSED the item stays visible but its action becomes NONE;
					// with OPEN or PAUSED it stays PLUS.
					menuItem.setAction(_getPlusAction(plusStatus));
					break;
				default:
					menuItem.setIsVisible(true);
					break;
			}
		}
		return menuItems;
	}
	
	/**
	 * Each listener triggers its own getMenuItems call, so filtering reruns once per listener.
	 */
	private void _refreshMenuItems() {
		for (OnUpdateMenuListener updateMenuListener : _updateMenuListeners) {
			updateMenuListener.onUpdateMenu(getMenuItems());
		}
	}
	
	/**
	 * Example: logged in with two services shows LOGOUT and hides LOGIN_LOGOUT; with one service
	 * it is the other way round. Any other action yields false.
	 */
	private boolean _getLoginItemsVisibility(MenuItem.MenuAction menuAction) {
		boolean isVisible = false;
		switch (menuAction) {
			case PROFILE:
				isVisible = _userStateModel.isLoggedIn();
				break;
			case LOGIN:
				isVisible = !_userStateModel.isLoggedIn();
				break;
			case LOGIN_LOGOUT:
				isVisible = _userStateModel.isLoggedIn() && (_userStateModel.getNumberOfServices(getPlusStatus()) <= 1);
				break;
			case LOGOUT:
				isVisible = _userStateModel.isLoggedIn() && (_userStateModel.getNumberOfServices(getPlusStatus()) > 1);
				break;	
		}
		return isVisible;
	}
	
	/**
	 * After the default mapping, PLUS is visible for OPEN, PAUSED or CLOSED; PLUS_CURRENT also
	 * needs the phone platform and a current run from the state model.
	 */
	private boolean _getPlusVisibility(MenuItem.MenuAction menuAction, Station.PlusStatus plusStatus) {
		boolean isVisible = false;
		plusStatus = _getDefaultPlusStatus(plusStatus);
		if (plusStatus == Station.PlusStatus.OPEN || plusStatus == Station.PlusStatus.PAUSED || plusStatus == Station.PlusStatus.CLOSED) {
			isVisible = true;
		}
		if (menuAction == MenuItem.MenuAction.PLUS_CURRENT) {
			if (!isVisible || _config.getPlatform() != Config.Platform.PHONE || ServiceContainer.getInstance().getStateModel().getCurrentRun() == null) {
				isVisible = false;
			} else {
				isVisible = true;
			}
		}
			
		
		return isVisible;
	}
	
	private MenuItem.MenuAction _getPlusAction(Station.PlusStatus plusStatus) {
		plusStatus = _getDefaultPlusStatus(plusStatus);
		if (plusStatus == Station.PlusStatus.OPEN || plusStatus == Station.PlusStatus.PAUSED) {
			return MenuItem.MenuAction.PLUS;
		} else {
			return MenuItem.MenuAction.NONE;
		}
	}
	
	private Station.PlusStatus _getDefaultPlusStatus(Station.PlusStatus plusStatus) {
		// for SBS6 an unknown plus status is treated as open
		if (_config.getStationCode().equals("sbs6") && plusStatus == Station.PlusStatus.UNKNOWN) plusStatus = Station.PlusStatus.OPEN;
		return plusStatus;
	}

	
	private String _getTitleForAction(MenuItem.MenuAction menuAction) {
		String title = "";
		// Looks up a string resource named after the action, e.g. HOME becomes menu_home; an id of
		// zero or less leaves the title empty.
		int titleId = ServiceContainer.getInstance().getUtils().getResourceIdentifier(String.format("menu_%s", menuAction.name().toLowerCase()), "string");
		if (titleId > 0) title = _context.getString(titleId);
		return title;
	}
	
	/**
	 * Unlisted actions, including PLUS_CURRENT and the account actions, get the neutral icon;
	 * _filterMenuItems uses the plus icon to recognise plus items.
	 */
	private int _getIconForAction(MenuItem.MenuAction menuAction) {
		int itemIconId = R.drawable.menu_icon_none;
		switch (menuAction) {
		case HOME:
			itemIconId = R.drawable.menu_icon_home;
			break;
		case ABOUT:
			itemIconId = R.drawable.menu_icon_about;
			break;
		case GUIDE:
			itemIconId = R.drawable.menu_icon_guide;
			break;
		case KIJK:
			itemIconId = R.drawable.menu_icon_kijk;
			break;
		case PLUS:
			itemIconId = R.drawable.menu_icon_plus;
			break;
		case SOCIAL:
			itemIconId = R.drawable.menu_icon_twitter;
			break;
		default:
			break;
	}
		return itemIconId;
	}
	
	private MenuItem.MenuBarType _getBarTypeForAction(MenuItem.MenuAction menuAction) {
		// LONG unless the action is a plus action (SHORT) or an about or account action
		// (UNCHANGED).
		MenuItem.MenuBarType barType = MenuItem.MenuBarType.LONG;
		switch (menuAction) {
			case PLUS:
			case LINK_PLUS:
				barType = MenuItem.MenuBarType.SHORT;
				break;
			case ABOUT:
			case LOGOUT:
			case LOGIN_LOGOUT:
			case LOGIN:
			case PROFILE:
				barType = MenuItem.MenuBarType.UNCHANGED;
				break;
			default:
				break;
		}
		return barType;
	}
	
	
	public void addOnMenuUpdateListener(OnUpdateMenuListener updateMenuListener) {
		_updateMenuListeners.add(updateMenuListener);
	}
	
	public void removeOnMenuUpdateListener(OnUpdateMenuListener updateMenuListener) {
		_updateMenuListeners.remove(updateMenuListener);
	}
	
	public Station getStation() {
		return _station;
	}
	
	public ArrayList<String> getAllHashtags() {
		ArrayList<String> hashtags = new ArrayList<String>();
		if (_station != null) {
			// One entry per social item, its hashtags joined with single spaces, e.g. [#a, #b]
			// becomes "#a #b".
			for (SocialItem item:_station.getSocialItems()) hashtags.add(StringUtils.join(item.getHashtags(), " "));
		}
		return hashtags;
		
	}
	
	public String getCurrentHashtags() {
		// With no item currently running, the index is 0, so the first item's hashtags are used.
		return !_station.getSocialItems().isEmpty() ? StringUtils.join(_station.getSocialItems().get(getCurrentSocialItemIndex()).getHashtags(), " ") : "";
	}
	
	public String getSelectedHashtags(int index) {
		return !_station.getSocialItems().isEmpty() ? StringUtils.join(_station.getSocialItems().get(index).getHashtags(), " ") : "";
	}
	
	public String getTweetInitialText(int index) {
		String text = getSelectedHashtags(index);
		String stationCode = _config.getStationCode();
		// A station-specific tag is appended after a space; other station codes add nothing.
		if (stationCode.equals("sbs6")) text = text + " #sbs";
		else if (stationCode.equals("net5")) text = text + " #net5";
		else if (stationCode.equals("veronica")) text = text + " #veronica";
		return text;
	}

	
	public SocialItem getCurrentSocialItem() {
		Date now = new Date();
		
		if (_station != null) {
			for (SocialItem item:_station.getSocialItems()) {
				// Returns the first item in list order whose window strictly contains now, so
				// overlapping windows resolve to the earlier entry.
				if (item.getStartAt().before(now) && item.getEndAt().after(now)) return item;
			}
		} else {
			return null;
		}
		return null;
	}
	public int getCurrentSocialItemIndex() {
		SocialItem current = getCurrentSocialItem();
		// 0 means either that no item is current or that the first item is.
		return  current==null ? 0 : _station.getSocialItems().indexOf(current);

	}
	
	public Station.PlusStatus getPlusStatus() {
		return _station != null ? _station.getPlusStatus() : Station.PlusStatus.UNKNOWN;
	}
	
	public ArrayList<MenuItem> getMenuItems() {
		// Filtered on every call, so the items follow the current login and plus state.
		return _filterMenuItems(_station != null && !_station.getMenuItems().isEmpty() ? _station.getMenuItems() : _getDefaultMenu(),  getPlusStatus());
	}
	
	public MenuItem getMenuItem(MenuItem.MenuAction menuAction) {
		for (MenuItem menuItem : getMenuItems()) {
			// Matches the action after filtering, so a plus item is found under PLUS only while
			// the status is OPEN or PAUSED; hidden items are still returned.
			if (menuAction == menuItem.getAction()) return menuItem;
		}
		return null;
	}
		
}
