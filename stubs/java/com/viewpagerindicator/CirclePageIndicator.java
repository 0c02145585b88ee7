// Stand-in for ViewPagerIndicator's CirclePageIndicator (com.viewpagerindicator): one circle per
// page of a ViewPager, the current one filled. It is the pager's page change listener and forwards
// every change to the listener set with setOnPageChangeListener.
package com.viewpagerindicator;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {
	private static final float RADIUS_DP = 4;

	private final float _radius;
	private final Paint _fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint _strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private ViewPager _viewPager;
	private ViewPager.OnPageChangeListener _listener;
	private PagerAdapter _observedAdapter;
	private int _currentPage;

	private final DataSetObserver _observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			requestLayout();
			invalidate();
		}
	};

	public CirclePageIndicator(Context context, AttributeSet attrs) {
		// The attribute set goes only to View; the library's style attributes for radius, colors
		// and orientation are not read, so these values are fixed.
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		_radius = RADIUS_DP * density;
		_fillPaint.setStyle(Paint.Style.FILL);
		_fillPaint.setColor(0xFFFFFFFF);
		_strokePaint.setStyle(Paint.Style.STROKE);
		_strokePaint.setColor(0xFFDDDDDD);
		_strokePaint.setStrokeWidth(density);
	}

	public void setViewPager(ViewPager viewPager) {
		_viewPager = viewPager;
		// A pager without an adapter is accepted here and shows no circles, unlike
		// CirclePageIndicator, which throws IllegalStateException.
		_viewPager.setOnPageChangeListener(this);
		if (isAttachedToWindow()) {
			_observe(_viewPager.getAdapter());
		}
		_currentPage = _viewPager.getCurrentItem();
		requestLayout();
		invalidate();
	}

	public void setViewPager(ViewPager viewPager, int initialPage) {
		setViewPager(viewPager);
		_viewPager.setCurrentItem(initialPage);
		_currentPage = initialPage;
		invalidate();
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		_listener = listener;
	}

	/** Follows the adapter's count only while attached, so a shared adapter does not keep this view. */
	private void _observe(PagerAdapter adapter) {
		if (_observedAdapter != null) {
			_observedAdapter.unregisterDataSetObserver(_observer);
		}
		_observedAdapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(_observer);
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		_observe(_viewPager == null ? null : _viewPager.getAdapter());
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		_observe(null);
	}

	//------------------------------------------------------------------------
	// ViewPager.OnPageChangeListener
	//------------------------------------------------------------------------
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// Scrolling is only forwarded, so the filled circle jumps on selection as in snap mode;
		// the library by default moves it along with the scroll offset.
		if (_listener != null) {
			_listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		_currentPage = position;
		invalidate();
		if (_listener != null) {
			_listener.onPageSelected(position);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (_listener != null) {
			_listener.onPageScrollStateChanged(state);
		}
	}

	//------------------------------------------------------------------------
	// Measuring and drawing
	//------------------------------------------------------------------------
	private int _getCount() {
		if (_viewPager == null || _viewPager.getAdapter() == null) {
			return 0;
		}
		return _viewPager.getAdapter().getCount();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Circles are 2r wide with r between them; one stroke width of room on each side.
		int count = _getCount();
		float stroke = _strokePaint.getStrokeWidth();
		int width = (int) Math.ceil(getPaddingLeft() + getPaddingRight() + count * 2 * _radius + Math.max(0, count - 1) * _radius + 2 * stroke);
		int height = (int) Math.ceil(getPaddingTop() + getPaddingBottom() + 2 * _radius + 2 * stroke);
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = _getCount();
		if (count == 0) {
			return;
		}

		float total = count * 2 * _radius + (count - 1) * _radius;
		float available = getWidth() - getPaddingLeft() - getPaddingRight();
		float cx = getPaddingLeft() + (available - total) / 2 + _radius;
		float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		for (int i = 0; i < count; i++) {
			canvas.drawCircle(cx, cy, _radius, i == _currentPage ? _fillPaint : _strokePaint);
			cx += 3 * _radius;
		}
	}
}
