/*
 * Exercises widgets on the home and guide pages and on run items: images and galleries, video
 * thumbs, the preview's template text, map pins with their popups, and spacers. Taps are checked
 * either through the intent the shadow application recorded or through the StateModel's selected
 * item. _show selects an item and opens its run screen on phone or tablet. _view, _shown and _ids
 * find views that are shown, in tree order, so hidden copies of an id are skipped.
 */
package nl.raltalin.plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ViewSwitcher;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import nl.raltalin.plus.data.model.StateModel;
import nl.raltalin.plus.main.shared.ImageGalleryActivity;
import nl.raltalin.plus.main.shared.VideoPlayerActivity;

/**
 * Job 8: the image, image_gallery, map, news_carousel, preview, spacer and video widgets of the
 * sample pages and items.
 */
@RunWith(AppTestRunner.class)
public class WidgetsTest {

	@Test
	public void homeAndGuidePagesShowTheirWidgetsAndTapsOpenTheGalleryAndThePlayer() {
		Activity activity = AppDriver.start();
		View root = activity.getWindow().getDecorView();
		List<String> texts = AppDriver.texts(root);
		assertTrue(texts.contains("Quizavond"));
		assertTrue(texts.contains("Terugkijken"));
		assertTrue(texts.contains("Download de app en speel mee."));
		assertTrue(texts.contains("Vanavond de tweede aflevering van Quizavond."));
		assertNotNull(_view(root, R.id.indicator, 0));

		// a zoomable image opens the gallery with itself
		_view(root, R.id.image, 0).performClick();
		// The next started intent is taken off the shadow application's record, so each call sees
		// only starts made after the last one.
		Intent gallery = _nextStarted();
		assertEquals(ImageGalleryActivity.class.getName(), gallery.getComponent().getClassName());
		// The gallery gets a single entry, the tapped image itself.
		assertEquals(1, gallery.getParcelableArrayExtra(ImageGalleryActivity.GALLERY_ITEM_KEY).length);

		// a video thumb opens the player with its video
		_view(root, R.id.thumb, 0).performClick();
		Intent player = _nextStarted();
		assertEquals(VideoPlayerActivity.class.getName(), player.getComponent().getClassName());
		assertEquals(1001L, player.getLongExtra("videoId", 0));

		// the preview: time, text through its template, and a video thumb
		((nl.raltalin.plus.main.phone.MainActivity) activity).selectPage("guide");
		AppDriver.waitForText(activity.getWindow().getDecorView(), "Preview");
		WebView web = (WebView) _view(root, R.id.web, 0);
		// The WebView's HTML has the preview's title and text filled into its template.
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<h1>Straks: Quizavond aflevering 3</h1>\n<p>De teams strijden om de hoofdprijs.</p>"));
		// The date widget shows a time of the form HH:mm.
		assertTrue(AppDriver.texts(_view(root, R.id.date, 0)).get(0).matches("\\d\\d:\\d\\d"));
		_view(root, R.id.thumb, 0).performClick();
		assertEquals(1003L, _nextStarted().getLongExtra("videoId", 0));
	}

	@Test
	public void runItemsShowTheMapLinkedImageGalleryAndSpacer() {
		Activity activity = AppDriver.start();
		View root = activity.getWindow().getDecorView();
		StateModel state = ServiceContainer.getInstance().getStateModel();
		_show(activity, 121);

		// one pin per item with a location; tapping a pin shows its popup, tapping that selects it
		ViewGroup netherlands = (ViewGroup) AppDriver.waitFor(_child(root, R.id.containerNL));
		List<ViewSwitcher> pins = _shown(netherlands, ViewSwitcher.class);
		assertEquals(2, pins.size());
		assertEquals(1, _shown(_view(root, R.id.containerWorldSmall, 0), ViewSwitcher.class).size());
		_view(pins.get(0), R.id.markerSmall, 0).performClick();
		// Tapping the small marker switches the pin's ViewSwitcher to child 1, its popup, which
		// names Stemmen.
		assertEquals(1, pins.get(0).getDisplayedChild());
		assertEquals("Stemmen", AppDriver.texts(_view(root, R.id.item, 0)).get(0));
		// the first show is laid out as a later one
		View popup = (View) _view(root, R.id.itemContent, 0).getParent();
		AppDriver.settle(100);
		String first = popup.getLeft() + ".." + popup.getRight();
		// the pin of item 122 stands on its place of the map as laid out
		View map = netherlands.findViewById(R.id.mapNL);
		// The pin's centre x must equal the map's left plus about 0.402 of its width, since
		// (4.8952 − 3.3289) / (7.2208 − 3.3289) ≈ 1.5663 / 3.8919 ≈ 0.402, within 1 px.
		assertEquals(map.getLeft() + (int) ((4.8952 - 3.328857421875) / (7.22076416015625 - 3.328857421875) * map.getWidth()), pins.get(0).getLeft() + pins.get(0).getWidth() / 2, 1);
		// Showing pin 1 and then pin 0 again lays the popup out a second time, with bounds that
		// must be the same as before.
		_view(pins.get(1), R.id.markerSmall, 0).performClick();
		_view(pins.get(0), R.id.markerSmall, 0).performClick();
		AppDriver.settle(100);
		assertEquals(first, popup.getLeft() + ".." + popup.getRight());
		// Tapping the popup's content selects the pin's item, 122.
		_view(root, R.id.itemContent, 0).performClick();
		AppDriver.settle(300);
		assertEquals(122, state.getSelectedItem().getGuid());

		// the spacer of item 122 takes its height
		List<View> spacers = _shown(root, View.class);
		// Only plain View instances with a layout height of 20 remain, which is item 122's spacer,
		// and there must be exactly one.
		spacers.removeIf(view -> view.getClass() != View.class || view.getLayoutParams() == null || view.getLayoutParams().height != 20);
		assertEquals(1, spacers.size());

		// an image linked to an item selects it
		_show(activity, 121);
		AppDriver.waitForText(activity.getWindow().getDecorView(), "Stem nu");
		// The image to tap is the one whose parent also shows Stem nu, and this tap selects item
		// 123.
		for (View view : _shown(root, View.class)) {
			if (view.getId() == R.id.image && AppDriver.texts((View) view.getParent()).contains("Stem nu")) view.performClick();
		}
		AppDriver.settle(300);
		assertEquals(123, state.getSelectedItem().getGuid());

		// the gallery strip swaps the large image, which opens the gallery at that image
		_show(activity, 127);
		// The callable returns null while no gallery thumbs are shown, so waitFor waits for the
		// strip to be filled.
		List<View> thumbs = AppDriver.waitFor(() -> _ids(root, R.id.galleryImage).isEmpty() ? null : _ids(root, R.id.galleryImage));
		assertEquals(3, thumbs.size());
		// Tapping the third thumb swaps the large image. The image next to pagerWrapper then opens
		// the gallery with all three entries, at index 2.
		thumbs.get(2).performClick();
		((View) _view(root, R.id.pagerWrapper, 0).getParent()).findViewById(R.id.image).performClick();
		Intent gallery = _nextStarted();
		assertEquals(3, gallery.getParcelableArrayExtra(ImageGalleryActivity.GALLERY_ITEM_KEY).length);
		assertEquals(2, gallery.getIntExtra(ImageGalleryActivity.INDEX_KEY, -1));
	}

