/*
 * Renders Facebook posts as list rows showing the username, the message cut to 400 characters, and
 * a relative post time in light gray, on alternating row backgrounds. Rows are recycled through a
 * ViewHolder stored in the view's tag.
 */
package nl.raltalin.plus.main.shared.social;

import android.content.Context;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.egeniq.widget.TextView;

import nl.raltalin.plus.DateTimeUtils;
import nl.raltalin.plus.R;
import nl.raltalin.plus.ServiceContainer;
import nl.raltalin.plus.data.model.entity.FacebookSearch;

public class FacebookListAdapter extends ArrayAdapter<FacebookSearch.Post> {
	public FacebookListAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
	}
	
	/**
	 * Only views inflated here carry a ViewHolder tag, so a recycled view must come from this
	 * adapter.
	 */
	@SuppressWarnings("deprecation")
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder holder;

		if (view == null) {
			view = LayoutInflater.from(parent.getContext()).inflate(R.layout.facebook_message, null);
			
			holder = new ViewHolder();
			holder.usernameTextView = (TextView)view.findViewById(R.id.username);
			holder.messageTextView = (TextView)view.findViewById(R.id.message);
			
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		holder.post = getItem(position);
		holder.usernameTextView.setText(holder.post.getUsername());
		// Longer messages keep the first 400 characters plus an ellipsis, e.g. 450 characters are
		// shown as 401.
		if (holder.post.getText().length() > 400) {
			holder.messageTextView.setText(holder.post.getText().substring(0, 400) + "\u2026");
		} else {
			holder.messageTextView.setText(holder.post.getText());
		}
		
		DateTimeUtils dateTimeUtils = ServiceContainer.getInstance().getDateTimeUtils();
		// The span covers exactly the appended text: for message "Hi" and time "5m", start is 2
		// and end is 5, spanning " 5m".
		int start = holder.messageTextView.length();	 
		holder.messageTextView.append(" " + dateTimeUtils.getTimeDiffString(holder.post.getDate().getTime()));
		int end = holder.messageTextView.length();
		// TextView.append makes the view's text buffer editable, which is why the cast to
		// Spannable holds after it.
		Spannable spannableText = (Spannable) holder.messageTextView.getText();
		spannableText.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.gray_light)), start, end, 0);
		
		// Even positions use gray_white and odd ones white_gray; both branches set a color because
		// recycled rows keep the previous one.
		if (position % 2 == 0) {
			view.setBackgroundColor(getContext().getResources().getColor(R.color.gray_white));
		} else {
			view.setBackgroundColor(getContext().getResources().getColor(R.color.white_gray));
		}

		return view;
	}

	private class ViewHolder {
		public FacebookSearch.Post post;
		public TextView usernameTextView;
		public TextView messageTextView;
	}
}
