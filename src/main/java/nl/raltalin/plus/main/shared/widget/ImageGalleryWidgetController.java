/*
 * Shows a gallery widget: a large main image with a paged strip of thumbnails below it. _onCreate
 * reads the gallery items from the widget params under "images". _onCreateView inflates the layout
 * and, when there are items, waits for the main image's first layout, because the sizing depends
 * on its measured width. _onLayout then shows the first image, sizes the strip to the number of
 * 56dp thumbnails that fit, and wires the clicks. A thumbnail tap swaps the main image and records
 * _index, and a tap on the main image opens the full-screen gallery at that index.
 */
package nl.raltalin.plus.main.shared.widget;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.egeniq.widget.EmbeddedViewPager;
import com.squareup.picasso.Picasso;

import nl.raltalin.plus.R;
import nl.raltalin.plus.api.SBSAPIUtils;
import nl.raltalin.plus.data.model.entity.GalleryItem;
import nl.raltalin.plus.data.model.entity.Image;
import nl.raltalin.plus.data.model.entity.Widget;
import nl.raltalin.plus.main.shared.ImageGalleryActivity;
import nl.raltalin.plus.main.shared.ThumbnailGalleryPagerAdapter;

import org.json.JSONObject;

public class ImageGalleryWidgetController extends AbstractWidgetController {

    /**
     * Multiplied by the screen density to get pixels.
     */
    private static final int THUMBNAIL_IMAGE_WIDTH = 56; // in DP
    /**
     * Width-to-height ratio applied to the main image when the widget sits in a fluidpanel layer.
     */
    private static final float IMAGE_RATIO = 1.6f;
    private GalleryItem[] _galleryItems;
    /**
     * Index of the image in the main view, passed to the full-screen gallery; it is 0 until a
     * thumbnail is tapped.
     */
    private int _index;

    public ImageGalleryWidgetController(Context context, Widget widget) {
        super(context, widget);
    }

    @Override
    protected void _onCreate() {
        super._onCreate();

        // get selected items params
        JSONObject params = (JSONObject) getWidget().getParams();

        // get gallery items
        _galleryItems = SBSAPIUtils.getGalleryItems(params, "images", null);

    }

    @Override
    protected View _onCreateView(LayoutInflater inflater) {
        // get widget view
        View widgetView = inflater.inflate(R.layout.widget_image_gallery, null);

        // With no items no listener is added, so _onLayout never runs and the pager gets no
        // adapter.
        if (_galleryItems != null && _galleryItems.length > 0) {
            final ImageView imageView = (ImageView) widgetView.findViewById(R.id.image);

            imageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {

                    // Removed first so the sizing runs once; a later layout pass would otherwise
                    // build a new adapter every time.
                    imageView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    _onLayout();
                }
            });
        }

        return widgetView;
    }

    private void _onLayout() {
        // The view may be gone by the time the layout callback fires.
        if (getInnerView() != null) {
            _showImageAtIndex(0);

            final EmbeddedViewPager pager = (EmbeddedViewPager) findViewById(R.id.pager);
            if (_galleryItems == null) {
                // no gallery items, just set empty adapter
                pager.setAdapter(new ThumbnailGalleryPagerAdapter(getContext(), null));
            } else {
                // we have gallery items, set up adapter
                ThumbnailGalleryPagerAdapter adapter = new ThumbnailGalleryPagerAdapter(getContext(), _galleryItems);
                final Resources r = getContext().getResources();
                final float density = r.getDisplayMetrics().density;

                // resize image
                final ImageView imageView = (ImageView) getInnerView().findViewById(R.id.image);

                //fix image raito for fluidpanel
                if (getWidget().getLayer().getType().equalsIgnoreCase("fluidpanel")) {
                    // For example, a width of 800px gives a height of 500px. The layer type match
                    // ignores case.
                    imageView.getLayoutParams().height = (int) (imageView.getWidth() / IMAGE_RATIO);
                }

                final int width = imageView.getWidth();
                // Counts the whole thumbnails that fit across the image's width. For example,
                // 1080px at density 3 gives 1080 / 168 = 6.43, so 6.
                final int maxImages = (int) Math.floor(width / (THUMBNAIL_IMAGE_WIDTH * density));
                int newWidth;

                // With more items than fit, the strip is as wide as maxImages thumbnails and each
                // page takes 1/maxImages of the pager. Otherwise the strip shrinks to just the
                // items. For example, with 6 fitting at density 3, 10 items give (6 * 168) + 0.5 =
                // 1008px and a page width of 1/6, while 3 items give 504px and 1/3. The + 0.5f
                // rounds to the nearest pixel, and the offscreen limit keeps three times the
                // visible count of pages alive.
                if (_galleryItems.length > maxImages) {
                    newWidth = (int) ((maxImages * THUMBNAIL_IMAGE_WIDTH * density) + 0.5f);

                    final float pageWidth = 1.0f / maxImages;
                    adapter.setPageWidth(pageWidth);
                    pager.setOffscreenPageLimit(maxImages * 3);
                } else {
                    newWidth = (int) ((_galleryItems.length * THUMBNAIL_IMAGE_WIDTH * density) + 0.5f);

                    final float pageWidth = 1.0f / _galleryItems.length;
                    adapter.setPageWidth(pageWidth);
                    pager.setOffscreenPageLimit(_galleryItems.length * 3);
                }

                LinearLayout parent = (LinearLayout) getInnerView().findViewById(R.id.pagerWrapper);

                ViewGroup.LayoutParams params = parent.getLayoutParams();
                // The wrapper around the pager gets the computed width, so a short gallery does
                // not stretch across the image.
                params.width = newWidth;// setting width
                parent.setLayoutParams(params);


                pager.setAdapter(adapter);
                pager.setCurrentItem(0);

                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        _startImageGalleryActivity();
                    }
                });

                adapter.setOnClickListener(new ThumbnailGalleryPagerAdapter.OnClickListener() {
                    @Override
                    public void onGalleryItemClick(int index) {

                        // Also updates _index, so a later tap on the main image opens the gallery
                        // at this thumbnail.
                        _showImageAtIndex(index);


                    }
                });

            }
        }
    }


    /**
     * Converts the view's pixel width to dp before the format lookup. For example, 1080px at
     * density 3 gives 360.
     */
    private void _showImageAtIndex(int index) {
        _index = index;

        ImageView imageView = (ImageView) getInnerView().findViewById(R.id.image);

        Image image = _galleryItems[index].getImage();

        Resources r = getContext().getResources();
        int size = (int) (imageView.getWidth() / r.getDisplayMetrics().density);

        String url = image.getURL(image.getFormat(size, -1));
        Picasso.with(getContext()).load(url).into(imageView);
    }

    private void _startImageGalleryActivity() {
        // start image gallery activity
        Intent intent = ImageGalleryActivity.createIntent(getContext(), _galleryItems, _index);
        getContext().startActivity(intent);
    }
}
