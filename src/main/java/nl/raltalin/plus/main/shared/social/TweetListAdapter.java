/*
 * Renders tweets as list rows with an @-prefixed username, the tweet text followed by a gray
 * relative time, an avatar loaded by Picasso, and alternating white and white_gray backgrounds.
 * Rows are recycled through a ViewHolder kept in each view's tag. A listener with reply, retweet
 * and favorite callbacks can be stored through setOnClickListener.
 */
package nl.raltalin.plus.main.shared.social;

import android.content.Context;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.egeniq.widget.TextView;
import com.squareup.picasso.Picasso;

import nl.raltalin.plus.DateTimeUtils;
import nl.raltalin.plus.R;
import nl.raltalin.plus.ServiceContainer;
import nl.raltalin.plus.data.model.entity.TwitterSearch;

public class TweetListAdapter extends ArrayAdapter<TwitterSearch.Tweet> {
	/**
	 * Null until setOnClickListener is called.
	 */
	private OnClickListener _onClickListener;

	public TweetListAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
	}
	
	public void setOnClickListener(OnClickListener onClickListener) {
		_onClickListener = onClickListener;
	}
	
	@SuppressWarnings("deprecation")
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder holder;

		if (view == null) {
			view = LayoutInflater.from(parent.getContext()).inflate(R.layout.tweet, null);
			
			holder = new ViewHolder();
			holder.usernameTextView = (TextView)view.findViewById(R.id.username);
			holder.avatarImageView = (ImageView)view.findViewById(R.id.avatar);
			holder.tweetTextView = (TextView)view.findViewById(R.id.tweet);
			
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		holder.tweet = getItem(position);
		
		holder.usernameTextView.setText("@" + holder.tweet.getUsername());
		holder.tweetTextView.setText(holder.tweet.getText());
				
		DateTimeUtils dateTimeUtils = ServiceContainer.getInstance().getDateTimeUtils();
		// start is the text length before the time is appended, so the span colors only the
		// appended space and time, e.g. "Hi" plus " 5m" spans positions 2 to 5.
		int start = holder.tweetTextView.length();	 
		holder.tweetTextView.append(" " + dateTimeUtils.getTimeDiffString(holder.tweet.getDate().getTime()));
		int end = holder.tweetTextView.length();
		Spannable spannableText = (Spannable) holder.tweetTextView.getText();
		spannableText.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.gray_smoke)), start, end, 0);
		
		// Picasso loads into the recycled ImageView; a new into call for the same view replaces
		// any earlier request for it, so a reused row does not end up showing an older avatar.
		Picasso.with(getContext()).load(holder.tweet.getAvatarURL()).into(holder.avatarImageView);

		// Both branches set a color so a recycled row never keeps the color of its previous
		// position.
		if (position % 2 == 0) {
			view.setBackgroundColor(getContext().getResources().getColor(R.color.white));
		} else {
			view.setBackgroundColor(getContext().getResources().getColor(R.color.white_gray));
		}

		return view;
	}
	
	private class ViewHolder {
		public TwitterSearch.Tweet tweet;
		public TextView usernameTextView;
		public ImageView avatarImageView;
		public TextView tweetTextView;
	}
	
	/**
	 * Callbacks for the three actions a tweet row can offer, each given the tweet concerned.
	 */
	public interface OnClickListener {
		public void onReplyClicked(TwitterSearch.Tweet tweet);
		public void onRetweetClicked(TwitterSearch.Tweet tweet);
		public void onFavoriteClicked(TwitterSearch.Tweet tweet);
	}
}
