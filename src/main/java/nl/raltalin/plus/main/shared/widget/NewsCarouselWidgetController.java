/*
 * Shows a swipeable carousel of timed news texts taken from the widget's JSON params. _onCreate
 * parses the items into a list, and _onCreateView wires a pager to an inner adapter and links a
 * circle indicator to that pager. The adapter reads the list on every call, both to count the
 * pages and to build each page's time and text.
 */
package nl.raltalin.plus.main.shared.widget;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.egeniq.widget.EmbeddedViewPager;
import com.egeniq.widget.TextView;
import com.viewpagerindicator.CirclePageIndicator;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.TimeZone;

import nl.raltalin.plus.R;
import nl.raltalin.plus.api.SBSAPIUtils;
import nl.raltalin.plus.data.model.entity.NewsCarouselItem;
import nl.raltalin.plus.data.model.entity.Widget;

import org.json.JSONObject;

public class NewsCarouselWidgetController extends AbstractWidgetController {

	/**
	 * One formatter is shared by all instances. The static block fixes its zone, so times show
	 * Amsterdam clock time: a 12:00 UTC date, for example, formats as 13:00 or 14:00 depending on
	 * daylight saving.
	 */
	private static final DateFormat _timeFormat = new SimpleDateFormat("HH:mm");
	static {
		_timeFormat.setTimeZone(TimeZone.getTimeZone("Europe/Amsterdam"));
	}

	/**
	 * Starts empty, so the adapter reports zero pages until _onCreate replaces it with the parsed
	 * items.
	 */
	private ArrayList<NewsCarouselItem> _newsCarouselItems = new ArrayList<NewsCarouselItem>();
	
	public NewsCarouselWidgetController(Context context, Widget widget) {
		super(context, widget);
	}
	
	@Override
	protected void _onCreate() {
		super._onCreate();
		// The items are read from the "items" key of the widget params, which are cast to
		// JSONObject and so must be one.
		_newsCarouselItems = SBSAPIUtils.getNewsCarouselItems((JSONObject)getWidget().getParams(), "items", null);
	}
	
	@Override
	protected View _onCreateView(LayoutInflater inflater) {
		View layout = inflater.inflate(R.layout.widget_newscarousel, null);

		EmbeddedViewPager pager = (EmbeddedViewPager)layout.findViewById(R.id.pager);
		pager.setAdapter(new NewsCarouselAdapter());
		
		CirclePageIndicator indicator = (CirclePageIndicator)layout.findViewById(R.id.indicator);
        indicator.setViewPager(pager);
		
		return layout;
	}

	private class NewsCarouselAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return _newsCarouselItems.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page view is itself the key returned by instantiateItem, so identity is enough
			// to match them.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View pageView = getFragment().getLayoutInflater(null).inflate(R.layout.widget_newscarousel_item, null);
			TextView dateView = (TextView)pageView.findViewById(R.id.date);
			TextView textView = (TextView)pageView.findViewById(R.id.text);
			dateView.setText(_timeFormat.format(_newsCarouselItems.get(position).getDate()));
			textView.setText(_newsCarouselItems.get(position).getText());
			EmbeddedViewPager viewPager = (EmbeddedViewPager)container;
			// The adapter, not the pager, must add the page to the container; destroyItem later
			// removes this same view.
			viewPager.addView(pageView, 0);
			return pageView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			EmbeddedViewPager viewPager = (EmbeddedViewPager)container;
			viewPager.removeView((View)object);
		}

	}

}
