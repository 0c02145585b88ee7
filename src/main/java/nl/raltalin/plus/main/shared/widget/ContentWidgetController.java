/*
 * Shows a widget's content in a WebView, either by loading a configured URL or by rendering the
 * widget's HTML through a Mustache template from the app assets, and lets page scripts call into
 * the app. _onCreate reads the widget params into fields that _onCreateView and _onResume consult
 * later, so it has to run before them. Script calls arrive through the object registered as
 * "bridgeInterface": sendMessage looks up the method named "_" plus the message, checks that it
 * carries the Bridge annotation and runs it through a Handler. Results and observed messages go
 * back to the page as "javascript:" URLs passed to loadUrl.
 */
package nl.raltalin.plus.main.shared.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.NameValuePair;
import ch.boye.httpclientandroidlib.client.entity.UrlEncodedFormEntity;
import ch.boye.httpclientandroidlib.message.BasicNameValuePair;

import com.egeniq.utils.api.APIException;
import com.samskivert.mustache.Mustache;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nl.raltalin.plus.Config;
import nl.raltalin.plus.R;
import nl.raltalin.plus.ServiceContainer;
import nl.raltalin.plus.Utils;
import nl.raltalin.plus.api.SBSAPIUtils;
import nl.raltalin.plus.data.model.MessageModel;
import nl.raltalin.plus.data.model.StateModel;
import nl.raltalin.plus.data.model.UserModel;
import nl.raltalin.plus.data.model.UserStateModel;
import nl.raltalin.plus.data.model.entity.GalleryItem;
import nl.raltalin.plus.data.model.entity.Item;
import nl.raltalin.plus.data.model.entity.Message;
import nl.raltalin.plus.data.model.entity.Run;
import nl.raltalin.plus.data.model.entity.User;
import nl.raltalin.plus.data.model.entity.Widget;
import nl.raltalin.plus.dialog.AlertDialogFragment;
import nl.raltalin.plus.dialog.ConfirmDialogFragment;
import nl.raltalin.plus.dialog.LeaveAppDialogFragment;
import nl.raltalin.plus.main.phone.MainActivity;
import nl.raltalin.plus.main.shared.ImageGalleryActivity;
import nl.raltalin.plus.service.BroadcastService;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContentWidgetController extends AbstractWidgetController
{
	private static final boolean DEBUG = false;
	private static final String TAG = ContentWidgetController.class.getName();
	
	/**
	 * Marks the methods that page script may reach through sendMessage; runtime retention is
	 * required because sendMessage checks for it with getAnnotation while the app runs.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	private @interface Bridge {
	}

	/**
	 * Filled by _onPause through saveState and read by _onResume only for raw widgets; stays null
	 * until the first pause, so the first raw resume renders the template instead.
	 */
	private Bundle _webViewState;
	/**
	 * Value of the "url" param; when it is set and the widget is not raw, _onResume loads it
	 * directly on every resume.
	 */
	private String _url;
	/**
	 * Never null after _onCreate: a widget without HTML gives the empty string, which the
	 * templates then receive.
	 */
	private String _html;
	/**
	 * Decides whether bridgeInterface is registered in _onCreateView and whether setWidget pushes
	 * the widget into the page.
	 */
	private boolean _useBridge;
	/**
	 * When false, _onCreateView installs a touch listener that swallows drag events.
	 */
	private boolean _scrollEnabled;
	/**
	 * Raw widgets load links inside the WebView, always scroll and have their own HTML used as the
	 * template around the bridge markup.
	 */
	private boolean _isRaw;

	/**
	 * Field values here are placeholders; _onCreate replaces them from the widget params.
	 */
	public ContentWidgetController(Context context, Widget widget)
	{
		super(context, widget);
		_url = null;
		_html = null;
		_useBridge = false;
		_scrollEnabled = false;
		_isRaw = false;
	}

	@Override
	public void setWidget(Widget widget)
	{	
		super.setWidget(widget);
		
		// Nothing is sent before a view exists or when the page has no bridge. The widget's JSON
		// text goes into the call unquoted, so the page receives it as an object literal; only
		// ITEM owners also pass the selected run and item, other owners pass null for both.
		if ((getInnerView() != null) && (_useBridge))
		{
			StateModel stateModel = ServiceContainer.getInstance()
					.getStateModel();
			String script = null;

			if (_getOwnerType() == AbstractWidgetCollectionController.OwnerType.ITEM)
			{
				script = String
						.format("javascript:SBS.SecondScreen.Widget.init(%s, %s, %s)", getWidget()
								.getJSON(), stateModel.getSelectedRun().getJSON(),
								stateModel.getSelectedItem().getJSON());
			}
			else
			{
				script = String
						.format("javascript:SBS.SecondScreen.Widget.init(%s, null, null)", getWidget()
								.getJSON());
			}
			
			WebView webView = (WebView) getInnerView();
			// A "javascript:" URL runs the script in the page already loaded instead of navigating
			// away.
			webView.loadUrl(script);
		}
	}

	@Override
	protected void _onCreate()
	{
		JSONObject params = new JSONObject();
		// Params that are not a JSONObject are replaced by an empty object, so every lookup below
		// falls back to its default.
		if (getWidget().getParams() instanceof JSONObject) 
			params = (JSONObject) getWidget().getParams();
		
		_url = SBSAPIUtils.getString(params, "url", null);
		_html = (getWidget().getHtml() == null) ? "" : getWidget().getHtml();
		// Worked cases: no "url" gives true; a "url" gives true only when "bridge" is true, so a
		// plain external page gets no bridge.
		_useBridge = ((_url == null) || (_url != null && SBSAPIUtils.getBoolean(params, "bridge", false)));
		_isRaw = SBSAPIUtils.getBoolean(params, "raw", false);
		// Raw forces scrolling on; otherwise "contentScroll" decides, defaulting to off.
		_scrollEnabled = ((!_isRaw) ? SBSAPIUtils.getBoolean(params, "contentScroll", false) : true);
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected View _onCreateView(LayoutInflater inflater)
	{
		final WebView webView = new WebView(getContext());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setPluginsEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setSupportZoom(false);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		// For non-raw widgets every navigation becomes a leave-app dialog and returning true keeps
		// the WebView from loading it; raw widgets return false so the WebView loads the link
		// itself.
		final WebViewClient guard = new WebViewClient()
		{
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				boolean handled = false;
				if (!_isRaw)
				{
					LeaveAppDialogFragment dialog = new LeaveAppDialogFragment();
					dialog.setUrl(url);
					dialog.show(getFragment().getFragmentManager(), "leaveAppDialog");
					handled = true;
				}
				return handled;
			}
			
			@Override
			public void onLoadResource(final WebView view, String url) {
				// Runs for each resource the page requests; any URL containing "&redirect=" opens
				// the dialog with the preroll texts, and one page can trigger it more than once.
				if( url.contains("&redirect=") ) {
					LeaveAppDialogFragment dialog = new LeaveAppDialogFragment();
					dialog.setUrl(url);
					dialog.setTitle( getActivity().getResources().getString(R.string.leave_app_video_preroll_title) ); 
					dialog.setSubtitle( getActivity().getResources().getString(R.string.leave_app_video_preroll_subtitle) ); 					
					dialog.setMessage( getActivity().getResources().getString(R.string.leave_app_video_preroll_message) );
					dialog.setNegativeText( getActivity().getResources().getString(R.string.leave_app_video_preroll_negative_button) );
					dialog.setPositiveText( getActivity().getResources().getString(R.string.leave_app_video_preroll_positive_button) );
					
					dialog.setOnConfirmListener( new LeaveAppDialogFragment.OnConfirmListener() {
						@Override
						public void onConfirm() {
							// Stop Video playcontrols when pause failed
							if( !_callHiddenMethod("onPause") ) 
								view.stopLoading();
						}

						@Override
						public void onCancel() {
							// Cancelling resumes the WebView through the same reflective call; a
							// failed call is ignored here.
							_callHiddenMethod("onResume");
						}
					});
					
					dialog.show(getFragment().getFragmentManager(), "leaveAppDialog");
				}

			}				

		};
		webView.setWebViewClient(guard);
		webView.setWebChromeClient(new WebChromeClient()
		{
			// Returning true tells the WebView the app shows the dialog itself; the page's
			// confirm() waits until the listener calls confirm or cancel on the result.
			@Override
			public boolean onJsConfirm(WebView view, String url, String message,
					final JsResult result)
			{
				ConfirmDialogFragment dialog = new ConfirmDialogFragment();
				dialog.setMessage(message);
				dialog.setOnConfirmListener(new ConfirmDialogFragment.onConfirmListener()
				{
					@Override
					public void onConfirm()
					{
						result.confirm();
					}

					@Override
					public void onCancel()
					{
						result.cancel();
					}
				});

				dialog.show(getFragment().getFragmentManager(), "confirmDialog");
				return true;
			}

			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					JsResult result)
			{
				// The result is cancelled at once, so the page continues while the alert dialog is
				// still on screen.
				AlertDialogFragment dialog = new AlertDialogFragment();
				dialog.setMessage(message);
				dialog.show(getFragment().getFragmentManager(), "alertDialog");
				result.cancel();
				return true;
			}
		});

		if (!_scrollEnabled)
		{
			// Disable scrolling
			webView.setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					// Consuming only ACTION_MOVE stops the WebView from scrolling while taps, made
					// of down and up events, still reach the page.
					return (event.getAction() == MotionEvent.ACTION_MOVE);
				}
			});
		}

		if (_useBridge)
		{
			// Page script sees this object as window.bridgeInterface and calls its sendMessage.
			webView.addJavascriptInterface(_bridgeInterface, "bridgeInterface");
		}

		// This client replaces guard for URL pages with a bridge; shouldOverrideUrlLoading is
		// delegated, onLoadResource is not.
		if ((_url != null) && (_useBridge))
		{
			// The bridged page keeps the guard, so its links ask before leaving.
			webView.setWebViewClient(new WebViewClient()
			{
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url)
				{
					return guard.shouldOverrideUrlLoading(view, url);
				}

				@Override
				public void onPageFinished(WebView view, String url)
				{
					try
					{
						InputStream stream = getContext().getAssets().open("shared/js/content.js");
						// The asset text is prefixed with "javascript:" so loadUrl runs it inside
						// the loaded page after every finished load; a read failure is rethrown
						// unchecked.
						String script = "javascript:" + IOUtils.toString(stream, "UTF-8");
						stream.close();
						webView.loadUrl(script);
					}
					catch (IOException e)
					{
						throw new RuntimeException(e);
					}
				}
			});
		}
		
		return webView;
	}

	@Override
	protected void _onResume()
	{
		WebView webView = (WebView) getInnerView();
		// Three cases: a non-raw URL widget reloads its URL, a raw widget with saved state
		// resumes, everything else renders a template.
		if (!_isRaw && _url != null)
		{
			webView.loadUrl(_url);
		} 
		else if( _isRaw && _webViewState != null) 
		{
			// Restore the saved state when resuming failed
			if( !_callHiddenMethod("onResume") )
				webView.restoreState(_webViewState);
		}
		else 
		{
			Config config = ServiceContainer.getInstance().getConfig();
			Utils utils = ServiceContainer.getInstance().getUtils();
			UserStateModel userStateModel = ServiceContainer.getInstance().getUserStateModel();
			StateModel stateModel = ServiceContainer.getInstance().getStateModel();

			// Text values pass through JSONObject.quote so the template gets JavaScript string
			// literals; for example platform PHONE becomes "PHONE" with its quotes, and a
			// logged-out user gets "" for guid and display name.
			HashMap<String, String> vars = new HashMap<String, String>();
			vars.put("appPlatform", JSONObject.quote(config.getPlatform()
					.name()));
			vars.put("appVersion", JSONObject.quote(utils.getAppVersion()));
			vars.put("appDeviceInfo",
					JSONObject.quote(utils.getAppDeviceInfo()));
			vars.put(
					"userGuid",
					JSONObject
							.quote((userStateModel.isLoggedIn()) ? String
									.valueOf(userStateModel.getUser().getGuid())
									: ""));
			vars.put("userDisplayName",
					JSONObject
							.quote((userStateModel.isLoggedIn()) ? userStateModel
									.getUser().getDisplayName() : ""));
			// JSON values are inserted unquoted so the template receives objects.
			vars.put("widget", getWidget().getJSON());
			// Owners other than ITEM get an empty string here, not null.
			vars.put(
					"selectedRun",
					(_getOwnerType() == AbstractWidgetCollectionController.OwnerType.ITEM) ? stateModel
							.getSelectedRun().getJSON() : "");
			vars.put(
					"selectedItem",
					(_getOwnerType() == AbstractWidgetCollectionController.OwnerType.ITEM) ? stateModel
							.getSelectedItem().getJSON() : "");
			vars.put("html", _html);
			// The colour variables are all empty strings.
			vars.put("headingColor", "");
			vars.put("textColor", "");
			vars.put("linkColor", "");
			vars.put("backgroundColor", "");
			vars.put("backgroundHighlightColor", "");
			vars.put("borderColor", "");
			vars.put("iconColor", "");
			vars.put("iconSecondaryColor", "");

			String html;
			try
			{
				// The marker comment inside the widget's own HTML is replaced by the bridge
				// template, and the result is compiled as Mustache, so the widget HTML itself can
				// use the variables above.
				if( _isRaw ) {
					InputStreamReader reader = new InputStreamReader(getContext().getAssets().open("shared/templates/bridge.mustache"));
					String bridge = _html.replaceAll("<!-- SBS.SecondScreen.Bridge -->", IOUtils.toString(reader));
					reader.close();
					html = Mustache.compiler().compile(bridge).execute(vars);
				}
				else
				{
					// Non-raw widgets are wrapped by content.mustache, which receives the widget
					// HTML through the "html" variable.
					InputStreamReader reader = new InputStreamReader(getContext().getAssets().open("shared/templates/content.mustache"));
					html = Mustache.compiler().compile(reader).execute(vars);
					reader.close();
				}
			}
			catch (IOException e)
			{
				throw new RuntimeException(e);
			}

			webView.loadDataWithBaseURL("http://localhost/", html, "text/html",
					"UTF-8", null);
		}
	}

	@Override
	protected void _onPause()
	{
		// Each pause saves into a new Bundle, replacing the previous saved state.
		super._onPause();
		// save the state of the web view when navigating back to this widget...
		_webViewState = new Bundle();
		WebView webView = (WebView)getInnerView();
		webView.saveState(_webViewState);		
		// Stop Video playcontrols when pause failed
		if( !_callHiddenMethod("onPause") ) 
			webView.stopLoading();
	}
	
	/*
	 * Call a hidden webview method using reflection
	 * @param name of the method
	 */
	private boolean _callHiddenMethod(String name) {
		// getMethod finds a public no-argument method by name; a null view or any exception, from
		// a missing method to a failing call, leaves the result false so callers run their
		// fallback.
		boolean called = false; 
		WebView webView = (WebView) getInnerView();
		if (webView != null) {
			try {
				Method method = WebView.class.getMethod(name);
				method.invoke(webView);
				called = true;
			} catch (Exception e) {
			}
		}
		return called;			
	}
	
	private void _invokeCallback(String callback, Object data)
	{
		// Calls made after the view is gone are dropped.
		if (getInnerView() != null)
		{
			// A String is inserted as script text unchanged, a JSONObject or JSONArray as its JSON
			// text, and anything else, null included, as null. Example: callback "cb1" with
			// "{\"a\":1}" gives javascript:Bridge.invokeCallback("cb1", {"a":1}).
			String dataJSON = "null";
			if (data instanceof String)
			{
				dataJSON = (String) data;
			} else if ((data instanceof JSONObject) || (data instanceof JSONArray))
				dataJSON = data.toString();
			
			String script = String.format("javascript:Bridge.invokeCallback(%s, %s)", JSONObject.quote(callback), dataJSON);
			WebView webView = (WebView) getInnerView();
			webView.loadUrl(script);
		}
	}

	/**
	 * Returns true when the item has disabled text and a dialog showed it, which tells callers to
	 * skip selecting the item; null or empty text returns false.
	 */
	private boolean _showDisabled( Item item ) 
	{
		boolean shown = false; 
		if( !TextUtils.isEmpty(item.getDisabledText()) )
		{
			AlertDialogFragment dialog = new AlertDialogFragment();
			dialog.setTitle(getActivity().getString(R.string.disabled_text_title));
			dialog.setMessage(item.getDisabledText());
			dialog.setPositiveButtonTitle(getActivity().getString(R.string.disabled_text_positive_button));
			dialog.show(getFragmentManager(), "disabledTextDialog");
			shown = true;
		}
		
		return shown;
	}
		
	/**
	 * Overload chosen by sendMessage when the page passes no callback.
	 */
	@Bridge
	protected void _registerObserver(JSONObject params)
	{
		_registerObserver(params, null);
	}
	
	@Bridge
	protected void _registerObserver(final JSONObject params, final String callback)
	{
		// The id is captured by the listener and used as the key in _messageListeners.
		final String observerId = SBSAPIUtils.getString(params, "observerId", null);
		
		// create message received handler
		MessageModel.OnMessageReceivedListener listener = new MessageModel.OnMessageReceivedListener()
		{
			@Override
			public void onMessageReceived(Message message)
			{
				// Messages that arrive after the view is gone are dropped.
				if (getInnerView() != null)
				{
					HashMap<String, Object> messageMap = new HashMap<String, Object>();
					messageMap.put("channel", message.getChannel());
					messageMap.put("type", message.getType());
					messageMap.put("params", message.getParams());
									
					// The page receives the quoted observer id and an object with channel, type
					// and params.
					String script = String.format("javascript:SBS.SecondScreen.Message.handleMessage(%s, %s)", JSONObject.quote(observerId), new JSONObject(messageMap).toString());
					WebView webView = (WebView) getInnerView();
					webView.loadUrl(script);
				}
			}			
		};
		
		// register listener
		String channel = SBSAPIUtils.getString(params, "channel", null);
		String type = SBSAPIUtils.getString(params, "type", null);
		// After registering, the listener is stored under its observer id; registering the same id
		// again replaces the stored entry.
		ServiceContainer.getInstance().getMessageModel().addListener(channel, type, listener);
		
		// keep reference
		_messageListeners.put(observerId, listener);
	}
	
	/**
	 * Maps observer ids to listeners so _unregisterObserver can find the one to remove; it is
	 * filled at construction like any field initializer, before any bridge call.
	 */
	private HashMap<String, MessageModel.OnMessageReceivedListener> _messageListeners = new HashMap<String, MessageModel.OnMessageReceivedListener>();
	
	@Bridge
	protected void _unregisterObserver(JSONObject params)
	{
		String observerId = SBSAPIUtils.getString(params, "observerId", null);
		
		// An unknown id returns null and nothing is removed from the message model.
		MessageModel.OnMessageReceivedListener listener =  _messageListeners.remove(observerId);
		if (listener != null)
		{
			ServiceContainer.getInstance().getMessageModel().removeListener(null, null, listener);
		}
	}
	
	@Bridge
	protected void _publishMessage(JSONObject params)
	{
	}
	
	@Bridge
	protected void _getData(JSONObject params, final String callback)
	{
		// The URL defaults to the empty string and SSL to off when the page omits them.
		final String location = SBSAPIUtils.getString(params, "url", "");
		final boolean useSSL = SBSAPIUtils.getBoolean(params, "useSSL", false); 

		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>()
		{
			@Override
			protected String doInBackground(Void... params)
			{
				// Any exception from the request leaves data null, so the callback receives null.
				String data = null;
				try
				{
					data = ServiceContainer.getInstance().getAPIClient().get(location, useSSL).toString();
				}
				catch (APIException e)
				{
				}
				catch (Exception e)
				{
				}

				return data;
			}

			@Override
			protected void onPostExecute(String result)
			{
				// onPostExecute runs on the main thread, where _invokeCallback may touch the
				// WebView.
				_invokeCallback(callback, result);
			}
		};
		
		ServiceContainer.getInstance().getUtils().executeOnThreadPool(task);
	}

	@Bridge
	protected void _postData(JSONObject params, final String callback)
	{
		final String location = SBSAPIUtils.getString(params, "url", "");
		// "data" holds JSON text; when it is absent or does not parse, the form below is sent
		// empty.
		String dataString = SBSAPIUtils.getString(params, "data", null);
		
		JSONObject dataObject = null;
		if (dataString != null)
		{
			try
			{
				dataObject = new JSONObject(dataString);
			}
			catch (JSONException e)
			{
			}			
		}

		final Map<String, Object> postParamsMap = ((dataObject == null) ? new HashMap<String, Object>() :
				SBSAPIUtils.getMap(dataObject, null, null));

		AsyncTask<Void, Void, JSONObject> task = new AsyncTask<Void, Void, JSONObject>()
		{
			@Override
			protected JSONObject doInBackground(Void... params)
			{
				JSONObject data = null;
				try
				{
					// take parameters to a List<NameValuePair>
					List<NameValuePair> postParams = new ArrayList<NameValuePair>();
					// Each value becomes a string through String.valueOf; for example
					// {"a":1,"b":true} is sent as the form fields a=1 and b=true.
					for (String key : postParamsMap.keySet())
					{
						postParams.add(new BasicNameValuePair(key, String.valueOf(postParamsMap.get(key))));
					}					
				    HttpEntity entity = new UrlEncodedFormEntity(postParams);
					
					data = ServiceContainer.getInstance().getAPIClient().post(location, entity, true);
				}
				catch (APIException e)
				{
				}
				catch (Exception e)
				{
				}

				// Null when the request failed, which the callback receives as null.
				return data;
			}

			@Override
			protected void onPostExecute(JSONObject result)
			{
				_invokeCallback(callback, result);
			}
		};
		
		ServiceContainer.getInstance().getUtils().executeOnThreadPool(task);
	}
	
	@Bridge
	protected void _openURL(JSONObject params)
	{
			// Every URL opened from script goes through the leave-app dialog, raw widgets
			// included.
			String url = SBSAPIUtils.getString(params, "url", "");
			LeaveAppDialogFragment dialog = new LeaveAppDialogFragment();
			dialog.setUrl(url);
			dialog.show(getFragment().getFragmentManager(), "leaveAppDialog");
	}
	
	@Bridge
	protected void _loadPage(JSONObject params)
	{
		// An empty or missing guid changes nothing; every platform other than PHONE is treated as
		// the tablet activity.
		String guid = SBSAPIUtils.getString(params, "guid", "");
		
		// handle page change
		if (!guid.isEmpty())
		{
			if (ServiceContainer.getInstance().getConfig().getPlatform() == Config.Platform.PHONE)
			{
				MainActivity phoneMainActivity = (MainActivity)getFragment().getActivity();
				phoneMainActivity.selectPage( guid );
			}
			else
			{
				nl.raltalin.plus.main.tablet.MainActivity tabletMainActivity = (nl.raltalin.plus.main.tablet.MainActivity)getFragment().getActivity();
				tabletMainActivity.selectPage( guid );
			}
		}
	}
	
	@Bridge
	protected void _selectRun(JSONObject params)
	{
		// A missing guid reads as 0; when the timeline has no run for it, nothing happens.
		int guid = SBSAPIUtils.getInt(params, "guid", 0);

		Run run = ServiceContainer.getInstance().getStateModel().getTimeline().getRun(guid);
		if (run != null)
		{
			// select the run
			ServiceContainer.getInstance().getStateModel().selectRun(run, false);
			
			if (ServiceContainer.getInstance().getConfig().getPlatform() == Config.Platform.PHONE)
			{
				MainActivity phoneMainActivity = (MainActivity)getFragment().getActivity();
				phoneMainActivity.selectPlus();
			}
			else
			{
				nl.raltalin.plus.main.tablet.MainActivity tabletMainActivity = (nl.raltalin.plus.main.tablet.MainActivity)getFragment().getActivity();
				tabletMainActivity.selectPlus();
			}
		}
	}

	@Bridge
	protected void _selectItem(JSONObject params)
	{
		int guid = SBSAPIUtils.getInt(params, "guid", 0);
				
		// Items with disabled text show their dialog instead of being selected.
		Item item = ServiceContainer.getInstance().getStateModel().getItem(guid);
		if (item != null)
		{
			if( !_showDisabled(item) ) 
			{
				// select the item
				ServiceContainer.getInstance().getStateModel().selectItem(item, false);
			
				// Phone switches to the run screen, tablet to the plus view.
				if (ServiceContainer.getInstance().getConfig().getPlatform() == Config.Platform.PHONE)
				{
					MainActivity phoneMainActivity = (MainActivity)getFragment().getActivity();
					phoneMainActivity.showRun();
				}
				else
				{
					nl.raltalin.plus.main.tablet.MainActivity tabletMainActivity = (nl.raltalin.plus.main.tablet.MainActivity)getFragment().getActivity();
					tabletMainActivity.selectPlus();
				}
			}
		}
	}
	
	@Bridge
	protected void _selectRunAndItem(JSONObject params)
	{
		int runGuid = SBSAPIUtils.getInt(params, "runGuid", 0);
		int itemGuid = SBSAPIUtils.getInt(params, "itemGuid", 0);

		// The item is looked up inside the given run, so an item guid from another run selects
		// nothing.
		Run run = ServiceContainer.getInstance().getStateModel().getTimeline().getRun(runGuid);
		if (run != null)
		{
			Item item = run.getItem(itemGuid);
			if (item != null)
			{
				if( !_showDisabled(item) ) 
				{
					// select the item
					ServiceContainer.getInstance().getStateModel().selectItem(item, false);
					
					if (ServiceContainer.getInstance().getConfig().getPlatform() == Config.Platform.PHONE)
					{
						MainActivity phoneMainActivity = (MainActivity)getFragment().getActivity();
						phoneMainActivity.showRun();
					}
					else
					{
						nl.raltalin.plus.main.tablet.MainActivity tabletMainActivity = (nl.raltalin.plus.main.tablet.MainActivity)getFragment().getActivity();
						tabletMainActivity.selectPlus();
					}
				}
			}
		}
	}

	@Bridge
	protected void _setPageTitle(JSONObject params)
	{
		String title = SBSAPIUtils.getString(params, "title", "");

		// Only phones show a page title; on tablets the call does nothing.
		if (ServiceContainer.getInstance().getConfig().getPlatform() == Config.Platform.PHONE)
		{
			MainActivity phoneMainActivity = (MainActivity)getFragment().getActivity();
			phoneMainActivity.setPageTitle(title);
		}
	}
	
	@Bridge
	protected void _showPlus(JSONObject params)
	{
		if (ServiceContainer.getInstance().getConfig().getPlatform() == Config.Platform.PHONE)
		{
			MainActivity phoneMainActivity = (MainActivity)getFragment().getActivity();
			phoneMainActivity.selectPlus();
		}
		else
		{
			nl.raltalin.plus.main.tablet.MainActivity tabletMainActivity = (nl.raltalin.plus.main.tablet.MainActivity)getFragment().getActivity();
			tabletMainActivity.selectPlus();
		}
	}
	
	@Bridge
	protected void _showCurrentRun(JSONObject params)
	{
		StateModel stateModel = ServiceContainer.getInstance().getStateModel();
		// Uses the current item, unlike _showSelectedRun, which uses the selected one; both pass
		// true to selectItem, where _selectItem passes false.
		Item item = stateModel.getCurrentItem();
		if (item != null)
		{
			if( !_showDisabled(item) )
			{
				// select the item and show
				stateModel.selectItem(item, true);
				
				if (ServiceContainer.getInstance().getConfig().getPlatform() == Config.Platform.PHONE)
				{
					MainActivity phoneMainActivity = (MainActivity)getFragment().getActivity();
					phoneMainActivity.showRun();
				}
				else
				{
					nl.raltalin.plus.main.tablet.MainActivity tabletMainActivity = (nl.raltalin.plus.main.tablet.MainActivity)getFragment().getActivity();
					tabletMainActivity.selectPlus();
				}
			}
		}		
	}
	
	@Bridge
	protected void _showSelectedRun(JSONObject params)
	{
		StateModel stateModel = ServiceContainer.getInstance().getStateModel();
		// Same flow as _showCurrentRun, but starting from the item already selected.
		Item item = stateModel.getSelectedItem();
		if (item != null)
		{
			if( !_showDisabled(item) )
			{
				// select the item and show
				stateModel.selectItem(item, true);
				
				if (ServiceContainer.getInstance().getConfig().getPlatform() == Config.Platform.PHONE)
				{
					MainActivity phoneMainActivity = (MainActivity)getFragment().getActivity();
					phoneMainActivity.showRun();
				}
				else
				{
					nl.raltalin.plus.main.tablet.MainActivity tabletMainActivity = (nl.raltalin.plus.main.tablet.MainActivity)getFragment().getActivity();
					tabletMainActivity.selectPlus();
				}
			}
		}		
	}

	@Bridge
	protected void _showSocial(JSONObject params)
	{
		if (ServiceContainer.getInstance().getConfig().getPlatform() == Config.Platform.PHONE)
		{
			MainActivity phoneMainActivity = (MainActivity)getFragment().getActivity();
			phoneMainActivity.selectSocial();
		}
		else
		{
			nl.raltalin.plus.main.tablet.MainActivity tabletMainActivity = (nl.raltalin.plus.main.tablet.MainActivity)getFragment().getActivity();
			tabletMainActivity.selectSocial();
		}
	}

	@Bridge
	protected void _insertVideo(JSONObject params)
	{
	}

	@Bridge
	protected void _tweet(JSONObject params)
	{
	}	
	
	@Bridge
	protected void _showPhotos(JSONObject params)
	{
		// The index defaults to 0, and the "photos" array is converted to gallery items, null when
		// it is missing.
		int selectedIndex = SBSAPIUtils.getInt(params, "selectedIndex", 0);
		GalleryItem[] galleryItems = SBSAPIUtils.getGalleryItems(params, "photos", null);
		
		Intent intent = ImageGalleryActivity.createIntent(getContext(), galleryItems, selectedIndex);
		getContext().startActivity(intent);
	}

	@Bridge
	protected void _getUserDetails(JSONObject params, final String callback)
	{
		UserModel userModel = ServiceContainer.getInstance().getUserModel();
		// On success the user's JSON goes to the page callback; on any refresh error the callback
		// receives null.
		userModel.refresh(new UserModel.OnRefreshListener()
		{

			@Override
			public void onRefreshComplete(User user)
			{
				_invokeCallback(callback, user.getJSON());
			}

			@Override
			public void onRefreshError(String code, String message)
			{
				_invokeCallback(callback, null);
			}	
		});
	}
	
	@Bridge
	protected void _showLoginScreen(JSONObject params)
	{
		// The login screen is requested by broadcast with no extras.
		ServiceContainer.getInstance().getBroadcastService().sendBroadcast(BroadcastService.Action.SHOW_LOGIN, null);
	}

	@Bridge
	protected void _showUserDetailsScreenWithHighlightedFields(JSONObject params)
	{
		// Missing "highlightedFields" gives an empty array, so the profile opens with nothing
		// highlighted.
		String[] fields = SBSAPIUtils.getStringArray(params, "highlightedFields", new String[0]);

		Bundle extras = new Bundle();
		extras.putStringArray(BroadcastService.HIGHLIGHTED_FIELDS_KEY, fields);
		ServiceContainer.getInstance().getBroadcastService().sendBroadcast(BroadcastService.Action.SHOW_PROFILE, extras);
	}

	/**
	 * The WebView calls sendMessage from its own thread, not the main one.
	 */
	private Object _bridgeInterface = new Object()
	{
		// Created while the controller is constructed, so posted work runs on that thread's
		// Looper, where the WebView and fragments may be touched.
		private Handler _handler = new Handler();

		@SuppressWarnings("unused")
		public void sendMessage(final String message, final String paramsJSON, final String callback)
		{
			Log.d(TAG, "Bridge message: " + message + ", params: "
					+ paramsJSON + ", callback: " + callback);
			try
			{
				JSONObject json = null;
				// Null params become an empty object, so bridge methods never receive null.
				if (paramsJSON == null)
					json = new JSONObject();
				else
					json = new JSONObject(paramsJSON);

				// The overload depends on whether a callback was passed: "getData" with a callback
				// resolves to _getData(JSONObject, String), "selectRun" without one to
				// _selectRun(JSONObject). getDeclaredMethod searches this class only, and an
				// unknown name throws, caught below.
				Method method = null;
				if (callback == null)
				{
					method = ContentWidgetController.class
							.getDeclaredMethod("_" + message, JSONObject.class);
				}
				else
				{
					method = ContentWidgetController.class
							.getDeclaredMethod("_" + message, JSONObject.class,
									String.class);
				}

				// check if the target is a bridge method...
				if (method.getAnnotation(Bridge.class) == null)
				{
					// The exception lands in the outer catch, so the call is dropped silently.
					throw new Exception("Trying to invoke a non-bridge method (_" + message + ")");					
				}
				
				// Final copies let the Runnable use the method and params after sendMessage
				// returns.
				final Method boundMethod = method;
				final JSONObject boundParams = json;

				// invoke the bridge method on the handler's thread
				_handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							// The arguments match the overload chosen above; exceptions thrown by
							// the bridge method are swallowed here.
							if (callback == null)
							{
								boundMethod.invoke(ContentWidgetController.this,
									boundParams);
							}
							else
							{
								boundMethod.invoke(ContentWidgetController.this,
									boundParams, callback);
							}
						}
						catch (Exception e)
						{
						}
					}
				});
			}
			catch (Exception e)
			{
			}
		}
	};
}
