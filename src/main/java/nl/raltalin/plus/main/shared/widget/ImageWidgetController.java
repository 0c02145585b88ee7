/*
 * Renders a single image widget configured by JSON params: optional title and banner text, a click
 * action, a margin and the image itself. A click either selects a linked item, when itemGuid is
 * non-zero and that item is open, or opens the full-screen gallery for a zoomable widget that does
 * not fill its whole layer; otherwise the zoom button is hidden. The image URL and height are
 * chosen after the first layout, once the view's width is known. Only then is the title placed,
 * because _alignTitle uses the image's measured size.
 */
package nl.raltalin.plus.main.shared.widget;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.egeniq.widget.TextView;
import com.squareup.picasso.Picasso;

import nl.raltalin.plus.R;
import nl.raltalin.plus.ServiceContainer;
import nl.raltalin.plus.api.SBSAPIUtils;
import nl.raltalin.plus.data.model.entity.GalleryItem;
import nl.raltalin.plus.data.model.entity.Image;
import nl.raltalin.plus.data.model.entity.Item;
import nl.raltalin.plus.data.model.entity.Widget;
import nl.raltalin.plus.main.shared.ImageGalleryActivity;

import org.json.JSONObject;

public class ImageWidgetController extends AbstractWidgetController {
    /**
     * Acts as the tallest allowed shape. Formats wider than 1.6 keep their own ratio, and anything
     * narrower is shown at 1.6.
     */
    private static final float IMAGE_RATIO = 1.6f;
    private static final String TITLEALIGNMENT_LEFT = "left";
    private static final String TITLEALIGNMENT_RIGHT = "right";
    private static final String TITLEALIGNMENT_BOTTOM = "bottom";

    public ImageWidgetController(Context context, Widget widget) {
        super(context, widget);
    }

