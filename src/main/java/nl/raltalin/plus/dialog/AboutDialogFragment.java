/*
 * Builds the about dialog: it picks a phone or tablet layout, fills the message from a formatted
 * HTML resource, and wraps the result in a DialogBuilder dialog that has no buttons. Links in the
 * message are rewired so that tapping one shows LeaveAppDialogFragment, and tapping the image view
 * does the same. As a result, each external URL opened from this screen needs a confirmation
 * first. onStart records an about view with the tracker service.
 */
package nl.raltalin.plus.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.ImageView;

import com.egeniq.widget.TextView;

import java.util.Calendar;

import nl.raltalin.plus.Config;
import nl.raltalin.plus.R;
import nl.raltalin.plus.ServiceContainer;

public class AboutDialogFragment extends DialogFragment {

	/**
	 * Tracking runs in onStart, not in onCreateDialog, so a view is recorded each time the
	 * fragment starts, including when it becomes visible again.
	 */
	@Override
	public void onStart() {
		super.onStart();
	
		ServiceContainer.getInstance().getTrackerService().trackAboutView();		
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Config.Platform platform = ServiceContainer.getInstance().getConfig().getPlatform();
		// The view is inflated with a null parent because DialogBuilder attaches it later with
		// match-parent width and wrap-content height.
		View contentView = getActivity().getLayoutInflater().inflate(platform == Config.Platform.PHONE ? R.layout.dialog_about_phone : R.layout.dialog_about_tablet, null);
		
		int year = Calendar.getInstance().get(Calendar.YEAR);
		
		TextView messageView = (TextView) contentView.findViewById(R.id.message);
		messageView.setLinksClickable(true);
		messageView.setMovementMethod(LinkMovementMethod.getInstance());
		// about_message is a format string that takes the app name, the version and the year, in
		// that order. The year is passed as a string so that it fills a %s placeholder. The
		// formatted text is then parsed as HTML.
		messageView.setText(_getUrl(String.format(getString(R.string.about_message), ServiceContainer.getInstance().getUtils().getAppName(), ServiceContainer.getInstance().getUtils().getAppVersion(), String.valueOf(year))));
		
		ImageView egeniqView = (ImageView)contentView.findViewById(R.id.egeniq);
       
		egeniqView.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View view) {
				LeaveAppDialogFragment dialog = new LeaveAppDialogFragment();
				// The configured station code fills the utm_source query parameter of the link.
				dialog.setUrl(String.format("http://www.developer.example/?utm_source=%s&utm_medium=referral&utm_campaign=about",ServiceContainer.getInstance().getConfig().getStationCode()));
		        dialog.show(getFragmentManager(), "leaveAppDialog");
			}
		});
   		
		DialogBuilder aboutBuilder = new DialogBuilder(getActivity())
			.setTitle(getActivity().getResources().getString(R.string.about_title))
			.setContentView(contentView);

		return aboutBuilder.create();
	}

	//------------------------------------------------------------------------------------------------------------------------------------
	// Helpers
	//------------------------------------------------------------------------------------------------------------------------------------	

    private void _makeUrl(SpannableStringBuilder strBuilder, URLSpan span) {
        // The replacement keeps the original span's range and flags, so the same text stays
        // tappable and only the tap action changes.
        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        int flags = strBuilder.getSpanFlags(span);
        
        ClickableSpan clickable = new ClickableSpan() {
            public void onClick(View view) {
            	LeaveAppDialogFragment dialog = new LeaveAppDialogFragment();
            	dialog.setUrl(span.getURL());
            	dialog.show(getFragmentManager(), "leaveAppDialog");
            }
        };
        strBuilder.setSpan(clickable, start, end, flags);
        strBuilder.removeSpan(span);
    }
		
    private SpannableStringBuilder _getUrl(String text) {
		CharSequence sequence = Html.fromHtml(text);
		SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
		// getSpans returns an array, so removing spans inside the loop does not disturb the
		// iteration. If the text has no links, no span is touched.
		URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);
		for(URLSpan span : urls) { _makeUrl(strBuilder, span); }
		return strBuilder;
    }

}
