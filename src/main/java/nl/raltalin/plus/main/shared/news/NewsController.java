/*
 * Shows a list of news and weather feeds inside a controller view: each resume asks the feed model
 * for feeds, and when they arrive the list gets a new NewsAdapter over them. The progress bar is
 * the list's empty view, so it shows until an adapter with at least one feed is set. The adapter
 * renders each feed as one row, either an article block or a forecast block, and rebuilds the
 * row's child items on every bind. In article rows, tapping an article toggles its details, and
 * the adapter remembers the one open details view so that opening another closes it first.
 */
package nl.raltalin.plus.main.shared.news;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.egeniq.support.app.Controller;
import com.egeniq.widget.TextView;
import com.tjerkw.slideexpandable.ExpandCollapseAnimation;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import nl.raltalin.plus.R;
import nl.raltalin.plus.ServiceContainer;
import nl.raltalin.plus.data.model.FeedModel;
import nl.raltalin.plus.data.model.entity.ArticleFeed;
import nl.raltalin.plus.data.model.entity.Feed;
import nl.raltalin.plus.data.model.entity.ForecastFeed;
import nl.raltalin.plus.dialog.LeaveAppDialogFragment;

public class NewsController extends Controller
{
	/**
	 * Formats an article's publish time as 24-hour hours and minutes, in the device's default
	 * locale.
	 */
	private static final SimpleDateFormat _dateFormatTime = new SimpleDateFormat("HH:mm");
	/**
	 * Short weekday name in Dutch; getView upper-cases its first letter for each forecast.
	 */
	private static final SimpleDateFormat _dateFormatDay = new SimpleDateFormat("E", new Locale("nl", "NL"));
	private static final boolean DEBUG = false;
	private static final String TAG = NewsController.class.getName();
	/**
	 * Set by the fetch callback and read by the adapter; it stays null until a fetch returns a
	 * non-null list.
	 */
	private ArrayList<Feed<?>> _feeds;
	/**
	 * Only valid between _onCreateView and _onDestroyView.
	 */
	private ListView _list;

	public NewsController(final Context context)
	{
		super(context);
	}

	@Override
	protected void _onResume()
		{
			super._onResume();

			// Fetches again on every resume; each completed fetch replaces the feed list and
			// installs a fresh adapter, which also drops any expanded-article state.
			ServiceContainer.getInstance().getFeedModel().fetchFeeds(new FeedModel.OnFetchListener()
			{
				@Override
				public void onFetchComplete(ArrayList<Feed<?>> result)
				{
					// The callback can arrive after the view is destroyed, when _list is null, so
					// it is dropped then; a null result leaves the current adapter, or the
					// progress bar, in place.
					if (getInnerView() == null || result == null)
						return;

					_feeds = result;

					ListAdapter adapter = new NewsAdapter();
					_list.setAdapter(adapter);
				}
			});
		}

	@Override
	protected View _onCreateView(final LayoutInflater inflater)
	{
		View layout = inflater.inflate(R.layout.news, null);

		ProgressBar progress = (ProgressBar)layout.findViewById(R.id.progress);
		_list = (ListView)layout.findViewById(R.id.list);

		// ListView shows the progress bar while it has no adapter or an empty one, so it doubles
		// as the loading indicator; an empty feed list keeps it visible.
		_list.setEmptyView(progress);

		return layout;
	}

	@Override
	protected void _onDestroyView()
		{
			super._onDestroyView();

			_list = null;
		}

	/**
	 * Caches the article row's subviews in the row's tag so that recycled rows skip the
	 * findViewById lookups.
	 */
	static class ViewHolderArticle
	{
		TextView title;
		TextView more;
		LinearLayout content;
	}

	static class ViewHolderForecast
	{
		TextView title;
		LinearLayout content;
	}

	private class NewsAdapter extends BaseAdapter
	{
		private static final int ROW_TYPE_ARTICLE = 0;
		private static final int ROW_TYPE_FORECAST = 1;
		/**
		 * The one details view expanded across all article rows, with its arrow; both are null
		 * when none is open.
		 */
		private View _expandedChild;
		private ImageView _currentArrow;

