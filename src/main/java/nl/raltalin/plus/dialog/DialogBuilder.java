/*
 * Assembles a Dialog from the shared dialog layout. The fluent setters store a title, a subtitle,
 * a message, an HTML message, custom content and up to two buttons. create() then inflates the
 * layout and shows or hides each part depending on which values were set. Every dialog it creates
 * passes each touch to the idle timer before normal dispatch. In an HTML message, URL spans are
 * replaced with spans that open LeaveAppDialogFragment through the fragment manager, so
 * setMessageUrl needs the two-argument constructor.
 */
package nl.raltalin.plus.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import nl.raltalin.plus.R;
import nl.raltalin.plus.ServiceContainer;

public class DialogBuilder {
	private Context _context;
	/**
	 * Set only by the two-argument constructor, and used only to show the leave-app dialog from
	 * message links.
	 */
	private FragmentManager _manager;

	private String _title;
	private String _subtitle;
	private String _message;
	private String _messageUrl;

	private View _contentView;

	private DialogInterface.OnClickListener _positiveButtonClickListener;
	private String _positiveButtonText;
	private DialogInterface.OnClickListener _negativeButtonClickListener;
	private String _negativeButtonText;

	public DialogBuilder(Context context) {
		_context = context;
	}

	public DialogBuilder(Context context, FragmentManager manager) {
		_context = context;
		_manager = manager;
	}

	public DialogBuilder setTitle(int title) {
		// getText returns a CharSequence, so this cast requires the resource to be unstyled text.
		_title = (String) _context.getText(title);
		return this;
	}

	public DialogBuilder setTitle(String title) {
		_title = title;
		return this;
	}

	public DialogBuilder setSubtitle(int subtitle) {
		_subtitle = (String) _context.getText(subtitle);
		return this;
	}

	public DialogBuilder setSubtitle(String subtitle) {
		_subtitle = subtitle;
		return this;
	}

	public DialogBuilder setMessage(String message) {
		_message = message;
		return this;
	}

	public DialogBuilder setMessage(int message) {
		_message = (String) _context.getText(message);
		return this;
	}

	/**
	 * The text is parsed as HTML in create(). If a plain message is also set, this text replaces
	 * it.
	 */
	public DialogBuilder setMessageUrl(String messageUrl) {
		_messageUrl = messageUrl;
		return this;
	}

	/**
	 * A content view replaces the whole content area, so the subtitle, message and message URL are
	 * then not used.
	 */
	public DialogBuilder setContentView(View v) {
		_contentView = v;
		return this;
	}

	public DialogBuilder setPositiveButton(int positiveButtonText, DialogInterface.OnClickListener positiveButtonClickListener) {
		_positiveButtonText = (String) _context.getText(positiveButtonText);
		_positiveButtonClickListener = positiveButtonClickListener;
		return this;
	}

	public DialogBuilder setPositiveButton(String positiveButtonText, DialogInterface.OnClickListener positiveButtonClickListener) {
		_positiveButtonText = positiveButtonText;
		_positiveButtonClickListener = positiveButtonClickListener;
		return this;
	}

	public DialogBuilder setNegativeButton(int negativeButtonText, DialogInterface.OnClickListener listener) {
		_negativeButtonText = (String) _context.getText(negativeButtonText);
		_negativeButtonClickListener = listener;
		return this;
	}

	public DialogBuilder setNegativeButton(String negativeButtonText, DialogInterface.OnClickListener listener) {
		_negativeButtonText = negativeButtonText;
		_negativeButtonClickListener = listener;
		return this;
	}

