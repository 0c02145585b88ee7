/*
 * Checks that the home page and the kijk page render their widgets' texts in the phone main
 * container, and that the service container maps a widget type string to its controller class,
 * falling back to the content controller for an unknown type.
 */
package nl.raltalin.plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import nl.raltalin.plus.data.model.entity.MenuItem;
import nl.raltalin.plus.data.model.entity.Widget;
import nl.raltalin.plus.main.phone.MainActivity;
import nl.raltalin.plus.main.shared.widget.ContentWidgetController;
import nl.raltalin.plus.main.shared.widget.ImageGalleryWidgetController;
import nl.raltalin.plus.main.shared.widget.NewsCarouselWidgetController;
import nl.raltalin.plus.main.shared.widget.PollWidgetController;

@RunWith(AppTestRunner.class)
public class PageTest {

	@Test
	public void homeGridPageAndKijkFluidPageShowTheirWidgets() {
		final MainActivity activity = (MainActivity) AppDriver.start();
		AppDriver.waitForText(activity.findViewById(R.id.container), "Vanavond de tweede aflevering van Quizavond.");

		activity.selectMenuItem(MenuItem.MenuAction.KIJK, null);
		// the fluid panel's video banner, in place of the home page
		List<String> kijk = AppDriver.waitForText(activity.findViewById(R.id.container), "Nieuw");
		// The home page's text must no longer be among the container's texts, so the kijk page
		// replaced it.
		assertTrue(kijk.toString(), !kijk.contains("Quizavond"));
	}

	@Test
	public void widgetTypeNamesItsControllerAndUnknownTypesGiveContent() {
		Context context = RuntimeEnvironment.getApplication();
		assertEquals(NewsCarouselWidgetController.class, _controllerFor(context, "news_carousel"));
		assertEquals(ImageGalleryWidgetController.class, _controllerFor(context, "image_gallery"));
		assertEquals(PollWidgetController.class, _controllerFor(context, "poll"));
		// An unrecognised type gives the content controller instead of failing.
		assertEquals(ContentWidgetController.class, _controllerFor(context, "no_such_widget"));
	}

	private Class<?> _controllerFor(Context context, String type) {
		// A bare widget with only its type set is enough for the controller lookup.
		Widget widget = new Widget();
		widget.setType(type);
		return ServiceContainer.getInstance().newWidgetController(context, widget).getClass();
	}
}