	@Test
	public void tabletMapPinSelectsItsItemAtOnce() {
		RuntimeEnvironment.setQualifiers("w1280dp-h800dp-xlarge-land");
		Activity activity = AppDriver.start();
		View root = activity.getWindow().getDecorView();
		StateModel state = ServiceContainer.getInstance().getStateModel();
		_show(activity, 121);
		ViewGroup world = (ViewGroup) AppDriver.waitFor(_child(root, R.id.containerWorldSmall));
		// On tablet one tap on the world map's pin selects item 124, with no popup step.
		_view(_shown(world, ViewSwitcher.class).get(0), R.id.markerSmall, 0).performClick();
		AppDriver.settle(300);
		assertEquals(124, state.getSelectedItem().getGuid());
	}

	@Test
	public void aVideoWithoutIdShowsTheErrorInsteadOfThePlayer() throws Exception {
		FragmentActivity activity = (FragmentActivity) AppDriver.start();
		// The guide page's first layer is edited on the server before it is opened: its first
		// widget becomes a video with videoId 0, and the second widget's video also gets videoId
		// 0.
		org.json.JSONObject pages = new org.json.JSONObject(AppDriver.server().data("pages"));
		org.json.JSONObject guide = pages.getJSONObject("guide").getJSONArray("layers").getJSONObject(0);
		guide.getJSONArray("widgets").getJSONObject(0).put("type", "video").put("params", new org.json.JSONObject().put("thumb", "img:purple").put("videoId", 0));
		guide.getJSONArray("widgets").getJSONObject(1).getJSONObject("params").getJSONObject("video").put("videoId", 0);
		AppDriver.server().setData("pages", pages);
		View root = activity.getWindow().getDecorView();
		((nl.raltalin.plus.main.phone.MainActivity) activity).selectPage("guide");
		AppDriver.waitForText(activity.getWindow().getDecorView(), "Preview");
		// Both thumbs must start no activity and instead show the alertDialog with the video
		// error, which is dismissed before the next tap.
		for (int i = 0; i < 2; i++) {
			_view(root, R.id.thumb, i).performClick();
			AppDriver.settle(200);
			assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
			android.support.v4.app.DialogFragment error = (android.support.v4.app.DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("alertDialog");
			assertTrue(AppDriver.texts(error.getDialog().getWindow().getDecorView()).contains(activity.getString(R.string.video_error_message)));
			error.dismiss();
			AppDriver.settle(200);
		}
	}

	private static void _show(Activity activity, int itemId) {
		StateModel state = ServiceContainer.getInstance().getStateModel();
		state.selectItem(state.getItem(itemId), false);
		// Phone opens the run screen; any other activity is cast to the tablet MainActivity and
		// shows the plus screen.
		if (activity instanceof nl.raltalin.plus.main.phone.MainActivity) {
			((nl.raltalin.plus.main.phone.MainActivity) activity).showRun();
		} else {
			((nl.raltalin.plus.main.tablet.MainActivity) activity).selectPlus();
		}
		AppDriver.settle(500);
	}

	private static Intent _nextStarted() {
		AppDriver.settle(100);
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private static Callable<View> _child(final View root, final int id) {
		return () -> {
			View view = _view(root, id, 0);
			// Null is returned while the view is missing, is not a group or has at most one child,
			// so waitFor keeps waiting.
			return view instanceof ViewGroup && ((ViewGroup) view).getChildCount() > 1 ? view : null;
		};
	}

	/**
	 * The index-th shown view with the id, in tree order.
	 */
	private static View _view(View root, int id, int index) {
		List<View> views = _ids(root, id);
		// Null is returned when fewer than index + 1 shown views have the id.
		return index < views.size() ? views.get(index) : null;
	}

	private static <T extends View> List<T> _shown(View root, Class<T> type) {
		List<T> views = AppDriver.views(root, type);
		// isShown is false if the view or any ancestor is not visible, so views in hidden parts of
		// the tree are dropped.
		views.removeIf(view -> !view.isShown());
		return views;
	}

	private static List<View> _ids(View root, int id) {
		List<View> views = _shown(root, View.class);
		views.removeIf(view -> view.getId() != id);
		return views;
	}
}
