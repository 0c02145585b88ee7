package nl.raltalin.plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;

import nl.raltalin.plus.data.model.entity.Item;
import nl.raltalin.plus.data.model.entity.MenuItem;
import nl.raltalin.plus.main.phone.MainActivity;

@RunWith(AppTestRunner.class)
public class PollTest {

	@Test
	public void voteReachesServerAndResultsShow() {
		Activity activity = AppDriver.start();
		View poll = _openPoll(activity, 122, "Welk team wint vanavond?");
		poll.findViewById(R.id.buttonB).performClick();
		final View shown = poll;
		AppDriver.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shown.findViewById(R.id.resultView).getVisibility() == View.VISIBLE;
			}
		});
		assertEquals("[4012]", AppDriver.server().votes(401).values().toString());
		assertTrue(AppDriver.texts(poll).toString(), AppDriver.texts(poll).containsAll(java.util.Arrays.asList("Team Rood", "Team Blauw", "0%", "100%")));
	}

	/**
	 * Opens the plus timeline from the menu, taps the item and returns the poll layout holding the
	 * question text.
	 */
	private View _openPoll(Activity activity, final int itemId, final String body) {
		((MainActivity) activity).selectMenuItem(MenuItem.MenuAction.PLUS, null);
		final ListView list = AppDriver.waitFor(new Callable<ListView>() {
			public ListView call() {
				ListView list = (ListView) activity.findViewById(R.id.list);
				return list != null && list.getCount() > 0 ? list : null;
			}
		});
		for (int i = 0; i < list.getCount(); i++) {
			Object row = list.getItemAtPosition(i);
			if (row instanceof Item && ((Item) row).getGuid() == itemId) {
				list.performItemClick(null, i, i);
			}
		}
		final View root = activity.getWindow().getDecorView();
		return AppDriver.waitFor(new Callable<View>() {
			public View call() {
				TextView title = _find(root, body);
				return title == null ? null : (View) title.getParent();
			}
		});
	}

	private static TextView _find(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return (TextView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				TextView found = _find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
