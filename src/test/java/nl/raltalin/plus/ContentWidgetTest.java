/*
 * Drives the running app's content web views from outside. Each test starts the app through
 * AppDriver, finds the shown WebView by its page text or URL, and calls the object the app
 * registered as bridgeInterface the way page script would. Answers come back as javascript: URLs
 * that the app loads into the same view, so tests wait on the shadow's last loaded URL. Because
 * the work runs on background threads and the main looper, most checks come after waitFor or
 * settle.
 */
package nl.raltalin.plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.webkit.JsResult;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import nl.raltalin.plus.data.model.StateModel;
import nl.raltalin.plus.main.shared.ImageGalleryActivity;

/**
 * Job 7: the content widget (template, raw HTML with the bridge, links) and its bridge commands,
 * called on the bridge object as the page's script would.
 */
@RunWith(AppTestRunner.class)
public class ContentWidgetTest {

	/**
	 * The home page is raw HTML: its data load holds the heading and the app script line that
	 * names the platform.
	 */
	@Test
	public void homeContentShowsItsHtmlAndALinkAsksBeforeLeaving() {
		final FragmentActivity activity = (FragmentActivity) AppDriver.start();
		WebView web = _web(activity, "Welkom");
		String page = shadowOf(web).getLastLoadDataWithBaseURL().data;
		assertTrue(page.contains("<h1>Welkom</h1>"));
		// PHONE because the default screen's smallest width is under the 600dp that Config needs
		// for TABLET.
		assertTrue(page.contains("SBS.SecondScreen.App = { platform: \"PHONE\""));

		// Called on the client directly, as the WebView would for a followed link; the 200 ms
		// settle lets the dialog fragment's transaction run before the fragment is looked up.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://www.tvstation.example/");
		AppDriver.settle(200);
		assertEquals("http://www.tvstation.example/", AppDriver.fragment(activity, "leaveAppDialog").getArguments().getString("url"));
	}

	@Test
	public void bridgeCommandsDoWhatTheyName() throws Exception {
		final FragmentActivity activity = (FragmentActivity) AppDriver.start();
		StateModel state = ServiceContainer.getInstance().getStateModel();
		// Item 128 is selected before showRun so the run screen builds its content for it; the
		// page's script then carries that item as JSON with id 128.
		state.selectItem(state.getItem(128), false);
		((nl.raltalin.plus.main.phone.MainActivity) activity).showRun();
		final WebView web = _web(activity, "Wacht op berichten");
		String page = shadowOf(web).getLastLoadDataWithBaseURL().data;
		assertTrue(page.contains("<head><script type=\"text/javascript\">"));
		assertTrue(page.contains("\"id\":128"));

		// getData answers through the callback
		_send(web, "getData", "{\"url\":\"stations/sbs6\"}", "callback1");
		// Waiting on this callback id's prefix tells the answer apart from any earlier script the
		// view loaded.
		_waitForScript(web, "javascript:Bridge.invokeCallback(\"callback1\", {");
		assertTrue(shadowOf(web).getLastLoadedUrl().contains("\"code\":\"sbs6\""));

		// an observer gets the messages of its channel
		_send(web, "registerObserver", "{\"observerId\":\"observer1\",\"channel\":\"detail.news\",\"type\":\"update\"}", null);
		// The message is published only once the server sees the app subscribed to the channel, so
		// it cannot go out before anyone listens.
		AppDriver.waitFor(() -> AppDriver.server().hasSubscriber("detail.news"));
		AppDriver.server().publish("detail.news", "{\"type\":\"update\",\"params\":{\"text\":\"Goal\"}}");
		_waitForScript(web, "javascript:SBS.SecondScreen.Message.handleMessage(\"observer1\", ");
		assertTrue(shadowOf(web).getLastLoadedUrl().contains("\"text\":\"Goal\""));

		// showPhotos opens the gallery at the index
		_send(web, "showPhotos", "{\"selectedIndex\":1,\"photos\":[{\"image\":{\"url\":\"a\",\"formats\":[]},\"title\":\"A\"},{\"image\":{\"url\":\"b\",\"formats\":[]},\"title\":\"B\"}]}", null);
		AppDriver.settle(100);
		Intent gallery = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ImageGalleryActivity.class.getName(), gallery.getComponent().getClassName());
		// selectedIndex 1 of the two photos reaches the gallery as its index extra.
		assertEquals(1, gallery.getIntExtra(ImageGalleryActivity.INDEX_KEY, -1));