    /**
     * Left or right caps the title at 40% of the image width and pins it to that bottom corner,
     * 20% of the image height above the edge. For example, a 1000x625 image gives a 400px cap and
     * a 125px margin. An empty value or "bottom" stretches the title to at least the full image
     * width with the text centred. Matching is case-sensitive, and any other value leaves the
     * title's layout untouched.
     */
    private void _alignTitle(String aligment, TextView titleView, ImageView imageView){
        if (aligment.equals(TITLEALIGNMENT_LEFT)){
            titleView.setMaxWidth((int) Math.round(imageView.getWidth() * 0.4));
            RelativeLayout.LayoutParams titleViewLayoutParams = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
            titleViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
            titleViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,RelativeLayout.TRUE);
            titleViewLayoutParams.setMargins(0,0,0,(int)Math.round(imageView.getHeight()*0.2));
            titleView.setGravity(Gravity.LEFT);
            titleView.setLayoutParams(titleViewLayoutParams);
        } else if (aligment.equals(TITLEALIGNMENT_RIGHT)){
            titleView.setMaxWidth((int) Math.round(imageView.getWidth() * 0.4));
            RelativeLayout.LayoutParams titleViewLayoutParams = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
            titleViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            titleViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,RelativeLayout.TRUE);
            titleViewLayoutParams.setMargins(0,0,0, (int) Math.round(imageView.getHeight()*0.2));
            titleView.setGravity(Gravity.RIGHT);
            titleView.setLayoutParams(titleViewLayoutParams);
        } else  if(aligment.equals("") || aligment.equals(TITLEALIGNMENT_BOTTOM)){
            titleView.setMinWidth(imageView.getWidth());
            RelativeLayout.LayoutParams titleViewLayoutParams = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
            titleViewLayoutParams.setMargins(0,0,0,0);
            titleView.setLayoutParams(titleViewLayoutParams);
            titleView.setGravity(Gravity.CENTER_HORIZONTAL);
            titleViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,RelativeLayout.TRUE);
        }

    }

    @Override
    protected View _onCreateView(LayoutInflater inflater) {
        // get widget view
        View widgetView = inflater.inflate(R.layout.widget_image, null);

        // get widget params
        final JSONObject params = (JSONObject) getWidget().getParams();

        // get views
        final ImageView imageView = (ImageView) widgetView.findViewById(R.id.image);
        final TextView titleView = (TextView)widgetView.findViewById(R.id.title);
        TextView bannerView = (TextView)widgetView.findViewById(R.id.banner);
        ImageButton zoomButton = (ImageButton)widgetView.findViewById(R.id.zoom);

        // show or hide title
        String title =  SBSAPIUtils.getString(params,"title","");
        final String titleAlignment = SBSAPIUtils.getString(params,"titleAlignment","");
        // A hidden title is still passed to _alignTitle after layout, but it stays hidden.
        if (title.equals("")){
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setText(title);
        }

        // show or hide banner
        String banner =  SBSAPIUtils.getString(params,"banner","");
        if (banner.equals("")){
            bannerView.setVisibility(View.GONE);
        } else {
            bannerView.setText(banner);
        }

        // handle click to linked item or image gallery fullscreen alternative
        Integer targetItemGuid = SBSAPIUtils.getInt(params,"itemGuid", 0);
        Boolean zoomable =  SBSAPIUtils.getBoolean(params,"zoomable", false);

        if(targetItemGuid !=0){
            // open linked item
            final Item item = ServiceContainer.getInstance().getStateModel().getSelectedItem().getRun().getItem(targetItemGuid);
            // An unknown or closed item leaves the image without a click action.
            if(item!=null && item.getOpenStatus() == Item.OpenStatus.OPEN) {
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ServiceContainer.getInstance().getStateModel().selectItem(item, false);
                    }
                });
            }

            // A linked item always hides the zoom button, even when zoomable is set.
            zoomButton.setVisibility(View.GONE);
        } else if(zoomable &&   (this.getWidget().getPosition().getColumn() != 0 ||
                                this.getWidget().getPosition().getRow() != 0 ||
                                this.getWidget().getPosition().getColumnSpan() !=  this.getWidget().getLayer().getSize().getColumns() ||
                                this.getWidget().getPosition().getRowSpan() !=  this.getWidget().getLayer().getSize().getRows()
        )) {
            // show full screen image gallery
            View.OnClickListener l = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    _startImageGalleryActivity();
                }
            };
            // The image and the zoom button share one listener, so either opens the gallery.
            imageView.setOnClickListener(l);
            zoomButton.setOnClickListener(l);
        } else {
            // no action, hide zoom button
            zoomButton.setVisibility(View.GONE);
        }

        // set margin
        boolean margin =  SBSAPIUtils.getBoolean(params,"margin", false);
        if(margin) {
            // Copies the inflated layout params so only the margins change; setMargins takes
            // pixels, so this is 8px on each side.
            final RelativeLayout.LayoutParams l = new RelativeLayout.LayoutParams(imageView.getLayoutParams());
            l.setMargins(8,8,8,8);
            imageView.setLayoutParams(l);
        }

        // set image
        final Image image =  SBSAPIUtils.getImage(params,"image", null);
        // Without an image no listener is added, so nothing is loaded and the title is never
        // aligned.
        if(image != null) {
            imageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {

                    // Removed first so the sizing and loading run only once.
                    imageView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                    // scale image to width
                    final int width = imageView.getWidth();
                    // Pixel width converted to dp for the format lookup. For example, 1080px at
                    // density 3 gives 360.
                    int size = Math.round(width / getContext().getResources().getDisplayMetrics().density);
                    Image.Format format = image.getFormat(size, -1);
                    String url = image.getURL(format);
                    //set image ratio to 1.6
                    float ratio = ((float) format.getWidth() / format.getHeight());
                    if (ratio > IMAGE_RATIO) {
                        // Fix height by ratio
                        imageView.getLayoutParams().height = Math.round(width / ratio);
                    } else {
                        // Fix height by IMAGE RATIO
                        imageView.getLayoutParams().height = Math.round(width / IMAGE_RATIO);

                    }
                    Picasso.with(getContext()).load(url).into(imageView);
                    // Runs here because _alignTitle needs the image's measured width and height.
                    _alignTitle(titleAlignment, titleView,imageView);
                }
            });
            }


        // return view
        return widgetView;
    }

    /**
     * The params are read again at click time, and the gallery opens at index 0, its only entry.
     */
    private void _startImageGalleryActivity() {
        // get selected items params
        JSONObject params = (JSONObject) getWidget().getParams();

        // pack image as gallery item
        GalleryItem[] galleryItem = new GalleryItem[] {SBSAPIUtils.getGalleryItem(params, null, null)};

        // start image gallery activity
        Intent intent = ImageGalleryActivity.createIntent(getContext(), galleryItem, 0);
        getContext().startActivity(intent);
    }
}