		@Override
		public int getCount()
		{
			return _feeds.size();
		}

		@Override
		public Object getItem(final int position)
		{
			return _feeds.get(position);
		}

		@Override
		public long getItemId(final int position)
		{
			return position;
		}

		@Override
		public int getViewTypeCount()
		{
			// Must match the two row-type constants so that ListView only hands back a recycled
			// row of the same layout, which keeps the holder casts in getView valid.
			return 2;
		}

		@Override
		public int getItemViewType(final int position)
			{
				// "news" gives an article row and "piet" a forecast row; any other type falls back
				// to an article row.
				String type = _feeds.get(position).getType();

				if (type.equals("news"))
				{
					return ROW_TYPE_ARTICLE;
				}
				else if (type.equals("piet"))
				{
					return ROW_TYPE_FORECAST;
				}

				return ROW_TYPE_ARTICLE;
			}

		@Override
			public View getView(final int position, final View convertView, final ViewGroup parent)
			{
				View row = convertView;

				LayoutInflater inflater = getFragment().getLayoutInflater(null);

				switch (getItemViewType(position))
				{
					case ROW_TYPE_ARTICLE:
					{
						ViewHolderArticle viewHolder;

						if (row == null)
						{
							row = inflater.inflate(R.layout.news_articles, null);
							viewHolder = new ViewHolderArticle();
							viewHolder.title = (TextView)row.findViewById(R.id.title);
							viewHolder.more = (TextView)row.findViewById(R.id.more);
							viewHolder.content = (LinearLayout)row.findViewById(R.id.content);

							row.setTag(viewHolder);
						}
						else
						{
							viewHolder = (ViewHolderArticle)row.getTag();
						}

						viewHolder.title.setText(_feeds.get(position).getName());
						// The listener is replaced on each bind, so a recycled row opens the URL
						// of the feed now at this position.
						viewHolder.more.setText("› Meer " + _feeds.get(position).getName());
						viewHolder.more.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(final View view)
							{
								LeaveAppDialogFragment dialog = new LeaveAppDialogFragment();
								dialog.setUrl(_feeds.get(position).getMoreUrl());
								dialog.show(getFragment().getFragmentManager(), "leaveAppDialog");
							}
						});

						// Recycled rows still hold the previous feed's items, so they are cleared
						// before this feed's articles are inflated.
						viewHolder.content.removeAllViews();

						ArrayList<ArticleFeed.Article> article = ((ArticleFeed)_feeds.get(position)).getItems();

						for (int i = 0; i < article.size(); i++)
						{
							View contentLayout = inflater.inflate(R.layout.news_article, null);
							final ImageView arrow = (ImageView)contentLayout.findViewById(R.id.arrow);
							TextView articleTime = (TextView)contentLayout.findViewById(R.id.articleTime);
							TextView articleTitle = (TextView)contentLayout.findViewById(R.id.articleTitle);
							TextView articleSummary = (TextView)contentLayout.findViewById(R.id.articleSummary);
							View toggle = contentLayout.findViewById(R.id.toggle);
							final View detailsLayout = contentLayout.findViewById(R.id.details);

							articleTime.setText(_dateFormatTime.format(article.get(i).getPublishedAt()));
							articleTitle.setText(article.get(i).getTitle());
							articleSummary.setText(article.get(i).getSummary());

							toggle.setOnClickListener(new View.OnClickListener()
							{
								@Override
									public void onClick(final View view)
									{
										// A null tag means the details were never toggled, and it
										// counts as collapsed.
										if (detailsLayout.getTag() == null || detailsLayout.getTag().equals("collapsed"))
										{
											// Accordion behaviour: collapse whichever details view
											// is open, and reset its arrow, before expanding this
											// one.
											if (_expandedChild != null)
											{
												if (_currentArrow != null)
													_currentArrow.setImageDrawable(getFragment().getResources().getDrawable(R.drawable.left_menu_article_arrow));

												_expandedChild.setTag("collapsed");

												// In this code the last argument 1 collapses a view
												// and 0 expands it.
												ExpandCollapseAnimation prevCollapseAnimation = new ExpandCollapseAnimation(_expandedChild, 30, 1);
												_expandedChild.startAnimation(prevCollapseAnimation);

											}

											arrow.setImageDrawable(getFragment().getResources().getDrawable(R.drawable.left_menu_article_arrow_down));
											detailsLayout.setTag("expanded");
											_expandedChild = detailsLayout;
											_currentArrow = arrow;

											ExpandCollapseAnimation expandAnimation = new ExpandCollapseAnimation(detailsLayout, 180, 0);
											detailsLayout.startAnimation(expandAnimation);
										}
										else
										{
											if (detailsLayout.getTag().equals("expanded"))
											{
												arrow.setImageDrawable(getFragment().getResources().getDrawable(R.drawable.left_menu_article_arrow));
												detailsLayout.setTag("collapsed");
												// Clearing the shared fields leaves the next expand
												// with nothing to collapse.
												_expandedChild = null;
												_currentArrow = null;

												ExpandCollapseAnimation collapseAnimation = new ExpandCollapseAnimation(detailsLayout, 180, 1);
												detailsLayout.startAnimation(collapseAnimation);
											}
										}
									}
							});

							viewHolder.content.addView(contentLayout);
						}

					} break;

