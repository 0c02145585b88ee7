/*
 * Builds the view for a preview widget. The preview is read from the widget's JSON params when the
 * controller is created. The view then shows the preview's time, an HTML body rendered from a
 * Mustache template into a WebView, and a background image. Image loading and the optional video
 * block wait for the first global layout, because each image format is chosen from the views'
 * measured sizes, which are zero until then.
 */
package nl.raltalin.plus.main.shared.widget;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.ImageView;

import com.egeniq.widget.TextView;
import com.samskivert.mustache.Mustache;
import com.samskivert.mustache.Template;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.TimeZone;

import nl.raltalin.plus.R;
import nl.raltalin.plus.api.SBSAPIUtils;
import nl.raltalin.plus.data.model.entity.Image;
import nl.raltalin.plus.data.model.entity.Preview;
import nl.raltalin.plus.data.model.entity.Widget;
import nl.raltalin.plus.dialog.AlertDialogFragment;
import nl.raltalin.plus.main.shared.VideoPlayerActivity;

import org.json.JSONObject;

public class PreviewWidgetController extends AbstractWidgetController {

    /**
     * Shared by every instance; it formats only hours and minutes on a 24-hour clock, so a quarter
     * past two in the afternoon shows as 14:15.
     */
    private static final DateFormat _timeFormat = new SimpleDateFormat("HH:mm");

    static {

        // Pinning the zone makes the shown time the same on every device, whatever zone the device
        // itself is set to.
        _timeFormat.setTimeZone(TimeZone.getTimeZone("Europe/Amsterdam"));
    }

    /**
     * Filled in _onCreate; _onCreateView reads it without a null check, so creation must run
     * before the view is built.
     */
    private Preview _preview;

    // Creation:

    public PreviewWidgetController(Context context, Widget widget) {

        super(context, widget);
    }

    @Override
    protected void _onCreate() {

        super._onCreate();

        JSONObject params = (JSONObject)this.getWidget().getParams();
        _preview = SBSAPIUtils.getPreviewItem(params, null);
    }

    @Override
    protected View _onCreateView(LayoutInflater inflater) {

        final View layout = inflater.inflate(R.layout.preview, null);

        layout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {

                // The listener removes itself on the first callback, so the images are requested
                // once, at the first size the views are given.
                layout.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                Image backgroundImage = _preview.getImage();
                ImageView backgroundView = (ImageView)layout.findViewById(R.id.background);
                // Asks the image for the format that fits the view's measured width and height,
                // then has Picasso load that URL into the view asynchronously.
                String backgroundUrl = backgroundImage.getURL(backgroundImage.getFormat(backgroundView.getWidth(), backgroundView.getHeight()));
                Picasso.with(PreviewWidgetController.this.getContext()).load(backgroundUrl).into(backgroundView);

                // Without a video, the whole video block is hidden rather than left with an empty
                // thumbnail and banner.
                if (_preview.getVideo() != null) {

                    Image thumbImage = _preview.getVideo().getThumb();
                    ImageView thumbView = (ImageView)layout.findViewById(R.id.thumb);
                    String thumbUrl = thumbImage.getURL(thumbImage.getFormat(thumbView.getWidth(), thumbView.getHeight()));
                    Picasso.with(PreviewWidgetController.this.getContext()).load(thumbUrl).into(thumbView);
                    thumbView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {

                            // A video id of 0 counts as no playable video, so an error dialog is
                            // shown instead of opening the player.
                            if (_preview.getVideo() == null || _preview.getVideo().getVideoId() == 0) {

                                AlertDialogFragment alertDialog = new AlertDialogFragment();
                                alertDialog.setTitle(PreviewWidgetController.this.getFragment().getString(R.string.video_error_title));
                                alertDialog.setMessage(PreviewWidgetController.this.getFragment().getString(R.string.video_error_message));
                                alertDialog.show(PreviewWidgetController.this.getFragment().getFragmentManager(), "alertDialog");
                            }
                            else {

                                Intent intent = new Intent(PreviewWidgetController.this.getContext(), VideoPlayerActivity.class);
                                // The player receives the video only as the integer extra named
                                // videoId.
                                intent.putExtra("videoId", _preview.getVideo().getVideoId());
                                PreviewWidgetController.this.getContext().startActivity(intent);
                            }
                        }
                    });

                    com.egeniq.widget.TextView bannerView = (com.egeniq.widget.TextView)layout.findViewById(R.id.banner);
                    bannerView.setText(_preview.getVideo().getBanner());
                }
                else {

                    layout.findViewById(R.id.video).setVisibility(View.GONE);
                }
            }
        });

        TextView dateView = (TextView)layout.findViewById(R.id.date);
        // Set right away rather than in the layout callback, since text needs no measured size.
        dateView.setText(_timeFormat.format(_preview.getDate()));

        WebView webView = (WebView)layout.findViewById(R.id.web);
        webView.setBackgroundColor(this.getContext().getResources().getColor(R.color.white_gray));

        // The keys must match the placeholders in the preview template; the fonts and theme colour
        // come from string resources, not from the preview.
        HashMap<String, String> vars = new HashMap<String, String>();
        vars.put("title", _preview.getTitle());
        vars.put("body", _preview.getText());
        vars.put("bodyFont", this.getFragment().getResources().getString(R.string.bodyFont));
        vars.put("themeFont", this.getFragment().getResources().getString(R.string.themeFont));
        vars.put("themeColor", this.getFragment().getResources().getString(R.string.themeColor));

        String html;

        try {

            Reader templateReader = new InputStreamReader(this.getContext().getAssets().open("shared/templates/preview.mustache"));
            Mustache.Compiler compiler = Mustache.compiler();
            Template template = compiler.compile(templateReader);
            // Closed once the template is compiled, since execute needs only the compiled
            // template.
            templateReader.close();
            html = template.execute(vars);
        }
        catch (IOException e) {

            // A missing or unreadable template asset makes view creation fail with an unchecked
            // exception instead of producing an empty widget.
            throw new RuntimeException(e);
        }

        // Renders the HTML with a local base URL, so relative references inside the template
        // resolve against that base.
        webView.loadDataWithBaseURL("http://localhost/", html, "text/html", "UTF-8", null);

        return layout;
    }
}