		// showLoginScreen opens the login dialog
		_send(web, "showLoginScreen", "{}", null);
		AppDriver.settle(200);
		assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("loginDialog"));
		((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("loginDialog")).dismiss();

		// loadPage shows the page
		_send(web, "loadPage", "{\"guid\":\"kijk\"}", null);

		// selectItem shows that item on the run screen
		_send(_web(activity, "Kijk gemist"), "selectItem", "{\"guid\":122}", null);
		// Half a second for loadPage and selectItem to swap the pages and show item 122's run.
		AppDriver.settle(500);
		assertEquals(122, state.getSelectedItem().getGuid());
		assertTrue(AppDriver.texts(activity.getWindow().getDecorView()).contains("Welk team wint vanavond?"));

		// showPlus shows the timeline
		state.selectItem(state.getItem(121), false);
		// The run page shows item 121 after it is selected again; showPlus then replaces the
		// container's fragment with the timeline.
		_send(_web(activity, "Quizavond live"), "showPlus", "{}", null);
		AppDriver.waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof nl.raltalin.plus.main.phone.TimelineFragment);
	}

	@Test
	public void loggedInBridgeGetsTheUserAndPostsData() throws Exception {
		Activity activity = AppDriver.start();
		// Login comes before the bridge calls, so getUserDetails has a user to answer with.
		AppDriver.login("kijker@example.nl");
		WebView web = _web(activity, "Welkom");

		_send(web, "getUserDetails", "{}", "callback2");
		_waitForScript(web, "javascript:Bridge.invokeCallback(\"callback2\", {");
		assertTrue(shadowOf(web).getLastLoadedUrl().contains("kijker@example.nl"));

		// The data field is a JSON string that itself holds JSON, hence the doubled escaping; the
		// server then records the vote's value under poll 405.
		_send(web, "postData", "{\"url\":\"polls/405/votes\",\"data\":\"{\\\"value\\\":\\\"Wie won in 1990?\\\"}\"}", "callback3");
		_waitForScript(web, "javascript:Bridge.invokeCallback(\"callback3\", {");
		assertTrue(AppDriver.server().votes(405).containsValue("Wie won in 1990?"));
	}

	@Test
	public void urlContentLoadsItsUrlWithTheBridgeScriptAndPageDialogsShow() throws Exception {
		final FragmentActivity activity = (FragmentActivity) AppDriver.start();
		JSONObject pages = new JSONObject(AppDriver.server().data("pages"));
		// The guide page's first widget becomes URL content with the bridge switched on, and it is
		// stored back on the server before the page is selected, so the app fetches the changed
		// version.
		pages.getJSONObject("guide").getJSONArray("layers").getJSONObject(0).getJSONArray("widgets").getJSONObject(0)
			.put("params", new JSONObject().put("url", "http://www.tvstation.example/widget.html").put("bridge", true));
		AppDriver.server().setData("pages", pages);
		((nl.raltalin.plus.main.phone.MainActivity) activity).selectPage("guide");
		WebView web = _web(activity, "http://www.tvstation.example/widget.html");
		// Finishing the page is what makes the app load its bridge script as a javascript: URL.
		shadowOf(web).getWebViewClient().onPageFinished(web, "http://www.tvstation.example/widget.html");
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("javascript:"));
		assertTrue(shadowOf(web).getLastLoadedUrl().contains("window.bridgeInterface.sendMessage"));
		assertNotNull(shadowOf(web).getJavascriptInterface("bridgeInterface"));
		// a link on the bridged page asks before leaving, as on the other pages
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://www.elders.example/"));
		AppDriver.settle(200);
		AppDriver.fragment(activity, "leaveAppDialog").dismiss();

		// JsResult's constructor takes a hidden receiver interface
		Class<?> receiver = Class.forName("android.webkit.JsResult$ResultReceiver");
		JsResult result = (JsResult) JsResult.class.getConstructor(receiver).newInstance(java.lang.reflect.Proxy.newProxyInstance(receiver.getClassLoader(), new Class<?>[] { receiver }, new java.lang.reflect.InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) {
				return null;
			}
		}));
		shadowOf(web).getWebChromeClient().onJsConfirm(web, "", "Doorgaan?", result);
		AppDriver.settle(200);
		DialogFragment confirm = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("confirmDialog");
		assertTrue(AppDriver.texts(confirm.getDialog().getWindow().getDecorView()).contains("Doorgaan?"));
		confirm.getDialog().findViewById(R.id.dialog_positiveButton).performClick();
		// Clicking the dialog's positive button confirms the page's JsResult; getResult is read
		// reflectively, like the constructor above.
		assertEquals(Boolean.TRUE, JsResult.class.getMethod("getResult").invoke(result));
	}

	@Test
	public void tabletContentLoadsAPageAndSelectsAnItemThroughTheBridge() throws Exception {
		// Set before start: the smallest width is min(1280, 800) = 800dp, over the 600dp mark, so
		// Config reports TABLET.
		RuntimeEnvironment.setQualifiers("w1280dp-h800dp-xlarge-land");
		Activity activity = AppDriver.start();
		WebView web = _web(activity, "Welkom");
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("platform: \"TABLET\""));

		_send(web, "loadPage", "{\"guid\":\"kijk\"}", null);
		// On tablet the same bridge steps select item 127, and its run text then appears in the
		// window.
		_send(_web(activity, "Kijk gemist"), "selectItem", "{\"guid\":127}", null);
		AppDriver.settle(500);
		assertEquals(127, ServiceContainer.getInstance().getStateModel().getSelectedItem().getGuid());
		assertTrue(AppDriver.texts(activity.getWindow().getDecorView()).contains("De presentator"));
	}

	/**
	 * Calls the bridge object the app gave the page, as the page's script does.
	 */
	private static void _send(WebView web, String name, String params, String callback) throws Exception {
		// getMethod finds only public methods, and setAccessible is still needed when the bridge's
		// own class is not public.
		Object bridge = shadowOf(web).getJavascriptInterface("bridgeInterface");
		Method send = bridge.getClass().getMethod("sendMessage", String.class, String.class, String.class);
		send.setAccessible(true);
		send.invoke(bridge, name, params, callback);
	}

	private static void _waitForScript(final WebView web, final String start) {
		// String.valueOf turns a null last URL into "null", so before anything is loaded the check
		// fails instead of throwing.
		AppDriver.waitFor(() -> String.valueOf(shadowOf(web).getLastLoadedUrl()).startsWith(start));

	}

	/**
	 * The shown content web view whose page holds the text, or whose last loaded URL is the text.
	 */
	private static WebView _web(final Activity activity, final String text) {
		// waitFor retries every 20 ms for up to 15 seconds, then fails the test.
		return AppDriver.waitFor(new Callable<WebView>() {
			public WebView call() {
				for (WebView web : AppDriver.views(activity.getWindow().getDecorView(), WebView.class)) {
					ShadowWebView.LoadDataWithBaseURL data = shadowOf(web).getLastLoadDataWithBaseURL();
					// isShown skips web views on hidden pages; the text matches loaded HTML as a
					// substring but matches a URL only exactly.
					if (web.isShown() && ((data != null && data.data.contains(text)) || text.equals(shadowOf(web).getLastLoadedUrl()))) return web;
				}
				return null;
			}
		});
	}
}
