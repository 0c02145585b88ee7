/*
 * Supplies a ViewPager with one inflated page per gallery item, loading each image through Picasso
 * at the format the item's Image picks for the display's pixel size.
 */
package nl.raltalin.plus.main.shared;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import nl.raltalin.plus.R;
import nl.raltalin.plus.data.model.entity.GalleryItem;
import nl.raltalin.plus.data.model.entity.Image;

/**
 * Pager of full-size gallery images, one item per page. A null item array gives no pages, and a
 * null item gives a null page.
 */
public class GalleryPagerAdapter extends PagerAdapter {

	protected Context _context;
	protected GalleryItem[] _galleryItems;

	public GalleryPagerAdapter(Context context, GalleryItem[] galleryItems) {
		_context = context;
		_galleryItems = galleryItems;
	}

	@Override
	public int getCount() {
		return _galleryItems == null ? 0 : _galleryItems.length;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = null;

		// Never reached with a null array, since getCount is then 0.
		if (_galleryItems[position] != null) {
			view = LayoutInflater.from(_context).inflate(R.layout.widget_image_gallery_image, null);
			ImageView imageView = (ImageView) view.findViewById(R.id.galleryImage);

			// The format closest to the screen size.
			Image image = _galleryItems[position].getImage();
			DisplayMetrics metrics = _context.getResources().getDisplayMetrics();
			// The whole display's size, for example 1080 by 1920 pixels, is passed, not the
			// pager's own size.
			String url = image.getURL(image.getFormat(metrics.widthPixels, metrics.heightPixels));

			Picasso.with(container.getContext()).load(url).into(imageView);

			// The page joins the container before its image arrives, because Picasso loads it
			// asynchronously.
			container.addView(view);
		}
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		if (object != null)
			container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// The page object is the view itself, so identity is enough to match them.
		return view == object;
	}
}
