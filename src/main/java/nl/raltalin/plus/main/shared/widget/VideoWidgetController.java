/*
 * Shows a video widget as a 16:9 thumbnail with an optional banner, and opens the video player
 * when the thumbnail is tapped. The video is parsed from the widget's JSON params in _onCreate.
 * _onCreateView sets the banner at once, but waits for the first global layout to size the
 * thumbnail and load its image, because both depend on the measured width.
 */
package nl.raltalin.plus.main.shared.widget;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.egeniq.widget.TextView;
import com.squareup.picasso.Picasso;

import nl.raltalin.plus.R;
import nl.raltalin.plus.api.SBSAPIUtils;
import nl.raltalin.plus.data.model.entity.Image;
import nl.raltalin.plus.data.model.entity.Video;
import nl.raltalin.plus.data.model.entity.Widget;
import nl.raltalin.plus.dialog.AlertDialogFragment;
import nl.raltalin.plus.main.shared.VideoPlayerActivity;

import org.json.JSONObject;

public class VideoWidgetController extends AbstractWidgetController {

    /**
     * Set in _onCreate and read without a check by the banner code, so creation must come before
     * view creation.
     */
    private Video _video;

    // Creation:

    public VideoWidgetController(Context context, Widget widget) {

        super(context, widget);
    }

    @Override
    protected void _onCreate() {

        super._onCreate();

        JSONObject params = (JSONObject)this.getWidget().getParams();

        _video = SBSAPIUtils.getVideo(params, null, null);
    }

    @Override
    protected View _onCreateView(LayoutInflater inflater) {

        final View layout = inflater.inflate(R.layout.video, null);

        layout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {

                // Removed on the first callback, so sizing and loading happen only once.
                layout.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                ImageView thumbView = (ImageView)layout.findViewById(R.id.thumb);
                ViewGroup.LayoutParams thumbLayoutParams = thumbView.getLayoutParams();
                // The height is derived from the width for a 16:9 ratio: a width of 320 gives 320
                // / 16 * 9 = 180. The params object changed here is the same one held in
                // thumbLayoutParams, and setting it back requests a new layout.
                thumbView.getLayoutParams().height = Math.round((float)thumbView.getWidth() / 16 * 9);
                thumbView.setLayoutParams(thumbLayoutParams);

                Image thumb = _video.getThumb();

                // Without a thumbnail nothing is loaded, but the tap handler below is still
                // attached.
                if (thumb != null) {

                    // Uses the height just written to the params, because getHeight still reports
                    // the size from before the relayout.
                    String thumbUrl = thumb.getURL(thumb.getFormat(thumbView.getWidth(), thumbView.getLayoutParams().height));
                    Picasso.with(VideoWidgetController.this.getContext()).load(thumbUrl).into(thumbView);
                }

                thumbView.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View view) {

                        // A missing video or an id of 0 shows an error dialog instead of opening
                        // the player.
                        if (_video == null || _video.getVideoId() == 0) {

                            AlertDialogFragment alertDialog = new AlertDialogFragment();
                            alertDialog.setTitle(VideoWidgetController.this.getFragment().getString(R.string.video_error_title));
                            alertDialog.setMessage(VideoWidgetController.this.getFragment().getString(R.string.video_error_message));
                            alertDialog.show(VideoWidgetController.this.getFragment().getFragmentManager(), "alertDialog");
                        }
                        else {

                            Intent intent = new Intent(VideoWidgetController.this.getContext(), VideoPlayerActivity.class);
                            intent.putExtra("videoId", _video.getVideoId());
                            VideoWidgetController.this.getContext().startActivity(intent);
                        }
                    }
                });
            }
        });

        com.egeniq.widget.TextView bannerView = (com.egeniq.widget.TextView)layout.findViewById(R.id.banner);

        // A missing or empty banner hides the banner view entirely.
        if (_video.getBanner() != null && !_video.getBanner().equals("")) {

            bannerView.setText(_video.getBanner());
        }
        else {

            bannerView.setVisibility(View.GONE);
        }

        return layout;
    }
}