					case ROW_TYPE_FORECAST:

						ViewHolderForecast viewHolder;

						if (row == null)
						{
							row = inflater.inflate(R.layout.news_forecasts, null);
							viewHolder = new ViewHolderForecast();
							viewHolder.title = (TextView)row.findViewById(R.id.title);
							viewHolder.content = (LinearLayout)row.findViewById(R.id.content);

							row.setTag(viewHolder);
						}
						else
						{
							viewHolder = (ViewHolderForecast)row.getTag();
						}

						viewHolder.title.setText(_feeds.get(position).getName());
						// Cleared for the same recycling reason as in article rows.
						viewHolder.content.removeAllViews();

						ArrayList<ForecastFeed.Forecast> forecast = ((ForecastFeed)_feeds.get(position)).getItems();
						for (int i = 0; i < forecast.size(); i++)
						{
							View contentLayout = inflater.inflate(R.layout.news_forecast, null);
							TextView day = (TextView)contentLayout.findViewById(R.id.day);
							ImageView icon = (ImageView)contentLayout.findViewById(R.id.type);
							TextView temp = (TextView)contentLayout.findViewById(R.id.temperature);
							TextView wind = (TextView)contentLayout.findViewById(R.id.wind);

							String dayname = _dateFormatDay.format(forecast.get(i).getDay());

							// A name such as "ma" becomes "Ma".
							day.setText(Character.toUpperCase(dayname.charAt(0)) + dayname.substring(1));
							icon.setImageDrawable(getFragment().getResources().getDrawable(_getWeatherIcon(forecast.get(i).getWeatherType())));
							temp.setText("" + forecast.get(i).getTemperature());
							wind.setText("" + forecast.get(i).getWind());

							viewHolder.content.addView(contentLayout);

							// A weight-1 spacer goes between items but not after the last, so the
							// free width is shared evenly between them; three forecasts get two
							// spacers.
							if (i != forecast.size() -1)
							{
								View view = new View(getContext());
								view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
								viewHolder.content.addView(view);
							}
						}
				}

				return row;
			}

		/**
		 * Maps a weather code to a drawable named by its two-digit, zero-padded value, so 7 gives
		 * weather_icon_07 and 12 gives weather_icon_12; getIdentifier returns 0 when no such
		 * drawable exists, and weather_icon_01 is used then.
		 */
		private int _getWeatherIcon(final int code)
		{
			String icon = String.format("weather_icon_%02d", code);

			int drawableId = getContext().getResources().getIdentifier(icon, "drawable", getContext().getPackageName());

			if (drawableId == 0)
			{
				drawableId = getContext().getResources().getIdentifier("weather_icon_01", "drawable", getContext().getPackageName());
			}

			return drawableId;
		}
	}
}
