/*
 * Lets the user edit and post a tweet. setMessage stores the prefill text in the fragment's
 * arguments, and onCreateDialog reads it back. A text watcher keeps a characters-left counter in
 * step with the field. The positive button sends the edited text to the shared twitter model and
 * closes the dialog; the negative button only closes it.
 */
package nl.raltalin.plus.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import nl.raltalin.plus.R;
import nl.raltalin.plus.ServiceContainer;

public class TwitterShareDialog extends DialogFragment {

    @SuppressLint ("ValidFragment")
    public TwitterShareDialog() {
        // Starting with an empty Bundle lets setMessage write into the arguments right after
        // construction, and arguments kept this way come back when the fragment is recreated.
        setArguments(new Bundle());
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final View content = getActivity().getLayoutInflater().inflate(R.layout.dialog_twitter_share, null);

        // tweet
        final EditText tweetEditText = (EditText) content.findViewById(R.id.tweetText);

        tweetEditText.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                final ImageView composeImage = (ImageView) content.findViewById(R.id.tweetComposeImage);
                final TextView charactersLeftTextView = (TextView) content.findViewById(R.id.tweetCharactersLeft);

                int charsUsed = tweetEditText.getText().length();
                // Counts down from 140: 120 characters leave 20, shown in gray, and 150 characters
                // leave -10, shown in red.
                int charsLeft = 140 - charsUsed;

                // An empty field shows the compose image in place of a count.
                if (charsUsed == 0) {
                    composeImage.setVisibility(View.VISIBLE);
                    charactersLeftTextView.setVisibility(View.GONE);
                }
                else {
                    composeImage.setVisibility(View.GONE);

                    String charactersLeft = String.valueOf(charsLeft);

                    charactersLeftTextView.setText(charactersLeft);

                    if (charsLeft >= 0) {
                        charactersLeftTextView.setTextColor(getResources().getColor(R.color.gray_dark));
                    } else {
                        charactersLeftTextView.setTextColor(getResources().getColor(R.color.red_dark));
                    }

                    charactersLeftTextView.setVisibility(View.VISIBLE);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
            }
        });

        // The watcher is added before the prefill, so setting the text runs it once and the
        // counter matches the starting message.
        tweetEditText.setText(_getMessage());
        // Places the cursor after the prefilled text.
        tweetEditText.setSelection(tweetEditText.getText().length());

        // builder
        DialogBuilder tweetBuilder = new DialogBuilder(getActivity())
                .setTitle(getResources().getString(R.string.twitter_tweet))
                .setPositiveButton(getResources().getString(R.string.twitter_tweet), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The field is read at click time, so any edits the user made are what
                        // gets sent.
                        ServiceContainer.getInstance().getTwitterModel().tweet(tweetEditText.getText().toString(), false);

                        getDialog().dismiss();
                    }
                })
                .setNegativeButton(getResources().getString(R.string.twitter_tweet_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        getDialog().dismiss();
                    }
                })
                .setContentView(content);

        return tweetBuilder.create();
    }

    private String _getMessage () {
        return (getArguments().getString("message"));
    }

    /**
     * The value takes effect when onCreateDialog next reads it, so call this before showing the
     * dialog.
     */
    public void setMessage (String message) {
        getArguments().putString("message", message);
    }
}
