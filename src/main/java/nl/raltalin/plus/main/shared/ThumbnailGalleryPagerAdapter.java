/*
 * Builds the pages of a view pager as small, clickable thumbnails of gallery items. Each image is
 * loaded by URL with Picasso, at a size scaled from a fixed dp value. The page width and the click
 * callback are set from outside and read only when needed, so either can change after pages exist.
 */
package nl.raltalin.plus.main.shared;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import nl.raltalin.plus.R;
import nl.raltalin.plus.data.model.entity.GalleryItem;
import nl.raltalin.plus.data.model.entity.Image;

/**
 * Create a gallery pager with small GalleryItems
 *
 */
public class ThumbnailGalleryPagerAdapter extends GalleryPagerAdapter {

    private OnClickListener _onClickListener;
    private float _pageWidth;

    /**
     * Thumbnail edge length in density-independent pixels; at a density of 2.0 this becomes 96
     * pixels.
     */
    private static final int IMAGE_SIZE = 48;

    /**
     * Create an instance of ThumbnailGalleryPagerAdapter
     *
     * @param context Context for the list
     * @param galleryItems List of gallery items to load
     */
    public ThumbnailGalleryPagerAdapter(Context context, GalleryItem[] galleryItems) {
        super(context, galleryItems);
    }

    public void setOnClickListener(OnClickListener listener) {
        _onClickListener = listener;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        View view = null;

        // A null slot yields no page: nothing is added to the container and null is returned as
        // the page key.
        if (_galleryItems[position] != null) {

            LayoutInflater inflator = LayoutInflater.from(_context);
            view = inflator.inflate(R.layout.widget_image_gallery_image, null);
            ImageView imageView = (ImageView) view.findViewById(R.id.galleryImage);
            // Padding is given in raw pixels and is not scaled by screen density.
            imageView.setPadding(8, 0, 8, 0);

            Image image = _galleryItems[position].getImage();
            // The cast truncates: at density 1.33, 48 × 1.33 = 63.84 becomes 63 pixels, used as
            // both the width and the height of the requested format.
            int imageSize = (int) (IMAGE_SIZE * _context.getResources().getDisplayMetrics().density);
            String url = image.getURL(image.getFormat(imageSize, imageSize));

            Picasso.with(container.getContext()).load(url).into(imageView);

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener field is read at click time, so a listener set after the page
                    // was built still receives clicks; with none set the click is ignored.
                    if (_onClickListener != null) {
                        _onClickListener.onGalleryItemClick(position);
                    }
                }
            });

            container.addView(view);
        }
        return view;
    }

    @Override
    public float getPageWidth(int position) {
        // Every page gets the same width fraction; until setPageWidth is called this is 0f, the
        // float default.
        return _pageWidth;
    }

    public void setPageWidth(float pageWidth) {
        _pageWidth = pageWidth;
    }

    public interface OnClickListener {

        public void onGalleryItemClick(int position);

    }

}
