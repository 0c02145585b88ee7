/*
 * Runs a two-option poll in which the user picks one of two images by dragging a seek bar to the
 * left for the first option or to the right for the second. After the first layout, the images and
 * tap handlers are set and then toggleViewState is called. Releasing the bar away from its middle
 * submits the matching option id and disables the bar, and a failed submit puts it back in the
 * middle. Results come in through _updateResults and are shown as percentages. Options are always
 * read at index 0 and 1, so the poll needs at least two.
 */
package nl.raltalin.plus.main.shared.widget.poll;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import nl.raltalin.plus.R;
import nl.raltalin.plus.api.SBSAPIUtils;
import nl.raltalin.plus.data.model.entity.GalleryItem;
import nl.raltalin.plus.data.model.entity.Image;
import nl.raltalin.plus.data.model.entity.poll.HotOrNotPoll;
import nl.raltalin.plus.main.shared.ImageGalleryActivity;

import org.json.JSONObject;

public class HotOrNotPollController extends PollController<HotOrNotPoll> {

    // Creation:

    public HotOrNotPollController(Context context, HotOrNotPoll poll) {

        super(context, poll);
    }


    // Layout:

    @Override
    protected View _onCreateView(LayoutInflater inflater) {

        final View layout = inflater.inflate(R.layout.poll_hotornot, null);

        TextView titleView = (TextView)layout.findViewById(R.id.title);
        // The poll's body text serves as the title.
        titleView.setText(this.getPoll().getBody());

        layout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {

                // Removed on the first callback, so each image loads once, at the measured size
                // that chooses its format.
                layout.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                HotOrNotPoll.Option optionA = HotOrNotPollController.this.getPoll().getOptions().get(0);
                Image imageA = optionA.getImage();
                ImageView imageViewA = (ImageView)layout.findViewById(R.id.imageA);
                String url = imageA.getURL(imageA.getFormat(imageViewA.getWidth(), imageViewA.getHeight()));
                Picasso.with(HotOrNotPollController.this.getContext()).load(url).into(imageViewA);

                HotOrNotPoll.Option optionB = HotOrNotPollController.this.getPoll().getOptions().get(1);
                Image imageB = optionB.getImage();
                ImageView imageViewB = (ImageView)layout.findViewById(R.id.imageB);
                url = imageB.getURL(imageB.getFormat(imageViewB.getWidth(), imageViewB.getHeight()));
                Picasso.with(HotOrNotPollController.this.getContext()).load(url).into(imageViewB);

                // Tapping either image opens a gallery of both images, starting at the tapped one.
                imageViewA.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        _startImageGalleryActivity(0);
                    }
                });

                imageViewB.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        _startImageGalleryActivity(1);
                    }
                });

                // Called only after the images and handlers are in place, so the first state is
                // applied to a fully built view.
                HotOrNotPollController.this.toggleViewState();
            }
        });

        SeekBar seekBar = (SeekBar)layout.findViewById(R.id.seekbar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                // Integer division gives the midpoint, so a max of 100 makes it 50. A release
                // exactly on it does nothing and leaves the bar enabled. A release at 30 snaps to
                // 0 and votes for option A, and a release at 70 snaps to the max and votes for
                // option B.
                if (seekBar.getProgress() != seekBar.getMax() / 2) {

                    if (seekBar.getProgress() < seekBar.getMax() / 2) {

                        // Set to left.

                        seekBar.setProgress(0);

                        // Find ID of option A.

                        int optionId = HotOrNotPollController.this.getPoll().getOptions().get(0).getId();
                        HotOrNotPollController.this._submitResponse(HotOrNotPollController.this.getPoll(), optionId);
                    }
                    else if (seekBar.getProgress() > seekBar.getMax() / 2) {

                        // Set to right.

                        seekBar.setProgress(seekBar.getMax());

                        // Find ID of option B.

                        int optionId = HotOrNotPollController.this.getPoll().getOptions().get(1).getId();
                        HotOrNotPollController.this._submitResponse(HotOrNotPollController.this.getPoll(), optionId);
                    }

                    // Disabled right after submitting, so the user cannot drag the bar again after
                    // voting; _onSubmitFailed enables it again.
                    seekBar.setEnabled(false);
                }
            }
        });

        return this._layoutWrapperView(layout);
    }


    // Results:

    @Override
    protected void _updateResults(JSONObject data) {

        // Replaces the poll's results with those parsed from the results entry of the response,
        // and hands the current results to the parser as well.
        this.getPoll().setResults(SBSAPIUtils.parseHotOrNotPollResults(data, "results", this.getPoll().getResults()));
    }


    // View state:

    @Override
    protected void _showViewForViewState(PollController.ViewState viewState) {

        TextView resultATextView = (TextView)this.getInnerView().findViewById(R.id.resultA);
        TextView resultBTextView = (TextView)this.getInnerView().findViewById(R.id.resultB);

        // Both percentages start hidden; only the two result states make them visible again.
        resultATextView.setVisibility(View.GONE);
        resultBTextView.setVisibility(View.GONE);

        SeekBar seekBar = (SeekBar)this.getInnerView().findViewById(R.id.seekbar);

        if (viewState == PollController.ViewState.OPEN) {

            // Check if voting has been done. If so, return left or right.

            if (_persistedResponse != null && Integer.valueOf((String)_persistedResponse) == this.getPoll().getOptions().get(0).getId()) {

                seekBar.setProgress(0);
            }
            else if (_persistedResponse != null && Integer.valueOf((String)_persistedResponse) == this.getPoll().getOptions().get(1).getId()) {

                seekBar.setProgress(seekBar.getMax());
            }
            else {

                seekBar.setProgress(seekBar.getMax() / 2);
                seekBar.setEnabled(true);
            }
        }
        else if (viewState == PollController.ViewState.PREVIEW_RESULTS) {

            this._showResults(false);
        }
        else if (viewState == PollController.ViewState.SHOW_RESULTS) {

            this._showResults(true);
        }
        else if (viewState == PollController.ViewState.COMPARE_RESULTS) {

            // TODO: Implement.
        }
    }

    @Override
    protected void _onSubmitFailed() {

        // Undoes the move made on release: the bar goes back to the middle and accepts a new vote.
        SeekBar seekBar = (SeekBar)this.getInnerView().findViewById(R.id.seekbar);
        seekBar.setEnabled(true);
        seekBar.setProgress(seekBar.getMax() / 2);
    }

    /**
     * disableVoting decides only whether a user who has not voted yet can still move the bar.
     */
    private void _showResults(boolean disableVoting) {

        TextView resultATextView = (TextView)this.getInnerView().findViewById(R.id.resultA);
        TextView resultBTextView = (TextView)this.getInnerView().findViewById(R.id.resultB);

        resultATextView.setVisibility(View.VISIBLE);
        resultBTextView.setVisibility(View.VISIBLE);

        HotOrNotPoll.Result resultA = new HotOrNotPoll.Result();
        HotOrNotPoll.Result resultB = new HotOrNotPoll.Result();

        // Missing results are filled with placeholders that have id 0 and no votes, so A is always
        // the first result and B the second, however many the poll returned.
        if (this.getPoll().getResults().size() == 0) {

            resultA.setId(0);
            resultA.setVotes(0);

            resultB.setId(0);
            resultB.setVotes(0);
        }
        else if (this.getPoll().getResults().size() == 1) {

            resultA = this.getPoll().getResults().get(0);

            resultB.setId(0);
            resultB.setVotes(0);
        }
        else {

            resultA = this.getPoll().getResults().get(0);
            resultB = this.getPoll().getResults().get(1);
        }

        int totalVoteCount = resultA.getVotes() + resultB.getVotes();

        // Each share is rounded on its own: 3 and 1 votes give 75% and 25%, and 1 and 2 give 33%
        // and 67%. With no votes, both divisions are 0 / 0, which is NaN in double arithmetic, and
        // Math.round of NaN is 0, so both show 0%.
        int resultAPercent = (int)Math.round(((double)resultA.getVotes() / (double)totalVoteCount) * 100);
        int resultBPercent = (int)Math.round(((double)resultB.getVotes() / (double)totalVoteCount) * 100);

        resultATextView.setText(String.valueOf(resultAPercent) + "%");
        resultBTextView.setText(String.valueOf(resultBPercent) + "%");

        SeekBar seekBar = (SeekBar)this.getInnerView().findViewById(R.id.seekbar);

        // Check if voting has been done. If so, return left or right.

        if (_persistedResponse != null && Integer.valueOf((String)_persistedResponse) == resultA.getId()) {

            seekBar.setProgress(0);
        }
        else if (_persistedResponse != null && Integer.valueOf((String)_persistedResponse) == resultB.getId()) {

            seekBar.setProgress(seekBar.getMax());
        }
        else {

            seekBar.setProgress(seekBar.getMax() / 2);
            seekBar.setEnabled(!disableVoting);
        }
    }


    // Other:

    private void _startImageGalleryActivity(int optionIndex) {

        // Builds one gallery item per option, each with an empty title and subtitle; optionIndex,
        // 0 or 1, picks the image shown first.
        HotOrNotPoll.Option optionA = this.getPoll().getOptions().get(0);
        GalleryItem[] galleryItemA = new GalleryItem[1];
        galleryItemA[0] = new GalleryItem();
        galleryItemA[0].setImage(optionA.getImage());
        galleryItemA[0].setTitle("");
        galleryItemA[0].setSubtitle("");

        HotOrNotPoll.Option optionB = this.getPoll().getOptions().get(1);
        GalleryItem[] galleryItemB = new GalleryItem[1];
        galleryItemB[0] = new GalleryItem();
        galleryItemB[0].setImage(optionB.getImage());
        galleryItemB[0].setTitle("");
        galleryItemB[0].setSubtitle("");

        GalleryItem[] galleryItems = { galleryItemA[0], galleryItemB[0] };
        Intent intent = ImageGalleryActivity.createIntent(this.getContext(), galleryItems, optionIndex);
        this.getContext().startActivity(intent);
    }


    // Optional overrides:

    @Override
    public String getTextForOption(Object option) {

        // The option arrives as a string holding an option id. An id that matches no option gives
        // an empty string, and a non-numeric string throws NumberFormatException.
        int optionId = Integer.valueOf((String)option);

        for (HotOrNotPoll.Option pollOption : this.getPoll().getOptions()) {

            if (pollOption.getId() == optionId) {

                return pollOption.getName();
            }
        }

        return "";
    }

    @Override
    public boolean isAnswerCorrect(Object userAnswer, Object correctAnswer) {

        // This poll has no right answer, so no answer is ever marked correct.
        return false;
    }

    @Override
    public void close() {

        super.close();

        // Guarded because close can run when there is no inner view; when there is one, the bar is
        // hidden so no further vote can be dragged.
        if (this.getInnerView() != null) {

            SeekBar seekBar = (SeekBar)this.getInnerView().findViewById(R.id.seekbar);
            seekBar.setVisibility(View.GONE);
        }
    }
}