	public Dialog create() {
		LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final Dialog dialog = new Dialog(_context, R.style.Dialog){
			@Override
			public boolean dispatchTouchEvent(MotionEvent ev) {
				// Each touch on the dialog, including touches on buttons and links, goes to the
				// idle timer before normal dispatch.
				ServiceContainer.getInstance().getIdleTimer().registerTouchEvent(ev);
				return super.dispatchTouchEvent(ev);
			};
		};

		View layout = inflater.inflate(R.layout.dialog, null);
		dialog.setContentView(layout);

		// Set up the Text
		TextView titleView = (TextView) layout.findViewById(R.id.dialog_title);
		LinearLayout contentView = (LinearLayout) layout.findViewById(R.id.dialog_content);
		TextView subtitleView = (TextView) layout.findViewById(R.id.dialog_subtitle);
		TextView messageView = (TextView) layout.findViewById(R.id.dialog_message);
		Button positiveButton = (Button) layout.findViewById(R.id.dialog_positiveButton);
		Button negativeButton = (Button) layout.findViewById(R.id.dialog_negativeButton);

		if (_title != null)
			titleView.setText(_title);

		// The spacer is kept only when both buttons have text, and the button row is kept when at
		// least one does. For example, a dialog with only a positive label loses the spacer and,
		// further down, the negative button, but keeps the row.
		if (_positiveButtonText == null || _negativeButtonText == null) {
			layout.findViewById(R.id.dialog_spacer).setVisibility(View.GONE);
		}
		if (_positiveButtonText == null && _negativeButtonText == null) {
			layout.findViewById(R.id.dialog_buttons).setVisibility(View.GONE);
		}

		if (_contentView != null)
		{
			// Any views the layout places in the content area are removed before the custom view
			// is added at full width and wrap-content height.
			contentView.removeAllViews();
			contentView.addView(_contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		} else {
			if (!TextUtils.isEmpty(_subtitle))
				subtitleView.setText(_subtitle);
			else
				subtitleView.setVisibility(View.GONE);

			if (_message != null)
				messageView.setText(_message);
			// This check comes after the plain message, so the HTML text wins when both are set.
			// LinkMovementMethod is what lets the clickable spans receive taps.
			if (_messageUrl != null)
			{
				messageView.setLinksClickable(true);
				messageView.setMovementMethod(LinkMovementMethod.getInstance());
				messageView.setText(_getUrl(_messageUrl));
			}
		}

		// The close control cancels rather than dismisses, so an owning DialogFragment sees
		// onCancel.
		layout.findViewById(R.id.dialog_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});

		if (_positiveButtonText != null) {
			positiveButton.setText(_positiveButtonText);
			// A button that has a label but no listener is still shown, but the builder attaches
			// no click handler to it.
			if (_positiveButtonClickListener != null) {
				positiveButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The listener receives the Dialog itself as its DialogInterface, with the
						// standard positive-button constant as the id.
						_positiveButtonClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
					}
				});
			}
		} else {
			positiveButton.setVisibility(View.GONE);
		}
		if (_negativeButtonText != null) {
			negativeButton.setText(_negativeButtonText);
			if (_negativeButtonClickListener != null) {
				negativeButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						_negativeButtonClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
					}
				});

			}
		} else {
			negativeButton.setVisibility(View.GONE);
		}

		return dialog;

	}

	/**
	 * Replaces one URLSpan with a ClickableSpan over the same range and with the same flags.
	 * Tapping the link then shows the LeaveAppDialogFragment confirmation instead of opening the
	 * URL directly.
	 */
	private void _makeUrl(SpannableStringBuilder strBuilder, URLSpan span) {
        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        int flags = strBuilder.getSpanFlags(span);

        ClickableSpan clickable = new ClickableSpan() {
            public void onClick(View view) {

            	LeaveAppDialogFragment dialog = new LeaveAppDialogFragment();
            	dialog.setUrl(span.getURL());
            	dialog.show(_manager, "leaveAppDialog");
            }
        };
        strBuilder.setSpan(clickable, start, end, flags);
        strBuilder.removeSpan(span);
    }

    /**
     * Parses the HTML, then rewrites every URLSpan in it. For example, "See <a href=...>terms</a>"
     * yields one clickable span over "terms".
     */
    private SpannableStringBuilder _getUrl(String text) {
		CharSequence sequence = Html.fromHtml(text);
		SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
		URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);
		for(URLSpan span : urls) { _makeUrl(strBuilder, span); }
		return strBuilder;
    }
}
